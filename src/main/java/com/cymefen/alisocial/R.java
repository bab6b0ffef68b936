package com.cymefen.alisocial;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int launch_background;

        private drawable() {
        }

        static {
            launch_background = 2131230840;
        }
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {
        }

        static {
            ic_launcher = 2131558400;
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int project_id;

        private string() {
        }

        static {
            gcm_defaultSenderId = 2131689551;
            google_api_key = 2131689555;
            google_app_id = 2131689556;
            google_crash_reporting_api_key = 2131689557;
            google_storage_bucket = 2131689558;
            project_id = 2131689561;
        }
    }

    public static final class style {
        public static int LaunchTheme;
        public static int NormalTheme;

        private style() {
        }

        static {
            LaunchTheme = 2131755170;
            NormalTheme = 2131755171;
        }
    }

    public static final class xml {
        public static int device_admin;

        private xml() {
        }

        static {
            device_admin = 2131886080;
        }
    }
}
