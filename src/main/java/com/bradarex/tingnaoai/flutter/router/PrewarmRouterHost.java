/*
 * Serves an engine started before any page exists. It keeps only the application context and
 * refuses page-level calls with notImplemented. Because handlesFlutterToUniEvent is always false,
 * event names fall through to the dispatcher's final notImplemented. Logout is still forwarded
 * here and is refused as well.
 */
package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

/**
 * 预热引擎使用的 Host：持有 Application Context，不承载页面，
 * 关闭、横屏、字体及转发 UniApp 事件一律 {@code notImplemented}。
 */
public final class PrewarmRouterHost implements FlutterRouterHost {

    private final Context mAppContext;

    public PrewarmRouterHost(@NonNull Context ctx) {
        // The application context is stored so that no Activity is retained. Dispatcher branches
        // that need an Activity, such as moveTaskToBack, therefore only log.
        mAppContext = ctx.getApplicationContext();
    }

    @Override
    public Context getContext() {
        return mAppContext;
    }

    @Override
    public void onDismiss(@NonNull MethodChannel.Result result) {
        result.notImplemented();
    }

    @Override
    public void onSetLandscape(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        result.notImplemented();
    }

    @Override
    public void onFontSizeChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        result.notImplemented();
    }

    @Override
    public void onFlutterToUniEvent(@NonNull String method, @Nullable Object arguments,
            @NonNull MethodChannel.Result result) {
        result.notImplemented();
    }

    @Override
    public boolean handlesFlutterToUniEvent(@NonNull String method) {
        return false;
    }
}
