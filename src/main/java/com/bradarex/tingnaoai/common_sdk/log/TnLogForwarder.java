package com.bradarex.tingnaoai.common_sdk.log;

/**
 * 日志转发接口
 */
public interface TnLogForwarder {
    
    /**
     * 转发日志
     * @param source 日志来源
     * @param level 日志级别
     * @param tag 日志标签
     * @param message 日志消息
     */
    void forward(String source, String level, String tag, String message);
}
