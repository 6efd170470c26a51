package com.pelbedex.ble;

public final class R {
    private R() {
    }
}
