package com.bradarex.tingnaoai.flutter.router;

import android.content.Context;

import java.util.Map;

/**
 * Flutter 嵌入式容器（如 TNFlutterFragment）的宿主回调。
 */
public interface EmbeddedRouterHostDelegate {

    /**
     * 嵌入式场景下，设置横屏
     * @param isLandscape 是否横屏
     */
    void onSetLandscape(boolean isLandscape);

    /**
     * 处理字体大小变化
     *
     * @param params 字体大小参数 Map
     */
    void onFontSizeChanged(Map<String, Object> params);

    /**
     * 嵌入场景下：通知UniApp，当前可以关闭Flutter页面
     */
    void onDismiss();

    /**
     * 嵌入式场景下 (如 TNFlutterFragment)：需要回到 UniApp 宿主时由此触发。
     */
    void onBackToUniHome();

    /**
     * Flutter路由页是否可以回退
     *
     * @param canPop canPop 为 true 表示可以回退，为 false 表示已经是根路由，无法回退
     */
    void onCanPopChanged(boolean canPop);

    /**
     * 发送事件从Flutter到UniApp
     *
     * @param method 事件名称
     * @param params 参数
     */
    void onFlutterToUniEvent(String method, Map<String, Object> params);

    /**
     * 详情页首帧就绪事件。
     *
     * @param args 来自 Dart {@code detailFirstFrameReady} 的参数 Map
     */
    void onDetailFirstFrameReady(Map<String, Object> args);

    /**
     * @return 宿主 {@link Context}
     */
    Context getContext();
}
