/*
 * Bridges Flutter's live-recording channels to a foreground capture service and streams the
 * captured PCM back to Dart as onRecord events. Method calls from Dart start, pause, resume and
 * stop the service, mostly through broadcasts. PCM frames arrive through either a local socket
 * client or a RECORDING_DATA broadcast, and both paths feed onPcmFrame. A single shared instance
 * holds the recording flags, timers and session id. A Dart heartbeat (recordAlive) must keep
 * arriving, or the recording is stopped. A PCM health checker switches the service to 16 kHz when
 * frames stop, and finishStop runs once per recording to unregister receivers and log the result.
 * Separate calls write, delete and resolve files, update the notification, and run denoise or
 * skip-silence jobs on background threads.
 */
package com.bradarex.tingnaoai.flutter;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.bradarex.tingnaoai.audiorecord.AudioDenoiseProcessor;
import com.bradarex.tingnaoai.audiorecord.AudioRecordCaptureService;
import com.bradarex.tingnaoai.audiorecord.AudioSkipSilenceProcessor;
import com.bradarex.tingnaoai.audiorecord.PcmSocketServer;
import com.bradarex.tingnaoai.audiorecord.TnRecordingLogHelper;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.entity.AudioRecordWidgetData;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.util.PcmStreamHealthChecker;
import com.ht.uni_internalrecord.PcmSocketClient;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flutter 实时录音 Bridge。
 *
 * <p>对接 Flutter 端的 MethodChannel/EventChannel：通过 {@link AudioRecordCaptureService} 采集 PCM，
 * 经本地 socket 或广播接收后以 {@code onRecord} 事件推送给 Flutter；同时提供文件读写、
 * 路径解析、通知更新以及本地音频降噪/跳过静音等辅助方法。
 */
public final class FlutterLiveRecordBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Log tag; the trailing space is part of the value and shows up in every log line.
     */
    private static final String TAG = "FlutterLiveRecordBridge ";

    /**
     * The Dart side must use exactly this name. Each engine passed to attachToEngine gets its own
     * MethodChannel under it.
     */
    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_live_record";
    /**
     * Event channel name; every onRecord event and its PCM payload goes out on the sink opened
     * under this name.
     */
    public static final String EVENT_CHANNEL = "com.tingnaoai/flutter_live_record_events";

    /** 默认采样率。 */
    private static final int DEFAULT_SAMPLE_RATE = 16000;

    /**
     * If no recordAlive call arrives within this window, heartbeatTimeoutRunnable stops the
     * recording. Each heartbeat reposts the timer, so a heartbeat every 8 s keeps the recording
     * alive and a 10 s silence ends it.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = 10_000L;
    /**
     * Delay used by finalizeTimeoutRunnable; its action is finishStop with fromTimeout set to
     * true.
     */
    private static final long FINALIZE_TIMEOUT_MS = 5_000L;

    private static final String RECORD_DIR = "flutter";

    /** 采样率降级后等待新帧到达的 watchdog 时长。 */
    private static final long DEGRADE_WATCHDOG_MS = 5000L;
    /**
     * Used as a modulus in handleRecordAlive: progress is logged on heartbeats 10, 20, 30 and so
     * on.
     */
    private static final int HEARTBEAT_PROGRESS_REPORT_INTERVAL = 10; // 每10次心跳上报一次进度

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile FlutterLiveRecordBridge sInstance;

    /** 每个 engine 对应一组 channel。 */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    private final Map<FlutterEngine, EventChannel> eventChannels = new ConcurrentHashMap<>();
    /**
     * Only one sink is held, even when several engines are attached; the most recent onListen
     * replaces it and any onCancel clears it. When it is null, sendEvent drops frames.
     */
    private EventChannel.EventSink eventSink;
    private Context appContext;
    /**
     * Guards registerReceivers and unregisterReceivers, so the three receivers are registered at
     * most once and are unregistered only when this flag says they were registered.
     */
    private boolean receiversRegistered = false;

    /** 主线程调度。 */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Central state flag. The CAS in handleRecordStart lets only one start succeed, and finishStop
     * clears it. onPcmFrame drops frames while it is false.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    /** Whether recording is currently paused. */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Set by stopInternal and read by finishStop: when true, the recorded file is deleted instead
     * of kept. It is reset to false after each finish.
     */
    private volatile boolean pendingCancel = false;
    /** 收尾幂等标志，保证 finishStop 每次录音只执行一次。 */
    private final AtomicBoolean finalizeHandled = new AtomicBoolean(true);

    /**
     * Absolute path of the MP3 for the running recording, built in handleRecordStart. finishStop
     * uses it as the fallback when the passed path is empty, then nulls it.
     */
    private String currentMp3Path;
    /** 本次录音的 sessionId（用于录音日志）。 */
    private String currentRecordingSessionId;
    /**
     * Starts as the requested rate and is overwritten by the rate carried on each incoming frame,
     * so after a degrade it follows the service.
     */
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private long recordStartElapsed = 0L;
    private long pcmFrameCount = 0L;

    /** PCM 流健康监测：无帧超时触发降级。 */
    private final PcmStreamHealthChecker pcmHealthChecker = new PcmStreamHealthChecker("TNFlutterLiveRecord");
    /** 当前是否处于采样率降级态（防重复切换）。 */
    private volatile boolean sampleRateDegraded = false;
    /** 降级恢复 watchdog：降级后检查 16kHz 通道是否有新帧到达。 */
    private Runnable degradeWatchdogRunnable;
    /** 降级后是否已收到新帧。 */
    private volatile boolean degradeRecovered = false;
    /** 降级触发时刻（System.currentTimeMillis()），用于 watchdog 计算等待时长。 */
    private volatile long sampleRateDegradeMs = 0L;

    // 录音进度统计
    private long recordingStartTime = 0;
    /**
     * Counters reset per recording and sent to logRecordingEnd and logRecordingProgress.
     * bufferSendCount and jsCallbackCount both rise once per frame in onPcmFrame.
     */
    private int heartbeatCount = 0;
    private int bufferSendCount = 0;
    private int jsCallbackCount = 0;

    /** 是否为翻译场景：翻译场景开始录音时不向小组件推送开始状态。 */
    private boolean isTranslation = true;

    /** 心跳超时：超时未收到 recordAlive 则停止录音。 */
    private final Runnable heartbeatTimeoutRunnable = () -> {
        // This runnable runs on the main looper, after the last heartbeat fell silent. The flag
        // check skips the stop when the recording has already ended.
        if (isRecording.get()) {
            TnLogUtil.wDebug(TAG, "录音心跳超时，自动停止");
            if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "heartbeat_timeout", "录音心跳超时，自动停止录音以防止资源泄露");
            }
            slsLog("flutter_live_record_heartbeat_timeout", false, "录音心跳超时，自动停止", null);
            // A heartbeat timeout counts as a normal stop, not a cancel, so the MP3 is kept and
            // logged as completed.
            stopInternal(false);
        }
    };

    /** 以超时标记执行收尾。 */
    private final Runnable finalizeTimeoutRunnable = () -> finishStop(currentMp3Path, true);

    /**
     * Private constructor; the only way to get an instance is getInstance.
     */
    private FlutterLiveRecordBridge() {}

    /**
     * Double-checked lazy singleton. The whole app shares one instance, so every engine drives the
     * same recording state.
     */
    public static FlutterLiveRecordBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterLiveRecordBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterLiveRecordBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * 绑定 Flutter engine 与 Application Context，并为该 engine 注册 MethodChannel/EventChannel。
     */
    public void attachToEngine(FlutterEngine engine, Context context) {
        // The application context is kept rather than the caller's context, because this singleton
        // outlives activities. Every handler returns NO_CONTEXT until this line has run.
        appContext = context.getApplicationContext();
        // 先解绑该 engine 的旧 channel
        MethodChannel oldMethod = methodChannels.remove(engine);
        if (oldMethod != null) {
            oldMethod.setMethodCallHandler(null);
        }
        EventChannel oldEvent = eventChannels.remove(engine);
        if (oldEvent != null) {
            oldEvent.setStreamHandler(null);
        }
        // Both channels use the engine's binary messenger, and this instance is the handler for
        // both. Map keys are engines, so several engines can be attached at once.
        MethodChannel methodChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);
        methodChannels.put(engine, methodChannel);
        EventChannel eventChannel = new EventChannel(engine.getDartExecutor().getBinaryMessenger(),
                EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
        eventChannels.put(engine, eventChannel);
        TnLogUtil.debug(TAG, "Live record channels attached, engines=" + methodChannels.size());
    }

    /** 解绑指定 engine 的 channel。 */
    public void detachFromEngine(FlutterEngine engine) {
        // Unhooks one engine only. It does not stop a running recording and does not clear
        // eventSink or appContext.
        MethodChannel methodChannel = methodChannels.remove(engine);
        if (methodChannel != null) {
            methodChannel.setMethodCallHandler(null);
        }
        EventChannel eventChannel = eventChannels.remove(engine);
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
    }

    /**
     * 录音中先停止录音，再解绑全部 engine 的 channel，并清空 {@link #eventSink} 与 {@link #appContext}。
     */
    public void detachFromEngine() {
        // The recording is stopped first, because stopInternal needs appContext, which is cleared
        // below. Reversing these steps would skip the stop broadcast and the finish step.
        if (isRecording.get()) {
            stopInternal(false);
        }
        // 解绑全部 engine 的 channel
        for (MethodChannel channel : methodChannels.values()) {
            channel.setMethodCallHandler(null);
        }
        methodChannels.clear();
        for (EventChannel channel : eventChannels.values()) {
            channel.setStreamHandler(null);
        }
        eventChannels.clear();
        // After this, every handler answers NO_CONTEXT until attachToEngine runs again.
        eventSink = null;
        appContext = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // The last listener wins. The sink is read later on the main thread in sendEvent.
        eventSink = events;
        TnLogUtil.debug(TAG, "Live record events listening");
    }

    @Override
    public void onCancel(Object arguments) {
        // Any engine cancelling its stream clears the shared sink, even if another engine is still
        // listening.
        eventSink = null;
        TnLogUtil.debug(TAG, "Live record events cancelled");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Dispatches on the method name from Dart. Every branch must call result exactly once,
        // either here or inside the handler, including the async denoise and skip-silence paths.
        switch (call.method) {
            case "checkPermission":
                handleRecordPermission(false, result);
                break;
            case "recordPermission":
                handleRecordPermission(true, result);
                break;
            case "recordStart":
                handleRecordStart(call, result);
                break;
            case "recordStop":
                handleRecordStop(result, false);
                break;
            case "recordPause":
                handleRecordPause(result);
                break;
            case "recordResume":
                handleRecordResume(result);
                break;
            case "androidNotifyService":
                handleNotifyService(call, result);
                break;
            case "recordAlive":
                handleRecordAlive(result);
                break;
            case "jsCall":
                handleJsCall(result);
                break;
            case "writeFile":
                handleWriteFile(call, result);
                break;
            case "deleteFile":
                handleDeleteFile(call, result);
                break;
            case "resolvePath":
                handleResolvePath(call, result);
                break;
            case "processLocalAudioWithDenoise":
                handleProcessLocalAudioWithDenoise(call, result);
                break;
            case "processLocalAudioWithSkipSilence":
                handleProcessLocalAudioWithSkipSilence(call, result);
                break;
            default:
                // Unknown method names get notImplemented, which Dart sees as a
                // MissingPluginException.
                result.notImplemented();
                break;
        }
    }

    /** jsCall：记录建立长连接回调完成日志，并回调空结果。 */
    private void handleJsCall(MethodChannel.Result result) {
        // Logging is wrapped so a logging failure cannot stop result.success from being called;
        // otherwise the Dart future would never complete.
        try {
            Map<String, Object> callData = new HashMap<>();
            callData.put("event", "plugin_audio_createjscall_complete");
            callData.put("success", "true");
            callData.put("message", "建立长连接回调完成");
            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,
                    "plugin_audio_createjscall_complete", "建立长连接回调完成", callData);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "handleJsCall failed: " + e.getMessage());
        }
        // Always answers null, whether or not a recording session exists.
        result.success(null);
    }

    /** Query or request RECORD_AUDIO at runtime, returning a map containing `hasPermission` for Flutter.
     *  The parameter `requestIfMissing` indicates whether to prompt the permission dialog when missing. */
    private void handleRecordPermission(boolean requestIfMissing, MethodChannel.Result result) {
        // The field is read once into a local, so a concurrent detach cannot null it between the
        // check and its use.
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        // An already granted permission answers right away with hasPermission true, for both
        // checkPermission and recordPermission.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            result.success(buildPermissionResponse(true));
            return;
        }
        // checkPermission stops here with hasPermission false, without showing a dialog.
        if (!requestIfMissing) {
            result.success(buildPermissionResponse(false));
            return;
        }
        // PermissionUtils shows the system dialog. Its callback completes result later, either
        // granted or denied, and both still go through result.success.
        PermissionUtils.permission(Manifest.permission.RECORD_AUDIO)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        result.success(buildPermissionResponse(true));
                    }

                    @Override
                    public void onDenied() {
                        result.success(buildPermissionResponse(false));
                    }
                })
                .request();
    }

    /**
     * Builds the shared permission reply. A denial still arrives as a success call, with status
     * "error" and hasPermission false, so Dart must read the map rather than catch an exception.
     */
    private Map<String, Object> buildPermissionResponse(boolean granted) {
        Map<String, Object> map = new HashMap<>();
        map.put("status", granted ? "success" : "error");
        map.put("action", "recordPermission");
        map.put("hasPermission", granted);
        return map;
    }

    /** Start recording: register receivers → launch capture service → start heartbeat timer → notify widget. */
    private void handleRecordStart(MethodCall call, MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        // Atomically claims the recording slot. Every early return after this point must set
        // isRecording back to false, as the permission branch and the catch block do.
        if (!isRecording.compareAndSet(false, true)) {
            result.error("ALREADY_RECORDING", "Live recording is already running", null);
            return;
        }
        // Clears a pause flag left over from an earlier recording, so pause and resume start
        // clean.
        isPaused.set(false);
        // Permission is checked after the CAS, so the flag is restored on failure. Starting the
        // service without RECORD_AUDIO would fail inside the service.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            isRecording.set(false);
            result.error("NO_PERMISSION", "RECORD_AUDIO permission is not granted", null);
            return;
        }

        // 解析录音参数（audioSampleRate 优先于 sampleRate）
        Integer sampleRateArg = call.argument("sampleRate");
        // audioSampleRate wins when it is positive. For example, audioSampleRate 48000 with
        // sampleRate 16000 gives 48000; audioSampleRate 0 falls back to sampleRate; both missing
        // gives 16000.
        Integer audioSampleRate = call.argument("audioSampleRate");
        if (audioSampleRate != null && audioSampleRate > 0) {
            sampleRateArg = audioSampleRate;
        }
        // A non-positive or missing value resolves to DEFAULT_SAMPLE_RATE. This value decides
        // below whether PCM starvation monitoring is armed.
        sampleRate = (sampleRateArg != null && sampleRateArg > 0) ? sampleRateArg : DEFAULT_SAMPLE_RATE;

        Integer bitRate = call.argument("bitRate");
        // bitRate 为 8 时使用 8-bit PCM，否则 16-bit
        int audioEncoding = (bitRate != null && bitRate == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        // biteRate is a separate argument from bitRate. bitRate only picks the PCM encoding, while
        // biteRate goes to the service and the start log as the MP3 value, defaulting to 16.
        Integer biteRate = call.argument("biteRate");
        if (biteRate == null) biteRate = 16; // 默认 16
        Integer resetRecordInterval = call.argument("resetRecordInterval");
        // Negative or missing values become 5; zero is kept as given.
        if (resetRecordInterval == null || resetRecordInterval < 0) resetRecordInterval = 5;
        Integer bufferSize = call.argument("androidBufferSize");
        // Missing or non-positive values fall back to 6400, which is sent to the service as
        // sendBufferSize.
        if (bufferSize == null || bufferSize <= 0) bufferSize = 6400;
        Boolean isTranslationArg = call.argument("isTranslation");
        // Translation mode is the default: a missing argument counts as true, and only an explicit
        // false turns the widget start update on.
        this.isTranslation = isTranslationArg == null || isTranslationArg;

        // Steps are ordered: receivers and the socket client go up before the service starts, so
        // early frames and an early MP3_READY are not missed. Any exception rolls back the flag,
        // timers, health checker and receivers.
        try {
            // 1) 注册广播接收器
            registerReceivers(context);

            // 2) 启动录音前台服务
            Intent intent = new Intent(context, AudioRecordCaptureService.class);
            intent.putExtra("audioEncoding", audioEncoding);
            intent.putExtra("sampleRate", sampleRate);
            intent.putExtra("biteRate", biteRate);
            intent.putExtra("sendBufferSize", bufferSize);
            intent.putExtra("resetRecordInterval", resetRecordInterval);
            intent.putExtra("enableMicrophone", true);
            // A new timestamped path is made for each start. The same path is returned to Dart by
            // recordStop and later deleted if the recording was cancelled.
            currentMp3Path = generateMp3FilePath(context);
            intent.putExtra("mp3FilePath", currentMp3Path);
            // startForegroundService requires the service to call startForeground soon after. The
            // service reads the extras set above.
            context.startForegroundService(intent);

            // 3) 状态初始化
            pendingCancel = false;
            // 允许本次录音收尾一次
            finalizeHandled.set(false);
            // Reset PCM watchdog / degrade monitoring state
            sampleRateDegraded = false;
            degradeRecovered = false;
            // recordingStartTime feeds the progress durations. Both fields hold wall-clock
            // milliseconds from the same reading.
            recordingStartTime = recordStartElapsed = System.currentTimeMillis();
            pcmFrameCount = 0L;
            heartbeatCount = 0;
            bufferSendCount = 0;
            jsCallbackCount = 0;

            // A new session id for each recording. The heartbeat, error, degrade and finish logs
            // only write when it is non-empty.
            currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();

            // 4) 心跳超时定时器 + 采样率降级 watchdog
            startRecordAliveTimer();
            // Both timers are armed after the service is started. The heartbeat timer will stop
            // the recording if Dart never sends recordAlive within 10 s.
            armPcmStarvationDegradeIfNeeded(sampleRate);

            // 5) 非翻译场景向小组件推送开始状态
            if (!isTranslation) {
                // Only non-translation recordings push a starting widget state. stopInternal
                // pushes the stopped state in every mode.
                postWidget(true, "正在录音 00:00", "开始录音");
            } else {
                TnLogUtil.debug(TAG, "翻译场景，按 uni 既有逻辑不向小组件推开始状态");
            }

            // The success reply goes out before the configuration logs below, so an exception in
            // logging falls into the catch, which then calls result.error after success was
            // already sent.
            Map<String, Object> resultJson = new HashMap<>();
            resultJson.put("status", "success");
            resultJson.put("action", "recordStart");
            // recordId is only a timestamp label for Dart. It is not linked to the session id or
            // the file name.
            resultJson.put("recordId", "record_" + System.currentTimeMillis());
            resultJson.put("message", "Recording started successfully");
            result.success(resultJson);

            Map<String, Object> recordConfig = new HashMap<>();
            recordConfig.put("sample_rate", sampleRate);
            recordConfig.put("bit_rate", bitRate);
            recordConfig.put("mp3_bite_rate", biteRate);
            recordConfig.put("is_translation", isTranslation);
            // bit_rate is logged as given and may be null when Dart did not send it.
            TnRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, recordConfig);

            TnLogUtil.debug(TAG, "Live record started(service), sampleRate=" + sampleRate);
            Map<String, Object> startData = new HashMap<>();
            startData.put("sample_rate", sampleRate);
            slsLog("flutter_live_record_start", true, "实时录音开始", startData);
        } catch (Exception e) {
            // Rollback: unregisterReceivers also stops the socket client started by
            // registerReceivers. finalizeHandled may already be false here, depending on where the
            // exception was thrown.
            TnLogUtil.eDebug(TAG, "recordStart failed: " + e.getMessage());
            isRecording.set(false);
            clearRecordAliveTimer();
            pcmHealthChecker.cancelHeartbeat();
            // The foreground service may already have been started when this runs; only this
            // side's receivers and socket are torn down here.
            unregisterReceivers(context);
            if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId, "record_start_failed", e.getMessage());
            }
            Map<String, Object> startErrorData = new HashMap<>();
            startErrorData.put("error_code", "START_EXCEPTION");
            slsLog("flutter_live_record_error", false, "实时录音启动异常：" + e.getMessage(), startErrorData);
            result.error("START_EXCEPTION", e.getMessage(), null);
        }
    }

    /** recordStop：先回调成功结果，再停止录音（cancel=true 时删除录音文件）。 */
    private void handleRecordStop(MethodChannel.Result result, boolean cancel) {
        // Stopping while idle is a NOT_RECORDING error rather than a no-op.
        if (!isRecording.get()) {
            result.error("NOT_RECORDING", "Recording is not running", null);
            return;
        }
        Map<String, Object> resultJson = new HashMap<>();
        resultJson.put("status", "success");
        resultJson.put("action", "recordStop");
        resultJson.put("filePath", currentMp3Path);
        // Dart gets the file path before the stop runs. The file may still be being finished by
        // the service when Dart receives it.
        result.success(resultJson);
        // Runs the whole stop, including finishStop, on the calling (platform) thread.
        stopInternal(cancel);
    }

    /** 暂停录音：发送暂停广播并暂停 PCM 心跳监测。 */
    private void handleRecordPause(MethodChannel.Result result) {
        // A missing context counts as not recording, so pause and resume both fail together with
        // detach.
        Context context = appContext;
        if (context == null || !isRecording.get()) {
            result.error("NOT_RECORDING", "Recording is not running", null);
            return;
        }
        if (isPaused.get()) {
            result.error("ALREADY_PAUSED", "Recording is already paused", null);
            return;
        }
        try {
            // A failed broadcast is only logged. The local paused flag and health-checker pause
            // still apply, so Dart sees success either way.
            context.sendBroadcast(new Intent("com.ht.action.ACTION_FLUTTER_PAUSE_RECORD"));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "send flutter pause broadcast failed: " + e.getMessage());
        }
        // Order matters: the health checker is paused right after the flag, so the gap in frames
        // during a pause is not counted as starvation and does not trigger a 16 kHz degrade.
        isPaused.set(true);
        // 暂停期间没有 PCM 帧，暂停心跳监测以免误判为断流。
        pcmHealthChecker.pauseHeartbeat();
        Map<String, Object> resultJson = new HashMap<>();
        resultJson.put("status", "success");
        resultJson.put("action", "recordPause");
        result.success(resultJson);
        slsLog("flutter_live_record_pause", true, "实时录音已暂停", null);
        TnLogUtil.debug(TAG, "实时录音已暂停");
    }

    /** 恢复录音：发送恢复广播并恢复 PCM 心跳监测。 */
    private void handleRecordResume(MethodChannel.Result result) {
        // The mirror of pause: the flag and the health checker are resumed together, so starvation
        // counting starts again from the moment the recording resumes.
        Context context = appContext;
        if (context == null || !isRecording.get()) {
            result.error("NOT_RECORDING", "Recording is not running", null);
            return;
        }
        if (!isPaused.get()) {
            result.error("NOT_PAUSED", "Recording is not paused", null);
            return;
        }
        try {
            context.sendBroadcast(new Intent("com.ht.action.ACTION_FLUTTER_RESUME_RECORD"));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "send flutter resume broadcast failed: " + e.getMessage());
        }
        // Cleared before the health checker resumes, matching the order used in pause.
        isPaused.set(false);
        // 恢复 PCM 心跳监测
        pcmHealthChecker.resumeHeartbeat();
        Map<String, Object> resultJson = new HashMap<>();
        resultJson.put("status", "success");
        resultJson.put("action", "recordResume");
        result.success(resultJson);
        slsLog("flutter_live_record_resume", true, "实时录音已恢复", null);
        TnLogUtil.debug(TAG, "实时录音已恢复");
    }

    /**
     * 停止录音（主动 stop 与心跳超时共用）：清理定时器与监测，通知小组件，
     * 发送停止广播后立即执行收尾。
     */
    private void stopInternal(boolean cancel) {
        // Without a context, only the recording flag is reset. No broadcast, timer cleanup or
        // finish step runs, so finalizeHandled stays false and the next finishStop would still
        // run.
        Context context = appContext;
        if (context == null) {
            isRecording.set(false);
            return;
        }
        // Recorded before finishStop runs, because finishStop decides between delete and keep only
        // from this field.
        pendingCancel = cancel;
        clearRecordAliveTimer();
        pcmHealthChecker.cancelHeartbeat();
        // 清理降级恢复 watchdog，防跨会话误报
        if (degradeWatchdogRunnable != null) {
            mainHandler.removeCallbacks(degradeWatchdogRunnable);
            degradeWatchdogRunnable = null;
        }
        // 通知小组件录音已停止
        postWidget(false, "实时录音", "停止录音");
        // 发送停止广播
        try {
            // Tells the service to stop capturing. The service may later send MP3_READY, but
            // finishStop below unregisters that receiver first.
            context.sendBroadcast(new Intent("com.ht.action.ACTION_STOP_RECORD"));
            TnLogUtil.debug(TAG, "已发送 uni 停止广播 ACTION_STOP_RECORD（不 finalize，收尾由 stopConvert）, cancel=" + cancel);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "send stop broadcast failed: " + e.getMessage());
        }
        // Finishes right away instead of waiting for MP3_READY. Any later finishStop call becomes
        // a no-op because of the idempotent guard.
        finishStop(currentMp3Path, false);
    }

    /** 收尾：由 stopInternal 或 MP3_READY 广播触发。幂等，每次录音只执行一次。 */
    private void finishStop(String mp3Path, boolean fromTimeout) {
        // The compareAndSet lets only the first caller in each recording go on. The field starts
        // as true, so finishStop does nothing before the first recording starts.
        if (!finalizeHandled.compareAndSet(false, true)) {
            return;
        }
        // Removes any pending finalize-timeout callback, so a timed finish cannot follow a normal
        // one.
        mainHandler.removeCallbacks(finalizeTimeoutRunnable);
        isRecording.set(false);
        isPaused.set(false);
        clearRecordAliveTimer();
        pcmHealthChecker.cancelHeartbeat();

        Context context = appContext;
        if (context != null) {
            // 注销接收器并停止 socket 客户端
            unregisterReceivers(context);
        }

        // A non-empty path from MP3_READY wins; otherwise the path chosen at start is used. This
        // line must run before currentMp3Path is cleared below.
        String resolvedPath = !TextUtils.isEmpty(mp3Path) ? mp3Path : currentMp3Path;
        // Measured before a cancel deletes the file. For a missing file or an unreadable duration
        // it is 0.
        long durationMs = getAudioDuration(resolvedPath);
        final String sessionId = currentRecordingSessionId;

        // Cancel branch: the file is deleted, and logRecordingEnd is sent a size of 0 and an empty
        // path.
        if (pendingCancel) {
            // The path may be null or missing; deleteQuietly ignores both and swallows IO errors.
            deleteQuietly(resolvedPath);
            if (!TextUtils.isEmpty(sessionId)) {
                TnRecordingLogHelper.getInstance().logRecordingEnd(
                        sessionId, true, (int) durationMs, 0L, "",
                        heartbeatCount, bufferSendCount, jsCallbackCount);
            }
            slsLog("flutter_live_record_cancel", true, "实时录音取消", null);
            TnLogUtil.debug(TAG, "Live record cancelled, path=" + resolvedPath);
        } else {
            if (!TextUtils.isEmpty(sessionId)) {
                // The size is 0 when the file is missing, so the log still gets a number.
                long fileSize = resolvedPath != null && new java.io.File(resolvedPath).exists()
                        ? new java.io.File(resolvedPath).length() : 0L;
                TnRecordingLogHelper.getInstance().logRecordingEnd(
                        sessionId, true, (int) durationMs, fileSize, resolvedPath != null ? resolvedPath : "",
                        heartbeatCount, bufferSendCount, jsCallbackCount);
            }
            Map<String, Object> endData = new HashMap<>();
            endData.put("duration_ms", durationMs);
            endData.put("from_timeout", fromTimeout);
            slsLog("flutter_live_record_complete", true, "实时录音完成", endData);
            TnLogUtil.debug(TAG, "Live record completed, path=" + resolvedPath
                    + ", dur=" + durationMs + ", fromTimeout=" + fromTimeout);
        }
        // Per-recording state is cleared so the next start begins fresh. The counters are not
        // reset here; handleRecordStart resets them.
        pendingCancel = false;
        currentMp3Path = null;
        currentRecordingSessionId = null;
    }

    /**
     * 心跳 {@code recordAlive}：重置心跳超时计时并返回 {@code status=success}；
     * 未录音时以 {@code status=error} 的结果返回（仍走 result.success）。
     */
    private void handleRecordAlive(MethodChannel.Result result) {
        TnLogUtil.debug(TAG, "心跳 Received recordAlive heartbeat");
        // When not recording, the reply is still result.success, with status "error" in the map,
        // so Dart's heartbeat loop does not throw.
        if (!isRecording.get()) {
            Map<String, Object> notRecordingResult = new HashMap<>();
            notRecordingResult.put("status", "error");
            notRecordingResult.put("action", "recordAlive");
            notRecordingResult.put("message", "Recording is not active");
            result.success(notRecordingResult);
            return;
        }
        // Counts only heartbeats made during a recording, and restarts the 10 s timeout with each
        // one.
        heartbeatCount++;
        resetRecordAliveTimer();

        // 每10次心跳上报一次录音进度
        if (heartbeatCount % HEARTBEAT_PROGRESS_REPORT_INTERVAL == 0 && !TextUtils.isEmpty(currentRecordingSessionId)) {
            // Milliseconds since start, cast to int. For example, the 10th heartbeat about 20 s in
            // reports roughly 20000.
            int recordingDuration = (int)(System.currentTimeMillis() - recordingStartTime);
            TnRecordingLogHelper.getInstance().logRecordingProgress(
                    currentRecordingSessionId, bufferSendCount, heartbeatCount,
                    jsCallbackCount, recordingDuration);
        }

        Map<String, Object> resultJson = new HashMap<>();
        resultJson.put("status", "success");
        resultJson.put("action", "recordAlive");
        resultJson.put("message", "Heart beat received");
        result.success(resultJson);
    }

    /**
     * Clearing before posting keeps exactly one timeout pending. Without it, each heartbeat would
     * add another runnable and the oldest would still fire.
     */
    private void startRecordAliveTimer() {
        clearRecordAliveTimer();
        mainHandler.postDelayed(heartbeatTimeoutRunnable, HEARTBEAT_TIMEOUT_MS);
    }

    /**
     * The flag check keeps a late heartbeat from re-arming the timer after a stop.
     */
    private void resetRecordAliveTimer() {
        if (isRecording.get()) {
            startRecordAliveTimer();
        }
    }

    /**
     * Removes the one shared runnable instance from mainHandler. It is called from the start
     * rollback, stop and finish paths.
     */
    private void clearRecordAliveTimer() {
        mainHandler.removeCallbacks(heartbeatTimeoutRunnable);
    }

    // ===================== PCM watchdog / degrade =====================

    /**
     * 仅在该采样率使用 PCM socket 通道时启动 PCM 流健康监测：
     * 连续 2 次无帧则切换到 16kHz，并在 {@link #DEGRADE_WATCHDOG_MS} 后检查是否恢复出帧。
     *
     * @param effectiveSampleRate 当前实际采样率
     */
    private void armPcmStarvationDegradeIfNeeded(int effectiveSampleRate) {
        // Monitoring is only armed for rates that BaseConfig sends through the PCM socket; for
        // other rates no degrade can happen.
        if (!BaseConfig.shouldUsePcmSocket(effectiveSampleRate)) {
            return;
        }
        // The callback's own check requires at least two missed windows, and the
        // sampleRateDegraded flag makes the switch to 16 kHz happen once per recording.
        pcmHealthChecker.armHeartbeat(5000L, 5000L, 2, (elapsedMs, missedCount) -> {
            TnLogUtil.eDebug(TAG, "【PCM 流饥饿】实时录音 " + elapsedMs + "ms 无帧，连续 " + missedCount + " 次, isRecording=" + isRecording.get());
            // 连续 2 次命中才触发降级，防抖处理
            if (missedCount < 2 || sampleRateDegraded) return;
            // The flag is set before the broadcast, so a later starvation callback returns early
            // instead of sending a second switch.
            sampleRateDegraded = true;
            sampleRateDegradeMs = System.currentTimeMillis();
            degradeRecovered = false;
            TnLogUtil.wDebug(TAG, "【PCM 流饥饿】触发采样率降级切换 → 16kHz");
            if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                        currentRecordingSessionId,
                        "pcm_starvation_degrade_trigger",
                        "PCM 饥饿达上限，触发采样率降级",
                        new HashMap<>());
            }
            // 发送切换到 16kHz 的广播，并启动降级恢复 watchdog
            scheduleSwitchSampleRate(0, DEFAULT_SAMPLE_RATE, true);
            // The session id and degrade time are copied now, so the watchdog logs against this
            // recording even after finishStop clears the fields.
            final String sessionIdForAlog = currentRecordingSessionId;
            final long degradeMsForAlog = sampleRateDegradeMs;
            // Only one watchdog is kept in the field. stopInternal removes it, so it cannot report
            // into the next session.
            degradeWatchdogRunnable = () -> {
                // It does nothing if the degrade was undone, if a frame has arrived since
                // (onPcmFrame sets degradeRecovered), or if the recording has ended.
                if (!sampleRateDegraded || degradeRecovered || !isRecording.get()) return;
                TnLogUtil.eDebug(TAG, "【降级恢复失败】5000ms 内未收到新帧，16kHz 通道可能未就绪");
                if (!TextUtils.isEmpty(sessionIdForAlog)) {
                    Map<String, Object> failData = new HashMap<>();
                    failData.put("scene", "flutter_realtime");
                    failData.put("target_sample_rate", DEFAULT_SAMPLE_RATE);
                    failData.put("wait_ms", System.currentTimeMillis() - degradeMsForAlog);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                            sessionIdForAlog,
                            "pcm_degrade_recovery_fail",
                            "采样率降级后未收到新帧",
                            failData);
                }
            };
            // About 5000 ms after the switch broadcast (sent with 0 delay), this checks whether
            // any frame arrived on the new rate.
            mainHandler.postDelayed(degradeWatchdogRunnable, DEGRADE_WATCHDOG_MS);
        });
    }

    /**
     * 延迟向录音服务发送采样率切换广播 ACTION_SWITCH_SAMPLE_RATE。
     */
    private void scheduleSwitchSampleRate(long delayMs, int targetSampleRate, boolean forceSocket) {
        // The context is captured before posting; with no context the switch is silently skipped.
        final Context context = appContext;
        if (context == null) return;
        // Runs on the main looper even with a 0 delay, so the broadcast goes out after the current
        // starvation callback returns.
        mainHandler.postDelayed(() -> {
            try {
                Intent switchIntent = new Intent("com.ht.action.ACTION_SWITCH_SAMPLE_RATE");
                switchIntent.putExtra("sampleRate", targetSampleRate);
                switchIntent.putExtra("forceSocket", forceSocket);
                context.sendBroadcast(switchIntent);
                TnLogUtil.debug(TAG, "[SR-SWITCH] 已发送切换广播: targetSampleRate=" + targetSampleRate);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "[SR-SWITCH] 发送切换广播失败: " + e.getMessage());
            }
        }, delayMs);
    }

    /**
     * The broadcast path for PCM frames; onReceive runs on the main thread and hands each frame to
     * the same onPcmFrame as the socket client.
     */
    private final BroadcastReceiver recordingDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                // A missing buffer extra comes back as null, which onPcmFrame drops. A missing
                // sampleRate extra falls back to 16000.
                byte[] buffer = intent.getByteArrayExtra("buffer");
                int sr = intent.getIntExtra("sampleRate", DEFAULT_SAMPLE_RATE);
                onPcmFrame(buffer, sr);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "recordingDataReceiver failed: " + e.getMessage());
            }
        }
    };

    /** 录音错误广播接收器：记录错误到录音日志并上报。 */
    private final BroadcastReceiver errorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String errorMsg = intent.getStringExtra("errorMsg");
            String errorTag = intent.getStringExtra("errorTag");
            TnLogUtil.eDebug(TAG, "录音错误广播: " + errorTag + " - " + errorMsg);
            if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                TnRecordingLogHelper.getInstance().logError(
                        currentRecordingSessionId,
                        errorTag != null ? errorTag : "record_error",
                        errorMsg != null ? errorMsg : "录音错误");
            }
            Map<String, Object> errorData = new HashMap<>();
            errorData.put("error_code", errorTag != null ? errorTag : "RECORD_ERROR");
            slsLog("flutter_live_record_error", false, "实时录音错误：" + errorMsg, errorData);
        }
    };

    /**
     * Finishes when the service reports the MP3. Since stopInternal finishes first and unregisters
     * this receiver, this path matters only when the service stops on its own.
     */
    private final BroadcastReceiver mp3ReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String mp3FilePath = intent.getStringExtra("mp3FilePath");
            TnLogUtil.debug(TAG, "收到 MP3_READY: " + mp3FilePath);
            // A non-empty path here replaces currentMp3Path in the finish logs and in a cancel
            // delete.
            finishStop(mp3FilePath, false);
        }
    };

    private void registerReceivers(Context context) {
        // Repeated starts without an unregister in between do not register the receivers twice,
        // which Android would reject or duplicate.
        if (receiversRegistered) {
            return; // 已注册（幂等）
        }
        try {
            // PCM 通道：同时启动本地 socket 客户端并注册 RECORDING_DATA 广播
            startPcmSocketClient(context);
            // The receivers are registered as not exported, so only broadcasts from this app reach
            // them. The service's broadcasts must come from the same app.
            ContextCompat.registerReceiver(context, recordingDataReceiver, new IntentFilter("com.ht.action.RECORDING_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, errorDataReceiver, new IntentFilter("com.ht.action.ACTION_ERROR_DATA"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(context, mp3ReadyReceiver, new IntentFilter("com.ht.action.ACTION_FLUTTER_MP3_READY"), ContextCompat.RECEIVER_NOT_EXPORTED);
            // Set only after all three registrations succeed. If a registration throws, the flag
            // stays false, so unregisterReceivers will not unregister any that did succeed.
            receiversRegistered = true;
            TnLogUtil.debug(TAG, "广播接收器注册成功（socket + broadcast + mp3Ready）");
        } catch (Exception e) {
            // A registration failure is only logged and does not throw, so handleRecordStart still
            // goes on and starts the service.
            TnLogUtil.eDebug(TAG, "注册广播接收器失败: " + e.getMessage());
            receiversRegistered = false;
        }
    }

    private void unregisterReceivers(Context context) {
        // The socket client is stopped even when receivers were never registered, because it is
        // started before the registrations and may be running alone.
        stopPcmSocketClient();
        if (!receiversRegistered) {
            return;
        }
        unregisterQuietly(context, recordingDataReceiver);
        unregisterQuietly(context, errorDataReceiver);
        unregisterQuietly(context, mp3ReadyReceiver);
        receiversRegistered = false;
        TnLogUtil.debug(TAG, "广播接收器已注销");
    }

    /**
     * Unregistering an unregistered receiver throws IllegalArgumentException; only that exception
     * is swallowed.
     */
    private void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
            // 未注册，忽略
        }
    }

    // ===================== PCM Socket 客户端 =====================

    private PcmSocketClient pcmSocketClient;

    /**
     * 启动 PCM Socket 客户端：连接录音服务的 {@link PcmSocketServer}，
     * 收到的 PCM 帧回调到 {@link #onPcmFrame}。
     */
    private void startPcmSocketClient(Context context) {
        // Any previous client is stopped before a new one is made, so a restart never leaves two
        // clients sending frames.
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
            String socketName = PcmSocketServer.buildSocketName(context);
            // The socket name comes from PcmSocketServer, so client and server agree on the
            // address. Each frame received is handed to onPcmFrame.
            pcmSocketClient = new PcmSocketClient(socketName, this::onPcmFrame);
            pcmSocketClient.start();
            TnLogUtil.debug(TAG, "PcmSocketClient 已启动 socket=" + socketName);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 启动失败: " + e.getMessage());
        }
    }

    /** 停止 PCM Socket 客户端。 */
    private void stopPcmSocketClient() {
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 停止异常: " + e.getMessage());
        }
    }

    /**
     * PCM 帧入口：socket 通道与广播通道共用，录音中时以 {@code onRecord} 事件推送给 Flutter。
     */
    private void onPcmFrame(byte[] buffer, int sr) {
        // Both frame paths can run at once; each frame is sent as its own event. Frames that
        // arrive after a stop are dropped.
        if (!isRecording.get() || buffer == null) return;
        // The rate carried with each frame becomes the current rate, so after a degrade both the
        // field and the event show 16000.
        sampleRate = sr;
        // 通知健康监测收到新帧
        pcmHealthChecker.notifyFrame();
        // Degradation recovered: first new frames arrive after 16k is switched.
        if (sampleRateDegraded && !degradeRecovered) {
            degradeRecovered = true;
        }
        // All three counters rise together, one per frame, whichever path delivered it.
        pcmFrameCount++;
        bufferSendCount++;
        jsCallbackCount++;
        Map<String, Object> event = new HashMap<>();
        event.put("pcm", buffer);
        event.put("sampleRate", sr);
        // The raw byte array is sent as the pcm entry, which the standard codec delivers to Dart
        // as a Uint8List.
        sendEvent("onRecord", event);
    }

    /**
     * writeFile：将 Base64 数据写入解析后的路径，支持追加写入与按偏移写入。
     */
    private void handleWriteFile(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        // path is required. dataBase64 may be empty, in which case zero bytes are written. That
        // still creates or truncates the file when not appending at offset 0.
        String path = call.argument("path");
        String dataBase64 = call.argument("dataBase64");
        Boolean isAppend = call.argument("append");
        Integer seekOffsetArg = call.argument("seekOffset");
        boolean append = isAppend != null && isAppend;
        // seekOffset arrives as an Integer, so positions past Integer.MAX_VALUE cannot be given.
        long seekOffset = seekOffsetArg != null ? seekOffsetArg : 0L;
        if (TextUtils.isEmpty(path)) {
            result.error("INVALID_PATH", "路径参数不能为空", null);
            return;
        }
        try {
            byte[] data;
            // An empty payload is written as a zero-length array rather than being rejected.
            if (TextUtils.isEmpty(dataBase64)) {
                // 无数据时写入空数组
                data = new byte[0];
            } else {
                // Base64.decode throws IllegalArgumentException on bad input, which is caught
                // below as BASE64_ERROR.
                data = Base64.decode(dataBase64, Base64.DEFAULT);
            }
            String fullPath = resolveFilePath(path);
            // 确保父目录存在
            File fileCheck = new File(fullPath);
            File parentDir = fileCheck.getParentFile();
            // Missing parent directories are created first. If mkdirs fails, the call returns
            // MKDIR_FAILED and nothing is written.
            if (parentDir != null && !parentDir.exists()) {
                boolean created = parentDir.mkdirs();
                if (!created) {
                    result.error("MKDIR_FAILED", "创建目录失败：" + parentDir.getAbsolutePath(), null);
                    return;
                }
            }
            // For example, seekOffset 100 writes at byte 100 and keeps the rest of the file;
            // seekOffset 0 with append false truncates and overwrites.
            writeData(data, fullPath, append, seekOffset);
            Map<String, Object> ok = new HashMap<>();
            ok.put("status", "success");
            ok.put("action", "writeFile");
            ok.put("message", "文件写入成功");
            Map<String, Object> value = new HashMap<>();
            value.put("fullPath", fullPath);
            value.put("size", data.length);
            ok.put("value", value);
            result.success(ok);
        } catch (IllegalArgumentException e) {
            // Sits ahead of the general catch, so decoding errors get their own BASE64_ERROR code.
            result.error("BASE64_ERROR", "Base64数据格式错误: " + e.getMessage(), null);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "writeFile failed: " + e.getMessage());
            result.error("WRITE_FAILED", e.getMessage(), null);
        }
    }

    /** 写入执行：seekOffset>0 时用 RandomAccessFile 定位写入；否则用 FileOutputStream，
     *  append=true 追加，append=false 覆写。 */
    private void writeData(byte[] data, String fullPath, boolean append, long seekOffset) throws Exception {
        // Only a positive offset takes the random-access path; zero or negative offsets use the
        // stream and follow append.
        if (seekOffset > 0) {
            // Mode rw creates the file if missing and does not truncate it. Seeking past the end
            // grows the file when the data is written.
            try (RandomAccessFile raf = new RandomAccessFile(fullPath, "rw")) {
                raf.seek(seekOffset);
                raf.write(data);
            }
        } else {
            // With append false the stream truncates the file first. Try-with-resources closes the
            // stream even when the write throws.
            try (FileOutputStream fos = new FileOutputStream(fullPath, append)) {
                fos.write(data);
                fos.flush();
            }
        }
    }

    /**
     * deleteFile：删除解析后路径的文件；目录需传 {@code isDir=1} 才会递归删除。
     */
    private void handleDeleteFile(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        // 优先使用 path，兼容 filePath
        String path = call.argument("path");
        // filePath is used only when path is missing or empty.
        if (TextUtils.isEmpty(path)) {
            path = call.argument("filePath");
        }
        Integer isDirArg = call.argument("isDir");
        // Only the integer 1 turns on directory mode; true, "1" or other values do not.
        boolean isDirMode = isDirArg != null && isDirArg == 1;
        if (TextUtils.isEmpty(path)) {
            result.error("INVALID_PATH", "路径参数不能为空", null);
            return;
        }
        try {
            String fullPath = resolveFilePath(path);
            File file = new File(fullPath);
            Map<String, Object> ok = new HashMap<>();
            ok.put("action", "deleteFile");
            // A missing target counts as success, so deleting twice gives the same reply.
            if (!file.exists()) {
                ok.put("status", "success");
                ok.put("message", "文件不存在");
                result.success(ok);
                return;
            }
            // 目标是目录但未传 isDir=1 时拒绝删除，防误删。
            if (file.isDirectory() && !isDirMode) {
                // Refuses a directory without isDir=1, so a plain file delete never removes a
                // whole tree.
                result.error("IS_DIRECTORY", "删除失败，目标是目录但未指定isDir参数", null);
                return;
            }
            // For a plain file this is a single delete. Child delete results are ignored, so
            // success depends only on the top-level delete.
            boolean deleted = deleteRecursively(file);
            ok.put("status", deleted ? "success" : "error");
            ok.put("message", deleted ? "文件删除成功" : "文件删除失败");
            // On failure Dart gets result.error; the map filled above is only returned on success.
            if (deleted) {
                result.success(ok);
            } else {
                result.error("DELETE_FAILED", "文件删除失败", null);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deleteFile failed: " + e.getMessage());
            result.error("DELETE_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * resolvePath：把 store://、cache:// 或相对路径解析为绝对路径，
     * {@code pathInfo=true} 时附带文件信息。
     */
    private void handleResolvePath(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        String uniPath = call.argument("path");
        Boolean returnPathInfoArg = call.argument("pathInfo");
        // Only an explicit true adds pathInfo; null or false gives just fullPath.
        boolean returnPathInfo = returnPathInfoArg != null && returnPathInfoArg;
        if (TextUtils.isEmpty(uniPath)) {
            result.error("INVALID_PATH", "路径参数不能为空", null);
            return;
        }
        try {
            String fullPath = resolveFilePath(uniPath);
            File file = new File(fullPath);
            Map<String, Object> ok = new HashMap<>();
            ok.put("action", "resolvePath");
            ok.put("status", "success");
            ok.put("message", "路径解析成功");
            ok.put("fullPath", fullPath);
            // The path is resolved even if nothing exists there. pathInfo reports existence, and
            // size and date only for existing non-directories.
            if (returnPathInfo) {
                Map<String, Object> pathInfo = new HashMap<>();
                pathInfo.put("isExists", file.exists());
                pathInfo.put("isFile", file.isFile());
                pathInfo.put("isDirectory", file.isDirectory());
                // date is File.lastModified, in milliseconds since the epoch, and is 0 if it
                // cannot be read.
                if (file.exists() && !file.isDirectory()) {
                    pathInfo.put("size", file.length());
                    pathInfo.put("date", file.lastModified());
                }
                ok.put("pathInfo", pathInfo);
            }
            result.success(ok);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "resolvePath failed: " + e.getMessage());
            result.error("RESOLVE_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * androidNotifyService：发送通知数据广播以更新录音通知的标题与内容。
     */
    private void handleNotifyService(MethodCall call, MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        try {
            String title = call.argument("title");
            String content = call.argument("content");
            Intent notifyIntent = new Intent("com.ht.action.ACTION_NOTIFICATION_DATA");
            // Empty title or content falls back to the default text, so the notification is never
            // left blank.
            notifyIntent.putExtra("title", TextUtils.isEmpty(title) ? "正在录音" : title);
            notifyIntent.putExtra("content", TextUtils.isEmpty(content) ? "正在录音中，请勿关闭App运行" : content);
            context.sendBroadcast(notifyIntent);
            Map<String, Object> ok = new HashMap<>();
            ok.put("status", "success");
            ok.put("action", "androidNotifyService");
            result.success(ok);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "notifyService failed: " + e.getMessage());
            result.error("NOTIFY_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * processLocalAudioWithDenoise：在后台线程对本地音频降噪，
     * 经 mainHandler 回调 {success, filePath, duration}。
     * <p>参数: {@code {filePath: String, enableDenoise?: Boolean(默认 true)}}。
     */
    private void handleProcessLocalAudioWithDenoise(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        String filePath = call.argument("filePath");
        Boolean enableArg = call.argument("enableDenoise");
        // Denoise defaults on; only an explicit false turns it off.
        boolean enableDenoise = enableArg == null || enableArg;
        if (TextUtils.isEmpty(filePath)) {
            result.error("INVALID_PATH", "音频文件路径不能为空", null);
            return;
        }
        final Context context = appContext;
        // Runs on a new thread, because decoding and processing audio would block the platform
        // thread. result is only answered through postSuccess or postError, which post back to the
        // main thread.
        new Thread(() -> {
            AudioDenoiseProcessor processor = null;
            try {
                File input = new File(filePath);
                // A missing input file returns early; the finally block still runs, and processor
                // is null, so no release is attempted.
                if (!input.exists()) {
                    postError(result, "FILE_NOT_FOUND", "文件不存在: " + filePath);
                    return;
                }
                processor = new AudioDenoiseProcessor(context);
                String processedPath = processor.processLocalAudio(filePath, enableDenoise);
                long duration = getAudioDuration(processedPath);
                // The result is posted before the cleanup, so Dart gets its answer even if the
                // cleanup is slow or throws. A throw would go to the catch and answer result a
                // second time.
                postSuccess(result, processedPath, duration);
                // 清理超过一天的临时文件
                processor.cleanupOldTempFiles(24 * 60 * 60 * 1000L);
            } catch (Throwable e) {
                TnLogUtil.eDebug(TAG, "denoise failed: " + e.getMessage());
                postError(result, "DENOISE_FAILED", e.getMessage());
            } finally {
                // The processor is released on every path once it has been created, whatever
                // happened in the steps after it.
                if (processor != null) {
                    try {
                        processor.release();
                    } catch (Exception ignore) {
                    }
                }
            }
        }, "FlutterLiveRecord-Denoise").start();
    }

    /**
     * processLocalAudioWithSkipSilence：在后台线程对本地音频跳过静音，同构于
     * {@link #handleProcessLocalAudioWithDenoise}。
     * <p>参数: {@code {filePath: String}}。
     */
    private void handleProcessLocalAudioWithSkipSilence(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        String filePath = call.argument("filePath");
        if (TextUtils.isEmpty(filePath)) {
            result.error("INVALID_PATH", "音频文件路径不能为空", null);
            return;
        }
        final Context context = appContext;
        new Thread(() -> {
            AudioSkipSilenceProcessor processor = null;
            try {
                File input = new File(filePath);
                if (!input.exists()) {
                    postError(result, "FILE_NOT_FOUND", "文件不存在: " + filePath);
                    return;
                }
                processor = new AudioSkipSilenceProcessor(context);
                String processedPath = processor.processLocalAudio(filePath);
                long duration = getAudioDuration(processedPath);
                postSuccess(result, processedPath, duration);
                // Temp files older than 24 hours are cleaned up after the result is posted, the
                // same as in the denoise path.
                processor.cleanupOldTempFiles(24 * 60 * 60 * 1000L);
            } catch (Throwable e) {
                TnLogUtil.eDebug(TAG, "skipSilence failed: " + e.getMessage());
                postError(result, "SKIP_SILENCE_FAILED", e.getMessage());
            } finally {
                if (processor != null) {
                    try {
                        processor.release();
                    } catch (Exception ignore) {
                    }
                }
            }
        }, "FlutterLiveRecord-SkipSilence").start();
    }

    /**
     * Results from the worker threads are posted to the main looper, because Flutter requires
     * channel replies on the platform thread. duration is in ms and is 0 when unreadable.
     */
    private void postSuccess(MethodChannel.Result result, String filePath, long duration) {
        // 在主线程回调结果
        mainHandler.post(() -> {
            Map<String, Object> map = new HashMap<>();
            map.put("success", true);
            map.put("filePath", filePath);
            map.put("duration", duration);
            result.success(map);
        });
    }

    /**
     * A null message, such as from an exception with no message, is replaced by a default text, so
     * Dart always gets a string.
     */
    private void postError(MethodChannel.Result result, String code, String message) {
        // 在主线程回调错误
        mainHandler.post(() -> result.error(code, message != null ? message : "处理失败", null));
    }

    /** 经跨进程 LiveEventBus 推送小组件状态。 */
    private void postWidget(boolean recording, String displayValue, String status) {
        // Errors are caught as Throwable, so a widget-bus failure can never break a start or stop.
        try {
            AudioRecordWidgetData data = new AudioRecordWidgetData(recording, displayValue, status, 0L);
            LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class).postAcrossProcess(data);
            TnLogUtil.debug(TAG, "已发送小组件状态: recording=" + recording + ", title=" + displayValue + ", action=" + status);
        } catch (Throwable throwable) {
            TnLogUtil.eDebug(TAG, "postWidget failed: " + throwable.getMessage());
        }
    }

    private String resolveFilePath(String path) {
        Context context = appContext;
        // A leading slash is taken as already absolute; no normalising is done, so ".." segments
        // are kept as given.
        if (path.startsWith("/")) {
            return path;
        }
        if (path.startsWith("store://")) {
            return new File(context.getExternalFilesDir(null), path.substring("store://".length())).getAbsolutePath();
        }
        if (path.startsWith("cache://")) {
            return new File(context.getCacheDir(), path.substring("cache://".length())).getAbsolutePath();
        }
        return new File(context.getExternalFilesDir(null), path).getAbsolutePath();
    }

    /**
     * Prefers external app storage and falls back to internal files when external is not
     * available.
     */
    private String generateMp3FilePath(Context context) {
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        File recordDir = new File(baseDir, RECORD_DIR);
        // A failed mkdirs is only logged. The path is still returned and the service gets it
        // unchanged.
        if (!recordDir.exists() && !recordDir.mkdirs()) {
            TnLogUtil.eDebug(TAG, "Create flutter dir failed: " + recordDir.getAbsolutePath());
        }
        // The name is made unique by millisecond timestamp, for example record_trans_<millis>.mp3
        // under the flutter folder.
        return new File(recordDir, "record_trans_" + System.currentTimeMillis() + ".mp3").getAbsolutePath();
    }

    /**
     * Best-effort delete used on cancel: empty paths, missing files and errors are all ignored,
     * and the delete result is not checked.
     */
    private void deleteQuietly(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ignore) {
        }
    }

    /** 递归删除文件或目录。 */
    private boolean deleteRecursively(java.io.File file) {
        // Children go first, because File.delete only removes empty directories. A null listFiles
        // (IO error) skips straight to the parent delete, which then fails.
        if (file.isDirectory()) {
            java.io.File[] children = file.listFiles();
            if (children != null) {
                for (java.io.File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        // The return value reflects only this entry, not whether every child was removed.
        return file.delete();
    }

    /** 获取本地音频时长（ms），失败或文件不存在时返回 0。 */
    private long getAudioDuration(String filePath) {
        // Missing or empty paths give 0 without creating a retriever, so the finish logs can
        // record a duration even for deleted files.
        if (TextUtils.isEmpty(filePath) || !new java.io.File(filePath).exists()) {
            return 0L;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String dur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is a string of milliseconds. A missing key gives 0, and a
            // non-numeric value throws into the catch, which also gives 0.
            return dur != null ? Long.parseLong(dur) : 0L;
        } catch (Exception e) {
            TnLogUtil.wDebug(TAG, "获取音频时长失败: " + e.getMessage());
            return 0L;
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /** 上报事件日志（event/success/message 加上附加字段）。 */
    private void slsLog(String event, boolean success, String message, Map<String, Object> extra) {
        try {
            // A raw Map is used so the String values and the mixed-type extras can share one map
            // for addLog.
            Map data = new HashMap<>();
            data.put("event", event);
            // success is sent as the string "true" or "false", not a boolean, matching the jsCall
            // log format.
            data.put("success", String.valueOf(success));
            data.put("message", message);
            if (extra != null) {
                data.putAll(extra);
            }
            TnLogManager.getInstance().addLog(data);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "slsLog failed: " + t.getMessage());
        }
    }

    /**
     * All events go through the main looper, because EventSink must be called on the platform
     * thread and the socket client's callback thread is not guaranteed.
     */
    private void sendEvent(String action, Map<String, Object> data) {
        // 在主线程回调 EventSink
        mainHandler.post(() -> {
            // The sink is read inside the posted task, so an onCancel that happens in between is
            // seen and the event is dropped.
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                // Flutter 未订阅 EventChannel 时丢弃事件
                TnLogUtil.eDebug(TAG, "eventSink 为空，丢弃事件 type=" + action + "（Flutter 未订阅 EventChannel 或当前引擎非订阅引擎）");
                return;
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("action", action);
            if (data != null) {
                // Data keys are added after action, so a data entry named action would overwrite
                // the event type.
                payload.putAll(data);
            }
            try {
                sink.success(payload);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "sendEvent failed: " + e.getMessage());
            }
        });
    }
}
