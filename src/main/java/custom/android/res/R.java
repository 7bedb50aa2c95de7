package custom.android.res;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int default_notif_color = 0x7f060078;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ct_audio = 0x7f08011d;
        public static int ct_close = 0x7f08011e;
        public static int ct_ic_arrow_back_white_24dp = 0x7f08011f;
        public static int ct_ic_fullscreen_expand = 0x7f080120;
        public static int ct_image = 0x7f080121;
        public static int ct_read_circle = 0x7f080122;
        public static int ct_selected_dot = 0x7f080123;
        public static int ct_thumbnail = 0x7f080124;
        public static int ct_unselected_dot = 0x7f080125;
        public static int ct_video_1 = 0x7f080126;
        public static int ct_volume_off = 0x7f080127;
        public static int ct_volume_on = 0x7f080128;
        public static int notify_icon_big = 0x7f0801c7;
        public static int notify_icon_small = 0x7f0801c8;
    }

    public static final class id {
        private id() {
        }

        public static int backgroundImage = 0x7f0a00a3;
        public static int body_linear_layout = 0x7f0a00ae;
        public static int carousel_linear_layout = 0x7f0a00c0;
        public static int carousel_message_relative_layout = 0x7f0a00c1;
        public static int carousel_read_circle = 0x7f0a00c2;
        public static int carousel_timestamp = 0x7f0a00c3;
        public static int click_relative_layout = 0x7f0a00ce;
        public static int content_relative_layout = 0x7f0a00ea;
        public static int cover_button1 = 0x7f0a00ed;
        public static int cover_button2 = 0x7f0a00ee;
        public static int cover_image = 0x7f0a00ef;
        public static int cover_image_relative_layout = 0x7f0a00f0;
        public static int cover_linear_layout = 0x7f0a00f1;
        public static int cover_message = 0x7f0a00f2;
        public static int cover_relative_layout = 0x7f0a00f3;
        public static int cover_title = 0x7f0a00f4;
        public static int cta_button_1 = 0x7f0a00f5;
        public static int cta_button_2 = 0x7f0a00f6;
        public static int cta_button_3 = 0x7f0a00f7;
        public static int cta_linear_layout = 0x7f0a00f8;
        public static int div_view = 0x7f0a010c;
        public static int footer_button_1 = 0x7f0a012e;
        public static int footer_button_2 = 0x7f0a012f;
        public static int footer_frame_layout = 0x7f0a0130;
        public static int footer_icon = 0x7f0a0131;
        public static int footer_linear_layout_1 = 0x7f0a0132;
        public static int footer_linear_layout_2 = 0x7f0a0133;
        public static int footer_linear_layout_3 = 0x7f0a0134;
        public static int footer_message = 0x7f0a0135;
        public static int footer_relative_layout = 0x7f0a0136;
        public static int footer_title = 0x7f0a0137;
        public static int gifImage = 0x7f0a013d;
        public static int half_interstitial_button1 = 0x7f0a0144;
        public static int half_interstitial_button2 = 0x7f0a0145;
        public static int half_interstitial_image = 0x7f0a0146;
        public static int half_interstitial_image_relative_layout = 0x7f0a0147;
        public static int half_interstitial_linear_layout = 0x7f0a0148;
        public static int half_interstitial_message = 0x7f0a0149;
        public static int half_interstitial_relative_layout = 0x7f0a014a;
        public static int half_interstitial_title = 0x7f0a014b;
        public static int header_button_1 = 0x7f0a014d;
        public static int header_button_2 = 0x7f0a014e;
        public static int header_frame_layout = 0x7f0a014f;
        public static int header_icon = 0x7f0a0150;
        public static int header_linear_layout_1 = 0x7f0a0151;
        public static int header_linear_layout_2 = 0x7f0a0152;
        public static int header_linear_layout_3 = 0x7f0a0153;
        public static int header_message = 0x7f0a0154;
        public static int header_relative_layout = 0x7f0a0155;
        public static int header_title = 0x7f0a0156;
        public static int icon_message_frame_layout = 0x7f0a017c;
        public static int icon_message_relative_layout = 0x7f0a017d;
        public static int icon_progress_frame_layout = 0x7f0a017f;
        public static int imageView = 0x7f0a0184;
        public static int image_carousel_viewpager = 0x7f0a0185;
        public static int image_icon = 0x7f0a0186;
        public static int inapp_activity_content_container = 0x7f0a0189;
        public static int inapp_activity_relative_layout = 0x7f0a018a;
        public static int inapp_cover_frame_layout = 0x7f0a018b;
        public static int inapp_cover_image_frame_layout = 0x7f0a018c;
        public static int inapp_half_interstitial_frame_layout = 0x7f0a018d;
        public static int inapp_half_interstitial_image_frame_layout = 0x7f0a018e;
        public static int inapp_html_footer_frame_layout = 0x7f0a018f;
        public static int inapp_html_full_relative_layout = 0x7f0a0190;
        public static int inapp_html_header_frame_layout = 0x7f0a0191;
        public static int inapp_interstitial_frame_layout = 0x7f0a0192;
        public static int inapp_interstitial_image_frame_layout = 0x7f0a0193;
        public static int inbox_linear_layout = 0x7f0a0194;
        public static int interstitial_button1 = 0x7f0a01a3;
        public static int interstitial_button2 = 0x7f0a01a4;
        public static int interstitial_image = 0x7f0a01a7;
        public static int interstitial_image_relative_layout = 0x7f0a01a8;
        public static int interstitial_linear_layout = 0x7f0a01a9;
        public static int interstitial_message = 0x7f0a01aa;
        public static int interstitial_relative_layout = 0x7f0a01ab;
        public static int interstitial_title = 0x7f0a01ac;
        public static int list_view_fragment = 0x7f0a01c0;
        public static int list_view_linear_layout = 0x7f0a01c1;
        public static int list_view_no_message_view = 0x7f0a01c2;
        public static int list_view_recycler_view = 0x7f0a01c3;
        public static int media_image = 0x7f0a024a;
        public static int media_layout = 0x7f0a024b;
        public static int messageText = 0x7f0a024d;
        public static int messageTitle = 0x7f0a024e;
        public static int no_message_view = 0x7f0a0264;
        public static int read_circle = 0x7f0a0285;
        public static int simple_message_frame_layout = 0x7f0a02a9;
        public static int simple_message_relative_layout = 0x7f0a02aa;
        public static int simple_progress_frame_layout = 0x7f0a02ab;
        public static int sliderDots = 0x7f0a02b0;
        public static int squareImageView = 0x7f0a02bc;
        public static int square_media_image = 0x7f0a02bd;
        public static int tab_layout = 0x7f0a02cf;
        public static int template_layout = 0x7f0a02dd;
        public static int timestamp = 0x7f0a02e5;
        public static int timestamp_linear_layout = 0x7f0a02e6;
        public static int timestamp_relative_layout = 0x7f0a02e7;
        public static int toolbar = 0x7f0a02ec;
        public static int video_frame = 0x7f0a02fa;
        public static int view_pager = 0x7f0a02fb;
    }

    public static final class layout {
        private layout() {
        }

        public static int inapp_activity = 0x7f0d0044;
        public static int inapp_cover = 0x7f0d0045;
        public static int inapp_cover_image = 0x7f0d0046;
        public static int inapp_footer = 0x7f0d0047;
        public static int inapp_half_interstitial = 0x7f0d0048;
        public static int inapp_half_interstitial_image = 0x7f0d0049;
        public static int inapp_header = 0x7f0d004a;
        public static int inapp_html_footer = 0x7f0d004b;
        public static int inapp_html_full = 0x7f0d004c;
        public static int inapp_html_header = 0x7f0d004d;
        public static int inapp_interstitial = 0x7f0d004e;
        public static int inapp_interstitial_image = 0x7f0d004f;
        public static int inbox_activity = 0x7f0d0050;
        public static int inbox_carousel_image_layout = 0x7f0d0051;
        public static int inbox_carousel_layout = 0x7f0d0052;
        public static int inbox_carousel_text_layout = 0x7f0d0053;
        public static int inbox_icon_message_layout = 0x7f0d0054;
        public static int inbox_list_view = 0x7f0d0055;
        public static int inbox_simple_message_layout = 0x7f0d0056;
        public static int tab_inapp_half_interstitial = 0x7f0d00a5;
        public static int tab_inapp_half_interstitial_image = 0x7f0d00a6;
        public static int tab_inapp_interstitial = 0x7f0d00a7;
        public static int tab_inapp_interstitial_image = 0x7f0d00a8;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rule = 0x7f150002;
        public static int network_security_config = 0x7f150007;
    }

}
