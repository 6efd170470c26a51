/*
 * Relays WeChat Pay results from native code to Dart over one MethodChannel per attached
 * FlutterEngine, and records whether the next result belongs to Flutter. Dart calls armWxPay over
 * the channel, which stores an elapsed-realtime timestamp. consumeArmed reads and clears that
 * stamp and returns true only if it is less than 300 000 ms old. pushResult sends errCode and
 * errStr to every attached engine on the main thread. The singleton holds the channel map, while
 * the arm stamp is static and shared by all engines.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 微信支付结果 → Flutter MethodChannel 桥接。每个 FlutterEngine attach 到一条 channel，
 * 支付结果经 onWxPayResult 推给所有已 attach 的 Flutter 引擎。
 *
 * 由 {@link #armWxPay()} 在 Flutter 端发起支付时置位，{@link #consumeArmed()} 在收到回调时消费：
 * 置位有效期内的那笔支付结果归 Flutter 处理。置位有 5 分钟 TTL，过期视为无效。
 */
public final class FlutterWxPayBridge implements MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterWxPayBridge ";
    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_wxpay";

    /**
     * 300 000 ms is five minutes; a stamp older than this counts as unarmed.
     */
    private static final long ARM_VALID_MS = 300_000L;
    /**
     * Zero means unarmed. elapsedRealtime counts from boot, so it is positive once armed and is
     * unaffected by wall-clock changes. The field is volatile so a stamp written on one thread is
     * seen by consumeArmed on another.
     */
    private static volatile long sArmedAt = 0L;

    private static volatile FlutterWxPayBridge sInstance;
    /**
     * Keyed by engine, so each engine has at most one channel at a time.
     */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FlutterWxPayBridge() {}

    /**
     * Double-checked locking; the volatile field ensures other threads see a fully constructed
     * instance.
     */
    public static FlutterWxPayBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterWxPayBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterWxPayBridge();
                }
            }
        }
        return sInstance;
    }

    public void attachToEngine(FlutterEngine engine, Context context) {
        // Re-attaching the same engine first unhooks its previous channel, so two handlers are not
        // left registered for one engine.
        MethodChannel existing = methodChannels.remove(engine);
        if (existing != null) {
            existing.setMethodCallHandler(null);
        }

        MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);
        methodChannels.put(engine, methodChannel);

        TnLogUtil.debug(TAG, "WxPay channel attached, engines=" + methodChannels.size());
    }

    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel ch = methodChannels.remove(engine);
        if (ch != null) {
            ch.setMethodCallHandler(null);
        }
    }

    /**
     * Unhooks and forgets every engine at once, unlike the overload above, which removes one.
     */
    public void detachFromEngine() {
        for (MethodChannel ch : methodChannels.values()) {
            ch.setMethodCallHandler(null);
        }
        methodChannels.clear();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // armWxPay is the only method handled. The reply true confirms that arming happened.
        if ("armWxPay".equals(call.method)) {
            armWxPay();
            result.success(true);
        } else {
            result.notImplemented();
        }
    }

    /** Flutter 发起微信支付时置位：之后产生的支付结果归 Flutter 处理。 */
    public static void armWxPay() {
        sArmedAt = SystemClock.elapsedRealtime();
        TnLogUtil.debug(TAG, "armWxPay：已置位，等待 Flutter 发起的微信支付回调");
    }

    /** 消费置位：存在且在 TTL 内则返回 true，并清除。 */
    public static boolean consumeArmed() {
        // Reading and then clearing means even an expired stamp is wiped. Example: armed at 1 000
        // ms and consumed at 200 000 ms gives 199 000 < 300 000, so true. Consumed at 400 000 ms
        // instead, it returns false.
        long armedAt = sArmedAt;
        sArmedAt = 0L;
        boolean armed = armedAt > 0
                && SystemClock.elapsedRealtime() - armedAt < ARM_VALID_MS;
        if (armed) {
            TnLogUtil.debug(TAG, "consumeArmed：本次微信支付回调归 Flutter 处理");
        }
        return armed;
    }

    public static void pushResult(int errCode, String errStr) {
        FlutterWxPayBridge bridge = getInstance();
        // With no engine attached, the result is only logged and dropped; it is not kept for a
        // later attach.
        if (bridge.methodChannels.isEmpty()) {
            TnLogUtil.eDebug(TAG, "pushResult：channel 未就绪，errCode=" + errCode);
            return;
        }

        Map<String, Object> body = new HashMap<>();
        body.put("errCode", errCode);
        // A null errStr becomes an empty string, so Dart always receives a String.
        body.put("errStr", errStr == null ? "" : errStr);

        // A failure on one channel is logged and skipped, so the other engines still get the
        // result.
        Runnable send = () -> {
            for (MethodChannel ch : bridge.methodChannels.values()) {
                try {
                    ch.invokeMethod("onWxPayResult", body);
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "pushResult 失败: " + e.getMessage());
                }
            }
        };

        // MethodChannel calls must run on the main thread, so calls from other threads are posted
        // to mainHandler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            send.run();
        } else {
            bridge.mainHandler.post(send);
        }
    }
}
