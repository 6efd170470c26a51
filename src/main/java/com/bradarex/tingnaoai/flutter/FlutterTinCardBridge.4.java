package com.bradarex.tingnaoai.flutter;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.Utils;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexFile;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.AESUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FlutterTinCardBridge
        implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * 全局唯一 Bridge 实例
     */
    private static volatile FlutterTinCardBridge sInstance;

    private FlutterTinCardBridge() {
    }

    public static FlutterTinCardBridge getInstance() {
        // Double-checked locking; the volatile field makes a fully constructed instance visible to
        // other threads.
        if (sInstance == null) {
            synchronized (FlutterTinCardBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterTinCardBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Engine 引用：按引擎隔离，避免旧引擎泄漏调用链
     */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    private final Map<FlutterEngine, EventChannel> eventChannels = new ConcurrentHashMap<>();

    /**
     * Main 线程 Handler（EventChannel 回调必须在 Main）
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 上下文：attachToEngine 时保存 Application Context，
     * 内部的蓝牙 SDK 调用一律通过 {@link #getAppContext()} 获取，未设置时回退到 Utils.getApp()。
     */
    private Context appContext;

    private Context getAppContext() {
        // Falls back to the Utils application when attachToEngine has not run yet.
        return appContext != null ? appContext : Utils.getApp();
    }

    /**
     * 当前连接的 TinCard 设备 - Flutter 接口层必须持有，否则所有 BLE 操作都无法定位设备
     */
    private PelbeDexBleDevice currentDevice;

    /**
     * TinCard SDK 单例
     */
    private PelbeDexBleManager bleManager;

    /**
     * Dart 侧事件流，由 onListen/onCancel 设置
     */
    private EventChannel.EventSink eventSink;

    // ========= 录音状态 =========
    /** 当前是否在录音 */
    private boolean isRecording = false;
    /** 当前是否暂停录音 */
    private boolean isPaused = false;
    /** 手机蓝牙状态广播接收器 */
    private BroadcastReceiver bluetoothStateReceiver;

    private long mLastDownloadedSize = 0L;
    private long mLastSpeedCheckTime = 0L;
    private long mLastToPcmTime = 0L;
    private long mLastToMp3Time = 0L;

    /**
     * 绑定到某个 Flutter 引擎。
     */
    public void attachToEngine(FlutterEngine engine, Context context) {
        // Only the application context is kept, so the singleton outlives engines without holding
        // an Activity.
        this.appContext = context.getApplicationContext();
        // 防重复绑定
        MethodChannel old = methodChannels.remove(engine);
        if (old != null) old.setMethodCallHandler(null);
        EventChannel oldE = eventChannels.remove(engine);
        if (oldE != null) oldE.setStreamHandler(null);

        // Every engine gets its own channel pair under the same names, and all pairs share this
        // single instance as their handler.
        MethodChannel ch = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                "com.tingnaoai/flutter_tincard");
        ch.setMethodCallHandler(this);
        methodChannels.put(engine, ch);

        EventChannel ev = new EventChannel(engine.getDartExecutor().getBinaryMessenger(),
                "com.tingnaoai/flutter_tincard_events");
        ev.setStreamHandler(this);
        eventChannels.put(engine, ev);

        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard channels attached, engines=" + methodChannels.size());
    }

    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel m = methodChannels.remove(engine);
        if (m != null) m.setMethodCallHandler(null);
        EventChannel e = eventChannels.remove(engine);
        if (e != null) e.setStreamHandler(null);
    }


    /**
     * This detaches every engine and also drops the event sink. The per-engine overload leaves
     * eventSink untouched.
     */
    public void detachFromEngine() {
        for (MethodChannel m : methodChannels.values()) m.setMethodCallHandler(null);
        methodChannels.clear();
        for (EventChannel e : eventChannels.values()) e.setStreamHandler(null);
        eventChannels.clear();
        eventSink = null;
    }

    // ============================================================
    // EventChannel.StreamHandler
    // ============================================================

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only one sink is kept. With several engines listening, the last onListen wins and the
        // earlier streams stop receiving PCM.
        this.eventSink = events;
        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard events listening");
    }

    @Override
    public void onCancel(Object arguments) {
        // Any engine's cancel clears the shared sink, even if another engine is still listening.
        this.eventSink = null;
        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard events cancelled");
    }

    // ============================================================
    // Engine 出口：主动推送音频给 Dart
    // ============================================================

    /**
     * 录音回调音频：由 SDK 录音回调触发，必须 post 到 Main 调用 EventSink。
     */
    private void emitPcm(byte[] pcm16, int sampleRate) {
        // The sink is read inside the posted task rather than captured at call time, so a cancel
        // that arrives before the task runs makes the frame be dropped instead of sent to a closed
        // stream.
        mainHandler.post(() -> {
            // A local copy keeps the null check and the success call on the same reference, even
            // if onCancel clears the field in between.
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "emitPcm: EventSink 为 null，帧已丢弃 bytes=" + pcm16.length);
                // === TNLOG END ===
                return;
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("action", "onRecord");
            payload.put("pcm", pcm16);
            payload.put("sampleRate", sampleRate);
            try {
                sink.success(payload);
            } catch (Exception ex) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "emitPcm failed: " + ex.getMessage());
                // === TNLOG END ===
            }
        });
    }

    // ============================================================
    // 推送通用事件给 Dart（所有 methodChannel）
    // ============================================================

    private void fireGlobalEventCallback(String name, Map<String, Object> payload) {
        invokeFlutterMethod(name, payload);
    }

    // ============================================================
    // 内部 helper：invokeMethod for all engines
    // ============================================================

    private void invokeFlutterMethod(String name, Object payload) {
        // 内部 helper：所有通过 MethodChannel 的 invokeMethod 派发 Dart 事件的入口。
        // 必须 mainHandler.post，确保在 Main 线程（MethodChannel 内部要求）。
        final Object data = normalize(payload);
        // The whole dispatch is posted to the main looper, because MethodChannel.invokeMethod has
        // to run on the platform thread. The payload is normalized beforehand on the calling
        // thread, so the posted lambda only reads an already converted copy of the top-level maps
        // and lists.
        mainHandler.post(() -> {
            // With no engine attached, the event is dropped instead of queued, so events sent
            // before attachToEngine or after a full detach are lost.
            if (methodChannels.isEmpty()) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "methodChannel 为空，丢弃事件 name=" + name);
                // === TNLOG END ===
                return;
            }
            // Every attached engine gets the same event. A failure on one channel is logged and
            // does not stop delivery to the others.
            for (MethodChannel ch : methodChannels.values()) {
                try {
                    ch.invokeMethod(name, data);
                } catch (Exception ex) {
                    // === TNLOG START ===
                    TnLogUtil.eDebug("FlutterTinCardBridge ",
                            "invokeFlutterMethod " + name + " failed: " + ex.getMessage());
                    // === TNLOG END ===
                }
            }
        });
    }


    /**
     * SDK 回调中遇到非 String key 的 Map 或非基本类型对象，转换为 Flutter 可序列化结构。
     * Flutter StandardMethodCodec 只支持 String/num/bool/byte[]/List/Map<String,Object>。
     */
    private static Object normalize(Object obj) {
        if (obj == null) return null;
        // Map keys are turned into strings with String.valueOf, because the standard codec only
        // carries string keys. A null key becomes "null", and two keys with the same string form
        // collapse into one entry, where the later iteration wins.
        if (obj instanceof Map) {
            Map<?, ?> src = (Map<?, ?>) obj;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : src.entrySet()) {
                out.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return out;
        }
        // Lists are copied element by element so that nested maps inside them are normalized too.
        // Any other type passes through unchanged and must already be encodable by the codec.
        if (obj instanceof List) {
            List<?> src = (List<?>) obj;
            List<Object> out = new ArrayList<>();
            for (Object o : src) out.add(normalize(o));
            return out;
        }
        return obj;
    }

    /**
     * SDK 返回的 List<PelbeDexFile> 经 fastjson 序列化为 Map，并在缺少 fileName 时用 name 补齐。
     */
    private List<Map<String, Object>> toFlutterFileList(List<PelbeDexFile> src) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (src == null || src.isEmpty()) return out;
        for (PelbeDexFile f : src) {
            // Null entries are skipped, so the result can be shorter than the input.
            if (f == null) continue;
            Map<String, Object> item = new HashMap<>();
            try {
                // fastjson flattens the SDK file bean into its bean properties. If serialization
                // throws, the item stays an empty map but is still added, so the output list keeps
                // the same length as the non-null input entries.
                JSONObject obj = (JSONObject) JSON.toJSON(f);
                if (obj != null) {
                    for (Map.Entry<String, Object> entry : obj.entrySet()) {
                        item.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception ex) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "toFlutterFileList serialize failed: " + ex.getMessage());
                // === TNLOG END ===
            }
            // A fileName key is only added when it is absent, so a real fileName property is never
            // overwritten by name.
            Object nameVal = item.get("name");
            if (nameVal != null && !item.containsKey("fileName")) {
                item.put("fileName", nameVal);
            }
            out.add(item);
        }
        return out;
    }

    // ============================================================
    // Dart → Java MethodCallHandler
    // ============================================================

    /**
     * 把 MethodCall 的 arguments 转成 JSONObject（兼容 Map/null）。
     */
    private JSONObject argsOf(MethodCall call) {
        Object a = call.arguments;
        // Non-map arguments, including null, scalars and lists, become an empty JSONObject, so
        // handlers read missing keys instead of failing on a cast.
        if (a instanceof Map) {
            //noinspection unchecked
            return new JSONObject((Map<String, Object>) a);
        }
        return new JSONObject();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            JSONObject args = argsOf(call);
            // Cases that call result.success(null) right after the handler answer Dart at once.
            // Any outcome of those operations has to reach Dart later through events. The other
            // cases hand the result over and must reply exactly once themselves.
            switch (call.method) {
                case "initTinCard": initTinCard(args, result); break;
                case "requestPermissionsOnly": requestPermissionsOnly(result); break;
                case "isBlueEnable": isBlueEnable(result); break;
                case "startScan": startScan(args); result.success(null); break;
                case "setOffTime": setOffTime(args); result.success(null); break;
                case "getDownloadedToDeviceFiles": getDownloadedToDeviceFiles(result); break;
                case "stopScan": stopScan(args, result); break;
                case "connectToDevice": connectToDevice(args); result.success(null); break;
                case "disconnect": disconnect(args, result); break;
                case "boundDevice": boundDevice(args); result.success(null); break;
                case "unboundDevice": unboundDevice(args, result); break;
                case "startRecord": startRecord(args, result); break;
                case "pauseRecord": pauseRecord(args, result); break;
                case "resumeRecord": resumeRecord(args, result); break;
                case "stopRecord": stopRecord(args, result); break;
                case "setBleName": setBleName(args); result.success(null); break;
                case "isDeviceBounded": isDeviceBounded(args, result); break;
                case "getDeviceInfo": getDeviceInfo(args, result); break;
                case "isConnected": isConnected(args, result); break;
                case "getFileList": getFileList(args); result.success(null); break;
                case "downloadFile": downloadFile(args, result); break;
                case "cancelDownloadFile": cancelDownloadFile(result); break;
                case "deleteFiles": deleteFiles(args, result); break;
                case "handleJsCall": handleJsCall(args, result); break;
                case "handleDeleteFile": handleDeleteFile(args, result); break;
                case "otaUpdate": otaUpdate(args); result.success(null); break;
                case "handleDeleteTinCardFile": handleDeleteTinCardFile(); result.success(null); break;
                case "handleDeleteOneFile": handleDeleteOneFile(args); result.success(null); break;
                case "handleRecordAlive": handleRecordAlive(args, result); break;
                case "setMicGain": setMicGain(args, result); break;
                case "queryMicGain": queryMicGain(args, result); break;
                case "startKeepAliveService": startKeepAliveService(args, result); break;
                case "stopKeepAliveService": stopKeepAliveService(args, result); break;
                case "handleNotifyService": handleNotifyService(args, result); break;
                case "opusToPcm": opusToPcm(args); result.success(null); break;
                case "pcmToMp3": pcmToMp3(args); result.success(null); break;
                default: result.notImplemented(); break;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "onMethodCall " + call.method + " failed: " + e.getMessage());
            // Any exception thrown synchronously by a handler is reported as TINCARD_EXCEPTION. A
            // handler that already replied before it threw would reply twice.
            result.error("TINCARD_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * 注册蓝牙状态监听广播接收器
     * 用于监听手机蓝牙开关状态
     */
    private void registerBluetoothStateListener() {
        try {
            // An existing receiver is unregistered first, so calling initTinCard again does not
            // stack duplicate broadcast receivers.
            if (bluetoothStateReceiver != null) {
                unregisterBluetoothStateListener();
            }
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        // A missing extra falls back to ERROR, which lands in the default branch
                        // and is only logged.
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        handleBluetoothStateChange(state);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getAppContext().registerReceiver(bluetoothStateReceiver, filter);
            // === TNLOG START ===
            TnLogUtil.debug("FlutterTinCardBridge ", "蓝牙状态监听已注册");
            // === TNLOG END ===
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "注册蓝牙状态监听失败: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 反注册蓝牙状态监听广播接收器
     */
    private void unregisterBluetoothStateListener() {
        try {
            if (bluetoothStateReceiver != null) {
                getAppContext().unregisterReceiver(bluetoothStateReceiver);
                // The field is cleared only after a successful unregister. If unregister throws,
                // the stale reference stays and the next register tries again.
                bluetoothStateReceiver = null;
                // === TNLOG START ===
                TnLogUtil.debug("FlutterTinCardBridge ", "蓝牙状态监听已反注册");
                // === TNLOG END ===
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "反注册蓝牙状态监听失败: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 处理蓝牙状态变化
     *
     * @param state 蓝牙状态
     */
    private void handleBluetoothStateChange(int state) {
        try {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // === TNLOG START ===
                    // 记录日志埋点
                    java.util.Map<String, String> bleOffLog = new java.util.HashMap<>();
                    bleOffLog.put("event", "tincard_mobile_ble_off");
                    bleOffLog.put("success", "true");
                    bleOffLog.put("message", "手机蓝牙关闭");
                    TnLogManager.getInstance().addLog(bleOffLog);
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙已关闭");
                    // === TNLOG END ===
                    break;
                // The device is disconnected while the adapter is still turning off, because once
                // it reaches STATE_OFF no BLE calls can be issued.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // === TNLOG START ===
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙正在关闭");
                    // === TNLOG END ===
                    // 断开连接
                    if (bleManager != null && currentDevice != null) {
                        bleManager.disconnect(currentDevice);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // === TNLOG START ===
                    // 记录日志埋点
                    java.util.Map<String, String> bleOnLog = new java.util.HashMap<>();
                    bleOnLog.put("event", "tincard_mobile_ble_on");
                    bleOnLog.put("success", "true");
                    bleOnLog.put("message", "手机蓝牙开启");
                    TnLogManager.getInstance().addLog(bleOnLog);
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙已开启");
                    // === TNLOG END ===
                    break;
                default:
                    // 其他状态，仅记录日志
                    // === TNLOG START ===
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙状态未知: " + state);
                    // === TNLOG END ===
                    break;
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "处理蓝牙状态变化异常: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 检查设备连接状态并回调
     *
     * @param action 操作名称
     * @param result 回调对象
     * @return true 表示已连接，false 表示未连接
     */
    private boolean checkConnectionAndCallback(String action, MethodChannel.Result result) {
        try {
            // Both the manager and a remembered device are needed before asking the SDK for link
            // state, because every BLE call is made against currentDevice.
            if (bleManager != null && currentDevice != null) {
                if (!bleManager.isConnected(currentDevice)) {

                    // === TNLOG START ===
                    Map<String, String> disconnectLog = new HashMap<>();
                    disconnectLog.put("event", "tincard_disconnect");
                    disconnectLog.put("success", "false");
                    disconnectLog.put("message", "设备连接已断开");
                    TnLogManager.getInstance().addLog(disconnectLog);
                    // === TNLOG END ===

                    if (result != null) {
                        result.error("NOT_CONNECTED", "设备连接已断开", null);
                    }
                    return false;
                }

                return true;
            }

            // === TNLOG START ===
            Map<String, String> notConnectedLog = new HashMap<>();
            notConnectedLog.put("event", "tincard_check_connect_false");
            notConnectedLog.put("success", "false");
            notConnectedLog.put("message", "设备未连接或蓝牙管理器未初始化");
            TnLogManager.getInstance().addLog(notConnectedLog);
            // === TNLOG END ===

            if (result != null) {
                result.error("NOT_CONNECTED", "设备未连接或蓝牙管理器未初始化", null);
            }
            return false;

        } catch (Exception e) {

            // 异常时默认认为连接正常
            return true;
        }
    }

    /**
     * 清理录音状态（离线录音保活）
     */
    private void cleanupRecordingState() {
        // Both flags are reset together with the keep-alive timer, so a later start begins from a
        // clean state.
        isRecording = false;
        isPaused = false;
        clearRecordAliveTimer();
    }

    /**
     * 统一的方法异常处理
     *
     * @param action 操作名称
     * @param e      异常对象
     * @param result 回调对象
     */
    private void handleMethodException(String action, Exception e, MethodChannel.Result result) {
        try {
            // A null exception is reported as "unknown" rather than throwing a second exception.
            String errorMsg = action + "异常: " + (e != null ? e.getMessage() : "unknown");
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", errorMsg);
            // === TNLOG END ===

            if (result != null) {
                result.error("TINCARD_EXCEPTION", errorMsg, null);
            }
        } catch (Exception ex) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "发送异常回调失败: " + ex.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 兼容旧日志桥接
     *
     * @param msg 日志消息
     * @param tag 日志标签
     */
    private void sendLogIfAvailable(String msg, String tag, boolean isError) {
        Map<String, Object> log = new HashMap<>();
        log.put("action", "onLog");
        log.put("tag", tag == null ? "TinCard" : tag);
        log.put("message", msg == null ? "" : msg);
        log.put("isError", isError);
        invokeFlutterMethod("onLog", log);
    }

    /**
     * 发送标准格式的返回参数
     *
     * @param action  操作名称
     * @param success 是否成功
     * @param message 消息
     * @param data    额外数据
     * @param result  回调对象
     */
    private void sendStandardCallback(String action, boolean success, String message,
                                      Object data, MethodChannel.Result result) {
        if (result != null) {
            try {
                Map<String, Object> response = new java.util.HashMap<>();
                response.put("success", success);
                response.put("action", action);
                response.put("message", message == null ? "" : message);
                // The timestamp lets Dart order replies. data is only included when non-null, so a
                // missing key means no data.
                response.put("timestamp", System.currentTimeMillis());

                if (data != null) {
                    // Data goes through normalize so that SDK maps with non-string keys survive
                    // the codec.
                    response.put("data", normalize(data));
                }

                result.success(response);
            } catch (Exception e) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "标准回调发送失败: " + e.getMessage());
                // === TNLOG END ===
            }
        }
    }

    /**
     * 发送权限相关的返回参数
     *
     * @param action        操作名称
     * @param hasPermission 是否有权限
     * @param message       消息
     * @param result        回调对象
     */
    private void sendPermissionCallback(String action, boolean hasPermission,
                                        String message, MethodChannel.Result result) {
        if (result != null) {
            try {
                Map<String, Object> response = new java.util.HashMap<>();
                // status is sent as the string "true" or "false", while hasPermission carries the
                // same value as a boolean.
                response.put("status", hasPermission ? "true" : "false");
                response.put("action", action);
                response.put("hasPermission", hasPermission);
                response.put("message", message);
                response.put("timestamp", System.currentTimeMillis());

                result.success(response);
            } catch (Exception e) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "权限回调发送失败: " + e.getMessage());
                // === TNLOG END ===
            }
        }
    }

    /**
     * 不写 Android Log，仅向 Dart 侧推送 onLog 事件。
     */
    public void sendLogToJS(String message, String level) {
        // This uses the same onLog shape as sendLogIfAvailable, but isError is always false and
        // level is used as the tag.
        final Map<String, Object> payload = new HashMap<>();
        payload.put("action", "onLog");
        payload.put("tag", level == null ? "TinCard" : level);
        payload.put("message", message == null ? "" : message);
        payload.put("isError", false);
        invokeFlutterMethod("onLog", payload);
    }

    // ============================================================
    // 设备管理
    // ============================================================

    /**
     * 初始化 SDK：PelbeDexBleManager.getInstance().init(context, manufacturerCode)
     */
    public void initTinCard(JSONObject msg, MethodChannel.Result result) {
        // === TNLOG START ===
        TnLogUtil.debug("FlutterTinCardBridge ", "初始化");
        // === TNLOG END ===
        try {
            // The manager is kept in a field so that the connection checks and the Bluetooth-off
            // handler can reach it later.
            bleManager = PelbeDexBleManager.getInstance();

            // 厂商密钥 AppKey，解密后使用
            String appKey = AESUtil.decrypt("BYIyZaIFqkHbZXzBPp1YUIPsdoa9tvtaddyZJZboEP1SbfbC2fXDmgtc05jD8ylq");

            // The SDK is initialised with the Utils application, not getAppContext().
            bleManager.init(Utils.getApp(), appKey);

            // === TNLOG START ===
            // 埋点记录：设置厂商码
            java.util.Map<String, String> manufacturerLog = new java.util.HashMap<>();
            manufacturerLog.put("event", "tingcard_set_manufacturer_code");
            manufacturerLog.put("success", "true");
            manufacturerLog.put("message", "初始化时设置厂商码");
            // Only a masked form of the key goes into the analytics log.
            manufacturerLog.put("manufacturerCode", maskAppKey(appKey));
            TnLogManager.getInstance().addLog(manufacturerLog);
            // === TNLOG END ===

            // 注册蓝牙状态监听广播接收器
            registerBluetoothStateListener();

            // === TNLOG START ===
            // 埋点记录：TinCard 插件初始化成功
            java.util.Map<String, String> log = new java.util.HashMap<>();
            log.put("event", "tincard_init");
            log.put("success", "true");
            log.put("message", "TinCard插件初始化");
            TnLogManager.getInstance().addLog(log);
            // === TNLOG END ===

            // 返回初始化成功信息
            if (result != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("status", "true");
                data.put("message", "初始化成功");
                result.success(data);
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "初始化TinCard失败: " + e.getMessage());
            // === TNLOG END ===
            handleMethodException("初始化TinCard插件", e, result);
        }
    }

}
