/*
 * Records microphone audio for Flutter into a WAV file and reports the session through platform
 * channels. One shared instance registers an event channel and a method channel for each engine;
 * method calls check or request permission, start, stop or cancel a session, or delete saved
 * files, and the isRecording flag allows one session at a time. After a start, a worker thread
 * reads PCM blocks from AudioRecordManager, appends them to the WavFileWriter and posts throttled
 * progress events. Stop, cancel, a write error or the 30-minute timer end the loop by clearing the
 * flag, and a separate thread then joins the reader, releases the recorder and either finalises or
 * discards the file.
 */
package com.bradarex.tingnaoai.flutter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.PermissionUtils;
import com.bradarex.tingnaoai.audiorecord.AudioRecordManager;
import com.bradarex.tingnaoai.audiorecord.WavFileWriter;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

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
 * Flutter 录音桥接：录音写入 WAV，并通过 EventChannel 推送进度与结果事件。
 */
public final class FlutterRecordBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final String TAG = "FlutterRecordBridge";

    /**
     * Events named progress, completed, cancelled and error are streamed on this name; each
     * attached engine gets its own channel instance under it.
     */
    public static final String EVENT_CHANNEL = "com.tingnaoai/voice_input";
    /**
     * Accepts both the voiceInput and the record method names, whereas handleRouterMethodCall
     * accepts only the voiceInput names.
     */
    public static final String LEGACY_METHOD_CHANNEL = "com.tingnaoai/flutter_record";

    /** 默认采样率；可由 sampleRate 参数覆盖 */
    private static final int DEFAULT_SAMPLE_RATE = 16000;
    /**
     * Mono 16-bit means two bytes per sample, which calculateVolume relies on when it pairs bytes
     * into samples.
     */
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, counted from the moment a start succeeds and
     * scheduleMaxDurationStop posts the auto-stop.
     */
    private static final long MAX_RECORD_DURATION_MS = 30 * 60 * 1000L;
    /**
     * With 960-byte reads at 16 kHz, each read takes about 30 ms, so roughly every seventh read
     * produces a progress event.
     */
    private static final long PROGRESS_INTERVAL_MS = 200L;
    /** 30ms@16k mono 16bit = 960 bytes */
    private static final int READ_BUFFER_SIZE = 960;

    /**
     * Volatile so that the double-checked locking in getInstance never exposes a partly
     * constructed instance to another thread.
     */
    private static volatile FlutterRecordBridge sInstance;

    /**
     * Keyed by engine so that several engines can attach at once; every channel shares this object
     * as its handler.
     */
    private final Map<FlutterEngine, EventChannel> eventChannels = new ConcurrentHashMap<>();
    private final Map<FlutterEngine, MethodChannel> legacyMethodChannels = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The one gate for a session: start claims it with compareAndSet, and each stop or error path
     * clears it with getAndSet so that only one of them runs its cleanup.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);

    /**
     * Set by attachToEngine and cleared by the global detach; while it is null, the handlers that
     * need it answer NO_CONTEXT.
     */
    private Context appContext;
    /**
     * Only one sink is held, so events go to whichever engine's listener subscribed last, and
     * onCancel from any engine clears it.
     */
    private EventChannel.EventSink eventSink;

    /**
     * The current session's writer; the stop and error paths clear it only after they have
     * finished with it.
     */
    private WavFileWriter wavWriter;
    private Thread recordingThread;
    /**
     * Runs on the main handler; it checks the flag because the session may already have ended, and
     * it stops without discarding, so the file is kept and a completed event is sent.
     */
    private final Runnable maxDurationStopRunnable = () -> {
        if (!isRecording.get()) {
            return;
        }
        TnLogUtil.debug(TAG, "Flutter record reached max duration, auto stopping");
        stopRecordingAsync(false);
    };
    /**
     * Overwritten on each start with the requested rate or the default.
     */
    private int sampleRate = DEFAULT_SAMPLE_RATE;

    private FlutterRecordBridge() {
    }

    /**
     * Checks once without the lock and again inside it, so that only the first callers pay for
     * synchronisation.
     */
    public static FlutterRecordBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterRecordBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterRecordBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears the handler on any channels already registered for this engine before replacing them,
     * so a second attach leaves no stale handler behind; the application context is stored instead
     * of the caller's context.
     */
    public void attachToEngine(FlutterEngine engine, Context context) {
        this.appContext = context.getApplicationContext();

        EventChannel previousEvent = eventChannels.remove(engine);
        if (previousEvent != null) {
            previousEvent.setStreamHandler(null);
        }
        MethodChannel previousLegacy = legacyMethodChannels.remove(engine);
        if (previousLegacy != null) {
            previousLegacy.setMethodCallHandler(null);
        }

        EventChannel eventChannel = new EventChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                EVENT_CHANNEL);
        eventChannel.setStreamHandler(this);
        eventChannels.put(engine, eventChannel);

        MethodChannel legacyMethodChannel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                LEGACY_METHOD_CHANNEL);
        legacyMethodChannel.setMethodCallHandler(this);
        legacyMethodChannels.put(engine, legacyMethodChannel);

        TnLogUtil.debug(TAG, "Flutter record channels attached, engines=" + eventChannels.size());
    }

    /**
     * Unregisters only this engine's channels and leaves any active recording, the event sink and
     * the context in place.
     */
    public void detachFromEngine(FlutterEngine engine) {
        EventChannel eventChannel = eventChannels.remove(engine);
        if (eventChannel != null) {
            eventChannel.setStreamHandler(null);
        }
        MethodChannel legacyMethodChannel = legacyMethodChannels.remove(engine);
        if (legacyMethodChannel != null) {
            legacyMethodChannel.setMethodCallHandler(null);
        }
    }

    /**
     * Global teardown: cancels an active session and discards its file, unregisters every engine's
     * channels, and drops the sink and the context, so later calls get NO_CONTEXT until
     * attachToEngine runs again.
     */
    public void detachFromEngine() {
        if (isRecording.get()) {
            stopRecordingAsync(true);
        }
        for (EventChannel channel : eventChannels.values()) {
            channel.setStreamHandler(null);
        }
        eventChannels.clear();
        for (MethodChannel channel : legacyMethodChannels.values()) {
            channel.setMethodCallHandler(null);
        }
        legacyMethodChannels.clear();
        eventSink = null;
        appContext = null;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        this.eventSink = events;
        TnLogUtil.debug(TAG, "Flutter record events listening");
    }

    /**
     * Clears the shared sink whichever engine's channel was cancelled.
     */
    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
        TnLogUtil.debug(TAG, "Flutter record events cancelled");
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Each pair of names leads to the same handler; any other method is answered with
        // notImplemented.
        switch (call.method) {
            case "requestVoiceInputPermission":
                handleRecordPermission(result);
                break;
            case "checkVoiceInputPermission":
                handleCheckRecordPermission(result);
                break;
            case "startVoiceInput":
            case "startRecord":
                handleStartRecord(call, result);
                break;
            case "stopVoiceInput":
            case "stopRecord":
                handleStopRecord(result);
                break;
            case "cancelVoiceInput":
            case "cancelRecord":
                handleCancelRecord(result);
                break;
            case "deleteVoiceInputFile":
            case "deleteRecordFile":
                handleDeleteRecordFile(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Used by a shared router: true means the handler has taken over answering the result, and
     * false lets the caller try other handlers, because only the voiceInput names are recognised
     * here.
     */
    public boolean handleRouterMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "requestVoiceInputPermission":
                handleRecordPermission(result);
                return true;
            case "checkVoiceInputPermission":
                handleCheckRecordPermission(result);
                return true;
            case "startVoiceInput":
                handleStartRecord(call, result);
                return true;
            case "stopVoiceInput":
                handleStopRecord(result);
                return true;
            case "cancelVoiceInput":
                handleCancelRecord(result);
                return true;
            case "deleteVoiceInputFile":
                handleDeleteRecordFile(call, result);
                return true;
            default:
                return false;
        }
    }

    /**
     * Reports the current grant without prompting the user.
     */
    private void handleCheckRecordPermission(MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }

        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        result.success(buildPermissionResponse(hasPermission));
    }

    /**
     * Prompts only when the permission is not yet granted; the PermissionUtils callback answers
     * the result later, and a denial still arrives as success, with hasPermission false and status
     * "error".
     */
    private void handleRecordPermission(MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }

        boolean granted = ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            result.success(buildPermissionResponse(true));
            return;
        }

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
     * The same map shape serves both the check and the request, so Dart reads hasPermission in
     * either case.
     */
    private Map<String, Object> buildPermissionResponse(boolean granted) {
        Map<String, Object> response = new HashMap<>();
        response.put("status", granted ? "success" : "error");
        response.put("action", "recordPermission");
        response.put("hasPermission", granted);
        return response;
    }

    /**
     * Checks run in this order: the context, claiming the flag, recorder availability, then
     * permission; each failure after the claim resets the flag so that a later start can proceed.
     */
    private void handleStartRecord(MethodCall call, MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }

        // Of two concurrent starts, only one wins the compareAndSet; the other gets
        // ALREADY_RECORDING without touching the recorder.
        if (!isRecording.compareAndSet(false, true)) {
            result.error("ALREADY_RECORDING", "Recording is already running", null);
            return;
        }

        AudioRecordManager recordManager = AudioRecordManager.getInstance();
        // Rejects a start while the shared recorder singleton is busy, even if this bridge holds
        // no session.
        if (recordManager.isRecording()) {
            isRecording.set(false);
            result.error("ALREADY_RECORDING", "AudioRecordManager is already recording", null);
            return;
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            isRecording.set(false);
            result.error("NO_PERMISSION", "RECORD_AUDIO permission is not granted", null);
            return;
        }

        // A missing, zero or negative sampleRate falls back to 16000; 44100, for example, is
        // passed unchanged to both the writer and the recorder.
        Integer requestSampleRate = call.argument("sampleRate");
        sampleRate = requestSampleRate != null && requestSampleRate > 0
                ? requestSampleRate
                : DEFAULT_SAMPLE_RATE;

        // The writer is opened before the recorder starts, and every failure from here on goes
        // through cleanupAfterStartFailure, which discards the file and releases the recorder.
        try {
            String filePath = generateWavFilePath(context);
            WavFileWriter writer = new WavFileWriter(filePath, sampleRate, CHANNELS, BITS_PER_SAMPLE);
            writer.open();
            wavWriter = writer;

            AudioRecordManager.AudioRecordConfig config = new AudioRecordManager.AudioRecordConfig(
                    2,
                    sampleRate,
                    CHANNELS,
                    true,
                    false);
            recordManager.setConfig(config);

            if (!recordManager.initialize(context)) {
                cleanupAfterStartFailure();
                result.error("INIT_FAILED", "AudioRecordManager initialize failed", null);
                return;
            }

            if (!recordManager.startRecording()) {
                cleanupAfterStartFailure();
                result.error("START_FAILED", "AudioRecordManager start failed", null);
                return;
            }

            // The reader thread starts only after recording has begun, and the timer is armed
            // last, so a failed start never leaves an auto-stop pending.
            startRecordingThread(recordManager);
            scheduleMaxDurationStop();

            Map<String, Object> response = new HashMap<>();
            response.put("status", "ok");
            result.success(response);
            TnLogUtil.debug(TAG, "Flutter record started, sampleRate=" + sampleRate + ", path=" + filePath);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "startRecord failed: " + e.getMessage());
            cleanupAfterStartFailure();
            result.error("START_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * Answers ok at once; the file path and duration arrive later in the completed event, once the
     * stop thread has finalised the file.
     */
    private void handleStopRecord(MethodChannel.Result result) {
        if (!isRecording.get()) {
            result.error("NOT_RECORDING", "Recording is not running", null);
            return;
        }

        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");
        result.success(response);
        stopRecordingAsync(false);
    }

    /**
     * Same as stop, except the file is discarded and a cancelled event follows instead of
     * completed.
     */
    private void handleCancelRecord(MethodChannel.Result result) {
        if (!isRecording.get()) {
            result.error("NOT_RECORDING", "Recording is not running", null);
            return;
        }

        Map<String, Object> response = new HashMap<>();
        response.put("status", "ok");
        result.success(response);
        stopRecordingAsync(true);
    }

    private void handleDeleteRecordFile(MethodCall call, MethodChannel.Result result) {
        Context context = appContext;
        if (context == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }

        // filePath is preferred and path is the fallback; a blank string counts as missing.
        String filePath = call.argument("filePath");
        if (filePath == null || filePath.trim().isEmpty()) {
            filePath = call.argument("path");
        }
        if (filePath == null || filePath.trim().isEmpty()) {
            result.error("INVALID_PATH", "filePath is empty", null);
            return;
        }

        try {
            // resolveFlutterRecordFile throws SecurityException for a path outside the record
            // directory or without .wav, and that exception is reported as INVALID_PATH.
            File target = resolveFlutterRecordFile(context, filePath);
            WavFileWriter currentWriter = wavWriter;
            // Canonical paths are compared so that the file being written cannot be deleted even
            // when it is named by a different spelling of the same path.
            if (isRecording.get() && currentWriter != null
                    && target.getCanonicalPath().equals(new File(currentWriter.getFilePath()).getCanonicalPath())) {
                result.error("FILE_IN_USE", "Recording file is still in use", null);
                return;
            }

            Map<String, Object> response = new HashMap<>();
            response.put("status", "ok");
            response.put("filePath", target.getAbsolutePath());
            // A missing file is answered as success with deleted false, so deleting the same file
            // twice is not an error.
            if (!target.exists()) {
                response.put("deleted", false);
                response.put("message", "file not exists");
                result.success(response);
                return;
            }
            if (!target.isFile()) {
                result.error("INVALID_PATH", "Target is not a file", null);
                return;
            }
            if (target.delete()) {
                response.put("deleted", true);
                result.success(response);
                TnLogUtil.debug(TAG, "Flutter record file deleted: " + target.getAbsolutePath());
            } else {
                result.error("DELETE_FAILED", "Delete record file failed", null);
            }
        } catch (SecurityException e) {
            result.error("INVALID_PATH", e.getMessage(), null);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deleteRecordFile failed: " + e.getMessage());
            result.error("DELETE_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * The loop runs until the flag is cleared; a negative read is retried after a 10 ms pause, and
     * a zero read loops again straight away.
     */
    private void startRecordingThread(@NonNull AudioRecordManager recordManager) {
        recordingThread = new Thread(() -> {
            byte[] buffer = new byte[READ_BUFFER_SIZE];
            long lastProgressMs = 0L;

            while (isRecording.get()) {
                int read = recordManager.read(buffer, 0, buffer.length);
                if (read > 0) {
                    // The helper decides whether to emit by comparing against lastProgressMs, and
                    // the loop then advances it with the same test; since it starts at 0, the
                    // first successful read always emits.
                    writePcmAndSendProgress(buffer, read, lastProgressMs);
                    long now = System.currentTimeMillis();
                    if (now - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                        lastProgressMs = now;
                    }
                } else if (read < 0) {
                    sleepQuietly(10L);
                }
            }
            TnLogUtil.debug(TAG, "Flutter record thread finished");
        }, "FlutterRecord-PCM");
        recordingThread.start();
    }

    /**
     * Reads wavWriter afresh on each call and skips the write when it is null or closed; a write
     * failure hands over to cleanupAfterRecordingError, which clears the flag and so ends the
     * reader loop.
     */
    private void writePcmAndSendProgress(byte[] buffer, int read, long lastProgressMs) {
        try {
            WavFileWriter writer = wavWriter;
            if (writer == null || !writer.isOpen()) {
                return;
            }
            writer.write(buffer, 0, read);

            if (System.currentTimeMillis() - lastProgressMs >= PROGRESS_INTERVAL_MS) {
                Map<String, Object> progress = new HashMap<>();
                progress.put("duration", writer.getDurationMs());
                progress.put("volume", calculateVolume(buffer, read));
                sendEvent("progress", progress);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "record write failed: " + e.getMessage());
            cleanupAfterRecordingError("WRITE_FAILED", e.getMessage());
        }
    }

    /**
     * getAndSet lets only one of the competing stop callers (user, timer, global detach) proceed.
     * The thread and writer are captured now so that the stop thread acts on this session even if
     * a new one starts. The reader is given up to 3000 ms to exit.
     */
    private void stopRecordingAsync(boolean discardedByCancel) {
        if (!isRecording.getAndSet(false)) {
            return;
        }

        clearMaxDurationStop();
        final Thread sessionThread = recordingThread;
        final WavFileWriter sessionWriter = wavWriter;
        new Thread(() -> {
            try {
                if (sessionThread != null && sessionThread != Thread.currentThread()) {
                    sessionThread.join(3000L);
                }
                // The writer is used only after the reader loop has exited or timed out, so
                // close() and cancel() do not normally race with write().
                if (recordingThread == sessionThread) {
                    recordingThread = null;
                }

                // The recorder is stopped and released before the file is finalised or discarded.
                AudioRecordManager recordManager = AudioRecordManager.getInstance();
                recordManager.stopRecording();
                recordManager.cleanup();

                if (sessionWriter != null) {
                    if (discardedByCancel) {
                        sessionWriter.cancel();
                        sendEvent("cancelled", null);
                        TnLogUtil.debug(TAG, "Flutter record cancelled");
                    } else {
                        // close returns the number of PCM bytes written, which is logged; the
                        // completed event carries the file path and the duration.
                        long pcmBytes = sessionWriter.close();
                        Map<String, Object> completed = new HashMap<>();
                        completed.put("filePath", sessionWriter.getFilePath());
                        completed.put("duration", sessionWriter.getDurationMs());
                        sendEvent("completed", completed);
                        TnLogUtil.debug(TAG, "Flutter record completed: "
                                + sessionWriter.getFilePath() + ", pcmBytes=" + pcmBytes);
                    }
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "stopRecord failed: " + e.getMessage());
                Map<String, Object> error = new HashMap<>();
                error.put("code", "STOP_FAILED");
                error.put("message", e.getMessage());
                sendEvent("error", error);
                // After a failure, a cancelled session's file is still discarded, while a stopped
                // session's file is left as it is.
                if (sessionWriter != null && discardedByCancel) {
                    sessionWriter.cancel();
                }
            } finally {
                // This session's writer is always cleared, even on failure, so the next startRecord
                // begins with no stale writer.
                if (wavWriter == sessionWriter) {
                    wavWriter = null;
                }
            }
        }, "FlutterRecord-Stop").start();
    }

    /**
     * Undoes a start on the calling thread, wherever it failed: clears the flag and the timer,
     * discards the writer if one exists, and stops and releases the recorder even when
     * initialisation never succeeded.
     */
    private void cleanupAfterStartFailure() {
        isRecording.set(false);
        clearMaxDurationStop();
        WavFileWriter writer = wavWriter;
        wavWriter = null;
        if (writer != null) {
            writer.cancel();
        }
        AudioRecordManager recordManager = AudioRecordManager.getInstance();
        recordManager.stopRecording();
        recordManager.cleanup();
    }

    /**
     * Called from the reader thread; the join and cleanup run on a new thread because the reader
     * cannot join itself. The error event is sent in finally, so Dart hears of the failure even if
     * the cleanup throws.
     */
    private void cleanupAfterRecordingError(String code, String message) {
        if (!isRecording.getAndSet(false)) {
            return;
        }
        clearMaxDurationStop();

        new Thread(() -> {
            try {
                Thread thread = recordingThread;
                if (thread != null && thread != Thread.currentThread()) {
                    thread.join(3000L);
                }
                recordingThread = null;

                AudioRecordManager recordManager = AudioRecordManager.getInstance();
                recordManager.stopRecording();
                recordManager.cleanup();

                WavFileWriter writer = wavWriter;
                wavWriter = null;
                if (writer != null) {
                    writer.cancel();
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "cleanupAfterRecordingError failed: " + e.getMessage());
            } finally {
                Map<String, Object> error = new HashMap<>();
                error.put("code", code);
                error.put("message", message != null ? message : "Recording failed");
                sendEvent("error", error);
            }
        }, "FlutterRecord-ErrorCleanup").start();
    }

    /**
     * Removes any pending post first so that only one auto-stop is ever queued.
     */
    private void scheduleMaxDurationStop() {
        mainHandler.removeCallbacks(maxDurationStopRunnable);
        mainHandler.postDelayed(maxDurationStopRunnable, MAX_RECORD_DURATION_MS);
    }

    private void clearMaxDurationStop() {
        mainHandler.removeCallbacks(maxDurationStopRunnable);
    }

    /**
     * Files are named by the current millisecond, for example fr_1700000000000.wav; a failure to
     * create the directory is only logged here.
     */
    private String generateWavFilePath(@NonNull Context context) {
        File dir = getFlutterRecordDir(context);
        if (!dir.exists() && !dir.mkdirs()) {
            TnLogUtil.eDebug(TAG, "Create flutter_record dir failed: " + dir.getAbsolutePath());
        }
        return new File(dir, "fr_" + System.currentTimeMillis() + ".wav").getAbsolutePath();
    }

    @NonNull
    private File getFlutterRecordDir(@NonNull Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, so the internal
        // files directory is used instead.
        File baseDir = context.getExternalFilesDir(null);
        if (baseDir == null) {
            baseDir = context.getFilesDir();
        }
        return new File(baseDir, "flutter_record");
    }

    @NonNull
    private File resolveFlutterRecordFile(@NonNull Context context, @NonNull String filePath) throws Exception {
        // Both paths are canonicalised so that .. segments and symlinks are resolved before the
        // prefix check; /x/flutter_record/../a.wav becomes /x/a.wav and is rejected, and the added
        // separator stops a sibling such as flutter_record2 from matching.
        File baseDir = getFlutterRecordDir(context).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();
        String basePath = baseDir.getPath();
        String targetPath = target.getPath();
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new SecurityException("Only flutter_record files can be deleted");
        }
        if (!target.getName().endsWith(".wav")) {
            throw new SecurityException("Only wav files can be deleted");
        }
        return target;
    }

    /**
     * Always hands off to the main thread, and the sink is read at delivery time, so an event is
     * dropped if no listener remains; data keys are merged flat beside type.
     */
    private void sendEvent(String type, Map<String, Object> data) {
        mainHandler.post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                return;
            }
            Map<String, Object> event = new HashMap<>();
            event.put("type", type);
            if (data != null) {
                event.putAll(data);
            }
            try {
                sink.success(event);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "sendEvent failed: " + e.getMessage());
            }
        });
    }

    /**
     * Returns the RMS of little-endian 16-bit samples scaled to 0..1, ignoring an odd trailing
     * byte; a constant sample of 16384 gives 16384 / 32767 ≈ 0.5, and -32768 would exceed 1.0
     * slightly but is capped.
     */
    private static double calculateVolume(byte[] buffer, int length) {
        if (buffer == null || length < 2) {
            return 0.0;
        }
        long sum = 0;
        int samples = length / 2;
        for (int i = 0; i < samples; i++) {
            // The low byte is masked to stop sign extension, while the high byte keeps its sign
            // through the shift, so the cast yields the signed sample.
            short sample = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));
            sum += (long) sample * sample;
        }
        double rms = Math.sqrt((double) sum / samples);
        return Math.min(rms / Short.MAX_VALUE, 1.0);
    }

    /**
     * Restores the interrupt flag rather than swallowing it; the reader loop itself is ended only
     * by the recording flag.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
