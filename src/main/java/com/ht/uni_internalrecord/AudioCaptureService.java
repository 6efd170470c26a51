/*
 * Runs a foreground service that captures other apps' playback audio through a MediaProjection
 * and, when enabled, the microphone, writing 16-bit PCM frames to a file on a dedicated thread. A
 * start intent carries configuration extras and the projection grant, while action intents pause,
 * resume, stop or change the microphone gain. Each frame is mixed when both sources returned data,
 * written to the file, copied into CommonPcmTransModule, and sent either over the shared
 * PcmSocketServer or as an in-package broadcast, at most once per bufferInterval milliseconds. The
 * main thread and the recording thread share state through the isRecording and isPaused flags, and
 * start, stop, pause, resume and microphone restarts run under serviceLock. Stopping releases the
 * recorders, the projection and the notification, and sends the PCM path in a completion broadcast
 * at most once.
 */
package com.ht.uni_internalrecord;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AudioCaptureService extends Service {
    private static final String TAG = "Tn_AudioCaptureService ";
    /**
     * Both weights are 0.5, so a mixed sample is the average of the system sample and the gained
     * microphone sample.
     */
    private static final float MIC_AUDIO_WEIGHT = 0.5f; // 麦克风音频权重
    private static final float SYSTEM_AUDIO_WEIGHT = 0.5f; // 系统音频权重
    /**
     * Static and volatile so every instance shares one socket server, and a reader on the
     * recording thread sees a server only after it has been fully started in
     * ensurePcmSocketServer.
     */
    private static volatile PcmSocketServer pcmSocketServer;
    /**
     * Kept between MIN_MIC_GAIN and MAX_MIC_GAIN by adjustMicGain. mixAudioData reads it for every
     * sample on the recording thread.
     */
    private float micGainFactor = 2.0f;

    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 音频编码
    /**
     * The value in effect is set late: onStartCommand may replace the extra with
     * CommonPcmTransModule's current rate, and initMp3EncoderViaSingleton sets it to 16000 when
     * the converter is not yet initialized.
     */
    private int sampleRate = 16000; // 采样率
    private String outputFormat = "pcm"; // 输出格式
    /**
     * Minimum number of milliseconds between two outgoing frames in writePcmToFile. With the
     * default of 1 and frames about 100 ms apart, every frame is sent.
     */
    private int bufferInterval = 1; // 缓冲区间隔
    /**
     * Only the value 1 selects mono; any other value builds the recorders with a stereo channel
     * mask.
     */
    private int audioChannel = 1; // 音频声道（1为单声道，2为双声道）
    /**
     * Read size per source per loop iteration. At 16000 Hz, mono and 16-bit, 3200 bytes is 1600
     * samples, or 100 ms of audio.
     */
    private int bufferLength = 3200; // 缓冲区长度（字节）
    private int showLog = 0; // 日志打印开关（0表示不打印日志）

    private MediaProjection mediaProjection;
    private Thread recordingThread;
    private AudioRecord audioRecord;
    private AudioRecord microphoneRecord;
    /**
     * Comes only from the "outputFilePath" extra. It is set to null when a stop intent cancels the
     * recording, and stopAndNotify then sends no completion broadcast.
     */
    private String outputFilePath;

    /**
     * Written on the main thread and polled by the recording thread's loop. Clearing it is what
     * ends the loop.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);
    /**
     * While set, the recording thread sleeps in 100 ms steps instead of reading, and the output
     * file stays open.
     */
    private final AtomicBoolean isPaused = new AtomicBoolean(false);

    /**
     * initMicrophoneRecorder can force this to false when RECORD_AUDIO is missing or the builder
     * throws. It stays false until a later intent carries the "enableMicrophone" extra again.
     */
    private boolean enableMicrophone = true;
    // 麦克风增益相关常量
    public static final String ACTION_CHANGE_MIC_GAIN = "com.ht.ACTION_CHANGE_MIC_GAIN";
    /**
     * With a 0.5 step between 1.0 and 5.0, the gain can take nine values.
     */
    private static final float MAX_MIC_GAIN = 5.0f;
    private static final float MIN_MIC_GAIN = 1.0f;
    private static final float MIC_GAIN_STEP = 0.5f;

    private NotificationManager nm;

    private static final String CHANNEL_ID = "audio_capture_channel";
    private static final int NOTIFICATION_ID = 1;

    // ============= mp3转换相关变量 =============
    private String mp3FilePath = "";
    private boolean isTrans = false;
    // ==========================================

    private final IBinder binder = new LocalBinder();

    private Handler mainHandler;
    public static final String ACTION_NOTIFICATION_DATA = "com.ht.action.ACTION_NOTIFICATION_DATA_INTERNAL"; // 通知栏数据广播
    public static final String ACTION_STOP_CONVERT = "com.ht.action.ACTION_STOP_MP3_CONVERT";


    // 暂停/继续/停止动作常量
    public static final String ACTION_PAUSE = "com.ht.ACTION_PAUSE";
    public static final String ACTION_STOP = "com.ht.ACTION_STOP";
    public static final String ACTION_RESUME = "com.ht.ACTION_RESUME";

    /**
     * Set by the first stopAndNotify that reaches the completion step, even when no path is
     * available. Nothing clears it, so one service instance sends at most one completion
     * broadcast.
     */
    private final AtomicBoolean pathBroadcastSent = new AtomicBoolean(false);
    private long lastFileSize = 0;
    /**
     * pauseRecording and resumeRecording reset this counter. resumeRecording also resets
     * lastFileSize to the file's current length.
     */
    private int unchangedCount = 0;

    private Timer fileMonitorTimer;
    /**
     * Reentrant, so stopAndNotify can run again on the same thread while it already holds the
     * lock, for example when onDestroy follows its own stopSelf.
     */
    private final ReentrantLock serviceLock = new ReentrantLock();
    // 周期性检查相关字段
    private Handler periodicCheckHandler;

    long lastSendBufferLogTime = 0L;


    /**
     * Creates the socket server at most once per running instance. It uses double-checked locking
     * on the class monitor, so concurrent callers from onCreate, onStartCommand and the recording
     * thread do not start two servers. Every exception is logged and swallowed, so callers go on,
     * and sendRecordingDataBroadcast falls back to a broadcast for that frame.
     */
    private void ensurePcmSocketServer() {
        try {
            // Fast path without the lock, for the common case of a running server. The check is
            // repeated inside the lock because another thread may have replaced the server in
            // between.
            if (pcmSocketServer != null && pcmSocketServer.isRunning()) return;
            synchronized (AudioCaptureService.class) {
                if (pcmSocketServer != null && pcmSocketServer.isRunning()) return;
                // A server that exists but is no longer running is stopped before it is replaced.
                // Its errors are ignored because it is discarded anyway.
                if (pcmSocketServer != null) {
                    try {
                        pcmSocketServer.stop();
                    } catch (Exception ignored) {
                    }
                }
                PcmSocketServer server = new PcmSocketServer(PcmSocketServer.buildSocketName(this));
                server.start();
                // Published only after start() returns, so no thread sees a server that has not
                // started. If start throws, the old reference stays and the next call tries again.
                pcmSocketServer = server;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "ensurePcmSocketServer 失败: " + e.getMessage());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TnLogUtil.debug(TAG, "Service onCreate被调用");
        // Main-looper handler. The projection stop callback and the self-check post to it, so
        // their calls to stopAndNotify run on the main thread.
        mainHandler = new Handler(getMainLooper());
        nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel();
        startPeriodicCheck(); // 启动周期性检查

        // Started here as well as on each command, so the socket is usually ready before the first
        // frame.
        ensurePcmSocketServer();
    }

    // 通知栏数据接收器
    private BroadcastReceiver notificationDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");

                // 更新通知栏
                updateNotification(title, content);

            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理通知栏数据广播失败" + e);
            }
        }
    };

    /**
     * Creates a silent, low-importance channel with lights, vibration and badge off, and with
     * content shown on the lock screen. Exceptions are swallowed, so a failure here does not stop
     * the service from starting.
     */
    private void createNotificationChannel() {
        try {
            NotificationChannel nc = new NotificationChannel(CHANNEL_ID, "音频捕获", NotificationManager.IMPORTANCE_LOW);
            nc.setSound(null, null);
            nc.enableLights(false);
            nc.enableVibration(false);
            nc.setShowBadge(false);
            nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(nc);
        } catch (Exception e) {
        }
    }

    /**
     * Runs in a fixed order: ensure the socket server, reject a null intent, register the
     * receiver, apply a microphone toggle, copy the configuration extras, let the converter's rate
     * override sampleRate, dispatch an action, and only when no action matches, start a new
     * recording. Because the extras are read before the action dispatch, an action intent that
     * carries extras also changes the settings.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ensurePcmSocketServer();
            //判断intent是否为空
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "Intent为空，停止服务");
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // 初始化广播接收器
            initBroadcastReceiver();

            final String action = intent.getAction();


            // 检查麦克风状态是否发生变化
            if (intent.hasExtra("enableMicrophone")) {
                boolean newEnableMicrophone = intent.getBooleanExtra("enableMicrophone", false);

                // 如果麦克风状态发生变化，重新初始化录音
                if (enableMicrophone != newEnableMicrophone && isRecording.get()) {
                    this.enableMicrophone = newEnableMicrophone;
                    TnLogUtil.debug(TAG, "麦克风状态更新为: " + (enableMicrophone ? "启用" : "禁用"));

                    // 重新初始化录音以反映新的麦克风状态
                    if (!isPaused.get()) {
                        // 在录音状态下，重新启动录音
                        restartRecordingWithNewSettings();
                    }
                    // 在暂停状态下，不需要重新启动，下次恢复时会生效
                    return Service.START_STICKY;
                } else {
                    this.enableMicrophone = newEnableMicrophone;
                }
            }

            // 读取音频编码设置（默认16位PCM）
            if (intent.hasExtra("audioEncoding")) {
                this.audioEncoding = intent.getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT);
                TnLogUtil.debug(TAG, "音频编码设置为: " + audioEncoding);
            }

            // 读取采样率设置（默认16000）
            if (intent.hasExtra("sampleRate")) {
                this.sampleRate = intent.getIntExtra("sampleRate", 16000);
                TnLogUtil.debug(TAG, "采样率设置为: " + sampleRate);
            }
            // An initialized converter's rate takes precedence over the sampleRate extra, so the
            // recorders match the converter. For example, an extra of 48000 with a converter rate
            // of 16000 gives 16000, and a rate of 0 or less also gives 16000.
            if (CommonPcmTransModule.getInstance().isInitialized()){
                int rate = CommonPcmTransModule.getInstance().getCurrentSampleRate();
                if (rate >0){
                    this.sampleRate = rate;
                }else {
                    this.sampleRate = 16000;
                }
            }

            // 读取输出格式设置
            if (intent.hasExtra("outputFormat")) {
                this.outputFormat = intent.getStringExtra("outputFormat");
                TnLogUtil.debug(TAG, "输出格式设置为: " + outputFormat);
            }

            // 读取输出文件路径
            if (intent.hasExtra("outputFilePath")) {
                this.outputFilePath = intent.getStringExtra("outputFilePath");
                TnLogUtil.debug(TAG, "pcm文件路径: " + outputFilePath);
            }

            // 读取缓冲区长度设置（字节，默认3200）
            if (intent.hasExtra("bufferLength")) {
                this.bufferLength = intent.getIntExtra("bufferLength", 3200);
                TnLogUtil.debug(TAG, "buffer字节设置为: " + bufferLength);
            }

            // 读取日志打印开关（默认0表示不打印）
            if (intent.hasExtra("showLog")) {
                this.showLog = intent.getIntExtra("showLog", 0);
                TnLogUtil.debug(TAG, "日志打印开关设置为: " + showLog);
            }

            // 读取bufferInterval设置（默认100）
            if (intent.hasExtra("bufferInterval")) {
                this.bufferInterval = intent.getIntExtra("bufferInterval", 100);
                TnLogUtil.debug(TAG, "buffer时间间隔设置为: " + bufferInterval);
            }

            // 读取audioChannel设置（默认1）
            if (intent.hasExtra("audioChannel")) {
                this.audioChannel = intent.getIntExtra("audioChannel", 1);
                TnLogUtil.debug(TAG, "声道设置为: " + audioChannel);
            }

            // ============= 处理mp3转换参数 =============
            // 读取是否为切换模式
            if (intent.hasExtra("isTrans")) {
                this.isTrans = intent.getBooleanExtra("isTrans", true);
                TnLogUtil.debug(TAG, "是否为切换模式: " + isTrans);
            }

            // 读取mp3文件路径
            if (intent.hasExtra("mp3FilePath")) {
                this.mp3FilePath = intent.getStringExtra("mp3FilePath");
                TnLogUtil.debug(TAG, "采样率设置为: " + mp3FilePath);
            }

            // The gain change returns before the start path, so an ACTION_CHANGE_MIC_GAIN intent
            // never starts a new projection.
            if (ACTION_CHANGE_MIC_GAIN.equals(action)) {
                boolean increase = intent.getBooleanExtra("increase", true);
                adjustMicGain(increase);
                return Service.START_STICKY;
            } else if (ACTION_STOP.equals(action)) {
                TnLogUtil.debug(TAG, "开始执行停止服务和取消通知操作");
                // 处理取消录音逻辑
                boolean cancelRecording = intent.getBooleanExtra("cancelRecording", false);
                if (cancelRecording && outputFilePath != null && !outputFilePath.isEmpty()) {
                    try {
                        File file = new File(outputFilePath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                            TnLogUtil.debug(TAG, "已删除取消的录音文件: " + outputFilePath);
                        }
                        outputFilePath = null; // 防止后续发送错误的路径
                    } catch (Exception e) {
                    }
                }
                // 停止服务和取消通知
                stopAndNotify();
                Map<String, String> logEntry = new HashMap<>();
                logEntry.put("event", "plugin_internal_broadcast_end");
                logEntry.put("success", "true");
                logEntry.put("message", "收到结束广播通知,关闭内录服务");
                TnLogManager.getInstance().addLog(logEntry);
                return Service.START_NOT_STICKY;
            } else if (ACTION_PAUSE.equals(action)) {
                TnLogUtil.debug(TAG, "收到暂停录制命令");
                pauseRecording();
                return Service.START_STICKY;
            } else if (ACTION_RESUME.equals(action)) {
                TnLogUtil.debug(TAG, "收到恢复录制命令");
                resumeRecording();
                return Service.START_STICKY;
            }

            // Reached only when the action is not one of the four handled above. resultCode and
            // data are expected to be the result of the user's screen-capture consent.
            final int resultCode = intent.getIntExtra("resultCode", 0);
            final Intent data = intent.getParcelableExtra("data");

            // On recent Android versions, getMediaProjection requires a running foreground service
            // of media-projection type, so the service must be promoted to the foreground first.
            createAndStartForeground();

            mediaProjection = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
            startRecording();
            // Scheduled only after startRecording, so the first check finds either a running
            // recorder or isRecording still false, in which case the chain ends at once.
            setupServiceSelfCheck();
        } catch (Exception e) {
           e.printStackTrace();
        }
        // Returned even after an exception in the start path.
        return START_STICKY;
    }

    /**
     * Builds the ongoing notification and moves the service to the foreground. The stop and pause
     * PendingIntents use different request codes, 0 and 1, so one does not replace the other, and
     * FLAG_IMMUTABLE is required for PendingIntents on recent Android versions. If building fails,
     * the method returns without calling startForeground.
     */
    private void createAndStartForeground() {
        Notification n = null;
        try {
            TnLogUtil.debug(TAG, "创建并启动前台服务, SDK版本: " + Build.VERSION.SDK_INT);
            if (nm == null) {
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                createNotificationChannel();
            }

            Intent intent = new Intent(this, AudioCaptureService.class);
            intent.setAction(ACTION_STOP);
            PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent pauseIntent = new Intent(this, AudioCaptureService.class);
            pauseIntent.setAction(ACTION_PAUSE);
            PendingIntent pausePendingIntent = PendingIntent.getService(this, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            n = new Notification.Builder(this, CHANNEL_ID).setContentTitle("正在手机内录").setContentText("请播放你需要记录的视频或者音频吧").setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true).setAutoCancel(false).setVisibility(Notification.VISIBILITY_PUBLIC).build();



        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, the media-projection service type is passed, which
                // getMediaProjection requires.
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(NOTIFICATION_ID, n);
                TnLogUtil.debug(TAG, "已启动普通前台服务");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs entirely under serviceLock, so a stop, pause or microphone restart cannot interleave
     * with setup. Each early return leaves isRecording false, so no recording thread starts and
     * stopAndNotify's guard still treats the service as idle apart from the projection.
     */
    private void startRecording() {
        serviceLock.lock();
        try {
            // 初始化MP3编码器
            initMp3EncoderViaSingleton();

            // AudioPlaybackCaptureConfiguration 只在Android 10及以上版本支持
            AudioPlaybackCaptureConfiguration config = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Only playback with USAGE_MEDIA or USAGE_GAME is captured. Audio with other
                // usages, such as notifications or calls, is not part of the system stream.
                config = new AudioPlaybackCaptureConfiguration.Builder(mediaProjection).addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).build();
            }

            // 添加 MediaProjection 停止回调（Android 10及以上）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null) {
                // When the system or the user ends the projection, the stop flow is posted to the
                // main thread. The isRecording check ignores this callback when stopAndNotify
                // itself stopped the projection, because the flag is already cleared by then.
                mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        TnLogUtil.debug(TAG, "MediaProjection被系统停止，主动触发停止流程");
                        mainHandler.post(() -> {
                            if (isRecording.get()) {
                                TnLogUtil.debug(TAG, "收到MediaProjection停止回调，调用stopAndNotify");
                                stopAndNotify();
                            }
                        });
                    }
                }, mainHandler);
            }

            AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(audioEncoding).setSampleRate(sampleRate).setChannelMask(1 == audioChannel ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO).build();

            // 计算最小缓冲区
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, 1 != audioChannel ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, audioEncoding);

            // 检查录音权限
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                TnLogUtil.eDebug(TAG, "没有录音权限");
                return;
            }

            // Below Android 10, audioRecord stays null and only the microphone can be recorded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                audioRecord = new AudioRecord.Builder().setAudioFormat(audioFormat).setBufferSizeInBytes(bufferSize).setAudioPlaybackCaptureConfig(config).build();
            }
            // 初始化麦克风录音（如果启用）
            if (enableMicrophone) {
                initMicrophoneRecorder();
            } else {
                TnLogUtil.debug(TAG, "麦克风录音已禁用，仅录制系统音频");
            }

            boolean hasSystemAudio = false;

            if (audioRecord != null) {
                audioRecord.startRecording();
                hasSystemAudio = true;
                TnLogUtil.debug(TAG, "系统音频录制器启动成功");
            }

            // If only the microphone exists, recording goes on without system audio. If neither
            // recorder exists, the service stops itself without setting the flags.
            if (microphoneRecord != null) {
                microphoneRecord.startRecording();
                TnLogUtil.debug(TAG, "麦克风录音器启动成功");
            } else if (!hasSystemAudio) {
                // 如果连系统音频都没有，停止服务
                stopSelf();
                return;
            }

            // Both flags are set before the thread starts, so the loop's first check sees an
            // active, unpaused recording.
            isRecording.set(true);
            isPaused.set(false);

            // 启动录音线程
            recordingThread = new Thread(this::writePcmToFile, "AudioCaptureThread");
            recordingThread.start();
            startFileMonitor();

            Map<String, String> logEntry = new HashMap<>();
            logEntry.put("event", "plugin_internal_start");
            logEntry.put("success", "true");
            logEntry.put("message", "开始手机内录");
            TnLogManager.getInstance().addLog(logEntry);
        } finally {
            serviceLock.unlock();
        }
    }


    /**
     * 清理录音资源
     */
    private void cleanupResources() {
        try {
            TnLogUtil.debug(TAG, "清理录音资源");

            // 1. 停止系统音频录制器
            if (audioRecord != null) {
                try {
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                            TnLogUtil.debug(TAG, "系统AudioRecord停止成功");
                        }
                        audioRecord.release();
                        TnLogUtil.debug(TAG, "系统AudioRecord资源释放成功");
                    }
                } catch (Exception e) {

                } finally {
                    audioRecord = null;
                }
            }

            // 2. 停止麦克风录制器
            if (microphoneRecord != null) {
                try {
                    if (microphoneRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        if (microphoneRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            microphoneRecord.stop();
                            TnLogUtil.debug(TAG, "麦克风AudioRecord停止成功");
                        }
                        microphoneRecord.release();
                        TnLogUtil.debug(TAG, "麦克风AudioRecord资源释放成功");
                    }
                } catch (Exception e) {
                } finally {
                    microphoneRecord = null;
                }
            }

            // 3. 释放录音线程引用
            if (recordingThread != null) {
                // Only the reference is dropped. The thread was interrupted by stopAndNotify and
                // ends on its own when its loop sees isRecording cleared or counts three failed
                // reads.
                recordingThread = null;
            }

            // ============= 停止mp3转换 =============
            stopMp3Convert();
            // ======================================

            // 记录清理日志
            Map<String, String> log = new HashMap<>();
            log.put("event", "plugin_internal_clean_end");
            log.put("success", "true");
            log.put("message", "清理内录资源");
            TnLogManager.getInstance().addLog(log);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Body of the recording thread. It polls while paused and reads one chunk from each active
     * source. It mixes the chunks when both sources returned data and otherwise uses the one that
     * did. It writes the result to the file, sends it at most once per bufferInterval, and copies
     * it into the converter. The loop ends when isRecording is cleared, when both sources have
     * returned a non-positive read, or after three consecutive failed iterations.
     */
    private void writePcmToFile() {
        FileOutputStream fos = null;
        try {

            TnLogUtil.debug(TAG, "开始写入PCM文件: " + outputFilePath);

            // 录音过程中使用固定的缓冲区长度
            final int bufferLength = this.bufferLength;
            byte[] systemBuffer = new byte[bufferLength];
            byte[] micBuffer = new byte[bufferLength];
            byte[] mixedBuffer = new byte[bufferLength];

            // A FileOutputStream opened without the append flag truncates an existing file, so
            // each recording session starts from an empty file.
            fos = new FileOutputStream(outputFilePath);

            boolean hasSystemAudio = audioRecord != null;
            // Evaluated once per session. A source that returns a non-positive read is dropped for
            // the rest of this loop and is not retried.
            boolean hasMicrophoneAudio = microphoneRecord != null && enableMicrophone;

            long lastSendTime = 0; // 记录上次发送时间
            int consecutiveFailures = 0; // 连续失败计数，避免长时间卡住
            while (isRecording.get() && (hasSystemAudio || hasMicrophoneAudio)) {
                if (isPaused.get()) {
                    try {
                        // Blocks in 100 ms steps instead of reading, so nothing is written while
                        // paused and the recorders' data is not consumed.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        TnLogUtil.debug(TAG, "暂停等待被中断，可能是停止录制操作");
                        // 检查是否已经停止录制
                        if (!isRecording.get()) {
                            TnLogUtil.debug(TAG, "录制已停止，退出录音循环");
                            break;
                        }
                        // 如果录制仍在运行，中断可能是意外情况，继续循环
                        continue;
                    }
                    continue;
                }

                try {

                    int systemBytesRead = 0;
                    int micBytesRead = 0;

                    // 读取系统录音数据
                    if (hasSystemAudio) {
                        // The byte[] form of AudioRecord.read blocks until the requested bytes are
                        // available. This paces the loop: 3200 bytes at 16000 Hz mono is about one
                        // iteration per 100 ms.
                        systemBytesRead = audioRecord.read(systemBuffer, 0, bufferLength);
                        // 检测无效读取
                        if (systemBytesRead <= 0) {
                            hasSystemAudio = false;
                        }
                    }
                    // 读取麦克风录音数据
                    if (hasMicrophoneAudio) {
                        // Local copy because restartRecordingWithNewSettings can set the field to
                        // null on the main thread between the check and the read.
                        AudioRecord mic = microphoneRecord;
                        if (mic != null) {
                            micBytesRead = mic.read(micBuffer, 0, bufferLength);
                        }
                        if (micBytesRead <= 0) {
                            hasMicrophoneAudio = false;
                        }
                    }
                    byte[] outBuffer = systemBuffer;
                    int outBytes = systemBytesRead;
                    // For example, 3200 system bytes and 1600 microphone bytes give 1600 mixed
                    // bytes. A microphone-only read passes the microphone buffer through.
                    // Otherwise the system buffer and its count are used, even when that count is
                    // 0 or less.
                    if (systemBytesRead > 0 && micBytesRead > 0) {
                        outBytes = Math.min(systemBytesRead, micBytesRead);
                        mixAudioData(systemBuffer, micBuffer, mixedBuffer, outBytes);
                        outBuffer = mixedBuffer;
                    } else if (micBytesRead > 0) {
                        outBuffer = micBuffer;
                        outBytes = micBytesRead;
                    }
                    // 统一数据发送和写入逻辑，避免重复写入
                    if (outBytes > 0) {
                        fos.write(outBuffer, 0, outBytes);

                        // 按时间间隔发送录音数据
                        if (System.currentTimeMillis() - lastSendTime > bufferInterval) {
                            sendRecordingDataBroadcast(outBuffer, outBytes);
                            lastSendTime = System.currentTimeMillis();
                        }
                        // 写入CommonPcmTransModule
                        writePcmToCommonModule(outBuffer, outBytes);

                        consecutiveFailures = 0; // 重置失败计数
                    } else{
                        // Counted only when neither source produced data. Three consecutive empty
                        // iterations, with 100 ms sleeps in between, end the loop even while
                        // isRecording is still set.
                        consecutiveFailures++;
                        // 连续失败3次，可能是录音已结束
                        if (consecutiveFailures >= 3) {
                            break;
                        }
                        Thread.sleep(100);
                    }

                } catch (Exception e) {
                    // An exception, such as a read on a recorder released by cleanupResources,
                    // counts toward the same limit of three, with a 200 ms pause between attempts.
                    consecutiveFailures++;
                    // 异常情况也计入失败次数
                    if (consecutiveFailures >= 3) {
                        break;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        // 中断后回到循环开头重新检查录制状态
                        continue;
                    }
                }
            }

            TnLogUtil.debug(TAG, "PCM文件写入完成: " + outputFilePath);

        } catch (IOException e) {
            // 写入失败时仅关闭文件流
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 确保文件流安全关闭
            try {
                // The stream is closed on every exit path, including the break statements and
                // swallowed exceptions, so the file is complete when the completion broadcast
                // sends its path.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 发送录音数据广播，不影响原有的文件写入流程
     */
    private void sendRecordingDataBroadcast(byte[] buffer, int bytesRead) {
        try {
            byte[] dataForBroadcast = new byte[bytesRead];
            System.arraycopy(buffer, 0, dataForBroadcast, 0, bytesRead);
            int finalSampleRate = this.sampleRate; // 默认的目标采样率
            if (this.sampleRate == 48000) {
                dataForBroadcast = resamplePCM48000To16000(dataForBroadcast);
                finalSampleRate = 16000;
            }

            // The decision uses the capture rate (for example 48000), while the socket receives
            // finalSampleRate, the rate of the data actually sent (16000 in that case).
            if (BaseConfig.shouldUsePcmSocket(this.sampleRate)) {
                PcmSocketServer server = pcmSocketServer;
                if (server != null && server.isRunning()) {
                    server.send(dataForBroadcast, dataForBroadcast.length, finalSampleRate);
                    return;
                }
                // Tries to restart the server so later frames can use the socket again. The
                // current frame still falls through to the broadcast below.
                ensurePcmSocketServer();
                TnLogUtil.eDebug(TAG, "pcmSocketServer 不可用，本帧降级 broadcast");
            }

            Intent recordingDataIntent = new Intent("com.ht.action.RECORDING_DATA_AVAILABLE");
            recordingDataIntent.setPackage(getPackageName());
            recordingDataIntent.putExtra("buffer", dataForBroadcast);
            recordingDataIntent.putExtra("timestamp", System.currentTimeMillis());
            recordingDataIntent.putExtra("isRecording", isRecording.get());
            recordingDataIntent.putExtra("isPaused", isPaused.get());
            sendBroadcast(recordingDataIntent);
        } catch (Exception e) {
        }
    }
    /**
     * 将48000Hz采样率的PCM音频数据重新采样到16000Hz
     * @param originalPcmData 原始48000Hz的PCM数据 byte[]
     * @return 重新采样后的16000Hz PCM数据 byte[]
     */
    private byte[] resamplePCM48000To16000(byte[] originalPcmData) {
        if (originalPcmData == null || originalPcmData.length == 0) {
            return new byte[0];
        }
        final int bytesPerSample = 2;

        final int originalSamplesCount = originalPcmData.length / bytesPerSample;
        final int decimationFactor = 3;
        final int newSamplesCount = originalSamplesCount / decimationFactor;
        final byte[] resampledPcmData = new byte[newSamplesCount * bytesPerSample];
        for (int i = 0; i < newSamplesCount; i++) {

            // For i = 2, the source offset is 2 * 3 * 2 = 12 and the target offset is 4, so source
            // samples 0, 3, 6 and so on end up in target slots 0, 1, 2.
            final int sourceSampleOffset = i * decimationFactor * bytesPerSample;
            final int targetSampleOffset = i * bytesPerSample;
            resampledPcmData[targetSampleOffset] = originalPcmData[sourceSampleOffset];
            resampledPcmData[targetSampleOffset + 1] = originalPcmData[sourceSampleOffset + 1];
        }
        return resampledPcmData;
    }
    /**
     * 混合系统音频和麦克风音频数据，使用权重和增益控制
     */
    private void mixAudioData(byte[] systemBuffer, byte[] micBuffer, byte[] outputBuffer, int length) {
        // 检查数据有效性
        if (length <= 0 || (length % 2) != 0) {
            return;
        }

        // 检查缓冲区边界
        if (systemBuffer.length < length || micBuffer.length < length || outputBuffer.length < length) {
            return;
        }
        for (int i = 0; i < length; i += 2) {
            // 将字节对转为short类型（16位PCM），注意字节序（低字节优先）
            short sys = (short) ((systemBuffer[i + 1] << 8) | (systemBuffer[i] & 0xFF));
            short mic = (short) ((micBuffer[i + 1] << 8) | (micBuffer[i] & 0xFF));

            // 应用增益并加权混合
            float weightedMic = mic * micGainFactor; // 应用增益

            // 防溢出检查 - 确保结果在有效范围内
            if (weightedMic > Short.MAX_VALUE) {
                weightedMic = Short.MAX_VALUE;
            } else if (weightedMic < Short.MIN_VALUE) {
                weightedMic = Short.MIN_VALUE;
            }

            // Both operands are bounded by the short range and each is weighted by 0.5, so the sum
            // stays within that range. For example, a system sample of 1000 and a gained
            // microphone sample of 1200 give 500 + 600 = 1100.
            short mixed = (short) (sys * SYSTEM_AUDIO_WEIGHT + weightedMic * MIC_AUDIO_WEIGHT);

            // 最终防溢出检查
            if (mixed > Short.MAX_VALUE) {
                mixed = Short.MAX_VALUE;
            } else if (mixed < Short.MIN_VALUE) {
                mixed = Short.MIN_VALUE;
            }

            // 拆分短整数为两个字节（低字节优先）
            outputBuffer[i] = (byte) (mixed & 0xff);
            outputBuffer[i + 1] = (byte) ((mixed >> 8) & 0xff);
        }
    }

    /**
     * 停止录制，清理资源并发送录音完成广播
     */
    private void stopAndNotify() {
        serviceLock.lock();
        try {
            // 状态检查，减少重复调用
            if (!isRecording.get() && mediaProjection == null && audioRecord == null) {
                TnLogUtil.debug(TAG, "服务已经在停止过程中或已停止，忽略重复调用");
                return;
            }

            TnLogUtil.debug(TAG, "正在停止服务和清理资源");

            // 设置状态标志，防止重复操作
            isRecording.set(false);
            isPaused.set(false);

            // 中断录音线程
            if (recordingThread != null && recordingThread.isAlive()) {
                try {
                    TnLogUtil.debug(TAG, "中断录音线程");
                    // Wakes the thread from its pause or retry sleeps, so it sees the cleared flag
                    // sooner. The method does not wait for the thread to end.
                    recordingThread.interrupt();
                } catch (Exception e) {
                }
            }

            // 清理录音资源
            cleanupResources();
            // 关闭监控定时器
            stopFileMonitor();

            // 停止周期性检查
            stopPeriodicCheck();

            // 录音完成广播只发送一次
            if (!pathBroadcastSent.getAndSet(true) && outputFilePath != null) {
                if (!outputFilePath.isEmpty()) {
                    Intent completeIntent = new Intent("com.ht.action.RECORDING_COMPLETED");
                    completeIntent.setPackage(getPackageName());
                    completeIntent.putExtra("pcmFilePath", outputFilePath);
                    sendBroadcast(completeIntent);
                    TnLogUtil.debug(TAG, "已发送录音完成广播，PCM文件路径: " + outputFilePath);
                } else {
                    TnLogUtil.debug(TAG, "未发送录音完成广播，因为没有有效的输出文件路径");
                }
            }

            // 安全地释放MediaProjection
            if (mediaProjection != null) {
                try {
                    // Stopping the projection fires the registered onStop callback. It is posted
                    // to the main handler and does nothing, because isRecording is already false.
                    mediaProjection.stop();
                } catch (Exception e) {
                } finally {
                    mediaProjection = null;
                }
            }

            // 强制清理通知
            forceClearNotification();

            // 发送服务销毁广播
            Intent destroyIntent = new Intent("com.ht.SERVICE_DESTROYED");
            sendBroadcast(destroyIntent);

            // 停止前台服务
            stopForeground(true);

            // 停止服务自身
            stopSelf();

            Map<String, String> logEntry = new HashMap<>();
            logEntry.put("event", "plugin_internal_end");
            logEntry.put("success", "true");
            logEntry.put("message", "结束手机内录");
            TnLogManager.getInstance().addLog(logEntry);
        } finally {
            serviceLock.unlock();
        }
    }


    /**
     * 停止文件监听
     */
    private void stopFileMonitor() {
        // Cancel stops future runs and purge removes cancelled tasks from the queue. The field is
        // set to null either way, so a second call does nothing.
        if (fileMonitorTimer != null) {
            try {
                fileMonitorTimer.cancel();
                fileMonitorTimer.purge();
            } catch (Exception e) {

            } finally {
                fileMonitorTimer = null;
            }
        }
    }

    /**
     * 强制清理通知，并针对部分厂商设备做额外处理
     */
    private void forceClearNotification() {
        try {
            TnLogUtil.debug(TAG, "尝试停止前台服务: Android " + Build.VERSION.SDK_INT);

            stopForeground(STOP_FOREGROUND_REMOVE);
            TnLogUtil.debug(TAG, "使用STOP_FOREGROUND_REMOVE停止前台服务");

            // 获取NotificationManager（如果为null则重新获取）
            NotificationManager notificationManager = nm;
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                TnLogUtil.debug(TAG, "重新获取NotificationManager");
            }

            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);

                // 对于特殊设备，添加更多尝试
                notificationManager.cancelAll();
                TnLogUtil.debug(TAG, "尝试取消所有通知");

                // 针对特殊设备的处理
                handleSpecialDeviceNotifications(notificationManager);
            }

        } catch (Exception e) {
        }
    }

    /**
     * 处理特殊设备的通知清理
     */
    private void handleSpecialDeviceNotifications(NotificationManager notificationManager) {
        String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();

        TnLogUtil.debug(TAG, "设备制造商: " + manufacturer);

        // 使用反射方式处理隐藏API
        try {
            if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
                TnLogUtil.debug(TAG, "尝试小米设备特殊处理");
                // 使用反射获取cancelAsUser方法
                tryReflectionCancel(notificationManager, "cancelAsUser",
                        new Class<?>[]{int.class, String.class, UserHandle.class},
                        NOTIFICATION_ID, getPackageName(), android.os.Process.myUserHandle());
            } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
                TnLogUtil.debug(TAG, "尝试华为设备特殊处理");
                tryReflectionCancel(notificationManager, "cancel",
                        new Class<?>[]{String.class, int.class}, getPackageName(), NOTIFICATION_ID);
            } else if (manufacturer.contains("oppo") || manufacturer.contains("oneplus") || manufacturer.contains("vivo")) {
                TnLogUtil.debug(TAG, "尝试OPPO/OnePlus/vivo设备特殊处理");
                // OPPO设备可能需要更多尝试
                notificationManager.cancel(NOTIFICATION_ID);
                notificationManager.cancel(1000);
                notificationManager.cancelAll();

                // 尝试重置通知
                if (manufacturer.contains("oppo")) {
                    tryReflectionCancel(notificationManager, "cancelAllNotifications", new Class<?>[0]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 使用反射尝试取消通知
     */
    private void tryReflectionCancel(Object notificationManager, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = null;

            try {
                // 首先尝试从声明方法中获取
                method = notificationManager.getClass().getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // 如果声明方法中不存在，尝试从公共方法中获取
                try {
                    TnLogUtil.debug(TAG, "从声明方法中未找到: " + methodName + "，尝试从公共方法中查找");
                    method = notificationManager.getClass().getMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e2) {
                    TnLogUtil.debug(TAG, "方法不存在，跳过: " + methodName);
                    return;
                }
            }

            if (method != null) {
                method.setAccessible(true);
                method.invoke(notificationManager, args);
                TnLogUtil.debug(TAG, "成功调用反射方法: " + methodName);
            }
        } catch (Exception e) {
            // 反射失败不影响主要流程
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            TnLogUtil.debug(TAG, "onTaskRemoved: 任务被移除");

            // 如果服务还在运行且有文件路径，尝试处理
            if (isRecording.get() && outputFilePath != null && !outputFilePath.isEmpty()) {
                stopAndNotify();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        try {
            TnLogUtil.debug(TAG, "Service onDestroy被调用");
            // 确保资源清理
            stopAndNotify();
            // 注销广播接收器
            unregisterReceivers();
            Map<String, String> log = new HashMap<>();
            log.put("event", "plugin_internal_destory");
            log.put("success", "true");
            log.put("message", "内录服务已关闭");
            TnLogManager.getInstance().addLog(log);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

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
     * 服务自检机制，录音器状态异常时停止录制
     */
    private void setupServiceSelfCheck() {
        // 延迟10秒后开始自检
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 仅在录音中且系统录音器存在时继续自检
                    if (!isRecording.get() || audioRecord == null) {
                        return;
                    }
                    try {
                        int state = audioRecord.getState();
                        if (state != AudioRecord.STATE_INITIALIZED) {
                            TnLogUtil.debug(TAG, "AudioRecord状态异常: " + state + "，停止录制");
                            stopAndNotify();
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }

                    // 继续自检
                    mainHandler.postDelayed(this, 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10000);
    }

    /**
     * 启动周期性检查
     */
    private void startPeriodicCheck() {
        // The no-argument Handler uses the calling thread's looper, which is the main thread when
        // called from onCreate. The null check keeps a second call from starting a second
        // three-second chain.
        try {
            if (periodicCheckHandler == null) {
                periodicCheckHandler = new Handler();
                // 每3秒检查一次录音文件
                periodicCheckHandler.postDelayed(periodicCheckRunnable, 3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止周期性检查
     */
    private void stopPeriodicCheck() {
        try {
            if (periodicCheckHandler != null) {
                // Removes the pending run. Setting the handler to null also stops a run in
                // progress from scheduling the next one.
                periodicCheckHandler.removeCallbacks(periodicCheckRunnable);
                periodicCheckHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 周期性检查Runnable
     */
    private final Runnable periodicCheckRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // 检查录音文件
                forceScanForUnprocessedFiles();
                // 继续下一次检查
                if (periodicCheckHandler != null) {
                    periodicCheckHandler.postDelayed(this, 3000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 上次更新通知栏的时间，用于限制更新频率
    private long lastNotificationUpdateTime = 0;

    /**
     * 扫描录音目录中的PCM文件，删除空文件
     */
    private void forceScanForUnprocessedFiles() {
        try {
            // 如果当前处于暂停状态，避免不必要的文件操作
            if (isPaused.get()) {
                TnLogUtil.debug(TAG, "当前处于暂停状态，跳过强制扫描");
                return;
            }

            // 扫描目录中的所有PCM文件
            File outputDir = getExternalFilesDir(null);
            if (outputDir != null && outputDir.exists()) {
                File[] pcmFiles = outputDir.listFiles((dir, name) -> name.endsWith(".pcm"));

                if (pcmFiles != null && pcmFiles.length > 0) {
                    long currentTime = System.currentTimeMillis();

                    for (File pcmFile : pcmFiles) {
                        if (pcmFile.length() > 0) { // 非空文件保留
                            long fileModifiedTime = pcmFile.lastModified();
                        } else {
                            // 删除空文件
                            pcmFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sends the completion broadcast with the format extras (sample rate, encoding and output
     * format) in addition to the path that stopAndNotify sends. An empty or null path sends
     * nothing.
     */
    private void processPcmFile(String pcmFilePath) {
        if (pcmFilePath == null || pcmFilePath.isEmpty()) return;
        // 发送广播通知PCM文件路径，由外部处理转换
        TnLogUtil.debug(TAG, "发送PCM文件路径以进行处理: " + pcmFilePath);
        Intent pcmIntent = new Intent("com.ht.action.RECORDING_COMPLETED");
        pcmIntent.setPackage(getPackageName());
        pcmIntent.putExtra("pcmFilePath", pcmFilePath);
        pcmIntent.putExtra("sampleRate", sampleRate);
        pcmIntent.putExtra("audioEncoding", audioEncoding);
        pcmIntent.putExtra("outputFormat", outputFormat);
        sendBroadcast(pcmIntent);
    }

    /**
     * 暂停录制
     */
    public void pauseRecording() {
        serviceLock.lock();
        try {
            // 仅在录制中且未暂停时处理
            if (!isRecording.get() || isPaused.get()) {
                return;
            }

            TnLogUtil.debug(TAG, "暂停录制");

            isPaused.set(true);
            // 暂停CommonPcmTransModule
            CommonPcmTransModule.getInstance().pauseAutoFinalize();

            // 重置文件未变化计数
            unchangedCount = 0;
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
            // 仅在录制中且已暂停时处理
            if (!isRecording.get() || !isPaused.get()) {
                return;
            }

            // ============= 恢复CommonPcmTransModule =============
            CommonPcmTransModule.getInstance().resumeAutoFinalize();
            TnLogUtil.debug(TAG, "恢复录制, MP3编码器可用=" + CommonPcmTransModule.getInstance().isInitialized());
            isPaused.set(false);

            // 重置文件监控变量
            lastFileSize = 0;
            unchangedCount = 0;

            // 记录恢复前的文件大小
            if (outputFilePath != null) {
                File file = new File(outputFilePath);
                if (file.exists()) {
                    lastFileSize = file.length();
                    TnLogUtil.debug(TAG, "恢复录制，设置文件当前大小基准: " + lastFileSize);
                }
            }
        } finally {
            serviceLock.unlock();
        }
    }
    /**
     * 更新通知栏，显示当前状态
     */
    private void updateNotification(String title, String content) {
        if (nm == null) return;

        Intent intent = new Intent(this, AudioCaptureService.class);

        intent.setAction(isPaused.get() ? ACTION_RESUME : ACTION_PAUSE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID).setContentTitle(title).setContentText(content).setSmallIcon(android.R.drawable.ic_btn_speak_now).setOngoing(true).setAutoCancel(false).setVisibility(Notification.VISIBILITY_PUBLIC).build();
        // 频率控制，避免过于频繁的通知更新
        if (System.currentTimeMillis() - lastNotificationUpdateTime > 1000) { // 至少间隔1秒
            nm.notify(NOTIFICATION_ID, notification);
            lastNotificationUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Called from onStartCommand after the new enableMicrophone value has been stored. Only the
     * microphone recorder is replaced. The system recorder and the recording thread keep running,
     * and the thread reads the field through a local copy so it can handle the field becoming
     * null.
     */
    private void restartRecordingWithNewSettings() {
        TnLogUtil.debug(TAG, "重启录制以应用新的麦克风设置");

        serviceLock.lock();
        try {
            // 停止当前的麦克风录制
            if (microphoneRecord != null) {
                try {
                    microphoneRecord.stop();
                    microphoneRecord.release();
                } catch (Exception e) {
                } finally {
                    microphoneRecord = null;
                }
            }

            // 重新初始化麦克风录制器
            if (enableMicrophone) {
                initMicrophoneRecorder();
            }

            // 系统音频录制继续运行，不需要重启

        } finally {
            serviceLock.unlock();
        }
    }



    /**
     * 初始化麦克风录制器
     */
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

            int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    1 != audioChannel ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                    audioEncoding);

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                microphoneRecord = new AudioRecord.Builder()
                        .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(bufferSize)
                        .build();

                TnLogUtil.debug(TAG, "麦克风录音器初始化成功，采样率: " + sampleRate + "，编码: " + audioEncoding);
            } else {
                // 如果没有录音权限，禁用麦克风功能而不是停止服务
                enableMicrophone = false;
            }
        } catch (Exception e) {
            // 录音器初始化失败时禁用麦克风功能
            microphoneRecord = null;
            enableMicrophone = false;
        }
    }

    /**
     * 调整麦克风增益
     */
    private void adjustMicGain(boolean increase) {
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
            TnLogUtil.debug(TAG, "麦克风增益已调整: " + oldGain + " -> " + micGainFactor);

            // 生成当前增益信息
            updateNotificationWithGain();
        }
    }

    /**
     * 生成增益信息文本，当前不更新通知栏
     */
    private void updateNotificationWithGain() {
        boolean isPaused = this.isPaused.get();
        String content = String.format("麦克风: %s (增益: %.1f)",
                enableMicrophone ? "开启" : "关闭", micGainFactor);
    }

    /**
     * 初始化广播接收器
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_DATA);
        ContextCompat.registerReceiver(this, notificationDataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceivers() {
        // The field is set to null after the first attempt, so later calls skip it. An exception,
        // for example when the receiver was never registered, is logged and swallowed.
        if (notificationDataReceiver != null) {
            try {
                unregisterReceiver(notificationDataReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister notificationDataReceiver failed: " + e.getMessage());
            }
            notificationDataReceiver = null;
        }
    }

    /**
     * 通过单例初始化MP3编码器
     */
    private void initMp3EncoderViaSingleton() {
        try {
            // 获取单例实例
            CommonPcmTransModule mp3Converter = CommonPcmTransModule.getInstance();
            TnLogUtil.debug(TAG, "MP3转换器未初始化，初始化MP3转换器:" + mp3Converter.isInitialized());
            // 检查是否已经初始化
            if (mp3Converter.isInitialized()) {
                TnLogUtil.debug(TAG, "MP3转换器已初始化，使用现有实例，文件: " + mp3Converter.getCurrentFilePath());
                return;
            }
            sampleRate = 16000;
            // 准备配置参数对象
            JSONObject configParams = new JSONObject();
            configParams.put("outputType", "mp3");
            configParams.put("sampleRate", sampleRate);
            configParams.put("channels", audioChannel);
            configParams.put("mp3FilePath", mp3FilePath);
            configParams.put("bitRate", 64);
            configParams.put("quality", 7);

            // 通过单例初始化MP3转换器
            mp3Converter.initConvert(configParams);

            TnLogUtil.debug(TAG, "内录初始化MP3编码器，采样率: " + sampleRate + ", 声道: " + audioChannel + ", 文件: " + mp3FilePath);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "内录初始化MP3编码器异常: " + e.getMessage());
        }
    }

    /**
     * 文件监控（当前为空实现）
     */
    private void startFileMonitor() {
    }
    /**
     * 停止mp3转换
     */
    public void stopMp3Convert() {
        // Public, so bound clients can also stop the converter. cleanupResources calls it during
        // every stop.
        CommonPcmTransModule.getInstance().stopConvert();
    }

    /**
     * 写入数据到CommonPcmTransModule
     */
    private void writePcmToCommonModule(byte[] buffer, int bytesRead) {
        if (buffer == null || bytesRead <= 0) {
            return;
        }
        try {
            // 复制数据到新数组避免内存重用问题
            byte[] audioData = new byte[bytesRead];
            System.arraycopy(buffer, 0, audioData, 0, bytesRead);

            // 写入CommonPcmTransModule
            CommonPcmTransModule.getInstance().appendPCMDataToOther(audioData);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "内录写入CommonPcmTransModule异常: " + e.getMessage());
        }
    }
}
