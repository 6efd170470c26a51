/*
 * Turns raw 16-bit little-endian PCM packets into loudness readings and checks them in 2000 ms
 * windows for silent, low or normal sound. Audio threads call processAudioData, which only adds
 * each packet's level to the current window under dataLock. A runnable on the main looper then
 * averages the window, updates a counter of consecutive silent windows, starts or stops the
 * ResetRecorderScheduler, and posts listener callbacks to the main thread. initialize must run
 * before startMonitoring, because startMonitoring returns early while context is null. The
 * scheduler's callback asks AudioRecordManager to reset the recorder, and checkPostResetStatus,
 * when called after a reset, decides whether the scheduler keeps running.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 音频数据状态监听器
 * 逐包收集音频级别，由定时任务统一处理（每2秒计算一次平均值）
 */
public class AudioDataMonitor {
    private static final String TAG = "TNAudioDataMonitor "; // 日志标签
    /**
     * Level is a fraction of full scale 32768, so a packet is silent when its mean absolute sample
     * is below about 0.33, which in practice means a run of zeros.
     */
    private static final double SILENT_THRESHOLD = 1e-5; // 静音判定阈值（音频幅度，0-1范围）
    /**
     * 0.01 of full scale is a mean absolute sample of about 328; levels from 1e-5 up to but not
     * including 0.01 count as low.
     */
    private static final double LOW_LEVEL_THRESHOLD = 0.01; // 低音量判定阈值（音频幅度，0-1范围）
    /**
     * With 2000 ms windows, 9000 consecutive silent windows is 18000 seconds; any low or normal
     * window sets the count back to zero.
     */
    private static final int MAX_SILENT_COUNT = 9000; // 静音触发次数上限，达到后停止监听

    /**
     * Milliseconds, used both for the first post and for each repost of the analysis runnable.
     */
    private static final int ANALYSIS_INTERVAL = 2000; // 分析间隔 统计当前数据和判断状态
    // 原子布尔类型，保证多线程环境下状态判断的安全性
    private final AtomicBoolean isMonitoring = new AtomicBoolean(false);

    public enum AudioDataStatus {
        NORMAL("正常", 0),          // 音频数据正常
        SILENT("静音", 1),          // 连续静音
        LOW_LEVEL("音量过低", 2);   // 音量过低

        private final String description;
        private final int code;

        AudioDataStatus(String description, int code) {
            this.description = description;
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Packet counters add up from the last resetQualityInfo, while averageLevel and status hold
     * only the latest analysed window; all writes happen under dataLock.
     */
    public static class AudioQualityInfo {
        public AudioDataStatus status; // 状态
        public double averageLevel; // 平均音频级别
        public int silentPackets; // 静音包数
        public int lowLevelPackets; // 低音量包数
        public int normalPackets; // 正常包数
        public long totalPackets; // 总包数
        public long lastUpdateTime; // 最后更新时间
    }

    private static volatile AudioDataMonitor instance; // 单例实例（volatile保证多线程可见性）
    private static final Object lock = new Object(); // 单例锁

    /**
     * Iterated on the main thread by the notify methods and emptied by clearDataListeners.
     */
    private final List<AudioDataListener> listeners = new ArrayList<>(); // 数据监听器列表
    private final AudioQualityInfo qualityInfo = new AudioQualityInfo(); // 音频质量信息对象
    private final Object dataLock = new Object();// 数据锁

    // 定时分析相关字段
    private double sumLevels = 0.0; // 累计音频级别
    /**
     * Together with sumLevels this is the current window's accumulator; both are zeroed after each
     * analysis and by resetQualityInfo.
     */
    private int analysisPacketCount = 0; // 分析期间包数
    /**
     * Counts consecutive silent windows, not packets; a value of 1 is what starts the reset
     * scheduler.
     */
    private int silentTriggerCount = 0; // 连续静音触发计数器
    /**
     * Default of 5, replaced by initialize; it is only passed on to the scheduler, which defines
     * its unit.
     */
    private int resetInterval = 5; // 重置录音器的间隔时间
    // 定时分析任务
    private final Runnable periodicAnalysisRunnable = new Runnable() {
        public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

        // Reposts itself only while monitoring is on, so once stopMonitoring clears the flag the
        // chain ends after any run already in progress.
        @Override
        public void run() {
            // The instrumentation hooks bracket the body, and sufRunMethod still runs when the
            // body throws, because the catch is empty.
            NBSRunnableInstrumentation.preRunMethod(this);
            try {
                if (isMonitoring.get()) {
                    performPeriodicAnalysis();
                    analysisHandler.postDelayed(this, ANALYSIS_INTERVAL); // 每2秒执行一次
                }
            } catch (Exception e) {
            }
            NBSRunnableInstrumentation.sufRunMethod(this);
        }
    };

    private final Handler mainHandler;
    /**
     * Both handlers use the main looper, so periodic analysis and listener notification run one at
     * a time on the same thread.
     */
    private final Handler analysisHandler;
    /**
     * Volatile because checkPostResetStatus can read it from a thread other than the analysis
     * thread.
     */
    private volatile AudioDataStatus currentStatus = AudioDataStatus.NORMAL; // 当前状态
    private final ResetRecorderScheduler resetRecorderSchedulerr;
    private Context context;
    /**
     * Starts at 0, so the first analysed packet always logs its volume.
     */
    private long lastSendAudioLevelTime = 0;


    /**
     * 私有构造函数（单例模式）
     * 初始化内部组件和定时任务
     */
    private AudioDataMonitor() {
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.analysisHandler = new Handler(Looper.getMainLooper());

        // resetRecorderSchedulerr has not been assigned yet at this point, which is why
        // resetQualityInfo checks it for null before stopping it.
        resetQualityInfo();
        this.currentStatus = AudioDataStatus.NORMAL;

        // 使用 int 类型间隔
        this.resetRecorderSchedulerr = new ResetRecorderScheduler(2, resetInterval);

        // When the scheduler fires after monitoring has ended, the callback stops the scheduler
        // instead of resetting the recorder, so stale ticks do nothing.
        this.resetRecorderSchedulerr.setOnResetListener(new ResetRecorderScheduler.onResetListener() {
            @Override
            public void onReset(int index) {
                try {
                    if (!isMonitoring.get()) {
                        TnLogUtil.debug(TAG, "已停止监听，取消重置录音器操作 --》" + index);
                        if (resetRecorderSchedulerr != null) {
                            resetRecorderSchedulerr.stop();
                        }
                        return;
                    }
                    TnLogUtil.debug(TAG, "重置录音器 --》" + index);
                    AudioRecordManager.getInstance().resetRecorder();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * 获取单例实例（双重检查锁定）
     * @return AudioDataMonitor 单例对象
     */
    public static AudioDataMonitor getInstance() {
        // Double-checked locking; the volatile field makes a fully built instance visible to
        // threads that skip the lock.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AudioDataMonitor();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化方法：设置上下文和重置间隔
     * @param context 应用程序上下文（会自动转换为 ApplicationContext）
     * @param resetInterval 重置录音器的间隔时间
     */
    public void initialize(Context context, int resetInterval) {
        // Keeps only the application context so no shorter-lived context is held by the singleton;
        // a null argument throws here.
        this.context = context.getApplicationContext();
        this.resetInterval = resetInterval;
        // Pushes the new interval into the scheduler that the constructor already created.
        resetRecorderSchedulerr.setResetInterval(resetInterval);
    }

    /**
     * 启动音频数据监听
     * 前提：必须先调用 initialize() 方法初始化，否则不会启动
     */
    public void startMonitoring() {
        try {
            // 检查是否已初始化
            if (this.context == null) {
                TnLogUtil.eDebug(TAG, "监听器未初始化，请先调用initialize()");
                // Without initialize the flag stays false, so later packets and ticks are ignored.
                return;
            }
            // 检查是否已在运行
            if (isMonitoring.get()) {
                TnLogUtil.debug(TAG, "数据监听器已在运行");
                // A second start neither resets counts nor posts a second runnable, which would
                // double the analysis rate.
                return;
            }
            // 设置原子状态为监听中
            isMonitoring.set(true);
            // 重置质量信息
            resetQualityInfo();
            // 启动定时分析任务
            startPeriodicAnalysis();
        } catch (Exception e) {
        }
    }

    /**
     * 停止音频数据监听
     */
    public void stopMonitoring() {
        try {
            // Stopping twice is harmless because the second call returns here.
            if (!isMonitoring.get()) {
                return;
            }
            // 设置原子状态为未监听
            isMonitoring.set(false);
            TnLogUtil.debug(TAG, "停止监听音频数据");
            // 停止定时分析任务
            stopPeriodicAnalysis();
            // 暂停重置调度器
            if (resetRecorderSchedulerr != null) {
                // The scheduler is stopped as well, because its callback alone would only stop it
                // on the next tick.
                resetRecorderSchedulerr.stop();
                TnLogUtil.debug(TAG, "停止重置录音器调度器");
            }
        } catch (Exception e) {
        }
    }

    /**
     * 处理音频数据包
     * 只收集数据，不立即处理，由定时任务统一处理
     * @param audioData 音频数据字节数组
     * @param dataSize  数据有效长度
     */
    public void processAudioData(byte[] audioData, int dataSize) {
        try {
            // 检查监听状态和参数有效性
            if (!isMonitoring.get() || audioData == null || dataSize <= 0) {
                // Packets that arrive while monitoring is off are dropped, not buffered for the
                // next window.
                return;
            }

            // 同步更新质量信息
            long currentTime = System.currentTimeMillis();
            // The same lock guards performPeriodicAnalysis, so a window's sum and count can't be
            // read between the two updates.
            synchronized (dataLock) {
                // 更新基础统计信息
                qualityInfo.totalPackets++; // 总包数+1
                qualityInfo.lastUpdateTime = currentTime; // 更新时间戳

                // 分析音频质量并更新计数
                analyzeAudioQuality(audioData, dataSize);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 分析音频质量并更新包计数
     * @param audioData 音频数据
     * @param dataSize  数据长度
     */
    private void analyzeAudioQuality(byte[] audioData, int dataSize) {
        try {
            // 计算当前包的音频级别
            double currentLevel = calculateAudioLevel(audioData, dataSize);

            // Logs at most once every 50000 ms; the level is scaled by 1000, so a level of 0.02 is
            // logged as 20.0.
            if (System.currentTimeMillis() - lastSendAudioLevelTime > 50000) {
                // 当前录音的音量
                double scaledLevel = currentLevel * 1000;
                TnLogUtil.debug(TAG, "当前录音的音量：" + scaledLevel);
                Map<String, String> logMap = new HashMap<>();
                logMap.put("event", "plugin_audio_voice_level");
                logMap.put("success", "true");
                logMap.put("message", "当前录音的音量：" + scaledLevel);
                TnLogManager.getInstance().addLog(logMap);
                lastSendAudioLevelTime = System.currentTimeMillis();
            }

            // Adds the per-packet level to the window; the average is taken per packet, whatever
            // each packet's size.
            sumLevels += currentLevel; // 累计到总和
            analysisPacketCount++; // 分析期间包数+1

            // 检测当前包状态并更新计数
            AudioDataStatus packetStatus = detectPacketStatus(currentLevel);
            // Per-packet counts are kept for reporting only; the window status comes from the
            // average level alone.
            updatePacketCounts(packetStatus);

        } catch (Exception e) {
        }
    }

    /**
     * 计算音频级别（PCM 16位数据的平均绝对幅度）
     * @param audioData 音频数据
     * @param dataSize  数据长度（字节数）
     * @return 音频级别（0.0-1.0范围）
     */
    private double calculateAudioLevel(byte[] audioData, int dataSize) {
        // 空数据返回0
        if (dataSize < 2) {
            // Fewer than 2 bytes holds no complete sample, and a level of 0.0 makes the packet
            // count as silent.
            return 0.0;
        }

        try {
            // With dataSize 5, evenSize is 4, giving 2 samples; the odd trailing byte is ignored.
            int evenSize = dataSize / 2 * 2; // 只处理完整的16位采样
            long sumAbs = 0; // 绝对值之和（使用long类型防止溢出）
            // Example: bytes 00 01 give 256 and bytes 00 FF give -256, so sumAbs is 512 and the
            // level is 512/(32768*2) ≈ 0.0078, which is LOW_LEVEL; Math.abs on the promoted int
            // maps -32768 to 32768, so full scale gives exactly 1.0.
            int sampleCount = evenSize / 2; // 16位=2字节 → 采样点数 = 字节数/2

            // 按16位小端序解析音频数据（PCM常见格式：低位字节在前）
            for (int i = 0; i < evenSize; i += 2) {
                // 组合为有符号16位整数：高位字节<<8 + 低位字节
                // 注意：低位字节需与0xFF相与，避免符号扩展导致的错误
                short sample = (short) ((audioData[i + 1] << 8) | (audioData[i] & 0xFF));
                // 累加样本绝对值
                sumAbs += Math.abs(sample);
            }
            // 计算平均绝对幅度
            double level = sampleCount > 0 ? sumAbs / (32768.0 * (double) (sampleCount)) : 0.0;

            // 归一化到0-1范围（避免超过1.0）
            return Math.min(level, 1.0);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"计算音频级别失败: " + e.getMessage());
            // A dataSize larger than the array throws while indexing and ends up here, so such a
            // packet counts as silent.
            return 0.0;
        }
    }

    /**
     * 检测音频数据状态（单个包）
     * @param audioLevel 音频级别（0.0-1.0）
     * @return 对应的音频状态
     */
    private AudioDataStatus detectPacketStatus(double audioLevel) {
        // 低于静音阈值 → 静音状态
        if (audioLevel < SILENT_THRESHOLD) {
            // Comparisons are strict, so a level of exactly 1e-5 is LOW_LEVEL and exactly 0.01 is
            // NORMAL.
            return AudioDataStatus.SILENT;
        }
        // 低于低音量阈值 → 低音量状态
        else if (audioLevel < LOW_LEVEL_THRESHOLD) {
            return AudioDataStatus.LOW_LEVEL;
        }
        // 正常状态
        else {
            return AudioDataStatus.NORMAL;
        }
    }

    /**
     * 更新包状态计数
     * @param status 音频状态
     */
    private void updatePacketCounts(AudioDataStatus status) {
        // NORMAL, SILENT and LOW_LEVEL each have a case, so every packet increments exactly one
        // counter.
        switch (status) {
            case NORMAL:
                qualityInfo.normalPackets++; // 正常包计数+1
                break;
            case SILENT:
                qualityInfo.silentPackets++; // 静音包计数+1
                break;
            case LOW_LEVEL:
                qualityInfo.lowLevelPackets++; // 低音量包计数+1
                break;
        }
    }

    /**
     * 开始定时分析任务
     */
    private void startPeriodicAnalysis() {
        // The first analysis runs 2000 ms after start, not at once.
        analysisHandler.postDelayed(periodicAnalysisRunnable, ANALYSIS_INTERVAL);
    }

    /**
     * 停止定时分析任务
     */
    private void stopPeriodicAnalysis() {
        // Removes only a pending post; a run already executing finishes, and it won't repost
        // because the flag is already false.
        analysisHandler.removeCallbacks(periodicAnalysisRunnable);
    }

    /**
     * 执行定时分析
     * 计算平均音频级别并更新质量信息
     */
    private void performPeriodicAnalysis() {
        try {
            // An empty window is skipped entirely, leaving the status, the silent count and the
            // scheduler unchanged. Example: packet levels 0.004 and 0.02 average 0.012, so the
            // window is NORMAL even though one packet was low.
            synchronized (dataLock) {
                // 避免除零错误
                if (analysisPacketCount > 0) {
                    // 计算平均音频级别
                    qualityInfo.averageLevel = sumLevels / (double) (analysisPacketCount);
                    // 分析收集到的数据
                    AudioDataStatus newStatus = analyzeCollectedData();
                    // 检查状态是否需要触发
                    checkStatusTrigger(newStatus);
                    // 更新质量信息中的状态
                    qualityInfo.status = currentStatus;

                    // 重置分析计数
                    sumLevels = 0.0;
                    // Clearing here starts the next window from nothing, so each average covers
                    // about 2000 ms of packets.
                    analysisPacketCount = 0;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 分析收集到的数据并确定状态
     * @return 音频数据状态
     */
    private AudioDataStatus analyzeCollectedData() {
        // 没有数据包时返回正常状态
        if (qualityInfo.totalPackets == 0) {
            // totalPackets is cumulative since the last reset, not per window.
            return AudioDataStatus.NORMAL;
        }

        // 根据平均音频级别判断状态
        if (qualityInfo.averageLevel < SILENT_THRESHOLD) {
            return AudioDataStatus.SILENT;
        } else if (qualityInfo.averageLevel < LOW_LEVEL_THRESHOLD) {
            return AudioDataStatus.LOW_LEVEL;
        } else {
            return AudioDataStatus.NORMAL;
        }
    }

    /**
     * 检查静音状态触发
     * @param newStatus 新的音频状态
     */
    private void checkStatusTrigger(AudioDataStatus newStatus) {
        try {
            // Checked before counting, so the stop happens on the window after the 9000th silent
            // one; stopMonitoring doesn't take dataLock, so calling it here while holding that
            // lock does not block.
            if (silentTriggerCount >= MAX_SILENT_COUNT){
                stopMonitoring();
            }
            // 检测到静音状态
            if (newStatus == AudioDataStatus.SILENT) {
                // This branch only counts windows and drives the scheduler; it doesn't call
                // updateDataStatus, so currentStatus keeps its previous value.
                silentTriggerCount++; // 静音计数+1

                // 首次检测到静音时启动重置调度器
                if (silentTriggerCount == 1) {
                    if (resetRecorderSchedulerr != null) {
                        // The scheduler starts only on the first silent window of a run, not again
                        // on each later one.
                        resetRecorderSchedulerr.start();
                        TnLogUtil.debug(TAG, "首次检测到静音，启动重置录音器调度器");
                    }
                }

                TnLogUtil.debug(TAG, String.format("可能触发静音 (第%d次)", silentTriggerCount));

            } else if (newStatus == AudioDataStatus.LOW_LEVEL) {
                // 低音量状态直接通知（不累计计数）
                silentTriggerCount = 0;
                // Every low window calls updateDataStatus, so onLowLevelDetected fires once per
                // low window, while onDataStatusChanged fires only on the change from NORMAL.
                updateDataStatus(AudioDataStatus.LOW_LEVEL);

            } else {
                // 检测到正常状态
                if (silentTriggerCount > 0) {
                    TnLogUtil.debug(TAG, String.format("检测到正常状态，重置触发计数器 (静音:%d)", silentTriggerCount));
                    // 重置静音触发计数
                    silentTriggerCount = 0;
                    if (resetRecorderSchedulerr != null) {
                        // Recovery stops the scheduler only when silence had been counted; a
                        // normal window with a count of 0 leaves it alone.
                        resetRecorderSchedulerr.stop();
                        // The logged count is already 0 here, because it is cleared just above.
                        TnLogUtil.debug(TAG, "静音恢复，停止重置调度器:" + silentTriggerCount);
                    }
                }
                // 如果当前状态不是正常，更新为正常
                if (currentStatus != AudioDataStatus.NORMAL) {
                    TnLogUtil.debug(TAG, "音频恢复正常");
                    // NORMAL is posted only on a change, so steady normal audio sends no
                    // callbacks.
                    updateDataStatus(AudioDataStatus.NORMAL);
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"状态触发检查失败: " + e.getMessage());
        }
    }

    /**
     * 更新数据状态
     * 在主线程通知监听器
     * @param newStatus 新状态
     */
    private void updateDataStatus(AudioDataStatus newStatus) {
        try {
            // 记录旧状态
            AudioDataStatus oldStatus = currentStatus;
            // 在状态更新前判断是否停止调度器
            boolean shouldStopScheduler = shouldStopScheduler(oldStatus, newStatus);

            // Only non-silent targets can stop the scheduler, and not while AudioRecordManager
            // reports a reset in progress.
            if (shouldStopScheduler && resetRecorderSchedulerr != null) {
                resetRecorderSchedulerr.stop();
            }

            // 更新状态
            currentStatus = newStatus;

            // 在主线程通知监听器
            mainHandler.post(() -> {
                // Both calls run later on the main thread, in order: the change notice first, then
                // the specific callback.
                notifyStatusChanged(oldStatus, newStatus);
                handleSpecialStatus(newStatus);
            });
        } catch (Exception e) {
        }
    }

    // 判断是否应该停止调度器
    private boolean shouldStopScheduler(AudioDataStatus oldStatus, AudioDataStatus newStatus) {
        // While a reset is running the scheduler is kept; checkPostResetStatus makes the decision
        // once the reset has completed.
        if (AudioRecordManager.getInstance().isResetting()) {
            TnLogUtil.debug(TAG, "录音器正在重置中，暂不停止调度器，等重置完成后判断");
            return false; // 正在重置时不停止调度器
        }

        // 只有在不是静音状态时才停止调度器
        return newStatus != AudioDataStatus.SILENT;
    }

    // 重置完成后检查状态
    public void checkPostResetStatus() {
        try {
            // Can run while analysis is in progress; it reads only the volatile status and the
            // atomic flag, plus silentTriggerCount below.
            TnLogUtil.debug(TAG, "录音器重置完成，检查当前状态: " + currentStatus.getDescription() + ", 监听状态: " + isMonitoring.get());

            if (!isMonitoring.get()){
                // With monitoring off, the scheduler is stopped whatever the current status is.
                if (resetRecorderSchedulerr != null){
                    resetRecorderSchedulerr.stop();
                    TnLogUtil.debug(TAG, "重置完成时已停止监听，强制停止重置调度器");
                }
                return;
            }

            // 如果状态不是静音，则停止调度器
            if (currentStatus != AudioDataStatus.SILENT) {
                // Also needs the silent count to be 0, so a run of silent windows that is still
                // being counted keeps the scheduler going.
                if (resetRecorderSchedulerr != null && silentTriggerCount == 0) {
                    resetRecorderSchedulerr.stop();
                    TnLogUtil.debug(TAG, "重置完成后检测到非静音状态，停止重置调度器" + silentTriggerCount);
                }
            } else {
                TnLogUtil.debug(TAG, "重置完成后仍为静音状态，调度器继续运行");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"重置后状态检查失败: " + e.getMessage());
        }
    }

    /**
     * 处理特殊状态（静音、低音量）
     * 直接通知监听器，由监听器决定是否需要停止监听
     * @param status 当前音频状态
     */
    private void handleSpecialStatus(AudioDataStatus status) {
        // NORMAL has no case here, so a return to normal triggers no extra callback.
        switch (status) {
            case SILENT:
                notifySilentDetected();
                return;
            case LOW_LEVEL:
                notifyLowLevelDetected();
                break;
        }
    }

    /**
     * 通知状态变化
     * @param oldStatus 旧状态
     * @param newStatus 新状态
     */
    private void notifyStatusChanged(AudioDataStatus oldStatus, AudioDataStatus newStatus) {
        try {
            // 仅在从正常状态变为非正常状态时通知
            if (oldStatus == AudioDataStatus.NORMAL && newStatus != AudioDataStatus.NORMAL) {
                // 遍历所有监听器，单独处理每个监听器的异常（避免影响其他监听器）
                for (AudioDataListener listener : listeners) {
                    // Each listener has its own try, so one that throws doesn't keep the listeners
                    // after it from being notified.
                    try {
                        listener.onDataStatusChanged(oldStatus, newStatus);
                    } catch (Exception e) {
                        TnLogUtil.eDebug(TAG,"通知状态变化失败: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通知静音检测
     * 检测到静音时调用
     */
    private void notifySilentDetected() {
        try {
            // 遍历所有监听器，单独处理每个监听器的异常
            for (AudioDataListener listener : listeners) {
                try {
                    listener.onSilentDetected();
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG,"通知静音检测失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 通知低音量检测
     */
    private void notifyLowLevelDetected() {
        try {
            // 遍历所有监听器，单独处理每个监听器的异常
            for (AudioDataListener listener : listeners) {
                try {
                    listener.onLowLevelDetected();
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG,"通知低音量检测失败: " + e.getMessage());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 重置音频质量信息
     * 重置所有计数器和状态
     */
    private void resetQualityInfo() {
        // Takes the same lock as packet intake, so a packet can't land halfway through the clear.
        synchronized (dataLock) {
            // 重置所有质量计数
            qualityInfo.averageLevel = 0.0;
            qualityInfo.silentPackets = 0;
            qualityInfo.lowLevelPackets = 0;
            qualityInfo.normalPackets = 0;
            qualityInfo.totalPackets = 0;
            // Set to now rather than 0, so the time reads as the reset moment until the next
            // packet arrives.
            qualityInfo.lastUpdateTime = System.currentTimeMillis();
            qualityInfo.status = AudioDataStatus.NORMAL;
            // Clearing the silent count means the next silent window counts as the first again and
            // starts the scheduler.
            silentTriggerCount = 0;

            // 停止重置调度器
            if (resetRecorderSchedulerr != null) {
                resetRecorderSchedulerr.stop();
            }

            // 清空分析状态
            sumLevels = 0.0;
            analysisPacketCount = 0;
        }
    }

    /**
     * 清除所有数据监听器
     */
    public void clearDataListeners() {
        try {
            // Listeners removed here receive no callbacks that are already posted but not yet run,
            // because the loops read the list only when they execute.
            listeners.clear();
            TnLogUtil.debug(TAG,"清除所有数据监听器");
        } catch (Exception e) {
        }
    }

    /**
     * 释放资源（彻底清理）
     * 停止监听、清除监听器、释放上下文等
     */
    public void release() {
        // After release, context is null, so startMonitoring refuses until initialize is called
        // again; the singleton itself remains.
        try {
            // 停止监听
            stopMonitoring();
            // 清除所有监听器
            clearDataListeners();
            // 释放上下文引用
            this.context = null;
            // 停止重置操作调度器
            if (resetRecorderSchedulerr != null) {
                // Also covers the case where monitoring was already off, when stopMonitoring
                // returns before reaching its own stop.
                resetRecorderSchedulerr.stop();
            }

            // Logs the silent count left at release; neither stopMonitoring nor release clears it.
            TnLogUtil.debug(TAG,"音频数据监听器资源已释放" + silentTriggerCount);
        } catch (Exception e) {
        }
    }

    /**
     * 音频数据状态监听器接口
     * 定义音频状态变化的回调方法
     */
    public interface AudioDataListener {
        /**
         * 数据状态变化回调
         * @param oldStatus 旧状态
         * @param newStatus 新状态
         */
        void onDataStatusChanged(AudioDataStatus oldStatus, AudioDataStatus newStatus);

        /**
         * 静音检测回调
         * 当检测到设备静音时触发
         */
        void onSilentDetected();

        /**
         * 低音量检测回调
         * 当检测到音量过低时触发
         */
        void onLowLevelDetected();
    }
}
