/*
 * Bridges PCM audio from a uni-app plugin to one MP3 encoding task at a time, which
 * CommPcmTransManager runs. initConvert opens the task, registers a stop broadcast receiver and
 * broadcasts the output path. appendPCMDataToOther feeds chunks under the task id, and stopConvert
 * finishes the task and resets all state through cleanupResources. A non-null currentTaskId marks
 * an active task; while it is null, chunks are dropped and only initConvert can start a new task.
 * A 15-second main-thread watchdog is rearmed by each chunk and suspended by pauseAutoFinalize; it
 * stops the task once data stops arriving.
 */
package com.bradarex.tingnaoai.common_sdk.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide singleton, so the task fields below are shared by every caller, including the
 * broadcast receiver and the watchdog runnable.
 */
public class CommonPcmTransModule {

    private static final String TAG = "Tn_CommonPcmTransModule ";

    /**
     * Created lazily by getInstance; the constructor is private, so this is the only instance.
     */
    private static CommonPcmTransModule instance;

    /**
     * Non-null exactly while a transformer is open; it is set before createTransformer so that
     * cleanupResources can cancel a half-created task on failure.
     */
    private String currentTaskId = null;
    private String currentFilePath = null;
    /**
     * Holds the same path string the task was opened with, not a bare file name.
     */
    private String currentFileName = null;
    private int currentSampleRate = 0;

    // 上次写入日志的时间戳，用于限流
    private long lastWriteLogTime = 0;
    // 当前任务累计写入成功次数，挂在日志里辅助排查
    private int appendSuccessCount = 0;
    // 上次打印丢弃日志的时间戳（currentTaskId 为空时），用于限流
    private long lastDiscardLogTime = 0;

    // 单任务模式 taskId 前缀
    private static final String TASK_ID_PREFIX = "default_task";

    public static final String ACTION_STOP_CONVERT = "com.ht.action.ACTION_STOP_CONVERT";

    // 自动finalize配置
    private static final long AUTO_FINALIZE_TIMEOUT_MS = 15000; // 15秒无数据自动finalize
    // 录音暂停期间不启动自动finalize定时器
    private volatile boolean autoFinalizePaused = false;
    /**
     * Created on first use and bound to the main looper, so the watchdog always runs on the main
     * thread.
     */
    private Handler autoFinalizeHandler;
    /**
     * The one pending watchdog callback; null when none is scheduled, which makes
     * cancelAutoFinalizeTimer a no-op.
     */
    private Runnable autoFinalizeRunnable;

    /**
     * The method is already synchronized, so the instance is built at most once even under
     * concurrent first calls.
     */
    public static synchronized CommonPcmTransModule getInstance() {
        if (instance == null) {
            synchronized (CommonPcmTransModule.class) {
                if (instance == null) {
                    instance = new CommonPcmTransModule();
                }
            }
        }
        return instance;
    }

    private CommonPcmTransModule() {
        // Runs once per process, when the singleton is built.
        registerSetFilePathReceiver();
    }

    public boolean isInitialized() {
        // True from a successful initConvert until stopConvert, the watchdog or a failed init
        // clears the task.
        return currentTaskId != null;
    }

    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public int getCurrentSampleRate() {
        return currentSampleRate;
    }

    /**
     * Not synchronized and does not touch the open transformer; it only changes the value reported
     * by getCurrentSampleRate.
     */
    public void setCurrentSampleRate(int sampleRate) {
        currentSampleRate = sampleRate;
    }

    /**
     * 初始化PCM到MP3转换器 单任务模式：如果已有任务在运行，直接返回空字符串，不创建新任务，避免残留
     */
    public synchronized String initConvert(JSONObject uniParams) {
        String filePath = "";
        try {
            // Registers the stop receiver on every call, even one that then returns early because
            // a task exists; any registration exception is swallowed.
            initBroadcastReceiver();
            // 单任务模式：如果已有任务在运行，不允许创建新任务
            if (currentTaskId != null) {
                TnLogUtil.wDebug(TAG, "MP3转换器已初始化，跳过重复初始化，当前文件: " + currentFilePath);
                return "";
            }

            int sampleRate = uniParams.getIntValue("sampleRate");
            int channels = uniParams.getIntValue("channels");
            // Defaults apply only when the key is absent, because getIntValue returns 0 for a
            // missing key; for example, no "quality" key gives 7, while an explicit 0 stays 0.
            int bitrate = 16;
            // jsonObject如果没有该key，会返回0
            if (uniParams.containsKey("bitRate")) {
                bitrate = uniParams.getIntValue("bitRate");
            }
            int quality = 7;
            if (uniParams.containsKey("quality")) {
                quality = uniParams.getIntValue("quality");
            }
            logEvent("plugin_init_convert_params", true, "uni传入传参", uniParams);

            String inputPath = "";
            // A path recorded by generateFilePath takes priority over the caller's mp3FilePath;
            // cleanupResources clears it to null, so each later session needs a new
            // generateFilePath call to use it again.
            if (!TextUtils.isEmpty(pendingMp3FilePath)) {
                inputPath = pendingMp3FilePath;
                TnLogUtil.debug(TAG, "initConvert 使用 Flutter 桥广播路径: " + inputPath);
            } else {
                if (uniParams.containsKey("mp3FilePath")) {
                    inputPath = uniParams.getString("mp3FilePath");
                }
                TnLogUtil.debug(TAG, "initConvert 使用调用方传入路径: " + inputPath);
            }

            File tempFile = new File(inputPath);
            filePath = tempFile.getAbsolutePath();
            TnLogUtil.debug(TAG, "initConvert 最终输出路径: " + filePath + "，文件已存在=" + tempFile.exists());

            // The millisecond timestamp makes each task id distinct across sessions, for example
            // default_task_ plus the current time.
            String taskId = TASK_ID_PREFIX + "_" + System.currentTimeMillis();
            currentTaskId = taskId;
            boolean success = CommPcmTransManager.getInstance()
                    .createTransformer(taskId, "mp3", filePath,
                            sampleRate, channels, bitrate, bitrate, quality);

            if (success) {
                currentFilePath = filePath;
                currentFileName = inputPath;
                currentSampleRate = sampleRate;
                // Zeroing the log timestamp makes the first successful write of the new task log
                // progress at once.
                lastWriteLogTime = 0;
                appendSuccessCount = 0;
                // 启动自动finalize定时器
                resetAutoFinalizeTimer();
                // 广播MP3输出文件路径
                Intent dataIntent = new Intent("com.ht.action.ACTION_MP3_FILEPATH");
                dataIntent.putExtra("mp3FilePath", inputPath);
                Utils.getApp().sendBroadcast(dataIntent);

                logEvent("plugin_init_mp3Encoder_success", true,
                        "初始化MP3编码器成功, 路径: " + filePath + ", 采样率: " + sampleRate, null);
            } else {
                // Cancels the transformer and clears the task id set above, so a later initConvert
                // can retry.
                cleanupResources();
                logEvent("plugin_init_mp3Encoder_fail", false, "初始化MP3编码器失败", null);
            }

        } catch (Exception e) {
            e.printStackTrace();
            cleanupResources();
            logEvent("plugin_init_convert_exception", false, "初始化异常: " + e.getMessage(), null);
        }
        // Returns the absolute path once it has been computed, even if the encoder then failed; it
        // is "" only on the early-return path or when an exception comes before the path is set.
        return filePath;
    }

    // 由 generateFilePath 预先设置的MP3输出路径，initConvert 优先使用
    private static String pendingMp3FilePath = "";

    /**
     * 创建MP3输出文件（不存在时）并记录为待用路径
     */
    public static String generateFilePath(String mp3FilePath) {
        try {
            File tempFile = new File(mp3FilePath);
            if (!tempFile.exists()) {
                boolean created = tempFile.createNewFile();
                TnLogUtil.debug(TAG, "initConvert：创建空文件 " + created + " -> " + mp3FilePath);
            } else {
                TnLogUtil.debug(TAG, "initConvert：文件已存在，直接复用: " + mp3FilePath);
            }
            // Static and read by the next initConvert, so it takes effect only if called before
            // that init.
            pendingMp3FilePath = mp3FilePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mp3FilePath;
    }

    /**
     * 追加PCM数据进行转换
     * 单任务模式：currentTaskId 为空说明转换任务已结束，收到的PCM直接丢弃。
     */
    public synchronized void appendPCMDataToOther(byte[] data) {
        try {
            // 单任务模式：任务已结束，直接丢弃 PCM，不写入
            if (TextUtils.isEmpty(currentTaskId)) {
                long now = System.currentTimeMillis();
                // 每 5 秒最多打印一次日志，避免刷屏
                if (now - lastDiscardLogTime > 5000) {
                    lastDiscardLogTime = now;
                    TnLogUtil.wDebug(TAG, "MP3转换任务已结束(currentTaskId=null)，收到的PCM被丢弃");
                }
                return;
            }
            // 收到数据时重置自动finalize定时器
            resetAutoFinalizeTimer();
            if (data != null && data.length > 0) {
                boolean success = CommPcmTransManager.getInstance().writePcmData(currentTaskId, data);
                if (success) {
                    appendSuccessCount++;
                    // Counts only successful writes; the count is reported in the throttled
                    // progress log.
                    logWriteSuccessIfNeeded(data.length);
                } else {
                    TnLogUtil.wDebug(TAG, "MP3 追加数据失败");
                    logEvent("plugin_append_mp3data_fail", false, "写入MP3数据失败", null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            TnLogUtil.eDebug(TAG, "追加PCM数据异常: " + e.getMessage());
        }
    }

    /**
     * 录音暂停时调用：
     * 1. 标记“暂停状态”，阻止自动定时器结束任务；
     * 2. 暂停期间不停止 MP3 转换任务；
     * 3. 恢复录音后，PCM 会继续追加到同一个 MP3 文件中。
     */
    public synchronized void pauseAutoFinalize() {
        // The flag makes resetAutoFinalizeTimer return early, so chunks arriving during a pause do
        // not rearm the watchdog.
        autoFinalizePaused = true;
        cancelAutoFinalizeTimer();
        TnLogUtil.debug(TAG, "暂停自动finalize看门狗, taskId=" + currentTaskId);
    }

    /**
     * 录音恢复时调用：
     * - 取消暂停状态；
     * - 重新启动看门狗定时器(15s)；
     * - 当前 MP3 任务仍在原任务中追加 PCM，不会被重置。
     */
    public synchronized void resumeAutoFinalize() {
        // Cleared even when no task exists, so the next session does not start paused.
        autoFinalizePaused = false;
        if (TextUtils.isEmpty(currentTaskId)) {
            TnLogUtil.wDebug(TAG, "恢复失败：MP3转换任务已结束，恢复后不会再写入");
            logEvent("plugin_resume_convert_lost", false,
                    "恢复录音时MP3转换任务已结束", null);
            return;
        }
        resetAutoFinalizeTimer();
        TnLogUtil.debug(TAG, "恢复自动finalize看门狗, taskId=" + currentTaskId);
    }

    /**
     * 停止PCM到MP3转换
     */
    public void stopConvert() {
        // Used by the broadcast receiver and the watchdog, which have no uni-app callback to
        // answer.
        stopConvert(null);
    }

    /**
     * 停止PCM到MP3转换
     *
     * @param callback uni-app回调函数
     */
    public synchronized void stopConvert(UniJSCallback callback) {
        try {
            if (TextUtils.isEmpty(currentTaskId)) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "fail");
                    result.put("code", -1);
                    result.put("message", "未开始转换");
                    // Code -1 means no active task; stop failures and exceptions use -2.
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            String outputPath = CommPcmTransManager.getInstance().finishTransform(currentTaskId);
            // A finish counts as a success only if the manager returns a non-empty output path.
            boolean success = !TextUtils.isEmpty(outputPath);

            if (!success) {
                TnLogUtil.wDebug(TAG, "MP3 finalize 失败");
                logEvent("plugin_stop_mp3data_fail", false, "停止MP3转换失败", null);
            }

            if (callback != null) {
                if (success) {
                    JSONObject result = new JSONObject();
                    result.put("status", "success");
                    // Reports the stored path and name, which must be read before cleanupResources
                    // below nulls them.
                    result.put("filePath", currentFilePath);
                    result.put("fileName", currentFileName);
                    callback.invokeAndKeepAlive(result);
                } else {
                    JSONObject error = new JSONObject();
                    error.put("status", "fail");
                    error.put("code", -2);
                    error.put("message", "停止转换失败");
                    callback.invokeAndKeepAlive(error);
                }
            }

            // Runs on success and on failure alike, so a failed finish still ends the task and
            // lets initConvert start a new one.
            cleanupResources();

        } catch (Exception e) {
            e.printStackTrace();
            cleanupResources();
            if (callback != null) {
                JSONObject error = new JSONObject();
                error.put("status", "fail");
                error.put("code", -2);
                error.put("message", "停止转换异常: " + e.getMessage());
                callback.invokeAndKeepAlive(error);
            }
        }
    }

    /**
     * 清理资源（不发送广播），取消自动finalize定时器
     */
    private void cleanupResources() {
        // 取消自动finalize定时器
        cancelAutoFinalizeTimer();

        if (!TextUtils.isEmpty(currentTaskId)) {
            // Runs after finishTransform as well as on failure paths, always with the task id of
            // the session being ended.
            CommPcmTransManager.getInstance().cancelTransform(currentTaskId);
        }

        currentTaskId = null;
        currentFilePath = null;
        currentFileName = null;
        currentSampleRate = 0;
        lastWriteLogTime = 0;
        appendSuccessCount = 0;
        pendingMp3FilePath = null;
        // 释放后清除暂停标记，避免下一次会话卡在暂停态
        autoFinalizePaused = false;
    }

    /**
     * 写入成功日志（限流：每60秒记录一次）
     */
    private void logWriteSuccessIfNeeded(int chunkBytes) {
        long now = System.currentTimeMillis();
        // At most one progress entry per 60 s; for example, writes at 0 s, 30 s and 61 s log only
        // at 0 s and 61 s, after init has reset the timestamp.
        if (now - lastWriteLogTime < 60_000) {
            return;
        }
        lastWriteLogTime = now;
        try {
            long currentFileSize = 0;
            if (!TextUtils.isEmpty(currentFilePath)) {
                File f = new File(currentFilePath);
                if (f.exists()) {
                    // The file size is read from disk at log time, so it shows how much the
                    // encoder has written so far.
                    currentFileSize = f.length();
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("event", "plugin_append_datatofile_progress");
            map.put("success", "true");
            map.put("message", "MP3写入正常(每60秒记录一次)");
            map.put("outputFilePath", currentFilePath == null ? "" : currentFilePath);
            map.put("currentFileSize", currentFileSize);
            map.put("appendCount", appendSuccessCount);
            map.put("lastChunkBytes", chunkBytes);
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "记录写入日志失败: " + e.getMessage());
        }
    }

    /**
     * 生成包含用户信息的业务事件日志
     *
     * @param event         事件标识
     * @param success       是否成功
     * @param message       日志消息
     * @param uniJsonParams uni-app传入的原始参数（可为null）
     */
    private void logEvent(String event, boolean success, String message, JSONObject uniJsonParams) {
        try {
            // Each event is tagged with the stored user uuid and the device id, with an empty
            // string when either is missing.
            String userId = SPUtils.getInstance().getString("uuid", "");
            String udId = DeviceUtils.getUniqueDeviceId();
            Map<String, Object> map = new HashMap<>();
            map.put("event", event);
            map.put("success", success ? "true" : "false");
            map.put("message", message);
            map.put("user_uid", TextUtils.isEmpty(userId) ? "" : userId);
            map.put("user_udid", TextUtils.isEmpty(udId) ? "" : udId);
            if (uniJsonParams != null) {
                map.put("uniParams", uniJsonParams.toString());
            }
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "记录" + event + "日志失败: " + e.getMessage());
        }
    }

    public static final String ACTION_SET_MP3_FILEPATH = "com.ht.action.ACTION_SET_MP3_FILEPATH";

    private void registerSetFilePathReceiver() {
        try {
            TnLogUtil.debug(TAG, "ACTION_SET_MP3_FILEPATH 接收器注册成功");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "注册 ACTION_SET_MP3_FILEPATH 接收器失败: " + e.getMessage());
        }
    }

    private void initBroadcastReceiver() {
        try {
            // 注册停止转换的广播
            IntentFilter intentFilter = new IntentFilter(ACTION_STOP_CONVERT);
            // Not exported, so only broadcasts sent from within this app can stop the conversion.
            ContextCompat.registerReceiver(Utils.getApp(), stopConvertReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception ignored) {

        }
    }

    private void unregisterReceivers() {
        try {
            Utils.getApp().unregisterReceiver(stopConvertReceiver);
            stopConvertReceiver = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BroadcastReceiver stopConvertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                TnLogUtil.debug(TAG, "接收到convert通知 停止转换");
                // Stops without a callback, so the uni-app side gets no result for this stop.
                stopConvert();
            } catch (Exception e) {

            }
        }
    };

    private String getFileExtension(String codecType) {
        // Matching ignores case: "WAV" gives "wav", and any other type, such as "flac", falls back
        // to "mp3".
        switch (codecType.toLowerCase()) {
            case "pcm":
                return "pcm";
            case "wav":
                return "wav";
            case "aac":
                return "aac";
            default:
                return "mp3";
        }
    }

    /**
     * 重置自动finalize定时器
     */
    private void resetAutoFinalizeTimer() {
        try {
            if (autoFinalizePaused) {
                // 录音暂停期间不重置也不启动定时器，等待恢复
                return;
            }
            // The handler is kept across sessions; only the runnable is replaced.
            if (autoFinalizeHandler == null) {
                autoFinalizeHandler = new Handler(Looper.getMainLooper());
            }
            // 移除旧的定时器
            if (autoFinalizeRunnable != null) {
                // Removing the previous runnable keeps at most one deadline pending, so each chunk
                // pushes the stop back to 15 s after that chunk.
                autoFinalizeHandler.removeCallbacks(autoFinalizeRunnable);
            }
            // 设置新的定时器
            autoFinalizeRunnable = new Runnable() {
                @Override
                public void run() {
                    TnLogUtil.wDebug(TAG, "超过15000ms未收到PCM数据，自动finalize MP3文件");
                    logEvent("plugin_auto_finalize_mp3", true,
                            "自动finalize MP3文件，防止数据丢失", null);
                    // Runs on the main thread and waits for the singleton lock, so it cannot
                    // interleave with an append in progress.
                    stopConvert();
                }
            };
            autoFinalizeHandler.postDelayed(autoFinalizeRunnable, AUTO_FINALIZE_TIMEOUT_MS);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动自动finalize定时器失败: " + e.getMessage());
        }
    }

    /**
     * 取消自动finalize定时器
     */
    private void cancelAutoFinalizeTimer() {
        try {
            if (autoFinalizeHandler != null && autoFinalizeRunnable != null) {
                autoFinalizeHandler.removeCallbacks(autoFinalizeRunnable);
                // Nulling the field lets the guard above skip later cancels and lets a reset start
                // cleanly.
                autoFinalizeRunnable = null;
                TnLogUtil.debug(TAG, "已取消自动finalize定时器");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "取消自动finalize定时器失败: " + e.getMessage());
        }
    }
}
