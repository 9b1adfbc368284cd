package com.calbevex.wear;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 2130837519;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_smw = 2130968603;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        public static int ic_launcher_round = 2131230722;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296256;
    }

    public static final class style {
        private style() {}

        public static int MgsLauncherTheme = 2131361792;

        public static int WearGameTheme = 2131361798;
    }
}
