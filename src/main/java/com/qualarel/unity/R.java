package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static int native_share_app_icon = 2131362396;
        public static int native_share_app_name = 2131362397;
        public static int native_share_grid_view_holder = 2131362398;
    }

    public static final class layout {
        private layout() {
        }

        public static int native_share_custom_dialog_holder = 2131558541;
        public static int native_share_grid_element = 2131558542;
        public static int native_share_grid_view = 2131558543;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_NativeShareTransparent = 2131951932;
    }

}
