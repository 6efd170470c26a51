/*
 * Handles router calls for a standalone Flutter activity. Dismiss finishes the activity and
 * landscape locks its orientation. Font changes and Flutter-to-Uni events are serialized to JSON
 * and broadcast as a package-scoped FLUTTER_TO_UNI intent carrying the event name and params.
 * After a normal event the supplied callback runs. The device-limit logout event instead brings
 * the UniMP host forward and closes this page.
 */
package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.bradarex.tingnaoai.SecondActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;

import io.flutter.plugin.common.MethodChannel;

/**
 * 独立 Flutter 页面（{@link com.bradarex.tingnaoai.SecondActivity}）的 Host。
 */
public final class SecondActivityRouterHost implements FlutterRouterHost {

    private static final String TAG = "SecondActivityRouterHost";

    @NonNull
    private final SecondActivity mActivity;

    /**
     * Runs after each forwarded event broadcast except device-limit logout.
     */
    @NonNull
    private final Runnable mOnFlutterToUniSent;

    public SecondActivityRouterHost(@NonNull SecondActivity activity, @NonNull Runnable onFlutterToUniSent) {
        mActivity = activity;
        mOnFlutterToUniSent = onFlutterToUniSent;
    }

    @Override
    public Context getContext() {
        return mActivity;
    }

    @Override
    public void onDismiss(@NonNull MethodChannel.Result result) {
        mActivity.finish();
        result.success(null);
    }

    @Override
    public void onSetLandscape(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        boolean landscape = RouterCallArgs.getBoolean(arguments, "isLandscape", false);
        // A missing or non-Boolean flag locks the activity to portrait. Either way the orientation
        // is fixed rather than left to the sensor.
        int orientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        mActivity.setRequestedOrientation(orientation);
        TnLogUtil.debug(TAG, "setLandscape: " + landscape);
        result.success(null);
    }

    @Override
    public void onFontSizeChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        String paramsJson;
        // If serialization fails or the arguments are null, "{}" is sent, so the receiver always
        // gets valid JSON.
        if (arguments != null) {
            try {
                paramsJson = JSON.toJSONString(arguments);
            } catch (Throwable e) {
                TnLogUtil.eDebug(TAG, "fontSizeChanged args toJSON failed: " + e.getMessage());
                paramsJson = "{}";
            }
        } else {
            paramsJson = "{}";
        }
        Intent intent = new Intent("com.bradarex.tingnaoai.action.FLUTTER_TO_UNI");
        // Setting the package limits delivery to receivers inside this app.
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra("event", "flutterFontSizeChanged");
        intent.putExtra("params_json", paramsJson);
        mActivity.sendBroadcast(intent);
        TnLogUtil.debug(TAG, "fontSizeChanged broadcast sent");
        result.success(null);
    }

    @Override
    public boolean handlesFlutterToUniEvent(@NonNull String method) {
        return FlutterToUniEvents.SECOND_ACTIVITY_METHODS.contains(method);
    }

    @Override
    public void onFlutterToUniEvent(
            @NonNull String method,
            @Nullable Object arguments,
            @NonNull MethodChannel.Result result) {
        String paramsJson;
        if (arguments != null) {
            try {
                paramsJson = JSON.toJSONString(arguments);
            } catch (Throwable e) {
                TnLogUtil.eDebug(TAG, method + " args toJSON failed: " + e.getMessage());
                paramsJson = "{}";
            }
        } else {
            paramsJson = "{}";
        }
        Intent intent = new Intent("com.bradarex.tingnaoai.action.FLUTTER_TO_UNI");
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra("event", method);
        intent.putExtra("params_json", paramsJson);
        TnLogUtil.debug(TAG, "[AIQA][T0] broadcast send method=" + method + " ts=" + System.currentTimeMillis());
        mActivity.sendBroadcast(intent);
        TnLogUtil.debug(TAG, "[AIQA][T0b] broadcast sent: " + method);
        // 设备限流登出：把 UniMP 宿主带回前台并关闭本页
        if (FlutterToUniEvents.EVENT_DEVICE_LIMIT_LOGOUT.equals(method)) {
            FlutterEngineManager.bringUniMPHostToFront();
            mActivity.finish();
            result.success(null);
            return;
        }
        mOnFlutterToUniSent.run();
        result.success(null);
    }
}
