package com.jallador.core;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_lorsaza_foreground = 0x7f080077;
        public static int ic_lorsaza_monochrome = 0x7f080078;
        public static int lorsaza_logo_primary = 0x7f0800d9;
        public static int lorsaza_logo_white = 0x7f0800da;

        private drawable() {}
    }

    public static final class font {
        public static int manrope_bold = 0x7f090000;
        public static int manrope_regular = 0x7f090001;
        public static int manrope_semibold = 0x7f090002;

        private font() {}
    }

    public static final class raw {
        public static int isrg_root_x1 = 0x7f0f0000;

        private raw() {}
    }
}
