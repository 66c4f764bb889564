/*
 * Holds eleven int constants named as dimension entries, all in the video_common_alertview group,
 * one apart from 2131165435 to 2131165445. The class is final and has a private constructor, so
 * only its static fields are used, and Java inlines their constant values into the classes
 * compiled against them.
 */
package mibefen.unity.mediations.plugin;

public final class R$dimen {
  public static final int mbridge_video_common_alertview_bg_padding = 2131165435;
  
  public static final int mbridge_video_common_alertview_button_height = 2131165436;
  
  public static final int mbridge_video_common_alertview_button_margintop = 2131165437;
  
  public static final int mbridge_video_common_alertview_button_radius = 2131165438;
  
  public static final int mbridge_video_common_alertview_button_textsize = 2131165439;
  
  public static final int mbridge_video_common_alertview_button_width = 2131165440;
  
  public static final int mbridge_video_common_alertview_content_margintop = 2131165441;
  
  public static final int mbridge_video_common_alertview_content_size = 2131165442;
  
  public static final int mbridge_video_common_alertview_contentview_maxwidth = 2131165443;
  
  public static final int mbridge_video_common_alertview_contentview_minwidth = 2131165444;
  
  public static final int mbridge_video_common_alertview_title_size = 2131165445;
  
  private R$dimen() {}
}
