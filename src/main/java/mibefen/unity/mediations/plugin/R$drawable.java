/*
 * Holds 154 int constants named as drawable entries, in a final class with a private constructor,
 * so nothing instantiates or extends it. Each value is one above the field before it, following
 * the sorted order of the names, from 2131231251 for mbridge_arrow_down_white to 2131231404 for
 * mbridge_video_common_half_star. These are constant variables, so callers receive copies of them
 * at compile time, and a changed number reaches only code rebuilt against this class. Adding a
 * name that sorts in the middle would shift every later value up by one.
 */
package mibefen.unity.mediations.plugin;

public final class R$drawable {
  /**
   * The arrow entries come first; arrow_down_white_blackbg extends the name arrow_down_white, so
   * the two take 2131231251 and 2131231252.
   */
  public static final int mbridge_arrow_down_white = 2131231251;
  
  public static final int mbridge_arrow_down_white_blackbg = 2131231252;
  
  public static final int mbridge_arrow_up_black = 2131231253;
  
  public static final int mbridge_arrow_up_white = 2131231254;
  
  public static final int mbridge_banner_close = 2131231255;
  
  public static final int mbridge_bottom_media_control = 2131231256;
  
  /**
   * Each alertview cancel and confirm drawable forms a triple of a base entry with _nor and
   * _pressed variants. In both triples the base name sorts first and takes the lowest value, e.g.
   * cancel_bg 2131231258, cancel_bg_nor 2131231259 and cancel_bg_pressed 2131231260.
   */
  public static final int mbridge_cm_alertview_bg = 2131231257;
  
  public static final int mbridge_cm_alertview_cancel_bg = 2131231258;
  
  public static final int mbridge_cm_alertview_cancel_bg_nor = 2131231259;
  
  public static final int mbridge_cm_alertview_cancel_bg_pressed = 2131231260;
  
  public static final int mbridge_cm_alertview_confirm_bg = 2131231261;
  
  public static final int mbridge_cm_alertview_confirm_bg_nor = 2131231262;
  
  public static final int mbridge_cm_alertview_confirm_bg_pressed = 2131231263;
  
  /**
   * The backward, exits, forward and refresh entries follow the same base, _nor and _selected
   * pattern. Backward and forward also add a _disabled entry, which sorts before _nor: backward
   * 2131231264, backward_disabled 2131231265, backward_nor 2131231266 and backward_selected
   * 2131231267.
   */
  public static final int mbridge_cm_backward = 2131231264;
  
  public static final int mbridge_cm_backward_disabled = 2131231265;
  
  public static final int mbridge_cm_backward_nor = 2131231266;
  
  public static final int mbridge_cm_backward_selected = 2131231267;
  
  public static final int mbridge_cm_browser = 2131231268;
  
  public static final int mbridge_cm_btn_shake = 2131231269;
  
  public static final int mbridge_cm_circle_50black = 2131231270;
  
  public static final int mbridge_cm_end_animation = 2131231271;
  
  public static final int mbridge_cm_exits = 2131231272;
  
  public static final int mbridge_cm_exits_nor = 2131231273;
  
  public static final int mbridge_cm_exits_selected = 2131231274;
  
  public static final int mbridge_cm_feedback_btn_bg = 2131231275;
  
  public static final int mbridge_cm_feedback_choice_btn_bg = 2131231276;
  
  public static final int mbridge_cm_feedback_choice_btn_bg_nor = 2131231277;
  
  public static final int mbridge_cm_feedback_choice_btn_bg_pressed = 2131231278;
  
  public static final int mbridge_cm_feedback_dialog_view_bg = 2131231279;
  
  public static final int mbridge_cm_feedback_dialog_view_btn_bg = 2131231280;
  
  public static final int mbridge_cm_forward = 2131231281;
  
  public static final int mbridge_cm_forward_disabled = 2131231282;
  
  public static final int mbridge_cm_forward_nor = 2131231283;
  
  public static final int mbridge_cm_forward_selected = 2131231284;
  
  public static final int mbridge_cm_head = 2131231285;
  
  public static final int mbridge_cm_highlight = 2131231286;
  
  public static final int mbridge_cm_progress = 2131231287;
  
  public static final int mbridge_cm_progress_drawable = 2131231288;
  
  public static final int mbridge_cm_progress_icon = 2131231289;
  
  public static final int mbridge_cm_refresh = 2131231290;
  
  public static final int mbridge_cm_refresh_nor = 2131231291;
  
  public static final int mbridge_cm_refresh_selected = 2131231292;
  
  public static final int mbridge_cm_tail = 2131231293;
  
  /**
   * demo_star_nor and demo_star_sel are adjacent, at 2131231294 and 2131231295.
   */
  public static final int mbridge_demo_star_nor = 2131231294;
  
  public static final int mbridge_demo_star_sel = 2131231295;
  
  public static final int mbridge_finger_media_control = 2131231296;
  
  public static final int mbridge_icon_click_circle = 2131231297;
  
  public static final int mbridge_icon_click_hand = 2131231298;
  
  public static final int mbridge_icon_play_bg = 2131231299;
  
  public static final int mbridge_interstitial_close = 2131231300;
  
  public static final int mbridge_interstitial_over = 2131231301;
  
  public static final int mbridge_native_advanced_close_icon = 2131231302;
  
  public static final int mbridge_native_bg_loading_camera = 2131231303;
  
  public static final int mbridge_nativex_close = 2131231304;
  
  /**
   * The nativex cta entries combine land and por forms with _nor and _pre suffixes, which gives
   * four values from 2131231305 to 2131231308.
   */
  public static final int mbridge_nativex_cta_land_nor = 2131231305;
  
  public static final int mbridge_nativex_cta_land_pre = 2131231306;
  
  public static final int mbridge_nativex_cta_por_nor = 2131231307;
  
  public static final int mbridge_nativex_cta_por_pre = 2131231308;
  
  public static final int mbridge_nativex_full_land_close = 2131231309;
  
  public static final int mbridge_nativex_full_protial_close = 2131231310;
  
  public static final int mbridge_nativex_fullview_background = 2131231311;
  
  public static final int mbridge_nativex_pause = 2131231312;
  
  public static final int mbridge_nativex_play = 2131231313;
  
  public static final int mbridge_nativex_play_bg = 2131231314;
  
  public static final int mbridge_nativex_play_progress = 2131231315;
  
  /**
   * sound1 to sound8 are one apart, so sound1 plus k equals the field for sound(k+1) when k runs
   * from 0 to 7; for example, 2131231316 plus 3 gives 2131231319, which is sound4. sound_animation
   * comes next at 2131231324, because an underscore sorts after any digit. This arithmetic holds
   * only while no other name sorts between these entries.
   */
  public static final int mbridge_nativex_sound1 = 2131231316;
  
  public static final int mbridge_nativex_sound2 = 2131231317;
  
  public static final int mbridge_nativex_sound3 = 2131231318;
  
  public static final int mbridge_nativex_sound4 = 2131231319;
  
  public static final int mbridge_nativex_sound5 = 2131231320;
  
  public static final int mbridge_nativex_sound6 = 2131231321;
  
  public static final int mbridge_nativex_sound7 = 2131231322;
  
  public static final int mbridge_nativex_sound8 = 2131231323;
  
  public static final int mbridge_nativex_sound_animation = 2131231324;
  
  public static final int mbridge_nativex_sound_bg = 2131231325;
  
  /**
   * The nativex sound_close and sound_open entries are adjacent at 2131231326 and 2131231327. The
   * reward group has its own pair of the same names at 2131231352 and 2131231353, and the two
   * pairs are distinct fields.
   */
  public static final int mbridge_nativex_sound_close = 2131231326;
  
  public static final int mbridge_nativex_sound_open = 2131231327;
  
  public static final int mbridge_order_layout_list_bg = 2131231328;
  
  public static final int mbridge_reward_activity_ad_end_land_des_rl_hot = 2131231329;
  
  public static final int mbridge_reward_close = 2131231330;
  
  public static final int mbridge_reward_close_ec = 2131231331;
  
  public static final int mbridge_reward_end_card_shape_bg = 2131231332;
  
  public static final int mbridge_reward_end_close_shape_oval = 2131231333;
  
  public static final int mbridge_reward_end_land_shape = 2131231334;
  
  public static final int mbridge_reward_end_pager_logo = 2131231335;
  
  public static final int mbridge_reward_end_shape_oval = 2131231336;
  
  public static final int mbridge_reward_flag_cn = 2131231337;
  
  public static final int mbridge_reward_flag_en = 2131231338;
  
  public static final int mbridge_reward_more_offer_default_bg = 2131231339;
  
  public static final int mbridge_reward_notice = 2131231340;
  
  public static final int mbridge_reward_popview_close = 2131231341;
  
  public static final int mbridge_reward_shape_choice = 2131231342;
  
  public static final int mbridge_reward_shape_choice_rl = 2131231343;
  
  public static final int mbridge_reward_shape_end_pager = 2131231344;
  
  public static final int mbridge_reward_shape_mf_selector = 2131231345;
  
  public static final int mbridge_reward_shape_mof_like_normal = 2131231346;
  
  public static final int mbridge_reward_shape_mof_like_pressed = 2131231347;
  
  public static final int mbridge_reward_shape_order = 2131231348;
  
  public static final int mbridge_reward_shape_order_history = 2131231349;
  
  public static final int mbridge_reward_shape_progress = 2131231350;
  
  public static final int mbridge_reward_shape_videoend_buttonbg = 2131231351;
  
  public static final int mbridge_reward_sound_close = 2131231352;
  
  public static final int mbridge_reward_sound_open = 2131231353;
  
  /**
   * The two_title entries come in _land and _por pairs for each suffix, and the land value is one
   * below the por value, because l sorts before p; for example, en_land is 2131231356 and en_por
   * is 2131231357. The zh and zh_trad entries, at 2131231368 and 2131231369, have no such pair.
   */
  public static final int mbridge_reward_two_title_arabia_land = 2131231354;
  
  public static final int mbridge_reward_two_title_arabia_por = 2131231355;
  
  public static final int mbridge_reward_two_title_en_land = 2131231356;
  
  public static final int mbridge_reward_two_title_en_por = 2131231357;
  
  public static final int mbridge_reward_two_title_france_land = 2131231358;
  
  public static final int mbridge_reward_two_title_france_por = 2131231359;
  
  public static final int mbridge_reward_two_title_germany_land = 2131231360;
  
  public static final int mbridge_reward_two_title_germany_por = 2131231361;
  
  public static final int mbridge_reward_two_title_japan_land = 2131231362;
  
  public static final int mbridge_reward_two_title_japan_por = 2131231363;
  
  public static final int mbridge_reward_two_title_korea_land = 2131231364;
  
  public static final int mbridge_reward_two_title_korea_por = 2131231365;
  
  public static final int mbridge_reward_two_title_russian_land = 2131231366;
  
  public static final int mbridge_reward_two_title_russian_por = 2131231367;
  
  public static final int mbridge_reward_two_title_zh = 2131231368;
  
  public static final int mbridge_reward_two_title_zh_trad = 2131231369;
  
  public static final int mbridge_reward_user = 2131231370;
  
  public static final int mbridge_reward_vast_end_close = 2131231371;
  
  public static final int mbridge_reward_vast_end_ok = 2131231372;
  
  public static final int mbridge_reward_video_icon = 2131231373;
  
  public static final int mbridge_reward_video_progress_bg = 2131231374;
  
  public static final int mbridge_reward_video_progressbar_bg = 2131231375;
  
  public static final int mbridge_reward_video_time_count_num_bg = 2131231376;
  
  public static final int mbridge_shape_btn = 2131231377;
  
  public static final int mbridge_shape_corners_bg = 2131231378;
  
  public static final int mbridge_shape_line = 2131231379;
  
  /**
   * Numbers inside names, such as 14 or 10, play no part in the values, which come only from
   * position in the sorted run, from 2131231380 to 2131231382.
   */
  public static final int mbridge_shape_splash_circle_14 = 2131231380;
  
  public static final int mbridge_shape_splash_corners_14 = 2131231381;
  
  public static final int mbridge_shape_splash_rightbottom_corners_10 = 2131231382;
  
  public static final int mbridge_slide_hand = 2131231383;
  
  public static final int mbridge_slide_rightarrow = 2131231384;
  
  public static final int mbridge_splash_ad_right_bottom_corner_en = 2131231385;
  
  public static final int mbridge_splash_ad_right_bottom_corner_zh = 2131231386;
  
  public static final int mbridge_splash_btn_arrow_right = 2131231387;
  
  public static final int mbridge_splash_btn_circle = 2131231388;
  
  public static final int mbridge_splash_btn_finger = 2131231389;
  
  public static final int mbridge_splash_btn_go = 2131231390;
  
  public static final int mbridge_splash_btn_light = 2131231391;
  
  /**
   * splash_button_bg_gray_55 extends the gray name, so it sits between gray and green; gray,
   * gray_55 and green take 2131231392, 2131231393 and 2131231394.
   */
  public static final int mbridge_splash_button_bg_gray = 2131231392;
  
  public static final int mbridge_splash_button_bg_gray_55 = 2131231393;
  
  public static final int mbridge_splash_button_bg_green = 2131231394;
  
  public static final int mbridge_splash_close_bg = 2131231395;
  
  public static final int mbridge_splash_m_circle = 2131231396;
  
  public static final int mbridge_splash_notice = 2131231397;
  
  public static final int mbridge_splash_pop_ad = 2131231398;
  
  public static final int mbridge_splash_pop_ad_en = 2131231399;
  
  public static final int mbridge_splash_popview_close = 2131231400;
  
  public static final int mbridge_splash_popview_default = 2131231401;
  
  /**
   * The three video_common star entries close the class: full_star 2131231402, full_while_star
   * 2131231403 and half_star 2131231404, which is the highest value here.
   */
  public static final int mbridge_video_common_full_star = 2131231402;
  
  public static final int mbridge_video_common_full_while_star = 2131231403;
  
  public static final int mbridge_video_common_half_star = 2131231404;
  
  /**
   * This private constructor is the only constructor, so R$drawable never has instances.
   */
  private R$drawable() {}
}
