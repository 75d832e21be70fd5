package me.paranoid.jniexec;

public final class R {
    public static final class string {
        public static int app_name=0x7f040000;
        public static int hello=0x7f040003;
    }
    public static final class layout {
        public static int main=0x7f030007;
    }
    public static final class drawable {
        public static int ic_launcher=0x7f020003;
    }
}
