package com.dornebex.poolclub;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int pc_cream = 2131034863;
        public static int pc_gold = 2131034864;
        public static int pc_gold_dark = 2131034865;
        public static int pc_red_dark = 2131034866;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_app = 2131165305;
        public static int ic_launcher_background = 2131165329;
        public static int ic_launcher_foreground = 2131165330;
        public static int pool_logo = 2131165412;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }
    public static final class style {
        private style() {}
        public static int Theme_PoolClub = 2131755636;
    }
}
