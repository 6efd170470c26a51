/*
 * Singleton that sends key/value records to a log service through the SLS producer client, with
 * setup and most record building done on one dedicated HandlerThread. initializeWithConfig must
 * finish before anything is recorded: it checks its arguments, builds the producer config with
 * topic, source and app-version tags, creates the client, then sets the shared isInitialized flag.
 * addLog turns a String, Map, JSONObject or other object into a flat map on that thread, adds
 * default keys and passes it to addLogWithData, which appends user and device ids and queues the
 * record. addError and addException build their maps on the calling thread.
 */
package com.bradarex.tingnaoai.common_sdk.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.aliyun.sls.android.producer.Log;
import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TnLogManager - 阿里云SLS日志服务管理器
 * 
 * 功能说明：
 * 1. 封装阿里云SLS SDK，提供统一的日志上报接口
 * 2. 支持异步日志队列处理，避免阻塞主线程
 * 3. 自动添加用户信息（UUID、UDID）到日志中
 * 4. 提供错误、异常等特殊类型的日志上报方法
 * 5. 支持设备信息上传和启动会话ID生成
 * 
 * 注意事项：
 * - 需要先调用initializeWithConfig()方法进行初始化
 * - 使用单例模式，通过getInstance()获取实例
 */
public class TnLogManager {
    
    private static final String TAG = "TnLogManager 时间戳 ";
    
    // 单例实例
    private static volatile TnLogManager instance;
    
    // 阿里云SLS相关配置
    private LogProducerConfig config = null;
    /**
     * Written only by the initialization task on the log thread; addLogWithData reads them on
     * whichever thread calls it.
     */
    private LogProducerClient client = null;
    
    // 日志处理线程
    private Handler logHandler;
    /**
     * Runs posted tasks one at a time in posting order, so an initialization posted earlier
     * finishes before a later log task runs.
     */
    private HandlerThread logThread;
    
    // 初始化状态标志 - 使用AtomicBoolean确保线程安全
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    
    // Application Context，用于获取应用信息
    private Context applicationContext;

    // SLS初始化完成回调接口
    public interface SlsInitializedCallback {
        /**
         * Invoked on the log thread: true once the client is created, false if setup threw; it is
         * not invoked when setup is skipped as already done or for bad arguments.
         */
        void onInitialized(boolean success);
    }
    /**
     * Read when the initialization task ends, so it must be set before that task runs to receive
     * the result.
     */
    public SlsInitializedCallback slsInitializedCallback;
    
    // 日志数据大小限制配置
    private static final int MAX_LOG_CONTENT_LENGTH = 10000; // 日志内容最大长度
    /**
     * These limits apply only to Map input in addLog: more than 50 top-level keys, a nested Map
     * over 20 entries, or an Iterable over 100 items makes the whole map one toString message.
     */
    private static final int MAX_DICT_SIZE = 50; // 字典最大键值对数量
    private static final int MAX_NESTED_DICT_SIZE = 20; // 嵌套字典最大键值对数量
    private static final int MAX_ARRAY_SIZE = 100; // 数组最大元素数量
    
    /**
     * 私有构造函数 - 单例模式
     * 
     * 功能：
     * 1. 获取应用Context用于后续操作
     * 2. 初始化日志处理线程
     * 
     * 注意事项：
     * - 使用Utils.getApp()获取Application Context
     * - 日志线程在构造函数中立即启动
     */
    private TnLogManager() {
        // 获取Application Context，用于获取应用版本信息
        applicationContext = Utils.getApp();
        
        // 立即初始化日志处理线程
        initializeLogThread();
    }
    
    /**
     * 获取单例实例 - 双重检查锁定模式
     * 
     * 功能：
     * 1. 确保全局只有一个TnLogManager实例
     * 2. 线程安全的延迟初始化
     * 
     * 注意事项：
     * - 使用volatile关键字确保可见性
     * - 双重检查锁定减少同步开销
     * 
     * @return TnLogManager单例实例
     */
    public static TnLogManager getInstance() {
        // The unlocked check skips locking once the instance exists; the second check under the
        // class lock stops two racing threads from each constructing, which would also start two
        // log threads.
        if (instance == null) {
            synchronized (TnLogManager.class) {
                if (instance == null) {
                    instance = new TnLogManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 初始化日志处理线程
     * 
     * 功能：
     * 1. 创建专用的日志处理线程
     * 2. 创建对应的Handler用于异步任务处理
     */
    private void initializeLogThread() {
        // 创建日志处理线程
        logThread = new HandlerThread(TnLogConfig.TN_LOG_QUEUE_NAME);
        // The thread is started before getLooper, which waits until the thread's looper is ready.
        logThread.start();
        
        // 创建Handler用于在日志线程中执行任务
        logHandler = new Handler(logThread.getLooper());
    }
    
    /**
     * 使用配置参数初始化阿里云SLS
     * 
     * 功能：
     * 1. 配置阿里云SLS连接参数
     * 2. 设置日志主题、来源、平台等标识
     * 3. 添加应用版本、构建号等标签
     * 4. 创建SLS客户端并设置回调
     * 
     * 注意事项：
     * - 参数校验：确保所有必要参数都已提供且长度合法
     * - 使用异步队列处理，避免阻塞主线程
     * - 支持重复初始化检查，避免重复配置
     * 
     * @param endpoint 阿里云SLS服务端点URL
     * @param project 日志项目名称
     * @param logstore 日志存储库名称
     * @param accessKeyId 阿里云访问密钥ID
     * @param accessKeySecret 阿里云访问密钥Secret
     */
    public void initializeWithConfig(String endpoint, String project, String logstore,
                                   String accessKeyId, String accessKeySecret) {
        // The caller returns at once and isInitialized turns true only later; records that addLog
        // receives before then are discarded by its flag check.
        logHandler.post(() -> {
            try {
                // 步骤1：检查是否已经初始化，避免重复初始化
                if (isInitialized.get()) {
                    TnLogUtil.iDebug(TAG, "日志服务已经初始化，跳过重复初始化");
                    return;
                }
                
                // 步骤2：参数校验 - 确保所有必要参数都已提供
                if (TextUtils.isEmpty(endpoint) || TextUtils.isEmpty(project) ||
                    TextUtils.isEmpty(logstore) || TextUtils.isEmpty(accessKeyId) ||
                    TextUtils.isEmpty(accessKeySecret)) {
                    // An empty argument returns without the callback and leaves the manager
                    // uninitialized, so a later call can try again.
                    TnLogUtil.eDebug(TAG, "初始化参数不完整，请检查配置");
                    return;
                }
                
                // 步骤3：参数长度校验
                if (endpoint.length() > 256 || project.length() > 64 || logstore.length() > 64
                        || accessKeyId.length() > 64 || accessKeySecret.length() > 128) {
                    TnLogUtil.eDebug(TAG, "初始化参数长度不合法");
                    return;
                }
                
                // 步骤4：创建SLS配置对象
                config = new LogProducerConfig(endpoint, project, logstore, accessKeyId, accessKeySecret);
                
                // 步骤5：设置日志元数据
                config.setTopic(TnLogConfig.TN_LOG_TOPIC);  // 环境标识
                config.setSource(TnLogConfig.TN_LOG_SOURCE); // 来源标识
                config.addTag("platform", TnLogConfig.TN_LOG_PLATFORM); // 平台标识
                
                // 步骤6：添加应用信息标签
                String version = getAppVersion();      // 获取应用版本号
                String buildNumber = getAppBuildNumber(); // 获取构建号
                // version is versionName or "unknown", and build is versionCode as text or
                // "unknown"; both are set once on the config.
                config.addTag("version", version);
                config.addTag("build", buildNumber);

                // 步骤6.1：添加包版本号 wgtVersion （若为空则传空字符串）
                String unimpWgtVersion = SPUtils.getInstance().getString("unimpWgtVersion");
                // Replaces a null or empty stored value with "" so the tag always has a string.
                if (TextUtils.isEmpty(unimpWgtVersion)) {
                    unimpWgtVersion = "";
                }
                config.addTag("wgtVersion", unimpWgtVersion);
                
                // 步骤7：设置网络超时时间
                config.setConnectTimeoutSec(20); // 连接超时20秒
                config.setSendTimeoutSec(20);    // 发送超时20秒
                
                // 步骤8：设置日志处理策略
                // 丢弃延迟日志
                config.setDropDelayLog(1);
                // 不丢弃未授权日志
                config.setDropUnauthorizedLog(0);
                
                // 步骤9：创建SLS客户端并设置回调
                client = new LogProducerClient(config, new LogProducerCallback() {
                    @Override
                    public void onCall(int result, String reqId, String errorMessage, int logBytes, int compressedBytes) {
                        // 处理日志发送结果回调
                        if (!LogProducerResult.fromInt(result).isLogProducerResultOk()) {
                            TnLogUtil.wDebug(TAG,
                                    String.format("日志发送失败, 错误码: %d, 错误信息: %s, 请求ID: %s",
                                            result, errorMessage, reqId));
                        }
                    }
                });
                
                // 标记初始化完成
                isInitialized.set(true);
                
                TnLogUtil.iDebug(TAG,
                        String.format("日志服务初始化成功 - Endpoint: %s, Project: %s, Logstore: %s",
                                endpoint, project, logstore));
                
                if (slsInitializedCallback != null) {
                    slsInitializedCallback.onInitialized(true);
                }
                
            } catch (Exception e) {
                // Resets config, client and the flag so a later initializeWithConfig can run the
                // setup again.
                TnLogUtil.eDebug(TAG, "日志服务初始化失败: " + e.getMessage());
                isInitialized.set(false);
                config = null;
                client = null;
                if (slsInitializedCallback != null) {
                    slsInitializedCallback.onInitialized(false);
                }
            }
        });
    }
    
    public void setSlsInitializedCallback(SlsInitializedCallback callback) {
        this.slsInitializedCallback = callback;
    }
    
    /**
     * 添加结构化数据日志到阿里云SLS
     * 
     * 功能：
     * 1. 构建结构化日志内容
     * 2. 添加用户UID和设备UDID
     * 3. 发送到阿里云SLS
     * 
     * 注意事项：
     * - 内部方法，外部不要直接调用
     * 
     * @param data 结构化日志数据Map
     */
    private void addLogWithData(Map<String, Object> data) {
        try {
            // Returns quietly while not ready; addError and addException depend on this check
            // because they don't test the flag themselves.
            if (!isInitialized.get() || client == null) return;
            
            if (data == null || data.isEmpty()) {
                TnLogUtil.wDebug(TAG, "日志数据为空或格式错误");
                return;
            }
            
            // 创建阿里云SLS日志实例
            Log log = new Log();
            
            // 将数据添加到日志内容中
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Object value = entry.getValue();
                String key = entry.getKey();
                // Strings go in as they are, Booleans as "true" or "false", anything else through
                // toString; a null value throws here and the catch drops the whole record.
                if (value instanceof String) {
                    log.putContent(key, (String) value);
                } else if (value instanceof Boolean) {
                    log.putContent(key, (Boolean) value ? "true" : "false");
                } else {
                    log.putContent(key, value.toString());
                }
            }

            // The stored "uuid" is sent unless it is empty or the literal text "null", in which
            // case user_uid is sent as "", so the key is present either way.
            String userUid = SPUtils.getInstance().getString("uuid", "");
            if (userUid != null && !TextUtils.isEmpty(userUid) && !TextUtils.equals("null", userUid)) {
                log.putContent("user_uid", userUid);
            } else {
                log.putContent("user_uid", "");
            }
            // 添加设备唯一标识
            log.putContent("user_udid", DeviceUtils.getUniqueDeviceId());
            
            // 发送日志到阿里云SLS
            client.addLog(log);
            
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "添加日志失败: " + e.getMessage());
        }
    }
    
    /**
     * 添加日志数据到队列
     * 
     * 功能：
     * 1. 支持字符串、Map对象、JSONObject等多种格式
     * 2. 自动转换数据格式并添加到日志队列
     * 3. 在独立线程中处理，不阻塞调用线程
     * 
     * 注意事项：
     * - 传入空值时直接返回，避免异常
     * - 所有操作都在日志处理线程中异步执行
     * - 支持JSONObject、Map和普通对象的自动转换
     * 
     * @param logData 日志数据对象（可以是String、Map<String, Object>、JSONObject或任意对象）
     */
    public void addLog(Object logData) {
        try {
            // Checked on the calling thread before posting, so records sent while the
            // initialization task is still pending are discarded, not buffered.
            if (!isInitialized.get()) {
                TnLogUtil.wDebug(TAG, "日志服务未初始化，无法添加日志");
                return;
            }
            
            if (logData == null) {
                TnLogUtil.wDebug(TAG, "日志内容为空，跳过记录");
                return;
            }
            // 在日志线程中异步处理日志
            logHandler.post(() -> {
                try {
                    // 创建日志字典
                    Map<String, Object> data = new HashMap<>();
                    
                    // 根据数据类型进行处理
                    if (logData instanceof String) {
                        String logContent = (String) logData;
                        // 检查日志内容长度
                        if (logContent.length() > MAX_LOG_CONTENT_LENGTH) {
                            logContent = logContent.substring(0, MAX_LOG_CONTENT_LENGTH);
                            TnLogUtil.wDebug(TAG, "日志内容过长，已截断到" + MAX_LOG_CONTENT_LENGTH + "字符");
                        }
                        data.put("message", logContent);
                    } else if (logData instanceof Map) {
                        // Keys are treated as Strings; a non-String key stops convertMapToLogData
                        // at that entry, leaving a partial map that still receives the default
                        // fields.
                        Map<String, Object> inputMap = (Map<String, Object>) logData;
                        
                        // 检查Map结构复杂度
                        if (isMapTooComplex(inputMap)) {
                            TnLogUtil.wDebug(TAG, "Map结构过于复杂，转为字符串处理");
                            // The whole map becomes a single message string, so its entries are
                            // not separate fields.
                            data.put("message", inputMap.toString());
                        } else {
                            // 安全的Map转换
                            convertMapToLogData(inputMap, data);
                        }
                    } else if (logData instanceof JSONObject) {
                        JSONObject inputJson = (JSONObject) logData;
                        
                        // 检查JSONObject结构复杂度
                        if (isJSONObjectTooComplex(inputJson)) {
                            TnLogUtil.wDebug(TAG, "JSONObject结构过于复杂，转为字符串处理");
                            data.put("message", inputJson.toString());
                        } else {
                            // 安全的JSONObject转换
                            convertJSONObjectToLogData(inputJson, data);
                        }
                    } else {
                        // Any other object is sent as its toString text, cut to 10000 characters
                        // without the warning that the String branch logs.
                        String stringValue = logData.toString();
                        // 检查字符串长度
                        if (stringValue.length() > MAX_LOG_CONTENT_LENGTH) {
                            stringValue = stringValue.substring(0, MAX_LOG_CONTENT_LENGTH);
                        }
                        data.put("message", stringValue);
                    }
                    
                    // 确保必要的字段存在
                    if (!data.containsKey("event")) {
                        data.put("event", "public_log");
                    }
                    if (!data.containsKey("message")) {
                        data.put("message", "");
                    }
                    if (!data.containsKey("success")) {
                        data.put("success", "true");
                    }
                    
                    // 使用TnLogManager提供的方法将数据添加到队列中
                    addLogWithData(data);
                    
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "addLog处理异常: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            // 静默处理日志方法执行异常
        }
    }
    
    // 便捷方法：错误日志
    
    /**
     * 添加错误日志
     * 
     * 功能：
     * 1. 构建错误类型的日志内容
     * 2. 自动标记为失败状态
     * 3. 支持附加额外的错误信息
     * 
     * @param message 错误消息描述
     * @param additionalInfo 额外信息字典，可为空
     */
    public void addError(String message, Map<String, Object> additionalInfo) {
        try {
            // A null or empty message records nothing.
            if (message == null || TextUtils.isEmpty(message)) {
                return; // 消息为空时不记录错误日志
            }
            
            // Built and sent on the calling thread, not the log thread; addLogWithData drops it if
            // initialization has not finished.
            Map<String, Object> data = new HashMap<>();
            
            // 初始化字典
            data.put("event", "error");
            data.put("message", message);
            data.put("success", "false");
            
            if (additionalInfo != null) {
                // putAll runs after the defaults, so keys in additionalInfo such as event or
                // message replace them.
                data.putAll(additionalInfo);
            }
            addLogWithData(data);
        } catch (Exception e) {
            // 静默处理错误日志记录异常
        }
    }

    // 便捷方法：异常日志
    
    /**
     * 添加异常日志
     * 
     * 功能：
     * 1. 构建异常类型的日志内容
     * 2. 包含异常类型、消息和堆栈跟踪信息
     * 3. 支持截取过长的堆栈跟踪信息
     * 
     * @param exception 异常对象
     * @param additionalInfo 额外信息字典，可为空
     */
    public void addException(Exception exception, Map<String, Object> additionalInfo) {
        if (exception == null) return;
        
        try {
            Map<String, Object> data = new HashMap<>();
            
            // 初始化字典
            data.put("event", "exception");
            data.put("message", exception.getMessage() != null ? exception.getMessage() : "Unknown exception");
            data.put("success", "false");
            data.put("error_type", exception.getClass().getSimpleName());
            
            // 获取堆栈跟踪信息
            String stackTrace = android.util.Log.getStackTraceString(exception);
            
            // 检查堆栈跟踪长度
            if (stackTrace.length() > MAX_LOG_CONTENT_LENGTH) {
                String truncatedStackTrace = stackTrace.substring(0, MAX_LOG_CONTENT_LENGTH);
                data.put("stack_trace", truncatedStackTrace);
            } else {
                data.put("stack_trace", stackTrace);
            }
            
            if (additionalInfo != null) {
                // As in addError, keys in additionalInfo replace the defaults set above, including
                // stack_trace.
                data.putAll(additionalInfo);
            }
            addLogWithData(data);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "addException处理异常: " + e.getMessage());
        }
    }
    
    /**
     * 检查阿里云SLS是否已成功初始化
     * 
     * 功能：
     * 1. 查询SLS客户端的初始化状态
     * 2. 使用原子布尔值确保线程安全
     * 
     * @return true表示已初始化，false表示未初始化
     */
    public boolean isInitialized() {
        return isInitialized.get();
    }
    
    /**
     * 检查Map结构是否过于复杂
     * 
     * 功能：
     * 1. 检查Map的键值对数量
     * 2. 检查嵌套Map的复杂度
     * 3. 检查数组大小
     * 
     * @param inputMap 输入的Map对象
     * @return true表示Map过于复杂，false表示结构合理
     */
    private boolean isMapTooComplex(Map<String, Object> inputMap) {
        try {
            // A null map counts as too complex, which sends no conversion.
            if (inputMap == null) return true;
            
            // 检查总键值对数量
            if (inputMap.size() > MAX_DICT_SIZE) {
                return true;
            }
            
            // 检查嵌套结构
            for (Object value : inputMap.values()) {
                if (value instanceof Map) {
                    Map<?, ?> nestedMap = (Map<?, ?>) value;
                    if (nestedMap.size() > MAX_NESTED_DICT_SIZE) {
                        return true;
                    }
                } else if (value instanceof Iterable) {
                    Iterable<?> iterable = (Iterable<?>) value;
                    int count = 0;
                    // Counting stops once the 101st item is reached, so a long Iterable is not
                    // walked to its end.
                    for (Object item : iterable) {
                        count++;
                        if (count > MAX_ARRAY_SIZE) {
                            return true;
                        }
                    }
                }
            }
            
            return false;
        } catch (Exception e) {
            // Any exception during the check counts as not complex, so conversion goes ahead.
            return false;
        }
    }
    
    /**
     * 检查JSONObject结构是否过于复杂
     * 
     * 功能：
     * 1. 检查JSONObject的键值对数量
     * 2. 检查嵌套JSONObject的复杂度
     * 
     * @param jsonObject 输入的JSONObject对象
     * @return true表示JSONObject过于复杂，false表示结构合理
     */
    private boolean isJSONObjectTooComplex(JSONObject jsonObject) {
        try {
            if (jsonObject == null) return true;
            
            // 检查总键值对数量
            if (jsonObject.length() > MAX_DICT_SIZE) {
                return true;
            }
            
            // 检查嵌套结构
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Keys come from keys(), so get finds each one; a JSONException here only
                    // skips that key.
                    Object value = jsonObject.get(key);
                    if (value instanceof JSONObject) {
                        JSONObject nestedJson = (JSONObject) value;
                        if (nestedJson.length() > MAX_NESTED_DICT_SIZE) {
                            return true;
                        }
                    }
                } catch (JSONException e) {
                    // 忽略解析错误
                }
            }
            
            return false;
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * 安全地将Map转换为日志数据
     * 
     * 功能：
     * 1. 安全地遍历Map的键值对
     * 2. 处理不同类型的值
     * 3. 避免转换过程中的异常
     * 
     * @param inputMap 输入的Map对象
     * @param outputMap 输出的日志数据Map
     */
    private void convertMapToLogData(Map<String, Object> inputMap, Map<String, Object> outputMap) {
        // Null values become "", and Booleans, Numbers and every other type become their toString
        // text, so the output holds only Strings; an exception ends the loop and keeps the entries
        // already copied.
        try {
            for (Map.Entry<String, Object> entry : inputMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                if (value == null) {
                    outputMap.put(key, "");
                } else if (value instanceof String) {
                    outputMap.put(key, value);
                } else if (value instanceof Boolean) {
                    outputMap.put(key, value.toString());
                } else if (value instanceof Number) {
                    outputMap.put(key, value.toString());
                } else {
                    // 其他类型转换为字符串
                    outputMap.put(key, value.toString());
                }
            }
        } catch (Exception e) {
            // 静默处理转换异常
        }
    }
    
    /**
     * 安全地将JSONObject转换为日志数据
     * 
     * 功能：
     * 1. 安全地遍历JSONObject的键值对
     * 2. 处理不同类型的JSON值
     * 3. 避免转换过程中的异常
     * 
     * @param inputJson 输入的JSONObject对象
     * @param outputMap 输出的日志数据Map
     */
    private void convertJSONObjectToLogData(JSONObject inputJson, Map<String, Object> outputMap) {
        try {
            Iterator<String> keys = inputJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Object value = inputJson.get(key);
                    
                    // JSONObject.NULL, the JSON null placeholder, maps to "" like a Java null;
                    // nested objects and arrays become their JSON text.
                    if (value == null || value == JSONObject.NULL) {
                        outputMap.put(key, "");
                    } else {
                        // 将所有值都转换为字符串，避免复杂类型
                        outputMap.put(key, value.toString());
                    }
                } catch (JSONException e) {
                    // 忽略解析错误，继续处理其他字段
                    TnLogUtil.wDebug(TAG, "转换JSONObject字段失败: " + key);
                }
            }
        } catch (Exception e) {
            // 静默处理转换异常
        }
    }
    
    /**
     * 获取应用版本号
     * 
     * 功能：
     * 1. 从PackageInfo中获取版本号
     * 2. 处理版本号为空的情况
     * 
     * @return 应用版本号字符串，获取失败时返回"unknown"
     */
    private String getAppVersion() {
        // Stays "unknown" when versionName is null or the package lookup fails.
        String version = "unknown";
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                version = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // 静默处理获取版本号异常
        }
        return version;
    }
    
    /**
     * 获取应用构建号
     * 
     * 功能：
     * 1. 从PackageInfo中获取构建号
     * 
     * @return 应用构建号字符串，获取失败时返回"unknown"
     */
    private String getAppBuildNumber() {
        try {
            PackageInfo packageInfo = applicationContext.getPackageManager()
                    .getPackageInfo(applicationContext.getPackageName(), 0);
            // The integer build number as text, so 42 becomes "42".
            return String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // 静默处理获取构建号异常
        }
        return "unknown";
    }
    
    
    
    /**
     * 上传设备信息到日志服务
     * 
     * 功能：
     * 1. 构建设备信息字典
     * 2. 包含设备型号、制造商、系统版本等信息
     * 3. 包含应用状态信息
     * 
     * @param appStatus 应用状态描述
     */
    public void uploadDeviceInfo(String appStatus) {
        // Goes through addLog, so it is discarded if initialization has not finished and is built
        // on the log thread.
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("event", "add_client_info");
            data.put("success", "true");
            data.put("message", "上传手机设备信息");
            
            Map<String, Object> clientInfo = new HashMap<>();
            clientInfo.put("appStatus", appStatus);
            clientInfo.put("device_model", DeviceUtils.getModel());
            clientInfo.put("device_manufacturer", DeviceUtils.getManufacturer());
            clientInfo.put("system_version", DeviceUtils.getSDKVersionName());
            clientInfo.put("display", Build.DISPLAY);
            
            // Serializing the device details to one JSON string leaves a plain String value, so
            // addLog's complexity check passes it through as a single field.
            data.put("device_info", GsonUtils.toJson(clientInfo));
            addLog(data);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "上传设备信息处理异常: " + e.getMessage());
        }
    }
    
    // 生成启动会话ID
    
    /**
     * 生成启动会话ID
     * 
     * 功能：
     * 1. 基于当前时间戳生成标识
     * 2. 添加随机数
     * 3. 用于标识应用启动会话
     * 
     * @return 启动会话ID字符串，格式：launch_时间戳_随机数
     */
    public String generateLaunchSessionId() {
        // If the clock reads 1234567 ms and Math.random returns 0.5, the id is
        // "launch_1234567_5000"; the suffix ranges 0 to 9999 and is not zero-padded.
        return "launch_" + System.currentTimeMillis() + "_" + ((int)(Math.random() * 10000));
    }
}
