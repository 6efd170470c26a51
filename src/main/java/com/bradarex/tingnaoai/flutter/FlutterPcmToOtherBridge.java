/*
 * Lets Flutter set up and stop PCM transcoding over a MethodChannel. "initConvert" works out the
 * output file path, registers it with CommonPcmTransModule and replies with status, path and file
 * name, while "stopConvert" sends a stop broadcast. A lazily created single instance is the shared
 * handler for the channel on every attached engine, with channels kept per engine in a concurrent
 * map. attachToEngine must run before either call can succeed, because it stores the application
 * context both need. The no-argument detachFromEngine drops every channel together with that
 * context.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PCM 转码通道。
 * <p>
 * {@code initConvert}：确定输出文件路径并登记到 {@link CommonPcmTransModule}，同步返回
 * {@code {status, filePath, fileName}}；{@code stopConvert}：发送停止转换广播。
 */
public final class FlutterPcmToOtherBridge implements MethodChannel.MethodCallHandler {

    private static final String TAG = "FlutterPcmTransBridge ";

    public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_pcm_to_other";

    private static volatile FlutterPcmToOtherBridge sInstance;

    public static FlutterPcmToOtherBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterPcmToOtherBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterPcmToOtherBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Set by the most recent attach; it is null before the first attach and after
     * detachFromEngine(), and then both handlers answer NO_CONTEXT.
     */
    private Context appContext;
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();

    private FlutterPcmToOtherBridge() {
    }

    public void attachToEngine(FlutterEngine engine, Context context) {
        this.appContext = context.getApplicationContext();
        // Re-attaching an engine replaces its channel and unhooks the old one.
        MethodChannel previous = methodChannels.remove(engine);
        if (previous != null) previous.setMethodCallHandler(null);
        MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        // This one handler serves every engine, so a reply does not depend on which engine called.
        channel.setMethodCallHandler(this);
        methodChannels.put(engine, channel);
        TnLogUtil.debug(TAG, "PcmToOther channel attached, engines=" + methodChannels.size());
    }

    /**
     * Removes only this engine's channel and keeps appContext, so other engines keep working.
     */
    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel channel = methodChannels.remove(engine);
        if (channel != null) channel.setMethodCallHandler(null);
    }

    /**
     * Clears every channel and the context; after this, calls fail until attachToEngine runs
     * again.
     */
    public void detachFromEngine() {
        for (MethodChannel channel : methodChannels.values()) {
            channel.setMethodCallHandler(null);
        }
        methodChannels.clear();
        appContext = null;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "initConvert":
                handleInitConvert(call, result);
                break;
            case "stopConvert":
                handleStopConvert(result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void handleInitConvert(MethodCall call, MethodChannel.Result result) {
        final Context ctx = appContext;
        if (ctx == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        try {
            String outputType = call.<String>argument("outputType");
            // A missing or empty outputType becomes "mp3"; it only shapes the name on the
            // outputFileName branch, because a full path is used unchanged.
            if (TextUtils.isEmpty(outputType)) outputType = "mp3";

            // 若携带 outputFilePath 则直接作为文件绝对路径使用，否则由 outputFileName 拼出路径
            String finalPath;
            String finalFileName;
            String outputFilePath = call.<String>argument("outputFilePath");
            if (!TextUtils.isEmpty(outputFilePath)) {
                File pathFile = new File(outputFilePath);
                // 确保父目录存在
                File parentDir = pathFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    // A failed mkdirs is only logged; the path is still registered and returned as
                    // success.
                    if (!parentDir.mkdirs()) {
                        TnLogUtil.eDebug(TAG, "initConvert：创建父目录失败: " + parentDir.getAbsolutePath());
                    }
                }
                finalPath = outputFilePath;
                // The file name is the last path segment, e.g. "/data/rec/a.wav" gives "a.wav";
                // its extension is not checked against outputType.
                finalFileName = pathFile.getName();
                TnLogUtil.debug(TAG, "initConvert：使用 outputFilePath: " + finalPath);
            } else {
                // 未传完整路径时用 outputFileName 拼接到外部文件目录下
                String outputFileName = call.<String>argument("outputFileName");
                if (TextUtils.isEmpty(outputFileName)) {
                    // The fallback name is "record_" plus the current time in milliseconds, so
                    // repeated calls seldom collide.
                    outputFileName = "record_" + System.currentTimeMillis();
                    TnLogUtil.debug(TAG, "initConvert：未传文件名，默认生成: " + outputFileName);
                }
                // Example: outputFileName "note" with outputType "WAV" gives "note.wav", and with
                // "ogg" gives "note.mp3".
                finalFileName = outputFileName + "." + getFileExtension(outputType);
                // getExternalFilesDir can return null when external storage is unavailable; new
                // File(null, name) then uses the name alone, and getAbsolutePath resolves it
                // against the process working directory.
                File baseDir = ctx.getExternalFilesDir(null);
                // 尝试创建输出目录，失败仅记录日志
                if (baseDir != null && !baseDir.exists()) {
                    if (!baseDir.mkdirs()) {
                        TnLogUtil.eDebug(TAG, "initConvert：创建输出目录失败: " + baseDir.getAbsolutePath());
                    }
                }
                finalPath = new File(baseDir, finalFileName).getAbsolutePath();
                TnLogUtil.debug(TAG, "initConvert：由 outputFileName 生成路径: " + finalPath);
            }

            // 将完整输出路径登记到原生转码模块
            CommonPcmTransModule.generateFilePath(finalPath);

            // 同步返回 {status, filePath, fileName} 给 Flutter
            Map<String, Object> reply = new HashMap<>();
            // The reply is built only after registration, so an exception from generateFilePath
            // yields INIT_FAIL and no success reply.
            reply.put("status", "success");
            reply.put("filePath", finalPath);
            reply.put("fileName", finalFileName);
            result.success(reply);
            TnLogUtil.debug(TAG, "initConvert：已同步回投 {status,filePath,fileName} 给 Flutter: " + finalPath);
        } catch (Exception e) {
            // This also catches a ClassCastException when an argument is not a String, which is
            // reported as INIT_FAIL.
            TnLogUtil.eDebug(TAG, "initConvert：异常: " + e.getMessage());
            result.error("INIT_FAIL", "初始化转码异常: " + e.getMessage(), null);
        }
    }

    private void handleStopConvert(MethodChannel.Result result) {
        final Context ctx = appContext;
        if (ctx == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        try {
            // 发送停止转换广播
            Intent intent = new Intent("com.ht.action.ACTION_STOP_CONVERT");
            // The bridge does not wait for any receiver to act on the broadcast.
            ctx.sendBroadcast(intent);
            TnLogUtil.debug(TAG, "stopConvert：已发送 finalize 广播");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "stopConvert 发送广播失败: " + e.getMessage());
            result.error("STOP_FAIL", "停止转换异常: " + e.getMessage(), null);
            return;
        }
        // Success means only that the broadcast was sent, not that conversion has stopped.
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", "success");
        result.success(reply);
    }

    private String getFileExtension(String outputType) {
        // outputType is never null here because it was defaulted earlier; lowercasing makes the
        // match case-insensitive, and unknown types fall back to "mp3".
        switch (outputType.toLowerCase()) {
            case "mp3": return "mp3";
            case "aac": return "aac";
            case "wav": return "wav";
            case "pcm": return "pcm";
            default: return "mp3";
        }
    }
}
