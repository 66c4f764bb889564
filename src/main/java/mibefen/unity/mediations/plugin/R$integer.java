package mibefen.unity.mediations.plugin;

/**
 * No integer ids; the class cannot be instantiated.
 */
public final class R$integer {
  private R$integer() {}
}
