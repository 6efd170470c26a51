/*
 * Lets page JavaScript start and stop screenshot detection, and sends each detection back to JS as
 * the global event onUserDidTakeScreenshot. Starting checks whether a runtime media permission is
 * needed and requests it if it is missing. Only after that does it build or reuse one
 * ScreenshotDetector shared by the whole process and start it. The detector, the started flag and
 * a weak reference to the module that most recently called start are all static, so every module
 * instance shares one detector and events go to whichever instance started last. Each step writes
 * an event, success and message map to the log manager, and a logging failure never stops the
 * flow.
 */
package com.bradarex.tingnaoai.uni_module;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.blankj.utilcode.util.PermissionUtils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 截屏检测 Uni 插件。
 *
 * <p>JS 调用 startListenScreenshot / stopListenScreenshot 开启或停止监听。
 *
 * <p>回调：检测到截屏时，原生通过 mUniSDKInstance.fireGlobalEventCallback("onUserDidTakeScreenshot", ...)
 *   向 H5 广播全局事件 onUserDidTakeScreenshot。
 */
public class TNScreenshotDetectorModule extends UniModule {

    private static final String TAG = "TNScreenshotDetectorModule";

    private static final String EVENT_START = "plugin_screenshot_start_listen";
    private static final String EVENT_STOP = "plugin_screenshot_stop_listen";
    private static final String EVENT_DETECTED = "plugin_screenshot_detected";
    private static final String EVENT_PERM_CHECK = "plugin_screenshot_permission_check";
    private static final String EVENT_PERM_REQUEST = "plugin_screenshot_permission_request";
    private static final String EVENT_PERM_RESULT = "plugin_screenshot_permission_result";
    private static final String EVENT_SCHEME = "plugin_screenshot_active_scheme";

    /** 原生单例 Detector */
    private static volatile ScreenshotDetector sDetector;
    private static volatile boolean sStarted = false;

    /**
     * 持有当前 uni 实例的弱引用，用于接收 native 回调后向 H5 dispatch。
     * 使用 WeakReference 避免 UniSDKInstance（持有 Activity）被本字段强引用导致泄漏。
     */
    private static volatile WeakReference<TNScreenshotDetectorModule> sActiveModuleRef =
            new WeakReference<TNScreenshotDetectorModule>(null);

    @UniJSMethod(uiThread = true)
    public void startListenScreenshot() {
        try {
            Context ctx = getContextSafely();
            if (ctx == null) {
                slsSafe(baseLog(EVENT_START, "无法获取上下文", false));
                return;
            }
            // 记录当前 uni 实例，用于后续 dispatch
            sActiveModuleRef = new WeakReference<TNScreenshotDetectorModule>(this);

            slsSafe(baseLog(EVENT_START, "开始监听截屏事件", true));

            //—— 检查运行时权限
            final boolean requiresRuntime = ScreenshotDetector.requiresRuntimePermission();
            // When requiresRuntime is false, the start goes ahead whatever grantedBefore says;
            // grantedBefore is then only logged.
            final boolean grantedBefore   = ScreenshotDetector.hasRuntimePermission(ctx);

            Map<String, Object> permLog = baseLog(EVENT_PERM_CHECK,
                    requiresRuntime
                            ? (grantedBefore ? "权限预检：已授予" : "权限预检：未授予，待申请")
                            : "权限预检：API 34+ 无需运行时权限",
                    true);
            permLog.put("requires_runtime", requiresRuntime ? "true" : "false");
            permLog.put("already_granted",  grantedBefore   ? "true" : "false");
            permLog.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            slsSafe(permLog);

            // —— 直接开启监听
            if (!requiresRuntime || grantedBefore) {
                // Either no permission is needed or it is already held, so the detector starts at
                // once without prompting the user.
                doStartInternal(ctx);
                return;
            }

            // 未授权时主动拉起系统授权弹窗
            requestMediaPermissionThenStart(ctx);

        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "startListenScreenshot failed: " + t.getMessage());
            slsSafe(baseLog(EVENT_START, "异常: " + (t.getMessage() == null ? "unknown" : t.getMessage()), false));
        }
    }

    /**
     * Starts the detector only from onGranted. A denial or a failure to launch the request is
     * logged and leaves detection off, and JS gets no notice in either case.
     */
    private void requestMediaPermissionThenStart(final Context ctx) {
        // Android 13 (SDK 33) and later split media access, so images need READ_MEDIA_IMAGES;
        // older versions request the broader READ_EXTERNAL_STORAGE.
        final String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;

        Map<String, Object> reqLog = baseLog(EVENT_PERM_REQUEST, "拉起系统授权弹窗", true);
        reqLog.put("permission", permission);
        slsSafe(reqLog);

        try {
            PermissionUtils.permission(permission)
                    .callback(new PermissionUtils.FullCallback() {
                        @Override
                        public void onGranted(List<String> granted) {
                            Map<String, Object> ok = baseLog(EVENT_PERM_RESULT, "权限申请已授予", true);
                            ok.put("permission", permission);
                            ok.put("result", "granted");
                            slsSafe(ok);
                            doStartInternal(ctx);
                        }

                        @Override
                        public void onDenied(List<String> foreverDenied, List<String> denied) {
                            // A non-empty foreverDenied list means the system prompt will not
                            // appear again, so the message points to settings; for example,
                            // foreverDenied=[] with the permission in denied logs result denied.
                            boolean isForeverRefused = foreverDenied != null && !foreverDenied.isEmpty();
                            Map<String, Object> deny = baseLog(EVENT_PERM_RESULT,
                                    isForeverRefused ? "图片读取权限被永久拒绝，请到系统设置开启" : "用户拒绝了图片读取权限",
                                    false);
                            deny.put("permission", permission);
                            deny.put("result", isForeverRefused ? "denied_forever" : "denied");
                            slsSafe(deny);
                            TnLogUtil.eDebug(TAG,
                                    isForeverRefused
                                            ? "图片读取权限被永久拒绝，请到系统设置开启"
                                            : "用户拒绝了图片读取权限");
                        }
                    })
                    .request();
        } catch (Throwable t) {
            // If launching the request itself throws, this is logged with result exception and the
            // detector stays stopped, the same as after a denial.
            TnLogUtil.eDebug(TAG, "request media permission failed: " + t.getMessage());
            Map<String, Object> err = baseLog(EVENT_PERM_RESULT,
                    "申请权限异常: " + (t.getMessage() == null ? "unknown" : t.getMessage()),
                    false);
            err.put("permission", permission);
            err.put("result", "exception");
            slsSafe(err);
        }
    }

    /**
     * Shared by the immediate path and the permission callback: it creates the detector if needed,
     * starts it, then logs which scheme label applies.
     */
    private void doStartInternal(Context ctx) {
        try {
            ensureDetector(ctx);
            if (sDetector == null) {
                TnLogUtil.eDebug(TAG, "detector init failed");
                slsSafe(baseLog(EVENT_SCHEME, "detector 初始化失败", false));
                return;
            }
            sDetector.start();
            sStarted = true;

            // 记录实际启用的方案
            final boolean isApi34 = !ScreenshotDetector.requiresRuntimePermission();
            final boolean isZyt   = ScreenshotDetector.isZhuoYiTong();
            String scheme;
            // The label comes only from two static checks. If requiresRuntimePermission is false
            // the label is api34 whatever isZhuoYiTong says. If it is true and isZhuoYiTong is
            // also true, the label is media_store+file_observer.
            if (isApi34) {
                scheme = "api34";
            } else if (isZyt) {
                scheme = "media_store+file_observer"; // 卓易通：双监听
            } else {
                scheme = "media_store";
            }
            Map<String, Object> log = baseLog(EVENT_SCHEME, "实际启用的截屏检测方案", true);
            log.put("scheme", scheme);
            log.put("is_zhuyitong", isZyt ? "true" : "false");
            log.put("sdk_int", String.valueOf(Build.VERSION.SDK_INT));
            slsSafe(log);

            TnLogUtil.debug(TAG, "ScreenshotDetector startListenScreenshot by JS, scheme=" + scheme);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "doStartInternal failed: " + t.getMessage());
            slsSafe(baseLog(EVENT_SCHEME, "启动异常: " + (t.getMessage() == null ? "unknown" : t.getMessage()), false));
        }
    }

    /**
     * Stops the shared detector but keeps both it and the active module reference, so a later
     * start reuses the same instance and listener. It also runs when no detector exists and still
     * logs a stop.
     */
    @UniJSMethod(uiThread = true)
    public void stopListenScreenshot() {
        try {
            if (sDetector != null) {
                sDetector.stop();
            }
            sStarted = false;
            slsSafe(baseLog(EVENT_STOP, "停止监听截屏事件", true));
            TnLogUtil.debug(TAG, "ScreenshotDetector stopListenScreenshot by JS");
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "stopListenScreenshot failed: " + t.getMessage());
            slsSafe(baseLog(EVENT_STOP, "停止异常: " + (t.getMessage() == null ? "unknown" : t.getMessage()), false));
        }
    }

    /**
     * Double-checked locking on the class, together with the volatile field, means only the first
     * caller's context picks the detector's constructor; later calls with other contexts reuse
     * that detector.
     */
    private void ensureDetector(Context ctx) {
        if (sDetector != null) {
            return;
        }
        synchronized (TNScreenshotDetectorModule.class) {
            if (sDetector != null) {
                return;
            }
            ScreenshotDetector det;
            // The constructor is chosen by preferring an Activity, then an Application, then the
            // application context of any other context. If that application context is not an
            // Application, it is passed as a plain Context.
            if (ctx instanceof Activity) {
                det = new ScreenshotDetector((Activity) ctx);
            } else if (ctx instanceof Application) {
                det = new ScreenshotDetector((Application) ctx);
            } else {
                Context app = ctx.getApplicationContext();
                if (app instanceof Application) {
                    det = new ScreenshotDetector((Application) app);
                } else {
                    // 降级使用通用 Context
                    det = new ScreenshotDetector(app);
                }
            }

            // The callback ignores the detection info and only triggers the broadcast. The
            // listener is set before the volatile field is published, so other threads never see a
            // detector without one.
            det.setListener(info -> dispatchToJs());
            sDetector = det;
        }
    }

    /**
     * 调用 JS 全局回调。
     * 此处使用 UniSDKInstance.fireGlobalEventCallback 广播事件 onUserDidTakeScreenshot。
     */
    private static void dispatchToJs() {
        // The detection is logged before the module check, so it is recorded even when no page can
        // receive it.
        slsSafe(baseLog(EVENT_DETECTED, "检测到用户截屏", true));
        try {
            TNScreenshotDetectorModule module = sActiveModuleRef.get();
            // The weak reference is cleared once the last starting module is garbage collected,
            // and its uni instance may also be null. In either case the event is dropped, not
            // queued.
            if (module == null || module.mUniSDKInstance == null) {
                TnLogUtil.eDebug(TAG, "dispatch skip: no active module/instance");
                return;
            }
            // 空参
            Map<String, Object> data = new HashMap<>();

            // The payload is an empty map, so JS learns only that a screenshot happened.
            module.mUniSDKInstance.fireGlobalEventCallback("onUserDidTakeScreenshot", data);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "fire onUserDidTakeScreenshot failed: " + t.getMessage());
        }
    }

    /**
     * Returns null when there is no uni instance or reading the context throws;
     * startListenScreenshot then stops and logs a failure.
     */
    private Context getContextSafely() {
        try {
            return mUniSDKInstance == null ? null : mUniSDKInstance.getContext();
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ==================== SLS 日志工具 ====================

    private static Map<String, Object> baseLog(String event, String msg, boolean success) {
        // Booleans are stored as the strings true or false, and a null message becomes empty, so
        // every log map starts with the same three string fields. Callers add more keys to the
        // mutable map returned here.
        Map<String, Object> params = new HashMap<>();
        params.put("event", event);
        params.put("success", success ? "true" : "false");
        params.put("message", msg == null ? "" : msg);
        return params;
    }

    private static void slsSafe(Map<String, Object> params) {
        // Any throwable, including one from getInstance, is caught, so logging cannot abort
        // detection or permission handling.
        try {
            TnLogManager.getInstance().addLog(params);
        } catch (Throwable e) {
            // 日志失败吞掉，不影响主流程
            TnLogUtil.eDebug(TAG, "sls log failed: " + e.getMessage());
        }
    }
}
