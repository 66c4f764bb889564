/*
 * Holds no constants and cannot be instantiated or subclassed.
 */
package mibefen.unity.mediations.plugin;

public final class R$array {
  private R$array() {}
}
