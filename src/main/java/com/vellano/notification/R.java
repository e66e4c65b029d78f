package com.vellano.notification;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int font = 0x7f040114;
        public static final int fontProviderAuthority = 0x7f040116;
        public static final int fontProviderCerts = 0x7f040117;
        public static final int fontProviderFetchStrategy = 0x7f040118;
        public static final int fontProviderFetchTimeout = 0x7f040119;
        public static final int fontProviderPackage = 0x7f04011a;
        public static final int fontProviderQuery = 0x7f04011b;
        public static final int fontStyle = 0x7f04011d;
        public static final int fontWeight = 0x7f04011f;
    }

    public static final class bool {
        private bool() {}

        public static final int abc_action_bar_embed_tabs = 0x7f050000;
    }

    public static final class color {
        private color() {}

        public static final int notification_action_color_filter = 0x7f0600c8;
        public static final int notification_icon_bg_color = 0x7f0600c9;
        public static final int ripple_material_light = 0x7f0600d4;
        public static final int secondary_text_default_material_light = 0x7f0600d6;
    }

    public static final class dimen {
        private dimen() {}

        public static final int compat_button_inset_horizontal_material = 0x7f07009e;
        public static final int compat_button_inset_vertical_material = 0x7f07009f;
        public static final int compat_button_padding_horizontal_material = 0x7f0700a0;
        public static final int compat_button_padding_vertical_material = 0x7f0700a1;
        public static final int compat_control_corner_material = 0x7f0700a2;
        public static final int notification_action_icon_size = 0x7f07013c;
        public static final int notification_action_text_size = 0x7f07013d;
        public static final int notification_big_circle_margin = 0x7f07013e;
        public static final int notification_content_margin_start = 0x7f07013f;
        public static final int notification_large_icon_height = 0x7f070140;
        public static final int notification_large_icon_width = 0x7f070141;
        public static final int notification_main_column_padding_top = 0x7f070142;
        public static final int notification_media_narrow_margin = 0x7f070143;
        public static final int notification_right_icon_size = 0x7f070144;
        public static final int notification_right_side_padding_top = 0x7f070145;
        public static final int notification_small_icon_background_padding = 0x7f070146;
        public static final int notification_small_icon_size_as_large = 0x7f070147;
        public static final int notification_subtext_size = 0x7f070148;
        public static final int notification_top_pad = 0x7f070149;
        public static final int notification_top_pad_large_text = 0x7f07014a;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f08014a;
        public static final int notification_action_background = 0x7f080155;
        public static final int notification_bg = 0x7f080156;
        public static final int notification_bg_low = 0x7f080157;
        public static final int notification_bg_low_normal = 0x7f080158;
        public static final int notification_bg_low_pressed = 0x7f080159;
        public static final int notification_bg_normal = 0x7f08015a;
        public static final int notification_bg_normal_pressed = 0x7f08015b;
        public static final int notification_icon_background = 0x7f08015c;
        public static final int notification_template_icon_bg = 0x7f08015d;
        public static final int notification_template_icon_low_bg = 0x7f08015e;
        public static final int notification_tile_bg = 0x7f08015f;
        public static final int notify_panel_notification_icon_bg = 0x7f080160;
    }

    public static final class id {
        private id() {}

        public static final int action_container = 0x7f0a002f;
        public static final int action_divider = 0x7f0a0031;
        public static final int action_image = 0x7f0a0032;
        public static final int action_text = 0x7f0a0039;
        public static final int actions = 0x7f0a003a;
        public static final int async = 0x7f0a008c;
        public static final int blocking = 0x7f0a0094;
        public static final int chronometer = 0x7f0a00a5;
        public static final int forever = 0x7f0a00e4;
        public static final int icon = 0x7f0a010c;
        public static final int icon_group = 0x7f0a010d;
        public static final int info = 0x7f0a0113;
        public static final int italic = 0x7f0a0123;
        public static final int line1 = 0x7f0a012c;
        public static final int line3 = 0x7f0a012d;
        public static final int normal = 0x7f0a0146;
        public static final int notification_background = 0x7f0a0147;
        public static final int notification_main_column = 0x7f0a0148;
        public static final int notification_main_column_container = 0x7f0a0149;
        public static final int right_icon = 0x7f0a0163;
        public static final int right_side = 0x7f0a0164;
        public static final int tag_transition_group = 0x7f0a01a2;
        public static final int text = 0x7f0a01a6;
        public static final int text2 = 0x7f0a01a7;
        public static final int time = 0x7f0a01b0;
        public static final int title = 0x7f0a01b1;
    }

    public static final class integer {
        private integer() {}

        public static final int status_bar_notification_info_maxnum = 0x7f0b001c;
    }

    public static final class layout {
        private layout() {}

        public static final int notification_action = 0x7f0d0066;
        public static final int notification_action_tombstone = 0x7f0d0067;
        public static final int notification_template_custom_big = 0x7f0d006e;
        public static final int notification_template_icon_group = 0x7f0d006f;
        public static final int notification_template_part_chronometer = 0x7f0d0073;
        public static final int notification_template_part_time = 0x7f0d0074;
    }

    public static final class string {
        private string() {}

        public static final int status_bar_notification_info_overflow = 0x7f1200f1;

        public static final int main_channel_desc = 0x7f1200bb;
        public static final int main_channel_name  = 0x7f1200bc;
    }

    public static final class style {
        private style() {}

        public static final int TextAppearance_Compat_Notification = 0x7f130142;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f130143;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f130145;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f130148;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f13014a;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f1301f8;
        public static final int Widget_Compat_NotificationActionText = 0x7f1301f9;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] FontFamily = { 0x7f040116, 0x7f040117, 0x7f040118, 0x7f040119, 0x7f04011a, 0x7f04011b, 0x7f04011c };
        public static final int[] FontFamilyFont = { 0x01010532, 0x01010533, 0x0101053f, 0x0101056f, 0x01010570, 0x7f040114, 0x7f04011d, 0x7f04011e, 0x7f04011f, 0x7f040220 };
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
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
    }
}
