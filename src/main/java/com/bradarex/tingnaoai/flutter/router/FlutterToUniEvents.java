package com.bradarex.tingnaoai.flutter.router;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Flutter 侧发起的、约定需转发到 UniApp 的事件（方法名）表。
 * <p>
 * 新增事件时在 {@link #EMBEDDED_METHODS} / {@link #SECOND_ACTIVITY_METHODS} 内维护，由对应的
 * {@link FlutterRouterHost#onFlutterToUniEvent} 处理，无需改 {@link FlutterRouterDispatcher} 的分支。
 * <p>
 * {@code logout}、{@code getSharedData} 等由 {@link FlutterRouterDispatcher} 单独处理。
 */
public final class FlutterToUniEvents {

    private FlutterToUniEvents() {
    }

    /**
     * Flutter 上报设备限流后登出的 Method Channel 方法名。
     */
    public static final String METHOD_LOGOUT = "logout";

    /**
     * logout 时转发到 UniApp 的事件名。
     */
    public static final String EVENT_DEVICE_LIMIT_LOGOUT = "flutterDeviceLimitLogout";

    /**
     * Shell 页面请求打开 UniApp 的事件名。
     */
    public static final String EVENT_SHELL_OPEN_UNI = "flutterShellOpenUni";

    /**
     * 第二页 Activity 宿主转发到 UniApp 的方法名。
     */
    public static final Set<String> SECOND_ACTIVITY_METHODS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(
                            "openAIQA",
                            "openAIBlog",
                            "AddToFolder",
                            "openContactCustomerService",
                            "openFeedback"
                    )));

    /**
     * 嵌入式容器（如 {@code TNFlutterFragment}）与 Shell 宿主转发到 UniApp 的方法名。
     */
    public static final Set<String> EMBEDDED_METHODS = Collections.unmodifiableSet(
            new HashSet<>(
                    Arrays.asList(
                            "openAIQA",
                            "openAIBlog",
                            "AddToFolder",
                            "openContactCustomerService",
                            "openFeedback",
                            "openRechargePage",
                            "openAppUploadPage",
                            "openUniPage",
                            "openSkillsPage",
                            "openLiveRecordPage",
                            "openAppMarketReview",
                            "openXiaohongshu",
                            "dispatchUniPage",
                            EVENT_SHELL_OPEN_UNI)));
}
