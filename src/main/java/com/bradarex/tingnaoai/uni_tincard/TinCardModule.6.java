package com.bradarex.tingnaoai.uni_tincard;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.pelbedex.audio.Constants;
import com.pelbedex.audio.Opus;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.OTAException;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinCardModule extends UniModule {
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    private boolean isWifiDownload = false;
    private FileOutputStream mDownloadFileStream;
    private TinCardFileData mCurrentFileData = null;
    private boolean mCancelDownloadFile = false;
    private TNOggOpusStreamWriter mOggWriter;
    private static final int FRAME_SIZE = Constants.FrameSize._320.value;
    private long mLastSpeedCheckTime = 0;
    private long mLastToPcmTime = 0;



    @UniJSMethod(uiThread = true)
    public void  cancelDownloadFile(UniJSCallback callback) {
        try{
            cancelDownloadFile(callback, true);
        } catch (Exception e) {
            handleMethodException("取消下载文件", e, callback);
        }
    }

    /**
     * Resets the download state in a fixed order. First the flag and list are cleared so no
     * further files are queued. Then the file stream is closed before the partial file is deleted,
     * and the partial ogg output is dropped. Finally the device is told to stop.
     */
    public void cancelDownloadFile(UniJSCallback callback, boolean sendLog) {
        try{
            mCancelDownloadFile = true;
            // The list is replaced rather than cleared, so any code still iterating the old list
            // is not affected.
            mDownloadFileList = new ArrayList<>();
            mLastSpeedCheckTime = System.currentTimeMillis();
            if(mDownloadFileStream != null){
                TnLogUtil.debug("TinCardModule ", "关闭文件流");
                mDownloadFileStream.close();
            }
            if (mOggWriter != null && mOggWriter.isStarted()) {
                mOggWriter.finish();
                // The writer is cleared only once it has been finished, so a later download
                // creates a fresh writer.
                mOggWriter = null;
                // The ogg file is deleted only when a started writer was just finished.
                if(mCurrentFileData != null && mCurrentFileData.oggFilePath != null){
                    FileUtils.delete(mCurrentFileData.oggFilePath);
                }
            }
            if (bleManager != null && currentDevice != null) {
                TnLogUtil.debug("TinCardModule ", "停止下载文件");
                bleManager.stopDownloadFiles(currentDevice);
            }
            if(isWifiDownload){
                // new Handler() binds to the calling thread's looper. The JS-facing overload runs
                // on the UI thread, which has one.
                final Handler handler = new Handler();
                // Wi-Fi is switched off 500 ms after the stop request, giving the device a delay
                // between the two commands.
                handler.postDelayed(new Runnable() {
                    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();
                    @Override
                    public void run() {
                        NBSRunnableInstrumentation.preRunMethod(this);
                        if (bleManager != null && currentDevice != null) {
                            TnLogUtil.debug("TinCardModule ", "关闭wifi");
                            bleManager.switchWifi(currentDevice, false, true);
                        }
                        NBSRunnableInstrumentation.sufRunMethod(this);
                    }
                }, 500);
            }
            if(mCurrentFileData != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("path", mCurrentFileData.filePath);
                // The partially downloaded file for the current entry is removed. A null callback
                // means no result is reported for this deletion.
                handleDeleteFile(jsonObject, null);
            }
            if(sendLog){
                Map<String, String> logData = new HashMap<>();
                if(isWifiDownload){
                    logData.put("event", "tincard_wifi_cancel_download_file");
                } else {
                    logData.put("event", "tincard_ble_cancel_download_file");
                }

                logData.put("success", "true");
                logData.put("message", "取消下载文件：");
                TnLogManager.getInstance().addLog(logData);
            }
        } catch (Exception e) {
            handleMethodException("取消下载文件", e, callback);
        }
    }

    /**
     * Reuses the cancel path without the cancel log and without a callback. Any exception is
     * swallowed.
     */
    public void jumpToNextFile(){
        try{
            cancelDownloadFile(null, false);
        }
        catch (Exception ex){
            return;
        }
    }

    @UniJSMethod(uiThread = true)
    public void deleteFiles(JSONObject params, UniJSCallback callback) {
        try {
            if (params != null) {
                String deleteFileList = params.getString("deleteFileList");
                List<TinCardFileData> deleteList = GsonUtils.fromJson(deleteFileList, new TypeToken<List<TinCardFileData>>() {
                }.getType());
                // An empty or unparsable list is answered right away. A non-empty list gets no
                // success callback, and no deletion happens while there is no device.
                if(deleteList == null || deleteList.isEmpty()){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("success", false);
                    jsonObject.put("message", "文件删除列表数据为空");
                    callback.invokeAndKeepAlive(jsonObject);
                    return;
                }
                TnLogUtil.debug("开始删除文件列表数据", GsonUtils.toJson(deleteList));

                for (TinCardFileData fileData : deleteList) {
                    if (bleManager != null && currentDevice != null) {
                        bleManager.deleteRecordFile(currentDevice, fileData.sn, fileData.name);
                    }
                }
            }
        } catch (Exception e) {
            handleMethodException("删除文件", e, callback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void otaUpdate(JSONObject params, final UniJSCallback callback) {
        // Both values default to empty. If params is null, file stays null and the not-found
        // branch answers the callback.
        String filePath = "", otaVersion = "";
        try {
            if (params != null) {
                filePath = params.getString("filePath");
                otaVersion = params.getString("otaVersion");
            }
            TnLogUtil.debug("TinCardModule ", "资源路径：" + filePath + " otaVersion：" + otaVersion);
            File file = null;
            if (!TextUtils.isEmpty(filePath)) {
                file = new File(filePath);
            }
            if (file != null && file.exists()) {
                TnLogUtil.debug("TinCardModule ", "准备开始升级固件 ");
                // When the firmware file exists but no device is connected, nothing is sent to the
                // callback.
                if (bleManager != null && currentDevice != null) {
                    Map<String, String> logData = new HashMap<>();
                    logData.put("event", "tincard_ota_update_params");
                    logData.put("success", "true");
                    logData.put("otaVersion", otaVersion);
                    logData.put("filePath", file.getAbsolutePath());
                    logData.put("message", "TinCard配置OTA升级参数");
                    TnLogManager.getInstance().addLog(logData);
                    bleManager.otaUpdate(currentDevice, file, otaVersion, new PelbeDexBleOTACallback() {
                        @Override
                        public void onPrepared() {
                            TnLogUtil.debug("TinCardModule ", "准备升级");
                            if (callback != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("success", true);
                                jsonObject.put("status", "onStartUpgrade");
                                jsonObject.put("message", "准备升级");
                                callback.invokeAndKeepAlive(jsonObject);
                            }

                            Map<String, String> logData = new HashMap<>();
                            logData.put("event", "tincard_ota_update_prepared");
                            logData.put("success", "true");
                            logData.put("message", "TinCard已准备好OTA升级");
                            TnLogManager.getInstance().addLog(logData);
                        }

                        @Override
                        public void onProgress(int progress, int total) {
                            try {
                                TnLogUtil.debug("TinCardModule ", "升级进度：" + progress + "%");
                                if (callback != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("success", true);
                                    jsonObject.put("status", "onProgress");
                                    // Progress is reported to JS as a fraction. For example, 45
                                    // becomes 0.45.
                                    jsonObject.put("progress", progress * 0.01);
                                    jsonObject.put("message", "升级进度");
                                    callback.invokeAndKeepAlive(jsonObject);
                                }
                                // Only every tenth percent is logged, to keep the number of log
                                // entries down.
                                if (progress % 10 == 0) {
                                    Map<String, String> logData = new HashMap<>();
                                    logData.put("event", "tincard_ota_updating");
                                    logData.put("success", "true");
                                    logData.put("message", "TinCard OTA升级进度");
                                    TnLogManager.getInstance().addLog(logData);
                                }
                            } catch (Exception ignored) {}
                        }

                        @Override
                        public void onSuccess() {
                            TnLogUtil.debug("TinCardModule ", "升级成功");
                            if (callback != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("success", true);
                                jsonObject.put("status", "onSuccess");
                                jsonObject.put("message", "升级成功：");
                                callback.invokeAndKeepAlive(jsonObject);
                            }

                            Map<String, String> logData = new HashMap<>();
                            logData.put("event", "tincard_ota_update_success");
                            logData.put("success", "true");
                            logData.put("message", "TinCard OTA升级成功");
                            TnLogManager.getInstance().addLog(logData);
                        }

                        @Override
                        public void onFail(OTAException e) {
                            try {
                                TnLogUtil.debug("TinCardModule ", "升级失败：" + e.getDescription());
                                if (callback != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    // A failure is still sent with success true. JS has to tell it
                                    // apart by status "onFail".
                                    jsonObject.put("success", true);
                                    jsonObject.put("status", "onFail");
                                    jsonObject.put("message", "升级失败：" + e.getDescription());
                                    callback.invokeAndKeepAlive(jsonObject);
                                }

                                Map<String, String> logData = new HashMap<>();
                                logData.put("event", "tincard_ota_update_fail");
                                logData.put("success", "true");
                                logData.put("message", "TinCard OTA升级失败");
                                TnLogManager.getInstance().addLog(logData);
                            } catch (Exception ignored) {}
                        }
                    });
                }
            } else {
                TnLogUtil.debug("TinCardModule ", "固件资源不存在!");
                sendStandardCallback("otaUpdate", false, "固件资源不存在!", null, callback);
            }
        } catch (Exception e) {
            handleMethodException("ota固件升级", e, callback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void opusToPcm(JSONObject params, UniJSCallback callback, UniJSCallback callback2) {
        try{
            // The throttle clock starts at the first conversion and is never reset to zero
            // afterwards. Later calls measure from the last progress report of any earlier
            // conversion.
            if(mLastToPcmTime == 0){
                mLastToPcmTime = System.currentTimeMillis();
            }
            TnLogUtil.debug("TinCardModule ", "开始转换 opusTopcm: " + params.toString());
            String opusFile = "";
            String pcmFile = "";
            if(params != null){
                opusFile = params.getString("opusFile");
                pcmFile = params.getString("pcmFile");
            }
            int scene = 0;
            boolean privacyMode = true;
            try{
                TinCardFileData fileData = getFileDataFromPath(opusFile, pcmFile, true);
                if(fileData != null){
                    scene = fileData.scene;
                    // A frame size of 80 selects privacy mode. Any other frame size, or no
                    // matching file data, changes the second argument passed to initOpus.
                    if(fileData.frameSize == 80){
                        privacyMode = true;
                    } else {
                        privacyMode = false;
                    }
                } else {
                    privacyMode = true;
                }
            }catch (Exception e){}
            //默认设置降噪的模式为隐私模式
            initOpus(false, !privacyMode);

            // The buffer size has to match the frame size checked above. The read loop decodes
            // exactly this many bytes per frame.
            byte[] frameBuf = new byte[80];

            int finalScene = scene;
            String finalOpusFile = opusFile;
            String finalPcmFile = pcmFile;
            new Thread(() -> {

                BufferedInputStream bufferedInputStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    // Only scene 0 goes through NoiseCancellation. processBegin here is paired
                    // with processEnd in the finally block, so the session is closed even when
                    // decoding throws.
                    if(finalScene == 0){
                        NoiseCancellation.processBegin();
                    }
                    File inputFile = new File(finalOpusFile);
                    long fileSize = inputFile.length();
                    long totalBytesRead = 0;
                    bufferedInputStream = new BufferedInputStream(Files.newInputStream(Paths.get(finalOpusFile)));
                    bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(Paths.get(finalPcmFile)));
                    int line = 0;
                    // Only whole 80-byte frames are decoded; the loop stops on the first short
                    // read, so a trailing partial frame is dropped and never decoded.
                    while ((line = bufferedInputStream.read(frameBuf)) == frameBuf.length) {
                        totalBytesRead += line;
                        byte[] pcm = Opus.decode(frameBuf, FRAME_SIZE);
                        if (finalScene == 0) {
                            // 降噪
                            pcm = NoiseCancellation.processData(pcm);
                        }
                        // If processData returns null, that frame is skipped rather than writing
                        // an empty chunk.
                        if (null != pcm) {
                            bufferedOutputStream.write(pcm);
                        }

                        try {
                            if (fileSize > 0) {
                                // Progress is a whole percent of the opus bytes read. For example,
                                // 4000 of 16000 bytes gives 4000 * 100 / 16000 = 25.
                                int progress = (int) (totalBytesRead * 100 / fileSize);
                                // A callback is considered only at multiples of ten percent.
                                // Integer division means several consecutive frames can land on
                                // the same multiple, so the one-second check below stops repeats.
                                if (progress % 10 == 0 && totalBytesRead > 0) {
                                    long timeDiff = System.currentTimeMillis() - mLastToPcmTime;
                                    // mLastToPcmTime is shared by all conversions on this module.
                                    // Two conversions running at once throttle each other's
                                    // progress reports.
                                    if (timeDiff > 1000) {
                                        TnLogUtil.debug("TinCardModule ", "opusToPcm 转换进度: " + progress + "%");
                                        if (callback2 != null) {
                                            final int finalProgress = progress;
                                            // The conversion runs on a worker thread, so progress
                                            // is posted to the main looper before the JS callback
                                            // is invoked.
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                try {
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("transProgress", finalProgress);
                                                    callback2.invokeAndKeepAlive(jsonObject);
                                                } catch (Exception e) {
                                                    TnLogUtil.eDebug("TinCardModule ", "发送opus转pcm进度回调异常: " + e.getMessage());
                                                }
                                            });
                                        }
                                        mLastToPcmTime = System.currentTimeMillis();
                                    }
                                }
                            }
                        } catch (Exception ignored) {}
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    bufferedInputStream.close();

                    // The size is read only after the output stream has been flushed and closed,
                    // so the logged value reflects all the data written.
                    long pcmFileSize = new File(finalPcmFile).length();
                    // The completion callback fires only on success. A failure on this thread is
                    // logged but never reported to the callback.
                    if(callback != null){
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("success", true);
                        jsonObject.put("message", "opus格式转换成pcm格式完成");
                        callback.invokeAndKeepAlive(jsonObject);
                    }
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("event", "tincard_opustopcm_success");
                    logData.put("success", "true");
                    logData.put("message", "opus格式转换成pcm格式完成");
                    logData.put("pcmFileSize", pcmFileSize);
                    TnLogManager.getInstance().addLog(logData);
                } catch (Exception e) {
                    TnLogUtil.eDebug("TinCardModule ", "opusToPcm error :" + e.getMessage());
                } finally {
                    if (finalScene == 0) {
                        NoiseCancellation.processEnd();
                    }
                    // On the success path the streams are already closed, so they are closed a
                    // second time here. On the failure path this is the only close.
                    try {
                        if (bufferedInputStream != null) {
                            bufferedInputStream.close();
                        }
                        if (bufferedOutputStream != null) {
                            bufferedOutputStream.close();
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug("TinCardModule ", "关闭文件流异常: " + e.getMessage());
                    }
                }
            }
            ).start();
        } catch (Exception e) {
            handleMethodException("opus转换成pcm", e, callback);
        }
    }


}
