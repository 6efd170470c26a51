package com.bradarex.tingnaoai.audiorecord;

public final class R {

    private R() {
        // 不可实例化
    }
}
