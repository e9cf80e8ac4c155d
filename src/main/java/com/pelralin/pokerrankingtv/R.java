package com.pelralin.pokerrankingtv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ranking_background = 0x7f010000;
        public static int ranking_gold = 0x7f010001;
        public static int ranking_surface_deep = 0x7f010002;
        public static int ranking_text = 0x7f010003;

        private color() {
        }
    }

    public static final class drawable {
        public static int tv_banner = 0x7f020000;
        public static int tv_blocked_background = 0x7f020001;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int blocked_message = 0x7f040001;
        public static int blocked_title = 0x7f040002;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;

        private style() {
        }
    }
}
