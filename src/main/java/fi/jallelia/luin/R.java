package fi.jallelia.luin;

public final class R {
    private R() {}

    public static final class color {
        public static int paperi = 2131034177;
        public static int ruoste = 2131034188;

        private color() {}
    }

    public static final class drawable {
        public static int ic_luin_salmiakki = 2131165271;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int load_error = 2131558429;
        public static int load_error_offline = 2131558430;
        public static int no_app_for_link = 2131558431;
        public static int no_file_picker = 2131558432;
        public static int renderer_gone = 2131558433;
        public static int retry = 2131558434;
        public static int save_failed = 2131558435;
        public static int saved = 2131558436;
        public static int share_too_large = 2131558438;
        public static int share_unreadable = 2131558439;
        public static int share_web_page = 2131558440;

        private string() {}
    }

    public static final class style {
        public static int Theme_Luin = 2131624202;

        private style() {}
    }
}
