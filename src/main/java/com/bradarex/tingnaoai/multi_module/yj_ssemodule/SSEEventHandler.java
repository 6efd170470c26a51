/*
 * Turns SSE lifecycle events and data into event maps for a uni-app callback, and classifies
 * incoming payloads. Each send method posts to a handler on the main looper. Callbacks therefore
 * fire on the main thread in the order they were posted, whichever OkHttp thread raised them.
 * Every map has exactly two string keys, event and result, built by createEvent.
 */
package com.bradarex.tingnaoai.multi_module.yj_ssemodule;

import android.os.Handler;
import android.os.Looper;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

public class SSEEventHandler {
    private static final String TAG = "SSEEventHandler";
    /**
     * Bound to the main looper when the class loads, so it can be posted to from any thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 工具方法，构造事件数据 Map
     */
    public static Map<String, Object> createEvent(String event, String result) {
        Map<String, Object> map = new HashMap<>();
        // Null arguments become empty strings, so JS always sees both keys with string values.
        map.put("event", event != null ? event : "");
        map.put("result", result != null ? result : "");
        return map;
    }

    /**
     * 发送消息事件
     */
    public static void sendMessageEvent(String message, UniJSCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> {
                Map<String, Object> eventData = createEvent("onMessage", message != null ? message : "");
                callback.invokeAndKeepAlive(eventData);
            });
        }
    }

    /**
     * 发送错误事件
     */
    public static void sendErrorEvent(String message, UniJSCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> {
                // Blank text, including text of only whitespace, is replaced inside the posted
                // task.
                String errorMessage = (message == null || message.trim().isEmpty()) ? "未知错误" : message;
                Map<String, Object> eventData = createEvent("onError", errorMessage);
                callback.invokeAndKeepAlive(eventData);
            });
        }
    }

    /**
     * 发送关闭事件
     */
    public static void sendCloseEvent(UniJSCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> {
                callback.invokeAndKeepAlive(createEvent("onClose", "已结束"));
                TnLogUtil.debug(TAG, "发送关闭事件");
            });
        }
    }

    /**
     * 发送打开事件
     */
    public static void sendOpenEvent(UniJSCallback callback) {
        if (callback != null) {
            mainHandler.post(() -> {
                callback.invokeAndKeepAlive(createEvent("onOpen", "开始"));
                TnLogUtil.debug(TAG, "发送开始事件");
            });
        }
    }

    /**
     * 提取业务错误信息，去掉 error: 前缀
     * 错误格式：error:具体错误信息
     */
    public static String processBusinessError(String data) {
        if (data != null && data.startsWith("error:")) {
            // Six is the length of 'error:', and trimming then drops the spaces after the colon,
            // so 'error: 余额不足' becomes '余额不足'. Data without the prefix, such as a keyword-only
            // match, is returned unchanged.
            return data.substring(6).trim();
        }
        return data;
    }

    /**
     * 判断是否为业务错误
     * 检测多种错误格式
     */
    public static boolean isBusinessError(String data) {
        if (data == null) {
            return false;
        }

        // The prefix check is exact and case-sensitive, while the phrase checks below match
        // anywhere in the payload.
        if (data.startsWith("error:")) {
            return true;
        }

        if (data.contains("权益不足，请及时充值")) {
            return true;
        }
        if (data.contains("余额不足")) {
            return true;
        }
        if (data.contains("请求频率过高")) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否为结束标记
     */
    public static boolean isEndMarker(String data) {
        // Any payload containing '#=#' anywhere counts, not only one that equals it exactly.
        return data != null && data.contains("#=#");
    }

}
