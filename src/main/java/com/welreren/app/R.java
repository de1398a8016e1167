package com.welreren.app;

public final class R {

    private R() {
    }

    public static final class array {
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;

        private array() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int bundle_local_qt_libs = 2131361794;
        public static int fatal_error_msg = 2131361802;
        public static int static_init_classes = 2131361803;
        public static int system_libs_prefix = 2131361805;
        public static int unsupported_android_version = 2131361806;
        public static int use_local_qt_libs = 2131361807;

        private string() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2131558400;
        public static int qtprovider_paths = 2131558401;

        private xml() {
        }
    }

}
