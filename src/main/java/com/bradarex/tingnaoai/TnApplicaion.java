/*
 * Sets up the app process. It installs crash capture, and once the user has accepted the privacy
 * agreement it initializes crash reporting, process detection, the SLS log service, push and a
 * performance agent. The clock decides which of two initialization paths runs. Process detection
 * fills static flags that addLaunchLog reads later, so it must run before any launch log is
 * written. UniMP processes share a SharedPreferences record, and through it only one of them is
 * picked to upload logs at a time.
 */
package com.bradarex.tingnaoai;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.blankj.utilcode.util.CrashUtils;
import com.blankj.utilcode.util.SPUtils;
import com.ht.uni_deswidget.WidgetModule;
import com.igexin.sdk.PushManager;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.shortcut.QuickRecordShortcut;
import com.bradarex.tingnaoai.utils.crash.Cockroach;
import com.bradarex.tingnaoai.utils.crash.ExceptionHandler;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * The Begin/End calls in onCreate and attachBaseContext bracket those callbacks for the
 * performance agent's instrumentation.
 */
@NBSInstrumented
public class TnApplicaion extends Application {

    private static final String TAG = "TnApplicaion 时间戳 ";
    /**
     * Static and public, so other code can read it before any instance getter exists.
     * detectColdStartByFileLock sets it on both init paths, and setColdStartForApp can also set
     * it.
     */
    public  static boolean  isColdStartForApp = false;
    /**
     * Set at the top of onCreate, so getInstance returns null until then, including during
     * attachBaseContext.
     */
    private static TnApplicaion mInstance;
    
    // 时间戳切割点：2026年5月20日10:00:00（北京时间）
    private static final long CUTOFF_TIMESTAMP = 1779242400000L;

    /**
     * UniMP进程选择同步配置
     * 使用SharedPreferences + 时间戳方案
     */
    private static final String UNIMP_SLS_PREF_NAME = "unimp_sls_selection";
    /**
     * The selection record has two keys: the winning process name and the wall-clock milliseconds
     * when it won.
     */
    private static final String UNIMP_SLS_SELECTED_PROCESS_KEY = "selected_process";
    private static final String UNIMP_SLS_SELECTION_TIME_KEY = "selection_time";
    /**
     * A record older than this many milliseconds counts as stale and can be taken over by the next
     * UniMP process that checks.
     */
    private static final long UNIMP_SELECTION_TIMEOUT = 10000; // 10秒超时
    
    public static TnApplicaion getInstance() {
        return mInstance;
    }
    private static boolean isCurrentDarkMode = false;

    /**
     * Gives the next retry number for initializeLogService. A successful SLS initialization resets
     * it to 1.
     */
    private static int initLogCount = 1;
    /**
     * Static state for this process only. Each Android process runs its own copy of this class, so
     * each process fills these flags for itself.
     */
    private static boolean isUniMPProcess = false;  // 是否为UniMP进程
    private static String currentProcessName = "";  // 当前进程名
    private static boolean isMainProcess = false;  // 是否为主进程
    /**
     * Gates addLaunchLog. It stays false until initProcessDetection runs, so launch logs are
     * dropped before that point.
     */
    public static boolean shouldUploadSLSLogs = false;  // 是否应该上传SLS日志（只有主进程和被选中的UniMP进程）
    private static String launchSessionId = "";  // 启动会话ID，用于串联同一次启动的日志
    /**
     * Stays 0 until an init path sets it, and getElapsedTimeMs reports 0 for that state.
     */
    private static long appLaunchStartTime = 0;  // 应用启动开始时间，用于计算耗时

    @Override
    public void onCreate() {
        // The begin and end instrumentation calls wrap the whole body, so the agent times all of
        // onCreate.
        NBSAppInstrumentation.applicationCreateBeginIns();
        super.onCreate();
        mInstance = this;
        

        long currentTime = System.currentTimeMillis();
        // The current wall clock is compared with a fixed cutoff. Before it the full initThird
        // path runs, and from the cutoff onward initThirdWithoutUniMPInit runs.
        if (currentTime < CUTOFF_TIMESTAMP) {
            initBeforeCutoff();
        } else {
            initAfterCutoff();
        }
        NBSAppInstrumentation.applicationCreateEndIns();
    }
    
    /**
     * 切割时间点之前的初始化逻辑
     */
    private void initBeforeCutoff() {
        // A stored value of 1 means the agreement was accepted. With no value the default 0 skips
        // all third-party setup, so only the crash capture from attachBaseContext is active.
        int  privacyAgreed = SPUtils.getInstance().getInt("protocl", 0);
        if(1 == privacyAgreed){
            initThird();
        }

    }
    
    /**
     * 切割时间点之后的初始化逻辑
     */
    private void initAfterCutoff() {
        // Any exception thrown by the init path is caught here and reported to TnLogManager. It is
        // never rethrown into Application.onCreate.
        try {
            TnLogUtil.debug(TAG, "时间戳运行记录 000 进程:" + System.currentTimeMillis());
            int privacyAgreed = SPUtils.getInstance().getInt("protocl", 0);
            if(1 == privacyAgreed){
                initThirdWithoutUniMPInit();
            }

        } catch (Exception e) {
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("event", "init_after_cutoff_error");
            logMap.put("success", "false");
            logMap.put("message", "initAfterCutoff异常");
            logMap.put("process_name", currentProcessName);
            TnLogManager.getInstance().addException(e, logMap);
        }
    }
    
    /**
     * 切割时间点之后的三方初始化逻辑（不包含UniMP初始化）
     */
    private void initThirdWithoutUniMPInit() {
        // Same order as initThird. In the main process it also registers the desktop widget
        // recording observer, and its foreground listener posts no cross-process event.
        try {
            if (shouldUploadSLSLogs) {
                TnLogUtil.debug(TAG,"时间戳运行记录 444 =>" + System.currentTimeMillis());
            }
            try {
                // Registers a listener with utilcode's crash reporter. The listener turns crash
                // info into a log map for TnLogManager and swallows its own failures, so logging
                // can't raise a second error.
                CrashUtils.init(new CrashUtils.OnCrashListener() {
                    @Override
                    public void onCrash(CrashUtils.CrashInfo crashInfo) {
                        try {
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put("event", "app_error_crash_success");
                            logMap.put("success", "true");
                            logMap.put("message", "App全局异常捕获");
                            logMap.put("error_info", crashInfo.toString());
                            TnLogManager.getInstance().addLog(logMap);
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception e) {
            }


            // 检测是否为冷启动
            detectColdStartByFileLock();

            // 初始化进程检测
            initProcessDetection();

            // 主进程清理UniMP进程选择记录
            if (isMainProcess) {
                // Done only in the main process. Clearing the selection lets the first UniMP
                // process that starts afterwards claim log upload at once, without waiting for the
                // 10-second timeout.
                clearUniMPProcessSelection();
                WidgetModule.registerAudioRecordObserver(getApplicationContext());
                TnLogUtil.debug(TAG, "桌面录音小组件状态观察者已在主进程注册");
                QuickRecordShortcut.publish(getApplicationContext());
            }
            if (shouldUploadSLSLogs) {
                TnLogUtil.debug(TAG,"时间戳运行记录 333 =>" + System.currentTimeMillis());
            }

            // 记录应用启动开始时间和生成会话ID
            appLaunchStartTime = System.currentTimeMillis();
            // The start time is set before the first addLaunchLog, so elapsed_ms in every launch
            // log counts from this point.
            launchSessionId = generateLaunchSessionId();

            // 初始化日志服务（不包含UniMP初始化）
            initializeLogService();


            // 记录应用启动开始日志
            Map<String, Object> launchStartLog = new HashMap<>();
            launchStartLog.put("event", "app_launch_start");
            launchStartLog.put("success", "true");
            launchStartLog.put("message", "应用启动开始");
            launchStartLog.put("process_name", currentProcessName);
            // Goes through addLaunchLog, so it is queued only if process detection set
            // shouldUploadSLSLogs.
            addLaunchLog(launchStartLog);
            if (shouldUploadSLSLogs) {
                TnLogUtil.debug(TAG,"时间戳运行记录 111 =>" + System.currentTimeMillis());
            }

            // 延迟初始化推送和性能监控
            new Handler().postDelayed(new Runnable() {
                // Runs 3000 ms later on the looper of the thread that ran onCreate. This keeps
                // push and performance-agent startup out of the startup path, and they are set up
                // in every process that reaches this code.
                @Override
                public void run() {
                    // 初始化推送
                    PushManager.getInstance().initialize(TnApplicaion.getInstance());
                    PushManager.getInstance().turnOnPush(TnApplicaion.getInstance());
                    
                    // 仅在主进程启动性能监控（NBSAppAgent）
                        NBSAppAgent.setLicenseKey("YOUR_TINGYUN_LICENSE_KEY")
                            .setRedirectHost("wkrt")
                            .setStartOption(8260)
                            .withOnlyMainProcEnabled(true)
                            .isOperatorCollect(false)
                            .start(getApplicationContext());
                    
                }
            }, 3000);
            if (shouldUploadSLSLogs) {
                TnLogUtil.debug(TAG,"时间戳运行记录 222 =>" + System.currentTimeMillis());
            }

            // SLS埋点（三方SDK初始化）
            Map<String, Object> thirdSdkInitSuccessLogMap = new HashMap<>();
            thirdSdkInitSuccessLogMap.put("event", "third_sdk_init");
            thirdSdkInitSuccessLogMap.put("success", "true");
            thirdSdkInitSuccessLogMap.put("message", "三方依赖初始化");
            thirdSdkInitSuccessLogMap.put("process_name", currentProcessName);
            // Written only if no step above threw. Otherwise the outer catch records the same
            // event with success set to "false".
            addLaunchLog(thirdSdkInitSuccessLogMap);
            
            // 注册前后台监听
            new com.bradarex.tingnaoai.common_sdk.base.AppFrontBackHelper()
                    .register(this, new com.bradarex.tingnaoai.common_sdk.base.AppFrontBackHelper.OnAppStatusListener() {
                        @Override
                        public void onFront() {
                            // Each return to the foreground uploads device info tagged "hot".
                            // Leaving the foreground does nothing on this path.
                            TnLogManager.getInstance().uploadDeviceInfo("hot");
                        }
                        @Override
                        public void onBack() { }
                    });
                
        } catch (Exception e) {
            // The failure log uses the process name gathered so far, which is an empty string if
            // the failure happened before initProcessDetection.
            Map<String, Object> thirdSdkInitFailureLogMap = new HashMap<>();
            thirdSdkInitFailureLogMap.put("event", "third_sdk_init");
            thirdSdkInitFailureLogMap.put("success", "false");
            thirdSdkInitFailureLogMap.put("message", "三方依赖初始化");
            thirdSdkInitFailureLogMap.put("process_name", currentProcessName);
            TnLogManager.getInstance().addException(e, thirdSdkInitFailureLogMap);
        }
    }

    /**
     * 初始化进程检测统一处理
     */
    private void initProcessDetection() {
        // 获取当前进程名
        currentProcessName = getCurrentProcessName(this);

        // 检查是否为主进程
        String packageName = getPackageName();
        // The main process is the one whose name equals the package name exactly, for example
        // "com.bradarex.tingnaoai". A secondary process named "com.bradarex.tingnaoai:unimp0" is
        // not the main one.
        isMainProcess = TextUtils.equals(currentProcessName, packageName);

        // 检查是否为UniMP进程
        isUniMPProcess = false;
        // Names are matched by substring. Any process whose name contains "mp", "wv", "renderer",
        // "dcloud" or "unimp" is treated as UniMP, so ":unimp0" matches both "unimp" and "mp".
        if (currentProcessName != null) {
            // 检查进程名是否包含UniMP相关标识
            boolean containsUnimp = currentProcessName.contains("unimp");
            boolean containsMp = currentProcessName.contains("mp");
            boolean containsDcloud = currentProcessName.contains("dcloud");
            boolean containsWv = currentProcessName.contains("wv"); // webview进程
            boolean containsRenderer = currentProcessName.contains("renderer"); // 渲染进程

            // The main-process check comes first below, so a main process whose name happened to
            // match one of these substrings still counts as main.
            isUniMPProcess = containsUnimp || containsMp || containsDcloud || containsWv || containsRenderer;
        }

        // SLS上传策略
        boolean shouldUpload = false;

        // 规则1：主进程始终上传SLS日志
        if (isMainProcess) {
            // Any other process that is neither main nor UniMP keeps shouldUpload false, so its
            // launch logs are dropped.
            shouldUpload = true;

        } else if (isUniMPProcess) {
            // 规则2：UniMP进程通过SharedPreferences选择唯一进程
            boolean isSelectedProcess = selectUniMPProcessForSLS(currentProcessName);
            // Only the single process chosen through the shared record uploads. This keeps several
            // UniMP processes from writing duplicate logs.
            if (isSelectedProcess) {
                shouldUpload = true;
            }
        }


        // 设置全局标志
        shouldUploadSLSLogs = shouldUpload;

    }

    /**
     * 为UniMP进程选择唯一上传SLS的进程（基于时间戳）
     * 使用SharedPreferences存储进程名和选择时间
     */
    private boolean selectUniMPProcessForSLS(String processName) {
        // Returns true if this process now holds the record or already held it, and false
        // otherwise.
        try {
            SPUtils spUtils = SPUtils.getInstance(UNIMP_SLS_PREF_NAME);
            long currentTime = System.currentTimeMillis();

            // A missing record reads as an empty name and time 0. Since any current time minus 0
            // is far above the timeout, a first run always reselects.
            String selectedProcess = spUtils.getString(UNIMP_SLS_SELECTED_PROCESS_KEY, "");
            long selectionTime = spUtils.getLong(UNIMP_SLS_SELECTION_TIME_KEY, 0);

            // 检查是否需要重新选择（首次启动 或 超时）
            boolean needReselect = TextUtils.isEmpty(selectedProcess) ||
                                  (currentTime - selectionTime) > UNIMP_SELECTION_TIMEOUT;

            // Example: A claims at t=1000. B checks at t=5000, which is only 4000 ms later and a
            // different name, so B gets false. C checks at t=12001, which is 11001 ms later, so C
            // takes over. A later match by name does not refresh the stored time.
            if (needReselect) {
                // 第一个到达的UniMP进程成为选中者
                spUtils.put(UNIMP_SLS_SELECTED_PROCESS_KEY, processName);
                spUtils.put(UNIMP_SLS_SELECTION_TIME_KEY, currentTime);
                return true;
            }

            // 检查当前进程是否是选中者
            if (selectedProcess.equals(processName)) {
                // A process that already holds the record keeps it on repeat checks while the
                // record is fresh.
                return true;
            }

            // Any preference read or write failure lands in the catch and also gives false, so
            // that process stays silent.
            return false;
        } catch (Exception e) {
            // 出现异常时，让这个进程不上传
            return false;
        }
    }

    /**
     * 初始化三方依赖（包含日志功能）
     */
    public void initThird(){
            // Full initialization for the pre-cutoff path. The steps run in the same order as
            // initThirdWithoutUniMPInit, and launch logs depend on that order.
            try {
                CrashUtils.init(new CrashUtils.OnCrashListener() {
                    @Override
                    public void onCrash(CrashUtils.CrashInfo crashInfo) {
                        try {
                            Map<String, Object> logMap = new HashMap<>();
                            logMap.put("event", "app_error_crash_success");
                            logMap.put("success", "true");
                            logMap.put("message", "App全局异常捕获");
                            logMap.put("error_info", crashInfo.toString());
                            TnLogManager.getInstance().addLog(logMap);
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception e) {
            }
            // The cold-start check runs first, so the file lock is taken before anything else in
            // the process.
            try {
                // 检测是否为冷启动
                detectColdStartByFileLock();

                // 初始化进程检测
                initProcessDetection();

                // 主进程清理UniMP进程选择记录并发布快捷方式
                if (isMainProcess) {
                    // Clears any stale UniMP selection from an earlier run, then publishes the
                    // quick-record shortcut.
                    clearUniMPProcessSelection();
                    QuickRecordShortcut.publish(getApplicationContext());
                }

                // 记录应用启动开始时间和生成会话ID
                appLaunchStartTime = System.currentTimeMillis();
                // The session ID is stored statically, so every later addLaunchLog call in this
                // process carries the same ID.
                launchSessionId = generateLaunchSessionId();

                // 初始化日志服务
                initializeLogService();

                // 记录应用启动开始日志
                Map<String, Object> launchStartLog = new HashMap<>();
                launchStartLog.put("event", "app_launch_start");
                launchStartLog.put("success", "true");
                launchStartLog.put("message", "应用启动开始");
                launchStartLog.put("process_name", currentProcessName);
                // Dropped unless initProcessDetection has just set shouldUploadSLSLogs for this
                // process.
                addLaunchLog(launchStartLog);

                // Push and the performance agent start 3000 ms after this point, on the looper of
                // the thread that posted them.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 初始化推送
                        PushManager.getInstance().initialize(TnApplicaion.getInstance());
                        PushManager.getInstance().turnOnPush(TnApplicaion.getInstance());
                        
                        // 仅在主进程启动性能监控（NBSAppAgent）
                            NBSAppAgent.setLicenseKey("YOUR_TINGYUN_LICENSE_KEY")
                                .setRedirectHost("wkrt")
                                .setStartOption(8260)
                                .withOnlyMainProcEnabled(true)
                                .isOperatorCollect(false)
                                .start(getApplicationContext());
                        
                    }
                }, 3000);

                // SLS埋点（三方SDK初始化）
                Map<String, Object> thirdSdkInitSuccessLogMap = new HashMap<>();
                thirdSdkInitSuccessLogMap.put("event", "third_sdk_init");
                thirdSdkInitSuccessLogMap.put("success", "true");
                thirdSdkInitSuccessLogMap.put("message", "三方依赖初始化");
                thirdSdkInitSuccessLogMap.put("process_name", currentProcessName);
                addLaunchLog(thirdSdkInitSuccessLogMap);
                
                // 注册前后台监听
                new com.bradarex.tingnaoai.common_sdk.base.AppFrontBackHelper()
                    .register(this, new com.bradarex.tingnaoai.common_sdk.base.AppFrontBackHelper.OnAppStatusListener() {
                        @Override
                        public void onFront() {
                            // On this path each foreground and background change is also broadcast
                            // across processes on the "appOnFront" channel, with 1 for foreground
                            // and 0 for background.
                            LiveEventBus.get("appOnFront").postAcrossProcess(1);
                            TnLogManager.getInstance().uploadDeviceInfo("hot");
                        }
                        @Override
                        public void onBack() { LiveEventBus.get("appOnFront").postAcrossProcess(0); }
                    });
                
            } catch (Exception e) {
                // Any exception from the steps above ends all remaining initialization steps and
                // is recorded once with success set to "false".
                Map<String, Object> thirdSdkInitFailureLogMap = new HashMap<>();
                thirdSdkInitFailureLogMap.put("event", "third_sdk_init");
                thirdSdkInitFailureLogMap.put("success", "false");
                thirdSdkInitFailureLogMap.put("message", "三方依赖初始化");
                thirdSdkInitFailureLogMap.put("process_name", currentProcessName);
                TnLogManager.getInstance().addException(e, thirdSdkInitFailureLogMap);
            }
    }

    /**
     * 初始化日志服务
     */
    public static void initializeLogService() {
        // Static, so the retry runnable can call it again. The callback is set before
        // initializeWithConfig so that an early result is not missed.
        try {
            // 设置初始化状态回调，失败时延迟重试（最多重试3次）
            TnLogManager.getInstance().setSlsInitializedCallback(new TnLogManager.SlsInitializedCallback() {
                // The no-argument Handler binds to the looper of the thread that delivers this
                // callback. If that thread has no looper, the constructor throws and the catch
                // below swallows it, so no retry is made.
                @Override
                public void onInitialized(boolean success) {
                    try {
                        if (!success) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                // Trace: attempts made with counts 1, 2 and 3 fail, each time
                                // running a retry and raising the count. After the fourth failure
                                // the count is 4, which is above 3, so retrying stops. That gives
                                // at most three retries, spaced 5000 ms apart.
                                if (initLogCount > 3) {
                                    return;
                                }
                                initializeLogService();
                                initLogCount++;
                                }
                            }, 5000);
                        } else {
                            // A success resets the counter, so a later failure gets a fresh set of
                            // retries.
                            initLogCount = 1;
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // The arguments are the Hangzhou SLS endpoint, then the project, the logstore and the
            // access key pair, passed to TnLogManager.
            TnLogManager.getInstance().initializeWithConfig(
                    "https://cn-hangzhou.log.aliyuncs.com",
                    "tingnao",
                    "tn-mob",
                    "YOUR_ACCESS_KEY_ID",
                    "YOUR_ACCESS_KEY_SECRET"
            );
        } catch (Exception e) {
        }
    }

    /**
     * 添加启动日志（自动包含启动会话ID和耗时信息）
     */
    public static void addLaunchLog(Map<String, Object> logMap) {
        // A null map is logged locally and ignored. It is never forwarded.
        if (logMap == null) {
            TnLogUtil.debug(TAG, "addLaunchLog参数无效");
            return;
        }
        try {
            // 创建新的Map，避免修改原始参数
            Map<String, Object> enhancedLogMap = new HashMap<>(logMap);
            
            // 添加启动会话ID（如果存在且有效）
            if (launchSessionId != null && !TextUtils.isEmpty(launchSessionId)) {
                // The launch_session_id key is added only after an init path has generated the ID.
                // Logs sent before that carry no session key.
                enhancedLogMap.put("launch_session_id", launchSessionId);
            }
            
            // 添加当前耗时（毫秒）
            enhancedLogMap.put("elapsed_ms", String.valueOf(getElapsedTimeMs()));
            
            // 严格按照SLS上传策略：只有主进程和被选中的UniMP进程才上传日志
            if (shouldUploadSLSLogs) {
                // The copied map with the added session and elapsed keys is what gets queued. The
                // caller's map is never changed.
                TnLogManager.getInstance().addLog(enhancedLogMap);
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "addLaunchLog异常");
        }
    }

    /**
     * 获取从应用启动到现在的耗时（毫秒）
     */
    private static int getElapsedTimeMs() {
        // A start time of 0 means no init path has run yet, so the elapsed time is 0 instead of a
        // huge difference from the epoch.
        if (appLaunchStartTime > 0) {
            // The cast to int keeps differences exact up to about 24.8 days, which is
            // Integer.MAX_VALUE milliseconds.
            return (int) (System.currentTimeMillis() - appLaunchStartTime);
        }
        return 0;
    }

    /**
     * 生成启动会话ID
     */
    public static String generateLaunchSessionId() {
        // Builds "launch_", then the current milliseconds, then "_" and a random number from 0 to
        // 9999. For example, time 123456 and random 42 give "launch_123456_42".
        return "launch_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 10000);
    }

    /**
     * 获取当前进程名
     */
    public static String getCurrentProcessName(Context context) {
        // The name is cached in a static field, so later calls skip the system query.
        // initProcessDetection relies on this on every path.
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        }

        try {
            // The running-process list is searched for this process's pid to find its name.
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // If getRunningAppProcesses returns null, this loop throws. The catch then falls
                // through to the package-name default.
                for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                    if (info.pid == pid) {
                        currentProcessName = info.processName;
                        return currentProcessName;
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "获取进程名失败: " + e.getMessage());
        }

        // 默认返回包名
        currentProcessName = context.getPackageName();
        // The fallback is the package name, which makes initProcessDetection treat the process as
        // main.
        return currentProcessName;
    }

    /**
     * 清理UniMP进程选择记录（主进程启动时调用）
     * 清除之前的选择记录，下次有新的UniMP进程启动时自动选择
     */
    public static void clearUniMPProcessSelection() {
        // Wipes the selection record only when a process name is stored. clear removes both keys
        // of this preference file.
        try {
            SPUtils spUtils = SPUtils.getInstance(UNIMP_SLS_PREF_NAME);
            String existingProcess = spUtils.getString(UNIMP_SLS_SELECTED_PROCESS_KEY, "");

            if (!TextUtils.isEmpty(existingProcess)) {
                // After clearing, the next UniMP process reads an empty name and claims upload at
                // once.
                spUtils.clear();
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "清理UniMP进程选择记录异常: " + e.getMessage());
        }
    }

    /**
     * The lock is held in a static field for the life of the process. The OS releases it when the
     * process dies, so its presence marks a live process of the app.
     */
    private static FileLock fileLock; // 保持锁对象存活（Activity销毁也不释放）
    /**
     * On a warm start the channel is closed and set to null. It is kept open only while this
     * process holds the lock.
     */
    private static FileChannel lockChannel;

    // 检测Application进程是否为首次启动（Application级冷启动）
    private void detectColdStartByFileLock() {
        try {
            // The lock file sits in the app's private files directory, and every process of the
            // app shares it. createNewFile does nothing if the file already exists.
            File lockFile = new File(getFilesDir(), "app_global_startup.lock");
            lockFile.createNewFile();

            // 跨Activity/Application实例共享的锁通道
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();

            // tryLock returns null when another process holds the lock. If this process already
            // holds an overlapping lock, it throws, and that is also caught and treated as no
            // lock.
            try {
                // 尝试获取锁：第一次成功=冷启动，第二次失败=热启动
                fileLock = lockChannel.tryLock();
            } catch (Exception e) {
                fileLock = null;
            }

            // Cold start means no other live process of the app held the lock. Example: the main
            // process takes it, so a UniMP process started later sees a warm start.
            isColdStartForApp = (fileLock != null); // true=冷启动，false=热启动

            // A warm process closes its channel at once, so no file handle stays open without a
            // lock behind it.
            if(!isColdStartForApp){
                lockChannel.close();
                lockChannel = null;
            }

        } catch (Throwable t) {
            // 异常 fallback：默认当作冷启动
            isColdStartForApp = true;
        }
    }

    // 设置冷热启动标志
    public void setColdStartForApp(boolean isColdStart) {
        // Overrides the value found by file-lock detection. The field is static, so the new value
        // applies to the whole process.
        isColdStartForApp = isColdStart;
    }

    // 判断是否为冷启动
    public boolean isColdStartForApp() {
        // Reads the value that was detected or set for the whole process.
        return isColdStartForApp;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The begin and end instrumentation calls wrap the base-context attach.
        NBSAppInstrumentation.attachBaseContextBeginIns(base);
        super.attachBaseContext(base);
        // Installed here, before onCreate and before the privacy check, so exceptions thrown
        // during onCreate are also captured.
        captureException();
        NBSAppInstrumentation.attachBaseContextEndIns();
    }

    private void captureException() {
        try {
            // Both exception callbacks build the same crash log map as the CrashUtils listener.
            // They record only the throwable's message, not its stack trace.
            Cockroach.install(new ExceptionHandler() {

                @Override
                protected void onUncaughtExceptionHappened(Thread thread, Throwable throwable) {
                    try {
                        TnLogUtil.eDebug(TAG, "onUncaughtExceptionHappened:-->" + "thread-->" + thread + throwable);
                        //记录崩溃日志
                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put("event", "app_error_crash_success");
                        logMap.put("success", "true");
                        logMap.put("message", "App全局异常捕获");
                        logMap.put("error_info", throwable.getMessage());
                        TnLogManager.getInstance().addLog(logMap);
                        // 导致崩溃的异常
                        new Handler(Looper.getMainLooper()).post(() -> {
                            // Posted to the main looper, so this note is logged on the main thread
                            // after the handler returns.
                            String str = "捕获到导致崩溃的异常";
                            TnLogUtil.debug(TAG, str);
                        });
                    } catch (Exception e) {

                    }
                }

                @Override
                protected void onBandageExceptionHappened(Throwable throwable) {
                    try {
                        //发生的不会导致崩溃的异常
                        throwable.printStackTrace();
                        //记录崩溃日志
                        Map<String, Object> logMap = new HashMap<>();
                        // A non-fatal exception is logged with the same event name as a crash, so
                        // the two kinds can't be told apart in SLS.
                        logMap.put("event", "app_error_crash_success");
                        logMap.put("success", "true");
                        logMap.put("message", "App全局异常捕获");
                        logMap.put("error_info", throwable.getMessage());
                        TnLogManager.getInstance().addLog(logMap);

                        String str = "onBandageExceptionHappened-->" + throwable.getMessage();
                        TnLogUtil.eDebug(TAG, str);
                    } catch (Exception e) {

                    }
                }

                @Override
                protected void onEnterSafeMode() {
                    // Safe-mode entry is only logged locally. Nothing is sent to SLS.
                    TnLogUtil.eDebug(TAG, "onEnterSafeMode-->进入异常界面");
                }

                @Override
                protected void onMayBeBlackScreen(Throwable e) {
                    // The message includes the main thread so a possible black screen can be
                    // traced back to it in the logs.
                    String str = "onMayBeBlackScreen-->" + "thread-->" + Looper.getMainLooper().getThread() + "Throwable-->" + e.getMessage();
                    TnLogUtil.eDebug(TAG, str);
                }
            });
        } catch (Exception e) {

        }
    }

}
