// Robolectric shadow (test tree): Android 14's per-activity screen-capture registry, which Robolectric lacks. It keeps
// the callbacks that activities register; captureScreen() plays the system telling them the user took a screenshot.
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

@Implements(className = "android.app.ScreenCaptureCallbackHandler", isInAndroidSdk = false, minSdk = 34)
public class ShadowScreenCaptureCallbackHandler {
    /**
     * One static registry shared by every handler instance; insertion order is kept, so callbacks
     * hear of a capture in the order they registered, and registering the same callback again only
     * replaces its executor.
     */
    private static final Map<Activity.ScreenCaptureCallback, Executor> callbacks = new LinkedHashMap<>();

    @Implementation
    protected void registerScreenCaptureCallback(Executor executor, Activity.ScreenCaptureCallback callback) {
        // Registration and capture lock the same map, so a capture never walks it while it is
        // being changed from another thread.
        synchronized (callbacks) {
            callbacks.put(callback, executor);
        }
    }

    @Implementation
    protected void unregisterScreenCaptureCallback(Activity.ScreenCaptureCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    /** The user takes a screenshot: each registered callback hears of it on its executor. */
    public static void captureScreen() {
        synchronized (callbacks) {
            for (Map.Entry<Activity.ScreenCaptureCallback, Executor> entry : callbacks.entrySet()) {
                // Each callback runs on the executor it registered with, not on the caller's
                // thread, as the system would deliver it.
                entry.getValue().execute(entry.getKey()::onScreenCaptured);
            }
        }
    }

    @Resetter
    public static void reset() {
        synchronized (callbacks) {
            callbacks.clear();
        }
    }
}
