package com.zalrezo.rootipc;

public final class R {

    public static final class attr {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f020000;
    }

    public static final class raw {
        public static int eventservice = 0x7f030000;
    }

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int floatview_finish_toast = 0x7f040003;
        public static int floatview_noaccessroot_toast = 0x7f040004;
        public static int floatview_noinfo = 0x7f040001;
        public static int floatview_norootprocess_toast = 0x7f040007;
        public static int floatview_noscriptfiletorun_toast = 0x7f040006;
        public static int floatview_running_toast = 0x7f040005;
        public static int floatview_toast = 0x7f040002;
    }

    public static final class style {
        public static int AppBaseTheme = 0x7f050000;
        public static int AppTheme = 0x7f050001;
    }
}
