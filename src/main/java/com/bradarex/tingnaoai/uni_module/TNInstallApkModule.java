/*
 * Takes an install request from uni-app holding a "path" and records each step as a log event. It
 * branches on the file extension: an .apk is handed to the system package installer through a
 * FileProvider URI. A .wgt is checked for existence and validated on a worker thread against a
 * minimal core file list, then passed to OnUIThreadListener, which installApk implements by
 * broadcasting the file path. A 15-second main-thread timer races the validation through a shared
 * AtomicBoolean, and whichever side claims it first decides the outcome. Status strings go back
 * through invokeAndKeepAlive, so one callback can receive several messages. A path with neither
 * extension does nothing and reports nothing.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.reflect.TypeToken;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.utils.WgtValidator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 供uniapp调用的自定义原生Module类, 用来接收uniapp传递过来的消息，并回调调用完成之后的消息
 * 注解 @UniJSMethod 用来标记两端的调用，方法 uni 端传递过来的数据，
 */
public class TNInstallApkModule extends UniModule {

    private static String TAG = "TNInstallApkModule ";

    /**
     * 1、调用安装包方法，并回调执行结果
     *
     * @param args     来自uniapp 的传参，进行强转
     * @param callback 异步回调	JS 执行内容，主要用来回调是否成功
     */
    @UniJSMethod(uiThread = true)
    public void installApk(JSONObject args, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "handleInstallApk==" + args);
            // The receipt is logged before any parsing, so the log shows the request even when
            // later steps fail.
            Map<String, Object> receiveInstallEvent = new HashMap<String, Object>();
            receiveInstallEvent.put("event", "app_receive_uni_install");
            receiveInstallEvent.put("success", "true");
            receiveInstallEvent.put("message", "原生收到uni升级App方法");
            TnLogManager.getInstance().addLog(receiveInstallEvent);
            // The Activity is needed for startActivity, runOnUiThread and sendBroadcast later. If
            // this cast or the lookup throws, the catch below only prints the stack trace and the
            // callback is never invoked.
            final Activity activity = (Activity) mUniSDKInstance.getContext();
            handleInstallApk(activity, args, callback, new OnUIThreadListener() {
                @Override
                public void onUIThread(File file) {
                    // 发送广播触发热更新
                    Intent intent = new Intent("com.bradarex.tingnaoai.INSTALL_WGT_ACTION");
                    // The receiver reads the local package path from the "filePath" extra.
                    intent.putExtra("filePath", file.getPath());// 更新包本地路径
                    activity.sendBroadcast(intent);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //处理安装消息
    public void handleInstallApk(
            Activity activity,
            Object args,
            UniJSCallback callback,
            OnUIThreadListener uiThreadListener) {
        try {
            // The args are serialized to a string and parsed again into a generic map. Only "path"
            // is read, and its toString() is used, so a non-string value is turned into text.
            Map<String, Object> mapData = GsonUtils.fromJson(args.toString(), new TypeToken<Map<String, Object>>() {
            }.getType());
            if (mapData != null && mapData.containsKey("path")) {
                String path = mapData.get("path").toString();
                Map<String, Object> updateStartEvent = new HashMap<String, Object>();
                updateStartEvent.put("event", "app_update_start");
                updateStartEvent.put("success", "true");
                updateStartEvent.put("message", "App下载完成，准备跳转安装：" + path);
                TnLogManager.getInstance().addLog(updateStartEvent);
                TnLogUtil.debug(TAG, "handleInstallApk==" + path);
                
                if (!TextUtils.isEmpty(path) && path.endsWith(".apk")) {
                    String newPath = path;
                    // A path that lacks the app's package name is treated as relative: it is
                    // prefixed with the fixed app-data directory, and its first "_doc" is replaced
                    // by "doc". For example, "_doc/update/a.apk" becomes that prefix followed by
                    // "doc/update/a.apk". A path that already contains the package name is used
                    // as-is.
                    if (!path.contains(AppUtils.getAppPackageName())) {
                        newPath = "/storage/emulated/0/Android/data/com.bradarex.tingnaoai/apps/__UNI__EC57CCB/"
                                + path.replace("_doc", "doc");
                    }
                    // 检查APK文件是否存在
                    File apkFile = new File(newPath);
                    // A missing file ends the flow here with a user message and a log event, and
                    // no installer is started.
                    if (!apkFile.exists()) {
                        Map<String, Object> apkNotFoundEvent = new HashMap<String, Object>();
                        apkNotFoundEvent.put("event", "apk_file_not_found");
                        apkNotFoundEvent.put("success", "false");
                        apkNotFoundEvent.put("message", "APK文件不存在: " + newPath);
                        TnLogManager.getInstance().addLog(apkNotFoundEvent);
                        if (callback != null) {
                            callback.invokeAndKeepAlive("安装包已损坏，请稍后重试!");
                        }
                        return;
                    }
                    // The "app_update_end" log below only records that the installer screen was
                    // launched, not that installation finished.
                    activity.startActivity(getInstallAppIntent(activity, newPath));

                    Map<String, Object> updateEndEvent = new HashMap<String, Object>();
                    updateEndEvent.put("event", "app_update_end");
                    updateEndEvent.put("success", "true");
                    updateEndEvent.put("message", "App跳转安装：");
                    TnLogManager.getInstance().addLog(updateEndEvent);
                } else if (!TextUtils.isEmpty(path) && path.endsWith(".wgt")) {
                    String newPath = path;
                    // The same rewrite as in the .apk branch, e.g. "_doc/x.wgt" becomes the prefix
                    // plus "doc/x.wgt".
                    if (!path.contains(AppUtils.getAppPackageName())) {
                        newPath = "/storage/emulated/0/Android/data/com.bradarex.tingnaoai/apps/__UNI__EC57CCB/"
                                + path.replace("_doc", "doc");
                    }
                    
                    // 先判断wgt文件是否存在
                    File wgtFile = new File(newPath);
                    // A missing .wgt ends the flow before any timer or thread is started.
                    if (!wgtFile.exists()) {
                        Map<String, Object> wgtNotFoundEvent = new HashMap<String, Object>();
                        wgtNotFoundEvent.put("event", "wgt_file_not_found");
                        wgtNotFoundEvent.put("success", "false");
                        wgtNotFoundEvent.put("message", "WGT文件不存在: " + newPath);
                        TnLogManager.getInstance().addLog(wgtNotFoundEvent);
                        if (callback != null) {
                            callback.invokeAndKeepAlive("文件资源异常，请稍后重试!");
                        }
                        return;
                    }

                    // 文件存在，提示用户正在进行本地文件资源校验
                    if (callback != null) {
                        // This progress message is sent first. When validation succeeds, nothing
                        // more is sent to the callback, and the listener's broadcast is the only
                        // result.
                        callback.invokeAndKeepAlive("正在验证更新资源...");
                    }
                    
                    // 设置超时保护（15秒），防止验证卡住
                    final AtomicBoolean isCompleted = new AtomicBoolean(false);
                    final String timeoutPath = newPath;
                    
                    // The timer runs on the main looper, so the timeout branch can call the
                    // listener directly. It is never removed, so it still fires after a fast
                    // validation but does nothing because the flag is already set.
                    Handler timeoutHandler = new Handler(Looper.getMainLooper());
                    // When the timer wins, the update goes ahead as if the file were valid: it
                    // logs the timeout and the broadcast, then hands the file to the listener.
                    timeoutHandler.postDelayed(() -> {
                        if (isCompleted.compareAndSet(false, true)) {
                            // 超时，跳过验证直接继续更新
                            TnLogUtil.wDebug(TAG, "WGT验证超时（15s），跳过验证直接继续更新");
                            
                            Map<String, Object> dataEvent = new HashMap<String, Object>();
                            dataEvent.put("event", "wgt_validate_timeout");
                            dataEvent.put("success", "true");
                            dataEvent.put("message", "WGT验证超时15s，跳过验证直接执行更新: " + timeoutPath);
                            TnLogManager.getInstance().addLog(dataEvent);
                            
                            // 超时后直接继续更新流程
                            Map<String, Object> broadcastEvent = new HashMap<String, Object>();
                            broadcastEvent.put("event", "wgt_broadcast_sent");
                            broadcastEvent.put("success", "true");
                            broadcastEvent.put("message", "验证超时，发送广播触发热更新: " + wgtFile.getPath());
                            TnLogManager.getInstance().addLog(broadcastEvent);
                            
                            // 调用uiThreadListener
                            if (uiThreadListener != null) {
                                uiThreadListener.onUIThread(wgtFile);
                            }
                        }
                    }, 15000);

                    // 文件存在，在子线程进行快速校验（zip文件校验）
                    final String finalPath = newPath;
                    // The zip check runs off the main thread. It starts after the timer is posted,
                    // so the 15 s window covers the whole validation.
                    new Thread(() -> {
                        try {
                            TnLogUtil.debug(TAG, "开始验证WGT文件: " + finalPath);
                            long startTime = System.currentTimeMillis();
                            
                            // 快速验证 zip 内是否包含核心文件
                            boolean isValid = WgtValidator.quickValidateWithZipFile(wgtFile.getAbsolutePath(), 
                                WgtValidator.getMinimalCoreFiles());
                            
                            // This is wall-clock time in milliseconds. It is logged and also
                            // stored as a string in the success event.
                            long validateTime = System.currentTimeMillis() - startTime;
                            TnLogUtil.debug(TAG, "WGT验证耗时: " + validateTime + "ms");
                            
                            // 检查是否已超时
                            if (!isCompleted.compareAndSet(false, true)) {
                                // The timer has already claimed the flag and the update has
                                // already gone ahead, so this result is dropped, even when it is a
                                // failure.
                                TnLogUtil.wDebug(TAG, "WGT验证完成但超时已触发，忽略验证结果");
                                return;
                            }
                            
                            // An invalid file stops here. The user message and the
                            // "unimp_wgt_validation_failure" log are both posted to the UI thread,
                            // and the log is added only when a callback exists.
                            if (!isValid) {
                                // 验证失败，提示用户并返回
                                TnLogUtil.debug(TAG, "WGT文件验证失败：文件损坏或缺少核心文件");
                                
                                // 在主线程调用回调
                                activity.runOnUiThread(() -> {
                                    if (callback != null) {
                                        callback.invokeAndKeepAlive("小程序资源不完整!");

                                        Map<String, Object> validationFailureEvent = new HashMap<String, Object>();
                                        validationFailureEvent.put("event", "unimp_wgt_validation_failure");
                                        validationFailureEvent.put("success", "false");
                                        validationFailureEvent.put("message", "小程序资源不完整!");
                                        TnLogManager.getInstance().addLog(validationFailureEvent);
                                    }
                                });
                                return;
                            }
                            
                            // 验证通过，记录日志
                            TnLogUtil.debug(TAG, "WGT文件验证通过：核心文件完整，可以安全更新");
                            Map<String, Object> successEvent = new HashMap<String, Object>();
                            successEvent.put("event", "wgt_validate_success");
                            successEvent.put("success", "true");
                            successEvent.put("message", "WGT文件验证通过，验证耗时: " + validateTime + "ms");
                            successEvent.put("validate_time_ms", String.valueOf(validateTime));
                            TnLogManager.getInstance().addLog(successEvent);

                            // 验证通过，回到主线程继续后续流程
                            activity.runOnUiThread(() -> {
                                // 发送广播触发热更新
                                Map<String, Object> dataEvent = new HashMap<String, Object>();
                                // This step is posted to the UI thread, so the listener runs on
                                // the main thread here too, just as in the timeout path.
                                dataEvent.put("event", "wgt_broadcast_sent");
                                dataEvent.put("success", "true");
                                dataEvent.put("message", "WGT验证通过，发送广播触发热更新: " + wgtFile.getPath());
                                TnLogManager.getInstance().addLog(dataEvent);

                                // 调用uiThreadListener，它会发送广播
                                if (uiThreadListener != null) {
                                    uiThreadListener.onUIThread(wgtFile);
                                }
                            });
                        } catch (Exception e) {
                            // 验证异常，检查是否已超时
                            TnLogUtil.eDebug(TAG, "WGT验证异常: " + e.getMessage());
                            e.printStackTrace();
                            
                            // The exception path follows the same rule: it reports only if the
                            // timer has not already claimed the outcome, then logs the exception
                            // type and sends a generic retry message on the UI thread.
                            if (!isCompleted.compareAndSet(false, true)) {
                                // 已超时，直接返回，不重复处理
                                TnLogUtil.wDebug(TAG, "WGT验证异常但超时已触发，忽略异常");
                                return;
                            }
                            
                            // 记录异常日志
                            Map<String, Object> validateExceptionEvent = new HashMap<String, Object>();
                            validateExceptionEvent.put("event", "wgt_validate_exception");
                            validateExceptionEvent.put("success", "false");
                            validateExceptionEvent.put("message", "WGT验证异常: " + e.getMessage());
                            validateExceptionEvent.put("exception_type", e.getClass().getSimpleName());
                            TnLogManager.getInstance().addLog(validateExceptionEvent);
                            
                            // 在主线程调用回调
                            activity.runOnUiThread(() -> {
                                if (callback != null) {
                                    callback.invokeAndKeepAlive("验证文件失败，请稍后重试!");
                                }
                            });
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            // This catch covers parsing and the synchronous steps. Exceptions thrown inside the
            // worker thread or the timer never reach it.
            e.printStackTrace();
            Map<String, Object> updateExceptionEvent = new HashMap<String, Object>();
            updateExceptionEvent.put("event", "app_update_exception");
            updateExceptionEvent.put("success", "false");
            updateExceptionEvent.put("message", "App更新流程异常: " + e.getMessage());
            TnLogManager.getInstance().addLog(updateExceptionEvent);
            if (callback != null) {
                callback.invokeAndKeepAlive("安装文件失败，请稍后重试!");
            }
        }
    }

    /**
     * 获取执行安装的intent
     *
     * @param path 要执行的apk路径
     * @return 安装apk的intent，失败时返回 null
     */
    public Intent getInstallAppIntent(Context context, String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = FileUtils.getFileByPath(path);
            // The authority is the package name plus ".provider" (see getFileProviderName). A
            // provider with that authority must be declared, with a path covering the file, or
            // getUriForFile throws and this method returns null.
            Uri apkUri = FileProvider.getUriForFile(context, getFileProviderName(Utils.getApp()), file);
            // setFlags replaces all flags, so it comes before addFlags. Swapping the two would
            // drop NEW_TASK and leave only the read grant.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取已配置的FileProvider文件路径
     *
     * @param context 应用上下文
     * @return FileProvider文件路径配置名称
     */
    public String getFileProviderName(Context context) {
        // For a package "a.b", this returns "a.b.provider".
        return context.getPackageName() + ".provider";
    }

    /**
     * 回到主线程消息
     */
    public interface OnUIThreadListener {
        /**
         * Both the validation-success path and the timeout path call this on the main thread, at
         * most once per request, because of the shared flag.
         */
        void onUIThread(File file);
    }

}
