package com.bradarex.tingnaoai.flutter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.TinCardFileData;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bridges Flutter method calls to the TinCard Bluetooth manager. Most device commands need both
 * bleManager and currentDevice to be set; when either is null they are skipped, silently for
 * methods that take no Result.
 */
public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private Context appContext;
    /**
     * 蓝牙设备管理器
     */
    private PelbeDexBleManager bleManager;
    /**
     * 权限请求结果回调
     */
    private MethodChannel.Result permissionResult;
    /**
     * 当前连接的设备信息
     */
    private PelbeDexBleDevice currentDevice;
    private List<PelbeDexBleDevice> easyBleDevices;

    /**
     * 录制暂停状态，true=暂停，false=恢复/未暂停
     */
    private boolean isPaused = false;
    /**
     * Idle standby duration passed to bleManager.setOffTime. It starts at 3 and is replaced by the
     * "offTime" argument.
     */
    private int offTime = 3;

    /**
     * 判断当前手机蓝牙打开状态
     *
     */
    public void isBlueEnable(final MethodChannel.Result result) {
        try {
            // Reports false when bleManager is null as well as when Bluetooth is off.
            final boolean isBlueEnable = bleManager != null && bleManager.isBlueEnable();
            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_blue_status");
            map.put("success", "true");
            map.put("message", "检查手机蓝牙打开状态：" + isBlueEnable);
            TnLogManager.getInstance().addLog(map);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", isBlueEnable);
            resultMap.put("message", "蓝牙是否打开");
            
            if (result != null) {
                result.success(resultMap);
            }
        } catch (Exception e) {
            if (result != null) {
                result.error("TINCARD_EXCEPTION", e.getMessage(), null);
            }
        }
    }

    /**
     * 仅请求权限不扫描设备
     * @param result Flutter结果回调
     */
    public void requestPermissionsOnly(final MethodChannel.Result result) {
        TnLogUtil.debug("FlutterTinCardBridge ", "只请求权限");
        try {
            // The Result is kept in a field so the asynchronous permission callbacks can reply.
            // Every path clears it after replying, so each call is answered once. A second call
            // before the first finishes replaces the stored Result.
            this.permissionResult = result;
            
            // 检查权限
            Context context = getAppContext();
            List<String> permissionsToCheck = new ArrayList<>();
            // Android 12+ 需要的蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Scan and connect permissions only exist from Android 12 (S), so they are added
                // only on that level and above.
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_SCAN);
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            // Android 13+ 需要的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // NEARBY_WIFI_DEVICES exists only from Android 13 (TIRAMISU).
                permissionsToCheck.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
            // 通用位置权限
            permissionsToCheck.add(Manifest.permission.ACCESS_FINE_LOCATION);
            // Both location permissions are requested on every Android version, in addition to any
            // version-specific ones.
            permissionsToCheck.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            boolean hasAllPermissions = true;
            for (String permission : permissionsToCheck) {
                // The loop stops at the first permission that is not granted. If any one is
                // missing, the whole list is requested again.
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "需申请权限=" + permissionsToCheck + "，已全部授予=" + hasAllPermissions);

            if (hasAllPermissions) {
                TnLogUtil.debug("FlutterTinCardBridge ", "所有权限已授予");
                sendPermissionCallback("requestPermissionsOnly", true, "所有权限已授予", permissionResult);
                permissionResult = null;
                return;
            }

            // 需要请求权限
            PermissionUtils.SimpleCallback permissionCallback = new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    TnLogUtil.debug("FlutterTinCardBridge ", "所有被请求的权限已授予");
                    sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", permissionResult);
                    permissionResult = null;
                }

                @Override
                public void onDenied() {
                    TnLogUtil.debug("FlutterTinCardBridge ", "权限被拒绝");
                    sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", permissionResult);
                    permissionResult = null;
                }
            };

            String[] permissions = permissionsToCheck.toArray(new String[0]);
            PermissionUtils.permission(permissions)
                    .callback(permissionCallback)
                    .request();
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "请求权限异常: " + e.getMessage());
            // The field is read before it is cleared, so the error goes to the Result stored at
            // the start of this call.
            handleMethodException("请求权限", e, permissionResult);
            permissionResult = null;
        }
    }

    /**
     * 开始扫描设备
     */
    public void startScan(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始扫描设备");
            // The device list is reset on every scan. connectToDevice can only match devices found
            // by the most recent scan.
            easyBleDevices = new ArrayList<>();
            if (bleManager != null) {
                // The scan is started with the name "TnCard". The log entry below is written even
                // when bleManager is null and no scan runs.
                bleManager.scan("TnCard", scanCallback);
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_start_scan_success");
            map.put("success", "true");
            map.put("message", "开始扫描附近TinCard设备");
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "开始扫描设备异常: " + e.getMessage());
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan(JSONObject arguments, MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "结束扫描设备");
            if (bleManager != null) {
                bleManager.stopScan();

                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_stop_scan_success");
                map.put("success", "true");
                map.put("message", "停止扫描附近TinCard设备");
                TnLogManager.getInstance().addLog(map);
            }
            sendStandardCallback("stopScan", true, "停止扫描", null, result);
        } catch (Exception e) {
            handleMethodException("结束扫描设备", e, result);
        }
    }

    /**
     * 设置闲时待机时长
     */
    public void setOffTime(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "设置闲时待机时长" + GsonUtils.toJson(arguments));
            // When "offTime" is absent, the previous value is kept. It starts at 3.
            if (arguments != null && arguments.containsKey("offTime")) {
                offTime = arguments.getInteger("offTime");
            }

            // The value is sent only while a device is connected. Otherwise it stays only in the
            // field.
            if (bleManager != null && currentDevice != null) {
                bleManager.setOffTime(currentDevice, offTime);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "设置闲时待机时长异常: " + e.getMessage());
        }
    }

    /**
     * 获取已下载到手机的文件列表
     */
    public void getDownloadedToDeviceFiles(MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始获取已下载文件列表");
            
            // 获取应用外部存储的download目录路径
            Context appContext = getAppContext();
            // This is the app-specific external "download" directory, which is created below if it
            // does not exist yet.
            String downloadPath = appContext.getExternalFilesDir("download").getAbsolutePath();
            
            // 检查目录是否存在，不存在则创建
            File downloadDir = new File(downloadPath);
            if (!downloadDir.exists()) {
                TnLogUtil.debug("FlutterTinCardBridge ", "下载目录不存在，尝试创建: " + downloadPath);
                boolean created = downloadDir.mkdirs();
                if (!created) {
                    // An error is reported with a null exception; only the message string
                    // describes the failure.
                    handleMethodException("下载目录不存在且创建失败", null, result);
                    return;
                }
            }
            
            // 检查是否有读取权限
            if (!downloadDir.canRead()) {
                handleMethodException("没有读取目录的权限", null, result);
                return;
            }

            // 收集已完整下载的文件路径
            Set<String> deviceFilePaths = new HashSet<>();
            // Only files whose path is recorded in the "tinCardDeleteFileList" preference count as
            // complete. Any other regular file in the download directory is deleted below, so
            // listing files has the side effect of removing unrecorded downloads.
            String tinCardDeleteFileListJSON = SPUtils.getInstance().getString("tinCardDeleteFileList");
            if (!TextUtils.isEmpty(tinCardDeleteFileListJSON)) {
                Map<String, TinCardFileData> tinCardDeleteFileList = GsonUtils.fromJson(
                        tinCardDeleteFileListJSON,
                        new TypeToken<Map<String, TinCardFileData>>() {}.getType()
                );
                if (tinCardDeleteFileList != null) {
                    for(TinCardFileData tinCardFileData : tinCardDeleteFileList.values()) {
                        if (tinCardFileData != null && !TextUtils.isEmpty(tinCardFileData.filePath)) {
                            deviceFilePaths.add(tinCardFileData.filePath);
                        }
                    }
                }
            }

            // 获取完整的文件列表和删除不完整的文件
            List<String> completeFileList = new ArrayList<>();
            List<String> deletedIncompleteFiles = new ArrayList<>();
            File[] files = downloadDir.listFiles();
            // An empty or unreadable listing still falls through and reports success with an empty
            // fileList.
            if (files != null && files.length > 0) {
                // 按修改时间降序排序
                Arrays.sort(files, (file1, file2) -> {
                    return Long.compare(file2.lastModified(), file1.lastModified());
                });
                
                for (File file : files) {
                    // Subdirectories are skipped. They are neither returned nor deleted.
                    if (file.isFile()) {
                        final String filePath = file.getAbsolutePath();
                        // 文件存在于记录中，完整
                        if (deviceFilePaths.contains(filePath)) {
                            completeFileList.add(filePath);
                        } else {
                            // Deletion is not reversible. A file missing from the recorded map,
                            // for example because the preference is empty or fails to parse into
                            // entries, is removed here.
                            boolean result1 = FileUtils.delete(file);
                            TnLogUtil.debug("FlutterTinCardBridge ", "删除未完整文件 " + (result1 ? "成功" : "失败") + ": " + filePath);
                            if (result1) {
                                deletedIncompleteFiles.add(filePath);
                            }
                        }
                    }
                }
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "下载完整的数据: " + GsonUtils.toJson(completeFileList) 
                      + "，已删除未完整文件: " + GsonUtils.toJson(deletedIncompleteFiles));
            // 返回完整的文件列表
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("fileList", completeFileList);
            resultData.put("message", "获取文件成功");
            resultData.put("success", true);

            // The scan and any deletions happen even when result is null. Only the reply is
            // skipped.
            if (result != null) {
                result.success(resultData);
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_get_device_file");
            map.put("success", "true");
            map.put("message", "获取已下载到手机的文件:" + GsonUtils.toJson(completeFileList));
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "获取下载文件列表失败: " + e.getMessage());
            handleMethodException("获取文件异常", e, result);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_get_device_file_fail");
            map.put("success", "false");
            map.put("message", e.getMessage());
            TnLogManager.getInstance().addLog(map);
        }
    }

    /**
     * 连接设备
     */
    public void connectToDevice(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "连接设备" + GsonUtils.toJson(arguments));
            String connectedDeviceMac = "";
            if (arguments != null && arguments.containsKey("connectedDeviceMac")) {
                connectedDeviceMac = arguments.getString("connectedDeviceMac");
            }
            // An empty MAC returns after a log line only. This method has no Result, so Flutter
            // gets no reply.
            if (TextUtils.isEmpty(connectedDeviceMac)) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "设备mac值不可为空");
                return;
            }
            // With no scan results, nothing is attempted and nothing is logged.
            if (easyBleDevices != null && !easyBleDevices.isEmpty()) {
                PelbeDexBleDevice bleDevice = null;
                for (PelbeDexBleDevice item : easyBleDevices) {
                    if (TextUtils.equals(connectedDeviceMac, item.getMac())) {
                        bleDevice = item;
                        break;
                    }
                }

                if (bleDevice != null && bleManager != null) {
                    bleManager.connect(bleDevice, connectCallback, bleCallback);
                }

                // The "start connect" event is logged even when no scanned device matched the MAC.
                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_start_connect");
                map.put("success", "true");
                map.put("message", "开始连接TinCard设备");
                TnLogManager.getInstance().addLog(map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "连接设备异常: " + e.getMessage());
        }
    }

    /**
     * 断开设备连接
     */
    public void disconnect(JSONObject arguments, MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "断开连接");
            // Success means the disconnect command was issued, not that the link is already
            // closed.
            if (bleManager != null && currentDevice != null) {
                bleManager.disconnect(currentDevice);
                sendStandardCallback("disconnect", true, "断开连接命令已发送", null, result);
            } else {
                sendStandardCallback("disconnect", false, "设备未连接或蓝牙管理器未初始化", null, result);
            }
        } catch (Exception e) {
            handleMethodException("断开连接", e, result);
        }
    }

    /**
     * Binds the connected device. Nothing happens, and no reply is sent, when no device is
     * connected.
     */
    public void boundDevice(JSONObject arguments) {
        try {
            if (bleManager != null && currentDevice != null) {
                bleManager.boundDevice(currentDevice, true);

                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_app_bound_device_success");
                map.put("success", "true");
                map.put("message", "绑定设备");
                TnLogManager.getInstance().addLog(map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "绑定设备异常: " + e.getMessage());
        }
    }

    /**
     * 解绑后清空flash
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void unboundDevice(JSONObject arguments, MethodChannel.Result result) {
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("unboundDevice", result)) {
                return;
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "开始解绑设备");

            // Both cleanup options default to true when no arguments are given.
            boolean cleanPara = true;
            boolean formatFlash = true;

            if (arguments != null) {
                cleanPara = arguments.getBoolean("cleanPara");
                formatFlash = arguments.getBoolean("formatFlash");
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_app_unbound_device_success");
            map.put("success", "true");
            map.put("message", "解绑设备");
            TnLogManager.getInstance().addLog(map);

            // The success event is logged before the command is sent. The reply only confirms the
            // command was issued.
            bleManager.unboundDevice(currentDevice, cleanPara, formatFlash);

            // 回调成功
            sendStandardCallback("unboundDevice", true, "设备解绑命令已发送", null, result);
        } catch (Exception e) {
            handleMethodException("设备解绑", e, result);
        }
    }

    /**
     * 暂停录制
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void pauseRecord(JSONObject arguments, MethodChannel.Result result) {
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("recordPause", result)) {
                // 记录异常日志
                sendLogIfAvailable("暂停录音失败：设备连接已断开", "RecordPause", true);
                return;
            }

            // Pausing only sets isPaused. The hardware keeps recording, and no command is sent to
            // the device.
            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_pause_record");
            map.put("success", "true");
            map.put("message", "软件暂停录音");
            TnLogManager.getInstance().addLog(map);

            // 1. 安卓端软件层进行暂停录制（不操作硬件）
            isPaused = true;

            // 2. 记录日志
            sendLogIfAvailable("录音已暂停（软件暂停），硬件继续录制", "RecordPause", false);

            // 3. 回调成功
            sendStandardCallback("recordPause", true, "录音已暂停（软件暂停）", null, result);

        } catch (Exception e) {
            handleMethodException("暂停录音", e, result);
        }
    }

    /**
     * 恢复录制
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void resumeRecord(JSONObject arguments, MethodChannel.Result result) {
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("recordResume", result)) {
                // 记录异常日志
                sendLogIfAvailable("恢复录音失败：设备连接已断开，需要重新连接设备", "RecordResume", true);
                // A failed resume also clears the recording state. A failed pause keeps it.
                cleanupRecordingState();
                return;
            }

            // Resuming only clears isPaused. The device itself is not told anything.
            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_resume_record");
            map.put("success", "true");
            map.put("message", "软件恢复录音");
            TnLogManager.getInstance().addLog(map);

            // 1. 安卓端软件层进行恢复录制（不操作硬件）
            isPaused = false;

            // 2. 记录日志
            sendLogIfAvailable("录音已恢复（软件恢复），硬件继续录制", "RecordResume", false);

            // 3. 回调成功
            sendStandardCallback("recordResume", true, "录音已恢复（软件恢复）", null, result);

        } catch (Exception e) {
            handleMethodException("恢复录音", e, result);
        }
    }

    /**
     * 设置蓝牙名称
     * @param arguments 蓝牙名称参数
     */
    public void setBleName(JSONObject arguments) {
        try {
            String bleName = "";
            if (arguments != null && arguments.containsKey("bleName")) {
                bleName = arguments.getString("bleName");
            }
            // An absent "bleName" is passed to the device as an empty string.
            TnLogUtil.debug("FlutterTinCardBridge ", "传入的Ble名称: " + bleName);
            if (bleManager != null && currentDevice != null) {
                bleManager.setBleName(currentDevice, bleName);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "setBleName异常: " + e.getMessage());
        }
    }

}
