package com.obvimex.chat;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f030000;
    }

    public static final class drawable {
        private drawable() {}

        public static int atn_ic_alert = 0x7f020000;
        public static int atn_ic_arrow_back = 0x7f020001;
        public static int atn_ic_bell = 0x7f020002;
        public static int atn_ic_broadcast = 0x7f020003;
        public static int atn_ic_camera = 0x7f020004;
        public static int atn_ic_channel = 0x7f020005;
        public static int atn_ic_devices = 0x7f020006;
        public static int atn_ic_download = 0x7f020007;
        public static int atn_ic_group = 0x7f020008;
        public static int atn_ic_image = 0x7f020009;
        public static int atn_ic_info = 0x7f02000a;
        public static int atn_ic_moon = 0x7f02000b;
        public static int atn_ic_more_vert = 0x7f02000c;
        public static int atn_ic_network = 0x7f02000d;
        public static int atn_ic_person = 0x7f02000e;
        public static int atn_ic_phone = 0x7f02000f;
        public static int atn_ic_search = 0x7f020010;
        public static int atn_ic_star = 0x7f020011;
        public static int atn_ic_status_eye = 0x7f020012;
        public static int atn_ic_storage = 0x7f020013;
        public static int atn_ic_sync = 0x7f020014;
        public static int atn_ic_text = 0x7f020015;
        public static int atn_ic_trash = 0x7f020016;
        public static int atn_ic_video = 0x7f020017;
        public static int ic_launcher = 0x7f020018;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 0x7f040000;
    }

    public static final class color {
        private color() {}

        public static int atnvc_page = 0x7f010000;
        public static int atnvc_primary = 0x7f010001;
        public static int atnvc_primary_dark = 0x7f010002;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 0x7f050000;
    }
}
