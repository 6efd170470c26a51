/*
 * Runs native pre-login and login flows for Dart by sending a trigger broadcast, then answers the
 * Dart call when a result broadcast comes back. A call stores the caller's Result as the single
 * pending result, registers the receivers its flow needs (each once, tracked by a flag) and sends
 * the trigger. Whichever receiver fires first hands its map to deliver, which answers and clears
 * the pending result. A phone number reply also schedules unregistering all receivers one second
 * later. The channel map, context, pending result and flags are shared by all attached engines, so
 * a call from any engine replaces an earlier pending result.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用户认证相关能力的单例桥接（MethodChannel: com.tingnaoai/flutter_login）。
 *
 * 封装原生「登录 / 预登录」能力：Dart 调用后由原生发广播触发，结果经 BroadcastReceiver 回传，
 * 再通过挂起的 MethodChannel.Result 回投给 Dart。
 * 一次调用的回调遵循 MethodChannel.Result 语义，只能回投一次，根据不同动作挂接不同 Receiver。
 */
public final class FlutterLoginBridge implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterLoginBridge ";

    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_login";

    /**
     * Actions the result receivers listen for, one receiver and one registration flag per action.
     */
    public static final String ACTION_PRE_LOGIN_DATA = "com.ht.action.ACTION_PRE_LOGIN_DATA";
    public static final String ACTION_PHONE_NUM = "com.ht.action.ACTION_PHONE_NUM";
    public static final String ACTION_ERROR_DATA = "com.ht.action.ACTION_ERROR_DATA";
    public static final String ACTION_ACTIONS_DATA = "com.ht.action.ACTION_ACTIONS_DATA";

    private static volatile FlutterLoginBridge sInstance;

    /**
     * One channel per attached engine. Every channel routes calls to this single handler and its
     * single pending result.
     */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the first attach and after a full detach. The handlers then answer NO_CONTEXT,
     * and unregisterAll does nothing.
     */
    private Context appContext;
    /** 一次动作一次 Result，收到结果后立即清空。 */
    private MethodChannel.Result pendingResult;

    /**
     * Each flag is true exactly while its receiver is registered. The flags stop re-registration
     * on repeated calls and let unregisterAll skip receivers that were never registered.
     */
    private boolean preLoginReceiverRegistered = false;
    private boolean phoneNumReceiverRegistered = false;
    private boolean errorReceiverRegistered = false;
    private boolean actionsReceiverRegistered = false;

    private FlutterLoginBridge() {
    }

    public static FlutterLoginBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterLoginBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterLoginBridge();
                }
            }
        }
        return sInstance;
    }

    /** 附着到指定 FlutterEngine。幂等：同一引擎重复 attach 会先解除旧 channel 再建新的。 */
    public void attachToEngine(FlutterEngine engine, Context context) {
        this.appContext = context.getApplicationContext();
        MethodChannel old = methodChannels.remove(engine);
        if (old != null) {
            old.setMethodCallHandler(null);
        }

        MethodChannel methodChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);

        methodChannels.put(engine, methodChannel);
        TnLogUtil.debug(TAG, "Login channel attached, engines=" + methodChannels.size());
    }

    /** 解除指定引擎的绑定。 */
    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel methodChannel = methodChannels.remove(engine);
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        TnLogUtil.debug(TAG, "Login channel detached(engine), remain=" + methodChannels.size());
    }

    /** 解除所有引擎的绑定，注销全部接收器并丢弃挂起的 Result。 */
    public void detachFromEngine() {
        for (MethodChannel methodChannel : methodChannels.values()) {
            methodChannel.setMethodCallHandler(null);
        }
        methodChannels.clear();
        // Must come before appContext is nulled, because unregisterAll needs the context to
        // unregister anything.
        unregisterAll();
        pendingResult = null;
        appContext = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // No context check here. Each handler checks it itself, and unknown methods get
        // notImplemented.
        switch (call.method) {
            case "preLogin":
                handlePreLogin(result);
                break;
            case "login":
                handleLogin(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    // ============================ 预登录 ============================

    private void handlePreLogin(@NonNull MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        TnLogUtil.debug(TAG, "触发原生预登陆");
        // Set before the broadcast, so a fast reply already finds a pending result. Any earlier
        // pending result is replaced and is never answered by this bridge.
        setPendingResult(result);
        try {
            // Once registered, the receiver stays registered across calls until unregisterAll runs
            // after a phone number reply or a full detach.
            if (!preLoginReceiverRegistered) {
                registerAppReceiver(context, preLoginDataReceiver, new IntentFilter(ACTION_PRE_LOGIN_DATA));
                preLoginReceiverRegistered = true;
            }
            context.sendBroadcast(new Intent(ACTION_PRELOGIN_BROADCAST));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "preLogin 异常: " + e.getMessage());
        }
    }

    private static final String ACTION_PRELOGIN_BROADCAST = "com.bradarex.tingnaoai.ACTION_PRE_LOGIN";

    /** 预登录结果回投：成功 / 失败均以 Map success 返回。 */
    private final BroadcastReceiver preLoginDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A broadcast without extras is ignored, and the pending result stays set for a
                // later reply.
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                // success defaults to false when the extra is missing. message and gyuid are put
                // in as-is and may be null.
                boolean success = intent.getBooleanExtra("success", false);
                Map<String, Object> response = new HashMap<>();
                response.put("success", success);
                response.put("message", intent.getStringExtra("message"));
                response.put("gyuid", intent.getStringExtra("gyuid"));
                TnLogUtil.debug(TAG, "预登录回投: success=" + success);
                deliver(response);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "preLoginDataReceiver 异常: " + e.getMessage());
            }
        }
    };

    // ============================ 登录 ============================

    private void handleLogin(@NonNull MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        TnLogUtil.debug(TAG, "触发原生登陆");
        setPendingResult(result);
        try {
            // Three receivers are needed because a login can end with a phone number, an error or
            // action data. Whichever arrives first answers, since deliver clears the pending
            // result.
            if (!phoneNumReceiverRegistered) {
                registerAppReceiver(context, phoneNumReceiver, new IntentFilter(ACTION_PHONE_NUM));
                phoneNumReceiverRegistered = true;
            }
            if (!errorReceiverRegistered) {
                registerAppReceiver(context, errorDataReceiver, new IntentFilter(ACTION_ERROR_DATA));
                errorReceiverRegistered = true;
            }
            if (!actionsReceiverRegistered) {
                registerAppReceiver(context, actionDataReceiver, new IntentFilter(ACTION_ACTIONS_DATA));
                actionsReceiverRegistered = true;
            }
            context.sendBroadcast(new Intent(ACTION_LOGIN_BROADCAST));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "login 异常: " + e.getMessage());
        }
    }

    private static final String ACTION_LOGIN_BROADCAST = "com.bradarex.tingnaoai.ACTION_LOGIN";

    /** 手机号获取成功 → 登录流程成功结束，回投 success Map。 */
    private final BroadcastReceiver phoneNumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Unlike the other receivers, this one has no extras check. phoneNum may be null
                // in the reply, while success is always true.
                String phoneNumber = intent.getStringExtra("phoneNum");
                Map<String, Object> response = new HashMap<>();
                response.put("success", true);
                response.put("phoneNum", phoneNumber);
                TnLogUtil.debug(TAG, "登录回投手机号");
                deliver(response);
                // 登录结束后延迟 1s 统一注销全部接收器
                mainHandler.postDelayed(() -> unregisterAll(), 1000);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "phoneNumReceiver 异常: " + e.getMessage());
            }
        }
    };

    /** 登录出错回投：返回 success=false 的 Map。 */
    private final BroadcastReceiver errorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                Map<String, Object> response = new HashMap<>();
                // success is always false here. Dart's message key is filled from the errorMessage
                // extra.
                response.put("success", false);
                response.put("message", intent.getStringExtra("errorMessage"));
                response.put("action", intent.getStringExtra("action"));
                TnLogUtil.debug(TAG, "登录回投错误");
                deliver(response);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "errorDataReceiver 异常: " + e.getMessage());
            }
        }
    };

    /** 登录动作数据回投：返回 message 与 action。 */
    private final BroadcastReceiver actionDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent == null || intent.getExtras() == null) {
                    return;
                }
                Map<String, Object> response = new HashMap<>();
                // This map carries only message and action, with no success key, so Dart must tell
                // it apart from the other replies by the keys present.
                response.put("message", intent.getStringExtra("message"));
                response.put("action", intent.getStringExtra("action"));
                deliver(response);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "errorDataReceiver 异常: " + e.getMessage());
            }
        }
    };

    // ============================ 回投 ============================

    private void setPendingResult(@NonNull MethodChannel.Result result) {
        // The old Result is only dereferenced and never replied to.
        if (pendingResult != null) {
            try {
                pendingResult = null;
            } catch (Exception ignored) {
                // 旧 Result 仅丢弃
            }
        }
        pendingResult = result;
    }

    private void deliver(Map<String, Object> response) {
        // Cleared before replying, so a second broadcast for the same call finds nothing and is
        // dropped. For example, if an error and then action data arrive, only the error reaches
        // Dart.
        MethodChannel.Result result = pendingResult;
        if (result != null) {
            pendingResult = null;
            try {
                // Exceptions from replying are logged so they never escape the receiver.
                result.success(response);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "回投登录结果失败: " + e.getMessage());
            }
        }
    }

    private void unregisterAll() {
        // Without a context nothing is unregistered, and all flags stay true.
        Context context = appContext;
        if (context == null) {
            return;
        }
        // Each flag is reset, so the next preLogin or login registers its receivers again.
        if (preLoginReceiverRegistered) {
            unregisterQuietly(context, preLoginDataReceiver);
            preLoginReceiverRegistered = false;
        }
        if (phoneNumReceiverRegistered) {
            unregisterQuietly(context, phoneNumReceiver);
            phoneNumReceiverRegistered = false;
        }
        if (errorReceiverRegistered) {
            unregisterQuietly(context, errorDataReceiver);
            errorReceiverRegistered = false;
        }
        if (actionsReceiverRegistered) {
            unregisterQuietly(context, actionDataReceiver);
            actionsReceiverRegistered = false;
        }
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the platform flag is used directly. Below that, ContextCompat takes the same
        // not-exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for an unknown receiver. Swallowing it
     * keeps unregisterAll going when a flag and the real registration disagree.
     */
    private void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // 已经解除注册
        }
    }
}
