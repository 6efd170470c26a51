/*
 * Forwards native log lines to Dart by invoking "log" on a debug_log MethodChannel for each
 * registered engine slot. attachToEngine stores a channel under the caller's slot and installs
 * this singleton as TnLogUtil's forwarder. detach removes a slot, and forward does nothing while
 * no slot remains. forward builds a payload of source, level and tag-prefixed message and delivers
 * it to every channel on the main thread.
 */
package com.bradarex.tingnaoai.flutter;

import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bradarex.tingnaoai.common_sdk.log.TnLogForwarder;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 原生日志 → Dart 侧的转发器：经每个 FlutterEngine 上的 debug_log channel 以 "log" 方法投递。
 *
 * 用法：attachToEngine(engine, slot) 把 per-engine MethodChannel 绑上，detach(slot) 摘除。
 * forward() 在主线程 invoke。
 */
public final class TNFlutterDebugLog implements TnLogForwarder {
    private static final String CHANNEL_NAME = "com.tingnaoai/debug_log";
    private static final String DIAG_TAG = "TNDebugLogDiag";
    private static final TNFlutterDebugLog INSTANCE = new TNFlutterDebugLog();

    private final Map<String, MethodChannel> channels = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static TNFlutterDebugLog shared() {
        return INSTANCE;
    }

    /**
     * Application.getProcessName exists from API 28 (P). Older devices and any failure return
     * "unknown".
     */
    private static String processName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return Application.getProcessName();
            } catch (Throwable e) {
                return "unknown";
            }
        }
        return "unknown";
    }

    private TNFlutterDebugLog() {}

    /**
     * 为 FlutterEngine 绑上 channel。slot 是调用方给这条 engine 的唯一 id。
     * 重复 attach 同 slot 会覆盖旧 channel。
     */
    public void attachToEngine(FlutterEngine engine, String slot) {
        // A null engine or empty slot is ignored silently, and the forwarder is left unchanged.
        if (engine == null || TextUtils.isEmpty(slot)) return;
        // No call handler is set, so this channel only sends to Dart and never receives.
        MethodChannel ch = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), CHANNEL_NAME);
        channels.put(slot, ch);
        // 有 engine 可投递时接管 TnLogUtil 的原生日志
        TnLogUtil.setForwarder(this);
    }

    /**
     * 摘除 slot 对应的 channel。
     */
    public void detach(String slot) {
        if (TextUtils.isEmpty(slot)) return;
        channels.remove(slot);
    }

    /**
     * 可在任意线程调用；invoke 放到主线程执行。
     */
    @Override
    public void forward(String source, String level, String tag, String message) {
        if (channels.isEmpty()) return;
        // Example: tag "Net" and message "ok" give "Net ok". An empty tag gives the message alone,
        // and a null message with no tag is dropped by the next check.
        String text = tag != null && !tag.isEmpty() ? tag + " " + message : message;
        if (text == null || text.isEmpty()) return;

        final Map<String, Object> payload = new HashMap<>();
        // Missing source and level default to "NATIVE" and "info", so Dart always receives all
        // three keys.
        payload.put("source", source != null ? source : "NATIVE");
        payload.put("message", text);
        payload.put("level", level != null ? level : "info");
        // On the main thread the message is delivered at once; otherwise it is posted, so log
        // order follows the main queue.
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            invokeAll(payload);
        } else {
            mainHandler.post(() -> invokeAll(payload));
        }
    }

    private void invokeAll(Map<String, Object> payload) {
        for (MethodChannel ch : channels.values()) {
            try {
                // Failures are swallowed so a log line never throws back into the logging caller
                // and never stops delivery to the other channels.
                ch.invokeMethod("log", payload);
            } catch (Throwable ignored) {
            }
        }
    }
}
