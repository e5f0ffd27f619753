package online.selrotro.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int tv_banner = 0x7f05005e;
        public static int ic_music_notification = 0x7f050051;
        public static int vars_logo = 0x7f05005f;
        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0c0000;
        private style() {}
    }
}
