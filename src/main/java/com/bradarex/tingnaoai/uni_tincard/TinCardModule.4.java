package com.bradarex.tingnaoai.uni_tincard;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.Utils;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * UniApp module for the TinCard device: Bluetooth state monitoring, permission requests,
 * device scanning and JS callback reporting.
 */
public class TinCardModule extends UniModule {

    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    private List<PelbeDexBleDevice> easyBleDevices;
    private UniJSCallback jsCallbackHandler;

    private boolean isRecording = false;
    private boolean isPaused = false;

    private int offTime = 3;

    private long mLastDownloadedSize = 0L;
    private long mLastSpeedCheckTime = 0L;
    private long mLastToPcmTime = 0L;
    private long mLastToMp3Time = 0L;

    // 手机蓝牙状态监听器
    private BroadcastReceiver bluetoothStateReceiver;

    /**
     * 注册手机蓝牙状态监听器
     */
    private void registerBluetoothStateListener() {
        try {
            if (bluetoothStateReceiver != null) {
                // Unregistering any earlier receiver first keeps at most one receiver registered,
                // so calling initTinCard twice does not deliver each state change twice.
                unregisterBluetoothStateListener();
            }

            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        // When the extra is missing, the state falls back to
                        // BluetoothAdapter.ERROR, which reaches the default branch and is only
                        // logged.
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        handleBluetoothStateChange(state);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mUniSDKInstance.getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
            TnLogUtil.debug("TinCardModule ", "蓝牙状态监听已注册");
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "注册蓝牙状态监听失败: " + e.getMessage());
        }
    }

    /**
     * 反注册手机蓝牙状态监听器
     */
    private void unregisterBluetoothStateListener() {
        try {
            if (bluetoothStateReceiver != null) {
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
                TnLogUtil.debug("TinCardModule ", "蓝牙状态监听已反注册");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "反注册蓝牙状态监听失败: " + e.getMessage());
        }
    }

    /**
     * 处理手机蓝牙状态变化
     * @param bluetoothState 蓝牙状态值
     */
    private void handleBluetoothStateChange(int bluetoothState) {
        try {
            // Only STATE_ON and STATE_OFF record a tracking event. STATE_TURNING_OFF and
            // STATE_TURNING_ON are only written to the debug log.
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                    // 埋点：记录手机蓝牙关闭事件
                    Map<String, String> bluetoothOff = new HashMap<>();
                    bluetoothOff.put("event", "tincard_mobile_ble_off");
                    bluetoothOff.put("success", "true");
                    bluetoothOff.put("message", "手机蓝牙关闭");
                    TnLogManager.getInstance().addLog(bluetoothOff);

                    TnLogUtil.debug("TinCardModule ", "手机蓝牙已关闭");
                    break;

                case BluetoothAdapter.STATE_ON:
                    // 埋点：记录手机蓝牙开启事件
                    Map<String, String> bluetoothOn = new HashMap<>();
                    bluetoothOn.put("event", "tincard_mobile_ble_on");
                    bluetoothOn.put("success", "true");
                    bluetoothOn.put("message", "手机蓝牙开启");
                    TnLogManager.getInstance().addLog(bluetoothOn);

                    TnLogUtil.debug("TinCardModule ", "手机蓝牙已开启");
                    break;

                // The device is disconnected while the adapter is still turning off. By STATE_OFF
                // the adapter is already down, so this is the last point where the disconnect can
                // reach it.
                case BluetoothAdapter.STATE_TURNING_OFF:
                    TnLogUtil.debug("TinCardModule ", "手机蓝牙正在关闭");
                    // 如果有连接的设备，主动断开连接
                    if (bleManager != null && currentDevice != null) {
                        bleManager.disconnect(currentDevice);
                    }
                    break;

                default:
                    TnLogUtil.debug("TinCardModule ", "手机蓝牙状态未知: " + bluetoothState);
                    break;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "处理蓝牙状态变化异常: " + e.getMessage());
        }
    }

    /**
     * 检查连接并发送回调
     */
    private boolean checkConnectionAndCallback(String action, UniJSCallback callback) {
        // A true result means the device is present and connected. Each false path has already
        // sent a failed callback under the given action and recorded a tracking event, so callers
        // can simply return.
        try {
            // The order of checks decides which message the JS side gets. A known device that has
            // dropped reports "设备连接已断开"; a missing manager or device reports the not-initialised
            // message.
            if (bleManager != null && currentDevice != null) {
                if (!bleManager.isConnected(currentDevice)) {
                    sendStandardCallback(action, false, "设备连接已断开", null, callback);

                    Map<String, String> disconnectParams = new HashMap<>();
                    disconnectParams.put("event", "tincard_disconnect");
                    disconnectParams.put("success", "false");
                    disconnectParams.put("message", "设备连接已断开");
                    TnLogManager.getInstance().addLog(disconnectParams);
                    return false;
                }
                return true;
            }
            sendStandardCallback(action, false, "设备未连接或蓝牙管理器未初始化", null, callback);

            Map<String, String> checkConnectFalse = new HashMap<>();
            checkConnectFalse.put("event", "tincard_check_connect_false");
            checkConnectFalse.put("success", "false");
            checkConnectFalse.put("message", "设备未连接或蓝牙管理器未初始化");
            TnLogManager.getInstance().addLog(checkConnectFalse);
            return false;
        } catch (Exception e) {
        }
        // 检查过程中出现异常时按已连接处理
        return true;
    }

    /**
     * 清理录音状态
     */
    private void cleanupRecordingState() {
        // Both flags are reset together, so a later session never starts in a paused state. The
        // keep-alive timer is stopped along with them.
        isRecording = false;
        isPaused = false;
        clearRecordAliveTimer();
    }

    /**
     * 处理方法异常
     */
    private void handleMethodException(String action, Exception e, UniJSCallback callback) {
        try {
            String errorMsg = action + "异常: " + e.getMessage();
            TnLogUtil.eDebug("TinCardModule ", errorMsg);
            sendStandardCallback(action, false, errorMsg, null, callback);
        } catch (Exception ex) {
            TnLogUtil.eDebug("TinCardModule ", "发送异常回调失败: " + ex.getMessage());
        }
    }

    /**
     * 发送日志到JS（如果有回调）
     */
    private void sendLogIfAvailable(String message, String tag, boolean isError) {
        if (jsCallbackHandler != null) {
            sendLogToJS(message, tag, isError, jsCallbackHandler);
        }
    }

    /**
     * 发送标准格式回调
     */
    private void sendStandardCallback(String action, boolean success, String message, Object data, UniJSCallback callback) {
        // A null callback makes this a no-op. Every result shape carries success, action, message
        // (never null) and timestamp; "data" is present only when non-null.
        if (callback != null) {
            try {
                JSONObject callbackData = new JSONObject();
                callbackData.put("success", success);
                callbackData.put("action", action);
                callbackData.put("message", message != null ? message : "");
                callbackData.put("timestamp", System.currentTimeMillis());

                if (data != null) {
                    callbackData.put("data", data);
                }

                // invokeAndKeepAlive keeps the JS callback usable, so the same callback can
                // receive several results, logs and events over time.
                callback.invokeAndKeepAlive(callbackData);
            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "标准回调发送失败: " + e.getMessage());
            }
        }
    }

    /**
     * 发送权限相关回调
     */
    private void sendPermissionCallback(String action, boolean granted, String message, UniJSCallback callback) {
        if (callback != null) {
            try {
                JSONObject callbackData = new JSONObject();
                // The permission callback uses the string "true"/"false" under "status" and a
                // boolean under "hasPermission". The JS side may read either, so both must stay
                // consistent.
                callbackData.put("status", granted ? "true" : "false"); // 权限请求状态：true=通过，false=拒绝
                callbackData.put("action", action);
                callbackData.put("hasPermission", granted);
                callbackData.put("message", message);
                callbackData.put("timestamp", System.currentTimeMillis());
                callback.invokeAndKeepAlive(callbackData);
            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "权限回调发送失败: " + e.getMessage());
            }
        }
    }

    /**
     * 发送日志到前端JS
     * @param message 日志消息
     * @param tag 日志标签
     * @param isError 是否为错误级别
     * @param callback JS回调
     */
    public void sendLogToJS(String message, String tag, boolean isError, UniJSCallback callback) {
        if (callback != null) {
            try {
                JSONObject logData = new JSONObject();
                logData.put("action", "onLog");
                // Null tag and message are replaced with defaults, so the JS side always receives
                // strings.
                logData.put("tag", tag != null ? tag : "TinCard");
                logData.put("message", message != null ? message : "");
                logData.put("isError", isError);

                // 如果不是错误，还可以带info字段
                if (!isError) {
                    logData.put("info", message != null ? message : "");
                }

                callback.invokeAndKeepAlive(logData);
            } catch (Exception e) {
                // 如果发送日志失败，至少打印到native日志
                TnLogUtil.eDebug("TinCardModule ", "发送日志到JS失败: " + e.getMessage());
            }
        }
    }

    /**
     * 初始化插件
     * @param options JS参数配置
     * @param callback JS回调接口
     */
    @UniJSMethod(uiThread = true)
    public void initTinCard(JSONObject options, UniJSCallback callback) {
        TnLogUtil.debug("TinCardModule ", "初始化");
        try {
            bleManager = PelbeDexBleManager.getInstance();
            // The decrypted code is the manufacturer code passed to the BLE manager. It is only
            // logged through maskAppKey.
            String code = AESUtil.decrypt("BYIhOoEDyyDxLLwTMa7CITIilxb0fghtvwaPRHboEW4HpvyU2yTIdkzs62iI6yae");
            // Utils.getApp() supplies the application context rather than the page context, so the
            // manager is not tied to one page's lifetime.
            bleManager.init(Utils.getApp(), code);

            // 记录厂商码（脱敏处理）
            Map<String, String> manufacturerCodeParams = new HashMap<>();
            manufacturerCodeParams.put("event", "tingcard_set_manufacturer_code");
            manufacturerCodeParams.put("success", "true");
            manufacturerCodeParams.put("message", "初始化时设置厂商码");
            manufacturerCodeParams.put("manufacturerCode", maskAppKey(code));
            TnLogManager.getInstance().addLog(manufacturerCodeParams);

            // 注册手机蓝牙状态监听
            registerBluetoothStateListener();

            // 发送初始化成功回调
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "true");
                result.put("message", "初始化成功");
                callback.invokeAndKeepAlive(result);
            }

            // 埋点：记录初始化事件
            Map<String, String> initParams = new HashMap<>();
            initParams.put("event", "tincard_init");
            initParams.put("success", "true");
            initParams.put("message", "TinCard插件初始化");
            TnLogManager.getInstance().addLog(initParams);

        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "初始化TinCard失败: " + e.getMessage());
            // A failure anywhere above, including in decryption or in bleManager.init, is reported
            // through the standard failed callback.
            handleMethodException("初始化TinCard插件", e, callback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void isBlueEnable(UniJSCallback callback) {
        try {
            // Before initTinCard the manager is null, and the callback is never invoked.
            if (bleManager != null) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", bleManager.isBlueEnable());
                    result.put("message", "蓝牙是否打开");
                    callback.invokeAndKeepAlive(result);
                }

                // 埋点：记录手机蓝牙状态检查
                Map<String, String> blueStatusParams = new HashMap<>();
                blueStatusParams.put("event", "tincard_blue_status");
                blueStatusParams.put("success", "true");
                // isBlueEnable is queried separately for the result, the event and the log. If the
                // adapter changes state between these calls, they can disagree.
                blueStatusParams.put("message", "检查手机蓝牙打开状态：" + bleManager.isBlueEnable());
                TnLogManager.getInstance().addLog(blueStatusParams);
                TnLogUtil.debug("TinCardModule ", "isBlueEnable:" + bleManager.isBlueEnable());

            }
        } catch (Exception e) {
        }
    }

    /**
     * 请求蓝牙与位置权限，已全部授予时直接回调
     * Android 13+ 同时请求NearbyWifi权限
     */
    @UniJSMethod(uiThread = false)
    public void requestPermissionsOnly(UniJSCallback callback) {
        TnLogUtil.debug("TinCardModule ", "只请求权限");
        try {
            Context context = mUniSDKInstance.getContext();
            boolean bluetoothBlePermissionsGranted = false;
            boolean locationPermissionsGranted = false;

            // 检查蓝牙相关权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED
            ) {
                bluetoothBlePermissionsGranted = true;
                TnLogUtil.debug("TinCardModule ", "蓝牙权限已授权");
            }

            // 检查位置权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationPermissionsGranted = true;
                TnLogUtil.debug("TinCardModule ", "位置权限已授权");
            }

            // 判断是否所有权限都已授予
            if (bluetoothBlePermissionsGranted && locationPermissionsGranted) {
                TnLogUtil.debug("TinCardModule ", "所有权限已授予");
                sendPermissionCallback("requestPermissionsOnly", true, "所有权限已授予", callback);
                return;
            }

            // 请求所有权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionUtils.permission(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.NEARBY_WIFI_DEVICES,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                TnLogUtil.debug("TinCardModule ", "所有被请求的权限已授予");
                                // onGranted and onDenied each send exactly one result under the
                                // action "requestPermissionsOnly".
                                sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", callback);
                            }

                            @Override
                            public void onDenied() {
                                TnLogUtil.debug("TinCardModule ", "权限被拒绝");
                                sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", callback);
                            }
                        })
                        .request();
            } else {
                PermissionUtils.permission(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                TnLogUtil.debug("TinCardModule ", "所有被请求的权限已授予");
                                sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", callback);
                            }

                            @Override
                            public void onDenied() {
                                TnLogUtil.debug("TinCardModule ", "权限被拒绝");
                                sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", callback);
                            }
                        })
                        .request();
            }

        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "请求权限异常: " + e.getMessage());
            handleMethodException("请求权限", e, callback);
        }
    }

    /**
     * 开始扫描TinCard设备
     */
    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject jsonObject, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "开始扫描设备");
            // Every scan starts with a new, empty device list, so results from an earlier scan are
            // dropped.
            easyBleDevices = new ArrayList<>();
            // Without a manager no scan starts, yet the start-scan event below is still recorded
            // and no callback is sent.
            if (bleManager != null) {
                // The scan uses the name filter "TnCard". Results arrive through scanCallback
                // rather than through the JS callback given here.
                bleManager.scan("TnCard", scanCallback);
            }

            // 埋点：记录开始扫描事件
            Map<String, String> startScanParams = new HashMap<>();
            startScanParams.put("event", "tincard_start_scan_success");
            startScanParams.put("success", "true");
            startScanParams.put("message", "开始扫描附近TinCard设备");
            TnLogManager.getInstance().addLog(startScanParams);

        } catch (Exception e) {
            handleMethodException("开始扫描设备", e, callback);
        }
    }

    /**
     * 结束扫描设备
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject jsonObject, UniJSCallback callback) {

        try {
            TnLogUtil.debug("TinCardModule ", "结束扫描设备");
            // A stop-scan callback is sent only when the manager exists. Before init, the JS side
            // gets no reply.
            if (bleManager != null) {
                bleManager.stopScan();

                sendStandardCallback("stopScan", true, "停止扫描", null, callback);
                // 埋点：记录停止扫描事件
                Map<String, String> stopScanParams = new HashMap<>();
                stopScanParams.put("event", "tincard_stop_scan_success");
                stopScanParams.put("success", "true");
                stopScanParams.put("message", "停止扫描附近TinCard设备");
                TnLogManager.getInstance().addLog(stopScanParams);
            }
        } catch (Exception e) {
            handleMethodException("结束扫描设备", e, callback);
        }
    }


  @UniJSMethod(uiThread = true)
    public void setOffTime(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "设置闲时待机时长" + GsonUtils.toJson(options));
                    // The value is stored even when no device is connected, so a later call with a
                    // device applies the last value given. It starts at 3.
                    if (options != null && options.containsKey("offTime")) {
                        offTime = options.getInteger("offTime");
                    }
                    if (bleManager != null && currentDevice != null) {
                        // The stored offTime is sent to the device only when both the manager and
                        // a current device exist.
                        bleManager.setOffTime(currentDevice, offTime);
                    }
        } catch (Exception e) {
            handleMethodException("设置闲时待机时长", e, callback);
        }
    }

}
