package mibefen.unity.mediations.plugin;

/**
 * No plural ids here; construction is private.
 */
public final class R$plurals {
  private R$plurals() {}
}
