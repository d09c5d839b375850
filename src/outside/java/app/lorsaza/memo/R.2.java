package app.lorsaza.memo;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int memo_blue = 2130903044;
    }

    public static final class drawable {
        private drawable() {}

        public static int memo_account = 2131034121;
        public static int memo_auth_back = 2131034122;
        public static int memo_auth_mail = 2131034123;
        public static int memo_boot_mark = 2131034124;
        public static int memo_calendar = 2131034125;
        public static int memo_devices = 2131034126;
        public static int memo_edit = 2131034127;
        public static int memo_globe = 2131034128;
        public static int memo_icon = 2131034129;
        public static int memo_launch = 2131034130;
        public static int memo_lockup = 2131034131;
        public static int memo_mixed = 2131034132;
        public static int memo_notes = 2131034133;
        public static int memo_notification = 2131034134;
        public static int memo_pair_scan = 2131034135;
        public static int memo_photo = 2131034136;
        public static int memo_send = 2131034137;
        public static int memo_settings = 2131034138;
        public static int memo_splash = 2131034139;
        public static int memo_tablet_back = 2131034140;
        public static int memo_tablet_check = 2131034141;
        public static int memo_tablet_frame = 2131034142;
        public static int memo_tablet_help = 2131034143;
        public static int memo_tablet_person = 2131034144;
        public static int memo_tablet_settings = 2131034145;
        public static int memo_tablet_volume = 2131034146;
        public static int memo_tablet_wifi = 2131034147;
        public static int memo_tablet_zoom = 2131034148;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_memo = 2131361792;
    }

    public static final class raw {
        private raw() {}

        public static int memo_chime = 2131427329;
    }

    public static final class style {
        private style() {}

        public static int MemoTheme = 2131558405;
    }

    public static final class xml {
        private xml() {}

        public static int memo_locales = 2131689472;
    }
}
