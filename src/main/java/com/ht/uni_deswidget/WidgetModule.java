/*
 * Bridges JS calls to home-screen widgets for six widget kinds (audio, upload, internal, network,
 * trans, multi). Each init call stores a launch scheme URI and package name in the WidgetPrefs
 * file, registers the click receiver and redraws that kind's placed instances through the
 * provider's static updateAppWidget. The public static get*WidgetConfig readers return those
 * values, with per-kind defaults when nothing is stored. Widget click broadcasts reach JS as the
 * global event "schemeData" until the activity is destroyed. Audio recording state arrives through
 * a static LiveEventBus observer, is saved to a second prefs file, and is pushed into audio
 * widgets.
 */
package com.ht.uni_deswidget;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.alibaba.fastjson.JSONObject;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.bradarex.tingnaoai.common_sdk.entity.AudioRecordWidgetData;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class WidgetModule extends UniModule {private static final String TAG = "MainActivity WidgetModule";
    /**
     * Shared by the init* writers and the get*WidgetConfig readers; the keys below come in scheme,
     * package and image triples, one triple per widget kind.
     */
    private static final String WIDGET_PREFS = "WidgetPrefs";
    /**
     * The click receiver's filter matches only this action and is registered not exported, so it
     * only gets broadcasts sent from inside this app.
     */
    public static final String ACTION_SCHEME_DATA = "com.ht.action.ACTION_SCHEME_DATA";
    private static final String TRANS_SCHEME_URI = "trans_scheme_uri";
    private static final String TRANS_PACKAGE_NAME = "trans_package_name";
    private static final String TRANS_IMAGE_URL = "trans_image_url";
    private static final String AUDIO_SCHEME_URI = "audio_scheme_uri";
    private static final String AUDIO_PACKAGE_NAME = "audio_package_name";
    /**
     * The IMAGE_URL keys are read by the config getters but never written by this class, so those
     * getters return their default unless other code stores a value.
     */
    private static final String AUDIO_IMAGE_URL = "audio_image_url";
    private static final String UPLOAD_SCHEME_URI = "upload_scheme_uri";
    private static final String UPLOAD_PACKAGE_NAME = "upload_package_name";
    private static final String UPLOAD_IMAGE_URL = "upload_image_url";
    private static final String INTERNAL_SCHEME_URI = "internal_scheme_uri";
    private static final String INTERNAL_PACKAGE_NAME = "internal_package_name";
    private static final String INTERNAL_IMAGE_URL = "internal_image_url";
    private static final String NETWORK_SCHEME_URI = "network_scheme_uri";
    private static final String NETWORK_PACKAGE_NAME = "network_package_name";
    private static final String NETWORK_IMAGE_URL = "network_image_url";
    private static final String MULTI_SEARCH_SCHEME_URI = "multi_search_scheme_uri";
    private static final String MULTI_SEARCH_PACKAGE_NAME = "multi_search_package_name";
    private static final String MULTI_SEARCH_IMAGE_URL = "multi_search_image_url";

    /**
     * Static, so there is one observer per process no matter how many module instances exist;
     * registerAudioRecordObserver replaces it and unregisterAudioRecordObserver clears it.
     */
    private static Observer<AudioRecordWidgetData> audioRecordObserver;

    private static boolean isDesktopEnable;

    /**
     * A separate prefs file holds the last recording state: saveAudioRecordState writes it on each
     * event and loadAudioRecordState reads it back, so the state outlives the event that carried
     * it.
     */
    private static final String AUDIO_STATE_PREFS = "WidgetAudioState";
    private static final String AUDIO_STATE_RECORDING = "audio_is_recording";
    private static final String AUDIO_STATE_TITLE = "audio_title";
    private static final String AUDIO_STATE_CONTENT = "audio_content";

    /**
     * Read only by isShowLog; only the value 1 turns on stack traces and some debug logging.
     */
    private static int showLog; // 1 显示 0 不显示

    // 监听小组件广播
    private final BroadcastReceiver schemeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Everything is inside try so that a bad broadcast is logged and swallowed instead of
            // crashing the host app.
            try {
                String scheme = intent.getStringExtra("scheme");
                String action = intent.getAction();

                TnLogUtil.debug(TAG,"小组件接收到广播: " + action + ",  " + scheme);

                // Only a non-empty "scheme" extra is forwarded; a broadcast with the extra missing
                // or empty is logged and then dropped.
                if (!TextUtils.isEmpty(scheme)) {
                    // 处理scheme数据
                    TnLogUtil.debug(TAG,"处理scheme数据: " + scheme);

                    // JS receives {"scheme": value} as the global event "schemeData", so any page
                    // listening for that event name sees the click.
                    JSONObject data = new JSONObject();
                    data.put("scheme", scheme);
                    mUniSDKInstance.fireGlobalEventCallback("schemeData", data);

                    // Each forwarded click also adds an analytics entry with event
                    // "app_deswidget_click", which records the scheme in its message.
                    Map<String, String> m = new HashMap<>();
                    m.put("event", "app_deswidget_click");
                    m.put("success", "true");
                    m.put("message", "桌面小组件点击：" + scheme);
                    TnLogManager.getInstance().addLog(m);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    // 初始化音频小组件（接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initAudioWidget(JSONObject data, UniJSCallback callback) {
        // Order matters: the values are saved first, then the observer is registered, then widgets
        // are redrawn, so the redraw reads the new config. Missing or empty schemeUri or
        // packageName fall back to fixed literals.
        try{
            if (data == null) {
                // invokeAndKeepAlive leaves the JS callback usable for further calls instead of
                // releasing it after this one.
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            // Registers the click receiver on the host context; it stays registered until
            // onActivityDestroy unregisters it.
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // Example: {"schemeUri": "", "packageName": null} stores both fallback literals, the
            // same result as sending no keys at all.
            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                schemeUri = "tingnao://home";
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            TnLogUtil.debug(TAG,"录音小组件初始化 " + schemeUri);

            editor.putString(AUDIO_SCHEME_URI, schemeUri);
            editor.putString(AUDIO_PACKAGE_NAME, packageName);
            // apply updates the in-memory map right away and writes to disk in the background, so
            // a getAudioWidgetConfig call in this process straight after sees the new values.
            editor.apply();

            // 注册监听录音状态更新
            registerAudioRecordObserver(context);

            // 更新所有音频小组件
            updateAudioWidgets(context);
            // The combined widget is redrawn too. Every init except initTransWidget does this
            // after changing its own kind.
            updateMultiWidgets(context);

            // A null callback is allowed on the success path; the call then stores and redraws
            // without reporting back.
            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("音频小组件初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 初始化上传小组件（仅接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initUploadWidget(JSONObject data, UniJSCallback callback) {
        // Same store-then-redraw steps as initAudioWidget, using the UPLOAD keys; no recording
        // observer is registered here.
        try{
            if (data == null) {
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                schemeUri = "tingnao://home";
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            // The scheme is logged before it is saved, so the log shows the fallback when one was
            // applied.
            TnLogUtil.debug(TAG,"上传文件小组件初始化 " + schemeUri);

            editor.putString(UPLOAD_SCHEME_URI, schemeUri);
            editor.putString(UPLOAD_PACKAGE_NAME, packageName);
            editor.apply();

            // 更新所有上传小组件
            updateUploadWidgets(context);
            updateMultiWidgets(context);

            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("上传小组件初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 初始化手机内录小组件（仅接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initInternalWidget(JSONObject data, UniJSCallback callback) {
        // Same steps as initUploadWidget, using the INTERNAL keys and redrawing internal and
        // combined widgets.
        try{
            if (data == null) {
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                schemeUri = "tingnao://home";
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            TnLogUtil.debug(TAG,"手机内录小组件初始化 " + schemeUri);

            editor.putString(INTERNAL_SCHEME_URI, schemeUri);
            editor.putString(INTERNAL_PACKAGE_NAME, packageName);
            editor.apply();

            // 更新所有手机内录小组件
            updateInternalWidgets(context);
            updateMultiWidgets(context);

            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("手机内录小组件初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 初始化网络总结小组件（仅接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initNetworkWidget(JSONObject data, UniJSCallback callback) {
        // Same steps as initUploadWidget, using the NETWORK keys and redrawing network and
        // combined widgets.
        try{
            if (data == null) {
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                schemeUri = "tingnao://home";
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            TnLogUtil.debug(TAG,"网络总结小组件初始化 " + schemeUri);

            editor.putString(NETWORK_SCHEME_URI, schemeUri);
            editor.putString(NETWORK_PACKAGE_NAME, packageName);
            editor.apply();

            // 更新所有网络总结小组件
            updateNetworkWidgets(context);
            updateMultiWidgets(context);

            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("网络总结小组件初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 初始化翻译小组件（接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initTransWidget(JSONObject data, UniJSCallback callback) {
        // Same steps as the other init methods, using the TRANS keys, but only translation widgets
        // are redrawn; the combined widget is left as it is.
        try{
            if (data == null) {
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                schemeUri = "tingnao://home";
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            TnLogUtil.debug(TAG,"录音翻译小组件初始化 " + schemeUri);

            editor.putString(TRANS_SCHEME_URI, schemeUri);
            editor.putString(TRANS_PACKAGE_NAME, packageName);
            editor.apply();

            // 更新所有翻译小组件
            updateTransWidgets(context);

            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("录音翻译小组件初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 初始化组合小组件搜索（接收scheme等数据）
    @UniJSMethod(uiThread = true)
    public void initMultiSearchWidget(JSONObject data, UniJSCallback callback) {
        // Saves the search entry for the combined widget and redraws only combined widget
        // instances.
        try{
            if (data == null) {
                callback.invokeAndKeepAlive(createErrorResult("参数不能为空"));
                return;
            }
            initBroadcastReceiver();
            Context context = mWXSDKInstance.getContext();
            SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String schemeUri = data.getString("schemeUri");
            if (schemeUri == null || schemeUri.isEmpty()) {
                // The fallback includes the current time in milliseconds, e.g. "…&t=12345" at
                // 12345 ms, so each call without a schemeUri stores a different URI.
                schemeUri = "tingnao://home?type=multiSearch&t=" + System.currentTimeMillis();
            }

            String packageName = data.getString("packageName");
            if (packageName == null || packageName.isEmpty()) {
                packageName = "com.bradarex.tingnaoai";
            }

            TnLogUtil.debug(TAG,"组合小组件搜索初始化 " + schemeUri);

            // Once stored, this value is fixed until the next init; getMultiSearchWidgetConfig
            // builds a fresh timestamp only when the key is absent.
            editor.putString(MULTI_SEARCH_SCHEME_URI, schemeUri);
            editor.putString(MULTI_SEARCH_PACKAGE_NAME, packageName);
            editor.apply();

            // 更新所有组合小组件
            updateMultiWidgets(context);

            if (callback != null) {
                callback.invokeAndKeepAlive(createSuccessResult("组合小组件搜索初始化成功"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 检测小米桌面快捷方式中是否开启
    @UniJSMethod(uiThread = true)
    public void checkXmDesktopEnable(UniJSCallback callback){
        // Calls the int-op overload of checkOpNoThrow by reflection. Result 0
        // (AppOpsManager.MODE_ALLOWED) is reported as granted; any other mode is reported as not
        // granted.
        try {
            Map<String, Object> params = new HashMap<>();
            AppOpsManager ops = (AppOpsManager) mUniSDKInstance.getContext().getSystemService(Context.APP_OPS_SERVICE);
            // The int-op overload is looked up by its exact signature (int, int, String);
            // setAccessible lets it be called even if it is not public.
            Method method = AppOpsManager.class.getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
            method.setAccessible(true);
            // The op code is passed as it is, together with this process's uid and package name,
            // and the returned mode is unboxed to int.
            int checkOp  = (int) method.invoke(ops,10017, android.os.Process.myUid(), mUniSDKInstance.getContext().getPackageName());
            if(checkOp == 0){ //已授权
                params.put("success", true);
                params.put("message", "桌面快捷方式权限正常");
            }else{
                params.put("success", false);
                params.put("message", "桌面快捷方式权限异常");
            }

            if (callback != null) {
                callback.invokeAndKeepAlive(params);
            }
        } catch (Exception e) {
            // A failed lookup or call gives JS the same {success:false} shape and message as a
            // denied mode, so the caller cannot tell the two apart.
            e.printStackTrace();
            Map<String, Object> params = new HashMap<>();
            params.put("success", false);
            params.put("message", "桌面快捷方式权限异常");
            if (callback != null) {
                callback.invokeAndKeepAlive(params);
            }
        }
    }

    // 跳转权限设置页面主动设置权限
    @UniJSMethod(uiThread = true)
    public void setDesktopPermission(UniJSCallback callback){
        // First tries a vendor permission editor through an explicit component. If that activity
        // is missing, or the context is not an Activity, the exception falls through to the system
        // app-details page. No callback is called on either path.
        try{
            // 打开MIUI权限编辑页
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
            Activity activity = ((Activity)mUniSDKInstance.getContext());
            // This extra tells the editor which package's permissions to show.
            localIntent.putExtra("extra_pkgname", mUniSDKInstance.getContext().getPackageName());
            activity.startActivity(localIntent);
        }catch (Exception e){
            //返回到系统的应用详情
            Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            // APPLICATION_DETAILS_SETTINGS picks the app from a "package:" URI built from this
            // app's package name.
            localIntent.setData(Uri.fromParts("package", mUniSDKInstance.getContext().getPackageName(), null));
            mUniSDKInstance.getContext().startActivity(localIntent);
        }

    }

    // 添加音频小组件到桌面
    @UniJSMethod(uiThread = true)
    public void addAudioWidget(UniJSCallback callback) {
        // Asks the launcher to pin the audio widget. requestPinAppWidget only shows the system
        // prompt; if the user accepts, the PendingIntent is sent to WidgetPinnedReceiver. The JS
        // callback is called only when pinning is unsupported.
        try{
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNAudioWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                // All add* methods use request code 0 and the same receiver intent, so they share
                // one PendingIntent that FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE sets the
                // mutability flag that newer Android targets require.
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Null extras means no configuration bundle is attached to the pin request.
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        }catch (Exception e){
            // Failures are silent unless showLog is 1.
            if (isShowLog()) e.printStackTrace();
        }
    }

    /**
     * Same pin flow as addAudioWidget, for the upload provider.
     */
    @UniJSMethod(uiThread = true)
    public void addUploadWidget(UniJSCallback callback) {
        try{
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNUploadWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        }catch (Exception e){
            if (isShowLog()) e.printStackTrace();
        }
    }

    /**
     * Same pin flow as addAudioWidget, for the internal provider.
     */
    @UniJSMethod(uiThread = true)
    public void addInternalWidget(UniJSCallback callback) {
        try{
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNInternalWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        }catch (Exception e){
            if (isShowLog()) e.printStackTrace();
        }
    }

    /**
     * Same pin flow as addAudioWidget, for the network provider.
     */
    @UniJSMethod(uiThread = true)
    public void addNetworkWidget(UniJSCallback callback) {
        try{
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNNetworkWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        }catch (Exception e){
            if (isShowLog()) e.printStackTrace();
        }
    }

    /**
     * Same pin flow as addAudioWidget, for the translation provider.
     */
    @UniJSMethod(uiThread = true)
    public void addTransWidget(UniJSCallback callback) {
        try{
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNTransWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        }catch (Exception e){
            if (isShowLog()) e.printStackTrace();
        }
    }

    /**
     * Same pin flow as addAudioWidget, for the combined provider.
     */
    @UniJSMethod(uiThread = true)
    public void addMultiWidget(UniJSCallback callback) {
        try {
            Context context = mWXSDKInstance.getContext();
            AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
            if (mAppWidgetManager.isRequestPinAppWidgetSupported()) {
                ComponentName myProvider = new ComponentName(context, TNMultiWidgetProvider.class);
                Intent pinnedShortcutCallbackIntent = new Intent(context, WidgetPinnedReceiver.class);
                PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinnedShortcutCallbackIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mAppWidgetManager.requestPinAppWidget(myProvider, null, successCallback);
            } else {
                if (callback != null) {
                    callback.invokeAndKeepAlive(createErrorResult("系统不支持固定小组件"));
                }
            }
        } catch (Exception e) {
            if (isShowLog()) e.printStackTrace();
        }
    }

    // 更新所有音频小组件
    private void updateAudioWidgets(Context context) {
        // Collects every placed instance id of the audio provider and redraws each one; an empty
        // array means nothing is placed and nothing is done. Any exception is discarded.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName audioWidgetComponent = new ComponentName(context, TNAudioWidgetProvider.class);
            int[] audioWidgetIds = appWidgetManager.getAppWidgetIds(audioWidgetComponent);

            for (int appWidgetId : audioWidgetIds) {
                // Each instance is redrawn by the provider's static updateAppWidget, which is
                // expected to read the current config itself.
                TNAudioWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {// 静默处理
        }
    }

    // 更新所有上传小组件
    private void updateUploadWidgets(Context context) {
        // Same loop as updateAudioWidgets, over upload provider instances.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName uploadWidgetComponent = new ComponentName(context, TNUploadWidgetProvider.class);
            int[] uploadWidgetIds = appWidgetManager.getAppWidgetIds(uploadWidgetComponent);

            for (int appWidgetId : uploadWidgetIds) {
                TNUploadWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {// 静默处理
        }
    }

    // 更新所有手机内录小组件
    private void updateInternalWidgets(Context context) {
        // Same loop as updateAudioWidgets, over internal provider instances.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName internalWidgetComponent = new ComponentName(context, TNInternalWidgetProvider.class);
            int[] internalWidgetIds = appWidgetManager.getAppWidgetIds(internalWidgetComponent);

            for (int appWidgetId : internalWidgetIds) {
                TNInternalWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {// 静默处理
        }
    }

    // 更新所有网络总结小组件
    private void updateNetworkWidgets(Context context) {
        // Same loop as updateAudioWidgets, over network provider instances.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName networkWidgetComponent = new ComponentName(context, TNNetworkWidgetProvider.class);
            int[] networkWidgetIds = appWidgetManager.getAppWidgetIds(networkWidgetComponent);

            for (int appWidgetId : networkWidgetIds) {
                TNNetworkWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {// 静默处理
        }
    }

    // 更新所有翻译小组件
    private void updateTransWidgets(Context context) {
        // Same loop as updateAudioWidgets, over translation provider instances.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName transWidgetComponent = new ComponentName(context, TNTransWidgetProvider.class);
            int[] transWidgetIds = appWidgetManager.getAppWidgetIds(transWidgetComponent);

            for (int appWidgetId : transWidgetIds) {
                TNTransWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {// 静默处理
        }
    }

    // 更新所有组合小组件
    private void updateMultiWidgets(Context context) {
        // Same loop as the others, over combined provider instances, but here an exception's stack
        // trace is printed instead of being discarded.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName multiWidgetComponent = new ComponentName(context, TNMultiWidgetProvider.class);
            int[] multiWidgetIds = appWidgetManager.getAppWidgetIds(multiWidgetComponent);
            for (int appWidgetId : multiWidgetIds) {
                TNMultiWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取音频小组件配置（完整信息）
    public static WidgetConfig getAudioWidgetConfig(Context context) {
        // Each default applies only when its key is absent. A stored value is returned as it is,
        // and the init methods never store null or empty values.
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        String schemeUri = prefs.getString(AUDIO_SCHEME_URI, "tingnao://home?type=startRecord");
        String packageName = prefs.getString(AUDIO_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(AUDIO_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 获取上传小组件配置（完整信息）
    public static WidgetConfig getUploadWidgetConfig(Context context) {
        // Same lookup as getAudioWidgetConfig with the UPLOAD keys and its own default scheme.
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        String schemeUri = prefs.getString(UPLOAD_SCHEME_URI, "tingnao://home?type=uploadFile");
        String packageName = prefs.getString(UPLOAD_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(UPLOAD_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 获取手机内录小组件配置（完整信息）
    public static WidgetConfig getInternalWidgetConfig(Context context) {
        // Same lookup as getAudioWidgetConfig with the INTERNAL keys.
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        String schemeUri = prefs.getString(INTERNAL_SCHEME_URI, "tingnao://home?type=internal");
        String packageName = prefs.getString(INTERNAL_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(INTERNAL_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 获取网络总结小组件配置（完整信息）
    public static WidgetConfig getNetworkWidgetConfig(Context context) {
        // Same lookup as getAudioWidgetConfig with the NETWORK keys.
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        String schemeUri = prefs.getString(NETWORK_SCHEME_URI, "tingnao://home?type=networkSummary");
        String packageName = prefs.getString(NETWORK_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(NETWORK_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 获取翻译小组件配置（完整信息）
    public static WidgetConfig getTransWidgetConfig(Context context) {
        // Same lookup as getAudioWidgetConfig with the TRANS keys.
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        String schemeUri = prefs.getString(TRANS_SCHEME_URI, "tingnao://home?type=recordTrans");
        String packageName = prefs.getString(TRANS_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(TRANS_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 获取组合小组件搜索配置（完整信息）
    public static WidgetConfig getMultiSearchWidgetConfig(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(WIDGET_PREFS, Context.MODE_PRIVATE);
        // The timestamp is computed on every call but only used when no scheme is stored, so an
        // unset key gives a different URI on each read.
        long currentTimeStamp = System.currentTimeMillis();
        String schemeUri = prefs.getString(MULTI_SEARCH_SCHEME_URI, "tingnao://home?type=multiSearch&t=" + currentTimeStamp);
        String packageName = prefs.getString(MULTI_SEARCH_PACKAGE_NAME, "com.bradarex.tingnaoai");
        String imageUrl = prefs.getString(MULTI_SEARCH_IMAGE_URL, "");

        return new WidgetConfig(schemeUri, packageName, imageUrl);
    }

    // 创建成功结果
    private JSONObject createSuccessResult(String message) {
        // Success results carry "message" while error results carry "error", so JS must check
        // "success" before choosing which key to read.
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("message", message);
        return result;
    }

    // 创建错误结果
    private JSONObject createErrorResult(String error) {
        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", error);
        return result;
    }

    // 小组件配置数据类
    public static class WidgetConfig {
        /**
         * Final fields set once in the constructor; the getters build a new instance on each call.
         */
        public final String schemeUri;
        public final String packageName;
        public final String imageUrl;

        public WidgetConfig(String schemeUri, String packageName, String imageUrl) {
            this.schemeUri = schemeUri;
            this.packageName = packageName;
            this.imageUrl = imageUrl;
        }
    }


    // Activity 生命周期回调
    @Override
    public void onActivityPause() {
        // The audio observer is left in place on pause, so widgets keep getting recording updates
        // while the page is in the background.
        super.onActivityPause();
        // 不注销android音频监听
    }

    @Override
    public void onActivityDestroy() {
        // Only the click receiver is unregistered here; the static LiveEventBus observer is not
        // touched and keeps receiving events.
        super.onActivityDestroy();
        try {
            unregisterReceivers();
        }catch (Exception e){if (isShowLog()) e.printStackTrace();}
    }

    // 初始化注册广播接受者小组件按钮点击事件
    private void initBroadcastReceiver(){
        // The receiver registered here is the same instance each time, filtered to
        // ACTION_SCHEME_DATA only.
        IntentFilter filter = new IntentFilter(ACTION_SCHEME_DATA);
        // On API 33 and later the platform overload takes the export flag directly; earlier
        // versions go through ContextCompat. Both register the receiver as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mUniSDKInstance.getContext().registerReceiver(schemeDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(mUniSDKInstance.getContext(), schemeDataReceiver, filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    // 注销广播接受者小组件按钮点击事件
    private void unregisterReceivers(){
        try{
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example if no init method ran; that case is caught and printed.
            mUniSDKInstance.getContext().unregisterReceiver(schemeDataReceiver);
        }catch (Exception e){e.printStackTrace();}
    }

    // 1 显示 0 不显示
    public static boolean isShowLog(){
        // True only when showLog equals 1; any other value, including the default 0, returns
        // false.
        return 1 == showLog;
    }

    // 分析启动源
    public static LaunchSourceInfo analyzeLaunchSource(Intent intent) {
        // The first matching branch wins: startFrom widget names, then notification flags, then
        // share, then a URI, else app icon. Example: startFrom "uploadWidget" together with
        // fromShare=true gives upload_widget, because the startFrom test comes first. A null
        // intent gives app_icon.
        try {
            LaunchSourceInfo result = new LaunchSourceInfo();
            if (intent == null) {
                result.source = "app_icon";
                result.sourceType = "normal_launch";
                result.description = "正常的应用图标启动";
                result.details = "Intent为空，默认为应用图标启动";
                return result;
            }
            String startFrom = intent.getStringExtra("startFrom");
            String action = intent.getStringExtra("action");
            String schemeUri = intent.getStringExtra("uri");
            // Missing boolean extras read as false, so only intents that set them explicitly are
            // counted as notification or share launches.
            boolean isNotificationClick = intent.getBooleanExtra("fromNotificationClick", false);
            boolean isFromShare = intent.getBooleanExtra("fromShare", false);
            boolean isXiaomiPush = intent.getBooleanExtra("xiaomiPush", false);
            String xiaomiLaunchSource = intent.getStringExtra("launchSource");

            TnLogUtil.debug(TAG,"启动源分析 - startFrom:" + startFrom + ", action:" + action
                            + ", uri:" + schemeUri + ", intentAction:" + intent.getAction()
                            + ", fromNotification:" + isNotificationClick
                            + ", fromShare:" + isFromShare);

            if ("audioWidget".equals(startFrom)) {
                result.source = "audio_widget";
                result.sourceType = "widget_launch";
                result.widgetType = "audio";
                result.description = "从音频录制小组件启动";
                result.details = "点击了桌面音频录制小组件";
            } else if ("uploadWidget".equals(startFrom)) {
                result.source = "upload_widget";
                result.sourceType = "widget_launch";
                result.widgetType = "upload";
                result.description = "从文件上传小组件启动";
                result.details = "点击了桌面文件上传小组件";
            } else if ("transWidget".equals(startFrom)) {
                result.source = "trans_widget";
                result.sourceType = "widget_launch";
                result.widgetType = "trans";
                result.description = "从录音翻译小组件启动";
                result.details = "点击了桌面录音翻译小组件";
            } else if ("internalWidget".equals(startFrom)) {
                result.source = "internal_widget";
                result.sourceType = "widget_launch";
                result.widgetType = "internal";
                result.description = "从手机内录小组件启动";
                result.details = "点击了桌面手机内录小组件";
            } else if ("networkWidget".equals(startFrom)) {
                result.source = "network_widget";
                result.sourceType = "widget_launch";
                result.widgetType = "network";
                result.description = "从网络总结小组件启动";
                result.details = "点击了桌面网络总结小组件";
            } else if (isNotificationClick || isXiaomiPush || "xiaomi_notification_click".equals(xiaomiLaunchSource)) {
                result.source = "notification";
                result.sourceType = "notification_launch";
                result.description = "从推送通知启动";
                result.details = "用户点击了推送通知";
            } else if (isFromShare) {
                result.source = "share";
                result.sourceType = "share_launch";
                result.description = "从分享启动";
                result.details = "通过系统分享功能启动";
            } else if (!TextUtils.isEmpty(schemeUri) || intent.getData() != null) {
                result.source = "scheme_uri";
                result.sourceType = "deeplink_launch";
                result.hasSchemeUri = true;
                if (TextUtils.isEmpty(schemeUri)) {
                    if (intent.getData() != null) {
                        schemeUri = intent.getData().toString();
                    } else {
                        schemeUri = "";
                    }
                }
                result.schemeUri = schemeUri;
                result.description = "通过Scheme URI启动";
                result.details = "Deep Link或自定义协议启动";
            } else {
                result.source = "app_icon";
                result.sourceType = "normal_launch";
                result.description = "从应用图标启动";
                result.details = "用户点击了桌面应用图标";
            }
            // action comes from the "action" extra, not intent.getAction(), and is null when that
            // extra is absent.
            result.action = action;
            // Recomputed after every branch, so hasSchemeUri ends up true only when the final
            // schemeUri is non-empty, which only the deep-link branch can set.
            result.hasSchemeUri = !TextUtils.isEmpty(result.schemeUri);
            return result;
        } catch (Exception e) {
            if (isShowLog()) e.printStackTrace();
            // The error result starts from a fresh object, so widgetType, action and schemeUri
            // keep their defaults; details holds the exception message, which may be null.
            LaunchSourceInfo errorResult = new LaunchSourceInfo();
            errorResult.source = "unknown";
            errorResult.sourceType = "error";
            errorResult.description = "检测启动源时发生错误";
            errorResult.details = e.getMessage();
            return errorResult;
        }
    }

    // 启动源信息类
    public static class LaunchSourceInfo {
        /**
         * Fields a branch does not set keep these defaults; for example widgetType stays "" for
         * every launch that is not from a widget.
         */
        public String source = "unknown";
        public String sourceType = "unknown";
        public String widgetType = "";
        public String action = "";
        public boolean hasSchemeUri = false;
        public String schemeUri = "";
        public String description = "";
        public String details = "";
    }

    /**
     * Lower-cases brand, manufacturer and model and looks for vendor substrings; a match, or a
     * non-empty value in either of two vendor UI system properties, gives true. The short
     * substring in the brand test also matches any brand that merely contains it.
     */
    public static boolean checkIsMiDevice() {
        try {
            String brand = android.os.Build.BRAND.toLowerCase();
            String manufacturer = android.os.Build.MANUFACTURER.toLowerCase();
            String model = android.os.Build.MODEL.toLowerCase();

            // 检查各种小米设备的特征
            boolean isMiDevice = brand.contains("xiaomi") || brand.contains("redmi") || brand.contains("mi")
                    || manufacturer.contains("xiaomi") || manufacturer.contains("redmi")
                    || model.contains("redmi");

            // 检查MIUI系统属性
            try {
                // getSystemProperty returns "" on failure, so an unreadable property counts as
                // absent rather than ending the check.
                String miuiVersionName = getSystemProperty("ro.miui.ui.version.name");
                String miuiVersionCode = getSystemProperty("ro.miui.ui.version.code");
                if (!TextUtils.isEmpty(miuiVersionName) || !TextUtils.isEmpty(miuiVersionCode)) {
                    isMiDevice = true;
                }
            } catch (Exception ignored) {}

            // The device details are logged only when showLog is 1.
            if (isShowLog()) TnLogUtil.debug(TAG,"设备检测结果: Brand=" + android.os.Build.BRAND + ", Manufacturer=" + android.os.Build.MANUFACTURER + ", Model=" + android.os.Build.MODEL + ", IsMiDevice=" + isMiDevice);

            return isMiDevice;
        } catch (Exception e) {
            if (isShowLog()) e.printStackTrace();
            // Any failure while reading the Build fields is reported as a device that did not
            // match.
            return false;
        }
    }

    // 获取系统属性
    public static String getSystemProperty(String key) {
        try {
            // android.os.SystemProperties is reached by reflection; get(String) is static, so it
            // is invoked with a null target. An unset key and any reflection failure both give "".
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            return (String) getMethod.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 注册监听小组件录音状态更新
     */
    public static void registerAudioRecordObserver(Context context) {
        // A null context is rejected with a log message. An existing observer is removed first, so
        // repeated initAudioWidget calls leave exactly one observer attached.
        try {
            if (context == null) {
                TnLogUtil.eDebug(TAG,"registerAudioRecordObserver: context 为空，放弃注册");
                return;
            }
            // 先取消旧的监听器
            if (audioRecordObserver != null) {
                unregisterAudioRecordObserver();
            }

            // 获取应用Context用于更新小组件
            final Context appCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;

            // 创建监听器：更新小组件状态
            audioRecordObserver = new Observer<AudioRecordWidgetData>() {
                @Override
                public void onChanged(AudioRecordWidgetData data) {
                    // The state is saved before the widget lookup, so it is stored even when no
                    // audio widget is placed.
                    try {
                        TnLogUtil.debug(TAG,"收到录音状态更新: " + (data != null ? data.toString() : "null"));

                        // 持久化录音状态
                        saveAudioRecordState(appCtx, data);

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appCtx);

                        // 更新所有音频小组件（TNAudioWidgetProvider）
                        int[] widgetIds = appWidgetManager.getAppWidgetIds(
                                new android.content.ComponentName(appCtx.getPackageName(), TNAudioWidgetProvider.class.getName()));
                        // With no placed audio widgets the event has already been saved, so
                        // returning here only skips the redraw.
                        if (widgetIds == null || widgetIds.length == 0) {
                            TnLogUtil.debug(TAG,"桌面无音频小组件实例，跳过刷新");
                            return;
                        }
                        TnLogUtil.debug(TAG,"刷新音频小组件实例数=" + widgetIds.length + ", isRecording=" + (data != null && data.isRecording()));
                        for (int appWidgetId : widgetIds) {
                            // The four-argument overload passes the event data straight to the
                            // provider instead of having it read the saved state.
                            TNAudioWidgetProvider.updateAppWidget(appCtx, appWidgetManager, appWidgetId, data);
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug(TAG,"更新小组件失败: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };

            // 注册到LiveEventBus
            com.jeremyliao.liveeventbus.LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class).observeForever(audioRecordObserver);
            TnLogUtil.debug(TAG,"WidgetModule - LiveEventBus观察者注册成功");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"注册LiveEventBus观察者失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Null data is stored as not recording with empty title and content, so a null event clears
     * the saved state instead of being skipped.
     */
    private static void saveAudioRecordState(Context context, AudioRecordWidgetData data) {
        try {
            // MODE_MULTI_PROCESS is used on both the write and read sides of this file.
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_STATE_PREFS, Context.MODE_MULTI_PROCESS);
            prefs.edit()
                    .putBoolean(AUDIO_STATE_RECORDING, data != null && data.isRecording())
                    .putString(AUDIO_STATE_TITLE, data != null ? data.getTitle() : "")
                    .putString(AUDIO_STATE_CONTENT, data != null ? data.getContent() : "")
                    .apply();
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"持久化录音状态失败: " + e.getMessage());
        }
    }

    /**
     * Returns null when nothing has ever been saved, which is detected by the recording key being
     * absent. The title default applies only when that key alone is missing, and the last
     * constructor argument is always 0L.
     */
    static AudioRecordWidgetData loadAudioRecordState(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_STATE_PREFS, Context.MODE_MULTI_PROCESS);
            if (!prefs.contains(AUDIO_STATE_RECORDING)) {
                return null;
            }
            return new AudioRecordWidgetData(
                    prefs.getBoolean(AUDIO_STATE_RECORDING, false),
                    prefs.getString(AUDIO_STATE_TITLE, "实时录音"),
                    prefs.getString(AUDIO_STATE_CONTENT, ""),
                    0L);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"读取录音状态失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * 取消注册LiveEventBus监听器
     */
    private static void unregisterAudioRecordObserver() {
        // Removes the observer from the same channel key it was added to, then nulls the field so
        // the next registration starts from scratch.
        try {
            if (audioRecordObserver != null) {
                com.jeremyliao.liveeventbus.LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class).removeObserver(audioRecordObserver);
                audioRecordObserver = null;
                TnLogUtil.debug(TAG,"WidgetModule - LiveEventBus观察者注销成功");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG,"注销LiveEventBus观察者失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 检测系统是否处于深色模式
     *
     * @param context Context对象，用于获取系统配置信息
     * @return true表示深色模式，false表示浅色模式
     */
    public static boolean isDarkMode(Context context) {
        // A null context or any failure is treated as light mode.
        if (context == null) {
            return false;
        }

        // Example: uiMode 0x21 masked with UI_MODE_NIGHT_MASK (0x30) gives 0x20, which is
        // UI_MODE_NIGHT_YES, so the result is true.
        try {
            // 通过系统配置检测深色模式
            return (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration
                    .UI_MODE_NIGHT_YES;
        } catch (Exception e) {
            // 发生异常时按浅色模式处理
            TnLogUtil.eDebug(TAG,"获取深色模式状态失败: " + e.getMessage());
            return false;
        }
    }
}
