/*
 * Bridges a uni-app page to the shared PCM-to-MP3 converter singleton. initConvert registers a
 * broadcast receiver, keeps the caller's callback and starts the converter; when the converter
 * reports success, it copies the converter's file path, name and sample rate into fields.
 * appendPCMDataToOther turns a JSON array of 16-bit samples into little-endian bytes and forwards
 * them while a task is marked active, and stopConvert hands its own callback to the converter and
 * clears the task marker. The receiver answers the saved initConvert callback whenever the MP3
 * path is broadcast, and currentTaskId gates the calls: initConvert proceeds only while it is
 * null, and appends are forwarded only while it is set.
 */
package com.bradarex.tingnaoai.uni_pcm_trans;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.mp3.CommPcmTransManager;
import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Uni-app module that forwards PCM samples to CommonPcmTransModule's converter and reports the
 * MP3 file path back through the callback saved in initConvert.
 */
public class UniPcmTransModule extends UniModule {
    private static final String TAG = "Tn_UniPcmTransModule ";
    /** The action the receiver listens for to learn the MP3 file path. */
    public static final String ACTION_MP3_FILEPATH              = "com.ht.action.ACTION_MP3_FILEPATH";
    /**
     * A single fixed identifier: currentTaskId only ever holds this value or null, so at most one
     * conversion is tracked at a time.
     */
    private static final String TASK_ID = "default_task";
    /**
     * Holds the callback from the last initConvert; neither stopConvert nor cleanupResources
     * clears it, so the receiver can keep answering it for each path broadcast.
     */
    private UniJSCallback initConvertCallback;
    private String currentTaskId = null; // 当前任务ID
    private String currentFilePath = null; // 当前MP3文件路径
    private String currentFileName = null; // 当前文件名
    private int currentSampleRate = 0; // 当前采样率

    // 写入日志时间控制
    private long lastWriteLogTime = 0;
    private int appendSuccessCount = 0; // 追加成功计数

    /**
     * Reads the mp3FilePath extra and reports it as a success result. A missing extra yields a
     * null filePath, nothing is sent when no initConvert callback is saved, and any exception is
     * swallowed.
     */
    private BroadcastReceiver mp3FilePathReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String mp3FilePath = intent.getStringExtra("mp3FilePath");
                    if (initConvertCallback != null) {
                        JSONObject result = new JSONObject();
                        result.put("status", "success");
                        result.put("filePath", mp3FilePath);
                        // invokeAndKeepAlive leaves the JS callback usable, so each later
                        // broadcast can deliver another result to it.
                        initConvertCallback.invokeAndKeepAlive(result);
                    }
                }catch (Exception e){
                }
            }
        }
    };


    // 获取初始化状态
    public boolean isInitialized() {
        // The module counts as initialized once initConvert started a conversion, until stopConvert.
        return currentTaskId != null;
    }

    /**
     * These getters return the values copied from the converter by the last successful
     * initConvert; they are null or zero before that and after cleanupResources, while stopConvert
     * leaves them unchanged.
     */
    public String getCurrentFilePath() {
        return currentFilePath;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public int getCurrentSampleRate() {
        return currentSampleRate;
    }

    /** 初始化转换 */
    @UniJSMethod(uiThread = false)
    public void initConvert(JSONObject options, UniJSCallback callback) {

        try {
            // A second initConvert while a task is active is refused with code -1, and the running
            // conversion and its stored file details are left untouched.
            if (currentTaskId != null) {
                TnLogUtil.wDebug(TAG,"MP3转换器已初始化，跳过重复初始化，当前文件: " + currentFilePath);
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", "fail");
                    result.put("code", -1);
                    result.put("message", "已有转换任务进行中，请先调用 stopConvert");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            // 注册广播
            initBroadcastReceiver();
            // 保存回调 用于发送转换成功后的消息
            initConvertCallback = callback;
            // 开始转换：CommonPcmTransModule 转换，并广播MP3路径给上面的接收器
            CommonPcmTransModule converter = CommonPcmTransModule.getInstance();
            // Success needs both a non-empty return from the converter's initConvert and
            // isInitialized(). If either check fails, no fields are set and this method sends no
            // reply to the callback.
            if (!TextUtils.isEmpty(converter.initConvert(options)) && converter.isInitialized()) {
                currentTaskId = TASK_ID;
                currentFilePath = converter.getCurrentFilePath();
                currentFileName = converter.getCurrentFileName();
                currentSampleRate = converter.getCurrentSampleRate();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On any exception, the recorded task is cancelled through the transform manager, all
            // fields are reset and the receiver is unregistered, and only then is failure code -3
            // reported.
            cleanupResources();

            logEvent("plugin_init_convert_exception", false,"初始化异常: " + e.getMessage(), null);
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "fail");
                result.put("code", -3);
                result.put("message", "初始化异常: " + e.getMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }


    /** 追加PCM数据到录制文件 */
    @UniJSMethod(uiThread = false)
    public void appendPCMDataToOther(JSONObject options) {
        try {
            // Samples sent before a successful initConvert or after stopConvert are dropped
            // without any reply.
            if (TextUtils.isEmpty(currentTaskId)) {
                return;
            }

            byte[] pcmData = null;

            // 解析PCM数据
            if (options.containsKey("pcmData")) {
                JSONArray pcmArray = options.getJSONArray("pcmData");
                // Each JSON number becomes one 16-bit sample, so n entries yield 2n bytes; without
                // a pcmData key the buffer stays null and nothing is forwarded.
                pcmData = new byte[pcmArray.size() * 2]; // 每个short占2字节

                for (int i = 0; i < pcmArray.size(); i++) {
                    // The cast keeps only the low 16 bits, so a value outside the short range
                    // wraps; for example, 40000 becomes -25536.
                    short sample = (short) pcmArray.getIntValue(i);
                    // 小端序写入
                    pcmData[i * 2] = (byte) (sample & 0xFF);
                    // The high byte follows the low byte (little-endian), so sample -2 (0xFFFE) is
                    // stored as 0xFE then 0xFF.
                    pcmData[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
                }
            }

            // 写入原始PCM数据
            if (pcmData != null && pcmData.length > 0) {
                // An empty pcmData array gives a zero-length buffer, which is not forwarded.
                CommonPcmTransModule.getInstance().appendPCMDataToOther(pcmData);
            }

        } catch (Exception e) {
            e.printStackTrace();
            TnLogUtil.eDebug(TAG, "追加PCM数据异常: " + e.getMessage());
        }
    }

    /**  停止转换 */
    @UniJSMethod(uiThread = false)
    public void stopConvert(final UniJSCallback callback) {

        try {
            TnLogUtil.debug(TAG,"stop Convert 停止转换");
            // 停止转换：CommonPcmTransModule 写完MP3后经 callback 回传路径
            CommonPcmTransModule.getInstance().stopConvert(callback);
            // The task marker is cleared only when the converter's stopConvert returns without
            // throwing; the receiver stays registered and the stored file details are kept.
            currentTaskId = null;

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while stopping goes through cleanupResources, which asks the transform
            // manager to cancel the still-set task before failure code -2 is reported.
            cleanupResources();

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "fail");
                result.put("code", -2);
                result.put("message", "停止转换异常: " + e.getMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }


    /** 广播 */
    private void initBroadcastReceiver(){
        try {
            IntentFilter filter = new IntentFilter(ACTION_MP3_FILEPATH);
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver. A
            // registration error is ignored, and in that case no path result reaches the
            // initConvert callback.
            Utils.getApp().registerReceiver(mp3FilePathReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }catch (Exception e){
        }
    }


    /**
     * 取消注册广播
     */
    private void unregisterReceivers() {
        try {
            // Unregistering a receiver that is not registered throws; the exception is caught and
            // printed, and the field is then left as it was.
            Utils.getApp().unregisterReceiver(mp3FilePathReceiver);
            mp3FilePathReceiver = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 清理资源 */
    private void cleanupResources() {
        // 取消当前任务
        if (!TextUtils.isEmpty(currentTaskId)) {
            // The manager is asked to cancel the fixed task id, and the field reset below runs
            // regardless of the outcome.
            CommPcmTransManager.getInstance().cancelTransform(currentTaskId);
        }

        // 清理变量
        currentTaskId = null;
        currentFilePath = null;
        currentFileName = null;
        currentSampleRate = 0;
        lastWriteLogTime = 0;
        appendSuccessCount = 0;

        // 取消注册广播
        unregisterReceivers();
    }

    /** 写入成功日志（每60秒记录一次） */
    private void logWriteSuccessIfNeeded(int bytesWritten) {
        // Logs at most once per 60000 ms: a call 30 s after the last log returns at once, while
        // one 61 s later logs and restarts the window.
        long currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastWriteLogTime;

        // 60秒记录一次
        if (timeDiff < 60000) {
            return;
        }
        lastWriteLogTime = currentTime;
        try {
            // 获取当前文件大小
            long currentFileSize = 0;
            if (!TextUtils.isEmpty(currentFilePath)) {
                File file = new File(currentFilePath);
                if (file.exists()) {
                    // A path that is null, empty or not yet on disk is reported with size 0.
                    currentFileSize = file.length();
                }
            }

            Map<String, Object> additionalFields = new HashMap<>();
            additionalFields.put("event", "plugin_append_datatofile_progress");
            additionalFields.put("success", "true");
            additionalFields.put("message", "MP3写入正常(每60秒记录一次)");
            additionalFields.put("outputFilePath", currentFilePath == null ? "" : currentFilePath);
            additionalFields.put("currentFileSize", currentFileSize);
            additionalFields.put("appendCount", appendSuccessCount);
            additionalFields.put("lastChunkBytes", bytesWritten);

            TnLogManager.getInstance().addLog(additionalFields);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"记录写入日志失败: " + e.getMessage());
        }
    }

    /** 记录事件日志 */
    private void logEvent(String eventName, boolean success, String message, JSONObject extraParams) {
        try {
            // The uuid comes from the default SPUtils store with an empty fallback; both
            // identifiers are sent as empty strings rather than null.
            String uuid = SPUtils.getInstance().getString("uuid", "");
            String uniqueDeviceId = DeviceUtils.getUniqueDeviceId();

            Map<String, Object> additionalFields = new HashMap<>();
            additionalFields.put("event", eventName);
            additionalFields.put("success", success ? "true" : "false");
            additionalFields.put("message", message);
            additionalFields.put("user_uid", TextUtils.isEmpty(uuid) ? "" : uuid);
            additionalFields.put("user_udid", TextUtils.isEmpty(uniqueDeviceId) ? "" : uniqueDeviceId);

            if (extraParams != null) {
                additionalFields.put("uniParams", extraParams.toString());
            }

            TnLogManager.getInstance().addLog(additionalFields);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"记录" + eventName + "日志失败: " + e.getMessage());
        }
    }

    /**  获取文件扩展名 */
    private String getFileExtension(String formatString) {
        // Matching ignores case, so "WAV" maps to "wav"; any unknown format falls through to mp3,
        // and a null argument throws NullPointerException.
        switch (formatString.toLowerCase()) {
            case "wav":
                return "wav";
            case "aac":
                return "aac";
            case "pcm":
                return "pcm";
            case "mp3":
            default:
                return "mp3";
        }
    }
}
