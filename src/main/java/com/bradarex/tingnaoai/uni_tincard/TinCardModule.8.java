package com.bradarex.tingnaoai.uni_tincard;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class TinCardModule extends UniModule {
    // Callbacks
    private UniJSCallback jsCallbackHandler;
    private UniJSCallback startRecordCallBack;

    // Recording state flags and parameters
    private boolean isRecording = false;
    private boolean isPaused = false;

    private int recordMode = 0; // 0: run the noise cancellation algorithm

    // TinCard
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;

    private String mp3OutputPath;

    // Timers
    private CountDownTimer startRecordTimer;   // start-recording timeout
    private CountDownTimer stopRecordTimer;    // stop-recording timeout
    private long lastHeartbeatTime; // time of the previous heartbeat
    private long recordingStartTime; // recording start time

    // Progress is reported every this many heartbeats
    public int TNRecordingProgressReportInterval = 10;

    // Heartbeat interval threshold (milliseconds)
    public int TNRecordingHeartbeatAbnormalThreshold = 15000; // more than 15 seconds counts as abnormal

    // Logging counters
    public static int bufferSendCount = 0;           // buffers sent
    public static int heartbeatCount = 0;            // heartbeats received
    public static int jsCallbackCount = 0;           // JS callbacks made
    private String currentRecordingSessionId;

    // Start recording
    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject options, UniJSCallback startRecordCallBack, UniJSCallback onError) {
        try {
            TnLogUtil.debug("TinCardModule ", "\u5f00\u59cb\u5f55\u97f3 - \u53c2\u6570: " + options.toString());

            // Keep the startRecord JS callback
            if (startRecordCallBack != null) {
                this.startRecordCallBack = startRecordCallBack;
            }

            String logMessage = "\u5f00\u59cbTinCard\u5f55\u97f3\u914d\u7f6e...";
            sendLogIfAvailable(logMessage, "RecordStart", false);

            // Initialize Opus
            initOpus(true, false);

            // Check device connection and module initialization
            if (checkConnectionAndCallback("startRecord", startRecordCallBack)) {
                bleManager.record(currentDevice, 1, recordMode);  // 1: start recording

                // With noise cancellation enabled, begin a new processing run
                if (recordMode == 0) {
                    NoiseCancellation.processBegin();
                }

                // Create the output directory
                File outputDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
                if (outputDir != null && !outputDir.exists()) {
                    outputDir.mkdirs();
                }

                // Set the output file path
                String timestamp = String.valueOf(System.currentTimeMillis());
                mp3OutputPath = new File(outputDir, timestamp + "_tincard.mp3").getAbsolutePath();

                // Start-recording timeout timer
                startRecordTimer = new CountDownTimer(2000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Timed out, the device did not respond
                        if (onError != null) {
                            onError.invokeAndKeepAlive("TinCard\u5f00\u59cb\u5f55\u97f3\u8d85\u65f6\uff0c\u8bbe\u5907\u53ef\u80fd\u672a\u54cd\u5e94");
                        }
                        String error = "TinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25\uff1aonRecord\u56de\u8c03\u8d85\u65f6";
                        TnLogUtil.eDebug("TinCardModule ", error);
                        if (jsCallbackHandler != null) {
                            sendLogToJS(error, "RecordStart", true, jsCallbackHandler);
                        }

                        // Log the start failure
                        TcRecordingLogHelper.getInstance().logError(currentRecordingSessionId,
                                "record_start_failed", error);

                        // Log the end of the recording session
                        TcRecordingLogHelper.getInstance().logRecordingEnd(
                                currentRecordingSessionId,
                                false,
                                0,
                                0L,
                                "",
                                heartbeatCount,
                                bufferSendCount,
                                jsCallbackCount
                        );

                        Map<String, Object> logData = new HashMap<>();
                        logData.put("event", "tincard_audio_realrecord_start_failure");
                        logData.put("success", "false");
                        logData.put("message", "\u771f\u5b9eTinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25");

                        TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_realrecord_start_failure",
                                "\u771f\u5b9eTinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25\uff0conRecord\u56de\u8c03\u8d85\u65f6", logData);

                    }
                }.start();
            } else {
                if (onError != null) {
                    onError.invokeAndKeepAlive("\u8bbe\u5907\u672a\u8fde\u63a5\u6216\u84dd\u7259\u7ba1\u7406\u5668\u672a\u521d\u59cb\u5316");
                }
            }

        } catch (Exception e) {
            handleMethodException("\u5f00\u59cb\u5f55\u97f3", e, startRecordCallBack);
        }
    }

    // Stop recording
    @UniJSMethod(uiThread = true)
    public void stopRecord(JSONObject options, UniJSCallback onError) {
        try {
            // Check whether the device is still connected
            if (!bleManager.isConnected(currentDevice)) {
                TnLogUtil.debug("TinCardModule ", "\u505c\u6b62\u5f55\u97f3\u65f6\u53d1\u73b0\u8bbe\u5907\u5df2\u65ad\u5f00\u8fde\u63a5");

                // Device is disconnected, only clean up local state
                cleanupRecordingState();

                String logMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendLogIfAvailable(logMessage, "RecordStop", false);

                String successMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendStandardCallback("recordStop", true, successMessage, null, onError);
                return;
            }
            TnLogUtil.debug("TinCardModule ", "\u505c\u6b62\u5f55\u97f3 - \u53c2\u6570: " + options.toString());

            String logMessage = "\u7ed3\u675fTinCard\u5f55\u97f3\u914d\u7f6e...";
            sendLogIfAvailable(logMessage, "RecordStop", false);

            // Check basic state
            if (bleManager == null || currentDevice == null) {
                // Not connected, only clean up state
                cleanupRecordingState();

                String successMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u672a\u8fde\u63a5\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendStandardCallback("recordStop", true, successMessage, null, onError);
                return;
            }

            // Connected, send the stop command
            TnLogUtil.debug("TinCardModule ", "\u53d1\u9001\u505c\u6b62\u5f55\u97f3\u547d\u4ee4");
            bleManager.record(currentDevice, 0, recordMode);  // 0: stop recording

            // With noise cancellation enabled, end the processing run
            if (recordMode == 0) {
                NoiseCancellation.processEnd();
            }

            // Stop-recording timeout timer
            stopRecordTimer = new CountDownTimer(2000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    String error = "\u7ed3\u675fTinCard\u5f55\u97f3\u64cd\u4f5c\u8d85\u65f6";

                    // Log the stop failure
                    TcRecordingLogHelper.getInstance().logError(currentRecordingSessionId,
                            "record_stop_failed", error);

                    // Log the end of the session even though stopping failed
                    TcRecordingLogHelper.getInstance().logRecordingEnd(
                            currentRecordingSessionId,
                            false,
                            0,
                            0L,
                            "",
                            heartbeatCount,
                            bufferSendCount,
                            jsCallbackCount
                    );
                }
            }.start();

            String successMessage = "\u505c\u6b62\u5f55\u97f3\u547d\u4ee4\u5df2\u53d1\u9001";
            sendStandardCallback("recordStop", true, successMessage, null, onError);

        } catch (Exception e) {
            handleMethodException("\u505c\u6b62\u5f55\u97f3", e, onError);
        }
    }

    @UniJSMethod(uiThread = true)
    public void handleJsCall(JSONObject options, UniJSCallback onNoop) {
        if (onNoop != null) {
            try {
                // Keep a long-lived JS callback
                jsCallbackHandler = onNoop;

                String message = "TinCard plugin initialized successfully";
                sendLogToJS(message, "TNRecord", false, onNoop);

                // Send a no-op after a 100 ms delay
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(() -> {
                    sendNoopToJS(onNoop);
                }, 100);

                Map<String, Object> logData = new HashMap<>();
                logData.put("event", "tincard_audio_createjscall_complete");
                logData.put("success", "true");
                logData.put("message", "\u5efa\u7acbTinCard\u957f\u8fde\u63a5\u56de\u8c03\u5b8c\u6210");
                TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_createjscall_complete",
                        "\u5efa\u7acbTinCard\u957f\u8fde\u63a5\u56de\u8c03\u5b8c\u6210", logData);

            } catch (Exception e) {
                // Errors are ignored
            }
        }
    }

    // Handles the recording heartbeat
    @UniJSMethod(uiThread = true)
    public void handleRecordAlive(JSONObject options, UniJSCallback onSuccess) {
        try {
            if (isRecording) {
                TnLogUtil.debug("TinCardModule ", "\u5904\u7406\u5f55\u97f3\u5fc3\u8df3");

                // Count the heartbeat
                heartbeatCount++;

                // Reset the heartbeat timeout timer
                resetRecordAliveTimer();

                String heartbeatMessage = "TinCard\u5f55\u97f3\u5fc3\u8df3\u6b63\u5e38";
                sendLogIfAvailable(heartbeatMessage, "RecordAlive", false);

                // Report recording progress every TNRecordingProgressReportInterval heartbeats
                if (heartbeatCount % TNRecordingProgressReportInterval == 0) {
                    long currentTime = System.currentTimeMillis();
                    long totalDuration = currentTime - recordingStartTime;

                    TcRecordingLogHelper.getInstance().logRecordingProgress(currentRecordingSessionId, bufferSendCount, heartbeatCount, jsCallbackCount, (int) totalDuration);
                }

                // Interval since the previous heartbeat
                long currentTime = System.currentTimeMillis();
                long interval = currentTime - lastHeartbeatTime;

                // Log an abnormal interval
                if (interval > TNRecordingHeartbeatAbnormalThreshold && lastHeartbeatTime > 0) {
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("event", "tincard_audio_recordalive_exception");
                    logData.put("message", "TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")");
                    logData.put("success", "false");
                    logData.put("heartbeat_count", heartbeatCount);
                    logData.put("time_since_last", interval);
                    logData.put("exception_type", "heartbeat_interval_abnormal");

                    TnLogUtil.debug("TinCardModule ", "\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 " + interval);
                    TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                            "TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")", logData);
                    sendLogIfAvailable("TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")", "HeartbeatWarning", true);
                }

                lastHeartbeatTime = currentTime;

                // Confirm the heartbeat
                if (onSuccess != null) {
                    JSONObject result = new JSONObject();
                    result.put("isPaused", isPaused);
                    result.put("heartbeatCount", heartbeatCount);

                    String message = isPaused ? "Heart beat received (paused)" : "Heart beat received";
                    sendStandardCallback("recordAlive", true, message, result, onSuccess);
                }
            } else {
                TnLogUtil.debug("TinCardModule ", "\u6536\u5230\u5fc3\u8df3\u4f46\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d");
                // Recording is not active, report an error
                sendStandardCallback("recordAlive", false, "Recording is not active", null, onSuccess);
                Map<String, Object> logData = new HashMap<>();
                logData.put("event", "tincard_audio_recordalive_exception");
                logData.put("success", "true");
                logData.put("message", "\u6536\u5230\u5fc3\u8df3\u4f46TinCard\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d");
                TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                        "\u6536\u5230\u5fc3\u8df3\u4f46TinCard\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d", logData);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "\u5904\u7406\u5fc3\u8df3\u8bf7\u6c42\u5f02\u5e38: " + e.getMessage());
        }
    }

    // Deletes a file or directory
    @UniJSMethod(uiThread = true)
    public void handleDeleteFile(JSONObject options,UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "\u5220\u9664\u6587\u4ef6 -:"+ GsonUtils.toJson(options));
            String path = options.getString("path");
            boolean isDir = options.getIntValue("isDir") == 1;

            if (TextUtils.isEmpty(path)) {
                TnLogUtil.eDebug("TinCardModule ", "\u5220\u9664\u6587\u4ef6\u5931\u8d25\uff1a\u8def\u5f84\u53c2\u6570\u4e3a\u7a7a");

                String errorMsg = "TinCard\u5220\u9664\u6587\u4ef6\u5931\u8d25,\u8def\u5f84\u4e3a\u7a7a";
                Map<String, Object> logData = new HashMap<>();
                logData.put("success", "false");
                logData.put("message", errorMsg);
                logData.put("event", "tincard_audio_deletefile_path_failure");

                TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_path_failure",
                        errorMsg, logData);

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "error");
                    result.put("message", "TinCard\u8def\u5f84\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            String filePath = resolveFilePath(path);

            // Delete the file or directory
            File fileToDelete = new File(filePath);
            FileUtils.isFileExists(fileToDelete);
            if (fileToDelete.exists()) {
                // A directory is only deleted when isDir is set
                if (fileToDelete.isDirectory() && !isDir) {
                    TnLogUtil.eDebug("TinCardModule ", "\u5220\u9664\u6587\u4ef6\u5931\u8d25\uff1a\u8def\u5f84\u53c2\u6570\u4e3a\u76ee\u5f55\uff0c\u4f46 isDir \u53c2\u6570\u4e3a false");
                    String errorMsg = "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "false");
                    logData.put("message", errorMsg);
                    logData.put("event", "tincard_audio_deletefile_dir_error");
                    logData.put("file_path", filePath);

                    TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            errorMsg, logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "error");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                    return;
                }

                boolean deleted = FileUtils.delete(fileToDelete);
                if (deleted) {
                    TnLogUtil.debug("TinCardModule ", "\ufe0f \u5220\u9664\u6587\u4ef6\u6210\u529f");

                    String successMsg = "TinCard\u6587\u4ef6\u5220\u9664\u6210\u529f";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "true");
                    logData.put("message", successMsg);
                    logData.put("event", "tincard_audio_deletefile_success");
                    logData.put("file_path", filePath);

                    TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_success",
                            successMsg, logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(successMsg, "DeleteFile", false, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "success");
                        result.put("message", successMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                } else {
                    TnLogUtil.debug("TinCardModule ", "\ufe0f \u6587\u4ef6\u5220\u9664\u5931\u8d25");

                    String errorMsg = "TinCard\u6587\u4ef6\u5220\u9664\u5931\u8d25";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "false");
                    logData.put("message", errorMsg);
                    logData.put("event", "tincard_audio_deletefile_failure");
                    logData.put("file_path", filePath);

                    TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570", logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "error");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                }
            } else {
                TnLogUtil.debug("TinCardModule ", "\ufe0f \u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664");

                String notExistMsg = "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664:";
                Map<String, Object> logData = new HashMap<>();
                logData.put("success", "false");
                logData.put("file_path", filePath);
                logData.put("message", notExistMsg);
                logData.put("event", "tincard_audio_deletefile_notexist");

                TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_notexist",
                        "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664", logData);

                if (jsCallbackHandler != null) {
                    sendLogToJS("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664", "DeleteFile", false, jsCallbackHandler);
                }

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "success");
                    result.put("message", "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728");
                    callback.invokeAndKeepAlive(result);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();

            Map<String, Object> logData = new HashMap<>();
            logData.put("success", "false");
            logData.put("message", errorMsg);
            logData.put("event", "tincard_audio_deletefile_failure");

            TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                    "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570", logData);

            if (jsCallbackHandler != null) {
                sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
            }

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("action", "deleteFile");
                result.put("status", "error");
                result.put("message", e.getMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }

}
