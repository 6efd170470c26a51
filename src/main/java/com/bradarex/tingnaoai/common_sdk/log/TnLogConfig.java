package com.bradarex.tingnaoai.common_sdk.log;

import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;

/**
 * 阿里云日志服务配置参数类
 * 统一管理所有 SLS 相关的配置参数
 * 继承 BaseConfig
 */
public class TnLogConfig extends BaseConfig{
    
    // ==================== 阿里云基础配置 ====================
    
    /**
     * 阿里云SLS服务端点（华东1-杭州地域）
     */
    public static final String TN_LOG_ENDPOINT = "https://cn-hangzhou.log.aliyuncs.com";
    
    /**
     * 日志项目名称
     */
    public static final String TN_LOG_PROJECT = "tingnao";
    
    /**
     * 日志存储库名称
     */
    public static final String TN_LOG_STORE = "tn-mob";
    
    /**
     * 阿里云AccessKey ID
     */
    public static final String TN_LOG_ACCESS_KEY_ID = "YOUR_ACCESS_KEY_ID";
    
    /**
     * 阿里云AccessKey Secret
     */
    public static final String TN_LOG_ACCESS_KEY_SECRET = "YOUR_ACCESS_KEY_SECRET";
    
    // ==================== 功能控制配置 ====================
    
    /**
     * 是否启用日志功能
     */
    public static final boolean TN_LOG_ENABLED = true;

    /**
     * 设置日志主题topic
     * prod 代表正式环境
     * debug 代表测试环境
     */
    public static final String TN_LOG_TOPIC = TN_GetLogTopic();
    
    /**
     * 应用来源标识
     */
    public static final String TN_LOG_SOURCE = "TingNaoAIApp";
    
    /**
     * 平台标识
     */
    public static final String TN_LOG_PLATFORM = "Android";
    
    /**
     * 日志线程名称
     */
    public static final String TN_LOG_QUEUE_NAME = "com.bradarex.tingnaoai.logmanager";
    
    // ==================== 工具方法 ====================
    
    /**
     * 获取日志环境标识
     * - 如果是调试环境则使用 debug，如果是生产环境则使用 prod
     * @return 日志环境标识，debug 代表测试环境，prod 代表正式环境
     */
    public static String TN_GetLogEnvironment() {
       // The result is decided once, when TN_LOG_TOPIC is set during class initialization. Later
       // calls do not change the topic already stored there.
       return TnLogUtil.isAppDebuggable() ? "debug" : "prod";
    }
    
    /**
     * 获取日志主题topic
     * @return 日志主题，prod 代表正式环境，debug 代表测试环境
     */
    public static String TN_GetLogTopic() {
        // The topic and the environment name are the same string, "debug" or "prod".
        return TN_GetLogEnvironment();
    }
}
