package com.dorrorix.mobile;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_bg = 2131034176;
        public static int notification_color = 2131034190;
        public static int rp_accent = 2131034202;
        public static int rp_bar = 2131034203;
        public static int rp_bg = 2131034204;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165298;
        public static int ic_stat_omni = 2131165299;
        public static int integrador_omni_logo = 2131165300;
        public static int server_config_button_bg = 2131165314;
        public static int server_config_input_bg = 2131165315;
        private drawable() {}
    }

    public static final class id {
        public static int loadingOverlay = 2131230826;
        public static int loadingStatus = 2131230827;
        public static int loadingVersion = 2131230828;
        public static int serverUrlContinue = 2131230862;
        public static int serverUrlInput = 2131230863;
        public static int serverUrlStatus = 2131230864;
        public static int splashSpinner = 2131230871;
        public static int splashStatus = 2131230872;
        public static int splashVersion = 2131230873;
        public static int webview = 2131230914;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int activity_server_config = 2131427357;
        public static int activity_splash = 2131427358;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int gcm_defaultSenderId = 2131623991;
        public static int google_api_key = 2131623992;
        public static int google_app_id = 2131623993;
        public static int google_crash_reporting_api_key = 2131623994;
        public static int google_storage_bucket = 2131623995;
        public static int project_id = 2131623996;
        public static int server_config_continue = 2131623998;
        public static int server_config_help = 2131623999;
        public static int server_config_hint = 2131624000;
        public static int server_config_label = 2131624001;
        public static int server_config_subtitle = 2131624002;
        public static int server_config_title = 2131624003;
        private string() {}
    }

    public static final class style {
        public static int Theme_DorroRixMobile = 2131689738;
        public static int Theme_DorroRixMobile_Main = 2131689739;
        public static int Theme_DorroRixMobile_Splash = 2131689740;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        private xml() {}
    }
}
