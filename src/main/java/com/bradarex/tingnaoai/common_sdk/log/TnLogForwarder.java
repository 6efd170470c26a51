package com.bradarex.tingnaoai.common_sdk.log;

/**
 * 日志转发接口
 */
public interface TnLogForwarder {
    
    /**
     * 转发日志
     * @param uuid 用户UUID
     * @param level 日志级别
     * @param message 日志消息
     * @param extraDataJson 额外数据的JSON字符串
     */
    void forward(String uuid, String level, String message, String extraDataJson);
}
