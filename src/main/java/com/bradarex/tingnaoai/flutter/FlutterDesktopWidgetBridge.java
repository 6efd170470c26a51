/*
 * Exposes a Flutter method channel through which Dart can ask the launcher to pin one of two app
 * widgets, open a permission screen for this app, or read the shortcut-install app-op. One shared
 * instance serves every engine: attachToEngine stores the application context and registers a
 * channel for that engine, and detachFromEngine unregisters it. onMethodCall dispatches on the
 * method name to private helpers, each of which catches its own exceptions. A call that arrives
 * before any attach gets a "no_context" error.
 */
package com.bradarex.tingnaoai.flutter;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ht.uni_deswidget.TNAudioWidgetProvider;
import com.ht.uni_deswidget.TNUploadWidgetProvider;
import com.ht.uni_deswidget.WidgetPinnedReceiver;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * desktop_widget 方法通道桥接。
 * <p>
 * 暴露的方法：
 * - addUploadWidget / addAudioWidget → 请求固定对应的桌面小组件
 * - setDesktopPermission → 打开 MIUI 权限编辑页（失败回退系统应用详情页）
 * - checkXmDesktopEnable → 通过 AppOps 检测桌面快捷方式权限
 */
public final class FlutterDesktopWidgetBridge implements MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterDesktopWidgetBridge ";
    public static final String METHOD_CHANNEL = "com.tingnaoai/desktop_widget";

    /** 桌面快捷方式权限对应的 AppOps 操作码。 */
    private static final int OP_INSTALL_SHORTCUT = 10017;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * object.
     */
    private static volatile FlutterDesktopWidgetBridge sInstance;
    /**
     * Volatile so channel callbacks see the context set by the latest attach. It is shared by all
     * engines, so each attach overwrites it.
     */
    private volatile Context appContext;
    /** 每个 engine 一个绑定的 channel。 */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();

    private FlutterDesktopWidgetBridge() {}

    public static FlutterDesktopWidgetBridge getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two racing
        // threads from each creating one.
        if (sInstance == null) {
            synchronized (FlutterDesktopWidgetBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterDesktopWidgetBridge();
                }
            }
        }
        return sInstance;
    }

    public void attachToEngine(FlutterEngine engine, Context context) {
        // The application context is kept rather than the caller's, so an Activity passed in is
        // not retained after it is destroyed.
        appContext = context.getApplicationContext();
        // 同一 engine 重复 attach 时先清掉旧 channel 的 handler
        MethodChannel oldChannel = methodChannels.remove(engine);
        if (oldChannel != null) {
            oldChannel.setMethodCallHandler(null);
        }
        // The channel is bound to this engine's messenger, so each engine gets its own handler
        // registration under the same channel name.
        MethodChannel channel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                METHOD_CHANNEL);
        channel.setMethodCallHandler(this);
        methodChannels.put(engine, channel);
        TnLogUtil.debug(TAG, "desktop_widget channel attached, engines=" + methodChannels.size());
    }

    public void detachFromEngine(FlutterEngine engine) {
        // Detaching an engine that was never attached does nothing, and appContext stays set for
        // any remaining engines.
        MethodChannel channel = methodChannels.remove(engine);
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        TnLogUtil.debug(TAG, "onMethodCall method=" + call.method);
        // Reads the volatile field once, so the null check and later uses see the same value.
        Context context = appContext;
        if (context == null) {
            TnLogUtil.eDebug(TAG, "appContext 为空，无法处理 " + call.method);
            result.error("no_context", "appContext 未就绪", null);
            return;
        }
        switch (call.method) {
            case "addUploadWidget":
                requestPinWidget(context, TNUploadWidgetProvider.class, "upload");
                // Success is sent once the helper returns. The helper only logs an unsupported
                // launcher or an exception, so Dart gets null in every case.
                result.success(null);
                break;
            case "addAudioWidget":
                requestPinWidget(context, TNAudioWidgetProvider.class, "audio");
                result.success(null);
                break;
            case "setDesktopPermission":
                setDesktopPermission(context);
                result.success(null);
                break;
            case "checkXmDesktopEnable":
                // Dart receives a map with a boolean "success" and a display "message".
                result.success(checkXmDesktopEnable(context));
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * 检测桌面快捷方式权限：
     * 通过反射调用 {@code checkOpNoThrow(OP_INSTALL_SHORTCUT, uid, pkg)}，
     * 返回值 0 (MODE_ALLOWED) 才算已开启，其余都算未开启。
     */
    private Map<String, Object> checkXmDesktopEnable(Context context) {
        Map<String, Object> ret = new HashMap<>();
        try {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            // A missing method with this (int, int, String) signature throws
            // NoSuchMethodException, which the catch below turns into success=false.
            Method m = AppOpsManager.class.getDeclaredMethod(
                    "checkOpNoThrow",
                    int.class, int.class, String.class);
            m.setAccessible(true);
            // The reflective result is unboxed to int. MODE_ALLOWED gives success=true, and any
            // other mode, for example MODE_IGNORED, gives false.
            int mode = (int) m.invoke(appOps, OP_INSTALL_SHORTCUT, android.os.Process.myUid(), context.getPackageName());
            boolean allowed = mode == AppOpsManager.MODE_ALLOWED;
            ret.put("success", allowed);
            ret.put("message", allowed ? "桌面快捷方式权限正常" : "桌面快捷方式权限异常");
            TnLogUtil.debug(TAG, "checkXmDesktopEnable mode=" + mode + " allowed=" + allowed);
        } catch (Exception e) {
            // 检测失败时按"未开启"返回
            ret.put("success", false);
            ret.put("message", "桌面快捷方式权限异常");
            TnLogUtil.eDebug(TAG, "checkXmDesktopEnable 异常: " + e.getMessage());
        }
        return ret;
    }

    /**
     * 跳小米权限编辑页，让用户手动开启权限。
     * 失败回退到系统应用详情页。
     */
    private void setDesktopPermission(Context context) {
        try {
            // The explicit component only resolves where that security-center app is installed;
            // otherwise startActivity throws and the generic settings fallback runs.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity");
            // Passes this app's package so the editor opens on this app's permissions.
            intent.putExtra("extra_pkgname", context.getPackageName());
            // NEW_TASK is required because the activity is started from an application context,
            // not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            TnLogUtil.debug(TAG, "setDesktopPermission 打开 MIUI 权限编辑页");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "setDesktopPermission MIUI 页失败，回退系统设置: " + e.getMessage());
            try {
                // Fallback opens the standard app-details screen for this package; failure here is
                // only logged.
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e2) {
                TnLogUtil.eDebug(TAG, "setDesktopPermission 回退系统设置也失败: " + e2.getMessage());
            }
        }
    }

    /** {@code AppWidgetManager.requestPinAppWidget} 统一入口，按 provider 请求固定小组件。 */
    private void requestPinWidget(Context context,
                                  Class<?> providerCls,
                                  String tag) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            // Returns early without a request when the launcher cannot pin widgets.
            if (!mgr.isRequestPinAppWidgetSupported()) {
                TnLogUtil.eDebug(TAG, "requestPinWidget[" + tag + "] 系统不支持固定小组件");
                return;
            }
            ComponentName component = new ComponentName(context, providerCls);
            // Both widget types use request code 0 and the same receiver intent, so they share one
            // PendingIntent; FLAG_UPDATE_CURRENT reuses it instead of creating another.
            PendingIntent pinIntent = PendingIntent.getBroadcast(
                    context,
                    0,
                    new Intent(context, WidgetPinnedReceiver.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // Only asks the launcher; the user still confirms in the launcher's UI, and
            // WidgetPinnedReceiver gets the broadcast once the widget is pinned.
            mgr.requestPinAppWidget(component, null, pinIntent);
            TnLogUtil.debug(TAG, "requestPinWidget[" + tag + "] 已请求固定小组件");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "requestPinWidget[" + tag + "] 异常: " + e.getMessage());
        }
    }
}
