package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

/**
 * 宿主抽象：通过 {@link #getContext()} 定义宿主 {@link Context}（独立 Activity、第二页 Activity 或嵌入式 Fragment 所在 Activity）。
 * Flutter 路由页是否可以回退通过 {@link #onCanPopChanged(Object, MethodChannel.Result)} 回调。
 */
public interface FlutterRouterHost {

    /**
     * 宿主上下文，用于存储读取、Intent、或 {@code context instanceof Activity} 判断。
     */
    Context getContext();

    /**
     * Flutter 发来的关闭意图——处理。
     */
    void onDismiss(@NonNull MethodChannel.Result result);

    /**
     * Flutter 发来的"回到 UniApp 宿主"请求。
     * <p>
     * 语义不同于 {@link #onDismiss}。默认实现返回 {@code notImplemented}。
     */
    default void onBackToUniHome(@NonNull MethodChannel.Result result) {
        // Only hosts that override this reply success; the others answer notImplemented, which
        // Dart sees as MissingPluginException.
        result.notImplemented();
    }

    /**
     * setLandscape。
     *
     * @param arguments 参数 { isLandscape: Boolean }
     */
    void onSetLandscape(@Nullable Object arguments, @NonNull MethodChannel.Result result);

    /**
     * fontSizeChanged。
     *
     * @param arguments 参数 Map
     */
    void onFontSizeChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result);

    /**
     * flutterRouteCanPopChanged — 默认 {@code success(null)}，不予处理。
     */
    default void onCanPopChanged(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        // The default still completes the result, so Dart awaits return even for hosts that ignore
        // the change.
        result.success(null);
    }

    /**
     * detailFirstFrameReady — 默认 {@code notImplemented}（嵌入式 Host 转发到 {@link EmbeddedRouterHostDelegate}）。
     */
    default void onDetailFirstFrameReady(@Nullable Object arguments, @NonNull MethodChannel.Result result) {
        // Only the embedded host overrides this; every other host replies notImplemented.
        result.notImplemented();
    }

    /**
     * 该 host 是否处理某个 {@link FlutterToUniEvents} 下的事件名。
     * {@link FlutterToUniEvents#METHOD_LOGOUT} 由 {@link FlutterRouterDispatcher} 先行处理，不经过此判断。
     */
    boolean handlesFlutterToUniEvent(@NonNull String method);

    /**
     * {@link FlutterToUniEvents} 内约定事件名的处理（未列入 {@link #handlesFlutterToUniEvent} 的方法名不会走到这里，logout 除外）。
     */
    void onFlutterToUniEvent(
            @NonNull String method,
            @Nullable Object arguments,
            @NonNull MethodChannel.Result result);
}
