package com.ht.uni_internalrecord;

public final class R {
    private R() {
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131623959;
        public static int ic_launcher_round = 2131623960;
    }
}
