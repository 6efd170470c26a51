/*
 * Builds recording-event log records and hands each one to TnLogManager as a key/value map. Every
 * public log method reads the stored "uuid" string from SPUtils and passes the caller's session id
 * through enhancedSessionIdForLog to append that uuid. It then fills a fresh HashMap with an event
 * name, message, success flag, timestamp and event-specific values, and makes one addLog call. The
 * session_id and user_uid keys are added only when their values are non-empty. One lazily created
 * instance is shared and holds no per-call state, so the methods can be called in any order.
 * Exceptions thrown while building or sending a record are caught inside each method.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.Context;
import android.text.TextUtils;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;

import java.util.HashMap;
import java.util.Map;

/**
 * RecordingLogHelper - 带用户身份字段的录音日志助手类
 * 在原有TnLogManager基础上添加UserUID信息
 */
public class TnRecordingLogHelper {

    private static final String TAG = "TnRecordingLogHelper ";

    private Context applicationContext;

    // 单例实例
    private static volatile TnRecordingLogHelper instance;

    /**
     * Double-checked locking: the volatile field makes the instance built inside the synchronized
     * block visible to other threads, and the second null check stops two threads that both saw
     * null from each creating an instance.
     */
    public static TnRecordingLogHelper getInstance() {
        if (instance == null) {
            synchronized (TnRecordingLogHelper.class) {
                if (instance == null) {
                    instance = new TnRecordingLogHelper();
                }
            }
        }
        return instance;
    }

    private TnRecordingLogHelper() {
        applicationContext = Utils.getApp();

    }

    /**
     * 拼接会话ID与用户UID，会话ID为空或为"null"时返回空串
     */
    public String enhancedSessionIdForLog(String originalSessionId) {
        try {
            // The uuid is read again on every call, so a newly stored uuid shows up in the very
            // next record.
            String userUid = SPUtils.getInstance().getString("uuid", "");

            String finalSessionId = originalSessionId;

            // Example: id "abc" with uuid "u1" gives "abc_u1", and "abc" with no stored uuid gives
            // "abc". A null id, an empty id or the literal text "null" gives "", which callers
            // treat as "leave session_id out".
            if (TextUtils.isEmpty(originalSessionId) || TextUtils.equals("null", originalSessionId)) {
                finalSessionId = "";
            } else if (!TextUtils.isEmpty(userUid)) {
                finalSessionId = originalSessionId + "_" + userUid;
            } else {
                finalSessionId = originalSessionId;
            }

            return finalSessionId;

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the unmodified id is returned, so a null or "null" id can reach the
            // caller here; the callers' isEmpty check filters only null and empty ids.
            return originalSessionId;
        }
    }

    /**
     * 增强版录音开始日志记录
     */
    public void logRecordingStartWithConfig(String originalSessionId, Map<String, Object> extraParams) {
        try {
            // 获取用户UID
            String userUid = SPUtils.getInstance().getString("uuid", "");

            Map<String, Object> enhancedParams = new HashMap<>();

            // 基础事件信息
            enhancedParams.put("event", "recording_start");
            enhancedParams.put("message", "录音开始");
            // Stored as a Boolean, while the other event methods store the String "true" or
            // "false" under the same key.
            enhancedParams.put("success", true);


            String finalSessionId = enhancedSessionIdForLog(originalSessionId);
            if (!TextUtils.isEmpty(finalSessionId)) {
                enhancedParams.put("session_id", finalSessionId);
            }

            enhancedParams.put("start_time", System.currentTimeMillis());
            if (!TextUtils.isEmpty(userUid)) {
                enhancedParams.put("user_uid", userUid);
            }

            // 添加额外参数
            if (extraParams != null) {
                // Extra entries are copied last, so a caller key such as "event" or "session_id"
                // replaces the value built above.
                for (Map.Entry<String, Object> entry : extraParams.entrySet()) {
                    enhancedParams.put(entry.getKey(), entry.getValue());
                }
            }

            TnLogManager.getInstance().addLog(enhancedParams);

        } catch (Exception e) {
        }
    }

    /**
     * 录音结束日志记录
     */
    public void logRecordingEnd(String originalSessionId, boolean success, int durationSeconds,
                                     long fileSize, String filePath, int totalHeartbeats,
                                     int totalBufferSends, int totalJsCallbacks) {
        try {
            // 获取用户UID
            String userUid = SPUtils.getInstance().getString("uuid", "");

            Map<String, Object> enhancedParams = new HashMap<>();

            enhancedParams.put("event", "recording_end");
            enhancedParams.put("message", success ? "录音成功结束" : "录音失败结束");
            // Stored as the String "true" or "false", chosen from the same flag that picks the
            // message text.
            enhancedParams.put("success", success ? "true" : "false");

            String finalSessionId = enhancedSessionIdForLog(originalSessionId);
            if (!TextUtils.isEmpty(finalSessionId)) {
                enhancedParams.put("session_id", finalSessionId);
            }

            enhancedParams.put("end_time", System.currentTimeMillis());
            enhancedParams.put("duration_seconds", durationSeconds);
            // Autoboxed as a Long, while the counters below are boxed as Integer.
            enhancedParams.put("file_size_bytes", fileSize);

            if (!TextUtils.isEmpty(userUid)) {
                enhancedParams.put("user_uid", userUid);
            }

            enhancedParams.put("total_heartbeats", totalHeartbeats);
            enhancedParams.put("total_buffer_sends", totalBufferSends);
            enhancedParams.put("total_js_callbacks", totalJsCallbacks);

            if (!TextUtils.isEmpty(filePath)) {
                enhancedParams.put("file_path", filePath);
            }

            TnLogManager.getInstance().addLog(enhancedParams);

        } catch (Exception e) {
        }
    }

    /**
     * 录音错误日志记录
     */
    public void logError(String originalSessionId, String code, String message) {
        try {

            String userUid = SPUtils.getInstance().getString("uuid", "");

            Map<String, Object> enhancedParams = new HashMap<>();

            enhancedParams.put("event", "recording_error");
            // HashMap accepts null values, so a null message is stored as a null entry rather than
            // being skipped.
            enhancedParams.put("message", message);
            enhancedParams.put("success", "false");

            String finalSessionId = enhancedSessionIdForLog(originalSessionId);
            if (!TextUtils.isEmpty(finalSessionId)) {
                enhancedParams.put("session_id", finalSessionId);
            }
            // The code argument is logged under error_type, not under a key named code.
            enhancedParams.put("error_type", code);

            if (!TextUtils.isEmpty(userUid)) {
                enhancedParams.put("user_uid", userUid);
            }

            TnLogManager.getInstance().addLog(enhancedParams);

        } catch (Exception e) {
        }
    }

    /**
     * 录音进度统计日志
     */
    public void logRecordingProgress(String originalSessionId, int bufferSends,
                                          int heartbeats, int jsCallbacks, int durationSeconds) {
        try {
            // 获取用户UID
            String userUid = SPUtils.getInstance().getString("uuid", "");

            Map<String, Object> enhancedParams = new HashMap<>();

            enhancedParams.put("event", "recording_progress");
            enhancedParams.put("message", "录音进度统计");
            // Always "true", because a progress record reports counts and not an outcome.
            enhancedParams.put("success", "true");

            String finalSessionId = enhancedSessionIdForLog(originalSessionId);
            if (!TextUtils.isEmpty(finalSessionId)) {
                enhancedParams.put("session_id", finalSessionId);
            }

            enhancedParams.put("progress_time", System.currentTimeMillis());
            // These are running totals passed in by the caller. Nothing is accumulated here, so
            // each record stands on its own.
            enhancedParams.put("current_duration_seconds", durationSeconds);
            enhancedParams.put("total_buffer_sends", bufferSends);
            enhancedParams.put("total_heartbeats", heartbeats);
            enhancedParams.put("total_js_callbacks", jsCallbacks);

            if (!TextUtils.isEmpty(userUid)) {
                enhancedParams.put("user_uid", userUid);
            }

            TnLogManager.getInstance().addLog(enhancedParams);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 增强原有日志 - 通用方法
     * 用于快速增强现有的日志调用
     */
    public void enhanceOriginalLog(String originalSessionId, String originalEvent,
                                        String originalMessage, Map<String, Object> originalParams) {
        try {
            // 获取用户UID
            String userUid = SPUtils.getInstance().getString("uuid", "");

            Map<String, Object> enhancedParams = new HashMap<>();

            // 复制原有参数
            enhancedParams.put("event", originalEvent);
            enhancedParams.put("message", originalMessage);
            // Defaults to "true" whatever the event is. A "success" entry in originalParams
            // replaces it, because the merge below runs last.
            enhancedParams.put("success", "true");

            String finalSessionId = enhancedSessionIdForLog(originalSessionId);
            if (!TextUtils.isEmpty(finalSessionId)) {
                enhancedParams.put("session_id", finalSessionId);
            }

            enhancedParams.put("event_time", System.currentTimeMillis());
            if (!TextUtils.isEmpty(userUid)) {
                enhancedParams.put("user_uid", userUid);
            }

            // 合并原有参数
            if (originalParams != null) {
                // putAll runs after the built-in keys, so originalParams win on any shared key,
                // including event, message, session_id, event_time and user_uid.
                enhancedParams.putAll(originalParams);
            }

            // 发送增强日志
            TnLogManager.getInstance().addLog(enhancedParams);

        } catch (Exception e) {
        }
    }
}
