package com.pubmatic.sdk.appopenad;

public final class R {

    public static final class animator {
        public static int pob_progress_animator = 2130837538;

        private animator() {
        }
    }

    public static final class color {
        public static int pob_app_name_text_color = 2131100575;
        public static int pob_app_open_header_bg = 2131100576;
        public static int pob_background_white = 2131100577;
        public static int pob_button_background = 2131100578;
        public static int pob_button_pressed = 2131100579;
        public static int pob_content_background = 2131100580;
        public static int pob_custom_page_background_color = 2131100584;
        public static int pob_forward_arrow_blue = 2131100585;
        public static int pob_forward_arrow_color = 2131100586;
        public static int pob_forward_text_color = 2131100587;
        public static int pob_forward_text_gray = 2131100588;
        public static int pob_semi_transparent_color = 2131100595;
        public static int pob_spinner_background = 2131100597;

        private color() {
        }
    }

    public static final class dimen {
        public static int pob_app_icon_margin_end = 2131166159;
        public static int pob_app_icon_size = 2131166160;
        public static int pob_app_name_max_width = 2131166161;
        public static int pob_app_name_text_size = 2131166162;
        public static int pob_content_padding = 2131166167;
        public static int pob_continue_text_margin_end = 2131166168;
        public static int pob_continue_text_size = 2131166169;
        public static int pob_forward_arrow_margin_end = 2131166239;
        public static int pob_forward_arrow_size = 2131166240;
        public static int pob_forward_btn_margin_start = 2131166241;
        public static int pob_forward_btn_padding_end = 2131166242;
        public static int pob_forward_btn_padding_start = 2131166243;
        public static int pob_forward_btn_size = 2131166244;
        public static int pob_header_bottom_margin = 2131166245;
        public static int pob_header_height = 2131166246;
        public static int pob_header_item_spacing = 2131166247;
        public static int pob_header_left_corner_radius = 2131166248;
        public static int pob_header_padding = 2131166249;
        public static int pob_header_padding_start = 2131166250;
        public static int pob_header_right_corner_radius = 2131166251;
        public static int pob_header_width = 2131166252;
        public static int pob_loading_indicator_margin_end = 2131166266;
        public static int pob_vector_icon_height = 2131166284;
        public static int pob_vector_icon_width = 2131166285;
        public static int pob_webview_corner_radius = 2131166286;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int pob_circular_progress_drawable = 2131231518;
        public static int pob_header_rounded_background = 2131231523;
        public static int pob_ic_forward_arrow_blue = 2131231531;
        public static int pob_webview_rounded_background = 2131231545;

        private drawable() {
        }
    }

    public static final class id {
        public static int pob_app_icon = 2131362825;
        public static int pob_app_name = 2131362826;
        public static int pob_app_open_forward_btn = 2131362827;
        public static int pob_app_open_forward_icon = 2131362828;
        public static int pob_content_container = 2131362830;
        public static int pob_continue_to_app = 2131362831;
        public static int pob_header_action_container = 2131362843;
        public static int pob_header_container = 2131362844;
        public static int pob_loading_indicator = 2131362851;

        private id() {
        }
    }

    public static final class layout {
        public static int pob_app_open_ad_container = 2131558822;

        private layout() {
        }
    }

    public static final class string {
        public static int app_name = 2131951654;
        public static int pob_app_icon_description = 2131952078;
        public static int pob_continue_to_app = 2131952079;
        public static int pob_forward_button_description = 2131952080;
        public static int pob_loading_progress_description = 2131952081;

        private string() {
        }
    }

    private R() {
    }
}
