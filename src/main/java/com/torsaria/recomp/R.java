package com.torsaria.recomp;

public final class R {
    private R() {}

    public static final class drawable {
        public static int dnmp_splash_bg = 0x7F020000;
        public static int dnmp_splash_title = 0x7F020002;
        public static int dnmp_splash_subtitle = 0x7F020001;
        public static int ic_launcher_foreground = 0x7F020003;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7F040000;
        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F030000;
        public static int ic_launcher_round = 0x7F030001;
        private mipmap() {}
    }

    public static final class color {
        public static int dnmp_splash_bg_color = 0x7F010000;
        public static int ic_launcher_bg = 0x7F010001;
        private color() {}
    }

    public static final class style {
        public static int DnmpAppTheme = 0x7F050000;
        private style() {}
    }
}
