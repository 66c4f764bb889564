package mibefen.unity.mediations.plugin;

/**
 * No ids declared; private constructor only, no instances.
 */
public final class R$interpolator {
  private R$interpolator() {}
}
