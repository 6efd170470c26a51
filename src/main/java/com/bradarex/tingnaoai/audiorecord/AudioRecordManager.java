/*
 * Wraps a single process-wide Android AudioRecord microphone capture, with optional RNNoise
 * denoising and voice-activity tracking. Callers set a config, call initialize with a Context,
 * then startRecording, and then pull PCM through read. When noise reduction is on, read denoises
 * each chunk in place and passes the VAD probability to VADProcessor and to an optional callback.
 * cleanup stops and releases the recorder and the denoiser and logs session statistics.
 * resetRecorder runs cleanup, pauses, re-initializes and restarts, then notifies AudioDataMonitor
 * and sends a broadcast; three atomic flags track the initialized, recording and resetting states.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.app.ActivityCompat;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton: the private constructor means the only instance comes from getInstance.
 */
public class AudioRecordManager {
    private static final String TAG = "TNRecord Manager ";

    /**
     * volatile lets the unlocked first null check in getInstance see a fully constructed instance.
     */
    private static volatile AudioRecordManager instance;
    private static final Object lock = new Object();

    /**
     * True only while resetRecorder runs, so isResetting lets observers tell a deliberate teardown
     * apart from a failure.
     */
    private final AtomicBoolean isResetRecording = new AtomicBoolean(false);
    /**
     * True from a successful initialize until the next cleanup releases the recorder.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Set by startRecording and cleared by stopRecording; read returns -1 while it is false.
     */
    private final AtomicBoolean isRecording = new AtomicBoolean(false);

    private AudioRecord microphoneRecord;
    private AudioRecordConfig config;
    /**
     * Stored by initialize so that resetRecorder can re-initialize and broadcasts have a sender;
     * it is null until initialize is first called.
     */
    private Context mContext;

    private AudioRecordManager() {
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check stops two racing threads from each creating one.
     */
    public static AudioRecordManager getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AudioRecordManager();
                }
            }
        }
        return instance;
    }

    /**
     * Copies enableNoiseReduction into the live flag but does not create the denoiser; initialize
     * does that. A null config leaves the flag unchanged and makes the next initialize fail.
     */
    public void setConfig(AudioRecordConfig config) {
        this.config = config;
        if (config != null) {
            noiseReductionActive = config.enableNoiseReduction;
        }
    }

    /**
     * Returns false on a null config, on a recorder that is not in the initialized state, or on
     * any exception. Both failure paths after the build call cleanup, so no half-built recorder is
     * left behind.
     */
    public boolean initialize(Context context) {
        this.mContext = context;
        if (this.config == null) {
            TnLogUtil.eDebug(TAG, "配置为空，无法初始化AudioRecord");
            sendErrorDataBroadcast("录音配置为空", "config_null");
            return false;
        }
        try {
            {
                // A missing RECORD_AUDIO permission is only logged, and execution continues to the
                // build below.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    TnLogUtil.eDebug(TAG, "没有麦克风权限，无法初始化麦克风录音器");
                }
            }
            // An audioChannel of 1 selects mono, and any other value, for example 2 or 0, selects
            // stereo.
            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(this.config.audioEncoding)
                    .setSampleRate(this.config.sampleRate)
                    .setChannelMask(this.config.audioChannel == 1 ?
                            AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO)
                    .build();
            // Uses the platform minimum for this rate, channel and encoding. For an unsupported
            // combination this is a negative error code, which the builder rejects with an
            // exception that is handled by the catch.
            int minBufferSize = AudioRecord.getMinBufferSize(
                    this.config.sampleRate,
                    this.config.audioChannel == 1 ?
                            AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO,
                    this.config.audioEncoding);
            microphoneRecord = new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(audioFormat)
                    .setBufferSizeInBytes(minBufferSize)
                    .build();
            // A build can return an object whose native setup failed, so the state must be checked
            // before the recorder is used.
            if (microphoneRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                TnLogUtil.eDebug(TAG, "AudioRecord初始化失败");
                cleanup();
                return false;
            }
            // The flag is set before the denoiser starts, so a denoiser failure does not fail
            // initialize; initializeRNNoise only clears noiseReductionActive.
            isInitialized.set(true);
            if (noiseReductionActive) {
                initializeRNNoise();
            }
            TnLogUtil.debug(TAG, "麦克风录音器初始化成功，采样率: " + this.config.sampleRate +
                    "，编码: " + this.config.audioEncoding + "，降噪功能: " + (noiseReductionActive ? "启用" : "禁用"));
            return true;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "麦克风录音器初始化失败" + e);
            cleanup();
            return false;
        }
    }

    /**
     * Requires a prior successful initialize. If the platform start throws, the exception is
     * caught, isRecording stays false and false is returned.
     */
    public boolean startRecording() {
        if (!isInitialized.get() || microphoneRecord == null) {
            TnLogUtil.eDebug(TAG, "AudioRecord未初始化，无法开始录制");
            return false;
        }
        try {
            microphoneRecord.startRecording();
            isRecording.set(true);
            TnLogUtil.debug(TAG, "麦克风录音器启动成功");
            return true;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动麦克风录音器失败" + e);
            return false;
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        // Does nothing when there is no recorder or when it was never started.
        if (microphoneRecord == null) {
            return;
        }
        if (!isRecording.get()) {
            return;
        }
        try {
            // 检查AudioRecord状态，避免对已停止的录制器再次调用stop()
            if (microphoneRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                microphoneRecord.stop();
                TnLogUtil.debug(TAG, "麦克风AudioRecord停止成功");
            }
        } catch (Exception e) {
            sendErrorDataBroadcast("停止录制器失败: " + e.getMessage(), "stop_error");
            TnLogUtil.eDebug(TAG, "停止AudioRecord失败" + e);
        }
        // Cleared even when stop threw, so read stops handing out data either way.
        isRecording.set(false);
    }

    /**
     * Returns the byte count, a negative AudioRecord error code, or -1 when not recording or when
     * an exception occurs. Denoising overwrites buffer from offset to offset plus bytesRead.
     */
    public int read(byte[] buffer, int offsetInBytes, int sizeInBytes) {
        if (!isRecording.get() || microphoneRecord == null) {
            return -1;
        }
        try {
            int bytesRead = microphoneRecord.read(buffer, offsetInBytes, sizeInBytes);

            // Only positive reads are denoised, and only when the processor exists and reports
            // that it is initialized.
            if (bytesRead > 0 && noiseReductionActive &&
                rnNoiseProcessor != null && rnNoiseProcessor.isInitialized()) {
                processAudioWithNoiseReduction(buffer, offsetInBytes, bytesRead);
            }

            return bytesRead;
        } catch (Exception e) {
            sendErrorDataBroadcast("读取音频数据失败: " + e.getMessage(), "read_error");
            TnLogUtil.eDebug(TAG, "读取音频数据失败" + e);
            return -1;
        }
    }

    public boolean isValid() {
        return microphoneRecord != null &&
                microphoneRecord.getState() == AudioRecord.STATE_INITIALIZED &&
                isInitialized.get();
    }

    /**
     * Both the local flag and the platform state must agree, so a recorder stopped by the system
     * reads as not recording.
     */
    public boolean isRecording() {
        return isRecording.get() && microphoneRecord != null &&
                microphoneRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    public boolean isResetting() {
        return isResetRecording.get();
    }

    public AudioRecordConfig getConfig() {
        return config;
    }

    /**
     * Runs in order: stop, release the denoiser, release the recorder, reset the statistics. Each
     * step checks for null first, so a repeated call only resets the statistics again.
     */
    public void cleanup() {
        // 先停止录音（会进行安全检查）
        stopRecording();

        // 清理RNNoise资源
        cleanupRNNoise();

        if (microphoneRecord != null) {
            try {
                // Only an initialized recorder is released; otherwise the reference is simply
                // dropped.
                if (microphoneRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    microphoneRecord.release();
                    TnLogUtil.debug(TAG, "麦克风AudioRecord资源释放成功");
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "释放麦克风AudioRecord资源出错" + e);
            } finally {
                // The finally block clears the reference and the flag even if release throws, so
                // the next initialize starts from scratch.
                microphoneRecord = null;
                isInitialized.set(false);
            }
        }

        // 清理降噪统计
        resetNoiseReductionStats();
    }

    /**
     * Logs a summary only if frames were denoised. For example, 150 frames totalling 300 ms give
     * an average of 2.00 ms. It then zeros the counters and the log timer, so the next session
     * logs on its first frame.
     */
    private void resetNoiseReductionStats() {
        if (noiseReductionFrameCount > 0) {
            double totalAvgTime = noiseReductionFrameCount > 0 ?
                (double)totalNoiseReductionTime / noiseReductionFrameCount : 0;
            TnLogUtil.debug(TAG, String.format("【降噪会话结束】总处理帧数: %d | 平均处理耗时: %.2fms | 总耗时: %dms",
                noiseReductionFrameCount, totalAvgTime, totalNoiseReductionTime));
        }

        // 重置统计
        noiseReductionFrameCount = 0;
        totalNoiseReductionTime = 0;
        lastNoiseReductionLogTime = 0;
    }

    /**
     * 发送错误信息广播
     */
    private void sendErrorDataBroadcast(String errorMsg, String errorTag) {
        // Any failure, including a null mContext before initialize has run, is caught and only
        // logged.
        try {
            Intent intent = new Intent("com.ht.action.ACTION_ERROR_DATA");
            intent.putExtra("errorMsg", errorMsg);
            intent.putExtra("errorTag", errorTag);
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送录音数据广播失败" + e);
        }
    }

    /**
     * Returns the result of the re-initialize. The return value of startRecording is not checked,
     * so true means only that the recorder was rebuilt.
     */
    public boolean resetRecorder() {
        TnLogUtil.debug(TAG, "开始重置AudioRecord");
        try {
            // Set before teardown so that observers see the reset while the recorder is missing.
            isResetRecording.set(true);

            cleanup();
            // Pauses 500 ms between release and re-creation; an interrupt here is handled by the
            // catch, which clears the flag.
            Thread.sleep(500);

            if (mContext != null) {
                boolean success = initialize(mContext);
                if (success) {
                    TnLogUtil.debug(TAG, "AudioRecord重置成功");
                    startRecording();
                    isResetRecording.set(false);
                    // 【关键】：重置成功后立即触发状态检查
                    AudioDataMonitor.getInstance().checkPostResetStatus();
                    // 发送重置录音广播
                    Intent resetIntent = new Intent("com.ht.action.ACTION_RESET_RECORD");
                    // Tells listeners that the microphone is enabled again after a successful
                    // rebuild.
                    resetIntent.putExtra("enableMicrophone", true);
                    if (mContext != null) {
                        mContext.sendBroadcast(resetIntent);
                    }
                } else {
                    TnLogUtil.eDebug(TAG, "AudioRecord重置失败 - 重新初始化失败");
                    isResetRecording.set(false);
                    // 【关键】：重置失败也触发状态检查
                    AudioDataMonitor.getInstance().checkPostResetStatus();
                }
                return success;
            } else {
                TnLogUtil.eDebug(TAG, "AudioRecord重置失败 - 缺少上下文或配置");
                isResetRecording.set(false);
                return false;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "AudioRecord重置失败: " + e.getMessage());
            isResetRecording.set(false);
            // 【关键】：异常时也触发状态检查
            AudioDataMonitor.getInstance().checkPostResetStatus();
            return false;
        }
    }

    // ========== 降噪相关字段 ==========
    private RNNoiseProcessor rnNoiseProcessor;
    /**
     * The requested state. initializeRNNoise clears it when the denoiser fails to start.
     */
    private boolean noiseReductionActive = false;

    // ========== VAD相关字段 ==========
    private VADCallback vadCallback;
    /**
     * Created with the manager and never replaced, so VAD state and statistics persist across
     * cleanup and reset.
     */
    private VADProcessor vadProcessor = new VADProcessor();
    /**
     * Stores every probability returned by the denoiser, including negative failure values.
     */
    private float lastVadProb = 0.0f;

    // ========== 降噪统计 ==========
    private long noiseReductionFrameCount = 0;
    /**
     * Total in milliseconds, built from per-frame times that are each truncated to whole
     * milliseconds.
     */
    private long totalNoiseReductionTime = 0;

    // ========== 降噪日志相关 ==========
    private long lastNoiseReductionLogTime = 0;
    /**
     * At least 3000 ms between statistics log lines.
     */
    private static final long NOISE_REDUCTION_LOG_INTERVAL = 3000; // 3秒

    /**
     * VAD更新回调接口
     */
    public interface VADCallback {
        /**
         * Called on the thread that calls read, once for each chunk the denoiser processes
         * successfully.
         */
        void onVADUpdate(float probability, long timestamp);
    }

    /**
     * 初始化RNNoise降噪器
     */
    private void initializeRNNoise() {
        try {
            // Reuses an existing processor. A false result or an exception disables noise
            // reduction until it is enabled again.
            if (rnNoiseProcessor == null) {
                rnNoiseProcessor = new RNNoiseProcessor();
            }

            if (rnNoiseProcessor.initialize()) {
                TnLogUtil.debug(TAG, "RNNoise降噪处理器初始化成功");
            } else {
                TnLogUtil.wDebug(TAG, "RNNoise降噪处理器初始化失败，降噪功能将被禁用");
                noiseReductionActive = false;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "初始化RNNoise异常: " + e.getMessage());
            noiseReductionActive = false;
        }
    }

    /**
     * 清理RNNoise资源
     */
    private void cleanupRNNoise() {
        try {
            if (rnNoiseProcessor != null) {
                rnNoiseProcessor.release();
                // Dropping the reference lets setNoiseReductionEnabled(true) build a fresh
                // processor.
                rnNoiseProcessor = null;
                TnLogUtil.debug(TAG, "RNNoise资源清理完成");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "清理RNNoise资源异常: " + e.getMessage());
        }
    }

    /**
     * 对音频数据进行降噪处理
     */
    private void processAudioWithNoiseReduction(byte[] buffer, int offset, int length) {
        long startTime = System.nanoTime();

        try {
            // 创建临时缓冲区
            byte[] inputBuffer = new byte[length];
            byte[] outputBuffer = new byte[length];

            // 复制输入数据
            System.arraycopy(buffer, offset, inputBuffer, 0, length);

            // 计算输入音频电平
            double inputRMS = calculateRMS(inputBuffer, 0, length);

            // 使用RNNoise处理
            float vadProbability = rnNoiseProcessor.processAudioWithVAD(
                inputBuffer, outputBuffer, config.sampleRate);
            lastVadProb = vadProbability;

            // A negative probability means processing failed, and the caller's buffer keeps the
            // raw audio.
            if (vadProbability >= 0) { // 处理成功
                // 计算输出音频电平
                double outputRMS = calculateRMS(outputBuffer, 0, length);

                // 将处理后的数据写回原缓冲区
                System.arraycopy(outputBuffer, 0, buffer, offset, length);

                // VAD state is updated only after the denoised audio has been written back.
                vadProcessor.detectSpeech(vadProbability);

                // 调用VAD回调
                if (vadCallback != null) {
                    vadCallback.onVADUpdate(vadProbability, System.currentTimeMillis());
                }

                // 更新统计
                long endTime = System.nanoTime();
                // Integer division truncates, so a frame taking 0.8 ms adds 0.
                long processingTime = (endTime - startTime) / 1_000_000; // 转换为毫秒
                totalNoiseReductionTime += processingTime;
                noiseReductionFrameCount++;

                // 定期输出日志 - 显示录音处理前后的音频数据长度和大小
                long currentTime = System.currentTimeMillis();
                // The first processed frame after a reset always logs, because the last log time
                // is 0.
                if (currentTime - lastNoiseReductionLogTime >= NOISE_REDUCTION_LOG_INTERVAL) {
                    double avgProcessingTime = noiseReductionFrameCount > 0 ?
                        (double)totalNoiseReductionTime / noiseReductionFrameCount : 0;

                    // 计算降噪效果
                    String comparison = "无变化";
                    if (inputRMS > 0) {
                        // An input RMS of 1000 and an output RMS of 600 give 40%, logged as a
                        // reduction. 1000 to 1100 gives -10%, logged as a 10% gain. Anything
                        // within ±5% counts as energy kept.
                        double reductionRate = (inputRMS - outputRMS) / inputRMS * 100;
                        if (reductionRate > 5) {
                            comparison = String.format("降噪%.1f%%", reductionRate);
                        } else if (reductionRate < -5) {
                            comparison = String.format("增益%.1f%%", Math.abs(reductionRate));
                        } else {
                            comparison = "能量保持";
                        }
                    }

                    TnLogUtil.debug(TAG, String.format("【降噪统计】处理帧数: %d | 平均耗时: %.2fms | 效果: %s | VAD: %.3f | 输入RMS: %.2f | 输出RMS: %.2f | 数据长度: %d字节 | 采样率: %dHz",
                        noiseReductionFrameCount, avgProcessingTime, comparison, lastVadProb,
                        inputRMS, outputRMS, length, config.sampleRate));

                    lastNoiseReductionLogTime = currentTime;
                }
            } else {
                TnLogUtil.wDebug(TAG, "RNNoise处理音频失败，使用原始音频");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "RNNoise处理音频异常: " + e.getMessage());
        }
    }

    /**
     * 计算RMS电平
     */
    private double calculateRMS(byte[] buffer, int offset, int length) {
        // Reads the bytes as little-endian signed 16-bit PCM samples.
        if (buffer == null || length == 0) {
            return 0.0;
        }

        int sampleCount = length / 2; // 16位PCM，每2字节一个样本
        long sumSquares = 0;

        // The loop stops before a trailing odd byte; for example, 5 bytes give 2 samples.
        for (int i = offset; i < offset + length - 1; i += 2) {
            // 将两个字节转换为一个16位样本
            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));
            // A squared sample is at most 32768², which is 1,073,741,824 and fits in an int before
            // it is widened into the long sum.
            sumSquares += sample * sample;
        }

        if (sampleCount > 0) {
            return Math.sqrt((double) sumSquares / sampleCount);
        }
        return 0.0;
    }

    /**
     * 归一化输出音频电平
     */
    private void normalizeOutputVolume(byte[] buffer, int offset, int length,
                                      double inputRMS, double outputRMS) {
        // Returns early when either level is below 100, so near-silence is not amplified.
        if (inputRMS < 100 || outputRMS < 100) {
            return; // 如果输入或输出电平太低，不进行调整
        }

        // 计算调整因子（限制在合理范围内）
        float gainFactor = (float) (inputRMS / outputRMS);
        // Clamps the gain to the range 0.1 to 2.0. For example, an input RMS of 1200 over an
        // output RMS of 400 gives 3.0, which is clamped to 2.0.
        gainFactor = Math.max(0.1f, Math.min(gainFactor, 2.0f)); // 限制在0.1-2.0之间

        // 应用调整
        int sampleCount = length / 2;
        for (int i = offset; i < offset + length - 1; i += 2) {
            // 将字节转换为16位样本
            short sample = (short) ((buffer[i + 1] << 8) | (buffer[i] & 0xFF));

            // 应用增益并限制在有效范围内
            float adjustedSample = sample * gainFactor;
            // Saturates at the 16-bit limits instead of wrapping; a sample of 20000 at gain 2.0
            // becomes 32767.
            if (adjustedSample > Short.MAX_VALUE) {
                adjustedSample = Short.MAX_VALUE;
            } else if (adjustedSample < Short.MIN_VALUE) {
                adjustedSample = Short.MIN_VALUE;
            }

            // 写回缓冲区
            short normalizedSample = (short) adjustedSample;
            // Writes the sample back in the same little-endian order in which it was read.
            buffer[i] = (byte) (normalizedSample & 0xFF);
            buffer[i + 1] = (byte) ((normalizedSample >> 8) & 0xFF);
        }

        // 只在有显著调整时记录
        if (Math.abs(gainFactor - 1.0f) > 0.05f) {
            TnLogUtil.debug(TAG, String.format("音量归一化: %.2fx (输入RMS: %.0f → 原始输出RMS: %.0f → 归一化后: %.0f)",
                gainFactor, inputRMS, outputRMS, inputRMS * gainFactor));
        }
    }

    /**
     * 设置降噪功能开关
     */
    public void setNoiseReductionEnabled(boolean enabled) {
        // Enabling builds and starts a processor only if none exists, so an existing processor
        // that failed to start is not retried. Disabling releases the processor at once.
        this.noiseReductionActive = enabled;
        if (enabled && rnNoiseProcessor == null) {
            initializeRNNoise();
        } else if (!enabled && rnNoiseProcessor != null) {
            cleanupRNNoise();
        }
        TnLogUtil.debug(TAG, "降噪功能已" + (enabled ? "启用" : "禁用"));
    }

    /**
     * 检查降噪功能是否已启用
     */
    public boolean isNoiseReductionEnabled() {
        // True only when the requested flag, the processor and its own initialized state all
        // agree.
        return noiseReductionActive && rnNoiseProcessor != null && rnNoiseProcessor.isInitialized();
    }

    /**
     * 设置VAD回调
     */
    public void setVADCallback(VADCallback callback) {
        this.vadCallback = callback;
        TnLogUtil.debug(TAG, "VAD回调监听器已" + (callback != null ? "设置" : "清除"));
    }

    /**
     * 获取最后的VAD概率值
     */
    public float getLastVADProbability() {
        return lastVadProb;
    }

    /**
     * 获取当前语音状态
     */
    public SpeechState getCurrentSpeechState() {
        // Reflects the last state VADProcessor derived from the probabilities it was given during
        // read.
        return vadProcessor != null ? vadProcessor.getCurrentState() : SpeechState.SILENCE;
    }

    /**
     * 获取VAD统计报告
     */
    public String getVADStatisticsReport() {
        return vadProcessor != null ? vadProcessor.getStatisticsReport() : "VAD处理器未初始化";
    }

    /**
     * 重置VAD统计
     */
    public void resetVADStatistics() {
        if (vadProcessor != null) {
            vadProcessor.resetStatistics();
        }
    }

    /**
     * Defaults are 16-bit PCM, 16000 Hz, mono, microphone on and denoising off. initialize reads
     * these fields, so changes take effect at the next initialize, while enableNoiseReduction is
     * copied only by setConfig.
     */
    public static class AudioRecordConfig {
        public int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        public int sampleRate = 16000;
        public int audioChannel = 1;
        public boolean enableMicrophone = true;
        public boolean enableNoiseReduction = false;

        public AudioRecordConfig() {
        }

        public AudioRecordConfig(int audioEncoding, int sampleRate, int audioChannel, boolean enableMicrophone, boolean enableNoiseReduction) {
            this.audioEncoding = audioEncoding;
            this.sampleRate = sampleRate;
            this.audioChannel = audioChannel;
            this.enableMicrophone = enableMicrophone;
            this.enableNoiseReduction = enableNoiseReduction;
        }

        /**
         * Leaves enableNoiseReduction at its default of false.
         */
        public AudioRecordConfig(int audioEncoding, int sampleRate, int audioChannel, boolean enableMicrophone) {
            this.audioEncoding = audioEncoding;
            this.sampleRate = sampleRate;
            this.audioChannel = audioChannel;
            this.enableMicrophone = enableMicrophone;
        }
    }
}
