/*
 * Sends SDK messages to the Android log under one fixed tag; i, w and both e overloads print only
 * while isPrint is true, pi prints regardless of it, and every method drops a null message.
 */
package com.pelbedex.ble.utils;

import android.util.Log;

/**
 * SDK日志：i/w/e只在开启日志时输出（BleManager.enableLog），pi为重要信息，总是输出
 */
public final class BleLog {

    public static final String TAG = "PelbeDexBle";
    public static boolean isPrint = true;

    private BleLog() {
    }

    public static void i(String msg) {
        if (isPrint && msg != null) Log.i(TAG, msg);
    }

    public static void pi(String msg) {
        if (msg != null) Log.i(TAG, msg);
    }

    public static void w(String msg) {
        if (isPrint && msg != null) Log.w(TAG, msg);
    }

    public static void e(String msg) {
        if (isPrint && msg != null) Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        if (isPrint && msg != null) Log.e(TAG, msg, tr);
    }
}
