/*
 * Connects a uni-app page to a foreground audio capture service. JavaScript calls to start, pause,
 * resume, stop or cancel become intents sent to AudioCaptureService, and the service's results
 * come back through app-only broadcasts and a local PCM socket. Starting takes two steps:
 * startRecording stores the options, registers the receivers and asks for screen-capture consent,
 * then onActivityResult launches the service with the consent data and the stored options. The
 * shared fields isRecording, isPaused and onStartNum decide which calls are accepted. Status
 * events go out as the global event clickInternalAction, and audio frames go out as
 * onRecordingBuffer.
 */
package com.ht.uni_internalrecord;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.util.PcmStreamHealthChecker;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 音频录制Uni模块
 * 提供录屏、录音功能的接口
 */

public class AudioModule extends UniModule {
    /**
     * Used as the prefix of every log line and also given to the PCM health checker, so the
     * checker's logs carry the same tag.
     */
    private static final String TAG = "Tn_AudioModule";
    /**
     * Request code for the consent screen launched by startActivityForResult; onActivityResult
     * acts only on results with this code. checkAndRequestPermissions reuses the same value as its
     * permission request code.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 1000;
    // ====== 输出参数默认值 ======
    //16Bit（ENCODING_PCM_16BIT）
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Sent to the service as sampleRate and also passed to BaseConfig.shouldUsePcmSocket, which
     * decides whether the heartbeat is armed. No option in startRecording changes it.
     */
    private int sampleRate = 16000;// 录音采样率（录音、播放、保存的频率），单位次/秒
    /**
     * startRecording has no option for this either, so the service always receives this value.
     */
    private String outputFormat = "pcm";// 录音文件保存格式，pcm、wav
    /**
     * Overwritten only by the bufferInterval option and forwarded to the service unchanged;
     * nothing in this class interprets it.
     */
    private int bufferInterval = 100; // 等待需要接收的chunk数→满足即送的chunk数
    private int audioChannel = 1;// 音频输入通道数  单声道1/立体声2
    /**
     * If this counts bytes of 16-bit mono audio at 16000 Hz, the default 3200 covers 3200 / (16000
     * × 2) = 0.1 s of audio per buffer.
     */
    private int bufferLength = 1 * 3200;// 录音缓冲对大小，该大小会影响多久收到一次录音数据的回调。
    private int aacBitRate = 16000;// AAC音频码率，单位bit/s
    /**
     * Any integer from the showLog option is accepted and forwarded; only 0 and 1 carry the
     * meaning given here.
     */
    private int showLog = 0;// 录屏日志打印，0=关闭，1=开启
    // 使用ConcurrentHashMap，确保文件处理的线程安全
    private final Set<String> processedFiles = ConcurrentHashMap.newKeySet();
    // 录音相关字段
    private MediaProjectionManager projectionManager;// 媒体投影管理器
    /**
     * Rebuilt for every accepted capture result. It holds the projection result code and data plus
     * every recording parameter.
     */
    private Intent serviceIntent;// 录音服务意图
    /**
     * Set to true only after startForegroundService in onActivityResult, not when startRecording
     * is called. Control calls made while the consent screen is showing are therefore rejected
     * with an error event.
     */
    private boolean isRecording = false;// 是否正在录音
    /**
     * Changed by pause and resume calls and by the service's state broadcast. Stop, cancel,
     * service destruction and activity destroy each reset it to false.
     */
    private boolean isPaused = false;// 是否暂停录音
    /**
     * Persists across recordings. It changes only when an options object carries the key, so a
     * call that omits it reuses the previous value.
     */
    private boolean enableMicrophone = false; // 是否同时录制麦克风
    private boolean isTrans = false; // 是否同时输出mp3文件
    private boolean isPlaying = false; // 播放状态标志
    // 单线程执行器
    private final Executor executor = Executors.newSingleThreadExecutor();
    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Absolute path of the PCM file, named with the start time in milliseconds followed by
     * capture.pcm. It is reported in onStart and in the completion event, and emptied on activity
     * destroy and cleanup.
     */
    private String outputFilePath = "";
    /**
     * Set in startRecording so the path can be returned at once. onActivityResult resolves it
     * again, keeping only the file name.
     */
    private String mp3FilePath = ""; // MP3输出文件路径
    /**
     * Created when the receivers are registered and stopped whenever they are unregistered, so its
     * lifetime matches theirs.
     */
    private PcmSocketClient pcmSocketClient;
    // 标记广播接收器是否已注册
    private boolean isReceiversRegistered = false;
    // 保存注册广播接收器时的Context，确保注销时使用同一个Context
    private Context registeredContext = null;

    // PCM 流健康心跳
    private final PcmStreamHealthChecker pcmHealthChecker =
            new PcmStreamHealthChecker(TAG);

    // 心跳连续 2 次空白触发后上报一次 SLS 的标记，避免重复上报
    private volatile boolean internalSampleRateDegraded = false;

    /**
     * Evaluated once per module instance. On API 33 and later the third entry is READ_MEDIA_AUDIO;
     * on earlier versions it is READ_EXTERNAL_STORAGE.
     */
    private final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_AUDIO
                    : Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Stops onActivityResult from starting the service twice for one consent. It is set to 1 after
     * a start, and every public control method resets it to 0.
     */
    private int onStartNum = 0;

    /**
     * 开始录音/录屏
     */
    @UniJSMethod(uiThread = true)
    public void startRecording(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "startRecording");
            // Resetting the counter here lets the next capture result start the service even if an
            // earlier start left it at 1.
            onStartNum = 0;
            // 检查是否已经在录音
            if (isRecording) {
                // Refusals are reported only as an onError global event; the callback passed to
                // this method is not invoked.
                invokeErrorCallback("录音已在进行中");
                return;
            }
            // 生成MP3文件路径
            String fileName = "record_trans_" + System.currentTimeMillis() + ".mp3";
            // The MP3 path is fixed now, before consent, so the caller gets it in the immediate
            // recordStart reply; the name has the form record_trans_<millis>.mp3.
            File dir = Utils.getApp().getExternalFilesDir(null);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File mp3File = new File(dir, fileName);
            String outputPath = mp3File.getAbsolutePath();
            mp3FilePath = outputPath;
            // 返回启动信息
            if (callback != null) {
                // This reply is sent before the options are parsed. Later status reports in this
                // class go through global events, not this callback.
                JSONObject result = new JSONObject();
                result.put("status", "success");
                result.put("action", "recordStart");
                result.put("outputPath", outputPath);
                callback.invokeAndKeepAlive(result);
            }
            // 解析选项
            if (options != null) {
                // Each option overwrites its field only when its key is present, so values from an
                // earlier call stay in effect for later recordings.
                if (options.containsKey("enableMicrophone")) {
                    enableMicrophone = options.getBooleanValue("enableMicrophone");
                }

                if (options.containsKey("encoding")) {
                    // An encoding string other than 8bit, 16bit or float leaves audioEncoding
                    // unchanged.
                    String encoding = options.getString("encoding");
                    if ("8bit".equals(encoding)) {
                        audioEncoding = AudioFormat.ENCODING_PCM_8BIT;
                    } else if ("16bit".equals(encoding)) {
                        audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                    } else if ("float".equals(encoding)) {
                        audioEncoding = AudioFormat.ENCODING_PCM_FLOAT;
                    }
                }

                if (options.containsKey("bufferLength")) {
                    // Numeric options are stored as given, with no range check, and are forwarded
                    // to the service later in onActivityResult.
                    bufferLength = options.getIntValue("bufferLength");
                }

                if (options.containsKey("bufferInterval")) {
                    bufferInterval = options.getIntValue("bufferInterval");
                }

                if (options.containsKey("audioChannel")) {
                    audioChannel = options.getIntValue("audioChannel");
                }

                if (options.containsKey("aacBitRate")) {
                    aacBitRate = options.getIntValue("aacBitRate");
                }

                if (options.containsKey("showLog")) {
                    showLog = options.getIntValue("showLog");
                }

                if (options.containsKey("isTrans")) {
                    isTrans = options.getBooleanValue("isTrans");
                }
            }
            // The system consent intent is launched from the hosting Activity, and its answer
            // arrives in onActivityResult under REQUEST_MEDIA_PROJECTION.
            projectionManager = (MediaProjectionManager)
                    mUniSDKInstance.getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            // Receivers and the socket client are registered right after consent is launched,
            // before the service exists, so no early broadcast from it is missed. A context that
            // is not an Activity gets only an error event.
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
                // 注册广播接收器
                registerReceivers();
                // 通知开始请求录音权限
                JSONObject startData = new JSONObject();
                startData.put("message", "正在请求录音权限");
                // This onStart only signals that consent is pending. A second onStart carrying the
                // PCM file path follows once the service has been started.
                invokeCallback("onStart", "正在请求录音权限", startData);
            } else {
                invokeErrorCallback("无法获取Activity上下文");
            }
        } catch (Exception e) {
            // Exceptions are only printed; no error event reaches JavaScript.
            e.printStackTrace();
        }
    }

    /**
     * 暂停录音
     */
    @UniJSMethod(uiThread = true)
    public void pauseRecording(UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "pauseRecording: isRecording=" + isRecording + ", isPaused=" + isPaused);
            onStartNum = 0;
            // 检查是否在录音
            if (!isRecording) {
                // Pause is accepted only while recording and not already paused, and each refusal
                // becomes an onError event.
                invokeErrorCallback("当前未在录音");
                return;
            }

            // 检查是否已经暂停
            if (isPaused) {
                invokeErrorCallback("录音已经处于暂停状态");
                return;
            }

            // 通过前台服务控制暂停
            Intent pauseIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
            // The action string must match an action the service handles; startService delivers it
            // to the running foreground service.
            pauseIntent.setAction("com.ht.ACTION_PAUSE");
            mUniSDKInstance.getContext().startService(pauseIntent);

            // 更新状态
            isPaused = true;
            pcmHealthChecker.pauseHeartbeat();  // 暂停期间不检测
            // The local flag is set without waiting for the service, so onPause reports the
            // requested state. The service's own state broadcast may later overwrite isPaused.
            JSONObject state = getRecordingState();
            invokeCallback("onPause", "录音已暂停", state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 恢复录音
     */
    @UniJSMethod(uiThread = true)
    public void resumeRecording(UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "resumeRecording: isRecording=" + isRecording + ", isPaused=" + isPaused);
            onStartNum = 0;
            // 检查是否在录音
            if (!isRecording) {
                invokeErrorCallback("当前未在录音");
                return;
            }

            // 检查是否已经处于暂停状态
            if (!isPaused) {
                // Resume mirrors pause: it needs an active recording that is currently paused.
                invokeErrorCallback("录音未处于暂停状态");
                return;
            }

            // 通过前台服务控制恢复
            Intent resumeIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
            resumeIntent.setAction("com.ht.ACTION_RESUME");
            mUniSDKInstance.getContext().startService(resumeIntent);

            // 更新状态
            isPaused = false;
            pcmHealthChecker.resumeHeartbeat();  // 从暂停恢复，重新启动心跳检测
            // The state is read after isPaused is cleared, so the onResume payload shows
            // isRecording true and isPaused false.
            JSONObject resumeData = getRecordingState();
            invokeCallback("onResume", "录音已恢复", resumeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止录音
     */
    @UniJSMethod(uiThread = true)
    public void stopRecording(UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "stopRecording: isRecording=" + isRecording + ", isPaused=" + isPaused);
            onStartNum = 0;
            // 检查是否在录音
            if (!isRecording) {
                invokeErrorCallback("当前未在录音");
                return;
            }

            // 临时注册一个接收器来处理停止录音的结果
            BroadcastReceiver stopReceiver = new BroadcastReceiver() {
                // A new receiver is registered for each stop call and removes itself on its first
                // broadcast, so each stop gets at most one onEnd from this receiver.
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 无论成功或失败，都要确保在仅一次事件后注销此临时接收器，防止内存泄漏
                    if (context != null) {
                        try {
                            context.unregisterReceiver(this);
                            TnLogUtil.debug(TAG, "临时停止录音接收器注销成功");
                        } catch (IllegalArgumentException e) {
                            // 接收器可能已经被注销，忽略异常
                            TnLogUtil.debug(TAG, "临时停止录音接收器未注册或已注销: " + e.getMessage());
                        } catch (Exception e) {
                            TnLogUtil.eDebug(TAG, "注销临时停止录音接收器失败: " + e.getMessage());
                        }
                    }

                    intent.getBooleanExtra("success", false);
                    // The message and file path come from the service's completion broadcast. The
                    // path is sent under the key path, while onStart uses filePath.
                    String message = intent.getStringExtra("message");
                    String filePath = intent.getStringExtra("filePath");
                    JSONObject stopData = new JSONObject();
                    stopData.put("path", filePath);
                    // 发送最终的结束通知
                    invokeCallback("onEnd", message, stopData);
                }
            };

            // 注册接收器
            Context context = mUniSDKInstance.getContext();
            if (context != null) {
                try {
                    // The completion receiver is registered before the stop intent is sent, so a
                    // fast reply cannot arrive unheard. If registration fails, the stop still goes
                    // ahead, only without this onEnd.
                    registerAppReceiver(context, stopReceiver, new IntentFilter("com.ht.action.STOP_RECORDING_COMPLETED"));
                    TnLogUtil.debug(TAG, "临时停止录音接收器注册成功");
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "注册临时停止录音接收器失败: " + e.getMessage());
                }
            } else {
                TnLogUtil.eDebug(TAG, "Context为null，无法注册临时停止录音接收器");
            }

            // 通过前台服务控制停止
            Intent stopIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
            stopIntent.setAction("com.ht.ACTION_STOP");
            mUniSDKInstance.getContext().startService(stopIntent);
            // 更新状态
            isRecording = false;
            // The flags are cleared right after stop is sent, without waiting for completion, so a
            // new startRecording is accepted before the service reports back.
            isPaused = false;
            // Starvation checks end here because no more frames are expected.
            pcmHealthChecker.cancelHeartbeat();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same sequence as the overload without options; the options argument is not read.
     */
    @UniJSMethod(uiThread = true)
    public void stopRecording(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "stopRecording(options): isRecording=" + isRecording + ", isPaused=" + isPaused);
            onStartNum = 0;
            // 检查是否在录音
            if (!isRecording) {
                invokeErrorCallback("当前未在录音");
                return;
            }

            // 临时注册一个接收器来处理停止录音的结果
            BroadcastReceiver stopReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 无论成功或失败，都要确保在仅一次事件后注销此临时接收器，防止内存泄漏
                    if (context != null) {
                        try {
                            context.unregisterReceiver(this);
                            TnLogUtil.debug(TAG, "临时停止录音接收器注销成功");
                        } catch (IllegalArgumentException e) {
                            // 接收器可能已经被注销，忽略异常
                            TnLogUtil.debug(TAG, "临时停止录音接收器未注册或已注销: " + e.getMessage());
                        } catch (Exception e) {
                            TnLogUtil.eDebug(TAG, "注销临时停止录音接收器失败: " + e.getMessage());
                        }
                    }

                    intent.getBooleanExtra("success", false);
                    String message = intent.getStringExtra("message");
                    String filePath = intent.getStringExtra("filePath");
                    JSONObject stopData = new JSONObject();
                    // The payload uses the key path, as in the other overload, so JavaScript
                    // handles both stop calls the same way.
                    stopData.put("path", filePath);
                    // 发送最终的结束通知
                    invokeCallback("onEnd", message, stopData);
                }
            };

            // 注册接收器
            Context context = mUniSDKInstance.getContext();
            if (context != null) {
                try {
                    registerAppReceiver(context, stopReceiver, new IntentFilter("com.ht.action.STOP_RECORDING_COMPLETED"));
                    TnLogUtil.debug(TAG, "临时停止录音接收器注册成功");
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "注册临时停止录音接收器失败: " + e.getMessage());
                }
            } else {
                TnLogUtil.eDebug(TAG, "Context为null，无法注册临时停止录音接收器");
            }

            // 通过前台服务控制停止
            Intent stopIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
            stopIntent.setAction("com.ht.ACTION_STOP");
            mUniSDKInstance.getContext().startService(stopIntent);
            // 更新状态
            isRecording = false;
            isPaused = false;
            pcmHealthChecker.cancelHeartbeat();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册仅接收本应用广播的接收器
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits each receiver to broadcasts sent from this app, and
        // ContextCompat applies the flag across API levels.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @UniJSMethod(uiThread = true)
    public void cancelRecording(UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "cancelRecording: isRecording=" + isRecording + ", isPaused=" + isPaused);
            onStartNum = 0;
            // 检查是否在录音
            if (!isRecording) {
                invokeErrorCallback("当前未在录音");
                return;
            }
            Intent stopIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
            stopIntent.setAction("com.ht.ACTION_STOP");
            // The stop action carries cancelRecording=true so the service can tell a cancel from a
            // stop. No completion receiver is registered, so a cancel gets no stop-result onEnd.
            stopIntent.putExtra("cancelRecording", true);

            mUniSDKInstance.getContext().startService(stopIntent);

            // 更新状态
            isRecording = false;
            isPaused = false;
            pcmHealthChecker.cancelHeartbeat();

            // onCancel is sent right after the intent, without waiting for the service.
            invokeCallback("onCancel", "录音已取消");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 通知内录服务
     */
    @UniJSMethod(uiThread = true)
    public void notifyInternalService(JSONObject options, UniJSCallback callback) {
        try {
            // Broadcasts fixed title and content text for the recording notification; the options
            // argument is not read.
            Intent intent = new Intent("com.ht.action.ACTION_NOTIFICATION_DATA_INTERNAL");
            intent.putExtra("title", "正在手机内录");
            intent.putExtra("content", "正在内录中，请勿关闭App运行");
            mUniSDKInstance.getContext().sendBroadcast(intent);

            if (callback != null) {
                JSONObject result = new JSONObject();
                // The reply, with action onLog, only confirms that the broadcast was sent.
                result.put("action", "onLog");
                result.put("tag", "notifyInternalService");
                result.put("message", "收到通知更新");
                callback.invokeAndKeepAlive(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with any other request code are handled only by the superclass call above.
        if (requestCode == REQUEST_MEDIA_PROJECTION) {
            try {
                // A refusal undoes what startRecording set up: the receivers and socket client are
                // removed and an onError event is emitted.
                if (resultCode != Activity.RESULT_OK) {
                    isRecording = false;
                    pcmHealthChecker.cancelHeartbeat();
                    // 注销已注册的广播接收器
                    unregisterReceivers();
                    // 获取录音权限异常通知
                    invokeErrorCallback("用户拒绝了录屏权限");
                    return;
                }
                // The next check drops a repeated result. With onStartNum already at 1 from this
                // start, a second delivery returns before another service is started.
                TnLogUtil.wDebug(TAG, "onActivityResult 准备开启录制: isRecording=" + isRecording + ", onStartNum=" + onStartNum);
                // 防止重复开启录音
                if (isRecording || onStartNum > 0) return;
                TnLogUtil.wDebug(TAG, "onActivityResult 准备开启录制: " + onStartNum);
                // The consent result code and data go to the service, which needs both to obtain
                // the media projection from MediaProjectionManager.
                serviceIntent = new Intent(mUniSDKInstance.getContext(), AudioCaptureService.class);
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);
                // 添加是否同时录制麦克风权限
                serviceIntent.putExtra("enableMicrophone", enableMicrophone);

                // 确保目录存在
                File outputDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
                // The directory is created if it is missing, so the service can create the file
                // there.
                if (outputDir != null && !outputDir.exists()) {
                    outputDir.mkdirs();
                }
                // 使用绝对路径而不是Uri路径
                File pcmFile = new File(outputDir, System.currentTimeMillis() + "capture.pcm");
                // For example, a start at millisecond 1000 produces the file name 1000capture.pcm
                // in the app's external files directory.
                outputFilePath = pcmFile.getAbsolutePath();


                // 将录制参数传递给服务
                serviceIntent.putExtra("audioEncoding", audioEncoding);
                serviceIntent.putExtra("sampleRate", sampleRate);
                serviceIntent.putExtra("outputFormat", outputFormat);
                serviceIntent.putExtra("outputFilePath", outputFilePath);
                serviceIntent.putExtra("bufferLength", bufferLength);
                serviceIntent.putExtra("bufferInterval", bufferInterval);
                serviceIntent.putExtra("audioChannel", audioChannel);
                serviceIntent.putExtra("showLog", showLog);
                serviceIntent.putExtra("isTrans", isTrans);
                // 生成MP3文件路径
                String mp3FileName = new File(mp3FilePath).getName();
                // Only the file name from startRecording is reused. The directory is looked up
                // again through the app context before the path is passed to the service.
                File mp3Dir = Utils.getApp().getExternalFilesDir(null);
                if (!mp3Dir.exists()) {
                    mp3Dir.mkdirs();
                }
                File mp3File = new File(mp3Dir, mp3FileName);
                mp3FilePath = mp3File.getAbsolutePath();
                serviceIntent.putExtra("mp3FilePath", mp3FilePath);
                // startForegroundService requires the service to call startForeground shortly
                // after it starts; otherwise the system reports an error for the app.
                mUniSDKInstance.getContext().startForegroundService(serviceIntent);
                // 更新状态
                isRecording = true;
                isPaused = false;
                // Together with isRecording, this blocks any repeated result until a public
                // control call resets the counter.
                onStartNum = 1;
                // Clearing the flag lets each new recording report starvation once.
                internalSampleRateDegraded = false;
                // PCM 流健康心跳（仅在 Socket 模式下启用）
                if (BaseConfig.shouldUsePcmSocket(sampleRate)) {
                    // The callback receives the idle time in milliseconds and the count of
                    // consecutive idle checks. It logs every call but adds a log entry only on the
                    // first call in this recording with a count of at least 2; counts 1, 2 and 3
                    // give a single entry, at 2.
                    pcmHealthChecker.armHeartbeat(5000L, 5000L, 2, (idleMs, idleCount) -> {
                        TnLogUtil.eDebug(TAG,
                                "【PCM 流饥饿】内录 " + idleMs + "ms 无帧，连续 " + idleCount
                                        + " 次，isRecording=" + isRecording + "，isPaused=" + isPaused);
                        // 连续 2 次空白才触发一次 SLS，标记已降级避免重复上报
                        if (idleCount >= 2 && !internalSampleRateDegraded) {
                            internalSampleRateDegraded = true;
                            TnLogUtil.wDebug(TAG, "【PCM 流饥饿】内录连续 " + idleCount
                                    + " 次饥饿，上报 SLS（内录降级需 MediaProjection 重申请，暂不自动切换）");
                            // The entry records the pause state at report time, and the user id is
                            // added only if reading it succeeds.
                            java.util.Map<String, Object> plog = new java.util.HashMap<>();
                            plog.put("event", "pcm_starvation_degrade_trigger");
                            plog.put("message", "内录 PCM 饥饿达上限，等待人工降级处理");
                            plog.put("scene", "internal_record");
                            plog.put("is_paused", isPaused);
                            try {
                                plog.put("user_uid", SPUtils.getInstance().getString("uuid", ""));
                            } catch (Exception ignore) {}
                            TnLogManager.getInstance().addLog(plog);
                        }
                    });
                }
                // 通知开始录音
                JSONObject startData = getRecordingState();
                // 初始化路径到结果json
                startData.put("filePath", outputFilePath);
                // This second onStart carries isRecording true, isPaused false and filePath set to
                // the PCM path.
                invokeCallback("onStart", "录音已开始", startData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }




    /**
     * 权限请求
     */
    @UniJSMethod(uiThread = true)
    public void handleRecordPermission(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "处理内录权限请求");
            // 确保Context不为null
            if (mUniSDKInstance.getContext() == null) {
                // A null context is reported through the callback with status error, not through a
                // global event.
                if (callback != null) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("status", "error");
                    errorResult.put("action", "recordPermission");
                    errorResult.put("message", "Context为空");
                    callback.invokeAndKeepAlive(errorResult);
                }
                return;
            }
            List<String> neededPermissions = new ArrayList<>();
            // 检查每个权限
            for (String permission : REQUIRED_PERMISSIONS) {
                // Only permissions not yet granted are collected, so the request asks just for the
                // missing ones.
                int permissionStatus = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission);
                if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(permission);
                }
            }
            TnLogUtil.debug(TAG, "handleRecordPermission: neededPermissions=" + neededPermissions.size());

            // 如果需要请求权限，并且Context是Activity
            if (!neededPermissions.isEmpty() && mUniSDKInstance.getContext() instanceof Activity) {
                // 将权限列表转换为数组
                String[] permissionArray = neededPermissions.toArray(new String[0]);

                // 请求权限
                PermissionUtils.permissionGroup(permissionArray).callback(new PermissionUtils.SimpleCallback() {
                    // onGranted and onDenied each answer through the kept-alive callback with the
                    // action recordPermission.
                    @Override
                    public void onGranted() {
                        if (callback != null) {
                            JSONObject result = new JSONObject();
                            result.put("status", "success");
                            result.put("action", "recordPermission");
                            result.put("message", "权限请求成功");
                            callback.invokeAndKeepAlive(result);
                        }
                    }

                    @Override
                    public void onDenied() {
                        if (callback != null) {
                            JSONObject errorResult = new JSONObject();
                            errorResult.put("status", "error");
                            errorResult.put("action", "recordPermission");
                            errorResult.put("message", "权限请求异常: 用户拒绝");
                            callback.invokeAndKeepAlive(errorResult);
                        }
                    }
                }).request();
            } else {
                // 权限已经授予，通知回调
                if (callback != null) {
                    // This branch also runs when permissions are missing but the context is not an
                    // Activity; it replies success in both cases.
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    result.put("action", "recordPermission");
                    result.put("message", "权限请求成功");
                    callback.invokeAndKeepAlive(result);
                }
            }
        } catch (Exception e) {
            // Errors are logged and also returned through the callback together with the exception
            // message.
            TnLogUtil.eDebug(TAG, "处理录音权限请求异常: " + e.getMessage());
            e.printStackTrace();

            if (callback != null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("status", "error");
                errorResult.put("action", "recordPermission");
                errorResult.put("message", "权限请求异常: " + e.getMessage());
                callback.invokeAndKeepAlive(errorResult);
            }
        }
    }

    /**
     * 检查并请求所需权限
     */
    private boolean checkAndRequestPermissions() {
        try {
            // 检查所有必需权限
            if (mUniSDKInstance.getContext() == null) return false;

            // Returns true when every permission is granted or the context is not an Activity.
            // Returns false when the context is null or a request has just been launched.
            List<String> neededPermissions = new ArrayList<>();
            for (String permission : REQUIRED_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    neededPermissions.add(permission);
                }
            }

            TnLogUtil.debug(TAG, "checkAndRequestPermissions: neededPermissions=" + neededPermissions.size());

            // 如果需要请求权限，并且Context是Activity
            if (!neededPermissions.isEmpty() && mUniSDKInstance.getContext() instanceof Activity) {
                // 将权限列表转换为数组
                String[] permissionArray = neededPermissions.toArray(new String[0]);

                // 请求权限
                ActivityCompat.requestPermissions(
                        (Activity) mUniSDKInstance.getContext(),
                        permissionArray,
                        REQUEST_MEDIA_PROJECTION
                );
                // False here means the answer arrives later through the Activity's permission
                // result, under the code REQUEST_MEDIA_PROJECTION.
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // An exception returns true, so a caller goes on as if the permissions were granted.
            return true;
        }
    }

    // 监听录音完成的广播
    private final BroadcastReceiver recordingCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // Files are deduplicated by the pcmFilePath extra; a null, empty or repeated path
                // produces no event.
                String pcmPath = intent.getStringExtra("pcmFilePath");
                // 避免重复处理同一个文件
                if (pcmPath != null && !pcmPath.isEmpty() && !processedFiles.contains(pcmPath)) {
                    // The set grows by one path per completed recording and is emptied only by
                    // onActivityDestroy and cleanupAllResources.
                    processedFiles.add(pcmPath);
                    // 返回结束信息
                    JSONObject endData = new JSONObject();
                    // The event reports this module's outputFilePath, not the pcmFilePath extra
                    // that was used for deduplication.
                    endData.put("filePath", outputFilePath);
                    endData.put("type", "onEnd");
                    invokeCallback("onEnd", "录音已结束", endData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 监听录音服务销毁的广播
    private final BroadcastReceiver serviceDestroyedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Service destruction resets all recording state so a new start is accepted. The onEnd
            // sent here carries no data, unlike the completion events.
            isRecording = false;
            pcmHealthChecker.cancelHeartbeat();
            isPaused = false;
            // 发送服务销毁通知
            invokeCallback("onEnd", "录音服务已结束");
        }
    };

    // 监听录音状态变更的广播
    private final BroadcastReceiver recordingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // 更新状态
                if (intent.hasExtra("isPaused")) {
                    // isPaused changes only when the broadcast carries the extra; otherwise the
                    // current value is reported.
                    isPaused = intent.getBooleanExtra("isPaused", false);
                }

                // 发送状态变更回调
                JSONObject recordingState = getRecordingState();
                // Paused takes priority over recording, and when neither flag is set no event is
                // sent.
                if (isPaused) {
                    invokeCallback("onPause", "录音已暂停", recordingState);
                } else if (isRecording) {
                    invokeCallback("onRecording", "录音进行中", recordingState);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shared by the broadcast path and the socket path, so progress logging is limited to one
     * entry per 50 seconds across both. Because it starts at 0, the first frame always logs.
     */
    private long lastSendBufferTime = 0;

    // 监听录音数据的广播
    private final BroadcastReceiver recordingDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.hasExtra("buffer")) {
                    // Frames that arrive by broadcast are forwarded the same way as socket frames,
                    // but they do not feed the health checker.
                    byte[] buffer = intent.getByteArrayExtra("buffer");
                    if (buffer != null) {
                        // 使用全局事件名发送数据（UNIapp插件通道）
                        JSONObject bufferData = new JSONObject();
                        bufferData.put("buffer", buffer);
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put("success", true);
                        resultMap.put("message", "录音数据");
                        resultMap.put("data", bufferData);
                        mUniSDKInstance.fireGlobalEventCallback("onRecordingBuffer", resultMap);

                        // 每隔50s发送一次日志
                        if (System.currentTimeMillis() - lastSendBufferTime > 50000) {
                            // 发送内录数据
                            String uuid = SPUtils.getInstance().getString("uuid", "");
                            // For example, with the last entry at 0 s, a frame at 30 s adds
                            // nothing and a frame at 51 s adds an entry, since 51000 ms exceeds
                            // 50000.
                            Map<String, Object> bufferLogData = new HashMap<>();
                            bufferLogData.put("event", "plugin_internal_progress");
                            bufferLogData.put("message", "手机内录进度统计");
                            bufferLogData.put("success", "true");
                            bufferLogData.put("progress_time", System.currentTimeMillis());
                            if (!TextUtils.isEmpty(uuid)) {
                                bufferLogData.put("user_uid", uuid);
                            }
                            // 上报日志
                            TnLogManager.getInstance().addLog(bufferLogData);
                            lastSendBufferTime = System.currentTimeMillis();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 获取当前录音状态
    private JSONObject getRecordingState() {
        // A new object is built on each call, so callers can add keys such as filePath without
        // touching shared state.
        JSONObject state = new JSONObject();
        state.put("isRecording", isRecording);
        state.put("isPaused", isPaused);
        return state;
    }

    /**
     * 注册广播接收器
     */
    private void registerReceivers() {
        try {
            Context context = mUniSDKInstance.getContext();

            // 检查是否已经注册，避免重复注册
            if (isReceiversRegistered && registeredContext == context) {
                // A repeat call with the same context is skipped, so no receiver is registered
                // twice on it.
                TnLogUtil.debug(TAG, "广播接收器已注册，跳过重复注册");
                return;
            }

            // 如果之前已经注册但context发生变化，先注销旧的
            if (isReceiversRegistered) {
                // Unregistering for a changed context also stops the old socket client, because
                // safeUnregisterReceivers ends by stopping it.
                TnLogUtil.debug(TAG, "检测到context变化，先注销旧的广播接收器");
                safeUnregisterReceivers();
            }

            // 注册接收器
            if (context != null) {
                IntentFilter completedFilter = new IntentFilter("com.ht.action.RECORDING_COMPLETED");
                registerAppReceiver(context, recordingCompletedReceiver, completedFilter);

                IntentFilter destroyedFilter = new IntentFilter("com.ht.SERVICE_DESTROYED");
                registerAppReceiver(context, serviceDestroyedReceiver, destroyedFilter);

                IntentFilter stateChangedFilter = new IntentFilter("com.ht.action.RECORDING_STATE_CHANGED");
                registerAppReceiver(context, recordingStateReceiver, stateChangedFilter);

                // The socket client starts alongside the broadcast receivers, so frames can arrive
                // both through the socket and through the data broadcast.
                startPcmSocketClient(context);

                IntentFilter dataAvailableFilter = new IntentFilter("com.ht.action.RECORDING_DATA_AVAILABLE");
                registerAppReceiver(context, recordingDataReceiver, dataAvailableFilter);


                // 记录注册状态和context
                isReceiversRegistered = true;
                // The context is kept because Android requires receivers to be unregistered on the
                // same Context they were registered on.
                registeredContext = context;
                TnLogUtil.debug(TAG, "广播接收器注册成功（双通道：socket + broadcast）");
            } else {
                TnLogUtil.eDebug(TAG, "Context为null，无法注册广播接收器");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注册广播接收器失败: " + e.getMessage());
            // 重置状态
            isReceiversRegistered = false;
            // On failure both flags are cleared, so the next call tries a full registration again.
            registeredContext = null;
            e.printStackTrace();
        }
    }

    /**
     * 注销广播接收器
     */
    private void unregisterReceivers() {
        // Every teardown path in this class ends in safeUnregisterReceivers.
        safeUnregisterReceivers();
    }

    /**
     * 安全注销所有广播接收器
     */
    private void safeUnregisterReceivers() {
        // 检查是否已注册
        if (!isReceiversRegistered) {
            // With nothing registered, the method returns before its try block, so the finally
            // step that stops the socket client is skipped.
            TnLogUtil.debug(TAG, "广播接收器未注册，跳过注销");
            return;
        }

        try {
            // 优先使用之前注册时的context，如果没有则尝试获取当前context
            Context contextToUse = registeredContext != null ? registeredContext : mUniSDKInstance.getContext();

            if (contextToUse != null) {
                // 使用try-catch分别处理每个接收器的注销，避免一个失败影响其他
                try {
                    // Each receiver is removed in its own try, so one that is not registered does
                    // not stop the others from being removed.
                    contextToUse.unregisterReceiver(recordingCompletedReceiver);
                    TnLogUtil.debug(TAG, "recordingCompletedReceiver注销成功");
                } catch (IllegalArgumentException e) {
                    TnLogUtil.debug(TAG, "recordingCompletedReceiver未注册或已注销: " + e.getMessage());
                }

                try {
                    contextToUse.unregisterReceiver(serviceDestroyedReceiver);
                    TnLogUtil.debug(TAG, "serviceDestroyedReceiver注销成功");
                } catch (IllegalArgumentException e) {
                    TnLogUtil.debug(TAG, "serviceDestroyedReceiver未注册或已注销: " + e.getMessage());
                }

                try {
                    contextToUse.unregisterReceiver(recordingStateReceiver);
                    TnLogUtil.debug(TAG, "recordingStateReceiver注销成功");
                } catch (IllegalArgumentException e) {
                    TnLogUtil.debug(TAG, "recordingStateReceiver未注册或已注销: " + e.getMessage());
                }

                try {
                    contextToUse.unregisterReceiver(recordingDataReceiver);
                    TnLogUtil.debug(TAG, "recordingDataReceiver注销成功");
                } catch (IllegalArgumentException e) {
                    TnLogUtil.debug(TAG, "recordingDataReceiver未注册或已注销: " + e.getMessage());
                }

            } else {
                TnLogUtil.wDebug(TAG, "Context为null，无法正常注销广播接收器");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注销广播接收器失败: " + e.getMessage());
        } finally {
            // 无论成功还是失败，都要重置状态
            stopPcmSocketClient();
            // The flags are reset in finally even if unregistering threw, so a later
            // registerReceivers starts from scratch.
            isReceiversRegistered = false;
            registeredContext = null;
            TnLogUtil.debug(TAG, "广播接收器状态已重置");
        }
    }

    private void startPcmSocketClient(Context context) {
        try {
            // Any previous client is stopped first, so only one client feeds frames at a time.
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
            }
            String socketName = PcmSocketServer.buildSocketName(context);
            // The sample-rate argument is ignored, and the whole array is forwarded as the frame.
            pcmSocketClient = new PcmSocketClient(socketName, (data, sampleRate) -> onPcmFrameReceived(data));
            // A failure to start is only logged; the broadcast receivers stay registered.
            pcmSocketClient.start();
            TnLogUtil.debug(TAG, "PcmSocketClient 已启动 socket=" + socketName);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 启动失败: " + e.getMessage());
        }
    }

    private void stopPcmSocketClient() {
        try {
            // With no client this does nothing; the field is set to null so the next start creates
            // a new client.
            if (pcmSocketClient != null) {
                pcmSocketClient.stop();
                pcmSocketClient = null;
                TnLogUtil.debug(TAG, "PcmSocketClient 已停止");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "PcmSocketClient 停止异常: " + e.getMessage());
        }
    }

    private void onPcmFrameReceived(byte[] data) {
        // Null frames are dropped before the heartbeat is fed, so they do not count as activity.
        if (data == null) return;
        // PCM 流健康心跳喂一次
        pcmHealthChecker.notifyFrame();
        // The heartbeat is fed before this try block, so a frame whose forwarding fails still
        // counts as received.
        try {
            com.alibaba.fastjson.JSONObject bufferData = new com.alibaba.fastjson.JSONObject();
            bufferData.put("buffer", data);
            java.util.Map<String, Object> resultMap = new java.util.HashMap<>();
            resultMap.put("success", true);
            resultMap.put("message", "录音数据");
            resultMap.put("data", bufferData);
            // The instance is checked here because this method is reached from the socket client
            // callback rather than from a JavaScript call.
            if (mUniSDKInstance != null) {
                mUniSDKInstance.fireGlobalEventCallback("onRecordingBuffer", resultMap);
            }

            // 每隔 50s 发送一次日志（与广播通道相同的上报逻辑）
            if (System.currentTimeMillis() - lastSendBufferTime > 50000) {
                String uuid = SPUtils.getInstance().getString("uuid", "");
                java.util.Map<String, Object> bufferLogData = new java.util.HashMap<>();
                bufferLogData.put("event", "plugin_internal_progress");
                bufferLogData.put("message", "手机内录进度统计");
                bufferLogData.put("success", "true");
                bufferLogData.put("progress_time", System.currentTimeMillis());
                if (!TextUtils.isEmpty(uuid)) {
                    bufferLogData.put("user_uid", uuid);
                }
                TnLogManager.getInstance().addLog(bufferLogData);
                lastSendBufferTime = System.currentTimeMillis();
            }
        } catch (Throwable t) {
            // Throwable is caught, so no error escapes into the socket client's callback.
            TnLogUtil.eDebug(TAG, "onPcmFrameReceived 处理异常: " + t.getMessage());
        }
    }

    /**
     * 回调方法
     */
    private void invokeCallback(String action, String message) {
        invokeCallback(action, message, null);
    }

    /**
     * 回调方法
     */
    private void invokeCallback(String action, String message, JSONObject data) {
        try {
            Map<String, Object> resultMap = new HashMap<>();
            // success is false only for onError; every other action, including onCancel and onEnd,
            // reports true.
            if (TextUtils.equals("onError", action)) {
                resultMap.put("success", false);
            } else {
                resultMap.put("success", true);
            }
            resultMap.put("type", action);
            resultMap.put("message", message);
            resultMap.put("data", data);
            // Every status event goes out as the single global event clickInternalAction, and
            // JavaScript tells events apart by the type key; data may be null.
            mUniSDKInstance.fireGlobalEventCallback("clickInternalAction", resultMap);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 错误回调
     */
    private void invokeErrorCallback(String message) {
        invokeCallback("onError", message); // 调用 invokeCallback 方法
    }

    @Override
    public void onActivityPause() {
        // Recording is not paused or stopped when the Activity pauses.
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        try {
            TnLogUtil.debug(TAG, "ActivityDestroy - 开始清理资源");
            // Receivers and the socket client are removed before the service is stopped, so the
            // service's stop broadcasts no longer reach this module.
            safeUnregisterReceivers();
            // 安全停止录音服务
            if (isRecording) {
                Context context = mUniSDKInstance.getContext();
                if (context != null) {
                    // A stop is sent only while recording, and no completion receiver is
                    // registered, so no onEnd follows.
                    Intent stopIntent = new Intent(context, AudioCaptureService.class);
                    stopIntent.setAction("com.ht.ACTION_STOP");
                    context.startService(stopIntent);
                }
                isRecording = false;
                pcmHealthChecker.cancelHeartbeat();
                isPaused = false;
            }

            // 清理状态
            processedFiles.clear();
            // Emptying processedFiles lets a later recording report a path that was already seen.
            outputFilePath = "";
            TnLogUtil.debug(TAG, "ActivityDestroy - 资源清理完成");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "ActivityDestroy - 资源清理失败: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * 完全清理所有资源
     */
    public void cleanupAllResources() {
        // Resets the flags and unregisters the receivers without sending a stop action to the
        // service or cancelling the heartbeat. It is public but has no UniJSMethod annotation, so
        // only Java code can call it.
        try {
            TnLogUtil.debug(TAG, "执行完全资源清理");

            // 重置所有状态
            isRecording = false;
            isPaused = false;

            // 注销广播接收器
            safeUnregisterReceivers();

            // 清理所有状态
            processedFiles.clear();
            outputFilePath = "";

            TnLogUtil.debug(TAG, "完全资源清理完成");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "完全资源清理失败: " + e.getMessage());
        }
    }

}
