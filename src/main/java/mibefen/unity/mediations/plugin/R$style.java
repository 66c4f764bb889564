/*
 * Holds four int constants named as styles and themes, one apart from 2131952109 to 2131952112, in
 * a class that cannot be instantiated.
 */
package mibefen.unity.mediations.plugin;

public final class R$style {
  public static final int mbridge_common_activity_style = 2131952109;
  
  public static final int mbridge_reward_theme = 2131952110;
  
  public static final int mbridge_transparent_common_activity_style = 2131952111;
  
  public static final int mbridge_transparent_theme = 2131952112;
  
  private R$style() {}
}
