/*
 * Adapts router channel calls for a Flutter view embedded in another container. Each handler
 * parses the raw channel arguments with RouterCallArgs, passes a plain value or a string-keyed map
 * to the delegate, and then replies success(null). The class holds no state besides the delegate,
 * so what dismiss, back-to-home or landscape actually do is decided entirely by the delegate.
 */
package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.GsonUtils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * 嵌入式托管页（如 TNFlutterFragment 承载的 Flutter 界面）。关闭等行为交由 {@link EmbeddedRouterHostDelegate} 处理。
 */
public final class EmbeddedRouterHost implements FlutterRouterHost {

    private static final String TAG = "EmbeddedRouterHost";

    @NonNull
    private final EmbeddedRouterHostDelegate mDelegate;

    public EmbeddedRouterHost(@NonNull EmbeddedRouterHostDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    @Nullable
    public Context getContext() {
        // This may return null, so the dispatcher's cacheUniAuth and installApk paths check for
        // null before using it.
        return mDelegate.getContext();
    }

    @Override
    public void onDismiss(@NonNull MethodChannel.Result result) {
        mDelegate.onDismiss();
        result.success(null);
    }

    @Override
    public void onBackToUniHome(@NonNull MethodChannel.Result result) {
        // Overriding the interface default, which would answer notImplemented, is what lets
        // backToUniHome succeed for this host.
        mDelegate.onBackToUniHome();
        result.success(null);
    }

    @Override
    public void onCanPopChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        // Missing arguments or a missing key give false, and so does a non-Boolean value such as
        // the string "true".
        boolean canPop = RouterCallArgs.getBoolean(arguments, "canPop", false);
        mDelegate.onCanPopChanged(canPop);
        result.success(null);
    }

    @Override
    public void onSetLandscape(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        TnLogUtil.debug(TAG, "setLandscape from Flutter: " + GsonUtils.toJson(arguments));
        boolean isLandscape = RouterCallArgs.getBoolean(arguments, "isLandscape", false);
        mDelegate.onSetLandscape(isLandscape);
        result.success(null);
    }

    @Override
    public void onFontSizeChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        Map<String, Object> paramsMap = RouterCallArgs.toMap(arguments);
        mDelegate.onFontSizeChanged(paramsMap);
        result.success(null);
    }

    @Override
    public void onDetailFirstFrameReady(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        // If the arguments are absent or are not a map, the delegate receives an empty map rather
        // than null.
        Map<String, Object> argsMap = RouterCallArgs.toMap(arguments);
        mDelegate.onDetailFirstFrameReady(argsMap);
        result.success(null);
    }

    @Override
    public boolean handlesFlutterToUniEvent(String method) {
        // Logout is not in this set, but it still reaches onFlutterToUniEvent because the
        // dispatcher forwards it directly as the device-limit event.
        return FlutterToUniEvents.EMBEDDED_METHODS.contains(method);
    }

    @Override
    public void onFlutterToUniEvent(
            @NonNull String method,
            @Nullable Object arguments,
            @NonNull MethodChannel.Result result) {
        // Keys are converted to strings and entries with null keys are dropped before the delegate
        // sees them.
        Map<String, Object> paramsMap = RouterCallArgs.toMap(arguments);
        // 此处必须 result.success，否则 Dart 侧 invokeMethod 的 await 永远不会完成
        mDelegate.onFlutterToUniEvent(method, paramsMap);
        result.success(null);
    }
}
