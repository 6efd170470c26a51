/*
 * Sends log messages to the blankj LogUtils logger and, for the (String tag, String content)
 * forms, also to an optional forwarder installed with setForwarder. The forwarder sits in a
 * volatile static field, so a change from any thread is seen by later calls. Each call reads the
 * field once into a local, so the null check and the call use the same object. Exceptions from the
 * forwarder are swallowed, so a failing sink never breaks logging. The *Debug variants log and
 * forward only when the running app is marked debuggable, and forwardUni forwards without logging
 * locally.
 */
package com.bradarex.tingnaoai.common_sdk.log;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.Utils;

public class TnLogUtil {

    /**
     * Null means nothing is forwarded. It is written by setForwarder and read once per call by
     * forward and forwardUni.
     */
    private static volatile TnLogForwarder sForwarder;

    public static void setForwarder(TnLogForwarder forwarder) {
        sForwarder = forwarder;
    }

    /**
     * Tags each message with source "NATIVE" and the level word the caller passes ("debug",
     * "verbose", "info", "warning" or "error").
     */
    private static void forward(String method, String tag, String content) {
        TnLogForwarder forwarder = sForwarder;
        if (forwarder == null) {
            return;
        }
        // Catching Throwable drops even Errors raised by the forwarder, so a log call never throws
        // into its caller.
        try {
            forwarder.forward("NATIVE", method, tag, content);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Uses "UNI" as both source and tag and skips LogUtils entirely. A null method becomes "info":
     * forwardUni(null, "x") forwards ("UNI", "info", "UNI", "x").
     */
    public static void forwardUni(String method, String content) {
        TnLogForwarder forwarder = sForwarder;
        if (forwarder == null) {
            return;
        }
        try {
            forwarder.forward("UNI", method == null ? "info" : method, "UNI", content);
        } catch (Throwable ignored) {
        }
    }

    private static final String SOURCE_NATIVE = "NATIVE";
    private static final String SOURCE_UNI = "UNI";

    /**
     * The int, single-String, no-argument and varargs overloads only reach LogUtils and are never
     * forwarded. Only the (String tag, String content) forms reach the forwarder.
     */
    public static void d(int content) {
        LogUtils.d(content);
    }

    public static void d(String content) {
        LogUtils.d(content);
    }

    public static void d(String tag, String content) {
        LogUtils.d(tag, content);
        forward("debug", tag, content);
    }

    /**
     * Unlike d(tag, content), this logs and forwards only in a debuggable build; in any other
     * build the call does nothing.
     */
    public static void debug(String tag, String content) {
        if (isAppDebuggable()) {
            LogUtils.d(tag, content);
            forward("debug", tag, content);
        }
    }

    public static void d(String tag, int content) {
        LogUtils.d(tag, content);
    }

    public static void d(Object... content) {
        LogUtils.d(content);
    }

    public static void v(int content) {
        LogUtils.v(content);
    }

    public static void v(String content) {
        LogUtils.v(content);
    }

    public static void v(String tag, int content) {
        LogUtils.v(tag, content);
    }

    public static void v(String tag, String content) {
        LogUtils.v(tag, content);
        forward("verbose", tag, content);
    }

    public static void vDebug(String tag, String content) {
        if (isAppDebuggable()) {
            LogUtils.v(tag, content);
            forward("verbose", tag, content);
        }
    }

    public static void v(Object... content) {
        LogUtils.v(content);
    }

    public static void i(int content) {
        LogUtils.i(content);
    }

    public static void i() {
        LogUtils.i();
    }

    public static void i(String content) {
        LogUtils.i(content);
    }

    public static void i(String tag, String content) {
        LogUtils.i(tag, content);
        forward("info", tag, content);
    }

    public static void iDebug(String tag, String content) {
        if (isAppDebuggable()) {
            LogUtils.i(tag, content);
            forward("info", tag, content);
        }
    }

    public static void i(String tag, int content) {
        LogUtils.i(tag, content);
    }

    public static void i(Object... content) {
        LogUtils.i(content);
    }

    public static void w(int content) {
        LogUtils.w(content);
    }

    public static void w(String content) {
        LogUtils.w(content);
    }

    public static void w(String tag, String content) {
        LogUtils.w(tag, content);
        forward("warning", tag, content);
    }

    public static void wDebug(String tag, String content) {
        if (isAppDebuggable()) {
            LogUtils.w(tag, content);
            forward("warning", tag, content);
        }
    }

    public static void w(String tag, int content) {
        LogUtils.w(tag, content);
    }

    public static void w(Object... content) {
        LogUtils.w(content);
    }

    public static void e(int content) {
        LogUtils.e(content);
    }

    public static void e(String content) {
        LogUtils.e(content);
    }

    public static void json(Object content) {
        LogUtils.json(content);
    }

    public static void e(String tag, String content) {
        LogUtils.e(tag, content);
        forward("error", tag, content);
    }

    public static void eDebug(String tag, String content) {
        if (isAppDebuggable()) {
            LogUtils.e(tag, content);
            forward("error", tag, content);
        }
    }

    public static void e(String tag, int content) {
        LogUtils.e(tag, content);
    }

    public static void e(Object... content) {
        LogUtils.e(content);
    }

    /**
     * Checks the app's own ApplicationInfo, found through the application returned by
     * Utils.getApp(). PackageManager is queried again on every call, so the *Debug methods pay
     * this lookup each time.
     */
    public static boolean isAppDebuggable() {
        boolean debuggable = false;
        try {
            // Masks the FLAG_DEBUGGABLE bit out of the flags; any nonzero result means the bit is
            // set, giving true.
            debuggable = (Utils.getApp().getPackageManager().getApplicationInfo(Utils.getApp().getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            //debuggable variable will remain false
        }
        // Still false if the package lookup threw NameNotFoundException.
        return debuggable;
    }
}
