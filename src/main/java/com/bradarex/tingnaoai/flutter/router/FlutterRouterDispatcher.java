/*
 * Routes every call on the Flutter router channel to a handler by method name. Some calls are
 * handled here: shared-data reads, task backgrounding, tab bar state, the user uid, auth caching
 * and APK install. Host-specific calls go to the injected FlutterRouterHost, so one dispatcher can
 * serve embedded, standalone, shell and prewarm hosts. Branches are tested in a fixed order and
 * the first match wins. Each branch replies to the result exactly once, and names that nothing
 * claims end in notImplemented.
 */
package com.bradarex.tingnaoai.flutter.router;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.networkbench.agent.impl.NBSAppAgent;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterRecordBridge;
import com.bradarex.tingnaoai.flutter.TnSharedDataStore;
import com.bradarex.tingnaoai.uni_module.TNFlutterFragmentComponent;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter → UniApp 路由 {@link MethodChannel} 分发器。
 */
public final class FlutterRouterDispatcher implements MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterRouterDispatcher";

    @NonNull
    private final FlutterRouterHost mHost;

    public FlutterRouterDispatcher(@NonNull FlutterRouterHost host) {
        mHost = host;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        final String method = call.method;
        if ("getSharedData".equals(method)) {
            handleGetSharedData(call, result);
            return;
        }
        if ("dismiss".equals(method)) {
            mHost.onDismiss(result);
            return;
        }
        if ("backToUniHome".equals(method)) {
            mHost.onBackToUniHome(result);
            return;
        }
        // Whatever happens below, Dart gets success(null), so it cannot tell whether the task
        // actually moved to the back.
        if ("moveTaskToBack".equals(method)) {
            try {
                Context context = mHost.getContext();
                // Only an Activity can move its task. The application context held by a prewarm
                // host falls into the else branch and is only logged.
                if (context instanceof Activity) {
                    ((Activity) context).moveTaskToBack(true);
                    TnLogUtil.debug(TAG, "moveTaskToBack called from Flutter");
                } else {
                    TnLogUtil.eDebug(TAG, "moveTaskToBack: context is not an Activity");
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "moveTaskToBack failed: " + e.getMessage());
            }
            result.success(null);
            return;
        }
        if ("flutterRouteCanPopChanged".equals(method)) {
            mHost.onCanPopChanged(call.arguments, result);
            return;
        }
        if ("goHome".equals(method)) {
            TnLogUtil.debug(TAG, "goHome -> selectAndSwitchSystemTabBar(0)");
            // Tab index 0 is pushed to both the shell activity and the fragment component, so
            // whichever container is showing switches to it.
            ShellFlutterActivity.selectAndSwitchSystemTabBar(0);
            TNFlutterFragmentComponent.selectAndSwitchSystemTabBar(0);
            result.success(null);
            return;
        }
        if ("updateSystemTabBarRecordingState".equals(method)) {
            // Boolean.TRUE.equals treats a missing or non-Boolean value as false rather than
            // throwing.
            boolean isRecording = Boolean.TRUE.equals(call.argument("isRecording"));
            boolean isPaused = Boolean.TRUE.equals(call.argument("isPaused"));
            Object durationRaw = call.argument("durationSeconds");
            long durationSeconds = 0L;
            // Dart numbers may arrive as Integer, Long or Double. longValue truncates, so 12.7
            // becomes 12, and a non-number such as "30" leaves 0.
            if (durationRaw instanceof Number) {
                durationSeconds = ((Number) durationRaw).longValue();
            }
            ShellFlutterActivity.updateSystemTabBarRecordingState(isRecording, isPaused, durationSeconds);
            TNFlutterFragmentComponent.updateSystemTabBarRecordingState(isRecording, isPaused, durationSeconds);
            result.success(null);
            return;
        }
        if ("hideSystemTabBar".equals(method) || "showSystemTabBar".equals(method)) {
            boolean visible = "showSystemTabBar".equals(method);
            TnLogUtil.debug(TAG, method + " -> setSystemTabBarVisible(" + visible + ")");
            ShellFlutterActivity.setSystemTabBarVisible(visible);
            // Writing the analytics log is wrapped separately, so a failure there is only logged
            // and the visibility change still stands.
            try {
                Map<String, String> log = new HashMap<>();
                log.put("event", "system_tab_bar_visibility");
                log.put("success", "true");
                log.put("message", method + " -> setSystemTabBarVisible(" + visible + ")");
                log.put("method", method);
                log.put("visible", visible ? "true" : "false");
                TnLogManager.getInstance().addLog(log);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "system_tab_bar_visibility SLS 记录失败: " + e.getMessage());
            }
            result.success(null);
            return;
        }
        if ("setUserUid".equals(method)) {
            String uid = call.argument("uid");
            TnLogUtil.debug(TAG, "setUserUid 收到 uid=" + uid);
            // Null, empty and "0" are all skipped. For example, uid "0" leaves any uuid already
            // stored in SPUtils untouched.
            if (uid != null && !uid.isEmpty() && !"0".equals(uid)) {
                try {
                    SPUtils.getInstance().put("uuid", uid);
                    NBSAppAgent.setUserIdentifier(uid);
                    TnLogUtil.debug(TAG, "setUserUid 已写入 SP uuid 并同步听云，uid=" + uid);
                    Map<String, String> log = new HashMap<>();
                    log.put("event", "app_set_uid_success");
                    log.put("success", "true");
                    log.put("message", "获取用户UID成功");
                    log.put("source", "flutter_setUserUid");
                    TnLogManager.getInstance().addLog(log);
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "setUserUid 写入失败: " + e.getMessage());
                }
            } else {
                TnLogUtil.wDebug(TAG, "setUserUid 跳过：uid 为空或为 0，不覆盖已有 uuid");
            }
            // Dart gets success(null) in all three cases: stored, skipped or failed.
            result.success(null);
            return;
        }
        if ("hideTabBarMask".equals(method) || "showTabBarMask".equals(method)) {
            boolean visible = "showTabBarMask".equals(method);
            TnLogUtil.debug(TAG, method + " -> setSystemTabBarMaskVisible(" + visible + ")");
            ShellFlutterActivity.setSystemTabBarMaskVisible(visible);
            TNFlutterFragmentComponent.setSystemTabBarMaskVisible(visible);
            result.success(null);
            return;
        }
        if ("setLandscape".equals(method)) {
            mHost.onSetLandscape(call.arguments, result);
            return;
        }
        if ("fontSizeChanged".equals(method)) {
            mHost.onFontSizeChanged(call.arguments, result);
            return;
        }
        // The record bridge is tried after fontSizeChanged and before detailFirstFrameReady. When
        // it returns true it has already replied and dispatch stops here, so any method name it
        // claims takes precedence over every later branch.
        if (FlutterRecordBridge.getInstance().handleRouterMethodCall(call, result)) {
            return;
        }
        if ("detailFirstFrameReady".equals(method)) {
            mHost.onDetailFirstFrameReady(call.arguments, result);
            return;
        }
        // This name is answered notImplemented explicitly, before the host lookup, so no host can
        // take it over through its event set.
        if ("navigate".equals(method)) {
            result.notImplemented();
            return;
        }
        // Logout is checked before handlesFlutterToUniEvent and is renamed to the device-limit
        // event. It therefore reaches onFlutterToUniEvent on every host, including hosts whose
        // event sets do not contain it.
        if (FlutterToUniEvents.METHOD_LOGOUT.equals(method)) {
            // logout 作为设备限流登出事件转发给 UniApp
            TnLogUtil.debug(TAG, "Flutter requested logout, forwarding to UniApp");
            mHost.onFlutterToUniEvent(FlutterToUniEvents.EVENT_DEVICE_LIMIT_LOGOUT, call.arguments, result);
            return;
        }
        if ("cacheUniAuth".equals(method)) {
            handleCacheUniAuth(call, result);
            return;
        }
        if ("installApk".equals(method)) {
            handleInstallApk(call, result);
            return;
        }
        // Any remaining name is forwarded only if the host's event set contains it.
        if (mHost.handlesFlutterToUniEvent(method)) {
            mHost.onFlutterToUniEvent(method, call.arguments, result);
            return;
        }
        result.notImplemented();
    }

    /**
     * cacheUniAuth: 将 UniApp 传来的认证信息通过 {@link TnSharedDataStore#syncFromUni} 写入。
     */
    private void handleCacheUniAuth(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every exit replies success(null), so Dart cannot detect a failed or skipped sync.
        try {
            Context context = mHost.getContext();
            if (context == null) {
                TnLogUtil.eDebug(TAG, "cacheUniAuth: context is null");
                result.success(null);
                return;
            }
            // toMap turns absent or non-map arguments into an empty map, so in that case an empty
            // JSON object is synced.
            Map<String, Object> argsMap = RouterCallArgs.toMap(call.arguments);
            JSONObject json = new JSONObject();
            if (argsMap != null) {
                json.putAll(argsMap);
            }
            TnSharedDataStore.syncFromUni(context, json);
            TnLogUtil.debug(TAG, "cacheUniAuth: stored keys=" + json.keySet());
            TnLogUtil.debug(TAG, "cacheUniAuth: stored =" + json.getString("team_id"));
            result.success(null);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "cacheUniAuth failed: " + e.getMessage());
            result.success(null);
        }
    }

    /**
     * installApk: 校验文件后通过 FileProvider + Intent(VIEW) 拉起系统安装界面。
     */
    private void handleInstallApk(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        try {
            String path = RouterCallArgs.getString(call.arguments, "path");
            // The suffix check is case-sensitive, so "/x/app.APK" is rejected with false.
            if (path == null || !path.endsWith(".apk")) {
                TnLogUtil.eDebug(TAG, "installApk: invalid path=" + path);
                result.success(false);
                return;
            }
            File apkFile = new File(path);
            if (!apkFile.exists()) {
                TnLogUtil.eDebug(TAG, "installApk: file not found=" + path);
                result.success(false);
                return;
            }
            // Dart receives true only after the installer activity has been started. It receives
            // false on a bad path, a missing file, a null context or any exception.
            Context context = mHost.getContext();
            if (context == null) {
                TnLogUtil.eDebug(TAG, "installApk: context is null");
                result.success(false);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority is the package name plus ".provider". getUriForFile throws
            // IllegalArgumentException for a file outside that provider's configured paths, and
            // the catch block below turns that into false.
            Uri apkUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".provider",
                    apkFile);
            // setFlags replaces all flags, so it has to come before addFlags. In the reverse
            // order, the read grant that lets the installer open the content URI would be lost.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // A new task is needed because the context may not be an Activity, for example an
            // application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            TnLogUtil.debug(TAG, "installApk: launched installer for " + path);
            result.success(true);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "installApk failed: " + e.getMessage());
            result.success(false);
        }
    }

    private void handleGetSharedData(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The key is null when the arguments are not a map or have no "key" entry, and it is
        // passed on to the store unchanged.
        String key = RouterCallArgs.getString(call.arguments, "key");
        Context context = mHost.getContext();
        try {
            result.success(TnSharedDataStore.get(context, key));
        } catch (Throwable e) {
            TnLogUtil.eDebug(TAG, "getSharedData failed: " + e.getMessage());
            result.success(null);
        }
    }
}
