package app.lorsaza.memo;

public final class R {
    private R() {}

    public static final class color {
        public static int memo_blue = 0x7f060051;

        private color() {}
    }

    public static final class drawable {
        public static int memo_account = 0x7f080079;

        public static int memo_auth_back = 0x7f08007a;

        public static int memo_auth_mail = 0x7f08007b;

        public static int memo_auth_visibility = 0x7f08007c;

        public static int memo_boot_mark = 0x7f08007d;

        public static int memo_calendar = 0x7f08007e;

        public static int memo_card_ribbon_heart = 0x7f08007f;

        public static int memo_card_watermark = 0x7f080080;

        public static int memo_devices = 0x7f080081;

        public static int memo_edit = 0x7f080082;

        public static int memo_globe = 0x7f080083;

        public static int memo_icon = 0x7f080084;

        public static int memo_launch = 0x7f080085;

        public static int memo_lockup = 0x7f080086;

        public static int memo_mixed = 0x7f080087;

        public static int memo_notes = 0x7f080088;

        public static int memo_notification = 0x7f080089;

        public static int memo_pair_scan = 0x7f08008a;

        public static int memo_phone_delete = 0x7f08008b;

        public static int memo_phone_follow = 0x7f08008c;

        public static int memo_phone_warning = 0x7f08008d;

        public static int memo_photo = 0x7f08008e;

        public static int memo_proto_add = 0x7f08008f;

        public static int memo_proto_back = 0x7f080090;

        public static int memo_proto_calendar = 0x7f080091;

        public static int memo_proto_check = 0x7f080092;

        public static int memo_proto_check_circle = 0x7f080093;

        public static int memo_proto_chevron = 0x7f080094;

        public static int memo_proto_clock = 0x7f080095;

        public static int memo_proto_close = 0x7f080096;

        public static int memo_proto_edit = 0x7f080097;

        public static int memo_proto_frame = 0x7f080098;

        public static int memo_proto_help = 0x7f080099;

        public static int memo_proto_hidden = 0x7f08009a;

        public static int memo_proto_home = 0x7f08009b;

        public static int memo_proto_info = 0x7f08009c;

        public static int memo_proto_language = 0x7f08009d;

        public static int memo_proto_lock = 0x7f08009e;

        public static int memo_proto_mail = 0x7f08009f;

        public static int memo_proto_moon = 0x7f0800a0;

        public static int memo_proto_next = 0x7f0800a1;

        public static int memo_proto_pause = 0x7f0800a2;

        public static int memo_proto_person = 0x7f0800a3;

        public static int memo_proto_photos = 0x7f0800a4;

        public static int memo_proto_play = 0x7f0800a5;

        public static int memo_proto_previous = 0x7f0800a6;

        public static int memo_proto_qr = 0x7f0800a7;

        public static int memo_proto_retry = 0x7f0800a8;

        public static int memo_proto_send = 0x7f0800a9;

        public static int memo_proto_settings = 0x7f0800aa;

        public static int memo_proto_star = 0x7f0800ab;

        public static int memo_proto_transfer = 0x7f0800ac;

        public static int memo_proto_trash = 0x7f0800ad;

        public static int memo_proto_tune = 0x7f0800ae;

        public static int memo_proto_visibility = 0x7f0800af;

        public static int memo_proto_volume = 0x7f0800b0;

        public static int memo_proto_warning = 0x7f0800b1;

        public static int memo_proto_wifi = 0x7f0800b2;

        public static int memo_proto_wifi_off = 0x7f0800b3;

        public static int memo_proto_zoom = 0x7f0800b4;

        public static int memo_send = 0x7f0800b5;

        public static int memo_settings = 0x7f0800b6;

        public static int memo_splash = 0x7f0800b7;

        public static int memo_tablet_back = 0x7f0800b8;

        public static int memo_tablet_check = 0x7f0800b9;

        public static int memo_tablet_frame = 0x7f0800ba;

        public static int memo_tablet_help = 0x7f0800bb;

        public static int memo_tablet_person = 0x7f0800bc;

        public static int memo_tablet_settings = 0x7f0800bd;

        public static int memo_tablet_volume = 0x7f0800be;

        public static int memo_tablet_wifi = 0x7f0800bf;

        public static int memo_tablet_zoom = 0x7f0800c0;

        public static int memo_vpn_key = 0x7f0800c1;

        public static int memo_weather_cloud = 0x7f0800c2;

        public static int memo_weather_fog = 0x7f0800c3;

        public static int memo_weather_night = 0x7f0800c4;

        public static int memo_weather_partly_day = 0x7f0800c5;

        public static int memo_weather_partly_night = 0x7f0800c6;

        public static int memo_weather_rain = 0x7f0800c7;

        public static int memo_weather_sleet = 0x7f0800c8;

        public static int memo_weather_snow = 0x7f0800c9;

        public static int memo_weather_sun = 0x7f0800ca;

        public static int memo_weather_thunder = 0x7f0800cb;

        private drawable() {}
    }

    public static final class id {
        public static int memo_qr_close = 0x7f0a007f;

        public static int memo_qr_instruction = 0x7f0a0080;

        public static int memo_qr_manual = 0x7f0a0081;

        public static int memo_qr_root = 0x7f0a0082;

        public static int memo_qr_title = 0x7f0a0083;

        public static int zxing_barcode_scanner = 0x7f0a00da;

        public static int zxing_barcode_surface = 0x7f0a00db;

        public static int zxing_viewfinder_view = 0x7f0a00e5;

        private id() {}
    }

    public static final class layout {
        public static int memo_qr_capture = 0x7f0d0022;

        public static int memo_qr_scanner = 0x7f0d0023;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_memo = 0x7f0e0000;

        private mipmap() {}
    }

    public static final class raw {
        public static int memo_chime = 0x7f0f0001;

        private raw() {}
    }

    public static final class style {
        public static int MemoTheme = 0x7f1100a6;

        private style() {}
    }

    public static final class xml {
        public static int memo_locales = 0x7f130001;

        private xml() {}
    }
}
