/*
 * Passes JS calls to the static system tab bar controls on TNFlutterFragmentComponent, and answers
 * a synchronous query for the bottom system-bar inset. The show, hide, select and recording
 * methods read optional fields from the JSON argument, treat a null argument as all defaults,
 * forward the values, and then report success true to the callback if one was given. install only
 * logs. getBottomInset takes no callback and returns its value directly.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class TNSystemTabBarModule extends UniModule {

    private static final String TAG = "TNSystemTabBarModule";

    @UniJSMethod(uiThread = true)
    public void install(JSONObject data, UniJSCallback callback) {
        TnLogUtil.debug(TAG, "install data=" + data);
        callbackSuccess(callback);
    }

    @UniJSMethod(uiThread = true)
    public void show(JSONObject data, UniJSCallback callback) {
        TnLogUtil.debug(TAG, "show data=" + data);
        TNFlutterFragmentComponent.setSystemTabBarVisible(true);
        callbackSuccess(callback);
    }

    @UniJSMethod(uiThread = true)
    public void hide(JSONObject data, UniJSCallback callback) {
        TnLogUtil.debug(TAG, "hide data=" + data);
        TNFlutterFragmentComponent.setSystemTabBarVisible(false);
        callbackSuccess(callback);
    }

    @UniJSMethod(uiThread = true)
    public void select(JSONObject data, UniJSCallback callback) {
        // A null argument gives index -1, but an object without index gives fastjson's default of
        // 0, so the component receives different values in these two cases.
        int index = data != null ? data.getIntValue("index") : -1;
        boolean switchTab = data != null && data.getBooleanValue("switchTab");
        TnLogUtil.debug(TAG, "select index=" + index + ", switchTab=" + switchTab);
        // When switchTab is true the tab is both selected and switched to; when it is absent or
        // false only the selection changes.
        if (switchTab) {
            TNFlutterFragmentComponent.selectAndSwitchSystemTabBar(index);
        } else {
            TNFlutterFragmentComponent.selectSystemTabBar(index);
        }
        callbackSuccess(callback);
    }

    @UniJSMethod(uiThread = true)
    public void updateRecordingState(JSONObject data, UniJSCallback callback) {
        boolean isRecording = data != null && data.getBooleanValue("isRecording");
        boolean isPaused = data != null && data.getBooleanValue("isPaused");
        long duration = 0;
        if (data != null) {
            Object durationValue = data.get("duration");
            // A numeric duration wins; otherwise durationSeconds is read. So {duration: 12} and
            // {durationSeconds: 12} both give 12, while a string duration such as "12" falls
            // through to durationSeconds.
            if (durationValue instanceof Number) {
                duration = ((Number) durationValue).longValue();
            } else {
                duration = data.getLongValue("durationSeconds");
            }
        }
        TnLogUtil.debug(TAG, "updateRecordingState recording=" + isRecording + ", paused=" + isPaused + ", duration=" + duration + ", data=" + data);
        TNFlutterFragmentComponent.updateSystemTabBarRecordingState(isRecording, isPaused, duration);
        callbackSuccess(callback);
    }

    /**
     * Runs off the UI thread and returns synchronously. A context that is not an Activity, or any
     * exception, leaves bottom at 0.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject getBottomInset(JSONObject data) {
        JSONObject result = new JSONObject();
        int bottom = 0;
        try {
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
                // Root insets are null until the decor view is attached, which also gives a result
                // of 0.
                if (insets != null) {
                    int bottomPx = 0;
                    // From API 30 the bottom of the systemBars insets is used; older versions use
                    // the system window bottom inset instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        bottomPx = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
                    } else {
                        bottomPx = insets.getSystemWindowInsetBottom();
                    }
                    // 转为 dp
                    DisplayMetrics dm = activity.getResources().getDisplayMetrics();
                    float density = dm.density > 0 ? dm.density : 1.0f;
                    // Pixels are converted to dp by dividing by density; for example, 126 px at
                    // density 3.0 gives 42. A non-positive density is treated as 1 so the division
                    // stays finite.
                    bottom = Math.round(bottomPx / density);
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "getBottomInset error: " + e.getMessage());
        }
        result.put("bottom", bottom);
        return result;
    }

    /**
     * A null callback is allowed and is simply skipped, and no path here reports a failure.
     */
    private static void callbackSuccess(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        Map<String, Object> success = new HashMap<>();
        success.put("success", true);
        callback.invoke(success);
    }
}
