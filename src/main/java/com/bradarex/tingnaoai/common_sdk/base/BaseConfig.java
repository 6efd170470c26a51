package com.bradarex.tingnaoai.common_sdk.base;

/**
 * 基础配置
 */
public class BaseConfig {

    /**
     * PCM 是否走 LocalSocket 通道：高于 16kHz 的采样率（如 48kHz）数据量大，走 socket；
     * 16kHz 走广播（降级到 16kHz 后由调用方强制走 socket）
     */
    public static boolean shouldUsePcmSocket(int sampleRate) {
        return sampleRate > 16000;
    }
}
