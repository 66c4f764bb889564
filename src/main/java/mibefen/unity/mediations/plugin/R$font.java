package mibefen.unity.mediations.plugin;

/**
 * Empty holder; the private constructor stops instantiation.
 */
public final class R$font {
  private R$font() {}
}
