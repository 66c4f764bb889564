/*
 * Holds six int constants named as attributes, each one above the one before, from 2130969022 to
 * 2130969027; classes compiled against them copy these values in.
 */
package mibefen.unity.mediations.plugin;

public final class R$attr {
  public static final int mbridge_click = 2130969022;
  
  public static final int mbridge_data = 2130969023;
  
  public static final int mbridge_effect = 2130969024;
  
  public static final int mbridge_effect_strategy = 2130969025;
  
  public static final int mbridge_report = 2130969026;
  
  public static final int mbridge_strategy = 2130969027;
  
  private R$attr() {}
}
