package com.bradarex.tingnaoai.uni_tincard;

import android.os.CountDownTimer;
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
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class TinCardModule extends UniModule {

    /**
     * Opus音频解码帧大小
     */
    private static final int FRAME_SIZE = Constants.FrameSize._320.value;

    private PelbeDexBleDevice currentDevice;

    private UniJSCallback jsCallbackHandler;
    private CountDownTimer startRecordTimer;
    private CountDownTimer stopRecordTimer;
    private UniJSCallback startRecordCallBack;
    private String mp3OutputPath;
    private String softwareVersion;
    private String hardwareVersion;
    private String mAuthSN;
    private String mBleMac;
    private String mWifiMac;
    private String mLabelSN;
    private String mBleName;
    private int mProtocolVersion;
    private int offTime = 3;

    /**
     * 硬件录音模式，为 0 时对解码后的音频做降噪处理
     */
    private int recordMode = 0;
    private long lastSwitchTime = 0L;

    private final PelbeDexBleCallback bleCallback = new PelbeDexBleCallback() {
        @Override
        public void onBlePrepared() {
            // Any exception here stops the remaining queries without being reported, so a failure
            // partway through leaves the later state unrequested.
            try {
                if (bleManager != null && currentDevice != null) {
                    // Setting the switch time here means the querySwitch reply below, if it
                    // arrives within 10 seconds, updates recordMode but raises no onModeSwitch
                    // event.
                    lastSwitchTime = System.currentTimeMillis();
                    TnLogUtil.debug("TinCardModule ", "设备已准备完毕:" + currentDevice.getMac());
                    // Device info is read only when capability 23 is present, and call/EDR state
                    // is queried only when capability 26 is present. The status queries that
                    // follow are sent regardless.
                    if (hasAbility(23)) {
                        bleManager.readDeviceInfo(currentDevice);
                    }
                    if (hasAbility(26)) {
                        bleManager.queryCall(currentDevice);
                        bleManager.queryEdr(currentDevice);
                    }
                    mBleName = currentDevice.getName();
                    mProtocolVersion = currentDevice.getProtocolVersion();

                    // 查询设备的各项状态
                    bleManager.queryBattery(currentDevice);
                    bleManager.queryVersion(currentDevice);
                    bleManager.queryDeviceStorage(currentDevice);
                    bleManager.queryAuthSN(currentDevice);
                    bleManager.queryOffTime(currentDevice);
                    // The files callback is registered before querySwitch, so it is already
                    // attached when the device's replies start to arrive.
                    bleManager.setFilesCallback(currentDevice, mFilesCallback);
                    bleManager.querySwitch(currentDevice);
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onBleFailed(ErrorType errorType) {
            switch (errorType) {
                case SDK:
                    Map<String, Object> params = new HashMap<>();
                    // success is true even on failure, because it marks that the event was
                    // delivered; the failure itself is carried in errorType and message.
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "硬件SDK激活失败");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", params);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> fsuccessLog = new HashMap<>();
                    fsuccessLog.put("event", "tincard_ble_fail_sdk");
                    fsuccessLog.put("success", "true");
                    fsuccessLog.put("message", "Ble异常：SDK");
                    TnLogManager.getInstance().addLog(fsuccessLog);
                    break;
                case APP_KEY:
                    Map<String, Object> alarmParams = new HashMap<>();
                    alarmParams.put("success", true);
                    alarmParams.put("errorType", errorType.toString());
                    alarmParams.put("message", "AppKey验证失败");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", alarmParams);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> flogParams = new HashMap<>();
                    flogParams.put("event", "tincard_ble_fail_app_key");
                    flogParams.put("success", "true");
                    flogParams.put("message", "Ble异常：APP_KEY");
                    TnLogManager.getInstance().addLog(flogParams);
                    break;
                case NOISE_CANCELLATION:
                    Map<String, Object> faParams = new HashMap<>();
                    faParams.put("success", true);
                    faParams.put("errorType", errorType.toString());
                    faParams.put("message", "算法功能异常");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", faParams);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> fLogParams = new HashMap<>();
                    fLogParams.put("event", "tincard_ble_fail_noise_cancellation");
                    fLogParams.put("success", "true");
                    fLogParams.put("message", "Ble异常：NOISE_CANCELLATION");
                    TnLogManager.getInstance().addLog(fLogParams);
                    break;
                // MTU and NOTIFY failures are deliberately silent: no JS event and no log.
                case MTU:
                case NOTIFY:
                    break;
                default:
                    TnLogUtil.debug("TinCardModule ", "硬件异常：" + errorType.toString());
            }
        }

        @Override
        public void onFactory(boolean b) {
            TnLogUtil.debug("TinCardModule ", "恢复出厂设置：" + b);
        }

        @Override
        public void onFormatStorage(boolean isSuccess, long free, long total) {
            TnLogUtil.debug("TinCardModule ", "格式化存储空间：" + isSuccess + "，剩余：" + free + "，总大小：" + total);
            try {
                JSONObject formatParams = new JSONObject();
                formatParams.put("isSuccess", isSuccess);
                formatParams.put("freeSpace", free);
                formatParams.put("totalSpace", total);
                Map<String, Object> formatMap = new HashMap<>();
                formatMap.put("success", true);
                formatMap.put("message", "格式化设备");
                formatMap.put("data", formatParams);
                mUniSDKInstance.fireGlobalEventCallback("onFormatStorage", formatMap);

                // 记录重要的格式化日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_format_device" + (isSuccess ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard格式化操作：" + (isSuccess ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStream(byte[] data, int inOffset, int length) {
            // Counts every onStream call, including calls whose data later fails to decode, so
            // this measures chunks received from the device, not frames that reached
            // processPCMBuffer.
            onStreamFrameCount.incrementAndGet();
            try {
                // Each chunk is split into frames of exactly inOffset bytes; a trailing remainder
                // shorter than inOffset is dropped. Example: length 125 with inOffset 40 gives 3
                // frames, covering bytes 0 to 119, and the last 5 bytes are never decoded. An
                // inOffset of 0 throws ArithmeticException, which the outer catch only logs.
                int frameCount = length / (inOffset);
                for (int i = 0; i < frameCount; i++) {
                    // 提取单个OPUS帧数据
                    byte[] frameData = Arrays.copyOfRange(data, i * inOffset, (i + 1) * inOffset);
                    if (frameData.length == 0) {
                        TnLogUtil.eDebug("TinCardModule ", "帧数据为空或长度为0: i=" + i);
                        continue;
                    }
                    byte[] pcmData = null;
                    try {
                        // Each frame is decoded on its own with the fixed FRAME_SIZE; a null
                        // result or an exception skips only that frame, and the loop continues
                        // with the next one.
                        pcmData = Opus.decode(frameData, FRAME_SIZE);
                        if (pcmData == null) {
                            TnLogUtil.eDebug("TinCardModule ", "Opus.decode返回null, i=" + i + ", frameLen=" + frameData.length);
                            continue;
                        }
                        // The mode is read once per frame, so a recordMode change from onSwitch
                        // takes effect partway through a chunk. In mode 0 a null from noise
                        // cancellation drops the frame; in other modes the raw decoded PCM is
                        // passed on.
                        if (recordMode == 0) {
                            pcmData = NoiseCancellation.processData(pcmData);
                            if (pcmData != null) {
                                processPCMBuffer(pcmData);
                            }
                        } else {
                            processPCMBuffer(pcmData);
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug("TinCardModule ", "OPUS解码失败: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "音频数据处理失败" + e.getMessage());
            }
        }

        @Override
        public void onUpdateBattery(int chargeStatus, int batteryStatus, int level) {
            TnLogUtil.debug("TinCardModule ", "更新电量: " + chargeStatus + " " + batteryStatus + " " + level);
            batteryLevel = level;
        }

        @Override
        public void onBound(boolean isSuccess, boolean force) {
            try {
                JSONObject bindParams = new JSONObject();
                bindParams.put("isSuccess", isSuccess);
                bindParams.put("isBound", force);
                Map<String, Object> bindMapParams = new HashMap<>();
                bindMapParams.put("success", true);
                bindMapParams.put("message", "绑定设备");
                bindMapParams.put("data", bindParams);

                mUniSDKInstance.fireGlobalEventCallback("onBound", bindMapParams);

                // 记录重要的绑定设备日志
                Map<String, Object> logParams = new HashMap<>();
                // Both the success suffix and the message follow force, not isSuccess, which is
                // what the JS payload reports as isBound.
                logParams.put("event", "tincard_bound_device" + (force ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard绑定：" + (force ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onUnbound(boolean isSuccess) {
            try {
                TnLogUtil.debug("TinCardModule ", "解绑设备: " + isSuccess);

                JSONObject unbindParams = new JSONObject();
                unbindParams.put("isSuccess", isSuccess);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "解绑设备");
                unbindMapParams.put("data", unbindParams);

                mUniSDKInstance.fireGlobalEventCallback("onUnBound", unbindMapParams);

                // 记录重要的解绑日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_un_bound_device" + (isSuccess ? "_success" : "_failed"));
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "TinCard解除绑定：" + (isSuccess ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onRecord(int isSuccess, int id, int type, int sw, int mode, int nextStartTime) {

            try {
                TnLogUtil.debug("TinCardModule ", "onRecord录音状态:  " + isSuccess + " " + id + " " + type + " " + sw + " " + mode + " " + nextStartTime);
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_on_record");
                logParams.put("success", "true");
                logParams.put("message", "TinCard录音回调onRecord 状态：" + isSuccess + " 模式：" + id);
                TnLogManager.getInstance().addLog(logParams);

                // 调用全局事件回调
                JSONObject newDeviceExtraParams = new JSONObject();
                // This reports the module's current recordMode, not the mode or id arguments from
                // the device callback.
                newDeviceExtraParams.put("mode", recordMode);
                newDeviceExtraParams.put("recordStatus", isSuccess);
                Map<String, Object> globalDeviceExtraParams = new HashMap<>();
                globalDeviceExtraParams.put("success", true);
                globalDeviceExtraParams.put("message", "设备扩展全局数据");
                globalDeviceExtraParams.put("data", newDeviceExtraParams);
                // 触发全局事件
                mUniSDKInstance.fireGlobalEventCallback("onDeviceExtra", globalDeviceExtraParams);

                // 监听录音状态，检查是否开启录音成功
                if (startRecordTimer != null && 1 == isSuccess) {
                    // 调用JS端的录音开始回调
                    Map<String, Object> data = new HashMap<>();
                    data.put("filePath", mp3OutputPath);
                    sendStandardCallback("recordStart", true, "开始录音命令已发送", data, startRecordCallBack);
                    // 取消录音定时器
                    startRecordTimer.cancel();
                    // 设置录音状态为true
                    isRecording = true;
                    startRecordAliveTimer();
                    // 发送录音日志
                    if (jsCallbackHandler != null) {
                        sendLogToJS("真实录音开始成功，心跳监控已启动", "RecordStart", false, jsCallbackHandler);
                    }

                    // 记录录音开始
                    currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();
                    recordingStartTime = System.currentTimeMillis();

                    // 重置计数器
                    heartbeatCount = 0;
                    bufferSendCount = 0;
                    jsCallbackCount = 0;

                    Map<String, Object> recordConfig = new HashMap<>();
                    recordConfig.put("sample_rate", type);
                    TcRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, recordConfig);
                    // 初始化MP3输出流
                    initMp3StreamEncoder(type, 1);
                    // 启动前台保活服务
                    startKeepAliveService(null
                            , null);

                    // 开启哨兵
                    startStreamSentinel();
                } else if (stopRecordTimer != null && isSuccess == 0) {
                    stopRecordTimer.cancel();
                    TnLogUtil.debug("TinCardModule ", "收到停止录音回调，开始处理成功逻辑");

                    // The encoder is closed before stopRecordingAndCleanup and before the end log,
                    // so the file length read below reflects the finished output.
                    closeMp3StreamEncoder();
                    // The keep-alive service is stopped only if recording was flagged as started;
                    // a stop with no matching start leaves the service unchanged.
                    if (isRecording) {
                        stopKeepAliveService(null, null);
                    }

                    try {
                        stopRecordingAndCleanup();
                    } catch (Exception exception) {
                        TnLogUtil.debug("TinCardModule ", "stopRecordingAndCleanup异常: " + exception.getMessage());
                    }

                    // 调用JS端的录音停止回调
                    if (jsCallbackHandler != null) {
                        try {
                            sendLogToJS("录音已停止", "RecordStop", false, jsCallbackHandler);
                        } catch (Exception e) {
                            TnLogUtil.debug("TinCardModule ", "发送停止录音日志到JS端异常: " + e.getMessage());
                        }
                    }

                    // The end log is written only when a session id exists, so a stop that arrives
                    // before any confirmed start logs nothing. The session id is not cleared here.
                    if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                        try {
                            // 记录录音结束，包含文件大小与各计数器
                            TcRecordingLogHelper.getInstance().logRecordingEnd(
                                    currentRecordingSessionId,
                                    true, // success
                                    0,
                                    FileUtils.getFileLength(currentRecordFilePath),
                                    currentRecordFilePath,
                                    heartbeatCount,
                                    bufferSendCount,
                                    jsCallbackCount
                            );
                        } catch (Exception ignore) {
                        }
                    }

                    // 清空录制的路径
                    currentRecordFilePath = "";
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onRecordWithSN(int isSuccess, int id, int type, int sw, int mode, int nextStartTime, int sn, String fileName) {
            try {
                // 先按普通录音回调处理
                onRecord(isSuccess, id, type, sw, mode, nextStartTime);
                TnLogUtil.debug("TinCardModule ", "onRecordWithSN 回调 status=" + isSuccess + " mode=" + id
                        + " sampleRate=" + type + " channel=" + sw + " recordMode=" + mode + " recordTime=" + nextStartTime + " sn=" + sn + " fileName=" + fileName);

                // The JS event is raised only for recordMode 1 with status 1 and a non-empty file
                // name. The detail log below is written for every callback.
                boolean shouldTriggerCallback = mode == 1 && isSuccess == 1 && !TextUtils.isEmpty(fileName);

                if (shouldTriggerCallback) {
                    Map<String, Object> deviceExtraParams = new HashMap<>();
                    deviceExtraParams.put("success", true);
                    deviceExtraParams.put("message", "TinCard录音回调数据");
                    deviceExtraParams.put("status", isSuccess);
                    deviceExtraParams.put("mode", id);
                    deviceExtraParams.put("sampleRate", type);
                    deviceExtraParams.put("channel", sw);
                    deviceExtraParams.put("recordMode", mode);
                    deviceExtraParams.put("recordTime", nextStartTime);
                    deviceExtraParams.put("sn", sn);
                    deviceExtraParams.put("fileName", fileName);

                    // 触发全局事件
                    mUniSDKInstance.fireGlobalEventCallback("onRecordFromTc", deviceExtraParams);
                    TnLogUtil.debug("TinCardModule ", "触发全局事件 onRecordFromTc，携带录音回调数据");
                    // 添加日志记录
                    Map<String, Object> tcLogParams = new HashMap<>();
                    tcLogParams.put("event", "tincard_onRecordFromTc");
                    tcLogParams.put("success", "true");
                    tcLogParams.put("message", "TinCard录音回调数据成功传递给JS");
                    tcLogParams.put("params", deviceExtraParams);
                    TnLogManager.getInstance().addLog(tcLogParams);
                }

                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_recording_callback_data");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard录音回调数据");
                deviceLogParams.put("status", isSuccess);
                deviceLogParams.put("mode", id);
                deviceLogParams.put("sampleRate", type);
                deviceLogParams.put("channel", sw);
                deviceLogParams.put("recordMode", mode);
                deviceLogParams.put("recordTime", nextStartTime);
                deviceLogParams.put("sn", sn);
                deviceLogParams.put("fileName", fileName);
                TnLogManager.getInstance().addLog(deviceLogParams);

            } catch (Exception ignore) {
            }
        }

        @Override
        public void onMicGain(boolean state, int type, int mic1, int mic2) {
            try {
                TnLogUtil.debug("TinCardModule ", "麦克风增益: " + state + " / " + type + " / " + mic1 + " / " + mic2);
                JSONObject unbindParams = new JSONObject();
                unbindParams.put("status", state);
                unbindParams.put("mode", type);
                unbindParams.put("mic1Gain", mic1);
                unbindParams.put("mic2Gain", mic2);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "麦克增益回调");
                unbindMapParams.put("data", unbindParams);
                mUniSDKInstance.fireGlobalEventCallback("onMicGain", unbindMapParams);

                // 记录麦克风增益日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_onMicGain");
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "麦克增益回调：" + (state + " / " + type + " / " + mic1 + " / " + mic2));
                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onQueryVersion(String software, String hardware) {
            TnLogUtil.debug("TinCardModule ", "软件版本: " + software + " /硬件版本： " + hardware);
            softwareVersion = software;
            hardwareVersion = hardware;
        }

        @Override
        public void onSetVolume(int volume) {
            TnLogUtil.debug("TinCardModule ", "音量: " + volume);
        }

        @Override
        public void onSwitch(int type) {
            try {
                // recordMode is stored before the debounce check, so even a suppressed switch
                // changes how onStream processes audio; only the JS event and the log are skipped.
                recordMode = type;

                // 防止重复切换录音模式
                if (System.currentTimeMillis() - lastSwitchTime < 10000) {
                    lastSwitchTime = System.currentTimeMillis();
                    return;
                }
                TnLogUtil.debug("TinCardModule ", "切换模式: " + type);

                JSONObject unbindParams = new JSONObject();
                unbindParams.put("mode", type);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "录音模式切换");
                unbindMapParams.put("data", unbindParams);
                mUniSDKInstance.fireGlobalEventCallback("onModeSwitch", unbindMapParams);

                // 记录录音模式切换日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_switch_mode_success");
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "TinCard硬件切换录音模式：" + recordMode);

                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCall(int type, String phoneNumber) {
            TnLogUtil.debug("TinCardModule ", "通话状态: " + type + " " + phoneNumber);
        }

        @Override
        public void onDeviceStorage(long free, long total) {
            try {
                TnLogUtil.debug("TinCardModule ", "存储空间: " + free + " " + total);
                freeStorage = free;
                totalStorage = total;
                // Storage values are saved before the check, but the JS event is raised only when
                // both free and total are positive. A full device (free 0) is logged and not
                // reported to JS.
                if (freeStorage > 0 && totalStorage > 0) {
                    JSONObject deviceExtraParams = new JSONObject();
                    deviceExtraParams.put("freeStorage", freeStorage);
                    deviceExtraParams.put("totalStorage", totalStorage);
                    Map<String, Object> globalDeviceExtraParams = new HashMap<>();
                    globalDeviceExtraParams.put("success", true);
                    globalDeviceExtraParams.put("message", "设备扩展全局数据");
                    globalDeviceExtraParams.put("data", deviceExtraParams);
                    // 触发全局事件
                    mUniSDKInstance.fireGlobalEventCallback("onDeviceExtra", globalDeviceExtraParams);
                }

                // 记录存储空间日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_device_storage");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard存储空间数据：" + freeStorage + " " + totalStorage);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onAuthSN(String authSN, String macAddr, String softMacAddr, String factorySN) {
            TnLogUtil.debug("TinCardModule ", "认证码: " + authSN + " " + macAddr + " " + softMacAddr + " " + factorySN);

            mAuthSN = authSN;
            mBleMac = macAddr;
            mWifiMac = softMacAddr;
            mLabelSN = factorySN;
        }

        @Override
        public void onBleName(boolean status, String name) {
            TnLogUtil.debug("TinCardModule ", "Ble名称: " + status + " " + name);
            mBleName = name;

            try {
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("bleName", name);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "设备名称设置");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onBleName", mapParams);

                // 记录设备名称设置日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_set_blename_success");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard设备名称设置：" + name);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ex) {
                if (jsCallbackHandler != null) {
                    // Only a failure in building or sending the event is passed to JS. The name
                    // has already been stored in mBleName before this point.
                    handleMethodException("设置设备名称", ex, jsCallbackHandler);
                }
            }
        }

        @Override
        public void onOffTime(boolean status, int time) {
            TnLogUtil.debug("TinCardModule ", "待机时间: " + status + " " + time);
            // The value is stored before the event is built, so it is kept even if sending the
            // event fails.
            offTime = time;
            try {
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("offTime", time);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "待机时长设置");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onOffTime", mapParams);

                // 记录待机时长设置日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_set_offtime_success");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard待机时长设置：" + time);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onReadDeviceInfo(String softMacAddr, String macAddr, String label, String authSN, String bleName, String port, String version) {
            TnLogUtil.debug("TinCardModule ", "设备信息: " + softMacAddr + " " + macAddr + " " + label + " " + authSN + " " + bleName + " " + port + " " + version);
        }

        @Override
        public void onDeviceRecord(int opt, int channel, int duration) {
            try {
                TnLogUtil.debug("TinCardModule ", "设备录音指令: " + opt + " " + channel + " " + duration);
                JSONObject params = new JSONObject();
                params.put("status", opt);
                params.put("mode", channel);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "硬件指令");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onDeviceRecord", mapParams);

                // 记录重要的硬件指令日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_on_device_record");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard硬件指令回调：onDeviceRecord");
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCommandFailed(String error) {

        }
    };
    private PelbeDexBleManager bleManager;
    private int batteryLevel = 0;
    private long freeStorage = 0;
    private long totalStorage = 0;
    private boolean isRecording = false;
    private String currentRecordingSessionId;
    private long recordingStartTime;
    private String currentRecordFilePath;

    /**
     * These counters are static, so they are shared by every module instance and are reset to 0 at
     * each confirmed recording start.
     */
    public static int heartbeatCount;
    public static int bufferSendCount;
    public static int jsCallbackCount;

    /**
     * Atomic because onStream is driven by the BLE SDK's callback thread, while other code may
     * read the counter from another thread.
     */
    private final AtomicLong onStreamFrameCount = new AtomicLong(0);
}
