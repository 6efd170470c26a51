package com.bradarex.tingnaoai.flutter;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.pelbedex.audio.Constants;
import com.pelbedex.audio.Opus;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.TcRecordingLogHelper;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * Per-frame size handed to Opus.decode for every frame in onStream, so all decoded PCM frames
     * share one length.
     */
    private static final int FRAME_SIZE = Constants.FrameSize._320.value;
    /**
     * Static counters shared by every instance; onRecord resets them to zero each time a recording
     * session really starts, and they are written to the session end log.
     */
    public static int heartbeatCount;
    public static int bufferSendCount;
    public static int jsCallbackCount;

    // 录音相关变量
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    /**
     * Bound to the main looper so the pending MethodChannel result is replied to on the main
     * thread, whatever thread the BLE SDK calls back on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only once the device confirms recording started; the stop path checks it to decide
     * whether the keep-alive service has to be stopped.
     */
    private boolean isRecording = false;
    /**
     * Pending reply for a start request; cleared before it is answered so Flutter receives at most
     * one reply per request.
     */
    private MethodChannel.Result startRecordResult;
    private String mp3OutputPath;

    /**
     * A non-null timer marks a start request as pending; onRecord only treats id == 1 as a real
     * start while it is set.
     */
    private CountDownTimer startRecordTimer;
    /**
     * A non-null timer marks a stop request as pending; onRecord only runs the stop path for id ==
     * 0 while it is set.
     */
    private CountDownTimer stopRecordTimer;
    
    // 流帧统计：回调确实在调用才会增长
    private final AtomicLong onStreamFrameCount = new AtomicLong(0);

    /**
     * Assigned when recording really starts; the stop path writes the end log only if it is
     * non-empty.
     */
    private String currentRecordingSessionId = null;
    private long recordingStartTime = 0;
    private String currentRecordFilePath = null;

    // 设备信息
    private String hardwareVersion;
    private String softwareVersion;
    private String mAuthSN;
    private String mBleMac;
    private String mBleName;
    private String mLabelSN;
    private String mWifiMac;
    private int mProtocolVersion;
    /**
     * 0 routes decoded PCM through NoiseCancellation before processPCMBuffer; any other value
     * passes the raw PCM on. Updated by onSwitch.
     */
    private int recordMode = 0;
    private int offTime = 3;
    private int batteryLevel = 0;
    private long freeStorage = 0L;
    private long totalStorage = 0L;
    /**
     * Start of the window in which onSwitch suppresses its mode-switch event; onBlePrepared sets
     * it, so the reply to its own querySwitch is not reported as a user switch.
     */
    private long lastSwitchTime = 0L;

    // BLE 回调
    private final PelbeDexBleCallback bleCallback = new PelbeDexBleCallback() {
        @Override
        public void onBlePrepared() {
            try {
                // The device can be released before this callback arrives; without this check
                // every query below would be sent for a null device.
                if (bleManager == null || currentDevice == null) {
                    return;
                }
                lastSwitchTime = System.currentTimeMillis();
                TnLogUtil.debug("FlutterTinCardBridge ", "设备已准备完毕:" + currentDevice.getMac());

                // Capability-gated queries are only sent when the device reports the ability; the
                // unconditional queries after them go to every device.
                if (hasAbility(23)) {
                    bleManager.readDeviceInfo(currentDevice);

                }
                if (hasAbility(26)) {
                    bleManager.queryCall(currentDevice);
                    bleManager.queryEdr(currentDevice);
                }

                mBleName = currentDevice.getName();
                mProtocolVersion = currentDevice.getProtocolVersion();
                bleManager.queryBattery(currentDevice);
                bleManager.queryVersion(currentDevice);
                bleManager.queryDeviceStorage(currentDevice);
                bleManager.queryAuthSN(currentDevice);
                bleManager.queryOffTime(currentDevice);
                // The files callback is registered before querySwitch, so file events are already
                // handled when the device answers later queries.
                bleManager.setFilesCallback(currentDevice, mFilesCallback);
                bleManager.querySwitch(currentDevice);

            } catch (Exception e) {
            }
        }

        @Override
        public void onBleFailed(ErrorType errorType) {
            // MTU and NOTIFY failures are dropped silently; SDK, NOISE_CANCELLATION and APP_KEY
            // are reported to Flutter; anything else is only written to the debug log.
            switch (errorType) {
                case MTU:
                    break;
                case NOTIFY:
                    break;
                case SDK: {
                    Map<String, Object> params = new HashMap<>();
                    // "success" is true even for failure events; Flutter tells the failure apart
                    // by the event name and errorType.
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "硬件SDK激活失败");
                    fireGlobalEventCallback("onBleFailed", params);
                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_sdk");
                    // The log system takes "success" as a string, unlike the boolean sent to
                    // Flutter.
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：SDK");
                    TnLogManager.getInstance().addLog(logParams);

                    break;
                }

                case NOISE_CANCELLATION: {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "算法功能异常");
                    fireGlobalEventCallback("onBleFailed", params);

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_noise_cancellation");
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：NOISE_CANCELLATION");
                    TnLogManager.getInstance().addLog(logParams);

                    break;
                }

                case APP_KEY: {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "AppKey验证失败");
                    fireGlobalEventCallback("onBleFailed", params);

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_app_key");
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：APP_KEY");
                    TnLogManager.getInstance().addLog(logParams);
                    break;
                }

                default:
                    TnLogUtil.debug("FlutterTinCardBridge ", "硬件异常：" + errorType.toString());
                    break;
            }
        }


        @Override
        public void onFactory(boolean status) {
            TnLogUtil.debug("FlutterTinCardBridge ", "恢复出厂设置：" + status);

        }

        @Override
        public void onFormatStorage(boolean status, long freeStorage, long totalStorage) {
            TnLogUtil.debug("FlutterTinCardBridge ", "格式化存储空间：" + status + "，剩余：" + freeStorage + "，总大小：" + totalStorage);

            try {
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);
                params.put("freeSpace", freeStorage);
                params.put("totalSpace", totalStorage);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "格式化设备");
                extraParams.put("data", params);
                fireGlobalEventCallback("onFormatStorage", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_format_device" + (status ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard格式化操作：" + (status ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onStream(byte[] JAudioFrameBase64, int frameLen, int frameCount) {
            // Counted before any decoding, so the count grows on every call, even when every frame
            // in it later fails to decode.
            onStreamFrameCount.incrementAndGet();

            // 音频数据处理
            try {
                // Integer division: the buffer holds whole frames of frameLen bytes. For example
                // frameCount 240 and frameLen 80 give 3 frames; a remainder of less than one frame
                // is not decoded. A frameLen of 0 throws here and is caught by the outer handler.
                int itemCount = frameCount / frameLen;
                for (int i = 0; i < itemCount; i++) {
                    // Frame i covers bytes [i * frameLen, (i + 1) * frameLen); the 2nd frame with
                    // frameLen 80 is bytes 80 to 159.
                    byte[] curFrame = Arrays.copyOfRange(JAudioFrameBase64, i * frameLen, (i + 1) * frameLen);

                    if (curFrame.length == 0) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ", "帧数据为空或长度为0: i=" + i);
                        continue;
                    }

                    // A failure is caught per frame, so one corrupt frame skips only itself and
                    // the rest of the buffer is still decoded.
                    try {
                        // OPUS解码
                        byte[] pcmBuf = Opus.decode(curFrame, FRAME_SIZE);
                        if (pcmBuf == null) {
                            TnLogUtil.eDebug("FlutterTinCardBridge ", "Opus.decode返回null, i=" + i + ", frameLen=" + curFrame.length);
                            continue;
                        }
                        if (recordMode == 0) {
                            // Noise cancellation may return null, and that frame is then dropped
                            // instead of being sent raw.
                            byte[] buffer = NoiseCancellation.processData(pcmBuf);
                            if (buffer != null) {
                                processPCMBuffer(buffer);
                            }
                        } else {
                            processPCMBuffer(pcmBuf);
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ", "OPUS解码失败: " + e.getMessage());
                        continue;
                    }
                }

            } catch (Exception e) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "音频数据处理失败" + e.getMessage());
            }

        }

        @Override
        public void onUpdateBattery(int status, int isOnline, int value) {
            // 更新电量
            TnLogUtil.debug("FlutterTinCardBridge ", "更新电量: " + status + " " + isOnline + " " + value);

            // 更新电量值
            batteryLevel = value;

        }

        @Override
        public void onBound(boolean status, boolean isBound) {
            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);
                params.put("isBound", isBound);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "绑定设备");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带绑定结果
                fireGlobalEventCallback("onBound", extraParams);
                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_bound_device" + (isBound ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard绑定：" + (isBound ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);

            } catch (Exception e) {
            }

        }

        @Override
        public void onUnbound(boolean status) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "解绑设备: " + status);

                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "解绑设备");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带解绑结果
                fireGlobalEventCallback("onUnBound", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_un_bound_device" + (status ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard解除绑定：" + (status ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onRecord(int id, int status, int sampleRate, int channelNum, int recordMode, int filesize) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "onRecord录音状态:  " + id + " " + status + " " + sampleRate + " " + channelNum + " " + recordMode + " " + filesize);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_on_record");
                logParams.put("success", "true");
                logParams.put("message", "TinCard录音回调onRecord 状态：" + id + " 模式：" + status);
                TnLogManager.getInstance().addLog(logParams);

                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                // The parameter recordMode shadows the field; the field, which holds the mode last
                // reported by onSwitch, is what goes to Flutter.
                params.put("mode", FlutterTinCardBridge.this.recordMode);
                params.put("recordStatus", id);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "设备扩展全局数据");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onDeviceExtra", extraParams);

                // id 1 is the device confirming the start. Without a pending start timer the event
                // is still forwarded above, but no session state changes.
                if (startRecordTimer != null && 1 == id) {
                    // Cancelled first so the start timeout cannot fire after the device has
                    // already confirmed.
                    startRecordTimer.cancel();
                    isRecording = true;

                    startRecordAliveTimer();

                    sendLogIfAvailable("真实录音开始成功，心跳监控已启动", "RecordStart", false);

                    // Copied to a local and the field cleared before posting, so a repeated
                    // confirmation cannot answer the same request twice.
                    final MethodChannel.Result result = startRecordResult;
                    startRecordResult = null;
                    mainHandler.post(() -> {
                        if (result != null) {
                            Map<String, Object> startResult = new HashMap<>();
                            startResult.put("filePath", mp3OutputPath);
                            startResult.put("success", true);
                            startResult.put("message", "开始录音命令已发送");
                            result.success(startResult);
                        }
                    });

                    currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();
                    recordingStartTime = System.currentTimeMillis();
                    // Counters restart per session so the end log reports figures for this
                    // recording only.
                    heartbeatCount = 0;
                    bufferSendCount = 0;
                    jsCallbackCount = 0;

                    Map<String, Object> recordConfig = new HashMap<>();
                    recordConfig.put("sample_rate", sampleRate);

                    TcRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, recordConfig);

                    // 初始化MP3流编码器
                    initMp3StreamEncoder(sampleRate, 1);

                    startKeepAliveService(null, null);

                    startStreamSentinel();
                } else if (stopRecordTimer != null && id == 0) {
                    stopRecordTimer.cancel();
                    TnLogUtil.debug("FlutterTinCardBridge ", "收到停止录音回调，开始处理成功逻辑");
                    closeMp3StreamEncoder();
                    // The keep-alive service is only started by a confirmed start, so it is only
                    // stopped when isRecording shows a start happened.
                    if (isRecording) {
                        stopKeepAliveService(null, null);
                    }
                    try {
                        stopRecordingAndCleanup();
                    } catch (Exception e) {
                        TnLogUtil.debug("FlutterTinCardBridge ", "stopRecordingAndCleanup异常: " + e.getMessage());
                    }
                    sendLogToJS("录音已停止", "RecordStop");
                    // 记录录音结束日志
                    if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                        try {
                            // Read before currentRecordFilePath is cleared below; the end log
                            // needs the final file size.
                            long fileSize = FileUtils.getFileLength(currentRecordFilePath);
                            TcRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, true, 0, fileSize, currentRecordFilePath, heartbeatCount, bufferSendCount, jsCallbackCount);
                        } catch (Exception e) {
                        }
                    }

                    // Cleared only after the end log, so the next session cannot reuse this path.
                    currentRecordFilePath = "";
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onRecordWithSN(int id, int status, int sampleRate, int channelNum, int recordMode, int filesize, int fileSN, String fileName) {
            try {
                // onRecord runs first so the start/stop state is already updated before the
                // SN-specific event goes out.
                onRecord(id, status, sampleRate, channelNum, recordMode, filesize);
                TnLogUtil.debug("FlutterTinCardBridge ", "onRecordWithSN 回调 status=" + id + " mode=" + status + " sampleRate=" + sampleRate + " channel=" + channelNum + " recordMode=" + recordMode + " recordTime=" + filesize + " sn=" + fileSN + " fileName=" + fileName);
                // Here recordMode is the callback parameter, not the field. The extra event is
                // sent only for a started recording in mode 1 with a named file.
                if (recordMode == 1 && id == 1 && !TextUtils.isEmpty(fileName)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("message", "TinCard录音回调数据");
                    params.put("status", id);
                    params.put("mode", status);
                    params.put("sampleRate", sampleRate);
                    params.put("channel", channelNum);
                    params.put("recordMode", recordMode);
                    params.put("recordTime", filesize);
                    params.put("sn", fileSN);
                    params.put("fileName", fileName);

                    fireGlobalEventCallback("onRecordFromTc", params);
                    TnLogUtil.debug("FlutterTinCardBridge ", "触发全局事件 onRecordFromTc，携带录音回调数据");

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_onRecordFromTc");
                    logParams.put("success", "true");
                    logParams.put("message", "TinCard录音回调数据成功传递给JS");
                    logParams.put("params", params);
                    TnLogManager.getInstance().addLog(logParams);
                }

                // Every onRecordWithSN callback is logged, including the ones that fire no event.
                Map<String, Object> params = new HashMap<>();
                params.put("event", "tincard_recording_callback_data");
                params.put("success", "true");
                params.put("message", "TinCard录音回调数据");
                params.put("status", id);
                params.put("mode", status);
                params.put("sampleRate", sampleRate);
                params.put("channel", channelNum);
                params.put("recordMode", recordMode);
                params.put("recordTime", filesize);
                params.put("sn", fileSN);
                params.put("fileName", fileName);
                TnLogManager.getInstance().addLog(params);
            } catch (Exception e) {
            }
        }

        @Override
        public void onAuthSN(String authSN, String bleMac, String wifiMac, String labelSN) {
            TnLogUtil.debug("FlutterTinCardBridge ", "认证码: " + authSN + " " + bleMac + " " + wifiMac + " " + labelSN);

            mAuthSN = authSN;
            mBleMac = bleMac;
            mWifiMac = wifiMac;
            mLabelSN = labelSN;

        }

        @Override
        public void onBleName(boolean status, String bleName) {
            TnLogUtil.debug("FlutterTinCardBridge ", "Ble名称: " + status + " " + bleName);

            mBleName = bleName;

            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("bleName", bleName);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "设备名称设置");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onBleName", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_set_blename_success");
                logParams.put("success", "true");
                logParams.put("message", "TinCard设备名称设置：" + bleName);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "设置设备名称异常: " + e.getMessage());
            }
        }

        @Override
        public void onOffTime(boolean status, int offTime) {
            // 待机时间
            TnLogUtil.debug("FlutterTinCardBridge ", "待机时间: " + status + " " + offTime);

            // Stored whether or not status reports success.
            FlutterTinCardBridge.this.offTime = offTime;

            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("offTime", offTime);

                // 🔥 转换为Map格式传递给JS
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "待机时长设置");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onOffTime", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_set_offtime_success");
                logParams.put("success", "true");
                logParams.put("message", "TinCard待机时长设置：" + offTime);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onReadDeviceInfo(String ssid, String wifipsw, String ip, String domain, String dnsServer, String gateway, String mask) {
            TnLogUtil.debug("FlutterTinCardBridge ", "设备信息: " + ssid + " " + wifipsw + " " + ip + " " + domain + " " + dnsServer + " " + gateway + " " + mask);
        }

        @Override
        public void onDeviceRecord(int devRecord, int lowPower, int autoRecordTime) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "设备录音指令: " + devRecord + " " + lowPower + " " + autoRecordTime);

                JSONObject params = new JSONObject();

                params.put("status", devRecord);
                params.put("mode", lowPower);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "硬件指令");
                extraParams.put("data", params);

                fireGlobalEventCallback("onDeviceRecord", extraParams);
                // 打印日志
                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_on_device_record");
                logParam.put("success", "true");
                logParam.put("message", "TinCard硬件指令回调：onDeviceRecord");
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCommandFailed(String repeatErrCode) {
        }

        @Override
        public void onDeviceStorage(long leftStorage, long allStorage) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "存储空间: " + leftStorage + " " + allStorage);

                // Always stored, even when zero, so the fields match the device's latest report.
                FlutterTinCardBridge.this.freeStorage = leftStorage;
                FlutterTinCardBridge.this.totalStorage = allStorage;

                // The event goes out only when both values are positive, so a zero report never
                // reaches Flutter.
                if (leftStorage > 0 && allStorage > 0) {
                    JSONObject params = new JSONObject();
                    params.put("freeStorage", freeStorage);
                    params.put("totalStorage", totalStorage);

                    Map<String, Object> extraParams = new HashMap<>();
                    extraParams.put("success", true);
                    extraParams.put("message", "设备扩展全局数据");
                    extraParams.put("data", params);

                    fireGlobalEventCallback("onDeviceExtra", extraParams);
                }

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_device_storage");
                logParams.put("success", "true");
                logParams.put("message", "TinCard存储空间数据：" + freeStorage + " " + totalStorage);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCall(int number, String callNumber) {
            //是否打电话
            TnLogUtil.debug("FlutterTinCardBridge ", "通话状态: " + number + " " + callNumber);
        }

        @Override
        public void onSwitch(int mode) {
            try {
                // The mode is stored before the debounce check, so noise cancellation follows the
                // device even when the event is suppressed.
                recordMode = mode;
                long now = System.currentTimeMillis();
                // Within 10 seconds of the last switch or of onBlePrepared no event is sent, and
                // the window restarts. For example, reports at 0 s, 8 s and 15 s send nothing,
                // because each one restarts the window.
                if (now - lastSwitchTime < 10000) {
                    lastSwitchTime = System.currentTimeMillis();
                    return;
                }

                TnLogUtil.debug("FlutterTinCardBridge ", "切换模式: " + mode);
                JSONObject params = new JSONObject();
                params.put("mode", mode);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "录音模式切换");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onModeSwitch", extraParams);

                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_switch_mode_success");
                logParam.put("success", "true");
                logParam.put("message", "TinCard硬件切换录音模式：" + recordMode);
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }

        @Override
        public void onSetVolume(int volume) {
            //音量
            TnLogUtil.debug("FlutterTinCardBridge ", "音量: " + volume);
        }

        @Override
        public void onQueryVersion(String firmwareVer, String hardwareVer) {
            //固件版本
            TnLogUtil.debug("FlutterTinCardBridge ", "软件版本: " + firmwareVer + " /硬件版本： " + hardwareVer);

            softwareVersion = firmwareVer;
            hardwareVersion = hardwareVer;

        }

        @Override
        public void onMicGain(boolean status, int mode, int mic1, int mic2) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "麦克风增益: " + status + " / " + mode + " / " + mic1 + " / " + mic2);

                // 构建返回给JS的数据
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("mode", mode);
                params.put("mic1Gain", mic1);
                params.put("mic2Gain", mic2);

                // 触发全局事件，携带数据
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "麦克增益回调");
                extraParams.put("data", params);

                fireGlobalEventCallback("onMicGain", extraParams);

                // 打印日志
                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_onMicGain");
                logParam.put("success", "true");
                logParam.put("message", "麦克增益回调：" + status + " / " + mode + " / " + mic1 + " / " + mic2);
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }
    };

}
