package mibefen.unity.mediations.plugin;

/**
 * Holds no menu ids; it cannot be instantiated.
 */
public final class R$menu {
  private R$menu() {}
}
