/*
 * Turns UniApp plugin calls into control of a foreground capture service and streams the captured
 * PCM back to JS, all through one shared instance. A start call (handleRecordStart, then
 * startRealRecording) registers two inbound data paths and launches AudioRecordCaptureService.
 * Channel A is a PcmSocketClient and channel B is a local broadcast receiver. Frames from either
 * path go through processPCMBuffer, are base64-encoded and sent to the long-lived callback saved
 * by handleJsCall, so handleJsCall must run first or no logs or PCM reach JS. Liveness rests on JS
 * heartbeats that reset a 10 s timer, whose expiry runs stopRecordingAndCleanup. On the socket
 * path, a PcmStreamHealthChecker can force one switch to 16 kHz per session, watched by a 5 s
 * watchdog. The same class also serves file helpers (write, delete, resolve path) and off-thread
 * denoise and skip-silence jobs, which share the recording state held in its fields.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.Utils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.entity.AudioRecordWidgetData;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.util.PcmStreamHealthChecker;
import com.bradarex.tingnaoai.uni_tincard.TcAudioRecordTimer;
import com.ht.uni_internalrecord.PcmSocketClient;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * 录音插件动作处理器
 * 处理来自 UniApp 的录音控制指令
 * ① 提供了录音控制方法
 * ② 处理录音控制相关命令行
 * ③ 处理 UniApp 和主进程之间通信相关操作
 * ④ 利用广播进行跨进程数据传输
 */
public class ActionHandlers {
    private static final String TAG = "TNRecord ";

    // 单例模式
    private static ActionHandlers instance;

    /**
     * Lazily creates the shared instance on first call with no locking, so every handler, receiver
     * and timer callback that reaches the class works on one set of recording state.
     */
    public static ActionHandlers getInstance() {
        if (instance == null) {
            instance = new ActionHandlers();
        }
        return instance;
    }

    /**
     * Used for permission checks, broadcasts, starting the service and resolving paths. While it
     * is null, registerReceivers only logs and scheduleSampleRateSwitch returns without
     * scheduling; other paths throw and fall into their catch blocks.
     */
    public Context context;

    // 录音状态
    private boolean isRecording = false;
    /**
     * Assigned only after a successful start, from generateLaunchSessionId. Before the first start
     * it is null, and it survives a stop, so log calls made before or between sessions are tagged
     * with null or with the previous session's id.
     */
    private String currentRecordingSessionId;
    /**
     * Reference point for the elapsed time in progress logs and for the duration in write-progress
     * logs. While it is still 0, the write-progress duration stays 0.
     */
    private long recordingStartTime;
    /**
     * Written only by handleRecordAlive, after the interval check. Its value of 0 before the very
     * first heartbeat is what skips that check once.
     */
    private long lastHeartbeatTime;
    /**
     * Throttle stamp for the write-progress log. A value of 0 makes the next successful write log
     * at once, and stopRecordingAndCleanup sets it back to 0.
     */
    private long lastWriteFileLogTime;
    /**
     * These counters are static, so every caller sees the same values. Each is set to 0 at a
     * successful start and again in stopRecordingAndCleanup. heartbeatCount also decides whether
     * the timer start and cleanup events are logged.
     */
    public static int heartbeatCount = 0; // 录音心跳次数
    public static int bufferSendCount = 0; // 缓冲区发送次数
    public static int jsCallbackCount = 0; // JS 回调次数
    /**
     * Used as a modulo divisor in handleRecordAlive: with 10, progress is logged on heartbeats 10,
     * 20, 30 and so on. A value of 0 would throw ArithmeticException there, which the method's
     * catch swallows, so that heartbeat would get no reply.
     */
    public int TNRecordingProgressReportInterval = 10; // 每10次心跳上报一次录音进度
    /**
     * Compared directly with the millisecond gap between two consecutive heartbeats; a gap
     * strictly above it is logged and reported to JS as abnormal.
     */
    public int TNRecordingHeartbeatAbnormalThreshold = 15; // 录音心跳间隔异常阈值
    public static String activeRecordingSessionId = null;
    /**
     * Holds the full path of the last successful handleWriteFile call. It is not the service's mp3
     * output path. handleRecordStop reports it and then clears it to an empty string.
     */
    private String currentRecordFilePath;

    // JS回调对象
    private UniJSCallback jsCallbackHandler;

    // 录音生存定时器
    private TcAudioRecordTimer recordAliveTimer;

    // PCM socket 客户端（通道 A）
    private PcmSocketClient pcmSocketClient;

    // 广播接收器状态管理
    private boolean isReceiversRegistered = false;
    private Context registeredContext = null; // 记录注册时的Context

    // PCM 流饥饿检测（状态机）
    private final PcmStreamHealthChecker pcmHealthChecker = new PcmStreamHealthChecker("TNRecord");
    private boolean isLegacyDataReceiverRegistered = false; // broadcast 旧路是否已注册
    // 采样率降级相关状态
    private volatile boolean sampleRateDegraded = false; // 是否已进入降级模式
    private volatile long sampleRateDegradeMs = 0L; // 降级触发的时间戳（用于恢复失败观测窗口）
    private volatile boolean degradeRecovered = false; // 降级后是否已收到新帧（恢复确认标志）
    /**
     * Kept so both cleanup paths can remove the pending watchdog from mainHandler before it can
     * run against a stopped session.
     */
    private Runnable degradeWatchdogRunnable = null; // 降级后 5s 恢复看门狗任务（可取消）

    // 主线程 Handler（用于延迟任务）
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 通知更新节流控制
    private long lastNotificationUpdateTime = 0;

    // 实际采样率（由数据通道传入）
    private int sampleRate = 16000;

    /**
     * 设置Context，控制广播接收器的注册状态
     */
    public void setContext(Context newContext) {
        // 如果Context发生变化，需要重新注册广播接收器
        if (this.context != newContext) {
            if (isReceiversRegistered) {
                TnLogUtil.debug(TAG, "Context发生变化，清理旧的广播接收器");
                unregisterReceivers(); // 清理旧的注册
            }
            this.context = newContext;
        }
    }

    /**
     * 处理录音权限请求
     */
    public void handleRecordPermission(JSONObject options, UniJSCallback callback) {
        // Any exception here is swallowed, so in that case the caller's callback is never invoked
        // and JS gets no answer.
        try {
            // 检查麦克风权限
            boolean hasPermission = ContextCompat.checkSelfPermission(context,
                    "android.permission.RECORD_AUDIO") == 0;
            // 已授予麦克风权限
            if (hasPermission) {
                // 发送事件到JS
                if (jsCallbackHandler != null) {
                    sendLogToJS("麦克风权限已获得", "Permission", false, jsCallbackHandler);
                }
                // 制定权限回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("action", "recordPermission");
                    result.put("hasPermission", true); // 标记用户已授权麦克风权限
                    callback.invokeAndKeepAlive(result);
                }
            } else {
                // 检测权限未开启
                if (ContextCompat.checkSelfPermission(context,
                        "android.permission.RECORD_AUDIO") == -1) {
                    // 发送事件到JS
                    if (jsCallbackHandler != null) {
                        sendLogToJS("麦克风权限被拒绝，请在设置中开启", "Permission", true, jsCallbackHandler);
                    }
                    // 制定权限回调
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("status", "success");
                        result.put("action", "recordPermission");
                        result.put("hasPermission", false); // 标记权限还未授权，如果需要打开需要通过打开应用程序的设置页面进行授权
                        callback.invokeAndKeepAlive(result);
                    }
                } else {
                    // 请求麦克风权限
                    PermissionUtils.permission("android.permission.RECORD_AUDIO")
                            .callback(new PermissionUtils.SimpleCallback() {
                                // On grant, the caller's result is sent before the log message to
                                // the shared handler; the deny branch below keeps the same order.
                                @Override
                                public void onGranted() {
                                    // 同意麦克风权限（标记用户已授权麦克风权限）
                                    if (callback != null) {
                                        JSONObject result = new JSONObject();
                                        result.put("status", "success");
                                        result.put("action", "recordPermission");
                                        result.put("hasPermission", true);
                                        callback.invokeAndKeepAlive(result);
                                    }
                                    // 发送事件到JS
                                    if (jsCallbackHandler != null) {
                                        sendLogToJS("用户授予了麦克风权限", "Permission", false, jsCallbackHandler);
                                    }
                                }

                                @Override
                                public void onDenied() {
                                    // 拒绝麦克风权限（标记用户拒绝麦克风权限，后续如果需要打开需要通过打开应用程序的设置页面进行授权）
                                    if (callback != null) {
                                        JSONObject result = new JSONObject();
                                        result.put("status", "success");
                                        result.put("action", "recordPermission");
                                        result.put("hasPermission", false); // 标记权限还未授权，如果需要打开需要通过打开应用程序的设置页面进行授权
                                        callback.invokeAndKeepAlive(result);
                                    }
                                    // 发送事件到JS
                                    if (jsCallbackHandler != null) {
                                        sendLogToJS("用户拒绝了麦克风权限", "Permission", true, jsCallbackHandler);
                                    }
                                }
                            }).request();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Three callbacks with separate roles. callback receives the start result; jsCallback receives
     * only failure messages; the stored jsCallbackHandler receives logs and, later, PCM frames.
     * State is changed only after the service start call succeeds, so a failed start leaves
     * isRecording, the timers and the counters as they were. A null options or audioTrackSet of
     * the wrong type throws before anything starts and lands in the outer catch.
     */
    public void handleRecordStart(JSONObject options, UniJSCallback callback, UniJSCallback jsCallback) {
        try {

            // 记录开始录音配置请求
            Map<String, Object> startRequestLog = new HashMap<>();
            startRequestLog.put("event", "plugin_audio_config_start");
            startRequestLog.put("success", "true");
            startRequestLog.put("message", "开始录音配置");
            TnLogManager.getInstance().addLog(startRequestLog);

            JSONObject audioTrackSet = options.getJSONObject("audioTrackSet");
            boolean isTranslation = true;
            if (options.get("isTranslation") != null) {
                isTranslation = options.getBoolean("isTranslation");
            }
            Integer bitRate = options.getInteger("bitRate");
            Integer resetRecordInterval = options.getInteger("resetRecordInterval");
            // A missing or negative interval becomes 5. A value of 0 is kept as given and sent to
            // the service unchanged.
            if (resetRecordInterval == null || resetRecordInterval < 0) {
                resetRecordInterval = 5; // 默认值 5
            }
            Integer sampleRate = options.getInteger("sampleRate");
            int audioSampleRate = 0; // 默认采样率为0
            if (options.containsKey("audioSampleRate")) {
                audioSampleRate = options.getInteger("audioSampleRate");
            }

            int audioBitRate = 0; // 默认比特率为0
            if (options.containsKey("audioBitRate")) {
                audioBitRate = options.getInteger("audioBitRate");
            }

            // 优先采用音频采样率配置
            if (audioSampleRate > 0) {
                sampleRate = audioSampleRate;
            }

            // 安卓设备系统的缓冲区大小（读取但未使用）
            if (options.get("androidBufferSize") != null) {
                options.getInteger("androidBufferSize");
            }
            // 录音文件类型
            String type = options.getString("type");
            if (options.containsKey("isTrans")) {
                options.getBooleanValue("isTrans");
            }

            // 发送开始事件到JS
            if (jsCallbackHandler != null) {
                sendLogToJS("开始录音配置...", "RecordStart", false, jsCallbackHandler);
            }

            // 处理音轨设置
            if (audioTrackSet != null) {
                Boolean autoGainControl = audioTrackSet.getBoolean("autoGainControl");
                Boolean echoCancellation = audioTrackSet.getBoolean("echoCancellation");
                Boolean noiseSuppression = audioTrackSet.getBoolean("noiseSuppression");

                if (jsCallbackHandler != null) {
                    sendLogToJS(String.format("音频配置 - AGC:%s, AEC:%s, NS:%s",
                            autoGainControl, echoCancellation, noiseSuppression),
                            "AudioConfig", false, jsCallbackHandler);
                }

                // 记录音频配置参数
                Map<String, Object> audioConfigLog = new HashMap<>();
                audioConfigLog.put("event", "plugin_audio_config_params");
                audioConfigLog.put("success", "true");
                audioConfigLog.put("message", "音频配置参数");
                TnLogManager.getInstance().addLog(audioConfigLog);
            }

            if (jsCallbackHandler != null) {
                // These defaults (16000 Hz, 16 bit, mp3) only shape the log text. The values
                // passed to the service and to the config log stay exactly as parsed, nulls
                // included.
                int finalSampleRateForLog = sampleRate != null ? sampleRate : 16000;
                int finalBitRateForLog = bitRate != null ? bitRate : 16;
                String finalTypeForLog = type != null ? type : "mp3";
                sendLogToJS(String.format("录音参数 - 采样率:%sHz, 比特率:%s位, 格式:%s",
                        finalSampleRateForLog, finalBitRateForLog, finalTypeForLog),
                        "RecordParams", false, jsCallbackHandler);
            }

            // 记录开始录音请求终端参数
            Map<String, Object> recordAudioParamsLog = new HashMap<>();
            recordAudioParamsLog.put("event", "plugin_audio_record_params");
            recordAudioParamsLog.put("success", "true");
            recordAudioParamsLog.put("message", "录音配置参数");
            TnLogManager.getInstance().addLog(recordAudioParamsLog);

            // 创建输出文件
            String outputName = "record_trans_" + System.currentTimeMillis() + ".mp3";
            File outputDir = Utils.getApp().getExternalFilesDir(null);
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            String outputPath = new File(outputDir, outputName).getAbsolutePath();

            // 记录最终的关键变量值
            final Integer finalBitRate = bitRate;
            final Integer finalSampleRate = sampleRate;

            // 启动录音服务
            boolean initResult = startRealRecording(sampleRate, bitRate,
                    resetRecordInterval, 6400, audioBitRate,
                    outputPath,
                    jsCallback);

            // A true result only means the service start call did not throw; capture failures
            // inside the service arrive later through errorDataReceiver. isRecording is set before
            // the timer starts because resetRecordAliveTimer and processPCMBuffer both test it.
            if (initResult) {
                // 设置录音状态
                isRecording = true;

                // 重置降级状态（新会话开始，清除上次残留）
                sampleRateDegraded = false;

                // 启动录音生存定时器（10秒）
                startRecordAliveTimer();

                // 使用 PCM socket 通道时，启动 PCM 流饥饿降级检测
                if (BaseConfig.shouldUsePcmSocket(sampleRate != null ? sampleRate : 16000)) {
                    // Starvation detection, and with it the automatic switch to 16 kHz, is armed
                    // only when BaseConfig.shouldUsePcmSocket accepts the requested rate, with
                    // null treated as 16000. On the broadcast-only path the checker is never
                    // armed.
                    arm5sHeartbeat();
                }

                // 发送成功事件到JS
                if (jsCallbackHandler != null) {
                    sendLogToJS("真实录音开始成功，心跳监控已启动", "RecordStart", false, jsCallbackHandler);
                }

                AudioRecordWidgetData data = new AudioRecordWidgetData(true, "正在录音 00:00", "开始录音",
                        0);
                // isTranslation defaults to true, so the widget start state is posted only when
                // the caller passes isTranslation false explicitly; the stop state is always
                // posted.
                if (!isTranslation) {
                    LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class).postAcrossProcess(data);
                }
                // 成功回调（使用invokeAndKeepAlive保持长连接）
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("action", "recordStart");
                    result.put("outputPath", outputPath);
                    // recordId comes from a second clock read and is not linked to
                    // currentRecordingSessionId, which is generated only after this callback has
                    // already been sent.
                    result.put("recordId", "record_" + System.currentTimeMillis());
                    result.put("message", "Recording started successfully");
                    callback.invokeAndKeepAlive(result);
                }

                // The new session id is assigned only here, after the success callback, so
                // anything logged earlier in this call still carries the previous session's id, or
                // null on the first start.
                currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();
                // 记录录音开始时间
                recordingStartTime = System.currentTimeMillis();
                // 重置统计数据
                heartbeatCount = 0; // 录音心跳次数
                bufferSendCount = 0; // 缓冲区发送次数
                jsCallbackCount = 0; // JS 回调次数

                // An empty object lets the config log below read the three flags as null instead
                // of failing when no audioTrackSet was sent.
                if (audioTrackSet == null) {
                    audioTrackSet = new JSONObject();
                }

                String finalTypeValue = TextUtils.isEmpty(type) ? "" : type;

                // 记录录音开始配置参数
                Map<String, Object> configParams = new HashMap<>();
                configParams.put("sample_rate", finalSampleRate);
                configParams.put("bit_rate", finalBitRate);
                configParams.put("record_type", finalTypeValue);
                configParams.put("auto_gain_control", audioTrackSet.getBoolean("autoGainControl"));
                configParams.put("echo_cancellation", audioTrackSet.getBoolean("echoCancellation"));
                configParams.put("noise_suppression", audioTrackSet.getBoolean("noiseSuppression"));
                TnRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, configParams);

            } else {
                // Reached only when startRealRecording returned false after catching an exception.
                // The failure is reported to jsCallback, to the shared log handler and to
                // callback, then logged against the current session id, which at this point is
                // still the previous one or null.
                if (jsCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("message", "录音开始失败：未知错误");
                    jsCallback.invokeAndKeepAlive(result);
                }

                TnLogUtil.eDebug(TAG, "录音开始失败：未知错误");

                if (jsCallbackHandler != null) {
                    sendLogToJS("录音开始失败：未知错误", "RecordStart", true, jsCallbackHandler);
                }
                // 错误回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "error");
                    result.put("action", "recordStart");
                    result.put("message", "录音开始失败：未知错误");
                    callback.invokeAndKeepAlive(result);
                }

                TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "record_start_failed",
                        "录音开始失败：未知错误");
                TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, false, 0, 0, "",
                        heartbeatCount, bufferSendCount, jsCallbackCount);

                // 记录真实录音开始失败日志
                Map<String, Object> failureLog = new HashMap<>();
                failureLog.put("event", "plugin_audio_realrecord_start_failure"); // 真实录音开始失败
                failureLog.put("success", "false");
                failureLog.put("message", "真实录音开始失败");

                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_realrecord_start_failure",
                        "真实录音开始失败", failureLog);
            }

        } catch (Exception e) {
            // 异常处理
            if (jsCallback != null) {
                JSONObject result = new JSONObject();
                result.put("message", "真实录音开始失败:" + e.getMessage());
                jsCallback.invokeAndKeepAlive(result);
            }

            TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "record_start_failed", e.getMessage());
            TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, false, 0, 0, "",
                    heartbeatCount, bufferSendCount, jsCallbackCount);

            // 记录真实录音开始失败日志（开始录音请求到插件，真实启动录音服务失败）
            Map<String, Object> failureLog = new HashMap<>();
            failureLog.put("event", "plugin_audio_realrecord_start_failure"); // 真实录音开始失败
            failureLog.put("success", "false");
            failureLog.put("message", "真实录音开始失败");

            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_realrecord_start_failure",
                    "真实录音开始失败", failureLog);
        }
    }

    /**
     * Order matters here. Resources are torn down first, then the global voiceRecordStop event and
     * the callback both report currentRecordFilePath, and only after that is the path cleared.
     * options must be non-null, because its toJSONString call runs before cleanup and a failure
     * there would skip the stop entirely.
     */
    public void handleRecordStop(JSONObject options, UniJSCallback callback, AbsSDKInstance uniAppInstance) {
        try {
            // 记录请求停止录音日志
            Map<String, Object> stopRequestLog = new HashMap<>();
            stopRequestLog.put("event", "plugin_audio_stoprecord_start");
            stopRequestLog.put("success", "true");
            stopRequestLog.put("message", "停止录音");
            TnLogManager.getInstance().addLog(stopRequestLog);

            TnLogUtil.debug(TAG, "停止录音 - 参数: " + options.toJSONString());

            // 停止录音服务
            stopRecordingAndCleanup();

            // 发送成功事件到JS
            if (jsCallbackHandler != null) {
                sendLogToJS("录音已停止", "RecordStop", false, jsCallbackHandler);
            }

            // 触发录音停止事件
            if (uniAppInstance != null) {
                JSONObject eventData = new JSONObject();
                eventData.put("status", "success");
                eventData.put("action", "recordStop");
                eventData.put("filePath", currentRecordFilePath);
                uniAppInstance.fireGlobalEventCallback("voiceRecordStop", eventData);
            }

            // A separate try, so that failing to read the file length only loses the end log and
            // never blocks the callback below.
            try {
                if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                    TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, true, 0,
                            FileUtils.getFileLength(currentRecordFilePath), currentRecordFilePath,
                            heartbeatCount, bufferSendCount, jsCallbackCount);
                }
            } catch (Exception e) {
                TnLogUtil.debug(TAG, "停止录音 - 获取文件长度异常: " + e.getMessage());
            }
            // 成功回调（使用invokeAndKeepAlive保持长连接）
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("action", "recordStop");
                result.put("filePath", currentRecordFilePath);
                // 录音停止时，传递本次录音的路径信息
                callback.invokeAndKeepAlive(result);
            }

            // Cleared after both reports, so a later session never reports the previous session's
            // file. The notification throttle is also reopened for the next session.
            currentRecordFilePath = "";
            lastNotificationUpdateTime = 0;

        } catch (Exception e) {
            TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "record_stop_failed", e.getMessage());
            TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, false, 0, 0, "",
                    heartbeatCount, bufferSendCount, jsCallbackCount);
        }
    }

    /**
     * Replaces any earlier handler with the new callback; from then on every log and PCM frame
     * goes to it. The noop is posted through a Handler on the calling thread's looper, so the call
     * must come from a thread with a Looper, or the exception is swallowed after the handler has
     * already been stored.
     */
    public void handleJsCall(JSONObject options, UniJSCallback jsCallback) {
        // 将回调注册为长连接回调
        if (jsCallback != null) {
            try {
                // 使用invokeAndKeepAlive保持回调长连接
                this.jsCallbackHandler = jsCallback; // 保存长连接回调

                // 测试长连接是否正常工作
                sendLogToJS("TNRecord plugin initialized successfully", "TNRecord", false, jsCallback);

                // 延迟发送一个测试noop回调，确保长连接通道正常
                new Handler().postDelayed(() -> {
                    sendNoopToJS(jsCallback);
                }, 100);

                Map<String, Object> createLog = new HashMap<>();
                createLog.put("event", "plugin_audio_createjscall_complete"); // 建立长连接回调完成
                createLog.put("success", "true");
                createLog.put("message", "建立长连接回调完成");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_createjscall_complete",
                        "建立长连接回调完成", createLog);

            } catch (Exception e) {

            }
        }
    }

    /**
     * 处理录音心跳检测
     */
    public void handleRecordAlive(JSONObject options, UniJSCallback jsCallback) {
        try {
            if (isRecording) {
                // 心跳计数加一
                heartbeatCount++;

                // 重置录音生存定时器
                resetRecordAliveTimer();

                // 同时发送日志到JS（用于控制台调试）
                if (jsCallbackHandler != null) {
                    sendLogToJS("录音心跳正常", "RecordAlive", false, jsCallbackHandler);
                }

                // 每 TNRecordingProgressReportInterval 次心跳更新一次进度
                if (heartbeatCount % TNRecordingProgressReportInterval == 0) {
                    int elapsedMs = (int) (System.currentTimeMillis() - recordingStartTime);
                    TnRecordingLogHelper.getInstance().logRecordingProgress(currentRecordingSessionId, bufferSendCount,
                            heartbeatCount, jsCallbackCount, elapsedMs);
                }

                // 检测心跳间隔异常
                long currentTime = System.currentTimeMillis();
                long timeSinceLastHeartbeat = currentTime - lastHeartbeatTime;
                // The check is skipped until a first heartbeat has set lastHeartbeatTime. For
                // example, heartbeats at 1000 ms and 1020 ms give a gap of 20, which is above 15
                // and is logged.
                if (timeSinceLastHeartbeat > TNRecordingHeartbeatAbnormalThreshold
                        && lastHeartbeatTime > 0) { // 超过异常阈值
                    Map<String, Object> record_alive_exceptionParams = new HashMap<>();
                    record_alive_exceptionParams.put("event",
                            "plugin_audio_recordalive_exception");
                    record_alive_exceptionParams.put("message",
                            String.format("心跳间隔异常 (%dms)%dms", timeSinceLastHeartbeat,
                                    TNRecordingHeartbeatAbnormalThreshold));
                    record_alive_exceptionParams.put("success", "false");
                    record_alive_exceptionParams.put("heartbeat_count", heartbeatCount);
                    record_alive_exceptionParams.put("time_since_last", timeSinceLastHeartbeat);
                    record_alive_exceptionParams.put("exception_type", "heartbeat_interval_abnormal");
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_recordalive_exception",
                            String.format("心跳间隔异常 (%dms)%dms", timeSinceLastHeartbeat,
                                    TNRecordingHeartbeatAbnormalThreshold), record_alive_exceptionParams);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(String.format("心跳间隔异常 (%dms)%dms", timeSinceLastHeartbeat,
                                TNRecordingHeartbeatAbnormalThreshold),
                                "HeartbeatWarning", true, jsCallbackHandler);
                    }

                }

                // Updated only after the check, so each heartbeat is measured against the one just
                // before it.
                lastHeartbeatTime = currentTime;

                // 心跳成功回调 - 使用invokeAndKeepAlive保持长连接，供 UniApp 继续监听
                if (jsCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("action", "recordAlive");
                    result.put("message", "Heart beat received");
                    jsCallback.invokeAndKeepAlive(result);
                }

            } else {
                TnLogUtil.debug(TAG, "收到心跳但录音未在进行中");

                // 录音未在进行中的错误回调
                if (jsCallback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "error");
                    result.put("action", "recordAlive");
                    result.put("message", "Recording is not active");
                    jsCallback.invokeAndKeepAlive(result);
                }

                // 记录异常状态日志
                Map<String, Object> record_alive_exceptionParams = new HashMap<>();
                record_alive_exceptionParams.put("event",
                        "plugin_audio_recordalive_exception");
                record_alive_exceptionParams.put("success", "true");
                record_alive_exceptionParams.put("message", "收到心跳但录音未在进行中");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_recordalive_exception",
                        "收到心跳但录音未在进行中", record_alive_exceptionParams);
            }

        } catch (Exception e) {

        }
    }

    /**
     * 处理文件写入操作
     * 录音插件原生 writeFile 功能实现
     */
    public void handleWriteFile(JSONObject options, UniJSCallback callback) {
        try {
            String path = options.getString("path"); // 需要写入的文件路径
            String dataBase64 = options.getString("dataBase64"); // 需要写入的内容（base64格式）
            Boolean append = options.getBoolean("append"); // 是否追加写入
            Integer seekOffset = options.getInteger("seekOffset"); // 文件写入起始偏移量

            // 参数验证和默认值
            if (append == null)
                append = false;
            if (seekOffset == null)
                seekOffset = 0;

            // 入参路径判断
            if (path == null || path.isEmpty()) {
                TnLogUtil.eDebug(TAG, "写入文件失败：路径参数为空");

                // ========== 原日志报告记录 start ==========
                Map<String, Object> record_writefile_path_failureParams = new HashMap<>();
                record_writefile_path_failureParams.put("success", "false");
                record_writefile_path_failureParams.put("message", "写入文件失败,路径为空");
                record_writefile_path_failureParams.put("event",
                        "plugin_audio_writefile_path_failure");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,
                        "plugin_audio_writefile_exception", "写入文件失败,路径为空", record_writefile_path_failureParams);
                // ========== 原日志报告记录 end ==========
                // 参数验证错误回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "error");
                    result.put("action", "writeFile");
                    result.put("message", "路径参数不能为空");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            // 数据验证和处理
            byte[] dataBytes;
            if (dataBase64 != null && !dataBase64.isEmpty()) {
                try {
                    // 解码base64
                    dataBytes = Base64.decode(dataBase64, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                    String errorMsg = "Base64数据格式错误: " + e.getMessage();
                    TnLogUtil.eDebug(TAG, "写入文件失败：" + errorMsg);

                    // ========== 原日志报告记录 start ==========
                    Map<String, Object> record_base64_failureParams = new HashMap<>();
                    record_base64_failureParams.put("success", "false");
                    record_base64_failureParams.put("message", "写入文件失败,Base64数据解析失败");
                    record_base64_failureParams.put("event",
                            "plugin_audio_writefile_base64_failure");
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,
                            "plugin_audio_writefile_base64_failure", "写入文件失败,Base64数据解析失败",
                            record_base64_failureParams);
                    // ========== 原日志报告记录 end ==========

                    // base64验证错误回调
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("status", "error");
                        result.put("action", "writeFile");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                    return;
                }
            } else {
                // 空数据也是允许的（创建空文件）
                dataBytes = new byte[0];
                TnLogUtil.debug(TAG, "空数据，创建空文件");
            }

            // 解析文件路径并创建目录
            String fullPath = resolveFilePath(path);
            File file = new File(fullPath);
            File parentDir = file.getParentFile();
            // A null parent, for a bare file name, skips directory creation. A parent that mkdirs
            // fails to create ends the call with an error before any write is attempted.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    String errorMsg = "创建目录失败：" + parentDir.getAbsolutePath();
                    TnLogUtil.eDebug(TAG, errorMsg);

                    // ========== 原日志报告记录 start ==========
                    Map<String, Object> record_createdir_failureParams = new HashMap<>();
                    record_createdir_failureParams.put("success", "false");
                    record_createdir_failureParams.put("message", "写入文件失败,创建目录失败");
                    record_createdir_failureParams.put("event",
                            "plugin_audio_writefile_createdir_failure");
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,
                            "plugin_audio_writefile_createdir_failure", "写入文件失败,创建目录失败",
                            record_createdir_failureParams);
                    // ========== 原日志报告记录 end ==========

                    // 创建目录失败回调
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("status", "error");
                        result.put("action", "writeFile");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                    return;
                }
            }

            // 执行文件写入操作
            boolean writeSuccess = writeData(dataBytes, fullPath, append, seekOffset);

            if (writeSuccess) {
                // 记录录音操作 保存录音的上一次写入路径
                currentRecordFilePath = fullPath;
                // 发送成功事件到JS
                if (jsCallbackHandler != null) {
                    String successMsg = String.format("文件写入成功: %s, 大小: %d bytes",
                            file.getName(), dataBytes.length);
                    sendLogToJS(successMsg, "WriteFile", false, jsCallbackHandler);
                }

                // 成功回调（使用invokeAndKeepAlive保持长连接）
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("action", "writeFile");
                    result.put("message", "文件写入成功");
                    // 构建值对象
                    JSONObject value = new JSONObject();
                    value.put("fullPath", fullPath);
                    value.put("size", dataBytes.length);
                    result.put("value", value);
                    callback.invokeAndKeepAlive(result);
                }

                // MP3记录写入进度日志（每60秒记录一次）
                long currentTime = System.currentTimeMillis();
                // The first successful write after a reset logs at once. After that, a write logs
                // only when at least 60000 ms have passed since the last logged one; for example,
                // writes at 0 s, 30 s and 61 s log only at 0 s and 61 s.
                if (lastWriteFileLogTime == 0 || currentTime - lastWriteFileLogTime >= 60000) { // 60秒 = 60000毫秒
                    try {
                        // 写入完成后立即获取当前文件总长度
                        long currentFileSize = file.exists() ? file.length() : 0;

                        // 计算当前录音时长（秒）
                        long recordingDuration = 0;
                        // Uses integer division, so a start at 10,000 ms and a write at 75,500 ms
                        // give a duration of 65 s.
                        if (recordingStartTime > 0) {
                            recordingDuration = (currentTime - recordingStartTime) / 1000;
                        }

                        // 记录MP3文件写入进度
                        Map<String, Object> writeFileLog = new HashMap<>();
                        Map<String, Object> value = new HashMap<>();
                        value.put("fullPath", fullPath);
                        value.put("current_file_size", currentFileSize);
                        value.put("recording_duration", recordingDuration);
                        writeFileLog.put("event", "plugin_audio_writefile_progress");
                        writeFileLog.put("message",
                                String.format("MP3文件写入进度（每60秒统计）: %s", file.getName()));
                        writeFileLog.put("success", "true");
                        writeFileLog.put("value", value);
                        TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_writefile_progress",
                                String.format("MP3文件写入进度（每60秒统计）: %s", file.getName()), writeFileLog);

                        lastWriteFileLogTime = currentTime;

                    } catch (Exception logException) {
                        String errorMsg = "发送写入进度日志失败: " + logException.getMessage();
                        TnLogUtil.eDebug(TAG, errorMsg);
                    }
                }

            } else {
                String errorMsg = "文件写入失败：未知错误";
                TnLogUtil.eDebug(TAG, errorMsg);

                // 发送错误事件到JS
                if (jsCallbackHandler != null) {
                    sendLogToJS(errorMsg, "WriteFile", true, jsCallbackHandler);
                }

                // 错误回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "error");
                    result.put("action", "writeFile");
                    result.put("message", errorMsg);
                    callback.invokeAndKeepAlive(result);
                }
            }

        } catch (Exception e) {
            String errorMsg = "文件写入异常：" + e.getMessage();
            TnLogUtil.eDebug(TAG, errorMsg);
            e.printStackTrace();

            // 发送错误事件到JS
            if (jsCallbackHandler != null) {
                sendLogToJS(errorMsg, "WriteFile", true, jsCallbackHandler);
            }

            // 异常回调
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "error");
                result.put("action", "writeFile");
                result.put("message", errorMsg);
                callback.invokeAndKeepAlive(result);
            }

            // 记录异常日志

            // ========== 原日志报告记录 start ==========
            Map<String, Object> record_writefile_failureParams = new HashMap<>();
            record_writefile_failureParams.put("event", "plugin_audio_writefile_failure");
            record_writefile_failureParams.put("success", "false");
            record_writefile_failureParams.put("message", "文件写入失败");
            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_writefile_failure",
                    "文件写入失败", record_writefile_failureParams);
            // ========== 原日志报告记录 end ==========
        }
    }

    /**
     * 处理文件删除操作
     * 录音插件原生 deleteFile 功能实现
     */
    public void handleDeleteFile(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "删除文件 -:" + GsonUtils.toJson(options));

            String path = options.getString("path"); // 删除文件的路径地址
            int isDir = 0;

            // 参数验证
            if (options.getIntValue("isDir") == 1) {
                isDir = 1; // 删除目标为目录
            }

            if (TextUtils.isEmpty(path)) {
                TnLogUtil.eDebug(TAG, "删除文件失败：路径参数为空");

                // ========== 原日志报告记录 start ==========
                Map<String, Object> record_deletefile_path_failureParams = new HashMap<>();
                record_deletefile_path_failureParams.put("success", "false");
                record_deletefile_path_failureParams.put("message", "删除文件失败,路径为空");
                record_deletefile_path_failureParams.put("event",
                        "plugin_audio_deletefile_path_failure");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_path_failure",
                        "删除文件失败,路径为空", record_deletefile_path_failureParams);
                // ========== 原日志报告记录 end ==========

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "error");
                    result.put("message", "路径参数不能为空");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            // 解析文件路径
            String fullPath = resolveFilePath(path);
            File file = new File(fullPath);
            FileUtils.isFileExists(file);

            // 2. 文件存在则删除
            if (file.exists()) {
                // 3. 判断是否为文件夹
                if (file.isDirectory()) {
                    if (isDir == 0) {
                        // 如果isDir == 0 且目标是文件夹，则返回错误信息不主动删除文件
                        TnLogUtil.eDebug(TAG, "删除文件失败：路径参数为目录，但 isDir 参数为 false");

                        // ========== 原日志报告记录 start ==========
                        Map<String, Object> record_deletefile_dir_errorParams = new HashMap<>();
                        record_deletefile_dir_errorParams.put("success", "false");
                        record_deletefile_dir_errorParams.put("message", "删除失败，目标是目录但未指定isDir参数");
                        record_deletefile_dir_errorParams.put("event",
                                "plugin_audio_deletefile_dir_error");
                        record_deletefile_dir_errorParams.put("file_path", fullPath);
                        TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_dir_error",
                                "删除失败，目标是目录但未指定isDir参数",
                                record_deletefile_dir_errorParams);

                        // ========== 原日志报告记录 end ==========

                        // 发送错误事件到JS
                        if (jsCallbackHandler != null) {
                            sendLogToJS("删除失败，目标是目录但未指定isDir参数", "DeleteFile", true,
                                    jsCallbackHandler);
                        }

                        // 判断用户回调
                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("action", "deleteFile");
                            result.put("status", "error");
                            result.put("message", "删除失败，目标是目录但未指定isDir参数");
                            callback.invokeAndKeepAlive(result);
                        }
                        return;
                    }
                    // isDir == 1 表示确实想删除文件夹，继续执行删除逻辑
                }

                // 4. 调用 FileUtils.delete 删除文件
                boolean deleteSuccess = FileUtils.delete(file);

                // Both results reach JS twice: once as a log on the shared handler and once on the
                // caller's callback.
                if (deleteSuccess) {
                    // 删除成功
                    TnLogUtil.debug(TAG, "\ufe0f 删除文件成功");

                    // ========== 原日志报告记录 start ==========
                    Map<String, Object> plugin_audio_deletefile_successParams = new HashMap<>();
                    plugin_audio_deletefile_successParams.put("success", "true");
                    plugin_audio_deletefile_successParams.put("message", "文件删除成功");
                    plugin_audio_deletefile_successParams.put("event",
                            "plugin_audio_deletefile_success");
                    plugin_audio_deletefile_successParams.put("file_path", fullPath);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_success",
                            "文件删除成功", plugin_audio_deletefile_successParams);
                    // ========== 原日志报告记录 end ==========

                    // 发送成功事件到JS
                    if (jsCallbackHandler != null) {
                        sendLogToJS("文件删除成功", "DeleteFile", false, jsCallbackHandler);
                    }

                    // 判断开发者是否设置回调参数，如果设置则进入回调
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "success");
                        result.put("message", "文件删除成功");
                        callback.invokeAndKeepAlive(result);
                    }

                } else {
                    // 删除失败
                    TnLogUtil.debug(TAG, "\ufe0f 文件删除失败");
                    // ========== 原日志报告记录 start ==========
                    Map<String, Object> plugin_audio_deletefile_failureParams = new HashMap<>();
                    plugin_audio_deletefile_failureParams.put("success", "false");
                    plugin_audio_deletefile_failureParams.put("message", "文件删除失败");
                    plugin_audio_deletefile_failureParams.put("event",
                            "plugin_audio_deletefile_failure");
                    plugin_audio_deletefile_failureParams.put("file_path", fullPath);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_dir_error",
                            "删除失败，目标是目录但未指定isDir参数",
                            plugin_audio_deletefile_failureParams);
                    // ========== 原日志报告记录 end ==========

                    // 发送错误事件到JS
                    if (jsCallbackHandler != null) {
                        sendLogToJS("文件删除失败", "DeleteFile", true, jsCallbackHandler);
                    }
                    // 错误回调
                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "error");
                        result.put("message", "文件删除失败");
                        callback.invokeAndKeepAlive(result);
                    }
                }

            } else {
                // 5. 文件或目录不存在
                TnLogUtil.debug(TAG, "\ufe0f 文件不存在，跳过删除");

                // ========== 原日志报告记录 start ==========
                Map<String, Object> plugin_audio_deletefile_notexistParams = new HashMap<>();
                plugin_audio_deletefile_notexistParams.put("success", "false");
                plugin_audio_deletefile_notexistParams.put("file_path", fullPath);
                plugin_audio_deletefile_notexistParams.put("message", "文件不存在，跳过删除:");
                plugin_audio_deletefile_notexistParams.put("event",
                        "plugin_audio_deletefile_notexist");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_notexist",
                        "文件不存在，跳过删除", plugin_audio_deletefile_notexistParams);
                // ========== 原日志报告记录 end ==========

                // 发送不存在提醒到JS
                if (jsCallbackHandler != null) {
                    sendLogToJS("文件不存在，跳过删除", "DeleteFile", false, jsCallbackHandler);
                }
                // 判断开发者是否设置回调参数，如果设置则进入回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "success");
                    result.put("message", "文件不存在");
                    callback.invokeAndKeepAlive(result);
                }
            }

        } catch (Exception e) {
            // 异常处理
            // ========== 原日志报告记录 start ==========
            Map<String, Object> plugin_audio_deletefile_failureParams = new HashMap<>();
            plugin_audio_deletefile_failureParams.put("success", "false");
            plugin_audio_deletefile_failureParams.put("message", e.getMessage());
            plugin_audio_deletefile_failureParams.put("event",
                    "plugin_audio_deletefile_failure");
            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_deletefile_dir_error",
                    "删除失败，目标是目录但未指定isDir参数",
                    plugin_audio_deletefile_failureParams);
            // ========== 原日志报告记录 end ==========

            if (jsCallbackHandler != null) {
                sendLogToJS(e.getMessage(), "DeleteFile", true, jsCallbackHandler);
            }
            // 错误回调
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("action", "deleteFile");
                result.put("status", "error");
                result.put("message", e.getMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    /**
     * 处理文件路径解析
     */
    public void handleResolvePath(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "解析文件路径 -:" + GsonUtils.toJson(options));

            String path = options.getString("path"); // 需要解析的路径地址
            // getBooleanValue yields false when pathInfo is absent, so by default only the path is
            // returned.
            boolean showPathInfo = options.getBooleanValue("pathInfo"); // 是否返回路径信息

            // 参数验证
            if (TextUtils.isEmpty(path)) {
                TnLogUtil.eDebug(TAG, "删除文件失败：路径参数为空");

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "resolvePath");
                    result.put("status", "error");
                    result.put("message", "路径参数不能为空");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            // 解析文件路径
            String fullPath = resolveFilePath(path);
            // Staging map: only its pathInfo entry is copied into the callback result, and only
            // when showPathInfo is set.
            Map<String, Object> result = new HashMap<>();

            // 返回数据
            result.put("fullPath", fullPath);

            File file = new File(fullPath);
            boolean isDirectory = file.isDirectory();
            boolean exists = file.exists();
            // 需要返回路径信息
            if (showPathInfo) {
                Map<String, Object> pathInfo = new HashMap<>();
                pathInfo.put("isExists", file.exists()); // 路径是否存在
                pathInfo.put("isFile", file.isFile()); // 判断是否是文件
                pathInfo.put("isDirectory", file.isDirectory()); // 判断是否是文件夹
                if (exists && !isDirectory) {
                    pathInfo.put("size", FileUtils.getSize(file)); // 文件大小
                    pathInfo.put("date", FileUtils.getFileLastModified(file)); // 文件最后修改时间
                }

                result.put("pathInfo", pathInfo);
            }
            TnLogUtil.debug(TAG, "路径解析成功");
            if (jsCallbackHandler != null) {
                sendLogToJS("路径解析成功: " + fullPath, "ResolvePath", false, jsCallbackHandler);
            }

            // 成功回调
            if (callback != null) {
                JSONObject callbackResult = new JSONObject();
                callbackResult.put("action", "resolvePath");
                callbackResult.put("status", "success");
                callbackResult.put("message", "路径解析成功");
                // 默认携带路径
                callbackResult.put("fullPath", fullPath);
                if (showPathInfo) {
                    if (result.containsKey("pathInfo")) {
                        // 携带路径信息
                        callbackResult.put("pathInfo", result.get("pathInfo"));
                    }
                }
                callback.invokeAndKeepAlive(callbackResult);
            }
        } catch (Exception e) {

        }
    }

    /**
     * 通知录音服务
     */

    public void handleNotifyService(JSONObject options, UniJSCallback callback) {

        try {
            // 创建全局广播意图
            Intent msgIntent = new Intent("com.ht.action.ACTION_NOTIFICATION_DATA");

            String title = options.getString("title"); // 通知标题
            String content = options.getString("content"); // 通知内容

            msgIntent.putExtra("title", title != null ? title : "正在录音");
            msgIntent.putExtra("content", content != null ? content : "正在录音中，请勿关闭App运行");
            // sendLogToJS returns at once for a null handler, so this is safe to call before
            // handleJsCall.
            sendLogToJS("收到通知更新", "NotifyService", false, jsCallbackHandler);

            // 添加节流机制，避免频繁更新通知
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastNotificationUpdateTime > 900) { // 900ms节流

                // 使用全局广播
                this.context.sendBroadcast(msgIntent);

                lastNotificationUpdateTime = currentTime;

                if (title != null) {
                    new AudioRecordWidgetData(isRecording, title, content, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理录音降噪：异步处理
     */
    public void handleProcessLocalAudioWithDenoise(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "开始处理降噪请求");

            // 解析请求参数
            String filePath = options.getString("filePath"); // 音频文件路径
            Boolean enableDenoise = options.getBoolean("enableDenoise"); // 是否开启降噪

            // 默认开启降噪
            if (enableDenoise == null) {
                enableDenoise = true;
            }

            // 参数验证
            if (TextUtils.isEmpty(filePath)) {
                TnLogUtil.eDebug(TAG, "音频文件路径为空");
                // 错误回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "音频文件路径不能为空");
                    callback.invoke(result);
                }
                return;
            }

            // 异步处理降噪
            final boolean finalEnableDenoise = enableDenoise;
            // Catching Throwable on the worker thread means even errors such as OutOfMemoryError
            // produce an error result instead of killing the thread silently.
            new Thread(() -> {
                try {
                    TnLogUtil.debug(TAG, String.format("处理音频 - 路径:%s, 降噪:%b",
                            filePath, finalEnableDenoise));

                    // 检查文件是否存在
                    File inputFile = new File(filePath);
                    if (!inputFile.exists()) {
                        throw new Exception("文件不存在: " + filePath);
                    }

                    // 创建处理器并执行降噪
                    AudioDenoiseProcessor processor = new AudioDenoiseProcessor(context);
                    // A duration of 0 in the result means the metadata of the output file could
                    // not be read; see getAudioDuration.
                    String outputPath = processor.processLocalAudio(filePath, finalEnableDenoise);

                    // 计算音频时长
                    long duration = getAudioDuration(outputPath);

                    // 构建结果
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("filePath", outputPath);
                    result.put("duration", duration);

                    TnLogUtil.debug(TAG, String.format("音频处理成功 - 输出:%s, 时长:%dms",
                            outputPath, duration));

                    // 返回结果
                    if (callback != null) {
                        callback.invoke(result);
                    }

                    // 释放处理器资源
                    processor.release();

                    // 清理旧临时文件
                    processor.cleanupOldTempFiles(24 * 60 * 60 * 1000L); // 24小时

                } catch (Throwable e) {
                    TnLogUtil.eDebug(TAG, "音频处理失败: " + e.getMessage());
                    e.printStackTrace();

                    // 构建错误结果
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("success", false);
                    errorResult.put("error", e.getMessage() != null ? e.getMessage() : "音频处理失败");

                    // 返回错误
                    if (callback != null) {
                        callback.invoke(errorResult);
                    }
                }
            }).start();

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "处理降噪请求异常: " + e.getMessage());
            e.printStackTrace();

            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage() != null ? e.getMessage() : "处理请求失败");
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 处理跳过空白：异步处理
     */
    public void handleProcessLocalAudioWithSkipSilence(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "开始处理跳过空白请求");

            // 解析请求参数
            String filePath = options.getString("filePath"); // 音频文件路径

            // 参数验证
            if (TextUtils.isEmpty(filePath)) {
                TnLogUtil.eDebug(TAG, "音频文件路径为空");
                // 错误回调
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("error", "音频文件路径不能为空");
                    callback.invoke(result);
                }
                return;
            }

            // 异步处理跳过空白
            new Thread(() -> {
                try {
                    TnLogUtil.debug(TAG, String.format("处理音频（跳过空白） - 路径:%s",
                            filePath));

                    // 检查文件是否存在
                    File inputFile = new File(filePath);
                    if (!inputFile.exists()) {
                        throw new Exception("文件不存在: " + filePath);
                    }

                    // 创建处理器并执行跳过空白
                    AudioSkipSilenceProcessor processor = new AudioSkipSilenceProcessor(context);
                    String outputPath = processor.processLocalAudio(filePath);

                    // 计算音频时长
                    long duration = getAudioDuration(outputPath);

                    // 构建结果
                    JSONObject result = new JSONObject();
                    result.put("success", true);
                    result.put("filePath", outputPath);
                    result.put("duration", duration);

                    TnLogUtil.debug(TAG, String.format("音频处理成功 - 输出:%s, 时长:%dms",
                            outputPath, duration));

                    // 返回结果
                    if (callback != null) {
                        callback.invoke(result);
                    }

                    // 释放处理器资源
                    processor.release();

                    // 清理旧临时文件
                    processor.cleanupOldTempFiles(24 * 60 * 60 * 1000L); // 24小时

                } catch (Throwable e) {
                    TnLogUtil.eDebug(TAG, "音频处理失败: " + e.getMessage());
                    e.printStackTrace();

                    // 构建错误结果
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("success", false);
                    errorResult.put("error", e.getMessage() != null ? e.getMessage() : "音频处理失败");

                    // 返回错误
                    if (callback != null) {
                        callback.invoke(errorResult);
                    }
                }
            }).start();

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "处理跳过空白请求异常: " + e.getMessage());
            e.printStackTrace();

            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", e.getMessage() != null ? e.getMessage() : "处理请求失败");
                callback.invoke(errorResult);
            }
        }
    }

    /**
     * 获取音频文件时长
     *
     * @param filePath 音频文件路径
     * @return 时长（毫秒）
     */
    private long getAudioDuration(String filePath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);

            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                return Long.parseLong(durationStr);
            }
        } catch (Exception e) {
            TnLogUtil.wDebug(TAG, "获取音频时长失败: " + e.getMessage());
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * 发送日志到JS
     */
    public void sendLogToJS(String message, String tag, boolean isError, UniJSCallback uniJSCallback) {
        if (uniJSCallback == null)
            return;

        try {
            JSONObject callbackParams = new JSONObject();
            callbackParams.put("action", "onLog");
            callbackParams.put("tag", tag != null ? tag : "TNRecord");
            callbackParams.put("message", message != null ? message : "");
            callbackParams.put("isError", isError);

            // 兼容不同的日志处理方式
            if (!isError) {
                callbackParams.put("info", message != null ? message : "");
            }

            // 使用invokeAndKeepAlive保持长连接，因为这是日志数据发送通道
            uniJSCallback.invokeAndKeepAlive(callbackParams);
        } catch (Exception e) {

        }
    }

    /**
     * 通过UniJSCallback直接发送录音数据到JS层
     * 
     * @param base64Data PCM数据的base64编码
     * @param sampleRate 采样率
     * @param jsCallback UniApp回调函数
     */
    public void sendRecordDataToJS(String base64Data, int sampleRate, UniJSCallback jsCallback) {
        if (jsCallback == null || base64Data == null)
            return;

        try {
            // 统计发送次数
            bufferSendCount++;

            JSONObject callbackParams = new JSONObject();
            callbackParams.put("action", "onRecord");
            callbackParams.put("pcmDataBase64", base64Data);
            callbackParams.put("sampleRate", sampleRate);

            // 使用invokeAndKeepAlive保持长连接，因为这是数据回调通道
            jsCallback.invokeAndKeepAlive(callbackParams);

        } catch (Exception e) {

        }
    }

    /**
     * Unlike the other senders, this one has no try/catch, so an exception from invoke propagates
     * to the Runnable posted by handleJsCall.
     */
    public void sendNoopToJS(UniJSCallback jsCallback) {
        if (jsCallback == null)
            return;

        JSONObject callbackParams = new JSONObject();
        callbackParams.put("action", "noop");

        // 使用invokeAndKeepAlive保持长连接，因为这是数据回调通道
        jsCallback.invokeAndKeepAlive(callbackParams);
    }

    /**
     * 开始真实录音
     */
    private boolean startRealRecording(Integer sampleRate, Integer bitRate,
            int resetRecordInterval, int androidBufferSize,
            Integer audioBitRate, String finalOutputPath, UniJSCallback callback) {
        try {
            // 使用 Intent 启动服务
            Intent recordIntent = new Intent(context, AudioRecordCaptureService.class);

            // 音频编码：8位或16位PCM
            int audioEncoding = (bitRate != null && 8 == bitRate) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            recordIntent.putExtra("audioEncoding", audioEncoding);

            // 传入采样率
            recordIntent.putExtra("sampleRate", sampleRate);

            // 传递从JS获取的录音配置参数
            recordIntent.putExtra("biteRate", audioBitRate);
            recordIntent.putExtra("sendBufferSize", androidBufferSize);
            recordIntent.putExtra("resetRecordInterval", resetRecordInterval);
            recordIntent.putExtra("enableMicrophone", true); // 是否使用麦克风
            recordIntent.putExtra("mp3FilePath", finalOutputPath);

            // 注册广播接收器（用于接收服务返回的录音数据）
            registerReceivers();

            // 启动前台服务，开始录音
            context.startForegroundService(recordIntent);

            return true;
        } catch (Exception e) {
            // 录音开始异常回调
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("message", "录音初始化失败");
                callback.invokeAndKeepAlive(result);
            }

            // 记录真实录音开始失败日志
            TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "recording_error",
                    "录音开始失败：未知错误");
            TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, false, 0, 0, "",
                    heartbeatCount, bufferSendCount, jsCallbackCount);
            return false;
        }
    }

    /**
     * 注册广播接收器
     * 避免重复注册，并在Context变化时重新注册
     */
    public void registerReceivers() {
        // 检查是否已经注册，避免重复注册警告
        if (isReceiversRegistered && registeredContext == context) {
            TnLogUtil.debug(TAG, "广播接收器已注册，跳过重复注册");
            return;
        }

        // 如果Context发生变化，先注销旧的接收器
        if (isReceiversRegistered) {
            TnLogUtil.debug(TAG, "检测到context变化，先注销旧的广播接收器");
            unregisterReceivers();
        }

        try {
            if (context != null) {
                // 通道 A：直接 Socket（主通道）
                startPcmSocketClient(context);

                // 通道 B：广播（旧路 fallback，始终注册）
                IntentFilter recordBufferFilter = new IntentFilter("com.ht.action.RECORDING_DATA");
                // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these
                // receivers. Channel B stays registered alongside the socket, and frames from both
                // reach processPCMBuffer.
                ContextCompat.registerReceiver(context, recordBufferReceiver, recordBufferFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                isLegacyDataReceiverRegistered = true;

                // 注册错误数据广播接收器
                IntentFilter errorDataFilter = new IntentFilter("com.ht.action.ACTION_ERROR_DATA");
                ContextCompat.registerReceiver(context, errorDataReceiver, errorDataFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

                isReceiversRegistered = true;
                registeredContext = context; // 记录成功注册时的Context
                TnLogUtil.debug(TAG, "广播接收器注册成功（双通道：socket + broadcast）");
            } else {
                TnLogUtil.eDebug(TAG, "Context为null，无法注册广播接收器");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注册广播接收器失败: " + e.getMessage());
            // 注册失败时重置状态
            isReceiversRegistered = false;
            registeredContext = null;
        }
    }

    /**
     * 启动 PcmSocketClient（通道 A）
     */
    private void startPcmSocketClient(Context ctx) {
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
            String socketName = PcmSocketServer.buildSocketName(ctx);
            // The frame rate is stored before processing, so the onRecord payload for each socket
            // frame carries that frame's own srHz.
            pcmSocketClient = new PcmSocketClient(socketName, (data, srHz) -> {
                this.sampleRate = srHz;
                processPCMBuffer(data);
            });
            pcmSocketClient.start();
            TnLogUtil.debug(TAG, "PcmSocketClient 已启动 socket=" + socketName);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 启动失败: " + e.getMessage());
        }
    }

    /** 停止 PcmSocketClient */
    private void stopPcmSocketClient() {
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
                TnLogUtil.debug(TAG, "PcmSocketClient 已停止");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 停止异常: " + e.getMessage());
        }
    }

    /**
     * 录音数据接收器（通道 B：广播，旧路 fallback）
     */
    private BroadcastReceiver recordBufferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 从 Intent extra 读取实际采样率
                if (intent.hasExtra("sampleRate")) {
                    sampleRate = intent.getIntExtra("sampleRate", 16000);
                }

                if (intent.hasExtra("buffer")) {
                    // 获取实际的录音数据
                    byte[] realRecordBuffer = intent.getByteArrayExtra("buffer");
                    processPCMBuffer(realRecordBuffer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 录制服务错误数据接收器
     */
    private BroadcastReceiver errorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                TnLogUtil.debug(TAG, "接收到录制服务错误数据广播:" + GsonUtils.toJson(intent.getExtras()));

                // 获取服务发送的错误消息
                String errorMsg = intent.getStringExtra("errorMsg");
                String errorTag = intent.getStringExtra("errorTag");

                if (jsCallbackHandler != null) {
                    // 同时也发送到JS控制台
                    sendLogToJS(errorMsg, errorTag, true, jsCallbackHandler);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 注销广播接收器。
     *
     * <p>状态标志在 {@code finally} 块中统一重置。</p>
     */
    private void unregisterReceivers() {
        // 检查注册状态，避免重复注销
        if (!isReceiversRegistered) {
            TnLogUtil.debug(TAG, "广播接收器未注册，跳过注销");
            return;
        }

        try {
            // 优先用注册时保存的 registeredContext，fallback 到当前 context
            Context ctxToUse = registeredContext != null ? registeredContext : context;
            if (ctxToUse != null) {
                if (recordBufferReceiver != null) {
                    try {
                        ctxToUse.unregisterReceiver(recordBufferReceiver);
                        TnLogUtil.debug(TAG, "recordBufferReceiver注销成功");
                    } catch (IllegalArgumentException e) {
                        TnLogUtil.debug(TAG, "recordBufferReceiver未注册或已注销: " + e.getMessage());
                    }
                }

                if (errorDataReceiver != null) {
                    try {
                        ctxToUse.unregisterReceiver(errorDataReceiver);
                        TnLogUtil.debug(TAG, "errorDataReceiver注销成功");
                    } catch (IllegalArgumentException e) {
                        TnLogUtil.debug(TAG, "errorDataReceiver未注册或已注销: " + e.getMessage());
                    }
                }
            } else {
                TnLogUtil.wDebug(TAG, "Context为null，无法正常注销广播接收器");
            }
            // 停止 Socket 通道
            stopPcmSocketClient();
            isLegacyDataReceiverRegistered = false;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注销录音数据接收器失败: " + e.getMessage());
        } finally {
            // 确保状态重置，isReceiversRegistered 能正确反映实际注册状态
            isReceiversRegistered = false;
            registeredContext = null;

            TnLogUtil.debug(TAG, "广播接收器状态已重置");
        }
    }

    /**
     * 处理录音数据
     */
    private void processPCMBuffer(byte[] pcm) {
        if (this.isRecording && jsCallbackHandler != null) {
            pcmHealthChecker.notifyFrame();

            // 降级后收到新帧，标记已恢复
            if (sampleRateDegraded && !degradeRecovered) {
                degradeRecovered = true;
            }

            String base64Data = Base64.encodeToString(pcm, Base64.NO_WRAP);
            this.sendRecordDataToJS(base64Data, sampleRate, jsCallbackHandler);
        }
    }

    /**
     * 启动 PCM 饥饿检测（统一 5s）：连续饥饿 2 次自动切换到 16kHz
     */
    private void arm5sHeartbeat() {
        pcmHealthChecker.armHeartbeat(5000L, 5000L, 2, (silentMs, consecutiveCount) -> {
            TnLogUtil.eDebug(TAG, "【PCM 流饥饿】实时录音 " + silentMs + "ms 无帧，连续 " + consecutiveCount + " 次，isRecording=" + this.isRecording);

            // 达到阈值且尚未降级，触发降级
            if (consecutiveCount >= 2 && !sampleRateDegraded) {
                sampleRateDegraded = true;
                sampleRateDegradeMs = System.currentTimeMillis();
                degradeRecovered = false;
                TnLogUtil.wDebug(TAG, "【PCM 流饥饿】连续 " + consecutiveCount + " 次饥饿，触发采样率降级切换 → 16kHz");

                final Map<String, Object> enhanceInfoDegrade = new HashMap<>();
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "pcm_starvation_degrade_trigger", "PCM 饥饿达上限，触发采样率降级", enhanceInfoDegrade);

                // 发送采样率降级切换广播
                scheduleSampleRateSwitch(0L, 16000, true);

                // 启动 5s 恢复看门狗
                final String currentRecordingSessionId = this.currentRecordingSessionId;
                final long degradeStartMs = sampleRateDegradeMs;
                degradeWatchdogRunnable = () -> {
                    if (sampleRateDegraded && !degradeRecovered && isRecording) {
                        TnLogUtil.eDebug(TAG, "【降级恢复失败】5s 内未收到新帧，16kHz 通道可能未就绪");
                        final Map<String, Object> enhanceInfoToken = new HashMap<>();
                        enhanceInfoToken.put("scene", "realtime");
                        enhanceInfoToken.put("target_sample_rate", 16000);
                        enhanceInfoToken.put("wait_ms", System.currentTimeMillis() - degradeStartMs);

                        TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,
                                "pcm_degrade_recovery_fail",
                                "采样率降级后 5s 内未收到新帧",
                                enhanceInfoToken);
                    }
                };
                mainHandler.postDelayed(degradeWatchdogRunnable, 5000L);
            }
        });
    }

    /**
     * 开始录音生存定时器
     * 保护从真实录音开始到录音结束的时间
     */
    public void startRecordAliveTimer() {
        try {
            // 先清除已存在的定时器
            clearRecordAliveTimer();

            // 创建新的录音生存定时器
            recordAliveTimer = new TcAudioRecordTimer();
            recordAliveTimer.schedule(10000L, this::onRecordAliveTimeout);

            // 记录定时器启动日志
            if (heartbeatCount == 0) { // 只在第一次启动时记录
                Map<String, Object> aliveStartParams = new HashMap<>();
                aliveStartParams.put("event", "plugin_audio_recordalive_start");
                aliveStartParams.put("message", "心跳监控已启动（录音开始）");
                aliveStartParams.put("success", "true");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_recordalive_start", "心跳监控已启动（录音开始）", aliveStartParams);
            }

        } catch (Exception e) {

        }
    }

    /**
     * 重置录音生存定时器
     * 在接收到心跳信号时调用
     */
    public void resetRecordAliveTimer() {
        if (isRecording) {
            startRecordAliveTimer(); // 重新启动定时器
        }
    }

    /**
     * 清除录音生存定时器
     * 在录音结束时调用
     */
    public void clearRecordAliveTimer() {
        if (recordAliveTimer != null) {
            recordAliveTimer.cancel();
            recordAliveTimer = null;

            // 记录定时器清理日志
            if (heartbeatCount == 0 && !isRecording) { // 无心跳记录且录音已停止时记录
                Map<String, Object> aliveCleanupParams = new HashMap<>();
                aliveCleanupParams.put("event", "plugin_audio_recordalive_cleanup");
                aliveCleanupParams.put("message", "清除录音心跳定时器（录音结束）");
                aliveCleanupParams.put("success", "true");
                aliveCleanupParams.put("final_heartbeat_count", heartbeatCount);
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_recordalive_cleanup",
                        "清除录音心跳定时器（录音结束）",
                        aliveCleanupParams);
            }
        }
    }

    /**
     * 录音生存定时器超时回调
     * 心跳超时时自动停止录音
     */
    public void onRecordAliveTimeout() {
        // 记录心跳超时错误及录音结束状态
        if (!TextUtils.isEmpty(currentRecordingSessionId)) {
            TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "heartbeat_timeout",
                    "录音心跳超时，自动停止录音以防止资源泄露");
            TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, false, 0, 0, "", heartbeatCount, bufferSendCount, jsCallbackCount);
        }

        // 自动停止录音
        stopRecordingAndCleanup();

        Map<String, Object> recordAliveTimeoutParams = new HashMap<>();
        recordAliveTimeoutParams.put("event", "plugin_audio_recordalive_timeout");
        recordAliveTimeoutParams.put("success", "true");
        recordAliveTimeoutParams.put("message", "录音心跳超时，自动停止录音以防止资源泄露");
        TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_recordalive_timeout",
                "录音心跳超时，自动停止录音以防止资源泄露",
                recordAliveTimeoutParams);

        // 发送超时事件到JS
        if (jsCallbackHandler != null) {
            sendLogToJS("录音心跳超时，自动停止录音以防止资源泄露", "RecordTimeout",
                    true, jsCallbackHandler);
        }
    }

    /**
     * 停止录音并清理资源
     * 在录音超时或异常时调用
     */
    public void stopRecordingAndCleanup() {
        try {
            TnLogUtil.debug(TAG, "停止录音并清理资源");

            // 更新录音状态
            isRecording = false;
            // 取消心跳倒计时（防止 isRecording=false 后误判）
            pcmHealthChecker.cancelHeartbeat();

            // 取消降级恢复看门狗（防止 isRecording=false 后误判恢复失败）
            if (degradeWatchdogRunnable != null) {
                mainHandler.removeCallbacks(degradeWatchdogRunnable);
                degradeWatchdogRunnable = null;
            }

            // 发送录音停止状态到小组件
            AudioRecordWidgetData data = new AudioRecordWidgetData(false, "实时录音", "停止录音", 0);
            LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class)
                    .postAcrossProcess(data);

            TnLogUtil.debug(TAG, "发送录音停止状态到小组件");

            clearRecordAliveTimer();

            stopRealRecording();

            // 注销广播接收器
            unregisterReceivers();

            // 记录清理完成日志
            Map<String, Object> stopRecordCleanupParams = new HashMap<>();
            stopRecordCleanupParams.put("event",
                    "plugin_audio_stoprecord_cleanup");
            stopRecordCleanupParams.put("success", "true");
            stopRecordCleanupParams.put("message", "停止录音并清理资源");
            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "plugin_audio_stoprecord_cleanup",
                    "停止录音并清理资源", stopRecordCleanupParams);

            // 重置统计数据
            heartbeatCount = 0;
            bufferSendCount = 0;
            jsCallbackCount = 0;
            lastWriteFileLogTime = 0; // 重置handleWriteFile日志时间

        } catch (Exception e) {

        }
    }

    /**
     * 完全清理所有资源
     * 在录音状态异常或强制清理时调用
     */
    public void cleanupAllResources() {
        try {
            TnLogUtil.debug(TAG, "执行完全资源清理");

            // 更新录音状态
            isRecording = false;

            // 取消心跳倒计时
            pcmHealthChecker.cancelHeartbeat();

            // 取消降级恢复看门狗
            if (degradeWatchdogRunnable != null) {
                mainHandler.removeCallbacks(degradeWatchdogRunnable);
                degradeWatchdogRunnable = null;
            }

            // 清除录音生存定时器
            clearRecordAliveTimer();

            // 停止录音服务
            stopRealRecording();

            // 注销广播接收器
            unregisterReceivers();

            // 清理其他资源
            jsCallbackHandler = null;
            currentRecordFilePath = "";

            TnLogUtil.debug(TAG, "完全资源清理完成");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "完全资源清理失败: " + e.getMessage());
        }
    }

    /**
     * 停止真实录音
     */
    private void stopRealRecording() {
        try {
            // 发送停止录音广播
            Intent stopIntent = new Intent("com.ht.action.ACTION_STOP_RECORD");
            stopIntent.putExtra("enableMicrophone", true);

            // 尝试发送广播，如果失败则忽略
            if (context != null) {
                context.sendBroadcast(stopIntent);
            }

            Map<String, Object> stopRealRecordParams = new HashMap<>();
            stopRealRecordParams.put("event", "plugin_audio_stop_realrecord_success");
            stopRealRecordParams.put("success", "true");
            stopRealRecordParams.put("message", "真实录音已停止");
            TnLogManager.getInstance().addLog(stopRealRecordParams);

        } catch (Exception e) {

        }
    }

    private String resolveFilePath(String path) {
        try {
            if (path.startsWith("/")) {
                TnLogUtil.debug(TAG, "使用绝对路径: " + path);
                return path;
            } else if (path.startsWith("store://")) {
                path = path.substring("store://".length());
                TnLogUtil.debug(TAG, "移除store://前缀，剩余路径: " + path);
            } else if (path.startsWith("cache://")) {
                path = path.substring("cache://".length());
                File cacheDir = context.getCacheDir();
                File resolvedFile = new File(cacheDir, path);
                String fullPath = resolvedFile.getAbsolutePath();
                TnLogUtil.debug(TAG, "使用缓存目录: " + fullPath);
                return fullPath;
            } else if (path.startsWith("__doc://")) {
                path = path.substring("__doc://".length());
                TnLogUtil.debug(TAG, "移除__doc://前缀，剩余路径: " + path);
            } else if (path.startsWith("file://")) {
                String uriPath = path.substring("file://".length());
                TnLogUtil.debug(TAG, "移除file://前缀: " + uriPath);
                return uriPath;
            }

            File externalDir = context.getExternalFilesDir(null);
            // The external files directory is created on demand, so relative paths work on first
            // use.
            if (externalDir != null && !externalDir.exists()) {
                externalDir.mkdirs();
            }
            File finalFile = new File(externalDir, path);
            return finalFile.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 写入数据到文件
     * 
     * @param data       要写入的数据字节数组
     * @param fullPath   文件完整路径
     * @param append     是否追加模式
     * @param seekOffset 文件写入起始偏移量
     * @return 是否写入成功
     */
    private boolean writeData(byte[] data, String fullPath, boolean append, long seekOffset) {
        try {
            if (data == null) {
                TnLogUtil.eDebug(TAG, "数据为null，无法写入文件");
                return false;
            }

            File file = new File(fullPath);

            // 检查文件是否可写（如果文件存在）
            if (file.exists() && !file.canWrite()) {
                TnLogUtil.eDebug(TAG, "文件不可写: " + fullPath);
                return false;
            }

            // 根据追加模式确定写入方式
            if (append) {
                // append模式：综合参数判断
                if (!file.exists()) {
                    // 文件不存在：append=true也是直接写入
                    return writeDirectly(data, file);
                } else {
                    // 文件存在且append=true：直接追加到文件末尾
                    try (FileOutputStream fos = new FileOutputStream(file, true)) {
                        fos.write(data);
                        fos.flush();
                    }
                }
            } else {
                // append模式为false：根据seekOffset判断写入方式
                if (seekOffset > 0) {
                    // 指定位置写入模式：使用RandomAccessFile
                    TnLogUtil.debug(TAG, "指定位置写入模式，偏移量: " + seekOffset);

                    // Mode "rw" creates the file when it is missing. Writing in place does not
                    // truncate: a 100-byte file with offset 40 and 10 bytes keeps length 100 with
                    // bytes 40 to 49 replaced. An offset of 150 is clamped to 100, and the file
                    // grows to 110 bytes.
                    try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                        // 检查文件当前长度
                        long fileLength = raf.length();
                        TnLogUtil.debug(TAG, "文件当前长度: " + fileLength);

                        // 如果偏移量大于文件长度，定位到文件末尾
                        if (seekOffset > fileLength) {
                            raf.seek(fileLength);
                            TnLogUtil.debug(TAG, "偏移量超过文件长度，定位到文件末尾: " + fileLength);
                        } else {
                            // 定位到指定位置
                            raf.seek(seekOffset);
                            TnLogUtil.debug(TAG, "定位到指定位置: " + seekOffset);
                        }

                        // 写入数据
                        raf.write(data);
                    }
                } else {
                    // 关闭append模式且seekOffset<=0，直接覆盖写入
                    return writeDirectly(data, file);
                }
            }

            return true;

        } catch (SecurityException e) {
            TnLogUtil.eDebug(TAG, "文件写入权限异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            TnLogUtil.eDebug(TAG, "文件写入IO异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "文件写入未知异常: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 直接覆盖写入文件（文件不存在或未指定偏移量时使用）
     */
    private boolean writeDirectly(byte[] data, File file) {
        TnLogUtil.debug(TAG, "直接写入文件: " + file.getAbsolutePath() + ", 数据长度: " + data.length);

        try (FileOutputStream fos = new FileOutputStream(file, false)) {
            fos.write(data);
            fos.flush();

            // 验证写入结果
            long actualFileSize = file.length();
            TnLogUtil.debug(TAG, "文件写入完成，文件大小: " + actualFileSize + " bytes");

            if (actualFileSize != data.length) {
                TnLogUtil.wDebug(TAG, "警告：文件大小(" + actualFileSize + ")与数据长度(" + data.length + ")不匹配");
            } else {
                TnLogUtil.debug(TAG, "文件写入验证成功");
            }

            return true;
        } catch (SecurityException e) {
            TnLogUtil.eDebug(TAG, "直接写入文件权限异常: " + e.getMessage());
        } catch (IOException e) {
            TnLogUtil.eDebug(TAG, "直接写入文件IO异常: " + e.getMessage());
        }
        return false;
    }

    public boolean isReceiversRegistered() {
        return isReceiversRegistered;
    }

    /**
     * 调度采样率切换。
     * 在指定延迟后发送切换采样率广播。
     */
    public void scheduleSampleRateSwitch(long delayMs, int targetSampleRate, boolean forceSocket) {
        if (context == null) {
            TnLogUtil.wDebug(TAG, "[TEST-SR] context 为空，无法调度切换");
            return;
        }
        TnLogUtil.debug(TAG, "[TEST-SR] 已调度: " + delayMs + "ms 后切换到 " + targetSampleRate + "Hz");
        mainHandler.postDelayed(() -> {
            try {
                Intent switchIntent = new Intent("com.ht.action.ACTION_SWITCH_SAMPLE_RATE");
                switchIntent.putExtra("sampleRate", targetSampleRate);
                switchIntent.putExtra("forceSocket", forceSocket);
                context.sendBroadcast(switchIntent);
                TnLogUtil.debug(TAG, "[TEST-SR] 已发送切换广播: targetSampleRate=" + targetSampleRate);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "[TEST-SR] 发送切换广播失败: " + e.getMessage());
            }
        }, delayMs);
    }
}
