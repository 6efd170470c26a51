package com.bradarex.tingnaoai.uni_tincard;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TinCardModule extends UniModule  {

    // 静态计数器，用于录音日志统计
    public static int heartbeatCount = 0;
    public static int bufferSendCount = 0;
    public static int jsCallbackCount = 0;

    private PelbeDexBleDevice currentDevice;
    private PelbeDexBleManager bleManager;
    private boolean isRecording = false;
    private UniJSCallback jsCallbackHandler;
    private boolean isPaused = false;

    // MP3流式编码器
    private Mp3StreamEncoder mp3StreamEncoder;

    // 录音会话日志标识
    private String currentRecordingSessionId;

    private TcAudioRecordTimer recordAliveTimer;

    /** onStream 回调计数器，用于 OPUS 数据流通道哨兵 */
    private final AtomicLong onStreamFrameCount = new AtomicLong(0);
    /** 哨兵定时检查任务句柄 */
    private ScheduledFuture<?> streamSentinelFuture;
    /** 哨兵线程池 */
    private ScheduledExecutorService streamSentinelExecutor;
    /** 哨兵检查次数计数 */
    private int streamSentinelCheckTimes = 0;
    /** 记录哨兵启动时间戳 */
    private long streamSentinelStartTs = 0;
    /** 用于关联本次录音会话的唯一ID */
    private String opusSentinelSessionId = "";

    // 配置选项：PCM实时发送和MP3转换完全独立

    /**
     * 录音链路开关
     * true: 录制PCM数据并实时编码为MP3格式
     * false: 只录制PCM数据，不进行MP3编码
     */
    private boolean enableMp3Conversion = true;

    @UniJSMethod(uiThread = true)
    public void setMicGain(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "设置麦克增益 -:" +  GsonUtils.toJson(options));
            int mode = 0;
            int mic1Gain = 15;
            int mic2Gain = 15;

            try {
                // Keys are read in order inside one try; a missing key fails the unboxing into int
                // and leaves it and all later ones at the defaults (mode 0, gains 15), while
                // earlier values are kept.
                mode = options.getInteger("mode");
                mic1Gain = options.getInteger("mic1Gain");
                mic2Gain = options.getInteger("mic2Gain");
            } catch (Exception e) {}

            // Without a connected device no command is sent, yet the log and callback below still
            // report success.
            if (bleManager != null && currentDevice != null) {
                bleManager.setMicGain(currentDevice, mode, mic1Gain, mic2Gain);
            }
            // 记录设置麦克增益日志
            Map<String, Object> startParams = new HashMap<>();
            startParams.put("success", "true");
            startParams.put("message", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain);
            startParams.put("event", "tincard_set_micGain");

            TcRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_set_micGain",
                "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain,
                startParams
            );

            // Outer exceptions are swallowed, so on failure the JS callback is never invoked.
            sendStandardCallback("tincard_set_micGain", true, "设置麦克增益，模式:" + mode  + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, null, callback);
        } catch (Exception e) {
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryMicGain(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "获取麦克增益 -:" +  GsonUtils.toJson(options));
            int mode = 0;
            try {
                // A missing or non-numeric mode falls back to 0.
                mode = options.getInteger("mode");
            } catch (Exception e) {}

            if (bleManager != null && currentDevice != null) {
                bleManager.queryMicGain(currentDevice, mode);
            }

            // 记录查询麦克增益日志
            Map<String, Object> startParams = new HashMap<>();
            startParams.put("success", "true");
            startParams.put("message", "查询麦克增益，模式:" + mode);
            startParams.put("event", "tincard_query_micGain");

            TcRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_query_micGain",
                "查询麦克增益，模式:" + mode,
                startParams
            );

            // This reports only that the query was issued; the gain values are not returned here.
            sendStandardCallback("tincard_query_micGain", true, "查询麦克增益，模式:" + mode, null, callback);
        } catch (Exception e) {
        }
    }

    // ==================== 保活服务相关方法 ====================

    /**
     * 启动前台服务保持应用在后台运行
     * @param options 未使用，标题和内容固定
     */
    @UniJSMethod(uiThread = true)
    public void startKeepAliveService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        try {
            // 固定的标题和内容
            String title = "听脑AI正在运行";
            String content = "应用保持后台运行中";

            TnLogUtil.debug("TinCardModule ", "启动保活服务 - 标题: " + title + ", 内容: " + content);

            // 启动 AppKeepAliveService 前台服务
            AppKeepAliveService.startService(mUniSDKInstance.getContext(), title, content);

            // 记录日志到日志系统
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("event", "tincard_start_keepalive");
            logParams.put("success", "true");
            logParams.put("message", "启动App保活服务");

            TnLogManager.getInstance().addLog(logParams);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "启动保活服务失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止前台服务
     * @param options 可选参数
     */
    @UniJSMethod(uiThread = true)
    public void stopKeepAliveService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ", "停止保活服务");

            // 发送广播停止 AppKeepAliveService 前台服务
            Intent broadcastIntent = new Intent("com.ht.action.ACTION_STOP_ALIVE");
            mUniSDKInstance.getContext().sendBroadcast(broadcastIntent);

            // 发送日志给JS
            sendLogToJS("App保活服务已停止", "KeepAliveService", false, jsCallbackHandler);

            // 记录日志到日志系统
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("event", "tincard_stop_keepalive");
            logParams.put("success", "true");
            logParams.put("message", "结束App保活服务");

            TnLogManager.getInstance().addLog(logParams);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "停止保活服务失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 更新服务通知内容
     * @param options 包含新的通知标题和内容
     */
    @UniJSMethod(uiThread = true)
    public void handleNotifyService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        try {
            String title = "";
            String content = "";

            if (options != null) {
                title = options.getString("title");
                content = options.getString("content");
            }

            // 发送广播更新通知
            Intent broadcastIntent = new Intent("com.ht.action.ACTION_UPDATE_ALIVE");
            // A title or content that is missing in options, or options itself being null, falls
            // back to the recording defaults.
            broadcastIntent.putExtra("title", title != null ? title : "正在录音");
            broadcastIntent.putExtra("content", content != null ? content : "正在录音中，请勿关闭App运行");
            mUniSDKInstance.getContext().sendBroadcast(broadcastIntent);

            // 发送日志给JS
            sendLogToJS("TinCard收到通知更新", "NotifyService", false, jsCallbackHandler);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "更新通知失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== 录音相关方法 ====================

    /**
     * 发送录音数据到JS层
     * @param pcmDataBase64 Base64编码的PCM数据
     * @param sampleRate 采样率
     * @param jsCallback JS回调
     */
    public void sendRecordDataToJS(String pcmDataBase64, int sampleRate,
                                   UniJSCallback jsCallback) {
        if (jsCallback != null && pcmDataBase64 != null) {
            try {
                // Counted before the invoke, so a frame whose callback throws is still counted as
                // sent.
                bufferSendCount++;
                JSONObject recordData = new JSONObject();
                recordData.put("action", "onRecord");
                recordData.put("pcmDataBase64", pcmDataBase64);
                recordData.put("sampleRate", sampleRate);
                // invokeAndKeepAlive keeps the callback usable so the same handler receives every
                // frame, heartbeat and log for the session.
                jsCallback.invokeAndKeepAlive(recordData);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发送心跳给JS层
     */
    public void sendNoopToJS(UniJSCallback jsCallback) {
        if (jsCallback != null) {
            JSONObject noopData = new JSONObject();
            noopData.put("action", "noop");
            jsCallback.invokeAndKeepAlive(noopData);
        }
    }

    /**
     * 处理PCM缓冲区（配置独立）
     */
    private void processPCMBuffer(byte[] pcmData) {
        // Frames arriving while stopped or paused are dropped entirely, neither encoded to MP3 nor
        // sent to JS.
        if (!isRecording || isPaused) {
            return;
        }

        // Without a JS callback nothing happens, including MP3 encoding, so the MP3 stream only
        // grows while JS is listening.
        if (jsCallbackHandler != null) {
            // 独立处理MP3编码（可配置开关）
            if (enableMp3Conversion && mp3StreamEncoder != null && mp3StreamEncoder.isInitialized()) {
                boolean mp3Success = mp3StreamEncoder.encode(pcmData);
                // An encode failure is only logged; the PCM frame is still sent to JS below.
                if (!mp3Success) {
                    TnLogUtil.eDebug("TinCardModule ", "实时MP3编码失败");
                }
            }

            // 独立处理PCM实时发送（总是执行，不受MP3开关影响）
            String base64Data = Base64.encodeToString(pcmData, Base64.NO_WRAP);
            // The sample rate reported to JS is fixed at 16000 regardless of the device, so JS
            // must not rely on it for other rates.
            sendRecordDataToJS(base64Data, 16000, jsCallbackHandler);
        }
    }

    /**
     * 启动录音心跳定时器
     */
    public void startRecordAliveTimer() {
        try {
            // 确保之前的心跳定时器被取消
            clearRecordAliveTimer();

            // 创建新的定时器，10秒超时
            recordAliveTimer = new TcAudioRecordTimer();
            recordAliveTimer.schedule(10000L, () -> {
                        onRecordAliveTimeout();
                    }
            );

            // 记录心跳定时器启动日志
            if (heartbeatCount == 0) {  // 只在第一次记录
                Map<String, Object> heartbeatParams = new HashMap<>();
                heartbeatParams.put("event", "tincard_audio_recordalive_start");
                heartbeatParams.put("message", "TinCard心跳监控已启动（录音开始）");
                heartbeatParams.put("success", "true");

                TcRecordingLogHelper.getInstance().enhanceOriginalLog(
                    currentRecordingSessionId,
                    "tincard_audio_recordalive_start",
                    "TinCard心跳监控已启动（录音开始）",
                    heartbeatParams
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * 启动 OPUS 数据流通道哨兵
     */
    public void startStreamSentinel() {
        try {
            // Stopping first guarantees only one executor and one scheduled task exist, so a
            // restart never leaves an older sentinel counting against the reset frame counter.
            stopStreamSentinel();
            // The counter is reset before the new task is scheduled so frames from an earlier
            // session cannot make the first check report data.
            onStreamFrameCount.set(0);
            streamSentinelCheckTimes = 0;
            streamSentinelStartTs = System.currentTimeMillis();
            opusSentinelSessionId = String.valueOf(System.currentTimeMillis());
            TnLogUtil.debug(
                "TinCardModule ", "[OPUS_SENTINEL] 哨兵启动 sessionId=" + opusSentinelSessionId
            );
            streamSentinelExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "TinCard-StreamSentinel");
                // Daemon thread so a sentinel still waiting for its next check never keeps the JVM
                // alive.
                t.setDaemon(true);
                return t;
            });
            // 延迟5秒后开始检查（给SDK足够时间初始化OPUS通道），间隔5秒检查一次，共检查3次
            streamSentinelFuture = streamSentinelExecutor.scheduleWithFixedDelay(() -> {
                try {
                    streamSentinelCheckTimes++;
                    long count = onStreamFrameCount.get();
                    boolean hasData = count > 0;

                    Map<String, Object> checkLog = new HashMap<>();
                    checkLog.put("event", "tincard_opus_sentinel_check");
                    checkLog.put("success", hasData ? "true" : "false");
                    checkLog.put("message", "OPUS哨兵第" + streamSentinelCheckTimes + "次检查: "
                        + (hasData ? "已收到OPUS数据" : "未收到OPUS数据"));
                    checkLog.put("check_count", streamSentinelCheckTimes);
                    TnLogManager.getInstance().addLog(checkLog);
                    TnLogUtil.debug(
                        "TinCardModule ",
                        "[OPUS_SENTINEL] check #" + streamSentinelCheckTimes
                            + " received=" + hasData + " sessionId=" + opusSentinelSessionId
                    );

                    if (hasData) {
                        Map<String, Object> resultLog = new HashMap<>();
                        resultLog.put("event", "tincard_opus_sentinel_result");
                        resultLog.put("success", "true");
                        resultLog.put("message", "OPUS数据流正常，第" + streamSentinelCheckTimes
                            + "次检查时已收到数据");
                        resultLog.put("total_checks", streamSentinelCheckTimes);
                        TnLogManager.getInstance().addLog(resultLog);
                        // Calling stop from inside the scheduled task cancels the future and shuts
                        // down the executor running this very task; cancel(false) lets the current
                        // run finish, and shutdownNow interrupts the current thread, which is
                        // harmless because stop is the last step of the run.
                        stopStreamSentinel();
                    } else if (streamSentinelCheckTimes >= 3) {
                        Map<String, Object> resultLog = new HashMap<>();
                        resultLog.put("event", "tincard_opus_sentinel_result");
                        resultLog.put("success", "false");
                        resultLog.put("message",
                            "SDK已回调 onRecord(status=1) 但连续"
                                + streamSentinelCheckTimes + "次检查("
                                + streamSentinelCheckTimes * 5000 / 1000
                                + "秒)未收到 onStream 回调，判定为SDK内部OPUS流通道异常");
                        resultLog.put("total_checks", streamSentinelCheckTimes);
                        TnLogManager.getInstance().addLog(resultLog);
                        TnLogUtil.wDebug(
                            "TinCardModule ",
                            "[OPUS_SENTINEL] ❌ " + (streamSentinelCheckTimes * 5000 / 1000)
                                + "秒未收到OPUS数据，SDK OPUS流通道异常 sessionId="
                                + opusSentinelSessionId
                        );
                        stopStreamSentinel();
                    }
                } catch (Throwable t) {
                    TnLogUtil.eDebug("TinCardModule ", "stream sentinel error: " + t.getMessage());
                }
            }, 5000, 5000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "startStreamSentinel exception: " + e.getMessage());
        }
    }

    /**
     * 停止 OPUS 数据流通道哨兵
     */
    public void stopStreamSentinel() {
        try {
            if (streamSentinelFuture != null) {
                streamSentinelFuture.cancel(false);
                streamSentinelFuture = null;
            }
            if (streamSentinelExecutor != null) {
                streamSentinelExecutor.shutdownNow();
                streamSentinelExecutor = null;
            }
        } catch (Exception e) {
            // 忽略清理异常
        }
    }

    /**
     * 重置录音心跳定时器
     */
    public void resetRecordAliveTimer() {
        // Only restarts while recording, so a late heartbeat after stop cannot re-arm the 10 s
        // timeout.
        if (isRecording) {
            startRecordAliveTimer();
        }
    }

    /**
     * 清除录音心跳定时器
     */
    public void clearRecordAliveTimer() {
        if (recordAliveTimer != null) {
            recordAliveTimer.cancel();
            recordAliveTimer = null;

            // 记录心跳定时器清理日志
            if (heartbeatCount == 0 && !isRecording) {  // 只在录音结束时记录
                Map<String, Object> heartbeatParams = new HashMap<>();
                heartbeatParams.put("event", "tincard_audio_recordalive_cleanup");
                heartbeatParams.put("message", "清除TinCard录音心跳定时器（录音结束）");
                heartbeatParams.put("success", "true");
                heartbeatParams.put("final_heartbeat_count", heartbeatCount);

                TcRecordingLogHelper.getInstance().enhanceOriginalLog(
                    currentRecordingSessionId,
                    "tincard_audio_recordalive_cleanup",
                    "清除TinCard录音心跳定时器（录音结束）",
                    heartbeatParams
                );
            }
        }
    }

    /**
     * 录音心跳超时处理
     */
    public void onRecordAliveTimeout() {
        TnLogUtil.debug("TinCardModule ", "TinCard录音心跳超时，自动停止录音以防止资源泄露");
        // 记录心跳超时错误 - 使用TcRecordingLogHelper
        if (!TextUtils.isEmpty(currentRecordingSessionId)) {
            TcRecordingLogHelper.getInstance().logError(
                currentRecordingSessionId,
                "heartbeat_timeout",
                "TinCard录音心跳超时，自动停止录音以防止资源泄露"
            );

            // 如果超时时有录音会话，记录录音结束
            TcRecordingLogHelper.getInstance().logRecordingEnd(
                currentRecordingSessionId,
                false,  // 超时导致的停止，不算正常完成
                0,      // 超时时无法获取时长
                0L,     // 超时时无法获取文件大小
                "",     // 超时时无法生成文件路径
                heartbeatCount,  // 总心跳次数
                bufferSendCount, // 缓冲区发送次数
                jsCallbackCount  // JS回调次数
            );
        }

        // 停止录音
        stopRecordingAndCleanup();

        // 记录超时事件
        Map<String, Object> timeoutParams = new HashMap<>();
        timeoutParams.put("event", "tincard_audio_recordalive_timeout");
        timeoutParams.put("success", "true");
        timeoutParams.put("message", "TinCard录音心跳超时，自动停止录音以防止资源泄露");

        TcRecordingLogHelper.getInstance().enhanceOriginalLog(
            currentRecordingSessionId,
            "tincard_audio_recordalive_timeout",
            "TinCard录音心跳超时，自动停止录音以防止资源泄露",
            timeoutParams
        );

        // 发送超时事件给JS
        if (jsCallbackHandler != null) {
            sendLogToJS("录音心跳超时，自动停止录音以防止资源泄露", "RecordTimeout", true, jsCallbackHandler);
        }
    }

    /**
     * 停止录音并清理资源
     */
    public void stopRecordingAndCleanup() {
        try {
            TnLogUtil.debug("TinCardModule ", "停止录音并清理资源");

            // 清理录音状态
            cleanupRecordingState();

            // 停止真实的TinCard录音（如果正在录音）
            stopRealRecording();

            // 记录清理日志
            Map<String, Object> cleanupParams = new HashMap<>();
            cleanupParams.put("event", "tincard_audio_stoprecord_cleanup");
            cleanupParams.put("success", "true");
            cleanupParams.put("message", "停止TinCard录音并清理资源");

            TcRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_audio_stoprecord_cleanup",
                "停止TinCard录音并清理资源",
                cleanupParams
            );

            // 重置计数器
            heartbeatCount = 0;
            bufferSendCount = 0;
            jsCallbackCount = 0;

        } catch (Exception e) {
            TnLogUtil.debug("TinCardModule ", "stopRecordingAndCleanup异常: " + e.getMessage());
        }
    }

    /**
     * 停止真实录音
     */
    private void stopRealRecording() {
        try {
            // 仅记录停止日志
            Map<String, Object> stopParams = new HashMap<>();
            stopParams.put("event", "tincard_audio_stop_realrecord_success");
            stopParams.put("success", "true");
            stopParams.put("message", "真实TinCard录音已停止");

            TnLogManager.getInstance().addLog(stopParams);
        } catch (Exception e) {
        }
    }

    /**
     * 解析文件路径，支持多种路径格式
     * @param filePath 输入的文件路径
     * @return 解析后的绝对路径，失败返回空字符串
     */
    private String resolveFilePath(String filePath) {
        // A null filePath throws on startsWith and yields "", the same as any other failure.
        try {
            // 如果已经是绝对路径，直接返回
            if (filePath.startsWith("/")) {
                TnLogUtil.debug("TinCardModule ", "使用绝对路径: " + filePath);
                return filePath;
            }

            // 处理不同的路径前缀
            String relativePath = filePath;

            if (filePath.startsWith("store://")) {
                // store://xxx 格式
                relativePath = filePath.substring(8); // 移除 "store://"
                TnLogUtil.debug("TinCardModule ", "移除store://前缀，剩余路径: " + relativePath);
            } else if (filePath.startsWith("cache://")) {
                // cache://xxx 格式 - 使用缓存目录
                relativePath = filePath.substring(8); // 移除 "cache://"
                File cacheDir = mUniSDKInstance.getContext().getCacheDir();
                String fullPath = new File(cacheDir, relativePath).getAbsolutePath();
                TnLogUtil.debug("TinCardModule ", "使用缓存目录: " + fullPath);
                return fullPath;
            } else if (filePath.startsWith("__doc://")) {
                // __doc:// 格式
                relativePath = filePath.substring(8); // 移除 "__doc://"
                TnLogUtil.debug("TinCardModule ", "移除__doc://前缀，剩余路径: " + relativePath);
            } else if (filePath.startsWith("file://")) {
                // file:// 格式
                relativePath = filePath.substring(7); // 移除 "file://"
                TnLogUtil.debug("TinCardModule ", "移除file://前缀: " + relativePath);
                return relativePath;
            }

            // 使用外部文件目录处理相对路径
            File externalDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
            if (externalDir != null && !externalDir.exists()) {
                externalDir.mkdirs();
            }

            String fullPath = new File(externalDir, relativePath).getAbsolutePath();
            return fullPath;

        } catch (Exception e) {
            return "";
        }
    }

}
