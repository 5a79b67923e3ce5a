package com.zalvitra.app;

/**
 * 资源 ID 常量表。
 */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_bell_white = 0x7f050000;
        public static int launch_logo = 0x7f050007;
        public static int launch_screen = 0x7f050008;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_foreground = 0x7f090001;
        public static int ic_launcher_round = 0x7f090002;
    }
    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int home_url = 0x7f0a0009;
    }
    public static final class style {
        private style() {}
        public static int Theme_ZalviTra = 0x7f0b0005;
    }
    public static final class color {
        private color() {}
        public static int brand_blue = 0x7f030002;
        public static int page_bg = 0x7f030007;
        public static int white = 0x7f030008;
    }
}
