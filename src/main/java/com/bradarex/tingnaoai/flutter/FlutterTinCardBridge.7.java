package com.bradarex.tingnaoai.flutter;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.TcRecordingLogHelper;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    public static int bufferSendCount;
    public static int heartbeatCount;
    public static int jsCallbackCount;
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    private String currentRecordingSessionId;
    private long lastHeartbeatTime;
    private String mp3OutputPath;
    private long recordingStartTime;
    private MethodChannel.Result startRecordResult;
    private CountDownTimer startRecordTimer;
    private CountDownTimer stopRecordTimer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean isRecording = false;
    private boolean isPaused = false;
    public int TNRecordingProgressReportInterval = 10;
    public int TNRecordingHeartbeatAbnormalThreshold = 15000;
    private int recordMode = 0;

    public void startRecord(JSONObject object, MethodChannel.Result startRecordResult) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始录音 - 参数: " + object.toString());
            this.startRecordResult = startRecordResult;
            sendLogIfAvailable("开始TinCard录音配置...", "RecordStart", false);
            initOpus(true, false);
            if (checkConnectionAndCallback("startRecord", null)) {
                bleManager.record(currentDevice, 1, recordMode);
                if (recordMode == 0) {
                    NoiseCancellation.processBegin();
                }
                File externalFilesDir = getAppContext().getExternalFilesDir(null);
                if (externalFilesDir != null && !externalFilesDir.exists()) {
                    externalFilesDir.mkdirs();
                }
                mp3OutputPath = new File(externalFilesDir, System.currentTimeMillis() + "_tincard.mp3")
                        .getAbsolutePath();
                // Reports a start failure when the onRecord callback has not arrived within 2 seconds
                (startRecordTimer = new CountDownTimer(2000L, 500L) {
                    @Override
                    public void onFinish() {
                        TnLogUtil.eDebug("FlutterTinCardBridge ",
                                "TinCard录音开始失败：onRecord回调超时");
                        FlutterTinCardBridge.this.sendLogIfAvailable("TinCard录音开始失败：onRecord回调超时",
                                "RecordStart", true);
                        FlutterTinCardBridge.this.mainHandler.post(() -> {
                            if (FlutterTinCardBridge.this.startRecordResult != null) {
                                FlutterTinCardBridge.this.startRecordResult.error("START_TIMEOUT",
                                        "TinCard录音开始失败：onRecord回调超时",
                                        null);
                                FlutterTinCardBridge.this.startRecordResult = null;
                            }
                        });
                        TcRecordingLogHelper.getInstance()
                                .logError(FlutterTinCardBridge.this.currentRecordingSessionId, "record_start_failed",
                                "TinCard录音开始失败：onRecord回调超时");
                        TcRecordingLogHelper.getInstance()
                                .logRecordingEnd(FlutterTinCardBridge.this.currentRecordingSessionId, false, 0, 0L, "",
                                FlutterTinCardBridge.heartbeatCount, FlutterTinCardBridge.bufferSendCount,
                                FlutterTinCardBridge.jsCallbackCount);
                        Map<String, Object> map = new HashMap<>();
                        map.put("event", "tincard_audio_realrecord_start_failure");
                        map.put("success", "false");
                        map.put("message", "真实TinCard录音开始失败");
                        TcRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(FlutterTinCardBridge.this.currentRecordingSessionId,
                                "tincard_audio_realrecord_start_failure",
                                "真实TinCard录音开始失败，onRecord回调超时",
                                map);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {}
                }).start();
            } else {
                mainHandler.post(() -> {
                    MethodChannel.Result pendingResult = this.startRecordResult;
                    if (pendingResult != null) {
                        pendingResult.error("NOT_CONNECTED",
                                "设备未连接或蓝牙管理器未初始化",
                                null);
                        this.startRecordResult = null;
                    }
                });
            }
        } catch (Exception e) {
            handleMethodException("开始录音", e, this.startRecordResult);
            this.startRecordResult = null;
        }
    }

    public void stopRecord(JSONObject object, MethodChannel.Result result) {
        try {
            PelbeDexBleManager bleManager = this.bleManager;
            if (bleManager != null) {
                PelbeDexBleDevice currentDevice = this.currentDevice;
                if (currentDevice != null && bleManager.isConnected(currentDevice)) {
                    TnLogUtil.debug("FlutterTinCardBridge ",
                            new StringBuilder("停止录音 - 参数: ")
                            .append(object != null ? object.toString() : "null").toString());
                    sendLogIfAvailable("结束TinCard录音配置...", "RecordStop", false);
                    if (this.bleManager != null && this.currentDevice != null) {
                        TnLogUtil.debug("FlutterTinCardBridge ", "发送停止录音命令");
                        this.bleManager.record(this.currentDevice, 0, recordMode);
                        if (recordMode == 0) {
                            NoiseCancellation.processEnd();
                        }
                        // Logs a stop failure when the stop is not confirmed within 2 seconds
                        (stopRecordTimer = new CountDownTimer(2000L, 500L) {
                            @Override
                            public void onFinish() {
                                TcRecordingLogHelper.getInstance()
                                        .logError(FlutterTinCardBridge.this.currentRecordingSessionId,
                                        "record_stop_failed", "结束TinCard录音操作超时");
                                TcRecordingLogHelper.getInstance()
                                        .logRecordingEnd(FlutterTinCardBridge.this.currentRecordingSessionId, false, 0,
                                        0L, "", FlutterTinCardBridge.heartbeatCount,
                                        FlutterTinCardBridge.bufferSendCount, FlutterTinCardBridge.jsCallbackCount);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {}
                        }).start();
                        sendStandardCallback("recordStop", true,
                                "停止录音命令已发送", null, result);
                        return;
                    }
                    cleanupRecordingState();
                    sendStandardCallback("recordStop", true,
                            "录音已停止（设备未连接，已清理状态）",
                            null, result);
                    return;
                }
            }
            TnLogUtil.debug("FlutterTinCardBridge ",
                    "停止录音时发现设备已断开连接");
            cleanupRecordingState();
            sendLogIfAvailable("录音已停止（设备连接已断开，已清理状态）",
                    "RecordStop", false);
            sendStandardCallback("recordStop", true,
                    "录音已停止（设备连接已断开，已清理状态）",
                    null, result);
            return;
        } catch (Exception e) {
            handleMethodException("停止录音", e, result);
        }
    }

    public void handleJsCall(JSONObject object, MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ",
                    "handleJsCall: PCM 走 EventChannel，事件走 invokeFlutterMethod，无需长连接");
            Map<String, Object> map = new HashMap<>();
            map.put("event", "tincard_audio_createjscall_complete");
            map.put("success", "true");
            map.put("message", "handleJsCall已迁移至新桥架构");
            TcRecordingLogHelper.getInstance()
                    .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_createjscall_complete",
                    "handleJsCall新桥架构",
                    map);
            if (result != null) {
                result.success(null);
            }
        } catch (Exception e) {
            if (result != null) {
                result.success(null);
            }
        }
    }

    public void handleRecordAlive(JSONObject object, MethodChannel.Result result) {
        try {
            if (isRecording) {
                TnLogUtil.debug("FlutterTinCardBridge ", "处理录音心跳");
                heartbeatCount++;
                resetRecordAliveTimer();
                sendLogIfAvailable("TinCard录音心跳正常", "RecordAlive", false);
                if (heartbeatCount % TNRecordingProgressReportInterval == 0) {
                    long recordingElapsed = System.currentTimeMillis() - recordingStartTime;
                    TcRecordingLogHelper.getInstance()
                            .logRecordingProgress(currentRecordingSessionId, bufferSendCount, heartbeatCount,
                            jsCallbackCount, (int) recordingElapsed);
                }
                long currentTimeMillis = System.currentTimeMillis();
                long lastHeartbeatTime = this.lastHeartbeatTime;
                long timeSinceLast = currentTimeMillis - lastHeartbeatTime;
                if (timeSinceLast > TNRecordingHeartbeatAbnormalThreshold && lastHeartbeatTime > 0L) {
                    HashMap map = new HashMap();
                    map.put("event", "tincard_audio_recordalive_exception");
                    map.put("message", "TinCard心跳间隔异常 (" + timeSinceLast + ")");
                    map.put("success", "false");
                    map.put("heartbeat_count", heartbeatCount);
                    map.put("time_since_last", timeSinceLast);
                    map.put("exception_type", "heartbeat_interval_abnormal");
                    TnLogUtil.debug("FlutterTinCardBridge ",
                            "心跳间隔异常 " + timeSinceLast);
                    TcRecordingLogHelper.getInstance()
                            .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                            "TinCard心跳间隔异常 (" + timeSinceLast + ")",
                            map);
                    sendLogIfAvailable("TinCard心跳间隔异常 (" + timeSinceLast + ")", "HeartbeatWarning", true);
                }
                this.lastHeartbeatTime = currentTimeMillis;
                HashMap map = new HashMap();
                map.put("isPaused", isPaused);
                map.put("heartbeatCount", heartbeatCount);
                sendStandardCallback("recordAlive", true,
                        isPaused ? "Heart beat received (paused)" : "Heart beat received", map, result);
            } else {
                TnLogUtil.debug("FlutterTinCardBridge ",
                        "收到心跳但录音未在进行中");
                sendStandardCallback("recordAlive", false, "Recording is not active", null, result);
                HashMap map = new HashMap();
                map.put("event", "tincard_audio_recordalive_exception");
                map.put("success", "true");
                map.put("message", "收到心跳但TinCard录音未在进行中");
                TcRecordingLogHelper.getInstance()
                        .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                        "收到心跳但TinCard录音未在进行中",
                        map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ",
                    "处理心跳请求异常: " + e.getMessage());
        }
    }

    public void handleDeleteFile(JSONObject object, MethodChannel.Result result) {
        Exception e;
        outerBlock: {
            innerBlock: {
                String resolvedPath;
                try {
                    TnLogUtil.debug("FlutterTinCardBridge ", "删除文件 -:" + GsonUtils.toJson(object));
                    String path = object.getString("path");
                    int isDirValue = object.getIntValue("isDir");
                    int wantDir = 1;
                    if (isDirValue != 1) {
                        wantDir = 0;
                    }
                    if (TextUtils.isEmpty(path)) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ",
                                "删除文件失败：路径参数为空");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("message", "TinCard删除文件失败,路径为空");
                        map.put("event", "tincard_audio_deletefile_path_failure");
                        TcRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_path_failure",
                                "TinCard删除文件失败,路径为空",
                                map);
                        if (result != null) {
                            result.error("INVALID_PATH", "TinCard路径参数不能为空",
                                    null);
                        }
                        return;
                    }
                    resolvedPath = resolveFilePath(path);
                    File file = new File(resolvedPath);
                    if (!file.exists()) {
                        TnLogUtil.debug("FlutterTinCardBridge ",
                                "\ufe0f 文件不存在，跳过删除");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("file_path", resolvedPath);
                        map.put("message", "TinCard文件不存在，跳过删除:");
                        map.put("event", "tincard_audio_deletefile_notexist");
                        TcRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_notexist",
                                "TinCard文件不存在，跳过删除",
                                map);
                        HashMap map2 = new HashMap();
                        map2.put("action", "deleteFile");
                        map2.put("status", "success");
                        map2.put("message", "TinCard文件不存在");
                        if (result != null) {
                            result.success(map2);
                        }
                        return;
                    }
                    if (!file.isDirectory() || wantDir != 0) {
                        if (FileUtils.delete(file)) {
                            TnLogUtil.debug("FlutterTinCardBridge ", "\ufe0f 删除文件成功");
                            HashMap map = new HashMap();
                            map.put("success", "true");
                            map.put("message", "TinCard文件删除成功");
                            map.put("event", "tincard_audio_deletefile_success");
                            map.put("file_path", resolvedPath);
                            TcRecordingLogHelper.getInstance()
                                    .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_success",
                                    "TinCard文件删除成功",
                                    map);
                            HashMap map2 = new HashMap();
                            map2.put("action", "deleteFile");
                            map2.put("status", "success");
                            map2.put("message", "TinCard文件删除成功");
                            if (result != null) {
                                result.success(map2);
                            }
                            return;
                        }
                        TnLogUtil.debug("FlutterTinCardBridge ", "\ufe0f 文件删除失败");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("message", "TinCard文件删除失败");
                        map.put("event", "tincard_audio_deletefile_failure");
                        map.put("file_path", resolvedPath);
                        TcRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_failure",
                                "TinCard文件删除失败",
                                map);
                        if (result != null) {
                            result.error("DELETE_FAILED", "TinCard文件删除失败", null);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    e = ex;
                    break innerBlock;
                }
                // The target is a directory but isDir was not set
                HashMap map;
                try {
                    TnLogUtil.eDebug("FlutterTinCardBridge ",
                            "删除文件失败：路径参数为目录，但 isDir 参数为 false");
                    map = new HashMap();
                    map.put("success", "false");
                    map.put("message",
                            "TinCard删除失败，目标是目录但未指定isDir参数");
                } catch (Exception ex) {
                    e = ex;
                    break outerBlock;
                }
                try {
                    map.put("event", "tincard_audio_deletefile_dir_error");
                    map.put("file_path", resolvedPath);
                    TcRecordingLogHelper.getInstance()
                            .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            "TinCard删除失败，目标是目录但未指定isDir参数",
                            map);
                    if (result != null) {
                        result.error("IS_DIRECTORY",
                                "TinCard删除失败，目标是目录但未指定isDir参数", null);
                    }
                    return;
                } catch (Exception ex) {
                    e = ex;
                }
            }
        }
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", "false");
        map.put("message", e.getMessage());
        map.put("event", "tincard_audio_deletefile_failure");
        TcRecordingLogHelper.getInstance()
                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                "TinCard删除失败，目标是目录但未指定isDir参数", map);
        sendLogToJS(e.getMessage(), "DeleteFile");
        if (result != null) {
            result.error("EXCEPTION", e.getMessage(), null);
        }
    }
}
