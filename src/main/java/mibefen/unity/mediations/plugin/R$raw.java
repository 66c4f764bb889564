package mibefen.unity.mediations.plugin;

/**
 * Declares no raw ids; no instance can be created.
 */
public final class R$raw {
  private R$raw() {}
}
