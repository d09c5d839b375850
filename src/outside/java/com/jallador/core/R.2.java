package com.jallador.core;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_lorsaza_foreground = 2131034119;
        public static int ic_lorsaza_monochrome = 2131034120;
        public static int lorsaza_logo_primary = 2131034162;
        public static int lorsaza_logo_white = 2131034163;
    }

    public static final class font {
        private font() {}

        public static int manrope_bold = 2131099648;
        public static int manrope_regular = 2131099649;
        public static int manrope_semibold = 2131099650;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 2131427328;
    }
}
