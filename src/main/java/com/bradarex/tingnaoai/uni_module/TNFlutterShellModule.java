/*
 * Bridges uni-app JS calls to a native shell controller and sends shell events back to the uni
 * side. install needs the host context to be an Activity; it registers a bridge whose callbacks
 * are posted to the main looper and turned into uni global events, and only then installs the
 * controller on that Activity. setHidden, bringShellToFront and bringMainTaskToFront change the
 * shell's visibility and which task is in front. Every JS method answers with a map holding a
 * boolean "success", and failures reported through callbackError also carry a "message".
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * uniapp 与原生 Flutter Shell 的桥接模块。
 *
 * - install：安装 FlutterShellController，并注册 uni 侧的 Tab 切换 / 打开页面回调；
 * - setHidden(hidden)：设置 Flutter Shell 的隐藏状态；
 * - bringShellToFront：拉起 ShellFlutterActivity；
 * - bringMainTaskToFront：把主任务拉到前台；
 * - 回调 uni 全局事件：tnFlutterShellTab / tnFlutterShellOpenUni。
 *
 * 调用入口：
 * uni.requireNativePlugin('TNFlutterShellModule').install({}, res => {})
 */
public class TNFlutterShellModule extends UniModule {
    private static final String TAG = "TNFlutterShellModule";

    private static final String EVENT_SHELL_TAB = "tnFlutterShellTab";

    private static final String EVENT_SHELL_OPEN_UNI = "tnFlutterShellOpenUni";

    /**
     * One static main-looper handler shared by all module instances, so bridge callbacks always
     * fire their uni events on the main thread, whatever thread the controller calls them from.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    @UniJSMethod(uiThread = true)
    public void install(JSONObject options, UniJSCallback callback) {

        try {
            // A missing SDK instance gives a null context, which fails the instanceof check below
            // and is reported as "host is not Activity" rather than throwing.
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (!(ctx instanceof Activity)) {
                callbackError(callback, "host is not Activity");
                return;
            }
            // The bridge is set before install(Activity) is called, and each callback only posts,
            // so the dispatch runs after the current main-thread work instead of inline inside the
            // controller call.
            FlutterShellController.shared().setUniBridge(new FlutterShellController.UniBridge() {
                @Override
                public void switchUniTab(int index, String route) {
                    sMain.post(() -> dispatchUniTab(index, route));
                }

                @Override
                public void openUniPage(String route) {
                    sMain.post(() -> dispatchOpenUniPage(route));
                }
            });
            FlutterShellController.shared().install((Activity) ctx);
            callbackSuccess(callback);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "install failed: " + e.getMessage());
            callbackError(callback, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void setHidden(JSONObject options, UniJSCallback callback) {
        try {
            // Null options, a missing "hidden" key or a non-true value all give false, so a call
            // with no arguments unhides the shell.
            boolean hidden = options != null && options.getBooleanValue("hidden");
            FlutterShellController.shared().setHidden(hidden);
            callbackSuccess(callback);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "setHidden failed: " + e.getMessage());
            callbackError(callback, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void bringShellToFront(JSONObject options, UniJSCallback callback) {
        try {
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (ctx == null) {
                callbackError(callback, "context is null");
                return;
            }
            Intent intent = new Intent(ctx, ShellFlutterActivity.class);
            // NEW_TASK lets the start work from a non-Activity context, which only a null check
            // guards here. SINGLE_TOP with REORDER_TO_FRONT reuses an existing
            // ShellFlutterActivity and moves it forward instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            ctx.startActivity(intent);
            callbackSuccess(callback);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "bringShellToFront failed: " + e.getMessage());
            callbackError(callback, e.getMessage());
        }
    }

    @UniJSMethod(uiThread = true)
    public void bringMainTaskToFront(JSONObject options, UniJSCallback callback) {
        // Becomes true only when a task is actually moved, and stays false when nothing matches or
        // an exception is caught; either way it is still reported below.
        boolean success = false;
        try {
            Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
            if (ctx == null) {
                callbackError(callback, "context is null");
                return;
            }
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // Tasks are scanned in the order the system returns them, and the first match wins
                // because of the break.
                List<ActivityManager.AppTask> tasks = am.getAppTasks();
                for (ActivityManager.AppTask task : tasks) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    ComponentName top = null;
                    if (info != null) {
                        // Falls back to the base activity when the task has no recorded top
                        // activity.
                        top = info.topActivity != null ? info.topActivity : info.baseActivity;
                    }
                    String cls = top != null ? top.getClassName() : null;
                    // A task qualifies when the class name of its top (or base) activity starts
                    // with the app's own package prefix. A task whose only activity info is null
                    // is skipped.
                    if (cls != null
                            && cls.startsWith("com.bradarex.tingnaoai.")
                            && !cls.startsWith("io.dcloud.")) {
                        task.moveToFront();
                        success = true;
                        TnLogUtil.debug(TAG, "bringMainTaskToFront moved cls=" + cls);
                        break;
                    }
                }
            }
            if (!success) {
                TnLogUtil.wDebug(TAG, "bringMainTaskToFront: 未找到主任务");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "bringMainTaskToFront failed: " + e.getMessage());
        }
        // The result is built outside the try, so the callback still fires after a caught
        // exception. It carries only "success", with no "message", unlike callbackError.
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Runs on the main thread through sMain. If the SDK instance is gone, the event is dropped
     * with only a log line, and the uni side receives {index, route} only when it is present.
     */
    private void dispatchUniTab(int index, String route) {
        if (mUniSDKInstance == null) {
            TnLogUtil.eDebug(TAG, "dispatchUniTab skip: UniSDKInstance null");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("index", index);
        data.put("route", route);
        mUniSDKInstance.fireGlobalEventCallback(EVENT_SHELL_TAB, data);
        TnLogUtil.debug(TAG, "fire " + EVENT_SHELL_TAB + " route=" + route);
    }

    /**
     * Like dispatchUniTab, but the payload is just {route} under the open-page event name.
     */
    private void dispatchOpenUniPage(String uniRoute) {
        if (mUniSDKInstance == null) {
            TnLogUtil.eDebug(TAG, "dispatchOpenUniPage skip: UniSDKInstance null");
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("route", uniRoute);
        mUniSDKInstance.fireGlobalEventCallback(EVENT_SHELL_OPEN_UNI, data);
        TnLogUtil.debug(TAG, "fire " + EVENT_SHELL_OPEN_UNI + " route=" + uniRoute);
    }

    private static void callbackSuccess(UniJSCallback callback) {
        if (callback == null) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        callback.invoke(result);
    }

    /**
     * A null message, as from an exception without one, is replaced by "Unknown error", so
     * "message" is never null.
     */
    private static void callbackError(UniJSCallback callback, String message) {
        if (callback == null) {
            return;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("message", message == null ? "Unknown error" : message);
        callback.invoke(result);
    }
}
