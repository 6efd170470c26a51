package com.bradarex.tingnaoai.multi_module;

public final class R {
    private R() {
        // Private constructor to prevent instantiation
    }
}
