/*
 * Wraps a native noise-suppression state held as an opaque long handle. The lifecycle is:
 * construct, call initialize to create the native state, call processAudio or processAudioWithVAD
 * once per frame, then call release. The static block only logs a failed library load. Later
 * native calls then throw UnsatisfiedLinkError, which initialize catches and turns into false.
 * Every processing call checks the handle and buffer lengths first and reports failure as false or
 * -1 instead of throwing.
 */
package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * RNNoise音频降噪处理器
 * 基于RNNoise库实现实时语音降噪功能
 */
public class RNNoiseProcessor {
    private static final String TAG = "TNRecord RNNoise ";
    // RNNoise使用10ms帧处理
    public static final int RNNOISE_FRAME_SIZE = 480; // 每次处理480个采样点（10ms@48kHz）
    /**
     * 480 samples × 2 bytes = 960 bytes per frame.
     */
    public static final int RNNOISE_FRAME_SIZE_BYTES = RNNOISE_FRAME_SIZE * 2; // 每帧字节大小（16bit=2bytes）

    // RNNoise状态指针
    private long nativeStatePtr = 0;

    // 是否已初始化
    private boolean isInitialized = false;

    // 统计信息
    private float lastVadProbability = 0.0f;

    // Native方法声明
    private native long nativeCreate();
    private native void nativeDestroy(long statePtr);
    /**
     * length is passed in bytes (inputData.length), not in samples.
     */
    private native boolean nativeProcess(long statePtr, byte[] input, byte[] output, int length, int sampleRate);
    
    /**
     * 处理音频数据并返回VAD概率
     * @param statePtr RNNoise状态指针
     * @param input 输入PCM数据
     * @param output 输出PCM数据
     * @param length 数据长度
     * @param sampleRate 采样率
     * @return VAD概率（0.0-1.0），失败返回负值
     */
    private native float nativeProcessWithVAD(long statePtr, byte[] input, byte[] output, int length, int sampleRate);
    
    // 加载native库
    static {
        try {
            // On failure the class still loads; only the native methods become unusable.
            System.loadLibrary("rnnoise");
            TnLogUtil.debug(TAG, "RNNoise native库加载成功");
        } catch (UnsatisfiedLinkError e) {
            TnLogUtil.eDebug(TAG, "RNNoise native库加载失败: " + e.getMessage());
        }
    }
    
    /**
     * 构造函数
     */
    public RNNoiseProcessor() {
        // 初始化延后到initialize()方法调用
    }
    
    /**
     * 初始化RNNoise降噪器
     * @return 是否初始化成功
     */
    public boolean initialize() {
        try {
            nativeStatePtr = nativeCreate();
            isInitialized = (nativeStatePtr != 0);
            
            if (isInitialized) {
                TnLogUtil.debug(TAG, "RNNoise降噪器初始化成功");
            } else {
                TnLogUtil.eDebug(TAG, "RNNoise降噪器初始化失败");
            }
            return isInitialized;
        } catch (Exception | UnsatisfiedLinkError e) {
            TnLogUtil.eDebug(TAG, "RNNoise初始化异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 处理一帧音频数据并返回VAD概率
     * @param inputData 输入PCM数据（16bit, 单声道）
     * @param outputData 输出PCM数据（降噪后）
     * @param sampleRate 采样率
     * @return VAD概率（0.0-1.0），失败返回-1
     */
    public float processAudioWithVAD(byte[] inputData, byte[] outputData, int sampleRate) {
        if (!isInitialized || nativeStatePtr == 0) {
            TnLogUtil.eDebug(TAG, "RNNoise未初始化，无法处理音频");
            return -1f;
        }
        
        if (inputData == null || outputData == null) {
            TnLogUtil.eDebug(TAG, "音频数据为空");
            return -1f;
        }
        
        // The whole input array goes to native code in one call, and the output must have room for
        // exactly the same number of bytes.
        if (inputData.length != outputData.length) {
            TnLogUtil.eDebug(TAG, "输入输出数据长度不匹配");
            return -1f;
        }
        
        try {
            float vadProb = nativeProcessWithVAD(nativeStatePtr, inputData, outputData, inputData.length, sampleRate);
            // A negative value is the native failure signal. It is returned unchanged and does not
            // overwrite lastVadProbability.
            if (vadProb >= 0) {
                lastVadProbability = vadProb; // 保存VAD概率
            } else {
                TnLogUtil.wDebug(TAG, "VAD处理返回负值: " + vadProb);
            }
            return vadProb;
        } catch (UnsatisfiedLinkError e) {
            TnLogUtil.eDebug(TAG, "Native方法未找到！nativeProcessWithVAD不存在，需要重新编译.so库: " + e.getMessage());
            return -1f;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "RNNoise处理音频（含VAD）异常: " + e.getMessage());
            return -1f;
        }
    }
    
    /**
     * 获取最后一次VAD概率
     * @return VAD概率（0.0-1.0）
     */
    public float getLastVADProbability() {
        return lastVadProbability;
    }
    
    /**
     * 处理一帧音频数据
     * @param inputData 输入PCM数据（16bit, 单声道）
     * @param outputData 输出PCM数据（降噪后）
     * @param sampleRate 采样率
     * @return 是否处理成功
     */
    public boolean processAudio(byte[] inputData, byte[] outputData, int sampleRate) {
        if (!isInitialized || nativeStatePtr == 0) {
            TnLogUtil.eDebug(TAG, "RNNoise未初始化，无法处理音频");
            return false;
        }

        if (inputData == null || outputData == null) {
            TnLogUtil.eDebug(TAG, "音频数据为空");
            return false;
        }

        if (inputData.length != outputData.length) {
            TnLogUtil.eDebug(TAG, "输入输出数据长度不匹配");
            return false;
        }

        try {
            return nativeProcess(nativeStatePtr, inputData, outputData, inputData.length, sampleRate);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "RNNoise处理音频异常: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取建议的音频数据块大小
     * 用于确保每次处理的数据正好是10ms帧的整数倍
     * @param sampleRate 采样率
     * @return 建议的数据块大小（字节）
     */
    public static int getRecommendedChunkSize(int sampleRate) {
        // RNNoise每次处理10ms的音频帧
        // sampleRate是Hz，每秒采样点数
        // 10ms = sampleRate / 100
        // 每个采样点2字节（16bit）
        int samplesPerFrame = sampleRate / 100; // 10ms帧的采样点数
        // Integer division per 10 ms. For example, 48000 Hz gives 480 samples, or 960 bytes (equal
        // to RNNOISE_FRAME_SIZE_BYTES). 16000 Hz gives 320 bytes, and 44100 Hz gives 441 samples,
        // or 882 bytes.
        return samplesPerFrame * 2; // 转换为字节数
    }
    
    /**
     * 检查降噪器是否已初始化
     * @return 是否已初始化
     */
    public boolean isInitialized() {
        // Requires both the flag and a non-zero handle.
        return isInitialized && nativeStatePtr != 0;
    }
    
    /**
     * 释放RNNoise资源
     */
    public void release() {
        try {
            // Does nothing once the handle is zero, so a second release, or the one from finalize,
            // destroys nothing twice.
            if (nativeStatePtr != 0) {
                nativeDestroy(nativeStatePtr);
                nativeStatePtr = 0;
                isInitialized = false;
                TnLogUtil.debug(TAG, "RNNoise资源释放成功");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "RNNoise资源释放异常: " + e.getMessage());
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Frees the native state if the owner never called release.
        release();
        super.finalize();
    }
}
