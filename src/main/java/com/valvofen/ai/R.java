package com.valvofen.ai;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2130968608;
        public static int purple_200 = 2130968662;
        public static int purple_500 = 2130968663;
        public static int purple_700 = 2130968664;
        public static int teal_200 = 2130968677;
        public static int teal_700 = 2130968678;
        public static int white = 2130968683;

        private color() {}
    }

    public static final class drawable {
        public static int app_icon_logo = 2131099734;
        public static int developer_portrait = 2131099762;
        public static int ic_launcher_background = 2131099771;
        public static int ic_launcher_foreground = 2131099772;
        public static int ic_notification = 2131099773;
        public static int widget_background_active = 2131099789;
        public static int widget_background_idle = 2131099790;

        private drawable() {}
    }

    public static final class id {
        public static int btn_widget_action = 2131165253;
        public static int btn_widget_sos = 2131165254;
        public static int widget_container = 2131165386;
        public static int widget_status_badge = 2131165387;
        public static int widget_status_desc = 2131165388;
        public static int widget_status_icon = 2131165389;
        public static int widget_status_title = 2131165390;

        private id() {}
    }

    public static final class layout {
        public static int widget_valvofen_sos = 2131361833;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131558428;
        public static int gcm_defaultSenderId = 2131558460;
        public static int google_api_key = 2131558461;
        public static int google_app_id = 2131558462;
        public static int google_crash_reporting_api_key = 2131558463;
        public static int google_storage_bucket = 2131558464;
        public static int project_id = 2131558526;

        private string() {}
    }

    public static final class style {
        public static int Theme_MyApplication = 2131624206;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int network_security_config = 2131755010;
        public static int valvofen_widget_info = 2131755011;

        private xml() {}
    }
}
