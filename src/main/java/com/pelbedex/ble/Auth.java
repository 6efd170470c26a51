/*
 * Exposes three native byte-array calls, all served by the nveasysdk library loaded at class
 * initialization.
 */
package com.pelbedex.ble;

public class Auth {
    public static final int KEY_SIZE = 16;
    public static native byte[] init();
    public static native byte[] encrypt(byte[] detail);
    public static native boolean auth(byte[] detail, byte[] auth);
    static {
        System.loadLibrary("nveasysdk");
    }
}
