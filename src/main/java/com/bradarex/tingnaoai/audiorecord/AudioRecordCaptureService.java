/*
 * Runs audio capture as a foreground service. Each start command reads capture settings from the
 * intent, posts a microphone-type foreground notification and launches a capture thread that reads
 * PCM chunks from AudioRecordManager. Each chunk is copied and then sent three ways: to listeners
 * over a shared LocalSocket server or a package-local broadcast (labelled 16 kHz, downsampled from
 * 48 kHz first), to the CommonPcmTransModule MP3 encoder singleton, and to AudioDataMonitor.
 * Package-local broadcasts drive control: stop, reset, pause/resume, sample-rate switch, Flutter
 * stop-and-finalize and notification text. The capture loop polls the volatile currentStatus, and
 * stopAndNotify tears everything down and stops the service.
 */
package com.bradarex.tingnaoai.audiorecord;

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
import android.media.AudioFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Started through startService with capture extras; bound clients in the same process get this
 * instance directly through LocalBinder. Most methods catch and log their own exceptions, so a
 * failed step usually leaves the service running in whatever state it reached.
 */
public class AudioRecordCaptureService extends Service {

    private static final String TAG = "TNRecord Capture ";

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_capture_channel";
    /**
     * Intent actions shared with the rest of the app. The service registers receivers for
     * notification data, stop, reset, sample-rate switch, Flutter stop and Flutter pause/resume,
     * and sends recording data, playback state, errors and the Flutter MP3-ready result.
     */
    public static final String ACTION_RECORDING_DATA = "com.ht.action.RECORDING_DATA";
    public static final String ACTION_ERROR_DATA = "com.ht.action.ACTION_ERROR_DATA";
    public static final String ACTION_PLAYBACK_STATE_CHANGED = "com.ht.action.PLAYBACK_STATE_CHANGED";
    public static final String ACTION_NOTIFICATION_DATA = "com.ht.action.ACTION_NOTIFICATION_DATA";
    public static final String ACTION_STOP_RECORD = "com.ht.action.ACTION_STOP_RECORD";
    public static final String ACTION_RESET_RECORD = "com.ht.action.ACTION_RESET_RECORD";
    public static final String ACTION_SWITCH_SAMPLE_RATE = "com.ht.action.ACTION_SWITCH_SAMPLE_RATE";
    public static final String ACTION_FLUTTER_STOP_RECORD = "com.ht.action.ACTION_FLUTTER_STOP_RECORD";
    public static final String ACTION_STOP_CONVERT = "com.ht.action.ACTION_STOP_MP3_CONVERT";
    public static final String ACTION_FLUTTER_PAUSE_RECORD = "com.ht.action.ACTION_FLUTTER_PAUSE_RECORD";
    public static final String ACTION_FLUTTER_RESUME_RECORD = "com.ht.action.ACTION_FLUTTER_RESUME_RECORD";
    public static final String ACTION_FLUTTER_MP3_READY = "com.ht.action.ACTION_FLUTTER_MP3_READY";
    /**
     * Size of audioBuffer as allocated by initAudioBuffer; the capture loop reads into its own
     * readBuffer instead.
     */
    private static final int DEFAULT_BUFFER_SIZE_BYTES = 65536;

    /**
     * Flutter 端暂停录制/转换标志
     */
    private volatile boolean isFlutterPaused = false;

    /**
     * Defaults for the capture format; onStartCommand overwrites each one that arrives as an
     * extra, and sampleRate can be overwritten again from the MP3 encoder singleton.
     */
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 16000;
    private int biteRate = 16;
    private int audioChannel = 1;
    /**
     * Volatile because broadcast receivers and the start path write it while the capture thread
     * reads it on every loop pass; any non-recording value ends that loop.
     */
    private volatile RecordingStatus currentStatus = RecordingStatus.STATUS_NO_READY;
    /**
     * Never reassigned in this class, so the start and switch paths always take their microphone
     * branch.
     */
    private boolean enableMicrophone = true;
    private boolean enableNoiseReduction = false;

    /**
     * Replaced by startRecording, resetRecording and switchSampleRateInternal; the stop paths
     * clear or interrupt it.
     */
    private Thread recordingThread;
    private final IBinder binder = new LocalBinder();
    /**
     * startRecording and stopAndNotify hold this lock, so a start and a full stop cannot
     * interleave; the switch and Flutter stop paths change state without it.
     */
    private final ReentrantLock serviceLock = new ReentrantLock();

    private AudioRecordManager audioRecordManager;
    private int audioBufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;

    /**
     * audioBuffer and bufferPosition are only replaced or cleared under bufferLock, by
     * initAudioBuffer and cleanupBuffer.
     */
    private byte[] audioBuffer;
    private int bufferPosition = 0;
    private final Object bufferLock = new Object();
    /**
     * Created once in onCreate; null when PowerManager is unavailable, in which case acquire and
     * release do nothing.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Computed once at construction from the initial sampleRate: 640 * (16000 / 16000) * 10 = 6400
     * bytes. A later sampleRate change does not update it; only the sendBufferSize extra does.
     */
    private int broadcastBufferSize = 640 * (sampleRate / 16000) * 10;
    private String mp3FilePath = "";
    private NotificationManager nm;
    /**
     * Set for the whole of switchSampleRateInternal so that a second switch broadcast arriving
     * meanwhile is ignored.
     */
    private volatile boolean switching = false; // 采样率切换中
    /**
     * 降级后是否强制走 LocalSocket（否则按采样率判断）
     */
    private volatile boolean forceSocketAfterDegrade = false;
    /**
     * Reads the target rate (16000 when the extra is missing) and an optional forceSocket flag. It
     * then runs the full switch on the receiver's thread.
     */
    private BroadcastReceiver switchSampleRateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                int targetSampleRate = intent.getIntExtra("sampleRate", 16000);
                boolean forceSocket = intent.getBooleanExtra("forceSocket", false);
                TnLogUtil.debug(TAG, "[SR-SWITCH] 收到切换广播, 目标采样率=" + targetSampleRate + ", forceSocket=" + forceSocket);
                if (forceSocket){
                    // Stays set for the rest of the session; only the next startRecording clears
                    // it.
                    forceSocketAfterDegrade = true;
                    TnLogUtil.debug(TAG, "[SR-SWITCH] 降级路径：本会话后续帧强制走 LocalSocket");
                }
                switchSampleRateInternal(targetSampleRate);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "[SR-SWITCH] 处理切换广播失败: " + e.getMessage());
            }
        }
    };

    // ==================== PCM 数据 IPC 通道：LocalSocket ====================
    private volatile static PcmSocketServer pcmSocketServer;

    /**
     * Keeps one running PcmSocketServer in a static field shared by all instances of this service.
     * It uses a check-lock-recheck on the class object, so concurrent callers start at most one
     * server. Failures are logged and leave the field unchanged.
     */
    private void ensurePcmSocketServer() {
        try {
            if (pcmSocketServer == null || !pcmSocketServer.isRunning()) {
                synchronized (AudioRecordCaptureService.class) {
                    // Rechecked inside the lock because another thread may have started a server
                    // between the outer check and acquiring the lock.
                    if (pcmSocketServer == null || !pcmSocketServer.isRunning()) {
                        if (pcmSocketServer != null) {
                            // A server that exists but is no longer running is stopped before it
                            // is replaced; errors from that stop are ignored.
                            try { pcmSocketServer.stop(); } catch (Exception ignore) {}
                        }
                        PcmSocketServer server = new PcmSocketServer(PcmSocketServer.buildSocketName(this));
                        server.start();
                        pcmSocketServer = server;
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "ensurePcmSocketServer 失败: " + e.getMessage());
        }
    }

    private void setRecordingStatus(RecordingStatus status) {
        currentStatus = status;
    }

    /**
     * Delegates to RecordingStatus, so which statuses count as recording is decided there.
     */
    private boolean isRecording() {
        return currentStatus.isRecording();
    }

    /**
     * Acquires only when the lock is not already held. Because the lock is not reference-counted,
     * repeated starts never stack acquisitions.
     */
    private void acquireWakeLock() {
        try {
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "获取WakeLock失败: " + e.getMessage());
        }
    }

    /**
     * A single release frees the lock however many times acquire ran, since reference counting is
     * off.
     */
    private void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                TnLogUtil.debug(TAG, "WakeLock已释放，屏幕恢复正常");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "释放WakeLock失败: " + e.getMessage());
        }
    }


    /**
     * Gives bound clients in the same process a direct reference to this service instance.
     */
    public class LocalBinder extends Binder {
        public AudioRecordCaptureService getService() {
            return AudioRecordCaptureService.this;
        }
    }

    /**
     * The socket server and the data monitor are prepared before any start command arrives, so
     * listeners can connect early. The monitor is initialised here with the default
     * resetRecordInterval of 5. Exceptions in this block are swallowed without logging.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            lastSendBufferLogTime = 0;
            // 优先确保 socket server 就绪（供 Flutter 拉流）
            ensurePcmSocketServer();
            // 初始化音频数据监听器
            initializeMonitors();
            // 在 onCreate() 中创建，避免 onStartCommand 重复创建
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // The wake lock keeps the screen bright and turns it on when acquired. It is taken
                // only once recording actually starts and is released in cleanupResources and
                // onDestroy.
                wakeLock = pm.newWakeLock(
                        PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "AudioRecord:KeepScreenOn");
                // Without this, every acquire would need its own matching release before the
                // screen lock dropped.
                wakeLock.setReferenceCounted(false);
            } else {
                TnLogUtil.eDebug(TAG, "PowerManager获取失败，无法初始化WakeLock");
            }
            TnLogUtil.debug(TAG, "Service onCreate被调用");
            nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // 创建通知渠道
            createNotificationChannel();
        } catch (Exception e) {
        }

    }

    /**
     * Low-importance channel with sound, lights, vibration and badge disabled, and visible on the
     * lock screen. It relies on nm being set first; if nm is null, the resulting exception is
     * caught and logged.
     */
    private void createNotificationChannel() {
        try {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    "音频捕获", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(notificationChannel);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "创建通知渠道失败" + e);
        }
    }

    /**
     * Runs for every startService call. It ensures the socket server exists, registers the control
     * receivers and copies any supplied extras into fields. It then posts the foreground
     * notification and starts recording. Returns START_STICKY even when an exception was caught,
     * so the system may recreate the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ensurePcmSocketServer();
            // A sticky restart after the process is killed redelivers a null intent; here that
            // stops the service and asks not to be restarted again.
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "Intent为空，停止服务");
                stopSelf();
                return START_NOT_STICKY;
            }
            // Called on every start command, not only the first.
            initBroadcastReceiver();
            intent.getAction();
            // 检查参数变化
            // 处理音频编码参数
            if (intent.hasExtra("audioEncoding")) {
                audioEncoding = intent.getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT);
                TnLogUtil.debug(TAG, "音频编码设置为: " + audioEncoding);

            }
            // 处理采样率参数
            if (intent.hasExtra("sampleRate")) {
                // This value can still be replaced twice: by the encoder's current rate below, and
                // by the 16000/48000 rounding in startRecording.
                sampleRate = intent.getIntExtra("sampleRate", 16000);
                TnLogUtil.debug(TAG, "采样率设置为: " + sampleRate);

            }
            // 处理比特率参数
            if (intent.hasExtra("biteRate")) {
                biteRate = intent.getIntExtra("biteRate", 16);
                TnLogUtil.debug(TAG, "比特率设置为: " + biteRate);
            }
            // 处理MP3文件路径
            if (intent.hasExtra("mp3FilePath")) {
                mp3FilePath = intent.getStringExtra("mp3FilePath");
            }
            // 处理发送缓冲区大小
            if (intent.hasExtra("sendBufferSize")) {
                // Becomes the size of each read in the capture loop, and so the size of each frame
                // sent to listeners before resampling.
                broadcastBufferSize = intent.getIntExtra("sendBufferSize", 6400);
                TnLogUtil.debug(TAG, "缓冲区的bufferSize设置为: " + broadcastBufferSize);
            }
            // 处理重置录音器成功间隔
            if (intent.hasExtra("resetRecordInterval")) {
                // Only stored and passed to the monitor; the unit of this interval is defined by
                // AudioDataMonitor.
                resetRecordInterval = intent.getIntExtra("resetRecordInterval", 5);
                // onCreate initialised the monitor before this interval arrived
                initializeMonitors();
            }

            if (intent.hasExtra("audioChannel")) {
                audioChannel = intent.getIntExtra("audioChannel", 1);
                TnLogUtil.debug(TAG, "声道设置为: " + audioChannel);
            }
            // 处理RNNoise降噪开关参数
            if (intent.hasExtra("enableNoiseReduction")) {
                enableNoiseReduction = intent.getBooleanExtra("enableNoiseReduction", true);
                TnLogUtil.debug(TAG, "RNNoise降噪设置为: " + enableNoiseReduction);
            }

            // 切换模式下沿用已有采样率
            CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
            // When the encoder singleton is already running, its rate wins over the intent extra,
            // so a restart during a switched session keeps the rate already in use.
            if (pcm.isInitialized() && pcm.getCurrentSampleRate() > 0) {
                sampleRate = pcm.getCurrentSampleRate();
                TnLogUtil.debug(TAG, "切换模式，使用已有采样率: " + sampleRate);
            }
            // The service must be in the foreground before the microphone is opened in
            // startRecording.
            createAndStartForeground();
            startRecording();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 粘性服务, 再系统被杀后自动重启
        return START_STICKY;
    }

    /**
     * Builds an ongoing, non-cancellable notification and moves the service to the foreground. If
     * nm was not set in onCreate, it fetches it and creates the channel first, so the channel
     * exists before the builder uses CHANNEL_ID.
     */
    private void createAndStartForeground() {
        try {
            TnLogUtil.debug(TAG, "创建并启动前台服务, SDK版本: " + android.os.Build.VERSION.SDK_INT);
            if (nm == null) {
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                createNotificationChannel();
            }



            // May be null if building the intent failed; the notification is then posted without a
            // tap action.
            PendingIntent contentPendingIntent = createLaunchAppPendingIntent();

            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle("正在录音")
                    .setContentText("正在录音中，请勿关闭App运行")
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentIntent(contentPendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);

            Notification notification = builder.build();
            try {
                // From API 30 the microphone foreground type is passed explicitly. Older
                // versions use the two-argument startForeground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // The early return means the success log below is written only on the
                    // pre-API-30 path.
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                    return;
                }

                startForeground(NOTIFICATION_ID, notification);
                TnLogUtil.debug(TAG, "已启动普通前台服务");
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "启动前台服务失败" + e);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Counts successful notification updates; it is only incremented.
     */
    private int notifyCount = 0; // 通知更新次数

    /**
     * Brings the service from a startable status to STATUS_START. The order is: buffer,
     * sample-rate choice, MP3 encoder, recorder config, permission check, microphone init and
     * start, wake lock, monitors, then the capture thread. Every failure sets STATUS_STOP and
     * calls stopSelf, and the lock is released on all paths.
     */
    private void startRecording() {
        serviceLock.lock();
        try {
            // canStart comes from RecordingStatus; a second start command while recording returns
            // here, leaving the existing thread running.
            if (!currentStatus.canStart()) {
                TnLogUtil.wDebug(TAG, "当前状态不允许开始录制: " + currentStatus);
                return;
            }
            // Each new session starts on the routing chosen by sample rate until a switch
            // broadcast forces the socket again.
            forceSocketAfterDegrade = false;
            setRecordingStatus(RecordingStatus.STATUS_READY);

            initAudioBuffer();

            // 检查是否已有采样率设置（来自前一次录制会话）
            // 如果前一次有旧的采样率设置，优先使用旧的采样率
            if (CommonPcmTransModule.getInstance().isInitialized()) {
                int oldSampleRate = CommonPcmTransModule.getInstance().getCurrentSampleRate();
                // The encoder's rate is reduced to one of two values, for example 48000 stays
                // 48000 while 44100 or 22050 become 16000. This replaces whatever value
                // onStartCommand set.
                if (oldSampleRate >= 48000) {
                    sampleRate = 48000;
                } else {
                    sampleRate = 16000;
                }
            }

            // 初始化MP3编码模块（已初始化则沿用现有实例）
           initMp3EncoderViaSingleton();

            // AudioRecordManager is a singleton, so the same manager instance is reused across
            // sessions and rate switches.
            audioRecordManager = AudioRecordManager.getInstance();
            TnLogUtil.debug(TAG, "convert 开始录制, 采样率: " + sampleRate + ", 音频编码: " + audioEncoding + ", 声道数: " + audioChannel);
            AudioRecordManager.AudioRecordConfig config = new AudioRecordManager.AudioRecordConfig(audioEncoding,
                    sampleRate, audioChannel, enableMicrophone, enableNoiseReduction);
            // The config is applied before the permission check, so a missing permission still
            // leaves the new config on the singleton manager.
            audioRecordManager.setConfig(config);

            // This check runs after the config is set but before the microphone is opened. Without
            // permission, the status is set to STOP and the service stops itself.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                TnLogUtil.eDebug(TAG, "没有录音权限");
                setRecordingStatus(RecordingStatus.STATUS_STOP);
                stopSelf();
                return;
            }

            if (enableMicrophone) {
                boolean micInitialized = audioRecordManager.initialize(this);
                if (!micInitialized) {
                    TnLogUtil.eDebug(TAG, "AudioRecord初始化失败");
                    setRecordingStatus(RecordingStatus.STATUS_STOP);
                    stopSelf();
                    return;
                }
                // STATUS_START is set before the capture thread starts, because the thread's loop
                // exits at once when isRecording() is false.
                if (micInitialized && audioRecordManager.startRecording()) {
                    setRecordingStatus(RecordingStatus.STATUS_START);
                    acquireWakeLock();
                    // 启动音频数据监听器
                    startMonitors();
                    // 启动播放监听（唯一能力：检测“其他音频播放”）
                    startPlaybackMonitor();
                    recordingThread = new Thread(this::writePcmToFile, "AudioCaptureThread");
                    recordingThread.start();
                    TnLogUtil.debug(TAG, "录制启动成功，当前状态: " + currentStatus);
                    return;
                }
            } else {
                TnLogUtil.debug(TAG, "麦克风录音已禁用");
            }

            // Reached when the microphone is disabled or the manager failed to start after a
            // successful initialise; the manager is not cleaned up here.
            TnLogUtil.eDebug(TAG, "没有可用的录音器，停止服务");
            setRecordingStatus(RecordingStatus.STATUS_STOP);
            stopSelf();
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * Restarts only an existing capture thread; with no thread it does nothing. currentStatus is
     * not changed, so the new thread's loop runs only if the status is still recording and the
     * manager is still valid.
     */
    private void resetRecording() {
        try {
            TnLogUtil.debug(TAG, "服务中的重置 resetRecording " + recordingThread);
            // Only restarts an existing capture thread. The interrupted thread is joined briefly
            // before the new one starts.
            if (recordingThread != null) {
                TnLogUtil.debug(TAG, "服务中的重置 resetRecording " + recordingThread.isAlive());
            }
            if (recordingThread != null) {
                TnLogUtil.debug(TAG, "中断录音线程");
                recordingThread.interrupt();
                try {
                    // Waits at most 500 ms; the new thread is started whether or not the old one
                    // has finished.
                    recordingThread.join(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
                recordingThread = null;
                recordingThread = new Thread(this::writePcmToFile, "AudioCaptureThread");
                recordingThread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 采样率降级切换主流程：停录音线程 -> 停录音 -> 换采样率 -> 重启 AudioRecord
     */
    private void switchSampleRateInternal(int targetSampleRate) {
        // Stops the capture thread and the recorder, then finalizes the current MP3 and
        // reinitialises the encoder at the new rate. It then restarts the recorder and a new
        // capture thread, and reports success or failure through TnRecordingLogHelper. Duplicate
        // requests and requests while not recording are dropped before anything changes.
        if (switching) {
            TnLogUtil.wDebug(TAG, "[SR-SWITCH] 已在切换中，忽略重复请求");
            return;
        }
        if (!isRecording()) {
            TnLogUtil.wDebug(TAG, "[SR-SWITCH] 当前未录音，忽略切换请求");
            return;
        }
        // Set only after both guards pass; the finally block clears it on every exit, including
        // early returns and exceptions.
        switching = true;
        int oldRate = sampleRate;
        long startTs = System.currentTimeMillis();
        TnLogUtil.debug(TAG, "[SR-SWITCH] 开始: " + oldRate + "Hz -> " + targetSampleRate + "Hz");
        // 记录切换开始事件
        Map<String, String> startLog = new HashMap<>();
        startLog.put("event", "sample_rate_switch_start");
        startLog.put("message", "采样率降级切换开始");
        startLog.put("success", "true");
        TnLogManager.getInstance().addLog(startLog);
        try {
            // 停止当前录音线程
            setRecordingStatus(RecordingStatus.STATUS_STOP);

            // The status was set to STOP just before, so the loop also ends on its own; the
            // interrupt and the 500 ms join speed that up. The field is cleared first, so other
            // paths no longer see the old thread.
            if (recordingThread != null) {
                Thread t = recordingThread;
                recordingThread = null;
                if (t.isAlive()){
                    try {
                        t.interrupt();
                        t.join(500);
                    } catch (InterruptedException ie){
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (audioRecordManager != null) {
                try {
                    audioRecordManager.cleanup();
                } catch (Exception e){
                    TnLogUtil.eDebug(TAG, "[SR-SWITCH] audioRecordManager.cleanup 异常: " + e.getMessage());
                }
            }
            // 清缓冲，旧采样率对应的 MP3 转换器先 stopConvert（finalize旧文件）
            cleanupBuffer();
            // The old encoder is stopped before the new rate is applied, so the file written so
            // far stays at the old rate.
            CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
            if (pcm.isInitialized()){
                try {
                    pcm.stopConvert();
                    TnLogUtil.debug(TAG, "[SR-SWITCH] 旧 MP3 finalize 完成: " + pcm.getCurrentFilePath());
                } catch (Exception e){
                    TnLogUtil.eDebug(TAG, "[SR-SWITCH] stopConvert 异常: " + e.getMessage());
                }
            }
            TnLogUtil.debug(TAG, "[SR-SWITCH] 旧通道已停，新通道将由 sendRecordingDataBroadcast 自动路由");
            // 切换采样率
            sampleRate = targetSampleRate;
            // 重新初始化MP3编码器
            initMp3EncoderViaSingleton();
            // audioRecordManager 为空时重新获取，并更换音频采样率参数
            if (audioRecordManager == null){
                audioRecordManager = AudioRecordManager.getInstance();
            }
            initAudioBuffer();
            AudioRecordManager.AudioRecordConfig config = new AudioRecordManager.AudioRecordConfig(audioEncoding,
                    sampleRate, audioChannel, enableMicrophone, enableNoiseReduction);
            audioRecordManager.setConfig(config);
            // From here on, every failure return leaves the status at STOP and no capture thread
            // running, so the session stays stopped until a new start.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                TnLogUtil.eDebug(TAG, "[SR-SWITCH] 无录音权限，切换中止");
                Map<String, Object> failExtra = buildSrSwitchExtra(oldRate, targetSampleRate, "permission", null, startTs);
                TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_fail", "[SR-SWITCH] 无录音权限，切换中止", failExtra);
                return;
            }
            // 初始化并启动新 AudioRecord
            if (enableMicrophone) {
                boolean micInitialized = audioRecordManager.initialize(this);
                if (!micInitialized) {
                    TnLogUtil.eDebug(TAG, "[SR-SWITCH] AudioRecord 初始化失败，切换中止");
                    Map<String, Object> failExtra = buildSrSwitchExtra(oldRate, targetSampleRate, "init", null, startTs);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_fail", "[SR-SWITCH] AudioRecord 初始化失败", failExtra);
                    return;
                }
                // The manager was initialised, so it is cleaned up before giving up.
                if (!audioRecordManager.startRecording()) {
                    TnLogUtil.eDebug(TAG, "[SR-SWITCH] AudioRecord.startRecording 失败，切换中止");
                    audioRecordManager.cleanup();
                    Map<String, Object> failExtra = buildSrSwitchExtra(oldRate, targetSampleRate, "start_recording", null, startTs);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_fail", "[SR-SWITCH] startRecording 失败", failExtra);
                    return;
                }
                // STATUS_START must precede the new thread; the thread name carries the target
                // rate, for example "AudioCaptureThread-sr16000".
                setRecordingStatus(RecordingStatus.STATUS_START);
                // 重启录音线程
                recordingThread = new Thread(this::writePcmToFile, "AudioCaptureThread-sr" + targetSampleRate);
                recordingThread.start();
                TnLogUtil.debug(TAG, "[SR-SWITCH] 完成: " + oldRate + "Hz -> " + targetSampleRate + "Hz, mp3=" + mp3FilePath);
                Map<String, Object> successExtra = buildSrSwitchExtra(oldRate, targetSampleRate, null, mp3FilePath, startTs);
                TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_success", "采样率降级切换成功", successExtra);
            } else {
                // Reached only when the microphone is disabled; it is logged as an init failure.
                TnLogUtil.eDebug(TAG, "[SR-SWITCH] AudioRecord 初始化失败，切换中止");
                Map<String, Object> failExtra = buildSrSwitchExtra(oldRate, targetSampleRate, "init", null, startTs);
                TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_fail", "[SR-SWITCH] AudioRecord 初始化失败", failExtra);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "[SR-SWITCH] 切换异常: " + e.getMessage());
            Map<String, Object> failExtra = buildSrSwitchExtra(oldRate, targetSampleRate, "exception", null, startTs);
            TnRecordingLogHelper.getInstance().enhanceOriginalLog("", "sample_rate_switch_fail", "[SR-SWITCH] 切换异常: " + e.getMessage(), failExtra);
        } finally {
            switching = false;
        }
    }

    /**
     * 构造采样率切换日志 extra map
     */
    private Map<String, Object> buildSrSwitchExtra(int oldRate, int newRate, String failStep, String mp3Path, long startTsMs) {
        // Always records old_rate and new_rate, and adds fail_step and mp3_path only when they are
        // non-null. For example, a permission failure going from 48000 to 16000 gives
        // {old_rate=48000, new_rate=16000, fail_step=permission}.
        Map<String, Object> extra = new HashMap<>();
        extra.put("old_rate", oldRate);
        extra.put("new_rate", newRate);
        if (failStep != null) {
            extra.put("fail_step", failStep);
        }
        if (mp3Path != null) {
            extra.put("mp3_path", mp3Path);
        }
        return extra;
    }

    /**
     * 清理所有录音相关资源，通常在服务需要彻底停止时调用
     */
    private void cleanupResources() {
        // Full teardown in a fixed order. STOP comes first so the capture loop ends, then the wake
        // lock, the monitors, the recorder, the buffer and the thread reference go, and the MP3
        // encoder is stopped last. Any exception aborts the remaining steps.
        try {
            TnLogUtil.debug(TAG, "清理录音资源");
            setRecordingStatus(RecordingStatus.STATUS_STOP);
            releaseWakeLock();
            // 停止音频数据监听器
            stopMonitors();
            // 停止播放监听
            stopPlaybackMonitor();
            // 释放AudioRecord相关资源
            if (audioRecordManager != null) {
                audioRecordManager.cleanup();
                TnLogUtil.debug(TAG, "AudioRecord管理器资源释放成功");
            }
            cleanupBuffer();
            // The reference is dropped without a join; stopAndNotify has already interrupted the
            // thread.
            recordingThread = null;
            stopMp3Convert();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    long lastSendBufferLogTime = 0;

    /**
     * Body of the capture thread. It reads fixed-size chunks while the status is recording, the
     * manager is valid and the thread is not interrupted. Each positive read is sent to listeners,
     * appended to the MP3 encoder and passed to the data monitor, unless Flutter has paused.
     * Exceptions inside one pass are logged and the loop continues.
     */
    private void writePcmToFile() {
        try {
            TnLogUtil.debug(TAG, "录音缓冲区，大小: " + broadcastBufferSize + "字节");
            // A non-positive sendBufferSize falls back to 6400 bytes, the same value as the
            // field's initial one.
            final int readBufferSize = broadcastBufferSize > 0 ? broadcastBufferSize : 6400;
            byte[] readBuffer = new byte[readBufferSize];
            TnLogUtil.debug(TAG, "初始化录音缓冲区，大小: " + readBufferSize + "字节");
            try {
                // Evaluated once before the loop; if false here, the loop never runs and the
                // thread ends right away.
                boolean micAvailable = (audioRecordManager != null && audioRecordManager.isValid() && enableMicrophone);

                TnLogUtil.debug(TAG, "录音循环开始，初始麦克风状态: " + (micAvailable ? "可用" : "不可用") + ", isRecording=" + isRecording());

                while (isRecording() && micAvailable && !Thread.currentThread().isInterrupted()) {
                    try {

                        int bytesRead = 0;
                        // An invalid recorder sets micAvailable to false, so the loop ends at its
                        // next condition check without reading.
                        if (!audioRecordManager.isValid()) {
                            micAvailable = false;
                            TnLogUtil.wDebug(TAG, "麦克风AudioRecord状态无效，标记需要恢复");

                        } else {
                            bytesRead = audioRecordManager.read(readBuffer, 0, readBufferSize);
                        }

                        // Zero or negative reads, which include error codes, are skipped without
                        // sending anything.
                        if (bytesRead > 0) {
                            // Flutter 端暂停期间不写入/广播
                            if (!isFlutterPaused) {
                                sendRecordingDataBroadcast(readBuffer, bytesRead);
                                writePcmToMp3ViaSingleton(readBuffer, bytesRead);
                                // 处理音频数据用于监听
                                if (audioDataMonitor != null) {
                                    audioDataMonitor.processAudioData(readBuffer, bytesRead);
                                }
                            }
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug(TAG, "读取或写入音频数据出错: " + e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                TnLogUtil.eDebug(TAG, "录音循环异常退出: " + e.getMessage());
            } finally {
                // The shared audioBuffer is cleared when any capture thread exits, including one
                // ended by a reset or a switch.
                cleanupBuffer();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one frame to listeners. It goes over the socket when BaseConfig selects it for the
     * current rate or a switch forced it, and otherwise as a broadcast. Every frame is labelled
     * 16000 Hz, and 48 kHz frames are downsampled first.
     */
    private void sendRecordingDataBroadcast(byte[] buffer, int size) {
        try {
            // The capture loop reuses its read buffer for the next read, so the frame is copied
            // before it is handed on.
            byte[] copy = new byte[size];
            System.arraycopy(buffer, 0, copy, 0, size);
            // 如果是48kHz，先重采样为16kHz再发送
            if (sampleRate == 48000) {
                copy = resamplePCM48000To16000(copy);
            }
            // 按采样率判断需要 LocalSocket 或 降级后强制标记为true -> 走 LocalSocket
            if (BaseConfig.shouldUsePcmSocket(sampleRate) || forceSocketAfterDegrade) {
                // Read into a local so the null and running checks and the send all use the same
                // server instance.
                PcmSocketServer server = pcmSocketServer;
                if (server != null && server.isRunning()) {
                    server.send(copy, copy.length, 16000);
                    return;
                }

                // A missing or stopped server is restarted for later frames, while this frame
                // falls through to the broadcast path.
                ensurePcmSocketServer();
                TnLogUtil.eDebug(TAG, "pcmSocketServer 不可用，本帧降级 broadcast");

            }
            // 降级兜底：广播（强制按 16kHz 标注）

            Intent intent = new Intent(ACTION_RECORDING_DATA);
            // Restricting the broadcast to this package keeps frames inside the app.
            intent.setPackage(getPackageName());
            intent.putExtra("buffer", copy);
            intent.putExtra("sampleRate", 16000);
            sendBroadcast(intent);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送录音数据广播失败" + e);
        }
    }

    /**
     * Keeps the first of every three 16-bit samples, treating the input as one channel. For
     * example, 6400 input bytes give 6400 / 2 / 3 = 1066 samples, so 2132 output bytes; the last 4
     * input bytes are dropped. Null or empty input returns an empty array.
     */
    private byte[] resamplePCM48000To16000(byte[] pcm48k) {
        if (pcm48k == null || pcm48k.length == 0) return new byte[0];
        int sampleCount = pcm48k.length / 2 / 3; // 2字节/采样/声道，3:1抽取
        byte[] out = new byte[sampleCount * 2];
        for (int i = 0; i < sampleCount; i++) {
            // 每3个采样取1个（48k->16k）
            int inIndex = i * 6;
            int outIndex = i * 2;
            out[outIndex] = pcm48k[inIndex];
            out[outIndex + 1] = pcm48k[inIndex + 1];
        }
        return out;
    }

    /**
     * Sends an error message and tag as a package-local broadcast; send failures are only logged.
     */
    private void sendErrorDataBroadcast(String errorMsg, String errorTag) {
        try {
            Intent intent = new Intent(ACTION_ERROR_DATA);
            intent.setPackage(getPackageName());
            intent.putExtra("errorMsg", errorMsg);
            intent.putExtra("errorTag", errorTag);
            sendBroadcast(intent);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送录音数据广播失败" + e);
        }
    }

    /**
     * Full stop under serviceLock: status STOP, interrupt the capture thread, release all
     * resources, unregister the receivers, clear the notification and stop the service.
     */
    private void stopAndNotify() {
        serviceLock.lock();

        try {
            // Returns early only when not recording and the manager exists but is no longer valid;
            // with a null manager the teardown runs again.
            if (!isRecording() && audioRecordManager != null && !audioRecordManager.isValid()) {
                TnLogUtil.debug(TAG, "服务已经在停止过程中或已停止，忽略重复调用");
                return;
            }
            TnLogUtil.debug(TAG, "正在停止服务和清理资源");
            setRecordingStatus(RecordingStatus.STATUS_STOP);
            // Interrupts without waiting; cleanupResources then drops the reference.
            if (recordingThread != null && recordingThread.isAlive()) {
                try {
                    TnLogUtil.debug(TAG, "中断录音线程");
                    recordingThread.interrupt();
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "中断录音线程出错" + e);
                }
            }
            cleanupResources();
            unregisterReceivers();
            forceClearNotification();
            stopSelf();
        } finally {
            serviceLock.unlock();
        }
    }

    /**
     * 强制清除通知，尝试所有可能的方式
     */
    private void forceClearNotification() {
        // Cancels the notification by id, then cancels all of the app's notifications. After a 50
        // ms pause it leaves the foreground with the notification removed. Each step has its own
        // catch so one failure does not skip the next.
        try {

            TnLogUtil.debug(TAG, "开始清除通知栏");
            // Falls back to a fresh system lookup when onCreate never stored the manager.
            NotificationManager nm = this.nm;
            if (nm == null) {
                nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            }
            if (nm != null) {
                try {
                    nm.cancel(NOTIFICATION_ID);
                    nm.cancelAll();
                    TnLogUtil.debug(TAG, "通知已取消");
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) {
                    }
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "取消通知异常: " + e);
                }
            }
            try {
                // STOP_FOREGROUND_REMOVE also removes the foreground notification, in addition to
                // the cancel calls above.
                stopForeground(STOP_FOREGROUND_REMOVE);
                TnLogUtil.debug(TAG, "前台服务已停止");
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "停止前台服务异常: " + e);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "清除通知栏异常: " + e);
        }
    }

    /**
     * 通过反射尝试调用可能存在的取消方法
     */
    private void tryReflectionCancel(Object manager, String methodName, Class<?>[] paramTypes, Object... args) {
        // Looks up a method declared on the runtime class itself, then falls back to public
        // methods, which include inherited ones. It makes the method accessible and invokes it
        // with the given arguments. A missing method is skipped and any other failure is logged.
        try {
            Method method;
            try {
                // 先尝试获取声明的方法
                method = manager.getClass().getDeclaredMethod(methodName, paramTypes);
            } catch (NoSuchMethodException e) {
                try {
                    // 如果找不到声明的方法，再尝试获取公共方法
                    TnLogUtil.debug(TAG, "从声明方法中未找到: " + methodName + "，尝试从公共方法中查找");
                    method = manager.getClass().getMethod(methodName, paramTypes);
                } catch (NoSuchMethodException ex) {
                    TnLogUtil.debug(TAG, "方法不存在，跳过: " + methodName);
                    return;
                }
            }

            if (method != null) {
                // 设置为可访问，以便调用非公共方法
                method.setAccessible(true);
                // 直接调用方法
                method.invoke(manager, args);
                TnLogUtil.debug(TAG, "成功调用反射方法: " + methodName);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "反射调用方法失败: " + methodName + e);
        }

    }

    /**
     * Only logs; removing the task does not stop capture here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            TnLogUtil.debug(TAG, "onTaskRemoved: 任务被移除");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * stopAndNotify already unregisters the receivers and nulls their fields, so the second
     * unregisterReceivers call finds nulls and does nothing. The destroy event is logged after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            TnLogUtil.debug(TAG, "执行停止录制和通知操作");
            stopAndNotify();
            releaseWakeLock();
            unregisterReceivers();
            super.onDestroy();
            Map<String, String> destroyLog = new HashMap<>();
            destroyLog.put("event", "recording_service_destory_success");
            destroyLog.put("success", "true");
            destroyLog.put("message", "录音服务已关闭");
            TnLogManager.getInstance().addLog(destroyLog);
        } catch (Exception e) {

        }
    }

    /**
     * Every bind returns the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    /**
     * Replaces the ongoing notification's title and content with the broadcast's extras, through
     * updateNotification.
     */
    private BroadcastReceiver notificationDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                updateNotification(title, content);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理通知栏数据广播失败" + e);
            }
        }
    };

    /**
     * Runs a full stop and service shutdown for a stop broadcast.
     */
    private BroadcastReceiver stopRecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "收到停止录制广播，准备停止服务");
                stopAndNotify();
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理通知栏数据广播失败" + e);
            }
        }
    };

    /**
     * Restarts the capture thread without reopening the recorder.
     */
    private BroadcastReceiver resetRecordReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "收到重置录音器成功广播，创建文件采集");
                // 恢复录音采集
                resetRecording();
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理通知栏数据广播失败" + e);
            }
        }
    };

    /**
     * Default interval passed to AudioDataMonitor; a start-command extra replaces it and
     * reinitialises the monitor.
     */
    private int resetRecordInterval = 5;

    /**
     * Skipped when not recording or when nm is unset. A null pending intent still builds, just
     * without a tap action. Exceptions are swallowed silently.
     */
    private void updateNotification(String title, String content) {
        try {
            if (!isRecording()) {
                TnLogUtil.debug(TAG, "服务不在录制状态，跳过通知更新");
                return;
            }
            if (nm == null) {
                return;
            }

            PendingIntent contentPendingIntent = createLaunchAppPendingIntent();
            Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentIntent(contentPendingIntent)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            Notification notification = builder.build();
            // Reusing NOTIFICATION_ID replaces the foreground notification in place instead of
            // adding a second one.
            nm.notify(NOTIFICATION_ID, notification);
            notifyCount++;
        } catch (Exception e) {
        }
    }

    /**
     * Allocates a fresh 65536-byte buffer and resets the write position, both under bufferLock.
     */
    private void initAudioBuffer() {
        synchronized (bufferLock) {
            audioBuffer = new byte[audioBufferSizeBytes];
            bufferPosition = 0;
            TnLogUtil.debug(TAG, "音频缓冲区已初始化，大小: " + audioBufferSizeBytes + " 字节");
        }
    }

    /**
     * Drops the buffer under bufferLock; called from the capture thread's exit and from the stop
     * and switch paths.
     */
    private void cleanupBuffer() {
        synchronized (bufferLock) {
            audioBuffer = null;
            bufferPosition = 0;
        }
    }

    // ==================== 音频数据监听器 ====================

    /**
     * 音频数据监听器
     */
    private AudioDataMonitor audioDataMonitor;

    private AudioPlaybackMonitor mPlaybackMonitor;


    /**
     * Takes the AudioDataMonitor singleton and initialises it with the current interval; it can
     * run more than once per service instance.
     */
    private void initializeMonitors() {
        try {
            // 初始化音频数据监听器
            audioDataMonitor = AudioDataMonitor.getInstance();
            audioDataMonitor.initialize(this, resetRecordInterval);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "初始化监听器失败: " + e.getMessage());
        }
    }

    /**
     * 启动所有监听器
     */
    private void startMonitors() {
        // Starts the data monitor if one was initialised; the success log is written even when it
        // was not.
        try {
            if (audioDataMonitor != null) {
                audioDataMonitor.startMonitoring();
            }

            TnLogUtil.debug(TAG, "音频数据监听器已启动");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动监听器失败: " + e.getMessage());
        }
    }

    /**
     * 停止所有监听器
     */
    private void stopMonitors() {
        // Stops the data monitor if present; called from cleanupResources.
        try {
            if (audioDataMonitor != null) {
                audioDataMonitor.stopMonitoring();
            }
            TnLogUtil.debug(TAG, "音频数据监听器已停止");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "停止监听器失败: " + e.getMessage());
        }
    }

    /**
     * 注册录制相关的广播接收器
     */
    private void initBroadcastReceiver() {
        // Registers six receivers for seven actions, all not exported, so only broadcasts from
        // this app reach them. The receiver fields must still be non-null, which holds until
        // unregisterReceivers runs.
        IntentFilter filter = new IntentFilter(ACTION_NOTIFICATION_DATA);
        ContextCompat.registerReceiver(this, notificationDataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter stopRecordFilter = new IntentFilter(ACTION_STOP_RECORD);
        ContextCompat.registerReceiver(this, stopRecordReceiver, stopRecordFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter resetRecordFilter = new IntentFilter(ACTION_RESET_RECORD);
        ContextCompat.registerReceiver(this, resetRecordReceiver, resetRecordFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter switchSampleRateFilter = new IntentFilter(ACTION_SWITCH_SAMPLE_RATE);
        ContextCompat.registerReceiver(this, switchSampleRateReceiver, switchSampleRateFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // 监听 Flutter 端发出的"停止并 finalize MP3"广播
        IntentFilter flutterStopFilter = new IntentFilter(ACTION_FLUTTER_STOP_RECORD);
        ContextCompat.registerReceiver(this, flutterStopReceiver, flutterStopFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter flutterPauseResumeFilter = new IntentFilter(ACTION_FLUTTER_PAUSE_RECORD);
        // One receiver handles both pause and resume and tells them apart by action.
        flutterPauseResumeFilter.addAction(ACTION_FLUTTER_RESUME_RECORD);
        ContextCompat.registerReceiver(this, flutterPauseResumeReceiver, flutterPauseResumeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Flutter 端暂停/恢复录制的广播接收器
     */
    private BroadcastReceiver flutterPauseResumeReceiver = new BroadcastReceiver() {
        // Pause sets the flag and then pauses the encoder's auto-finalize. Resume does the reverse
        // order, so the capture thread sends no frames to the encoder until resumeAutoFinalize has
        // returned. Other actions and a null intent are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (ACTION_FLUTTER_PAUSE_RECORD.equals(action)) {
                // 暂停 MP3 编码器的自动 finalize
                isFlutterPaused = true;
                CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
                pcm.pauseAutoFinalize();
                TnLogUtil.debug(TAG, "[Flutter] 实时录音已暂停");
            } else if (ACTION_FLUTTER_RESUME_RECORD.equals(action)) {
                CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
                pcm.resumeAutoFinalize();
                isFlutterPaused = false;
                TnLogUtil.debug(TAG, "[Flutter] 实时录音已恢复, MP3编码器可用=" + pcm.isInitialized());
            }
        }
    };

    /**
     * Flutter 端停止录制并 finalize MP3 的广播接收器
     * 收到后：停止录音 -> stopConvert(finalize MP3) -> stopAndNotify
     */
    private BroadcastReceiver flutterStopReceiver = new BroadcastReceiver() {
        // Stops capture, finalizes the MP3 and reports its path, then runs the full stop. Stopping
        // the thread first ensures no more frames are appended while the encoder finalizes.
        @Override
        public void onReceive(Context context, Intent intent) {
            String finalMp3Path = "";
            try {

                TnLogUtil.debug(TAG, "[Flutter] 收到停止并finalize广播");
                setRecordingStatus(RecordingStatus.STATUS_STOP);
                if (recordingThread != null) {
                    Thread t = recordingThread;
                    recordingThread = null;
                    if (t.isAlive()) {
                        try {
                            t.interrupt();
                            // Waits up to 800 ms, longer than the 500 ms used in a reset or a
                            // switch, before finalizing.
                            t.join(800);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
                if (pcm.isInitialized()) {
                    // The path is read before stopConvert, in case the encoder clears it when it
                    // stops.
                    finalMp3Path = pcm.getCurrentFilePath();
                    pcm.stopConvert();
                    TnLogUtil.debug(TAG, "[Flutter] MP3 finalize 完成: " + finalMp3Path);
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "[Flutter] finalize MP3 异常: " + e.getMessage());
            } finally {
                // 不论 finalize 成功失败都广播出去

                try {
                    // Sent whether or not finalize succeeded; the path is empty when the encoder
                    // was not initialised or failed before the path was read.
                    Intent mp3ReadyIntent = new Intent(ACTION_FLUTTER_MP3_READY);
                    mp3ReadyIntent.setPackage(getPackageName());
                    mp3ReadyIntent.putExtra("mp3FilePath", finalMp3Path);
                    sendBroadcast(mp3ReadyIntent);
                } catch (Exception ignore) {
                }

                try {
                    // Runs even if finalize failed. cleanupResources then calls stopMp3Convert,
                    // which only acts if the encoder still reports initialised.
                    stopAndNotify();
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "[Flutter] stopAndNotify 异常: " + e.getMessage());
                }
            }
        }
    };


    // 清除监听接收器
    private void unregisterReceivers() {
        // 通知栏数据更新广播
        if (notificationDataReceiver != null) {
            // Unregisters each receiver in its own try, so one failure does not block the rest.
            // Each field is nulled afterwards, which turns later calls into no-ops; the pause flag
            // is also reset.
            try {
                unregisterReceiver(notificationDataReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister notificationDataReceiver failed: " + e.getMessage());
            }
            notificationDataReceiver = null;
        }
        // 停止录音广播
        if (stopRecordReceiver != null) {
            try {
                unregisterReceiver(stopRecordReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister stopRecordReceiver failed: " + e.getMessage());
            }
            stopRecordReceiver = null;
        }
        // 重置录音器广播
        if (resetRecordReceiver != null) {
            try {
                unregisterReceiver(resetRecordReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister resetRecordReceiver failed: " + e.getMessage());
            }
            resetRecordReceiver = null;
        }
        // 采样率切换广播
        if (switchSampleRateReceiver != null) {
            try {
                unregisterReceiver(switchSampleRateReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister switchSampleRateReceiver failed: " + e.getMessage());
            }
            switchSampleRateReceiver = null;
        }
        // Flutter 停止 finalize MP3 广播
        if (flutterStopReceiver != null) {
            try {
                unregisterReceiver(flutterStopReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister flutterStopReceiver failed: " + e.getMessage());
            }
            flutterStopReceiver = null;
        }
        if (flutterPauseResumeReceiver != null) {
            try {
                unregisterReceiver(flutterPauseResumeReceiver);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "unregister flutterPauseResumeReceiver failed: " + e.getMessage());
            }
            flutterPauseResumeReceiver = null;
        }
        // 注销时重置暂停标志，避免残留状态
        isFlutterPaused = false;
    }

    /**
     * Finalizes the MP3 only when the encoder singleton reports initialised; otherwise it does
     * nothing.
     */
    public void stopMp3Convert() {
        CommonPcmTransModule pcm = CommonPcmTransModule.getInstance();
        if (pcm.isInitialized()) {
            pcm.stopConvert();
        }
    }

    /**
     * Builds the notification's tap action to open the app's launcher activity. Returns null if
     * anything throws.
     */
    private PendingIntent createLaunchAppPendingIntent() {
        try {

            Intent launchIntent = new Intent(this, AudioRecordCaptureService.class);
            // setClassName replaces the component given to the constructor, so the intent targets
            // MainActivity in this package and not the service.
            launchIntent.setClassName(getPackageName(), "com.bradarex.tingnaoai.MainActivity");

            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 and FLAG_IMMUTABLE, so each call resolves to the same pending intent,
            // which receivers cannot modify.
            return PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 通过单例模块直接初始化 mp3 转换器
     */
    private void initMp3EncoderViaSingleton() {
        // Configures the MP3 encoder singleton from the current path, rate, channels and bit rate.
        // It returns early when the singleton already reports initialised, so new settings only
        // take effect for an encoder that is not yet initialised. Errors are logged and not
        // rethrown.
        try {
            // 检查模块是否已初始化
            CommonPcmTransModule pcmModule = CommonPcmTransModule.getInstance();
            if (pcmModule.isInitialized()) {
                TnLogUtil.debug(TAG, "MP3转换器已初始化，使用现有实例，文件: " + pcmModule.getCurrentFilePath());
                return;
            }
            // 如果模块未初始化，创建JSONObject并通过模块初始化
            JSONObject props = new JSONObject();
            props.put("mp3FilePath", mp3FilePath);
            props.put("outputType", "mp3");
            props.put("sampleRate", sampleRate);
            props.put("channels", audioChannel);
            props.put("bitRate", biteRate);
            props.put("quality", 7);
            // 初始化转换模块
            pcmModule.initConvert(props);
            TnLogUtil.debug(TAG, "通过单例模块初始化MP3编码器，采样率: " + sampleRate + ", 声道: " + audioChannel);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "初始化MP3编码器异常: " + e.getMessage());
        }
    }

    /**
     * 通过单例模块追加 PCM 数据
     */
    private void writePcmToMp3ViaSingleton(byte[] src, int size) {
        // Null input or a non-positive size is ignored. Each chunk is copied before appending
        // because the caller reuses its buffer.
        try {
            if (src == null || size <= 0) return;
            byte[] copy = new byte[size];
            System.arraycopy(src, 0, copy, 0, size);
            CommonPcmTransModule.getInstance().appendPCMDataToOther(copy);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "写入MP3数据异常: " + e.getMessage());
        }
    }

    /**
     * Does nothing while a monitor is already running; otherwise it creates a fresh monitor that
     * reports into sendPlaybackStateBroadcast.
     */
    private void startPlaybackMonitor() {
        try {
            if (mPlaybackMonitor != null && mPlaybackMonitor.isMonitoring()) {
                TnLogUtil.debug(TAG, "播放监听已在运行");
                return;
            }
            mPlaybackMonitor = new AudioPlaybackMonitor();
            mPlaybackMonitor.setOnPlaybackDetectedListener(this::sendPlaybackStateBroadcast);
            mPlaybackMonitor.startMonitoring(this);
            TnLogUtil.debug(TAG, "播放监听已启动");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动播放监听失败: " + e.getMessage());
        }
    }

    /**
     * Stops the monitor and drops it, so the next startPlaybackMonitor creates a new one.
     */
    private void stopPlaybackMonitor() {
        try {
            if (mPlaybackMonitor != null) {
                mPlaybackMonitor.stopMonitoring();
                mPlaybackMonitor = null;
                TnLogUtil.debug(TAG, "播放监听已停止");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "停止播放监听失败: " + e.getMessage());
        }
    }

    /**
     * Broadcasts the playback state, with a copy of the playing-app list and a timestamp, to this
     * package. When other audio is playing, it logs the event and schedules the monitor to stop
     * after 5000 ms, so monitoring ends soon after the first detection.
     */
    private void sendPlaybackStateBroadcast(AudioPlaybackMonitor.PlaybackInfo info) {
        try {
            Intent intent = new Intent(ACTION_PLAYBACK_STATE_CHANGED);
            intent.setPackage(getPackageName());
            intent.putExtra("isPlaying", info.isPlaying);
            intent.putStringArrayListExtra("playingApps", new ArrayList<>(info.playingApps));
            intent.putExtra("timestamp", System.currentTimeMillis());
            sendBroadcast(intent);
            if (info.isPlaying) {
                Map<String, String> log = new HashMap<>();
                log.put("event", "plugin_monitor_other_play_success");
                log.put("success", "true");
                log.put("message", "检测到其他音频正在播放");
                TnLogManager.getInstance().addLog(log);
                // The Handler is bound to the Looper of the thread running this listener, and the
                // stop runs on that thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopPlaybackMonitor();
                        TnLogUtil.debug(TAG, "已停止播放监听");
                    }
                }, 5 * 1000);
            }
            TnLogUtil.debug(TAG, "已发送播放状态广播: isPlaying=" + info.isPlaying);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送播放状态广播失败: " + e);
        }
    }
}
