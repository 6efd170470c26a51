/*
 * Keeps a screen-capture callback registered on at most one Activity at a time. bindTo unbinds any
 * previous Activity, then registers a new callback on the Activity's main executor that forwards
 * to OnCaptured. It stores the Activity and callback so unbind can remove the registration.
 * isBoundTo lets the caller ignore pause or destroy events from other Activities.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * Android 14+（API 34）专用 Helper。
 * 此类只在 API 34+ 时被使用，避免低版本的类加载报错。
 *
 * 功能：监听系统原生截屏事件。
 */
@RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
final class ScreenshotDetectorApi34Helper {

    private static final String TAG = "ScreenshotDetector";

    // ── 回调接口 ──
    interface OnCaptured {
        /**
         * Called on the main thread with the Activity the callback was registered on.
         */
        void onCaptured(Activity activity);
    }

    // ── 成员变量 ──
    private Activity boundActivity;
    /**
     * Set together after a successful registration and cleared together by unbind; a non-null pair
     * means a registration is live.
     */
    private Activity.ScreenCaptureCallback boundCallback;

    /**
     * 绑定到指定 Activity，注册截屏回调。
     *
     * @param activity 要监听的 Activity
     * @param listener 截屏发生时的回调
     */
    void bindTo(final Activity activity, final OnCaptured listener) {
        // If registration throws, the fields stay cleared from unbind, so the helper ends up
        // unbound and only a log line records it.
        try {
            // 解绑上一个 Activity
            unbind();

            // 创建新的回调
            Activity.ScreenCaptureCallback cb = new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    // Android 14+ 系统截屏事件触发时调用
                    try {
                        // Listener errors are caught and logged here so they do not escape into
                        // the system's callback dispatch.
                        listener.onCaptured(activity);
                    } catch (Throwable e) {
                        TnLogUtil.e(TAG, "api34 callback error: " + e.getMessage());
                    }
                }
            };

            // 注册
            activity.registerScreenCaptureCallback(ContextCompat.getMainExecutor(activity), cb);

            // 保存引用
            boundActivity = activity;
            boundCallback = cb;

            TnLogUtil.debug(TAG, "ScreenCaptureCallback bound to " + activity.getClass().getSimpleName());
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "bind to " + activity.getClass().getSimpleName() + " failed: " + e.getMessage());
        }
    }

    /**
     * 解绑回调，清理引用。
     */
    void unbind() {
        // The finally block clears both references even if unregistering fails, so the helper
        // stops holding the Activity.
        try {
            if (boundActivity != null && boundCallback != null) {
                boundActivity.unregisterScreenCaptureCallback(boundCallback);
            }
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "unbind failed: " + e.getMessage());
        } finally {
            boundActivity = null;
            boundCallback = null;
        }
    }

    /**
     * 判断当前是否绑定到指定 Activity。
     *
     * @param activity 要检查的 Activity
     * @return true=已绑定；false=未绑定或绑定到其他 Activity
     */
    boolean isBoundTo(Activity activity) {
        // Identity comparison; a null Activity always returns false.
        return activity != null && activity == boundActivity;
    }
}
