package me.paranoid.utils;

public final class R {
    public static final class style {
        public static int AppTheme = 0x7f050000;
    }
    public static final class string {
        public static int app_name = 0x7f040000;
        public static int alert_dialog_ok = 0x7f040001;
        public static int alert_dialog_cancel = 0x7f040002;
    }
    public static final class layout {
        public static int message_dialog = 0x7f030008;
    }
    public static final class drawable {
        public static int ic_launcher = 0x7f020003;
    }
}
