package lv.renridex.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
        public static int gcm_defaultSenderId = 0x7f0e0037;
        public static int google_api_key = 0x7f0e0038;
        public static int google_app_id = 0x7f0e0039;
        public static int google_crash_reporting_api_key = 0x7f0e003a;
        public static int google_storage_bucket = 0x7f0e003b;
        public static int project_id = 0x7f0e003d;
        public static int site_url = 0x7f0e003f;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_stat_podelam = 0x7f070072;
        public static int splash_logo = 0x7f070080;
        public static int splash_transparent = 0x7f070081;
    }

    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7f050040;
        public static int splash_bg = 0x7f05005d;
        public static int splash_fg = 0x7f05005e;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
    }

    public static final class id {
        private id() {}

        public static int splash = 0x7f080090;
        public static int web = 0x7f0800b9;
    }

    /** Единственный raw-ресурс — звук сигнала о новой заявке. */
    public static final class raw {
        private raw() {}

        public static int new_job = 0x7f0d0001;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;
    }

    public static final class style {
        private style() {}

        public static int Theme_Renridex = 0x7f0f010a;
    }
}
