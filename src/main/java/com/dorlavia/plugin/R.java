package com.dorlavia.plugin;

public final class R {
   private R() {}

   public static final class attr {
      public static int font = 2130903258;
      public static int fontProviderAuthority = 2130903260;
      public static int fontProviderCerts = 2130903261;
      public static int fontProviderFetchStrategy = 2130903263;
      public static int fontProviderFetchTimeout = 2130903264;
      public static int fontProviderPackage = 2130903265;
      public static int fontProviderQuery = 2130903266;
      public static int fontStyle = 2130903268;
      public static int fontWeight = 2130903270;

      private attr() {}
   }

   public static final class bool {
      public static int abc_action_bar_embed_tabs = 2130968576;

      private bool() {}
   }

   public static final class color {
      public static int notification_action_color_filter = 2131034205;
      public static int notification_icon_bg_color = 2131034206;
      public static int primary_text_default_material_dark = 2131034211;
      public static int ripple_material_light = 2131034216;
      public static int secondary_text_default_material_dark = 2131034217;
      public static int secondary_text_default_material_light = 2131034218;

      private color() {}
   }

   public static final class dimen {
      public static int compat_button_inset_horizontal_material = 2131099731;
      public static int compat_button_inset_vertical_material = 2131099732;
      public static int compat_button_padding_horizontal_material = 2131099733;
      public static int compat_button_padding_vertical_material = 2131099734;
      public static int compat_control_corner_material = 2131099735;
      public static int notification_action_icon_size = 2131099765;
      public static int notification_action_text_size = 2131099766;
      public static int notification_big_circle_margin = 2131099767;
      public static int notification_content_margin_start = 2131099768;
      public static int notification_large_icon_height = 2131099769;
      public static int notification_large_icon_width = 2131099770;
      public static int notification_main_column_padding_top = 2131099771;
      public static int notification_media_narrow_margin = 2131099772;
      public static int notification_right_icon_size = 2131099773;
      public static int notification_right_side_padding_top = 2131099774;
      public static int notification_small_icon_background_padding = 2131099775;
      public static int notification_small_icon_size_as_large = 2131099776;
      public static int notification_subtext_size = 2131099777;
      public static int notification_top_pad = 2131099778;
      public static int notification_top_pad_large_text = 2131099779;

      private dimen() {}
   }

   public static final class drawable {
      public static int img_dorlavia_close = 2131165305;
      public static int img_dorlavia_logo = 2131165306;
      public static int notification_action_background = 2131165307;
      public static int notification_bg = 2131165308;
      public static int notification_bg_low = 2131165309;
      public static int notification_bg_low_normal = 2131165310;
      public static int notification_bg_low_pressed = 2131165311;
      public static int notification_bg_normal = 2131165312;
      public static int notification_bg_normal_pressed = 2131165313;
      public static int notification_icon_background = 2131165314;
      public static int notification_template_icon_bg = 2131165316;
      public static int notification_template_icon_low_bg = 2131165317;
      public static int notification_tile_bg = 2131165318;
      public static int notify_panel_notification_icon_bg = 2131165319;

      private drawable() {}
   }

   public static final class id {
      public static int action_container = 2131230774;
      public static int action_divider = 2131230776;
      public static int action_image = 2131230777;
      public static int action_text = 2131230783;
      public static int actions = 2131230784;
      public static int async = 2131230801;
      public static int blocking = 2131230811;
      public static int chronometer = 2131230834;
      public static int forever = 2131230879;
      public static int icon = 2131230894;
      public static int icon_group = 2131230895;
      public static int info = 2131230903;
      public static int italic = 2131230905;
      public static int line1 = 2131230912;
      public static int line3 = 2131230913;
      public static int normal = 2131230930;
      public static int notification_background = 2131230932;
      public static int notification_main_column = 2131230933;
      public static int notification_main_column_container = 2131230934;
      public static int pn_btn_close = 2131230946;
      public static int pn_img_logo = 2131230947;
      public static int pn_layout_bottom = 2131230948;
      public static int pn_layout_container = 2131230949;
      public static int pn_layout_frame = 2131230950;
      public static int pn_layout_webview_frame = 2131230951;
      public static int pn_progressbar = 2131230952;
      public static int pn_webview = 2131230953;
      public static int right_icon = 2131230966;
      public static int right_side = 2131230967;
      public static int text = 2131231032;
      public static int text2 = 2131231033;
      public static int time = 2131231036;
      public static int title = 2131231037;

      private id() {}
   }

   public static final class integer {
      public static int cancel_button_image_alpha = 2131296258;
      public static int google_play_services_version = 2131296260;
      public static int status_bar_notification_info_maxnum = 2131296261;

      private integer() {}
   }

   public static final class layout {
      public static int notification_action = 2131427364;
      public static int notification_action_tombstone = 2131427365;
      public static int notification_template_custom_big = 2131427366;
      public static int notification_template_icon_group = 2131427367;
      public static int notification_template_part_chronometer = 2131427368;
      public static int notification_template_part_time = 2131427369;
      public static int pnwebview = 2131427370;

      private layout() {}
   }

   public static final class string {
      public static int common_google_play_services_unknown_issue = 2131624025;
      public static int status_bar_notification_info_overflow = 2131624061;

      private string() {}
   }

   public static final class style {
      public static int TextAppearance_Compat_Notification = 2131689709;
      public static int TextAppearance_Compat_Notification_Info = 2131689710;
      public static int TextAppearance_Compat_Notification_Line2 = 2131689711;
      public static int TextAppearance_Compat_Notification_Time = 2131689712;
      public static int TextAppearance_Compat_Notification_Title = 2131689713;
      public static int Widget_Compat_NotificationActionContainer = 2131689827;
      public static int Widget_Compat_NotificationActionText = 2131689828;

      private style() {}
   }

   public static final class styleable {
      public static int[] FontFamily = new int[]{2130903260, 2130903261, 2130903262, 2130903263, 2130903264, 2130903265, 2130903266, 2130903267};
      public static int FontFamilyFont_android_font = 0;
      public static int FontFamilyFont_android_fontStyle = 2;
      public static int FontFamilyFont_android_fontVariationSettings = 4;
      public static int FontFamilyFont_android_fontWeight = 1;
      public static int FontFamilyFont_android_ttcIndex = 3;
      public static int FontFamilyFont_font = 5;
      public static int FontFamilyFont_fontStyle = 6;
      public static int FontFamilyFont_fontVariationSettings = 7;
      public static int FontFamilyFont_fontWeight = 8;
      public static int FontFamilyFont_ttcIndex = 9;
      public static int FontFamily_fontProviderAuthority = 0;
      public static int FontFamily_fontProviderCerts = 1;
      public static int FontFamily_fontProviderFallbackQuery = 2;
      public static int FontFamily_fontProviderFetchStrategy = 3;
      public static int FontFamily_fontProviderFetchTimeout = 4;
      public static int FontFamily_fontProviderPackage = 5;
      public static int FontFamily_fontProviderQuery = 6;
      public static int FontFamily_fontProviderSystemFontFamily = 7;
      public static int[] FontFamilyFont = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130903258, 2130903268, 2130903269, 2130903270, 2130903583};

      private styleable() {}
   }
}
