/*
 * Handles router calls for the shell Flutter page. Dismiss, landscape, font size and can-pop
 * changes are acknowledged with success and do nothing else. Event names in EMBEDDED_METHODS, plus
 * the logout event the dispatcher forwards, are turned into a string-keyed map and handed to the
 * launcher to open UniApp on demand. backToUniHome and detailFirstFrameReady are not overridden,
 * so they keep the interface's notImplemented replies.
 */
package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.host.FlutterShellHost;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Shell Flutter 页面的 Host。
 * <p>
 * 关闭、横屏、字体及回退状态直接返回成功；{@link FlutterToUniEvents#EMBEDDED_METHODS} 内的事件
 * 交由 {@link FlutterShellHost.UniLauncher#openUniOnDemand} 按需打开 UniApp。
 */
public final class ShellHostRouterHost implements FlutterRouterHost {

    private static final String TAG = "ShellHostRouterHost";

    @NonNull
    private final Context mContext;

    @NonNull
    private final FlutterShellHost.UniLauncher mLauncher;

    public ShellHostRouterHost(
            @NonNull Context context,
            @NonNull FlutterShellHost.UniLauncher launcher) {
        mContext = context;
        mLauncher = launcher;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onDismiss(@NonNull MethodChannel.Result result) {
        result.success(null);
    }

    @Override
    public void onSetLandscape(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        result.success(null);
    }

    @Override
    public void onFontSizeChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        result.success(null);
    }

    /**
     * Overriding this gives the same reply as the interface default.
     */
    @Override
    public void onCanPopChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        result.success(null);
    }

    @Override
    public boolean handlesFlutterToUniEvent(@NonNull String method) {
        return FlutterToUniEvents.EMBEDDED_METHODS.contains(method);
    }

    @Override
    public void onFlutterToUniEvent(
            @NonNull String method,
            @Nullable Object arguments,
            @NonNull MethodChannel.Result result) {
        // An empty map is passed when the arguments are absent or not a map, so the launcher never
        // receives null params.
        Map<String, Object> params = RouterCallArgs.toMap(arguments);
        TnLogUtil.debug(TAG, "flutter->uni on-demand event: " + method + ", args=" + params);
        mLauncher.openUniOnDemand(method, params);
        result.success(null);
    }
}
