/*
 * Builds flat key-value maps describing recording events (start, end, progress, error, or any
 * named event) and hands each one to TnLogManager.addLog. Every public log method takes the same
 * path: it reads the stored "uuid" preference and fills event, message and success. It then
 * attaches a session id passed through enhancedSessionIdForLog, adds a timestamp and the uid when
 * present, and finally adds event-specific fields. Instances come from a lazily created singleton
 * that keeps no per-call state, so the methods can be called in any order. Exceptions are caught
 * inside each method, so callers never see a logging failure.
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 录音日志增强工具类
 * 为录音日志添加上报时间和用户UID
 */
public class TcRecordingLogHelper {
    private static final String TAG = "TcRecordingLogHelper ";
    
    /**
     * Declared volatile so the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile TcRecordingLogHelper instance;
    private Context applicationContext;
    
    public static TcRecordingLogHelper getInstance() {
        // The first check skips locking once the instance exists; the second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized (TcRecordingLogHelper.class) {
                if (instance == null) {
                    instance = new TcRecordingLogHelper();
                }
            }
        }
        return instance;
    }
    
    private TcRecordingLogHelper() {
        // Captures the application Context from the utility library when the singleton is first
        // built.
        applicationContext = Utils.getApp();
    }
    
    /**
     * 为录音开始日志添加上报时间和用户UID
     */
    public void logRecordingStartWithConfig(String sessionId, Map<String, Object> config) {
        try {
            // 获取用户UID
            String userId = SPUtils.getInstance().getString("uuid", "");
            
            // 创建增强的日志数据
            Map<String, Object> logData = new HashMap<>();
            // success is stored as a Boolean here, whereas the other log methods store the strings
            // "true" or "false".
            logData.put("event", "recording_start");
            logData.put("message", "录音开始");
            logData.put("success", true);
            
            // 🔧 在session_id后缀后面添加用户ID
            String enhancedSessionId = enhancedSessionIdForLog(sessionId);
            // An empty result means the session id was null, empty or the literal "null", so the
            // key is left out entirely rather than written empty.
            if (!TextUtils.isEmpty(enhancedSessionId)) {
                logData.put("session_id", enhancedSessionId);
            }
            logData.put("start_time", System.currentTimeMillis());
            
            // 添加用户UID（如果存在）
            if (!TextUtils.isEmpty(userId)) {
                logData.put("user_uid", userId);
            }
            
            // 合并原有配置信息
            if (config != null) {
                // Config entries are copied last, so they overwrite same-named keys; for example,
                // a config holding event=custom replaces recording_start.
                for (Map.Entry<String, Object> entry : config.entrySet()) {
                    logData.put(entry.getKey(), entry.getValue());
                }
            }
            
            // 发送到统一日志管理器
            TnLogManager.getInstance().addLog(logData);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 为录音结束日志添加上报时间和用户UID
     */
    public void logRecordingEnd(String sessionId, boolean success, int totalDuration, 
                               long fileSize, String filePath, int totalHeartbeats,
                               int totalBufferSends, int totalJsCallbacks) {
        try {
            // 获取用户UID
            String userId = SPUtils.getInstance().getString("uuid", "");
            
            // 创建增强的日志数据
            Map<String, Object> logData = new HashMap<>();
            logData.put("event", "recording_end");
            logData.put("message", success ? "录音成功结束" : "录音失败结束");
            logData.put("success", success? "true":"false");
            
            // 🔧 在session_id后缀后面添加用户ID
            String enhancedSessionId = enhancedSessionIdForLog(sessionId);
            if (!TextUtils.isEmpty(enhancedSessionId)) {
                logData.put("session_id", enhancedSessionId);
            }
            logData.put("end_time", System.currentTimeMillis());
            logData.put("duration_seconds", totalDuration);
            logData.put("file_size_bytes", fileSize);
            
            // 添加用户UID（如果存在）
            if (!TextUtils.isEmpty(userId)) {
                logData.put("user_uid", userId);
            }
            
            // 添加统计信息
            logData.put("total_heartbeats", totalHeartbeats);
            logData.put("total_buffer_sends", totalBufferSends);
            logData.put("total_js_callbacks", totalJsCallbacks);
            
            // 添加音频文件路径（如果存在）
            if (!TextUtils.isEmpty(filePath)) {
                // filePath is logged under file_path and only when non-empty.
                logData.put("file_path", filePath);
            }
            
            // 发送到统一日志管理器
            TnLogManager.getInstance().addLog(logData);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 为录音错误日志添加上报时间和用户UID
     */
    public void logError(String sessionId, String errorType, String errorMessage) {
        try {
            // 获取用户UID
            String userId = SPUtils.getInstance().getString("uuid", "");
            
            // 创建增强的错误日志数据
            Map<String, Object> logData = new HashMap<>();
            logData.put("event", "recording_error");
            // errorMessage and errorType are stored even when null, because no emptiness check
            // guards them and HashMap accepts null values.
            logData.put("message", errorMessage);
            logData.put("success", "false");
            
            // 🔧 在session_id后缀后面添加用户ID
            String enhancedSessionId = enhancedSessionIdForLog(sessionId);
            if (!TextUtils.isEmpty(enhancedSessionId)) {
                logData.put("session_id", enhancedSessionId);
            }
            logData.put("error_type", errorType);
            
            // 添加用户UID（如果存在）
            if (!TextUtils.isEmpty(userId)) {
                logData.put("user_uid", userId);
            }
            
            // 发送到统一日志管理器
            TnLogManager.getInstance().addLog(logData);
            
        } catch (Exception e) {
        }
    }
    
    /**
     * 为录音进度日志添加上报时间和用户UID
     */
    public void logRecordingProgress(String sessionId, int totalBufferSends, 
                                   int totalHeartbeats, int totalJsCallbacks, 
                                   int currentDuration) {
        try {
            // 获取用户UID
            String userId = SPUtils.getInstance().getString("uuid", "");
            
            // 创建增强的进度日志数据
            Map<String, Object> logData = new HashMap<>();
            logData.put("event", "recording_progress");
            logData.put("message", "录音进度统计");
            logData.put("success", "true");
            
            // 🔧 在session_id后缀后面添加用户ID
            String enhancedSessionId = enhancedSessionIdForLog(sessionId);
            if (!TextUtils.isEmpty(enhancedSessionId)) {
                logData.put("session_id", enhancedSessionId);
            }
            logData.put("progress_time", System.currentTimeMillis());
            logData.put("current_duration_seconds", currentDuration);
            logData.put("total_buffer_sends", totalBufferSends);
            logData.put("total_heartbeats", totalHeartbeats);
            logData.put("total_js_callbacks", totalJsCallbacks);
            
            // 添加用户UID（如果存在）
            if (!TextUtils.isEmpty(userId)) {
                logData.put("user_uid", userId);
            }
            
            // 发送到统一日志管理器
            TnLogManager.getInstance().addLog(logData);
            
        } catch (Exception e) {
            // Unlike the sibling methods, a failure here is printed to standard error rather than
            // silently dropped.
            e.printStackTrace();
        }
    }
    
    /**
     * 根据事件数据生成日志，添加上报时间和用户UID
     */
    public void enhanceOriginalLog(String sessionId, String event, String message, Map<String, Object> additionalData) {
        try {
            // 获取用户UID
            String userId = SPUtils.getInstance().getString("uuid", "");
            
            // 创建增强的日志数据
            Map<String, Object> logData = new HashMap<>();
            logData.put("event", event);
            logData.put("message", message);
            // success is always "true" here unless additionalData overrides it.
            logData.put("success", "true");
            
            // 🔧 在session_id后缀后面添加用户ID
            String enhancedSessionId = enhancedSessionIdForLog(sessionId);
            if (!TextUtils.isEmpty(enhancedSessionId)) {
                logData.put("session_id", enhancedSessionId);
            }
            logData.put("event_time", System.currentTimeMillis());
            
            // 添加用户UID（如果存在）
            if (!TextUtils.isEmpty(userId)) {
                logData.put("user_uid", userId);
            }
            
            // 合并其他数据
            if (additionalData != null) {
                // putAll runs last, so additionalData keys replace any earlier key such as
                // success, session_id or event_time.
                logData.putAll(additionalData);
            }
            
            // 发送到统一日志管理器
            TnLogManager.getInstance().addLog(logData);
            
        } catch (Exception e) {
        }
    }

    /**
     * Appends the stored uid to a session id for logging: "abc" with uid "u7" gives "abc_u7", null
     * or "null" gives "", and an empty uid leaves "abc" unchanged.
     */
    public String enhancedSessionIdForLog(String original) {
        String uid = "";
        try {
            // 获取用户UID
            uid = SPUtils.getInstance().getString("uuid", "");
            // The uid is read before this check, and the literal string "null" is treated the same
            // as a missing id.
            if (TextUtils.isEmpty(original)||TextUtils.equals("null",original)) {
                return "";
            }
            if (!TextUtils.isEmpty(uid)) {
                return original + "_" + uid;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the uid is empty or the preference read throws, so the original id is
        // returned unmodified.
        return original;
    }
}
