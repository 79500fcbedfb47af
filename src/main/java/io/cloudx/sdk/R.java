package io.cloudx.sdk;

public final class R {

    private R() {
    }

    public static final class bool {

        private bool() {}

        public static int isTablet = 2131034118;
    }

    public static final class color {

        private color() {}

        public static int cloudx_debugger_background = 2131099743;
        public static int cloudx_debugger_chevron = 2131099744;
        public static int cloudx_debugger_divider = 2131099745;
        public static int cloudx_debugger_error = 2131099746;
        public static int cloudx_debugger_ok = 2131099747;
        public static int cloudx_debugger_primary = 2131099748;
        public static int cloudx_debugger_primary_dark = 2131099749;
        public static int cloudx_debugger_row_background = 2131099750;
        public static int cloudx_debugger_row_text = 2131099751;
        public static int cloudx_debugger_section_text = 2131099752;
        public static int cloudx_debugger_warning = 2131099753;
        public static int cloudx_nib_media_placeholder = 2131099754;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int cloudx_ic_debugger_check = 2131231074;
        public static int cloudx_ic_debugger_chevron = 2131231075;
        public static int cloudx_ic_debugger_warning = 2131231076;
        public static int cloudx_ic_debugger_x = 2131231077;
        public static int cloudx_nib_media_placeholder = 2131231078;
    }

    public static final class id {

        private id() {
        }

        public static int cloudx_native_image_asset_uri = 2131362036;
        public static int cloudx_nib_body = 2131362037;
        public static int cloudx_nib_cta = 2131362038;
        public static int cloudx_nib_icon = 2131362039;
        public static int cloudx_nib_media = 2131362040;
        public static int cloudx_nib_options = 2131362041;
        public static int cloudx_nib_title = 2131362042;
    }

    public static final class layout {

        private layout() {
        }

        public static int cloudx_native_in_banner_compact = 2131558632;
        public static int cloudx_native_in_banner_compact_visible_media = 2131558633;
        public static int cloudx_native_in_banner_mrec = 2131558634;
    }

    public static final class style {

        private style() {
        }

        public static int CloudXMediationDebuggerTheme = 2132017453;
    }
}
