/*
 * Runs a foreground service that records PCM audio into one file, from the microphone, from other
 * apps' playback through a MediaProjection (Android 10 and up), or from both. onStartCommand reads
 * settings from intent extras and handles the stop, pause, resume and mic-gain actions; any other
 * intent starts the foreground notification, obtains the projection and calls startRecording,
 * which builds the recorders and starts a worker thread running writePcmToFile. The worker reads
 * each enabled source and mixes them when both deliver data. It passes the bytes through an
 * in-memory buffer to the file and hands copies to the static listener. The main thread and the
 * worker share state through atomic flags and volatile fields, while serviceLock serializes start,
 * stop, pause, resume and restart, and bufferLock guards the write buffer. stopAndNotify ends a
 * recording: it joins the worker, releases the recorders, broadcasts the file path once and
 * removes the notification.
 */
package com.ht.uni_wxrecord;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 音频捕获服务：前台录音，
 * Android 10及以上可录制系统音频，同时支持麦克风录制，生成PCM文件
 */
public class AudioCaptureService extends Service {

    private static final String TAG = "AudioCaptureService";

    /**
     * Intent actions handled by onStartCommand. The stop and pause PendingIntents built for the
     * notification send ACTION_STOP and ACTION_PAUSE back to this service.
     */
    public static final String ACTION_STOP = "com.ht.ACTION_STOP";
    public static final String ACTION_CHANGE_MIC_GAIN = "com.ht.ACTION_CHANGE_MIC_GAIN";
    public static final String ACTION_PAUSE = "com.ht.ACTION_PAUSE";
    public static final String ACTION_RESUME = "com.ht.ACTION_RESUME";

    /**
     * Bounds and step for micGainFactor, applied by adjustMicGain: from the default 2.0, four
     * increases reach 4.0, six reach the 5.0 cap, and two decreases reach the 1.0 floor.
     */
    private static final float MIN_MIC_GAIN = 1.0f;   // 最小麦克风音量倍数
    private static final float MAX_MIC_GAIN = 5.0f;   // 最大麦克风音量倍数
    private static final float MIC_GAIN_STEP = 0.5f;  // 调节步长

    // 默认缓冲区大小 (256 * 256 字节)
    private static final int DEFAULT_BUFFER_SIZE_BYTES = 65536;

    // 文件缓冲参数
    private static final long BUFFER_FLUSH_INTERVAL_MS = 1000;  // 缓冲区刷新间隔(ms)

    /**
     * Multiplies each microphone sample in mixAudioData. It only takes effect in passes where both
     * sources deliver data, so microphone-only data is written without gain.
     */
    private float micGainFactor = 2.0f; // 默认麦克风音量增益因子

    /**
     * Format settings, overwritten from intent extras before a start, that shape both recorders;
     * mixAudioData decodes bytes as 16-bit samples, so mixing assumes this PCM 16-bit default.
     */
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 音频编码格式
    private int sampleRate = 16000;  // 采样率(Hz)
    private String outputFormat = "pcm";
    /**
     * Target file for writePcmToFile and the path sent in the completion broadcast. A stop with
     * cancelRecording deletes the file and sets this to null, which suppresses that broadcast.
     */
    private String outputFilePath;
    /**
     * Minimum gap in milliseconds between listener callbacks. The worker forwards data only when
     * more than this has passed since the last forward, but it writes every read to the file.
     */
    private int bufferInterval = 100;   // buffer事件广播频率(ms)
    /**
     * 1 selects CHANNEL_IN_MONO; any other value selects CHANNEL_IN_STEREO, for both recorders.
     */
    private int audioChannel = 1;
    /**
     * Bytes requested per read from each recorder, and the size of the mix buffer. The default
     * 3200 bytes at 16000 Hz, mono, 16-bit (32000 bytes per second) is 100 ms of audio.
     */
    private int bufferLength = 3200;
    /**
     * Passed to AudioUtils.isShowLog before every log call and stack trace; the showLog extra
     * updates it.
     */
    private int showLog = 0;

    private MediaProjection mediaProjection;
    /**
     * Playback-capture recorder and microphone recorder. They are volatile because
     * restartRecordingWithNewSettings replaces them on the main thread, while the worker reads
     * them again on every pass.
     */
    private volatile AudioRecord audioRecord;
    private volatile AudioRecord microphoneRecord;
    private Thread recordingThread;

    /**
     * isRecording keeps the worker loop running and stopAndNotify clears it. isPaused makes the
     * worker sleep in 100 ms steps without reading. The main thread and the worker both read and
     * write these flags.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    /**
     * Set by resumeRecording. The self-check measures file staleness from the later of this time
     * and the file's last modification, so a long pause doesn't count as 30 seconds without
     * writes.
     */
    private long lastResumeTime = 0;

    /**
     * Source switches, which the worker reads on every pass. initMicrophoneRecorder turns
     * enableMicrophone off when it can't build the recorder.
     */
    private volatile boolean enableMicrophone = true; // 麦克风录音开关
    private volatile boolean enableMediaProjection = false; // 系统录制开关

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_capture_channel";
    private NotificationManager nm;

    private final IBinder binder = new LocalBinder();

    /**
     * Set by the first completion broadcast, so repeated stop paths in the same instance send the
     * file path at most once.
     */
    private final AtomicBoolean pathBroadcastSent = new AtomicBoolean(false);

    /**
     * State for monitorRecordingFile: the size seen last and how many checks in a row found it
     * unchanged. pauseRecording resets the count, and resumeRecording resets it and reloads the
     * size.
     */
    private Timer fileMonitorTimer;
    private long lastFileSize = 0;
    private int unchangedCount = 0;

    /**
     * Serializes startRecording, stopAndNotify, pauseRecording, resumeRecording and
     * restartRecordingWithNewSettings. The lock is reentrant, so a holder may call another locked
     * method on the same thread.
     */
    private final ReentrantLock serviceLock = new ReentrantLock();

    /**
     * Capacity of audioBuffer in bytes, taken from the audioBufferSizeKB extra. A new value
     * applies the next time initAudioBuffer runs, at a start or a resume.
     */
    private int audioBufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;

    // 音频缓冲区，都使用byte类型+FileOutputStream
    private byte[] audioBuffer;
    /**
     * Number of valid bytes at the front of audioBuffer, and the time of the last flush.
     * addToBuffer flushes once at least BUFFER_FLUSH_INTERVAL_MS has passed since then.
     */
    private int bufferPosition = 0;
    private long lastFlushTime = 0;
    /**
     * Guards audioBuffer, bufferPosition and lastFlushTime, which the worker fills and
     * pauseRecording flushes from the main thread.
     */
    private final Object bufferLock = new Object();

    /**
     * Weights of the two sources in mixAudioData. They sum to 1, so two in-range samples always
     * average to an in-range result.
     */
    private static final float SYSTEM_AUDIO_WEIGHT = 0.5f; // 系统录制权重
    private static final float MIC_AUDIO_WEIGHT = 0.5f;    // 麦克风录制权重

    /**
     * 音频数据监听器接口
     */
    public interface AudioCaptureListener {
        // 录音缓冲区变化通知
        void onRecordingBuffer(byte[] buffer, int length);
        void onAudioFocusStatus(int status, long recordingId);
    }
    /**
     * Static, so every instance shares it and it outlives the service. onRecordingBuffer is called
     * on the worker thread, each time with a fresh copy of the data.
     */
    public static AudioCaptureListener audioCaptureListener;

    /**
     * Created in onCreate; it runs periodicCheckRunnable every PERIODIC_CHECK_INTERVAL ms until
     * stopPeriodicCheck removes the callback and nulls it.
     */
    private Handler periodicCheckHandler;
    private static final long PERIODIC_CHECK_INTERVAL = 3000;

    // 定时检查任务
    private final Runnable periodicCheckRunnable = new Runnable() {
        // Reposts itself only while periodicCheckHandler is non-null, so stopPeriodicCheck ends
        // the chain; an exception before the repost also ends it.
        @Override
        public void run() {
            try {
                forceScanForUnprocessedFiles();
                if (periodicCheckHandler != null) {
                    periodicCheckHandler.postDelayed(this, PERIODIC_CHECK_INTERVAL);
                }
            } catch (Exception e) {
                if (AudioUtils.isShowLog(showLog)) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Main-thread handler. The worker and the projection callback post stopAndNotify through it,
     * and the self-check runs on it.
     */
    private Handler mainHandler;

    @Override
    public void onCreate() {
        // Sets up the main handler, notification manager and channel, then starts the periodic
        // file scan; recording itself only begins from onStartCommand.
        super.onCreate();
        if (AudioUtils.isShowLog(showLog)) {
            Log.d(TAG, "Service onCreate被调用");
        }
        mainHandler = new Handler(getMainLooper());
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel();

        startPeriodicCheck();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android 8.0; earlier versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        try {
            // Low importance with sound, lights, vibration and badge turned off keeps the
            // persistent recording notification silent.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "音频捕获", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            nm.createNotificationChannel(channel);

            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "通知渠道创建成功");
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "创建通知渠道失败", e);
            }
        }
    }

    /**
     * Entry point for every command. The source switches are handled first, then the settings
     * extras, then the action; the start path runs for any intent whose action is none of the four
     * constants, including one with no action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // When the system restarts a sticky service after killing it, the intent is null. With
            // no settings or projection data to use, the service stops instead.
            if (intent == null) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "Intent为空，停止服务");
                }
                stopSelf();
                return START_NOT_STICKY;
            }
            String action = intent.getAction();
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "Service收到操作: " + action);
            }

            // Changing the microphone or projection switch during recording ends the command here,
            // so no other extras in the same intent are applied.
            if (intent.hasExtra("enableMicrophone")) {
                // Outside a recording, or when the value is unchanged, the switch is stored and
                // processing continues. While paused, the switch is stored but
                // restartRecordingWithNewSettings isn't called.
                boolean enableMicNow = intent.getBooleanExtra("enableMicrophone", false);
                // 如果麦克风状态发生变化且正在录音，需要重新启动录音
                if (enableMicrophone != enableMicNow && isRecording.get()) {
                    enableMicrophone = enableMicNow;
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "麦克风状态更新为: " + (enableMicrophone ? "启用" : "禁用"));
                    }
                    // 如果正在录音且没有暂停，则重启录音以应用新设置
                    if (!isPaused.get()) {
                        restartRecordingWithNewSettings();
                    }
                    return START_STICKY;
                }
                enableMicrophone = enableMicNow;

            }

            // Same handling as the microphone switch, applied to playback capture.
            if (intent.hasExtra("enableMediaProjection")) {
                boolean enableMediaProjectionNow = intent.getBooleanExtra("enableMediaProjection", false);
                // 如果系统录制状态发生变化且正在录音，需要重新启动录音
                if (enableMediaProjection != enableMediaProjectionNow && isRecording.get()) {
                    enableMediaProjection = enableMediaProjectionNow;
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "系统录制状态更新为: " + (enableMediaProjection ? "启用" : "禁用"));
                    }
                    // 如果正在录音且没有暂停，则重启录音以应用新设置
                    if (!isPaused.get()) {
                        restartRecordingWithNewSettings();
                    }
                    return START_STICKY;
                }
                enableMediaProjection = enableMediaProjectionNow;
            }

            if (intent.hasExtra("audioEncoding")) {
                audioEncoding = intent.getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "音频编码设置为: " + audioEncoding);
                }
            }

            if (intent.hasExtra("sampleRate")) {
                sampleRate = intent.getIntExtra("sampleRate", 16000);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "采样率设置为: " + sampleRate);
                }
            }

            if (intent.hasExtra("outputFormat")) {
                outputFormat = intent.getStringExtra("outputFormat");
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "输出格式设置为: " + outputFormat);
                }
            }

            if (intent.hasExtra("outputFilePath")) {
                outputFilePath = intent.getStringExtra("outputFilePath");
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "pcm文件路径: " + outputFilePath);
                }
            }

            if (intent.hasExtra("bufferLength")) {
                bufferLength = intent.getIntExtra("bufferLength", 3200);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "buffer字节设置为: " + bufferLength);
                }
            }

            if (intent.hasExtra("showLog")) {
                showLog = intent.getIntExtra("showLog", 0);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "日志打印开关设置为: " + showLog);
                }
            }

            if (intent.hasExtra("bufferInterval")) {
                bufferInterval = intent.getIntExtra("bufferInterval", 100);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "buffer时间间隔设置为: " + bufferInterval);
                }
            }

            if (intent.hasExtra("audioChannel")) {
                audioChannel = intent.getIntExtra("audioChannel", 1);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "声道设置为: " + audioChannel);
                }
            }

            // Accepts 8 to 512 KB. For example, 128 becomes 131072 bytes, while 4 or 1024 fall
            // back to 65536.
            if (intent.hasExtra("audioBufferSizeKB")) {
                int sizeKB = intent.getIntExtra("audioBufferSizeKB", 64);
                if (sizeKB >= 8 && sizeKB <= 512) {
                    audioBufferSizeBytes = sizeKB * 1024;
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "音频缓冲区大小设置为: " + sizeKB + "KB (" + audioBufferSizeBytes + " 字节)");
                    }
                } else {
                    audioBufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.w(TAG, "音频缓冲区大小超出合理范围(8-512KB)，使用默认值64KB");
                    }
                }
            }

            if (ACTION_CHANGE_MIC_GAIN.equals(action)) {
                // Without the increase extra, the gain goes up.
                boolean increase = intent.getBooleanExtra("increase", true);
                adjustMicGain(increase);
                return START_STICKY;
            } else if (ACTION_STOP.equals(action)) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "开始执行停止服务和取消通知操作");
                }

                // Deleting the file and clearing outputFilePath makes stopAndNotify skip the
                // completion broadcast. An exception here leaves the path set, so the broadcast
                // still goes out.
                boolean cancelRecording = intent.getBooleanExtra("cancelRecording", false);
                if (cancelRecording && outputFilePath != null && !outputFilePath.isEmpty()) {
                    try {
                        // 删除当前录制的文件
                        File recordingFile = new File(outputFilePath);
                        if (recordingFile.exists() && recordingFile.isFile()) {
                            recordingFile.delete();
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.d(TAG, "已删除取消的录音文件: " + outputFilePath);
                            }
                        }
                        // 重置输出文件路径，避免后续处理
                        outputFilePath = null;
                    } catch (Exception e) {
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.e(TAG, "删除录音文件失败", e);
                        }
                    }
                }

                // START_NOT_STICKY keeps the system from restarting a service that was told to
                // stop.
                stopAndNotify();
                return START_NOT_STICKY;
            } else if (ACTION_PAUSE.equals(action)) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "收到暂停录制命令");
                }
                pauseRecording();
                return START_STICKY;
            } else if (ACTION_RESUME.equals(action)) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "收到恢复录制命令");
                }
                resumeRecording();
                return START_STICKY;
            }

            // resultCode and data are the screen-capture consent result, and getMediaProjection
            // takes them as they are.
            int resultCode = intent.getIntExtra("resultCode", 0);
            Intent data = intent.getParcelableExtra("data");

            // The foreground service is started before the projection is requested and before any
            // recorder is built.
            createAndStartForeground();

            MediaProjectionManager projectionManager = (MediaProjectionManager)
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The projection is requested even when system capture is off; startRecording uses it
            // only when enableMediaProjection is set.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);

            startRecording();

            // Schedules the first self-check ten seconds later.
            setupServiceSelfCheck();

        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)){
                e.printStackTrace();
            }
        }
        // START_STICKY asks the system to restart the service after it is killed; such a restart
        // delivers a null intent, which is handled at the top.
        return START_STICKY;
    }

    /**
     * Builds the ongoing notification and promotes the service to the foreground. Every failure is
     * logged and swallowed, so the start path continues either way.
     */
    private void createAndStartForeground() {
        try {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "创建并启动前台服务, SDK版本: " + Build.VERSION.SDK_INT);
            }
            if (nm == null) {
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                createNotificationChannel();
            }

            // 停止
            Intent stopIntent = new Intent(this, AudioCaptureService.class);
            stopIntent.setAction(ACTION_STOP);
            // Request codes 0 and 1 keep the stop and pause PendingIntents distinct, and
            // FLAG_IMMUTABLE prevents the receiver from altering them.
            PendingIntent stopPendingIntent = PendingIntent.getService(
                    this, 0, stopIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // 暂停
            Intent pauseIntent = new Intent(this, AudioCaptureService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            PendingIntent pausePendingIntent = PendingIntent.getService(
                    this, 1, pauseIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);


            Notification notification;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = new Notification.Builder(this, CHANNEL_ID)
                        .setContentTitle("正在手机内录")
                        .setContentText("请播放你需要记录的视频或者音频吧")
                        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .build();
            } else {

                notification = new Notification.Builder(this)
                        .setContentTitle("正在手机内录")
                        .setContentText("请播放你需要记录的视频或者音频吧")
                        .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .build();
            }

            try {
                // From Android 10 the media-projection foreground service type is declared. A
                // failure is logged and recording still proceeds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                            NOTIFICATION_ID,
                            notification,
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
                    );

                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "已使用MEDIA_PROJECTION类型启动前台服务");
                    }
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "已启动普通前台服务");
                    }
                }
            } catch (Exception e) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "启动前台服务失败", e);
                }
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the recorders the switches ask for, starts them, and launches the worker. It runs
     * under serviceLock, so it can't overlap a stop, pause or restart.
     */
    @SuppressLint("MissingPermission")
    private void startRecording() {
        serviceLock.lock();
        try {
            // Each recording starts with an empty write buffer of the current
            // audioBufferSizeBytes.
            initAudioBuffer();

            AudioPlaybackCaptureConfiguration config = null;

            // 初始化系统录制
            if (enableMediaProjection) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Limits capture to other apps' playback whose usage is media or game.
                    config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .build();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null) {
                    // When the system ends the projection, recording stops on the main thread; the
                    // isRecording check skips the stop if one has already run.
                    mediaProjection.registerCallback(new MediaProjection.Callback() {
                        @Override
                        public void onStop() {
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.d(TAG, "MediaProjection被系统停止，主动触发停止流程");
                            }
                            mainHandler.post(() -> {
                                if (isRecording.get()) {
                                    if (AudioUtils.isShowLog(showLog)) {
                                        Log.d(TAG, "收到MediaProjection停止回调，调用stopAndNotify");
                                    }
                                    stopAndNotify();
                                }
                            });
                        }
                    }, mainHandler);
                }
            } else {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "系统录制已禁用，跳过MediaProjection初始化");
                }
            }

            // Mono for audioChannel 1, stereo otherwise. The recorders get the minimum buffer size
            // the platform reports for this format, and getMinBufferSize returns a negative error
            // code for unsupported combinations.
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(this.audioEncoding)
                    .setSampleRate(this.sampleRate)
                    .setChannelMask(1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO)
                    .build();

            int minBufferSize = AudioRecord.getMinBufferSize(this.sampleRate,
                    1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    this.audioEncoding);


            // Without RECORD_AUDIO, this returns with neither recorder started, and the service is
            // stopped.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "没有录音权限");
                }
                stopSelf();
                return;
            }

            // Set when at least one recorder is started. If none starts, the service stops itself
            // and no worker thread is created.
            boolean hasValidRecorder = false;

            // config stays null below Android 10, so system capture needs both the switch and
            // Android 10 or later.
            if (enableMediaProjection && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && config != null) {
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(minBufferSize)
                        .setAudioPlaybackCaptureConfig(config)
                        .build();

                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "系统音频录制器已初始化");
                }
            } else {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "系统录制已禁用或条件不满足，跳过系统音频录制器初始化");
                }
            }

            // 初始化麦克风录音（根据开关决定）
            if (enableMicrophone) {
                initMicrophoneRecorder();
            } else {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "麦克风录音已禁用");
                }
            }

            // 启动录音
            if (audioRecord != null && enableMediaProjection) {
                // AudioRecord.startRecording throws on a recorder that failed to initialize. The
                // exception escapes to onStartCommand's catch, and the finally still releases
                // serviceLock.
                audioRecord.startRecording();
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "系统音频录制器启动成功");
                }
                hasValidRecorder = true;
            }

            if (microphoneRecord != null && enableMicrophone) {
                microphoneRecord.startRecording();
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "麦克风录音器启动成功");
                }
                hasValidRecorder = true;
            }

            // 检查是否成功启动任一录音器
            if (hasValidRecorder) {
                // isRecording must be true before the thread starts, or its loop would exit
                // immediately.
                isRecording.set(true);
                isPaused.set(false);

                recordingThread = new Thread(this::writePcmToFile, "AudioCaptureThread");
                recordingThread.start();

                startFileMonitor();
            } else {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "没有可用的录音器，停止服务");
                }
                stopSelf();
            }

        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * Stops a recorder only while it is recording, and releases it only if it is initialized.
     * Either way the finally nulls the field, so later checks see no recorder. The system recorder
     * is handled only while enableMediaProjection is set.
     */
    private void cleanupResources() {
        try {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG,"清理录音资源");
            }

            if (enableMediaProjection && audioRecord != null) {
                try {
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.d(TAG, "系统AudioRecord停止成功");
                            }
                        }
                        audioRecord.release();
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.d(TAG, "系统AudioRecord资源释放成功");
                        }
                    }
                } catch (Exception e) {
                    if(AudioUtils.isShowLog(showLog)){
                        Log.e(TAG,"释放系统AudioRecord资源出错",e);
                    }
                } finally {
                    audioRecord = null;
                }
            }

            if (microphoneRecord != null) {
                try {
                    if (microphoneRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (microphoneRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            microphoneRecord.stop();
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.d(TAG, "麦克风AudioRecord停止成功");
                            }
                        }
                        microphoneRecord.release();
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.d(TAG, "麦克风AudioRecord资源释放成功");
                        }
                    }
                } catch (Exception e) {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.e(TAG, "释放麦克风AudioRecord资源出错", e);
                    }
                } finally {
                    microphoneRecord = null;
                }
            }
            // Clears only the reference; stopAndNotify has already joined the thread before
            // calling this.
            recordingThread = null;
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Worker body. It owns the file stream and runs until the loop exits. It then force-flushes
     * the buffer, closes the file and drops the buffer; if it ended on errors while still
     * recording, it asks the main thread to stop the service.
     */
    @SuppressLint("WrongConstant")
    private void writePcmToFile() {
        try {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "开始写入PCM文件: " + outputFilePath);
            }

            // The system read, the microphone read and the mix buffer all use bufferLength bytes,
            // so when both sources deliver data, the first min(system, mic) bytes get mixed and
            // written.
            byte[] systemBuffer = new byte[bufferLength];
            byte[] micBuffer = new byte[bufferLength];
            byte[] mixBuffer = new byte[bufferLength];
            FileOutputStream fos = null;
            boolean recordingFailed = false; // 是否因错误结束录制

            try {
                // Opening without append truncates any earlier content. The stream kept open
                // appends, as does the one pauseRecording opens, so both add to the same file.
                new FileOutputStream(outputFilePath).close();
                fos = new FileOutputStream(outputFilePath, true);
                // Consecutive passes that got no data or threw. Reaching 3 ends the loop and marks
                // the recording as failed.
                int errorCount = 0;
                long lastBroadcastTime = 0; // 上次广播时间

                // Each pass reads the recorders that the switches leave on, as the fields hold
                // them then, so a switch toggled during the recording takes effect on the next
                // pass. The loop ends when recording stops, when both switches are off, or after
                // three passes without data.
                while (isRecording.get()) {
                    // 检查暂停状态
                    if (isPaused.get()) {
                        // A paused worker polls every 100 ms. An interrupt from stopAndNotify
                        // wakes it, and the loop exits once isRecording is false.
                        try {
                            Thread.sleep(100);
                            continue;
                        } catch (InterruptedException e) {
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.d(TAG, "暂停等待被中断，可能是停止录制操作");
                            }
                            if (!isRecording.get()) {
                                if (AudioUtils.isShowLog(showLog)) {
                                    Log.d(TAG, "录制已停止，退出录音循环");
                                }
                                break;
                            }
                            continue;
                        }
                    }

                    // Local snapshots of the volatile fields, so a restart that replaces a
                    // recorder mid-pass doesn't change which object this pass reads.
                    AudioRecord systemRecord = enableMediaProjection ? audioRecord : null;
                    AudioRecord micRecord = enableMicrophone ? microphoneRecord : null;
                    if (systemRecord == null && micRecord == null) {
                        break;
                    }

                    try {
                        int systemReadResult = 0;
                        if (systemRecord != null) {
                            // AudioRecord.read returns a byte count or a negative error code; a
                            // result of zero or less leaves this source out of the pass.
                            systemReadResult = systemRecord.read(systemBuffer, 0, bufferLength);
                            if (systemReadResult <= 0) {
                                if (AudioUtils.isShowLog(showLog)) {
                                    Log.w(TAG, "读取系统音频数据错误: " + systemReadResult);
                                }
                            }
                        }

                        int micReadResult = 0;
                        if (micRecord != null) {
                            micReadResult = micRecord.read(micBuffer, 0, bufferLength);
                            if (micReadResult <= 0) {
                                if (AudioUtils.isShowLog(showLog)) {
                                    Log.w(TAG, "读取麦克风音频数据错误: " + micReadResult);
                                }
                            }
                        }

                        // Example: 3200 system bytes and 2400 microphone bytes give 2400 mixed
                        // bytes, which are written and may be forwarded.
                        if (systemReadResult > 0 && micReadResult > 0) {
                            mixAudioData(systemBuffer, micBuffer, mixBuffer,
                                    Math.min(systemReadResult, micReadResult));
                            int availableBytes = Math.min(systemReadResult, micReadResult);
                            addToBuffer(mixBuffer, availableBytes, fos);

                            // 频率控制广播
                            if (System.currentTimeMillis() - lastBroadcastTime > bufferInterval) {
                                // The listener gets at most one callback per bufferInterval, while
                                // the file gets every read.
                                sendRecordingDataBroadcast(mixBuffer, availableBytes);
                                lastBroadcastTime = System.currentTimeMillis();
                            }

                            errorCount = 0;
                        } else if (systemReadResult > 0) {
                            // 仅系统录音可用（总是写入文件，只是频率控制获取）
                            addToBuffer(systemBuffer, systemReadResult, fos);

                            // 频率控制获取
                            if (System.currentTimeMillis() - lastBroadcastTime > bufferInterval) {
                                sendRecordingDataBroadcast(systemBuffer, systemReadResult);
                                lastBroadcastTime = System.currentTimeMillis();
                            }

                            errorCount = 0;
                        } else if (micReadResult > 0) {
                            // 仅麦克风可用（总是写入文件，只是频率控制获取）
                            addToBuffer(micBuffer, micReadResult, fos);

                            // 频率控制广播
                            if (System.currentTimeMillis() - lastBroadcastTime > bufferInterval) {
                                sendRecordingDataBroadcast(micBuffer, micReadResult);
                                lastBroadcastTime = System.currentTimeMillis();
                            }

                            errorCount = 0;
                        } else {
                            // Neither source delivered data. The worker waits 100 ms and tries
                            // again, giving up on the third such pass in a row.
                            errorCount++;
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.w(TAG, "没有可用的音频数据，尝试次数: " + errorCount);
                            }

                            if (errorCount >= 3) {
                                if (AudioUtils.isShowLog(showLog)) {
                                    Log.e(TAG, "连续3次没有获取到音频数据，停止录制");
                                }
                                break;
                            }

                            // An interrupt during this sleep is caught below and counted as an
                            // error.
                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                        // Exceptions count toward the same limit of 3, with a 200 ms pause between
                        // tries.
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.e(TAG, "读取或写入音频数据出错", e);
                        }
                        errorCount++;
                        if (errorCount < 3) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException ignored) {
                            }
                            continue;
                        }
                        break;
                    }
                }

                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "PCM文件写入完成: " + outputFilePath);
                }

                // errorCount reaches 3 only on the error exits; a stop, or both switches being
                // off, leaves it lower.
                recordingFailed = errorCount >= 3;
            } catch (IOException e) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "写入PCM文件出错", e);
                }
                recordingFailed = true;
            } finally {
                if (fos != null) {
                    // The forced flush writes whatever is left in audioBuffer, regardless of the
                    // size threshold, before the stream closes.
                    try {
                        // 使用强制刷新确保所有数据写入
                        flushBuffer(fos, true);

                        fos.close();
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.d(TAG, "文件输出流已关闭，缓冲区已最终刷新");
                        }
                    } catch (IOException e) {
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.e(TAG, "关闭文件输出流出错", e);
                        }
                    }
                }

                // The buffer is dropped after every run; startRecording and resumeRecording
                // allocate a new one.
                cleanupBuffer();
            }

            // Only an error exit while isRecording is still set triggers a stop, because a normal
            // stop has already cleared the flag. The stop is posted rather than called, because
            // stopAndNotify joins this thread and would wait on itself.
            if (recordingFailed && isRecording.get() && outputFilePath != null && !outputFilePath.isEmpty()) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "检测到录音错误，主动触发停止流程");
                }
                mainHandler.post(this::stopAndNotify);
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                e.printStackTrace();
            }
        }
    }

    private void sendRecordingDataBroadcast(byte[] buffer, int length) {
        try {
            // The copy keeps the listener's data separate from the reused read and mix buffers,
            // which the next pass overwrites.
            byte[] data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);

            if (audioCaptureListener != null) {
                audioCaptureListener.onRecordingBuffer(data, length);
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "发送录音数据广播失败", e);
            }
        }
    }

    /**
     * Treats every two bytes as a little-endian signed 16-bit sample, boosts the microphone sample
     * by micGainFactor with clamping, and combines the two with the weights. Example with gain
     * 2.0: system 1000 and mic 600 give a mic value of 1200 and an output of 1100. A mic sample of
     * 20000 boosts to 40000, clamps to 32767, and with system 0 gives 16383.
     */
    private void mixAudioData(byte[] systemData, byte[] micData, byte[] output, int length) {
        // An odd or non-positive length, or a length beyond any of the arrays, leaves output
        // unchanged.
        if (length <= 0 || length % 2 != 0) {
            return;
        }

        if (systemData.length < length || micData.length < length || output.length < length) {
            return;
        }

        for (int i = 0; i < length; i += 2) {
            short systemSample = (short) ((systemData[i + 1] << 8) | (systemData[i] & 0xFF));
            short micSample = (short) ((micData[i + 1] << 8) | (micData[i] & 0xFF));

            float boostedMicSample = micSample * micGainFactor;
            if (boostedMicSample > Short.MAX_VALUE) {
                boostedMicSample = Short.MAX_VALUE;
            } else if (boostedMicSample < Short.MIN_VALUE) {
                boostedMicSample = Short.MIN_VALUE;
            }

            short mixedSample = (short) (
                    SYSTEM_AUDIO_WEIGHT * systemSample +
                            MIC_AUDIO_WEIGHT * boostedMicSample
            );

            if (mixedSample > Short.MAX_VALUE) {
                mixedSample = Short.MAX_VALUE;
            } else if (mixedSample < Short.MIN_VALUE) {
                mixedSample = Short.MIN_VALUE;
            }

            // Written back low byte first, matching the decoding above.
            output[i] = (byte) (mixedSample & 0xFF);
            output[i + 1] = (byte) ((mixedSample >> 8) & 0xFF);
        }
    }

    /**
     * Full shutdown under serviceLock. It is reached from the stop action, onDestroy,
     * onTaskRemoved, the end of the projection, the self-check, the size monitor and worker
     * errors.
     */
    private void stopAndNotify() {
        serviceLock.lock();
        try {
            // After a full stop, isRecording is false and mediaProjection is null, so a later
            // call, such as the one from onDestroy after stopSelf, returns here.
            if (!isRecording.get() && mediaProjection == null && audioRecord == null) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "服务已经在停止过程中或已停止，忽略重复调用");
                }
                return;
            }

            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "正在停止服务和清理资源");
            }

            isRecording.set(false);
            isPaused.set(false);

            // The interrupt wakes a sleeping worker, and join waits until the worker has flushed
            // and closed the file, so the path broadcast below refers to a complete file.
            if (recordingThread != null && recordingThread.isAlive()) {
                try {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "中断录音线程");
                    }
                    recordingThread.interrupt();
                    recordingThread.join();
                } catch (Exception e) {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.e(TAG, "中断录音线程出错", e);
                    }
                }
            }

            cleanupResources();
            stopFileMonitor();
            stopPeriodicCheck();

            // getAndSet lets only the first call in this instance send the path.
            if (!pathBroadcastSent.getAndSet(true) && outputFilePath != null) {
                // 直接广播PCM文件路径
                if (outputFilePath != null && !outputFilePath.isEmpty()) {
                    Intent intent = new Intent("com.ht.action.RECORDING_COMPLETED");
                    intent.putExtra("pcmFilePath", outputFilePath);
                    sendBroadcast(intent);
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "已发送录音完成广播，PCM文件路径: " + outputFilePath);
                    }
                } else {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "未发送录音完成广播，因为没有有效的输出文件路径");
                    }
                }
            }

            // Stopping the projection fires its onStop callback. The stop that callback posts
            // finds isRecording false and does nothing.
            if (mediaProjection != null) {
                try {
                    mediaProjection.stop();
                } catch (Exception e) {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.e(TAG, "停止MediaProjection出错", e);
                    }
                } finally {
                    mediaProjection = null;
                }
            }

            forceClearNotification();

            // Announces that the service is going away, after the completion broadcast.
            sendBroadcast(new Intent("com.ht.SERVICE_DESTROYED"));

            stopForeground(true);
            stopSelf();
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * cancel ends the timer and purge drops its cancelled tasks; the finally nulls the field even
     * if either call throws.
     */
    private void stopFileMonitor() {
        if (fileMonitorTimer != null) {
            try {
                fileMonitorTimer.cancel();
                fileMonitorTimer.purge();
            } catch (Exception e) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "停止文件监控定时器出错", e);
                }
            } finally {
                fileMonitorTimer = null;
            }
        }
    }

    /**
     * Removes the foreground notification by several means: stopForeground with removal, cancel of
     * NOTIFICATION_ID, cancelAll for every notification this app has posted, and extra
     * manufacturer-specific attempts.
     */
    private void forceClearNotification() {
        try {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "尝试停止前台服务: Android " + Build.VERSION.SDK_INT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(STOP_FOREGROUND_REMOVE);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "使用STOP_FOREGROUND_REMOVE停止前台服务");
                }
            } else {
                stopForeground(true);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "使用stopForeground(true)停止前台服务");
                }
            }

            NotificationManager manager = nm;
            if (manager == null) {
                manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "重新获取NotificationManager");
                }
            }

            if (manager != null) {
                manager.cancel(NOTIFICATION_ID);
                manager.cancelAll();

                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "尝试取消所有通知");
                }

                handleSpecialDeviceNotifications(manager);
            } else {
                if(AudioUtils.isShowLog(showLog)){
                    Log.e(TAG, "NotificationManager仍然为null");
                }
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "强制取消通知过程出错", e);
            }
        }
    }

    /**
     * Lowercases Build.MANUFACTURER and, for certain manufacturer strings, makes extra cancel
     * calls, some through reflection on methods that may not exist on the device. All failures are
     * logged and ignored.
     */
    private void handleSpecialDeviceNotifications(NotificationManager manager) {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        if (AudioUtils.isShowLog(showLog)) {
            Log.d(TAG, "设备制造商: " + manufacturer);
        }

        try {
            if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "尝试小米设备特殊处理");
                }
                Class<?>[] params = {int.class, String.class, UserHandle.class};
                tryReflectionCancel(manager, "cancelAsUser", params,
                        NOTIFICATION_ID, getPackageName(), android.os.Process.myUserHandle());

            } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "尝试华为设备特殊处理");
                }
                Class<?>[] params = {String.class, int.class};
                tryReflectionCancel(manager, "cancel", params, getPackageName(), NOTIFICATION_ID);

            } else if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("vivo")) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "尝试OPPO/OnePlus/vivo设备特殊处理");
                }
                manager.cancel(NOTIFICATION_ID);
                manager.cancel(1000);
                manager.cancelAll();

                if (manufacturer.contains("oppo")) {
                    tryReflectionCancel(manager, "cancelAllNotifications", new Class<?>[]{});
                }
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "设备特殊处理出错", e);
            }
        }
    }

    /**
     * getDeclaredMethod searches only the runtime class itself, including non-public methods;
     * getMethod then covers public methods inherited from superclasses. A missing method returns
     * quietly, and setAccessible lets a non-public method be invoked.
     */
    private void tryReflectionCancel(Object target, String methodName,
                                     Class<?>[] paramTypes, Object... args) {
        try {
            // 先尝试在声明方法中查找
            Method method = null;
            try {
                method = target.getClass().getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e1) {
                // 如果在声明方法中找不到，尝试在公共方法中查找
                try {
                    if(AudioUtils.isShowLog(showLog)){
                        Log.d(TAG, "从声明方法中未找到: " + methodName + "，尝试从公共方法中查找");
                    }

                    method = target.getClass().getMethod(methodName, paramTypes);
                } catch (NoSuchMethodException e2) {
                    if(AudioUtils.isShowLog(showLog)){
                        Log.d(TAG, "方法不存在，跳过: " + methodName);
                    }
                    return;
                }
            }

            if (method != null) {
                method.setAccessible(true);
                method.invoke(target, args);
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "成功调用反射方法: " + methodName);
                }
            }
        } catch (Exception e) {
            if(AudioUtils.isShowLog(showLog)){
                Log.e(TAG, "反射调用方法失败: " + methodName, e);
            }
        }
    }

    /**
     * When the user removes the app's task, a recording in progress with a path is stopped, so the
     * file is closed and announced.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "onTaskRemoved: 任务被移除");
            }
            if (isRecording.get() && outputFilePath != null && !outputFilePath.isEmpty()) {
                stopAndNotify();
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)){
                e.printStackTrace();
            }
        }

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if(AudioUtils.isShowLog(showLog)) {
            Log.d(TAG, "Service onDestroy被调用");
        }
        // stopAndNotify returns early if a stop has already completed.
        stopAndNotify();
        super.onDestroy();
    }

    /**
     * Clients bound in the same process get the instance through LocalBinder and can call
     * pauseRecording, resumeRecording and getOutputFilePath directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        public AudioCaptureService getService() {
            return AudioCaptureService.this;
        }
    }

    /**
     * Null before a start and after a cancelled stop.
     */
    public String getOutputFilePath() {
        return outputFilePath;
    }

    private void startFileMonitor() {
    }

    /**
     * Stops the recording after three checks in a row find the file size unchanged. While paused,
     * the check is skipped and the counters keep their values until resumeRecording resets them.
     */
    private void monitorRecordingFile() {
        // 暂停状态下不监控文件大小变化，避免误判为异常
        if (isPaused.get()) {
            return;
        }

        // A missing file leaves both counters unchanged.
        File file = new File(outputFilePath);
        if (file.exists()) {
            long currentSize = file.length();
            if (currentSize == lastFileSize) {
                unchangedCount++;
                if (unchangedCount >= 3) {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.w(TAG, "文件大小连续" + unchangedCount + "次未变化，可能录音已卡住，自动停止录音");
                    }
                    stopAndNotify();
                    return;
                }
            } else {
                unchangedCount = 0;
            }
            lastFileSize = currentSize;
        }
    }

    /**
     * The first check runs 10 s after the start, then one runs every second. A check reposts only
     * while recording and while the playback recorder exists, so a microphone-only recording or a
     * stopped one ends the chain.
     */
    private void setupServiceSelfCheck() {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isRecording.get() && audioRecord != null) {
                        try {
                            // A recorder that is no longer initialized stops the service.
                            int state = audioRecord.getState();
                            if (state != AudioRecord.STATE_INITIALIZED) {
                                if (AudioUtils.isShowLog(showLog)) {
                                    Log.d(TAG, "AudioRecord状态异常: " + state + "，停止录制");
                                }
                                stopAndNotify();
                                return;
                            }

                            if (!isPaused.get() && outputFilePath != null) {
                                File file = new File(outputFilePath);
                                // A file not modified for more than 30 seconds, counted from the
                                // later of its last write and the last resume, triggers a stop.
                                if (file.exists() && (System.currentTimeMillis() - Math.max(file.lastModified(), lastResumeTime)) > 30000) {
                                    if (AudioUtils.isShowLog(showLog)) {
                                        Log.d(TAG, "PCM文件30秒未更新，可能录制已停止");
                                    }
                                    stopAndNotify();
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            if (AudioUtils.isShowLog(showLog)) {
                                Log.e(TAG, "自检时出错", e);
                            }
                            stopAndNotify();
                            return;
                        }

                        mainHandler.postDelayed(this, 1000);
                    }
                } catch (Exception e) {
                    if (AudioUtils.isShowLog(showLog)) {
                        e.printStackTrace();
                    }
                }
            }
        }, 10000);
    }

    /**
     * Handler() binds to the calling thread's looper, which is the main thread because onCreate
     * calls this; the null check prevents scheduling the scan twice.
     */
    private void startPeriodicCheck() {
        try {
            if (periodicCheckHandler == null) {
                periodicCheckHandler = new Handler();
                periodicCheckHandler.postDelayed(periodicCheckRunnable, PERIODIC_CHECK_INTERVAL);
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                e.printStackTrace();
            }
        }
    }

    private void stopPeriodicCheck() {
        try {
            if (periodicCheckHandler != null) {
                periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
                periodicCheckHandler = null;
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                e.printStackTrace();
            }
        }
    }

    /**
     * While not paused, deletes zero-length .pcm files in the app's external files directory and
     * leaves files with content in place. getExternalFilesDir returns null when external storage
     * is unavailable, and then nothing is scanned.
     */
    private void forceScanForUnprocessedFiles() {
        try {
            // 暂停状态下跳过文件扫描，避免误处理
            if (isPaused.get()) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "当前处于暂停状态，跳过强制扫描");
                }
                return;
            }

            // 扫描PCM文件
            File recordingDir = getExternalFilesDir(null);
            if (recordingDir != null && recordingDir.exists()) {
                File[] pcmFiles = recordingDir.listFiles((dir, name) ->
                        name.endsWith(".pcm"));

                if (pcmFiles != null && pcmFiles.length > 0) {
                    long currentTime = System.currentTimeMillis();

                    for (File pcmFile : pcmFiles) {
                        // 只处理大于0的文件
                        if (pcmFile.length() > 0) {
                            long lastModified = pcmFile.lastModified();
                        } else {
                            // 空文件直接删除
                            pcmFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "强制扫描未处理文件出错", e);
            }
        }
    }

    /**
     * Sends the same completion action as stopAndNotify, adding the format settings so a receiver
     * can interpret the raw PCM.
     */
    private void processPcmFile(String pcmFilePath) {
        if (pcmFilePath != null && !pcmFilePath.isEmpty()) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "发送PCM文件路径以进行处理: " + pcmFilePath);
            }
            Intent intent = new Intent("com.ht.action.RECORDING_COMPLETED");
            intent.putExtra("pcmFilePath", pcmFilePath);
            intent.putExtra("sampleRate", sampleRate);
            intent.putExtra("audioEncoding", audioEncoding);
            intent.putExtra("outputFormat", outputFormat);
            sendBroadcast(intent);
        }
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        serviceLock.lock();
        try {
            if (!isRecording.get() || isPaused.get()) {
                return;
            }

            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "暂停录制");
            }
            // Set before the flush, so the worker stops adding data. The flush holds bufferLock,
            // so it can't interleave with a write already in progress.
            isPaused.set(true);

            synchronized (bufferLock) {
                if (audioBuffer != null && bufferPosition > 0) {
                    try {
                        // A separate append-mode stream writes the pending bytes now, so the file
                        // on disk is complete during the pause.
                        FileOutputStream tempFos = new FileOutputStream(outputFilePath, true);
                        flushBuffer(tempFos, true);
                        tempFos.close();
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.d(TAG, "暂停时已刷新缓冲区");
                        }
                    } catch (Exception e) {
                        if (AudioUtils.isShowLog(showLog)) {
                            Log.e(TAG, "暂停时刷新缓冲区失败", e);
                        }
                    }
                }
            }

            // Reset so the size monitor doesn't count the pause against the file.
            unchangedCount = 0;
            updateNotification("已暂停", "点击恢复录制");

            sendBroadcast(new Intent("com.ht.RECORDING_PAUSED"));
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * 恢复录制
     */
    public void resumeRecording() {
        serviceLock.lock();
        try {
            if (!isRecording.get() || !isPaused.get()) {
                return;
            }

            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "恢复录制");
            }
            // lastResumeTime restarts the self-check's 30-second window from now.
            isPaused.set(false);
            lastResumeTime = System.currentTimeMillis();

            // The pause force-flushed the buffer, so replacing it here drops nothing pending, and
            // a changed audioBufferSizeKB takes effect.
            initAudioBuffer();

            lastFileSize = 0;
            unchangedCount = 0;

            if (outputFilePath != null) {
                File file = new File(outputFilePath);
                if (file.exists()) {
                    // The baseline for the size monitor is the current file length, or 0 if the
                    // file doesn't exist.
                    lastFileSize = file.length();
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "恢复录制，设置文件当前大小基准: " + lastFileSize);
                    }
                }
            }

            updateNotification("录制中", "点击暂停录制");

            sendBroadcast(new Intent("com.ht.RECORDING_RESUMED"));
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * Posts a notification under NOTIFICATION_ID, replacing the one shown by startForeground; does
     * nothing when nm is null.
     */
    private void updateNotification(String status, String message) {
        if (nm == null) return;

        Intent stopIntent = new Intent(this, AudioCaptureService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(
                this, 0, stopIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent pauseResumeIntent = new Intent(this, AudioCaptureService.class);
        pauseResumeIntent.setAction(isPaused.get() ? ACTION_RESUME : ACTION_PAUSE);
        PendingIntent pauseResumePendingIntent = PendingIntent.getService(
                this, 1, pauseResumeIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("正在手机内录")
                    .setContentText("请播放你需要记录的视频或者音频吧")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setContentTitle("正在手机内录")
                    .setContentText("请播放你需要记录的视频或者音频吧")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .build();
        }

        nm.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Applies the switches during a recording: the microphone recorder is rebuilt and started,
     * and system capture gets a recorder once it is switched on. The worker thread reads the
     * recorders that the switches leave on from its next pass.
     */
    private void restartRecordingWithNewSettings() {
        if (AudioUtils.isShowLog(showLog)) {
            Log.d(TAG, "重启录制以应用新的麦克风设置");
        }

        serviceLock.lock();
        try {
            // 如果已经初始化了麦克风，需要先停止
            if (microphoneRecord != null) {
                // The old microphone recorder is stopped and released before a new one replaces
                // the field, which the worker picks up on its next pass.
                try {
                    microphoneRecord.stop();
                    microphoneRecord.release();
                } catch (Exception e) {
                    if (AudioUtils.isShowLog(showLog)) {
                        Log.e(TAG, "停止旧的麦克风录音出错", e);
                    }
                } finally {
                    microphoneRecord = null;
                }
            }

            // 如果麦克风已启用，初始化新的麦克风录音器
            if (enableMicrophone) {
                // initMicrophoneRecorder may leave the field null and switch the microphone off,
                // so the start call is guarded.
                initMicrophoneRecorder();
                if (microphoneRecord != null) {
                    microphoneRecord.startRecording();
                }
            }

            // 系统录制开启且尚无录音器时，按当前投屏创建并启动
            if (enableMediaProjection && audioRecord == null && mediaProjection != null
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // This block runs only when no system recorder exists. Switching system capture
                // off leaves the earlier recorder in place, where the worker ignores it through
                // enableMediaProjection, and switching it back on reuses that recorder.
                int channelMask = 1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(new AudioFormat.Builder()
                                .setEncoding(audioEncoding)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelMask)
                                .build())
                        .setBufferSizeInBytes(AudioRecord.getMinBufferSize(sampleRate, channelMask, audioEncoding))
                        .setAudioPlaybackCaptureConfig(new AudioPlaybackCaptureConfiguration.Builder(mediaProjection)
                                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                                .build())
                        .build();
                audioRecord.startRecording();
            }

            // 更新通知及状态
            updateNotification("录制中", "麦克风: " + (enableMicrophone ? "开启" : "关闭"));
        } finally {
            serviceLock.unlock();
        }
    }

    // 初始化麦克风录音器的独立方法
    @SuppressLint("MissingPermission")
    private void initMicrophoneRecorder() {
        if (!enableMicrophone) {
            return;
        }

        try {
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(audioEncoding)
                    .setSampleRate(sampleRate)
                    .setChannelMask(1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO)
                    .build();

            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    audioEncoding);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {

                microphoneRecord = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(minBufferSize)
                        .build();

                if (AudioUtils.isShowLog(showLog)) {
                    Log.d(TAG, "麦克风录音器初始化成功，采样率: " + sampleRate + "，编码: " + audioEncoding);
                }
            } else {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "没有麦克风权限，无法初始化麦克风录音器");
                }
                enableMicrophone = false;
            }
        } catch (Exception e) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.e(TAG, "麦克风录音器初始化失败", e);
            }
            microphoneRecord = null;
            enableMicrophone = false;
        }
    }


    /**
     * 调整麦克风增益
     *
     * @param increase true表示增加增益，false表示减少增益
     */
    private void adjustMicGain(boolean increase) {
        // Example: at 1.5 a decrease gives 1.0. At 5.0 an increase computes 5.5 and clamps back to
        // 5.0; since nothing changed, the notification isn't updated.
        float oldGain = micGainFactor;

        if (increase) {
            micGainFactor += MIC_GAIN_STEP;
            if (micGainFactor > MAX_MIC_GAIN) {
                micGainFactor = MAX_MIC_GAIN;
            }
        } else {
            micGainFactor -= MIC_GAIN_STEP;
            if (micGainFactor < MIN_MIC_GAIN) {
                micGainFactor = MIN_MIC_GAIN;
            }
        }

        if (oldGain != micGainFactor) {
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "麦克风增益已调整: " + oldGain + " -> " + micGainFactor);
            }
            updateNotificationWithGain();
        }
    }

    /**
     * 更新通知显示当前麦克风增益状态
     */
    private void updateNotificationWithGain() {
        // %.1f shows one decimal place, for example 2.5.
        String statusText = isPaused.get() ? "已暂停" : "录制中";
        String micStatus =  enableMicrophone ? "开启" : "关闭";
        updateNotification(statusText, "麦克风: " + micStatus + " (增益: " + String.format("%.1f", micGainFactor) + ")");
    }

    /**
     * 设置音频监听器
     */
    public static void setAudioCaptureListener(AudioCaptureListener listener) {
        // Static, so it applies to whichever instance is recording and stays set until it is
        // replaced or cleared with null.
        AudioCaptureService.audioCaptureListener = listener;
    }

    /**
     * 初始化音频缓冲区
     */
    private void initAudioBuffer() {
        // Allocates a fresh, empty buffer of audioBufferSizeBytes and starts the flush timer from
        // now.
        synchronized (bufferLock) {
            audioBuffer = new byte[audioBufferSizeBytes];
            bufferPosition = 0;
            lastFlushTime = System.currentTimeMillis();
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "音频缓冲区已初始化，大小: " + audioBufferSizeBytes + " 字节");
            }
        }
    }

    /**
     * 添加数据到缓冲区，并根据条件刷新到文件
     * @param data 要添加的音频数据
     * @param length 数据有效长度
     * @param fos 文件输出流
     */
    private void addToBuffer(byte[] data, int length, FileOutputStream fos) {
        // Flushes first when the data won't fit. Data larger than the whole buffer goes straight
        // to the file; otherwise the data is appended and flushed once a second has passed. At
        // 16000 Hz mono 16-bit, about ten 3200-byte reads (32000 bytes) arrive per second, so the
        // timer flushes before the 65536-byte default fills.
        synchronized (bufferLock) {
            try {
                // 如果缓冲区放不下，先刷新
                if (bufferPosition + length > audioBuffer.length) {
                    // An unforced flush writes only when at least a sixth of the capacity is
                    // pending.
                    flushBuffer(fos, false);
                }

                // 如果数据仍然太大，直接写入文件
                if (length > audioBuffer.length) {
                    fos.write(data, 0, length);

                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "数据过大，直接写入文件: " + length + " 字节");
                    }
                    return;
                }

                System.arraycopy(data, 0, audioBuffer, bufferPosition, length);
                bufferPosition += length;

                // 检查是否需要刷新缓冲区
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastFlushTime >= BUFFER_FLUSH_INTERVAL_MS) {
                    flushBuffer(fos, false);
                }

                // Logs only when the fill level lands exactly on a multiple of 8192 bytes.
                if (AudioUtils.isShowLog(showLog) && bufferPosition % 8192 == 0) {
                    Log.d(TAG, "缓冲区当前大小: " + bufferPosition + " / " + audioBuffer.length);
                }
            } catch (Exception e) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "向缓冲区添加数据失败", e);
                }
            }
        }
    }

    /**
     * 将缓冲区的数据刷新到文件
     * @param fos 文件输出流
     * @param force 是否强制刷新，忽略缓冲区大小阈值
     */
    private void flushBuffer(FileOutputStream fos, boolean force) {
        // Writes the pending bytes when forced, or unforced once at least audioBufferSizeBytes / 6
        // are pending, which is 10922 bytes for the 64 KB default. A write failure is logged and
        // leaves the bytes pending.
        synchronized (bufferLock) {
            try {
                // 如果有数据，写入文件
                if (bufferPosition > 0 && (force || bufferPosition >= audioBufferSizeBytes / 6)) {
                    fos.write(audioBuffer, 0, bufferPosition);

                    if (AudioUtils.isShowLog(showLog)) {
                        Log.d(TAG, "缓冲区刷新到文件: " + bufferPosition + " 字节" + (force ? " (强制)" : ""));
                    }

                    // 重置缓冲区
                    bufferPosition = 0;
                    lastFlushTime = System.currentTimeMillis();
                }
            } catch (Exception e) {
                if (AudioUtils.isShowLog(showLog)) {
                    Log.e(TAG, "刷新缓冲区失败", e);
                }
            }
        }
    }

    /**
     * 清理缓冲区
     */
    private void cleanupBuffer() {
        // Drops the buffer after the final flush, discarding anything still pending.
        synchronized (bufferLock) {
            audioBuffer = null;
            bufferPosition = 0;
            lastFlushTime = 0;
            if (AudioUtils.isShowLog(showLog)) {
                Log.d(TAG, "音频缓冲区已清理");
            }
        }
    }

    public static void rawToWave(File rawFile, File waveFile, int sampleRate, int channel, int EncodingType) throws IOException {}
}
