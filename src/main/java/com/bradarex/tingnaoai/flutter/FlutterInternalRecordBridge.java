/*
 * Bridges Flutter's method and event channels to an internal audio capture flow built on a
 * screen-capture authorization activity and AudioCaptureService. Dart calls arrive in onMethodCall
 * and go to handlers that check permissions, start the authorization activity, or send pause,
 * resume and stop intents to the service. Starting takes two steps: handleStartRecording registers
 * the receivers and the socket client and keeps the Result, and the later projection-result
 * broadcast completes or fails it. PCM frames from the LocalSocket client or the data broadcast
 * pass through onPcmFrame and are posted to the event sink on the main thread. A stop ends in
 * finishStop, reached from a completion broadcast, a service-destroyed broadcast, a cancel or a
 * 6-second timeout, and guarded so it runs once per session; the singleton shares sink, context
 * and recording state across engines while keeping channels per engine.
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
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.ht.uni_internalrecord.AudioCaptureService;
import com.ht.uni_internalrecord.PcmSocketClient;
import com.ht.uni_internalrecord.PcmSocketServer;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.util.PcmStreamHealthChecker;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flutter 桥接层（内录）
 * 主项目通过此对象挂到 FlutterEngine，完成：
 *   1. RECORD_AUDIO 动态权限
 *   2. 录屏授权 Activity 启动
 *   3. 广播 / socket 收到的 PCM 转发到 Dart
 */
public final class FlutterInternalRecordBridge implements
        MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler {

    /**
     * Dart code must open channels with exactly these names, or its calls and event subscriptions
     * never reach this bridge.
     */
    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_internal_record";
    public static final String EVENT_CHANNEL = "com.tingnaoai/flutter_internal_record_events";

    private static final String TAG = "FlutterInternalRecordBridge ";

    // 广播 Action 常量
    private static final String ACTION_RECORDING_DATA = "com.ht.action.RECORDING_DATA_AVAILABLE";
    /**
     * Receivers for these actions exist only between registerReceivers at start and
     * unregisterReceivers in finishStop or on a failed start.
     */
    private static final String ACTION_RECORDING_COMPLETED = "com.ht.action.RECORDING_COMPLETED";
    private static final String ACTION_SERVICE_DESTROYED = "com.ht.SERVICE_DESTROYED";

    /** 内录 stop 的收尾兜底超时，防止 COMPLETED 广播遗失 */
    private static final long FINALIZE_TIMEOUT_MS = 6_000L;

    /** SLS 进度日志间隔 */
    private static final long PROGRESS_SLS_INTERVAL_MS = 50_000L;

    /**
     * Volatile so the double-checked lock in getInstance never publishes a partly built instance
     * to another thread.
     */
    private static volatile FlutterInternalRecordBridge sInstance;

    /**
     * Lazily creates the single bridge; the second null check inside the lock stops two racing
     * threads from each creating one.
     */
    public static FlutterInternalRecordBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterInternalRecordBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterInternalRecordBridge();
                }
            }
        }
        return sInstance;
    }

    private FlutterInternalRecordBridge() {}

    // ---------------- 引擎级通道资源（按 FlutterEngine 维度隔离） ----------------
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    private final Map<FlutterEngine, EventChannel> eventChannels = new ConcurrentHashMap<>();
    /**
     * Only one sink is held: the latest onListen from any engine replaces it, and while it is null
     * every PCM frame is counted as dropped in sendEvent.
     */
    private EventChannel.EventSink eventSink;
    private Context appContext;

    // ---------------- 运行期状态 ----------------
    private boolean receiversRegistered = false;
    /** 经 LocalSocket 接收内录 PCM */
    private PcmSocketClient pcmSocketClient;
    /**
     * Used to post Result replies and sink events onto the main thread and to schedule the stop
     * timeout.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Claimed by compareAndSet in handleStartRecording, and cleared on a failed start, a denied
     * projection, in finishStop, or in stopInternal when no context exists.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    /** 用于区分 stop vs cancel，finishStop 根据它决定 SLS 文案 */
    private volatile boolean pendingCancel = false;
    /**
     * Starts true so finishStop does nothing before any session; handleStartRecording sets it
     * false, and the first finishStop call flips it back, making later calls no-ops.
     */
    private final AtomicBoolean finalizeHandled = new AtomicBoolean(true);

    // 当前录制参数
    private int sampleRate = 16000;
    private long recordStartElapsed = 0L;
    /**
     * Zero means the first PCM frame of a session always writes a progress log, since any current
     * time minus 0 exceeds 50,000 ms.
     */
    private long lastSlsProgressTime = 0L;
    /**
     * Both counters are reset at each start and feed the frame and drop log lines.
     */
    private long pcmFrameCount = 0;
    private long pcmDropCount = 0;
    private String currentPcmPath;
    private String currentMp3Path;

    /** 录制中 PCM 断流健康检测 */
    private final PcmStreamHealthChecker pcmHealthChecker = new PcmStreamHealthChecker("Tn_FlutterInternal");
    /**
     * Latches the starvation trigger so the degrade log is written at most once per session,
     * however many heartbeats are missed.
     */
    private volatile boolean internalSampleRateDegraded = false;

    /**
     * Holds the startRecording reply until the projection broadcast arrives; onProjectionGranted,
     * onProjectionDenied or the full detach answers it and sets it back to null.
     */
    private MethodChannel.Result pendingStartResult;

    // ============================== MethodChannel ==============================

    private final String[] requiredPermissions = new String[]{
            android.Manifest.permission.RECORD_AUDIO,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? android.Manifest.permission.READ_MEDIA_AUDIO
                    : android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // checkPermission only inspects, handleRecordPermission may prompt the user, and
        // stopRecording and cancelRecording share one handler that differs by the cancel flag.
        switch (call.method) {
            case "checkPermission":
                handleRecordPermission(false, result);
                break;
            case "handleRecordPermission":
                handleRecordPermission(true, result);
                break;
            case "startRecording":
                handleStartRecording(call, result);
                break;
            case "pauseRecording":
                handlePauseRecording(result);
                break;
            case "resumeRecording":
                handleResumeRecording(result);
                break;
            case "stopRecording":
                handleStopRecording(result, false);
                break;
            case "cancelRecording":
                handleStopRecording(result, true);
                break;
            case "notifyInternalService":
                handleNotifyService(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Answers true at once when every required permission is granted; otherwise answers false
     * without a prompt when request is false, or prompts through PermissionUtils and answers from
     * its callback.
     */
    private void handleRecordPermission(boolean request, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        boolean hasAll = true;
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(appContext, permission) != PackageManager.PERMISSION_GRANTED) {
                hasAll = false;
                break;
            }
        }
        // A denial is still returned through result.success, with status "error" and hasPermission
        // false, so Dart must read the map rather than expect an error.
        if (hasAll) {
            result.success(buildPermissionResponse(true));
            return;
        }
        if (!request) {
            result.success(buildPermissionResponse(false));
            return;
        }
        PermissionUtils.permission(requiredPermissions)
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

    private Map<String, Object> buildPermissionResponse(boolean granted) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", granted ? "success" : "error");
        data.put("action", "recordPermission");
        data.put("hasPermission", granted);
        return data;
    }

    /**
     * Validates, claims the recording flag, builds output paths, resets session state, registers
     * receivers and launches the authorization activity; the reply is deferred until the
     * projection result.
     */
    private void handleStartRecording(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        // Claiming before the permission check means a second concurrent start fails with
        // ALREADY_RECORDING; every later failure path releases the claim.
        if (!isRecording.compareAndSet(false, true)) {
            result.error("ALREADY_RECORDING", "Internal recording is already running", null);
            return;
        }
        // Only RECORD_AUDIO is checked here, not the storage permission that
        // handleRecordPermission also requires.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            isRecording.set(false);
            result.error("NO_PERMISSION", "RECORD_AUDIO permission is not granted", null);
            return;
        }

        // Missing or wrongly typed arguments fall back to defaults, for example bufferLength 3200,
        // bufferInterval 0 and audioChannel 1.
        try {
            boolean enableMicrophone = argBool(call, "enableMicrophone", false);
            int audioEncoding = parseEncoding(call.argument("encoding"));
            int bufferLength = argInt(call, "bufferLength", 3200);
            int bufferInterval = argInt(call, "bufferInterval", 0);
            int audioChannel = argInt(call, "audioChannel", 1);
            int showLog = argInt(call, "showLog", 0);
            boolean isTrans = argBool(call, "isTrans", false);
            // 内录固定 16kHz

            // 输出 PCM 到 Android/data/<pkg>/files/
            File destDir = appContext.getExternalFilesDir(null);
            // getExternalFilesDir can return null; then java.io.File treats the null parent as
            // absent and the paths below resolve against the working directory.
            if (destDir != null && !destDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                destDir.mkdirs();
            }
            // One millisecond timestamp names both files, so a start at time T writes
            // "<T>capture.pcm" and "record_trans_<T>.mp3" side by side.
            long timestamp = System.currentTimeMillis();
            currentPcmPath = new File(destDir, timestamp + "capture.pcm").getAbsolutePath();
            currentMp3Path = new File(destDir, "record_trans_" + timestamp + ".mp3").getAbsolutePath();
            // Forced to 16000 for the activity extras; onPcmFrame later overwrites the field with
            // the rate each socket frame reports.
            sampleRate = 16000;

            // Session state is reset before receivers go live; setting finalizeHandled false is
            // what lets finishStop run for this session.
            pendingCancel = false;
            finalizeHandled.set(false);
            isPaused.set(false);
            internalSampleRateDegraded = false;
            recordStartElapsed = timestamp;
            lastSlsProgressTime = 0L;
            pcmFrameCount = 0;
            pcmDropCount = 0;

            // 注册广播接收器
            registerReceivers(appContext);

            // 启动请求录屏授权的 Activity
            Intent activityIntent = new Intent(appContext, InternalProjectionRequestActivity.class);
            // Receivers, including the projection-result one, were registered just above so the
            // activity's answer cannot arrive before anyone listens; NEW_TASK is required because
            // the launch comes from an application context.
            activityIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activityIntent.putExtra("enableMicrophone", enableMicrophone);
            activityIntent.putExtra("audioEncoding", audioEncoding);
            activityIntent.putExtra("sampleRate", sampleRate);
            activityIntent.putExtra("outputFormat", "pcm");
            activityIntent.putExtra("outputFilePath", currentPcmPath);
            activityIntent.putExtra("bufferLength", bufferLength);
            activityIntent.putExtra("bufferInterval", bufferInterval);
            activityIntent.putExtra("audioChannel", audioChannel);
            activityIntent.putExtra("showLog", showLog);
            activityIntent.putExtra("isTrans", isTrans);
            activityIntent.putExtra("mp3FilePath", currentMp3Path);
            appContext.startActivity(activityIntent);

            // The Result is kept rather than answered, so Dart's startRecording future stays
            // pending until the user accepts or rejects the capture prompt.
            pendingStartResult = result;
            TnLogUtil.debug(TAG, "内录请求录屏授权, mp3=" + currentMp3Path + ", pcm=" + currentPcmPath);
            slsLog("flutter_internal_record_request", true, "请求内录录屏授权", null);
        } catch (Exception e) {
            // Any failure releases the recording claim and the just-registered receivers and
            // socket client, so a later start can proceed.
            TnLogUtil.eDebug(TAG, "startRecording failed: " + e.getMessage());
            isRecording.set(false);
            unregisterReceivers(appContext);
            result.error("START_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * 授权成功回调：由 projectionResultReceiver 触发。
     * 启动 PCM 断流检测，并以挂起的 pendingStartResult 回 Dart。
     */
    private void onProjectionGranted() {
        // The starvation heartbeat is armed only when BaseConfig.shouldUsePcmSocket accepts the
        // current rate; otherwise no stall detection runs for this session.
        if (BaseConfig.shouldUsePcmSocket(sampleRate)) {
            // The callback logs every reported stall; from the second consecutive miss it writes
            // the degrade-trigger log once, then the latch suppresses repeats.
            pcmHealthChecker.armHeartbeat(5000L, 5000L, 2, (elapsedMs, missedCount) -> {
                TnLogUtil.eDebug(TAG, "【PCM 流饥饿】内录 " + elapsedMs
                        + "ms 无帧，连续 " + missedCount + " 次, isPaused=" + isPaused.get());
                if (missedCount >= 2 && !internalSampleRateDegraded) {
                    internalSampleRateDegraded = true;
                    Map<String, Object> params = new HashMap<>();
                    params.put("event", "pcm_starvation_degrade_trigger");
                    params.put("message",
                            "内录 PCM 饥饿达上限，等待人工降级处理");
                    params.put("scene", "flutter_internal_record");
                    params.put("is_paused", isPaused.get());
                    // Reading the stored uid may throw, in which case the log is still sent
                    // without user_uid.
                    try {
                        params.put("user_uid",
                                SPUtils.getInstance().getString("uuid", ""));
                    } catch (Exception ignored) {
                    }
                    TnLogManager.getInstance().addLog(params);
                }
            });
        }
        // Overwrites the start time set in handleStartRecording with the moment authorization was
        // granted.
        recordStartElapsed = System.currentTimeMillis();
        MethodChannel.Result result = pendingStartResult;
        pendingStartResult = null;
        if (result != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("status", "success");
            data.put("action", "recordStart");
            data.put("outputPath", currentMp3Path);
            // Posting keeps the channel reply on the main thread whichever thread runs this
            // method.
            mainHandler.post(() -> result.success(data));
        }
        slsLog("flutter_internal_record_start", true, "内录已开始", null);
        TnLogUtil.debug(TAG, "✅ 内录授权成功并已开始 mp3=" + currentMp3Path
                + " sinkReady=" + (eventSink != null));
        Log.d(TAG, "✅ [内录] onProjectionGranted - 录制开始 eventSink="
                + (eventSink != null ? "ready" : "NULL!"));
    }

    /**
     * 授权失败回调：用户在录屏弹窗里拒绝。
     */
    private void onProjectionDenied() {
        // Undoes the start claim and marks finalization done, so a stray COMPLETED or DESTROYED
        // broadcast afterwards does nothing.
        isRecording.set(false);
        finalizeHandled.set(true);
        // 及时清理接收器
        if (appContext != null) {
            unregisterReceivers(appContext);
        }
        MethodChannel.Result result = pendingStartResult;
        pendingStartResult = null;
        if (result != null) {
            // The deferred startRecording call fails with PROJECTION_DENIED rather than
            // succeeding.
            mainHandler.post(() -> result.error("PROJECTION_DENIED", "用户拒绝了录屏权限", null));
        }
        slsLog("flutter_internal_record_error", false, "用户拒绝录屏权限", null);
        TnLogUtil.wDebug(TAG, "❌ 内录授权被拒绝");
        Log.w(TAG, "❌ [内录] onProjectionDenied - 用户拒绝录屏权限");
    }

    /**
     * Rejects when not recording or already paused; otherwise sends ACTION_PAUSE to the service,
     * then sets the flag and pauses the heartbeat so the pause is not reported as starvation.
     */
    private void handlePauseRecording(MethodChannel.Result result) {
        if (appContext == null || !isRecording.get()) {
            result.error("NOT_RECORDING", "当前未在录音", null);
            return;
        }
        if (isPaused.get()) {
            result.error("ALREADY_PAUSED", "录音已经处于暂停状态", null);
            return;
        }
        Intent intent = new Intent(appContext, AudioCaptureService.class);
        intent.setAction("com.ht.ACTION_PAUSE");
        appContext.startService(intent);
        isPaused.set(true);
        pcmHealthChecker.pauseHeartbeat();
        Map<String, Object> data = new HashMap<>();
        data.put("status", "success");
        data.put("action", "pause");
        result.success(data);
        slsLog("flutter_internal_record_pause", true, "内录已暂停", null);
    }

    /**
     * Mirror of pause: requires an active, paused session, sends ACTION_RESUME, then clears the
     * flag and resumes the heartbeat.
     */
    private void handleResumeRecording(MethodChannel.Result result) {
        if (appContext == null || !isRecording.get()) {
            result.error("NOT_RECORDING", "当前未在录音", null);
            return;
        }
        if (!isPaused.get()) {
            result.error("NOT_PAUSED", "录音未处于暂停状态", null);
            return;
        }
        Intent intent = new Intent(appContext, AudioCaptureService.class);
        intent.setAction("com.ht.ACTION_RESUME");
        appContext.startService(intent);
        isPaused.set(false);
        pcmHealthChecker.resumeHeartbeat();
        Map<String, Object> data = new HashMap<>();
        data.put("status", "success");
        data.put("action", "resume");
        result.success(data);
        slsLog("flutter_internal_record_resume", true, "内录已恢复", null);
    }

    /**
     * Replies success before anything is stopped, so Dart is not told when the file is finished;
     * completion is handled later by finishStop.
     */
    private void handleStopRecording(MethodChannel.Result result, boolean cancel) {
        if (!isRecording.get()) {
            result.error("NOT_RECORDING", "当前未在录音", null);
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("status", "success");
        data.put("action", cancel ? "cancel" : "stop");
        result.success(data);
        stopInternal(cancel);
    }

    /**
     * Sends ACTION_STOP, with cancelRecording set for a cancel, and records the cancel flag that
     * finishStop reads for its log text.
     */
    private void stopInternal(boolean cancel) {
        if (appContext == null) {
            isRecording.set(false);
            return;
        }
        this.pendingCancel = cancel;
        // Cancelled here so no starvation report fires while the service winds down.
        pcmHealthChecker.cancelHeartbeat();
        try {
            Intent intent = new Intent(appContext, AudioCaptureService.class);
            intent.setAction("com.ht.ACTION_STOP");
            if (cancel) {
                intent.putExtra("cancelRecording", true);
            }
            appContext.startService(intent);
            TnLogUtil.debug(TAG, "已发送内录停止命令, cancel=" + cancel);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "send stop command failed: " + e.getMessage());
        }

        // 取消直接收尾；停止时若服务未发 COMPLETED 广播，超过 FINALIZE_TIMEOUT_MS 后强制收尾
        if (cancel) {
            // A cancel finishes immediately; receivers are gone afterwards and finalizeHandled is
            // true, so later service broadcasts have no effect.
            finishStop(null, false);
        } else {
            // Removing before posting keeps at most one pending timeout, so repeated stop calls do
            // not stack several.
            mainHandler.removeCallbacks(finalizeTimeoutRunnable);
            mainHandler.postDelayed(finalizeTimeoutRunnable, FINALIZE_TIMEOUT_MS);
        }
    }

    /**
     * Reads currentMp3Path when it runs, not when it is posted, and marks the finish as
     * timeout-triggered.
     */
    private final Runnable finalizeTimeoutRunnable = () -> finishStop(currentMp3Path, true);

    /**
     * Reached from the COMPLETED receiver, the DESTROYED receiver, a cancel, or the timeout; for
     * example a stop at t with COMPLETED at t+2s finishes then and removes the timeout, and
     * without COMPLETED the timeout finishes at t+6s.
     */
    private void finishStop(String pcmFilePath, boolean timeoutTriggered) {
        if (!finalizeHandled.compareAndSet(false, true)) {
            return;
        }
        // Whichever path wins cancels the still-pending timeout so it cannot run into a later
        // session.
        mainHandler.removeCallbacks(finalizeTimeoutRunnable);
        isRecording.set(false);
        isPaused.set(false);
        pcmHealthChecker.cancelHeartbeat();
        if (appContext != null) {
            unregisterReceivers(appContext);
        }
        // pendingCancel picks the cancel or complete log, and from_timeout tells whether the
        // 6-second fallback ended the session.
        if (pendingCancel) {
            slsLog("flutter_internal_record_cancel", true, "内录已取消", null);
            TnLogUtil.debug(TAG, "内录取消收尾");
        } else {
            Map<String, Object> ext = new HashMap<>();
            ext.put("from_timeout", timeoutTriggered);
            slsLog("flutter_internal_record_complete", true, "内录完成", ext);
            TnLogUtil.debug(TAG, "内录完成 mp3=, fromTimeout=" + timeoutTriggered);
        }
        // Cleared only after logging so the next session starts with no leftover cancel flag or
        // paths.
        pendingCancel = false;
        currentMp3Path = null;
        currentPcmPath = null;
    }

    /**
     * Sends the notification text as a plain broadcast, substituting default Chinese title and
     * content when either argument is null or empty.
     */
    private void handleNotifyService(MethodCall call, MethodChannel.Result result) {
        if (appContext == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        try {
            String title = call.argument("title");
            String content = call.argument("content");
            Intent intent = new Intent("com.ht.action.ACTION_NOTIFICATION_DATA_INTERNAL");
            intent.putExtra("title", TextUtils.isEmpty(title) ? "正在手机内录" : title);
            intent.putExtra("content", TextUtils.isEmpty(content) ? "正在内录中，请勿关闭App运行" : content);
            appContext.sendBroadcast(intent);
            Map<String, Object> data = new HashMap<>();
            data.put("status", "success");
            data.put("action", "notifyInternalService");
            result.success(data);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "notifyInternalService failed: " + e.getMessage());
            result.error("NOTIFY_EXCEPTION", e.getMessage(), null);
        }
    }

    // ============================== 广播接收器 ==============================

    private void registerReceivers(Context context) {
        // Guard keeps a second call from registering the same receivers twice.
        if (receiversRegistered) {
            return;
        }
        try {
            // The socket client starts before the broadcast receivers, and the flag is set only
            // after all four registrations succeed.
            startPcmSocketClient(context);
            registerReceiverCompat(context, recordingDataReceiver,
                    new IntentFilter(ACTION_RECORDING_DATA));
            registerReceiverCompat(context, recordingCompletedReceiver,
                    new IntentFilter(ACTION_RECORDING_COMPLETED));
            registerReceiverCompat(context, serviceDestroyedReceiver,
                    new IntentFilter(ACTION_SERVICE_DESTROYED));
            registerReceiverCompat(context, projectionResultReceiver,
                    new IntentFilter("com.bradarex.tingnaoai.action.INTERNAL_PROJECTION_RESULT"));
            receiversRegistered = true;
            TnLogUtil.debug(TAG, "内录广播接收器注册成功（socket + broadcast + completed + destroyed + projection）");
            Log.d(TAG, "[内录] 广播接收器注册成功 pid=" + android.os.Process.myPid()
                    + " process=" + getCurrentProcessName(context));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注册内录广播接收器失败: " + e.getMessage());
            receiversRegistered = false;
        }
    }

    /**
     * Both branches register as not exported, so broadcasts from other apps are not delivered; API
     * 33 and above uses the platform flag directly, older levels go through ContextCompat.
     */
    private void registerReceiverCompat(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(ctx, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * The socket client is stopped even when the flag is false, so a client started by a
     * registration that threw partway is still closed.
     */
    private void unregisterReceivers(Context context) {
        stopPcmSocketClient();
        if (!receiversRegistered) {
            return;
        }
        unregisterQuietly(context, recordingDataReceiver);
        unregisterQuietly(context, recordingCompletedReceiver);
        unregisterQuietly(context, serviceDestroyedReceiver);
        unregisterQuietly(context, projectionResultReceiver);
        receiversRegistered = false;
        TnLogUtil.debug(TAG, "内录广播接收器已注销");
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is ignored.
     */
    private void unregisterQuietly(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {
        }
    }

    /**
     * 连接 PcmSocketServer 同名 socket，接收内录 PCM。
     */
    private void startPcmSocketClient(Context ctx) {
        // Any existing client is stopped first so at most one socket connection feeds onPcmFrame.
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
            // The name comes from PcmSocketServer.buildSocketName, so the client uses the name
            // that helper gives for this context.
            String name = PcmSocketServer.buildSocketName(ctx);
            pcmSocketClient = new PcmSocketClient(name, (pcm, sr) -> onPcmFrame(pcm, sr));
            pcmSocketClient.start();
            TnLogUtil.debug(TAG, "内录 PcmSocketClient 已启动 socket=" + name);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "内录 PcmSocketClient 启动失败: " + e.getMessage());
        }
    }

    private void stopPcmSocketClient() {
        try {
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "内录 PcmSocketClient 停止异常: " + e.getMessage());
        }
    }

    /** 与广播接收一致：投递 onRecord、SLS 进度，含暂停期间的照常透传 */
    private void onPcmFrame(byte[] pcm, int sampleRate) {
        // Frames arriving outside a session, before start or after finishStop, are discarded;
        // frames during a pause are still forwarded.
        if (!isRecording.get() || pcm == null) {
            return;
        }
        // The reported rate replaces the session rate, which the data broadcast path at 607 reads
        // for its own frames.
        this.sampleRate = sampleRate;

        // Each frame resets the starvation heartbeat, so only a real gap in frames is reported.
        pcmHealthChecker.notifyFrame();
        pcmFrameCount++;
        // Logs the first frame of a session and then every 20th frame, for example frames 20, 40
        // and 60, with the drop count.
        if (pcmFrameCount == 1) {
            TnLogUtil.debug(TAG, "🎙️ 内录首帧到达 bytes=" + pcm.length + " sampleRate=" + sampleRate
                    + " sinkReady=" + (eventSink != null));
            Log.d(TAG, "🎙️ [内录] 首帧到达 bytes=" + pcm.length + " sr=" + sampleRate
                    + " sinkReady=" + (eventSink != null));
        }
        if (pcmFrameCount % 20 == 0) {
            Log.d(TAG, "[内录] PCM frame#" + pcmFrameCount + " bytes=" + pcm.length
                    + " sr=" + sampleRate + " dropped=" + pcmDropCount);
        }

        // Dart receives maps with action "onRecord", the raw PCM bytes and their sample rate.
        Map<String, Object> event = new HashMap<>();
        event.put("action", "onRecord");
        event.put("pcm", pcm);
        event.put("sampleRate", sampleRate);
        sendEvent(event);

        // 50s 进度统计写 SLS
        long now = System.currentTimeMillis();
        // With the counter at 0 the first frame logs; after that a log is written only once more
        // than 50,000 ms have passed, so a frame at 50,001 ms after the last log writes one.
        if (now - lastSlsProgressTime > PROGRESS_SLS_INTERVAL_MS) {
            lastSlsProgressTime = now;
            Map<String, Object> slsParams = new HashMap<>();
            slsParams.put("event", "plugin_internal_progress");
            slsParams.put("message", "手机内录进度统计");
            slsParams.put("success", "true");
            slsParams.put("progress_time", now);
            try {
                String uuid = SPUtils.getInstance().getString("uuid", "");
                if (!TextUtils.isEmpty(uuid)) {
                    slsParams.put("user_uid", uuid);
                }
            } catch (Exception ignored) {
            }
            TnLogManager.getInstance().addLog(slsParams);
        }
    }

    /**
     * Broadcast path for PCM: a frame is forwarded only when the intent carries a "buffer" extra.
     */
    private final BroadcastReceiver recordingDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("buffer")) {
                    byte[] pcmData = intent.getByteArrayExtra("buffer");
                    // A session rate of 48000 is reported to Dart as 16000; any other stored rate
                    // is passed through unchanged.
                    int sampleRate = FlutterInternalRecordBridge.this.sampleRate == 48000 ? 16000 : FlutterInternalRecordBridge.this.sampleRate;
                    onPcmFrame(pcmData, sampleRate);
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "recordingDataReceiver failed: " + e.getMessage());
            }
        }
    };

    /**
     * Finishing the session on this broadcast also cancels the 6-second timeout.
     */
    private final BroadcastReceiver recordingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String pcmPath = intent.getStringExtra("pcmFilePath");
            TnLogUtil.debug(TAG, "收到 RECORDING_COMPLETED pcm=" + pcmPath);
            finishStop(pcmPath, false);
        }
    };

    /**
     * Finishes the session if the service goes away, covering stops where no completion broadcast
     * is sent.
     */
    private final BroadcastReceiver serviceDestroyedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TnLogUtil.debug(TAG, "收到 SERVICE_DESTROYED");
            finishStop(null, false);
        }
    };

    /**
     * A missing "granted" extra counts as denied.
     */
    private final BroadcastReceiver projectionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean granted = intent.getBooleanExtra("granted", false);
            TnLogUtil.debug(TAG, "收到 PROJECTION_RESULT granted=" + granted);
            if (granted) {
                onProjectionGranted();
            } else {
                onProjectionDenied();
            }
        }
    };

    // ============================== 工具 ==============================

    private static boolean argBool(MethodCall call, String key, boolean defVal) {
        // Returns the argument only when it is a Boolean; missing or other types give the default.
        Object value = call.argument(key);
        return (value instanceof Boolean) ? (Boolean) value : defVal;
    }

    /**
     * Any Number is accepted and truncated by intValue, so 3200.7 becomes 3200; missing or
     * non-numeric values give the default.
     */
    private static int argInt(MethodCall call, String key, int defVal) {
        Object value = call.argument(key);
        return (value instanceof Number) ? ((Number) value).intValue() : defVal;
    }

    /**
     * Only "8bit" and "float" are recognised; anything else, including null, selects 16-bit PCM.
     */
    private static int parseEncoding(Object value) {
        if ("8bit".equals(value)) {
            return AudioFormat.ENCODING_PCM_8BIT;
        }
        if ("float".equals(value)) {
            return AudioFormat.ENCODING_PCM_FLOAT;
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or 0 for an empty path, a
     * missing file, absent metadata or any error; the retriever is always released.
     */
    private long getAudioDuration(String filePath) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return 0L;
        }
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0L;
        } catch (Exception e) {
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

    /**
     * API 28 and above asks Application directly; older levels search running processes for this
     * pid, with "unknown" when nothing matches or the lookup throws.
     */
    private static String getCurrentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String name = android.app.Application.getProcessName();
            return name != null ? name : "unknown";
        }
        try {
            int pid = android.os.Process.myPid();
            android.app.ActivityManager am = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (android.app.ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        return info.processName;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return "unknown";
    }

    /**
     * Catches Throwable so logging can never break a recording step; ext entries are added last
     * and can override the base keys.
     */
    private void slsLog(String event, boolean success, String message, Map<String, Object> ext) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("event", event);
            params.put("success", success ? "true" : "false");
            params.put("message", message);
            if (ext != null) {
                params.putAll(ext);
            }
            TnLogManager.getInstance().addLog(params);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "slsLog failed: " + t.getMessage());
        }
    }

    /**
     * The sink is read when the posted task runs, so a sink cleared between posting and running
     * still causes a drop; drops are logged at the first and every 20th.
     */
    private void sendEvent(Map<String, Object> event) {
        mainHandler.post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                pcmDropCount++;
                if (pcmDropCount == 1 || pcmDropCount % 20 == 0) {
                    TnLogUtil.wDebug(TAG, "⚠️ eventSink 为 null，PCM 帧被丢弃 dropCount=" + pcmDropCount
                            + " totalFrame=" + pcmFrameCount);
                    Log.w(TAG, "⚠️ [内录] eventSink=null PCM 丢帧 dropCount=" + pcmDropCount
                            + " totalFrame=" + pcmFrameCount);
                }
                return;
            }
            try {
                sink.success(event);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "sendEvent failed: " + e.getMessage());
                Log.e(TAG, "[内录] sendEvent exception: " + e.getMessage());
            }
        });
    }

    // ============================== 引擎挂载 / 卸载 ==============================

    public void attachToEngine(FlutterEngine engine, Context context) {
        // The application context is kept for the bridge's lifetime; channels already registered
        // for this engine are unhooked first so re-attaching leaves one handler per engine.
        this.appContext = context.getApplicationContext();

        // 1) 清理该引擎上已有的通道
        MethodChannel oldMethod = methodChannels.remove(engine);
        if (oldMethod != null) {
            oldMethod.setMethodCallHandler(null);
        }
        EventChannel oldEvent = eventChannels.remove(engine);
        if (oldEvent != null) {
            oldEvent.setStreamHandler(null);
        }

        // Both channels use this singleton as handler, so calls and subscriptions from any
        // attached engine reach the same state.
        MethodChannel methodChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        methodChannel.setMethodCallHandler(this);
        methodChannels.put(engine, methodChannel);

        EventChannel eventChannel = new EventChannel(
                engine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
        eventChannels.put(engine, eventChannel);

        TnLogUtil.debug(TAG, "Internal record channels attached, engines=" + methodChannels.size());
    }

    /**
     * Unhooks only this engine's channels; recording state, the sink and the context stay as they
     * are for other engines.
     */
    public void detachFromEngine(FlutterEngine engine) {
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
     * Full teardown: a running session is stopped, not cancelled, a pending start is failed with
     * DETACHED, and every channel, the sink and the context are released.
     */
    public void detachFromEngine() {
        if (isRecording.get()) {
            stopInternal(false);
        }
        if (pendingStartResult != null) {
            pendingStartResult.error("DETACHED", "Bridge detached during projection authorization", null);
            pendingStartResult = null;
        }
        for (MethodChannel ch : methodChannels.values()) {
            ch.setMethodCallHandler(null);
        }
        methodChannels.clear();
        for (EventChannel ch : eventChannels.values()) {
            ch.setStreamHandler(null);
        }
        eventChannels.clear();
        eventSink = null;
        appContext = null;
    }

    // ============================== EventChannel.StreamHandler ==============================

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Replaces any earlier sink, so PCM events go only to the most recent listener.
        this.eventSink = events;
        TnLogUtil.debug(TAG, "✅ EventChannel onListen - eventSink 已就绪，可接收 PCM 帧");
        Log.d(TAG, "✅ [内录] EventChannel onListen - eventSink ready, isRecording=" + isRecording.get());
    }

    @Override
    public void onCancel(Object arguments) {
        // After this, frames are counted as dropped until a new onListen supplies a sink.
        eventSink = null;
        TnLogUtil.debug(TAG, "❌ EventChannel onCancel - eventSink 已清空");
        Log.d(TAG, "❌ [内录] EventChannel onCancel - eventSink cleared, isRecording="
                + isRecording.get() + ", droppedSoFar=" + pcmDropCount);
    }
}
