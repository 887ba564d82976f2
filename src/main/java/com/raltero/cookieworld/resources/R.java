package com.raltero.cookieworld.resources;

public final class R {
    private R() {}

    public static final class xml {
        public static final int network_security_config = 2131623936;

        private xml() {}
    }

    public static final class style {
        public static final int BaseUnityTheme = 2131493030;
        public static final int UnityThemeSelector = 2131493176;
        public static final int UnityThemeSelector_Translucent = 2131493177;

        private style() {}
    }

    public static final class string {
        public static final int default_web_client_id = 2131427401;
        public static final int firebase_database_url = 2131427403;
        public static final int gcm_defaultSenderId = 2131427404;
        public static final int google_api_key = 2131427405;
        public static final int google_app_id = 2131427406;
        public static final int google_crash_reporting_api_key = 2131427407;
        public static final int google_storage_bucket = 2131427408;
        public static final int project_id = 2131427410;

        private string() {}
    }

    public static final class layout {
        public static final int notification_big = 2131296297;
        public static final int notification_small = 2131296300;

        private layout() {}
    }

    public static final class id {
        public static final int big_icon = 2131165220;
        public static final int big_picture = 2131165221;
        public static final int icon_container = 2131165262;
        public static final int notif_text = 2131165287;

        private id() {}
    }

    public static final class drawable {
        public static final int notify_icon_small = 2131099804;
        public static final int notify_picture = 2131099806;

        private drawable() {}
    }

    public static final class color {
        public static final int colorNotify = 2130968618;

        private color() {}
    }
}
