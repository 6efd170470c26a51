/*
 * Bridges a Flutter MethodChannel to a floating-window service. Dart calls arrive in onMethodCall,
 * which checks the overlay permission, opens the permission settings screen, starts or closes
 * FloatingWinService through startForegroundService, or sends broadcasts that change the window's
 * content. One process-wide instance keeps a channel for each attached engine plus the application
 * context captured at attach time, and every call fails with NO_CONTEXT until attachToEngine has
 * run. Showing the window registers a receiver for click and drag broadcasts, whose payloads are
 * posted to the main thread and invoked on every attached channel; closing the window or detaching
 * all engines unregisters it.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.ht.uni_floatview.FloatingWinService;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 悬浮窗相关能力的单例桥接（MethodChannel: com.tingnaoai/flutter_floatview）。
 *
 * 底层以前台服务方式启动 {@link FloatingWinService}，悬浮窗事件经广播接收后推送给所有已挂载的引擎。
 */
public final class FlutterFloatViewBridge implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterFloatViewBridge ";

    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_floatview";

    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile FlutterFloatViewBridge sInstance;

    /**
     * pushToFlutter posts through this handler so invokeMethod runs on the main thread, as Flutter
     * channels require.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** 当前 attach 的全部引擎对应的 MethodChannel（用于向所有引擎推送事件）。 */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    /**
     * Shared by all engines: each attach overwrites it and the no-argument detach clears it. While
     * it is null, method calls are rejected and the receiver cannot be unregistered.
     */
    private Context appContext;
    /**
     * Non-null exactly while a receiver is registered, and used as the guard that keeps
     * registerFloatEventReceiver from registering twice.
     */
    private BroadcastReceiver floatEventReceiver;

    private FlutterFloatViewBridge() {
    }

    public static FlutterFloatViewBridge getInstance() {
        // The fast path reads the volatile field without locking; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (sInstance == null) {
            synchronized (FlutterFloatViewBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterFloatViewBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * 附着到指定 FlutterEngine。幂等：同一引擎重复 attach 会先解除旧 channel 再建新的。
     */
    public void attachToEngine(FlutterEngine engine, Context context) {
        // The application context is kept, not the caller's, so the singleton holds no Activity; a
        // later attach from any engine replaces it.
        this.appContext = context.getApplicationContext();
        // Removing the old channel first clears its handler, so attaching the same engine again
        // leaves only one live channel for it.
        MethodChannel old = methodChannels.remove(engine);
        if (old != null) {
            old.setMethodCallHandler(null);
        }

        MethodChannel methodChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);

        // Keyed by engine, so the map's size equals the number of distinct attached engines.
        methodChannels.put(engine, methodChannel);
        TnLogUtil.debug(TAG, "FloatView channel attached, engines=" + methodChannels.size());
    }

    /** 解除指定引擎的绑定。 */
    public void detachFromEngine(FlutterEngine engine) {
        // For an engine that was never attached, or is already detached, this gives null and
        // nothing happens; the receiver and context stay in place for other engines.
        MethodChannel methodChannel = methodChannels.remove(engine);
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
    }

    /** 解除所有引擎的绑定并注销事件接收器。注：不主动关闭悬浮窗。 */
    public void detachFromEngine() {
        for (MethodChannel methodChannel : methodChannels.values()) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannels.clear();
        // Must run before appContext is nulled, because unregisterFloatEventReceiver returns early
        // when there is no context.
        unregisterFloatEventReceiver();
        appContext = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Read once into a local so the whole call uses one context even if a full detach nulls
        // the field meanwhile.
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        switch (call.method) {
            // This name opens the system overlay-permission screen; it grants nothing by itself.
            case "setOverlayPermission":
                handleRequestOverlayPermission(context, result);
                break;
            case "checkOverlayEnable":
                handleCheckOverlayEnable(context, result);
                break;
            case "showFloating":
                handleShowFloating(context, call, result);
                break;
            case "closeFloating":
                handleCloseFloating(context, result);
                break;
            case "setContentType":
                handleSetContentType(context, call, result);
                break;
            case "setContentData":
                handleSetContentData(context, call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // ============================ 权限 ============================

    private void handleCheckOverlayEnable(@NonNull Context context,
                                          @NonNull MethodChannel.Result result) {
        // Reports the current grant only, so success=false means the permission is missing, not
        // that the call failed.
        boolean enabled = Settings.canDrawOverlays(context);
        Map<String, Object> response = new HashMap<>();
        response.put("success", enabled);
        response.put("message", enabled ? "悬浮窗权限可用" : "悬浮窗权限异常");
        result.success(response);
    }

    private void handleRequestOverlayPermission(@NonNull Context context,
                                                @NonNull MethodChannel.Result result) {
        try {
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            // NEW_TASK is needed because the activity is started from the application context, not
            // from an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            // True means only that the settings screen was launched; the user's choice is not
            // awaited, so callers recheck with checkOverlayEnable.
            result.success(true);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "requestOverlayPermission 异常: " + e.getMessage());
            result.error("REQUEST_PERMISSION_FAILED", e.getMessage(), null);
        }
    }

    // ============================ 悬浮窗 ============================

    private void handleShowFloating(@NonNull Context context,
                                    @NonNull MethodCall call,
                                    @NonNull MethodChannel.Result result) {
        try {
            // Registered before the service starts so that events the window sends right away
            // already have a receiver; repeated shows keep the existing receiver.
            registerFloatEventReceiver(context);
            Intent serviceIntent = new Intent(context, FloatingWinService.class);
            // Each missing or wrongly typed argument falls back to its default: an absent
            // contentType becomes 1, the other ints become 0, and the strings become "".
            serviceIntent.putExtra("initialTime", argInt(call, "initialTime", 0));
            serviceIntent.putExtra("needTransView", argInt(call, "needTransView", 0));
            serviceIntent.putExtra("showLog", argInt(call, "showLog", 0));
            serviceIntent.putExtra("contentType", argInt(call, "contentType", 1));
            serviceIntent.putExtra("contentData", argStr(call, "contentData", ""));
            serviceIntent.putExtra("transAfterContentData", argStr(call, "transAfterContentData", ""));
            serviceIntent.putExtra("recordType", argInt(call, "recordType", 0));
            startFloatingService(context, serviceIntent);
            TnLogUtil.debug(TAG, "showFloating 启动悬浮窗服务");
            result.success(true);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "showFloating 异常: " + e.getMessage());
            result.error("SHOW_FLOATING_FAILED", e.getMessage(), null);
        }
    }

    private void handleCloseFloating(@NonNull Context context,
                                     @NonNull MethodChannel.Result result) {
        try {
            // Unregistered first so no click or drag event is pushed to Dart once closing has
            // begun; the close itself is an action delivered to the service.
            unregisterFloatEventReceiver();
            Intent serviceIntent = new Intent(context, FloatingWinService.class);
            serviceIntent.setAction("com.ht.ACTION_CLOSE_FLOATING");
            // The close request also goes through startForegroundService, the same way the service
            // was started.
            startFloatingService(context, serviceIntent);
            TnLogUtil.debug(TAG, "closeFloating 关闭悬浮窗服务");
            result.success(true);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "closeFloating 异常: " + e.getMessage());
            result.error("CLOSE_FLOATING_FAILED", e.getMessage(), null);
        }
    }

    private void handleSetContentType(@NonNull Context context,
                                      @NonNull MethodCall call,
                                      @NonNull MethodChannel.Result result) {
        Intent broadcastIntent = new Intent("com.ht.action.ACTION_CONTENT_TYPE");
        // As in showFloating, contentType defaults to 1 when it is missing or not a number.
        broadcastIntent.putExtra("contentType", argInt(call, "contentType", 1));
        context.sendBroadcast(broadcastIntent);
        result.success(true);
    }

    private void handleSetContentData(@NonNull Context context,
                                      @NonNull MethodCall call,
                                      @NonNull MethodChannel.Result result) {
        Intent broadcastIntent = new Intent("com.ht.action.ACTION_CONTENT_DATA");
        // Restricting the broadcast to this app's package keeps it from reaching receivers in
        // other apps.
        broadcastIntent.setPackage(context.getPackageName());
        broadcastIntent.putExtra("contentData", argStr(call, "contentData", ""));
        broadcastIntent.putExtra("transAfterContentData", argStr(call, "transAfterContentData", ""));
        broadcastIntent.putExtra("recordType", argInt(call, "recordType", 0));
        context.sendBroadcast(broadcastIntent);
        // Success only confirms that the broadcast was sent; whether the window applied the data
        // is not reported back.
        result.success(true);
    }

    private void startFloatingService(@NonNull Context context, @NonNull Intent serviceIntent) {
        // 统一以前台服务方式启动
        context.startForegroundService(serviceIntent);
    }

    // ============================ 参数解析 ============================

    private int argInt(@NonNull MethodCall call, String key, int defaultValue) {
        // Any Number is accepted and narrowed with intValue, so 3.9 yields 3 and a Long above
        // Integer.MAX_VALUE wraps. A null value, a missing key or a string such as "5" yields the
        // default.
        Object value = call.argument(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    private String argStr(@NonNull MethodCall call, String key, String defaultValue) {
        Object value = call.argument(key);
        // Only a real String passes; null or any other type yields the default.
        return value instanceof String ? (String) value : defaultValue;
    }

    // ============================ 事件回传 ============================

    private void registerFloatEventReceiver(@NonNull Context context) {
        // Prevents a second registration, which would deliver each event twice.
        if (floatEventReceiver != null) {
            return;
        }
        floatEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    // Click events forward clickType and message; an absent extra is put into the
                    // map as null. Actions other than click and drag are ignored.
                    if ("com.ht.ACTION_FLOAT_CLICK".equals(action)) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("clickType", intent.getStringExtra("clickType"));
                        data.put("message", intent.getStringExtra("message"));
                        pushToFlutter("onFloatClick", data);
                    } else if ("com.ht.ACTION_FLOAT_DRAG".equals(action)) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("message", intent.getStringExtra("message"));
                        pushToFlutter("onFloatDrag", data);
                    }
                } catch (Exception e) {
                    // A failure while building one event is logged and dropped, and the receiver
                    // stays registered for later events.
                    TnLogUtil.eDebug(TAG, "floatEventReceiver 异常: " + e.getMessage());
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.ht.ACTION_FLOAT_CLICK");
        intentFilter.addAction("com.ht.ACTION_FLOAT_DRAG");
        // Both branches register as not exported, so only this app and the system can deliver
        // these actions; the platform overload with this flag exists from Android 13, and
        // ContextCompat covers older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(floatEventReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, floatEventReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        TnLogUtil.debug(TAG, "悬浮窗事件接收器注册成功");
    }

    private void unregisterFloatEventReceiver() {
        if (floatEventReceiver == null || appContext == null) {
            return;
        }
        try {
            // Unregisters on appContext, the same application context that the handlers passed in
            // when registering.
            appContext.unregisterReceiver(floatEventReceiver);
        } catch (IllegalArgumentException ignored) {
            // 已经解除注册
        }
        // Cleared even when unregistering threw, so a later showFloating can register again.
        floatEventReceiver = null;
        TnLogUtil.debug(TAG, "悬浮窗事件接收器注销成功");
    }

    private void pushToFlutter(@NonNull String method, @NonNull Map<String, Object> data) {
        // Checked on the caller's thread; if an engine detaches between this check and the posted
        // task, the loop just finds fewer channels.
        if (methodChannels.isEmpty()) {
            TnLogUtil.eDebug(TAG, "pushToFlutter: channel 未就绪, method=" + method);
            return;
        }
        // The same data map goes to every engine, and the ConcurrentHashMap lets the loop run
        // while an attach or detach changes the map.
        mainHandler.post(() -> {
            for (MethodChannel methodChannel : methodChannels.values()) {
                try {
                    methodChannel.invokeMethod(method, data);
                } catch (Exception e) {
                    // 单个引擎推送失败单独隔离，不影响其他引擎
                    TnLogUtil.eDebug(TAG, "pushToFlutter 失败: " + e.getMessage());
                }
            }
        });
    }
}
