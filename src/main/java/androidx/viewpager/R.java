package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        public static int alpha = 0x7f03002e;
        public static int font = 0x7f030201;
        public static int fontProviderAuthority = 0x7f030203;
        public static int fontProviderCerts = 0x7f030204;
        public static int fontProviderFetchStrategy = 0x7f030206;
        public static int fontProviderFetchTimeout = 0x7f030207;
        public static int fontProviderPackage = 0x7f030208;
        public static int fontProviderQuery = 0x7f030209;
        public static int fontStyle = 0x7f03020b;
        public static int fontVariationSettings = 0x7f03020c;
        public static int fontWeight = 0x7f03020d;
        public static int ttcIndex = 0x7f0304d4;

        private attr() {}
    }

    public static final class color {
        public static int notification_action_color_filter = 0x7f0502fe;
        public static int notification_icon_bg_color = 0x7f0502ff;
        public static int ripple_material_light = 0x7f050309;
        public static int secondary_text_default_material_light = 0x7f05030b;

        private color() {}
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 0x7f060059;
        public static int compat_button_inset_vertical_material = 0x7f06005a;
        public static int compat_button_padding_horizontal_material = 0x7f06005b;
        public static int compat_button_padding_vertical_material = 0x7f06005c;
        public static int compat_control_corner_material = 0x7f06005d;
        public static int compat_notification_large_icon_max_height = 0x7f06005e;
        public static int compat_notification_large_icon_max_width = 0x7f06005f;
        public static int notification_action_icon_size = 0x7f06031d;
        public static int notification_action_text_size = 0x7f06031e;
        public static int notification_big_circle_margin = 0x7f06031f;
        public static int notification_content_margin_start = 0x7f060320;
        public static int notification_large_icon_height = 0x7f060321;
        public static int notification_large_icon_width = 0x7f060322;
        public static int notification_main_column_padding_top = 0x7f060323;
        public static int notification_media_narrow_margin = 0x7f060324;
        public static int notification_right_icon_size = 0x7f060325;
        public static int notification_right_side_padding_top = 0x7f060326;
        public static int notification_small_icon_background_padding = 0x7f060327;
        public static int notification_small_icon_size_as_large = 0x7f060328;
        public static int notification_subtext_size = 0x7f060329;
        public static int notification_top_pad = 0x7f06032a;
        public static int notification_top_pad_large_text = 0x7f06032b;

        private dimen() {}
    }

    public static final class drawable {
        public static int notification_action_background = 0x7f070106;
        public static int notification_bg = 0x7f070107;
        public static int notification_bg_low = 0x7f070108;
        public static int notification_bg_low_normal = 0x7f070109;
        public static int notification_bg_low_pressed = 0x7f07010a;
        public static int notification_bg_normal = 0x7f07010b;
        public static int notification_bg_normal_pressed = 0x7f07010c;
        public static int notification_icon_background = 0x7f07010d;
        public static int notification_template_icon_bg = 0x7f07010f;
        public static int notification_template_icon_low_bg = 0x7f070110;
        public static int notification_tile_bg = 0x7f070111;
        public static int notify_panel_notification_icon_bg = 0x7f070112;

        private drawable() {}
    }

    public static final class id {
        public static int action_container = 0x7f08003b;
        public static int action_divider = 0x7f08003d;
        public static int action_image = 0x7f08003e;
        public static int action_text = 0x7f080044;
        public static int actions = 0x7f080045;
        public static int async = 0x7f080057;
        public static int blocking = 0x7f080064;
        public static int chronometer = 0x7f080093;
        public static int forever = 0x7f0800f8;
        public static int icon = 0x7f08010c;
        public static int icon_group = 0x7f08010d;
        public static int info = 0x7f08011a;
        public static int italic = 0x7f08011f;
        public static int line1 = 0x7f080130;
        public static int line3 = 0x7f080131;
        public static int normal = 0x7f080185;
        public static int notification_background = 0x7f080187;
        public static int notification_main_column = 0x7f080188;
        public static int notification_main_column_container = 0x7f080189;
        public static int right_icon = 0x7f0801c5;
        public static int right_side = 0x7f0801c6;
        public static int tag_transition_group = 0x7f08021c;
        public static int tag_unhandled_key_event_manager = 0x7f08021d;
        public static int tag_unhandled_key_listeners = 0x7f08021e;
        public static int text = 0x7f080220;
        public static int text2 = 0x7f080221;
        public static int time = 0x7f080244;
        public static int title = 0x7f080245;

        private id() {}
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 0x7f090044;

        private integer() {}
    }

    public static final class layout {
        public static int notification_action = 0x7f0b007a;
        public static int notification_action_tombstone = 0x7f0b007b;
        public static int notification_template_custom_big = 0x7f0b007c;
        public static int notification_template_icon_group = 0x7f0b007d;
        public static int notification_template_part_chronometer = 0x7f0b007e;
        public static int notification_template_part_time = 0x7f0b007f;

        private layout() {}
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 0x7f1000bf;

        private string() {}
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 0x7f1101cf;
        public static int TextAppearance_Compat_Notification_Info = 0x7f1101d0;
        public static int TextAppearance_Compat_Notification_Line2 = 0x7f1101d1;
        public static int TextAppearance_Compat_Notification_Time = 0x7f1101d2;
        public static int TextAppearance_Compat_Notification_Title = 0x7f1101d3;
        public static int Widget_Compat_NotificationActionContainer = 0x7f11033c;
        public static int Widget_Compat_NotificationActionText = 0x7f11033d;

        private style() {}
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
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
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130903086, 2130903672 };
        public static int[] FontFamily = { 2130903555, 2130903556, 2130903557, 2130903558, 2130903559, 2130903560, 2130903561, 2130903562 };
        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903553, 2130903563, 2130903564, 2130903565, 2130904276 };
        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static int[] GradientColorItem = { 16843173, 16844052 };

        private styleable() {}
    }
}
