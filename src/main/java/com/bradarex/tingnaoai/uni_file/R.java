package com.bradarex.tingnaoai.uni_file;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int file_paths = 0x7f140006;

        private xml() {
        }
    }
}
