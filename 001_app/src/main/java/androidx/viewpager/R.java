package androidx.viewpager;

public final class R {
  private R() {
  }

  public static final class attr {
    private attr() {
    }

    public static final int alpha = 2130968622;

    public static final int font = 2130968741;

    public static final int fontProviderAuthority = 2130968743;

    public static final int fontProviderCerts = 2130968744;

    public static final int fontProviderFetchStrategy = 2130968746;

    public static final int fontProviderFetchTimeout = 2130968747;

    public static final int fontProviderPackage = 2130968748;

    public static final int fontProviderQuery = 2130968749;

    public static final int fontStyle = 2130968751;

    public static final int fontVariationSettings = 2130968752;

    public static final int fontWeight = 2130968753;

    public static final int ttcIndex = 2130968969;
  }

  public static final class color {
    private color() {
    }

    public static final int notification_action_color_filter = 2131099722;

    public static final int notification_icon_bg_color = 2131099723;

    public static final int ripple_material_light = 2131099734;

    public static final int secondary_text_default_material_light = 2131099736;
  }

  public static final class dimen {
    private dimen() {
    }

    public static final int compat_button_inset_horizontal_material = 2131165265;

    public static final int compat_button_inset_vertical_material = 2131165266;

    public static final int compat_button_padding_horizontal_material = 2131165267;

    public static final int compat_button_padding_vertical_material = 2131165268;

    public static final int compat_control_corner_material = 2131165269;

    public static final int compat_notification_large_icon_max_height = 2131165270;

    public static final int compat_notification_large_icon_max_width = 2131165271;

    public static final int notification_action_icon_size = 2131165322;

    public static final int notification_action_text_size = 2131165323;

    public static final int notification_big_circle_margin = 2131165324;

    public static final int notification_content_margin_start = 2131165325;

    public static final int notification_large_icon_height = 2131165326;

    public static final int notification_large_icon_width = 2131165327;

    public static final int notification_main_column_padding_top = 2131165328;

    public static final int notification_media_narrow_margin = 2131165329;

    public static final int notification_right_icon_size = 2131165330;

    public static final int notification_right_side_padding_top = 2131165331;

    public static final int notification_small_icon_background_padding = 2131165332;

    public static final int notification_small_icon_size_as_large = 2131165333;

    public static final int notification_subtext_size = 2131165334;

    public static final int notification_top_pad = 2131165335;

    public static final int notification_top_pad_large_text = 2131165336;
  }

  public static final class drawable {
    private drawable() {
    }

    public static final int notification_action_background = 2131230989;

    public static final int notification_bg = 2131230990;

    public static final int notification_bg_low = 2131230991;

    public static final int notification_bg_low_normal = 2131230992;

    public static final int notification_bg_low_pressed = 2131230993;

    public static final int notification_bg_normal = 2131230994;

    public static final int notification_bg_normal_pressed = 2131230995;

    public static final int notification_icon_background = 2131230996;

    public static final int notification_template_icon_bg = 2131230998;

    public static final int notification_template_icon_low_bg = 2131230999;

    public static final int notification_tile_bg = 2131231000;

    public static final int notify_panel_notification_icon_bg = 2131231001;
  }

  public static final class id {
    private id() {
    }

    public static final int action_container = 2131361840;

    public static final int action_divider = 2131361842;

    public static final int action_image = 2131361843;

    public static final int action_text = 2131361849;

    public static final int actions = 2131361850;

    public static final int async = 2131361862;

    public static final int blocking = 2131361865;

    public static final int chronometer = 2131361874;

    public static final int forever = 2131361952;

    public static final int icon = 2131361963;

    public static final int icon_group = 2131361964;

    public static final int info = 2131361967;

    public static final int italic = 2131361970;

    public static final int line1 = 2131361973;

    public static final int line3 = 2131361974;

    public static final int normal = 2131361988;

    public static final int notification_background = 2131361989;

    public static final int notification_main_column = 2131361990;

    public static final int notification_main_column_container = 2131361991;

    public static final int right_icon = 2131362002;

    public static final int right_side = 2131362003;

    public static final int tag_transition_group = 2131362051;

    public static final int tag_unhandled_key_event_manager = 2131362052;

    public static final int tag_unhandled_key_listeners = 2131362053;

    public static final int text = 2131362055;

    public static final int text2 = 2131362056;

    public static final int time = 2131362060;

    public static final int title = 2131362061;
  }

  public static final class integer {
    private integer() {
    }

    public static final int status_bar_notification_info_maxnum = 2131427336;
  }

  public static final class layout {
    private layout() {
    }

    public static final int notification_action = 2131558450;

    public static final int notification_action_tombstone = 2131558451;

    public static final int notification_template_custom_big = 2131558458;

    public static final int notification_template_icon_group = 2131558459;

    public static final int notification_template_part_chronometer = 2131558463;

    public static final int notification_template_part_time = 2131558464;
  }

  public static final class string {
    private string() {
    }

    public static final int status_bar_notification_info_overflow = 2131821259;
  }

  public static final class style {
    private style() {
    }

    public static final int TextAppearance_Compat_Notification = 2131886364;

    public static final int TextAppearance_Compat_Notification_Info = 2131886365;

    public static final int TextAppearance_Compat_Notification_Line2 = 2131886367;

    public static final int TextAppearance_Compat_Notification_Time = 2131886370;

    public static final int TextAppearance_Compat_Notification_Title = 2131886372;

    public static final int Widget_Compat_NotificationActionContainer = 2131886489;

    public static final int Widget_Compat_NotificationActionText = 2131886490;
  }

  public static final class styleable {
    public static final int[] ColorStateListItem;

    public static final int ColorStateListItem_alpha = 3;

    public static final int ColorStateListItem_android_alpha = 1;

    public static final int ColorStateListItem_android_color = 0;

    public static final int ColorStateListItem_android_lStar = 2;

    public static final int ColorStateListItem_lStar = 4;

    public static final int[] FontFamily;

    public static final int[] FontFamilyFont;

    public static final int FontFamilyFont_android_font = 0;

    public static final int FontFamilyFont_android_fontStyle = 2;

    public static final int FontFamilyFont_android_fontVariationSettings = 4;

    public static final int FontFamilyFont_android_fontWeight = 1;

    public static final int FontFamilyFont_android_ttcIndex = 3;

    public static final int FontFamilyFont_font = 5;

    public static final int FontFamilyFont_fontStyle = 6;

    public static final int FontFamilyFont_fontVariationSettings = 7;

    public static final int FontFamilyFont_fontWeight = 8;

    public static final int FontFamilyFont_ttcIndex = 9;

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamily_fontProviderCerts = 1;

    public static final int FontFamily_fontProviderFallbackQuery = 2;

    public static final int FontFamily_fontProviderFetchStrategy = 3;

    public static final int FontFamily_fontProviderFetchTimeout = 4;

    public static final int FontFamily_fontProviderPackage = 5;

    public static final int FontFamily_fontProviderQuery = 6;

    public static final int FontFamily_fontProviderSystemFontFamily = 7;

    public static final int[] GradientColor;

    public static final int[] GradientColorItem;

    public static final int GradientColorItem_android_color = 0;

    public static final int GradientColorItem_android_offset = 1;

    public static final int GradientColor_android_centerColor = 7;

    public static final int GradientColor_android_centerX = 3;

    public static final int GradientColor_android_centerY = 4;

    public static final int GradientColor_android_endColor = 1;

    public static final int GradientColor_android_endX = 10;

    public static final int GradientColor_android_endY = 11;

    public static final int GradientColor_android_gradientRadius = 5;

    public static final int GradientColor_android_startColor = 0;

    public static final int GradientColor_android_startX = 8;

    public static final int GradientColor_android_startY = 9;

    public static final int GradientColor_android_tileMode = 6;

    public static final int GradientColor_android_type = 2;

    static {
      ColorStateListItem = new int[] { 16843173, 16843551, 16844359, 2130968622, 2130968777 };
      FontFamily = new int[] { 2130968743, 2130968744, 2130968745, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750 };
      FontFamilyFont = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130968741, 2130968751, 2130968752, 2130968753, 2130968969 };
      GradientColor = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
      GradientColorItem = new int[] { 16843173, 16844052 };
    }

    private styleable() {
    }
  }
}
