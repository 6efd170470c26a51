package com.bradarex.tingnaoai.flutter;

import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.audio.Constants;
import com.pelbedex.audio.Opus;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.Mp3StreamEncoder;
import com.bradarex.tingnaoai.uni_tincard.TinCardFileData;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;

    /**
     * TinCard录音模式
     */
    private int recordMode = 0;

    /**
     * 硬件文件列表
     */
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    /**
     * 当前处理的硬件文件数据
     */
    private TinCardFileData mCurrentFileData = null;

    /**
     * 停止真实TinCard录音
     */
    private void stopRealRecording() {
        try {
            //发送录音停止日志
            {
                Map<String, Object> params = new HashMap<>();
                params.put("event", "tincard_audio_stop_realrecord_success");
                params.put("success", "true");
                params.put("message", "真实TinCard录音已停止");
                TnLogManager.getInstance().addLog(params);
            }
        } catch (Exception e) {
        }
    }

    // 自定义协议前缀常量
    private static final String PREFIX_STORE = "store://";
    private static final String PREFIX_CACHE = "cache://";
    private static final String PREFIX_DOC = "__doc://";
    private static final String PREFIX_FILE = "file://";

    /**
     * 路径解析核心方法
     */
    private String resolveFilePath(String inputPath) {
        try {
            String processedPath = inputPath;
            File baseDir = null;
            
            // 1. 绝对路径直接返回
            if (processedPath.startsWith("/")) {
                TnLogUtil.debug("FlutterTinCardBridge ", "使用绝对路径: " + processedPath);
                return processedPath;
            }
            
            // 2. 处理自定义协议
            if (processedPath.startsWith(PREFIX_STORE)) {
                processedPath = processedPath.substring(PREFIX_STORE.length());
                baseDir = getAppContext().getExternalFilesDir(null);
                TnLogUtil.debug("FlutterTinCardBridge ", "移除store://前缀，剩余路径: " + processedPath);
            } else if (processedPath.startsWith(PREFIX_CACHE)) {
                processedPath = processedPath.substring(PREFIX_CACHE.length());
                File cacheDir = getAppContext().getCacheDir();
                // A cache path resolves against getCacheDir and returns at once, so the directory
                // is never created here, unlike the external files branch.
                baseDir = new File(cacheDir, processedPath);
                TnLogUtil.debug("FlutterTinCardBridge ", "使用缓存目录: " + baseDir.getAbsolutePath());
                // 直接返回，不需要继续处理
                return baseDir.getAbsolutePath();
            } else if (processedPath.startsWith(PREFIX_DOC)) {
                processedPath = processedPath.substring(PREFIX_DOC.length());
                baseDir = getAppContext().getExternalFilesDir(null);
                TnLogUtil.debug("FlutterTinCardBridge ", "移除__doc://前缀，剩余路径: " + processedPath);
            } else if (processedPath.startsWith(PREFIX_FILE)) {
                // file:// 前缀，移除后直接返回
                processedPath = processedPath.substring(PREFIX_FILE.length());
                TnLogUtil.debug("FlutterTinCardBridge ", "移除file://前缀: " + processedPath);
                return processedPath;
            } else {
                // 无前缀，默认文件名
                baseDir = getAppContext().getExternalFilesDir(null);
            }
            
            // 3. 处理默认文件名逻辑
            if (baseDir != null && !baseDir.exists()) {
                baseDir.mkdirs();
            }

            File resolvedFile = new File(baseDir, processedPath);
            return resolvedFile.getAbsolutePath();
        } catch (Exception e) {
            // Any failure, including a null input, gives an empty string, so callers must treat ""
            // as unresolved.
            return "";
        }
    }

    /**
     * 初始化Opus编解码器
     */
    private void initOpus(boolean isDeviceRecord, boolean isMono) {
        Constants.Channels channels = isMono ? Constants.Channels.mono : Constants.Channels.stereo;
        // The previous decoder is released first, so calling this again replaces it instead of
        // stacking instances.
        Opus.decoderRelease();
        if (isDeviceRecord) {
            // Device recordings pick the channel count from recordMode: 0 gives 2 and 1 gives 1;
            // any other mode leaves no decoder initialised.
            if (recordMode == 0) {
                Opus.decoderInit(SAMPLE_RATE, 2);
            } else if (1 == recordMode) {
                Opus.decoderInit(SAMPLE_RATE, 1);
            }
        } else {
            // For non-device audio, the isMono argument decides between mono and stereo.
            TnLogUtil.debug("FlutterTinCardBridge ", "初始化 opus :" + channels.value);
            Opus.decoderInit(SAMPLE_RATE, channels.value);
        }
    }

    /**
     * 判断是否有该标志
     */
    private boolean hasAbility(int ability) {
        if (currentDevice != null) {
            if (currentDevice.hasAbility(ability)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理下载异常
     */
    private void handleExceptionEvent(String status, String msg, boolean isReturnObject) {
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        map.put("status", status);
        map.put("message", msg);
        if (isReturnObject) {
            // fileData is added only when asked for and a current file exists, as a JSON string
            // rather than a nested map.
            if (mCurrentFileData != null) {
                final String fileDataJson = GsonUtils.toJson(mCurrentFileData);
                map.put("fileData", fileDataJson);
            }
        }
        fireGlobalEventCallback("onDownLoadException", map);
    }

    /**
     * 记录异常日志（TinCard专用录音事件）
     */
    private void logException(String msg) {
        Map<String, Object> params = new HashMap<>();
        params.put("event", "tincard_on_file_exception");
        params.put("success", "true");
        params.put("filePath", mCurrentFileData != null ? mCurrentFileData.filePath : "");
        params.put("message", "TinCard文件操作异常：" + msg);
        TnLogManager.getInstance().addLog(params);
    }

    /**
     * 删除缓存中的TinCard文件
     */
    private void deleteRawFiles(boolean isDeleteAll, String mDeleteHardwareFileName) {
        try {
            String tinCardDeleteFileListJson = SPUtils.getInstance().getString("tinCardDeleteFileList");
            TnLogUtil.debug("FlutterTinCardBridge ", "需要删除的文件数据： " + tinCardDeleteFileListJson);
            if (isDeleteAll) {
                //删除全部硬件文件
                if (!TextUtils.isEmpty(tinCardDeleteFileListJson)) {
                    final Type type = new TypeToken<Map<String, TinCardFileData>>() {
                    }.getType();
                    Map<String, TinCardFileData> tinCardDeleteFileListMap = GsonUtils.fromJson(tinCardDeleteFileListJson, type);
                    if (tinCardDeleteFileListMap != null) {
                        for (Map.Entry<String, TinCardFileData> entry : tinCardDeleteFileListMap.entrySet()) {
                            TinCardFileData data = entry.getValue();
                            if (data != null) {
                                if (bleManager != null && currentDevice != null) {
                                    bleManager.deleteRecordFile(currentDevice, data.sn, data.name);
                                    //发送删除文件日志
                                    {
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("event", "tincard_deleteRecordFile");
                                        params.put("success", "true");
                                        params.put("message", "开始删除硬件内的文件:" + data.name);
                                        TnLogManager.getInstance().addLog(params);
                                    }
                                }
                            }
                        }
                        // The stored list is cleared even for entries skipped because no manager
                        // or device was connected, so those files are not retried later.
                        SPUtils.getInstance().put("tinCardDeleteFileList", "");
                    }
                }
            } else {
                //删除单个硬件文件
                if (!TextUtils.isEmpty(tinCardDeleteFileListJson)) {
                    final Type type = new com.google.gson.reflect.TypeToken<Map<String, TinCardFileData>>() {
                    }.getType();
                    Map<String, TinCardFileData> map = GsonUtils.fromJson(tinCardDeleteFileListJson, type);
                    if (map != null) {
                        String uploadKey = "";
                        for (Map.Entry<String, TinCardFileData> entry : map.entrySet()) {
                            TinCardFileData data = entry.getValue();
                            if (data != null) {
                                String mDeleteFileName = (data.startTime + "_" + data.name).replace(".raw", "").replace(".ogg", "");
                                // The key is the start time joined to the device name with both
                                // .raw and .ogg removed, so an incoming name with either extension
                                // matches the same entry.
                                String mReceiveFileName = mDeleteHardwareFileName.replace(".raw", "").replace(".ogg", "");
                                if (bleManager != null && currentDevice != null) {
                                    if (TextUtils.equals(mDeleteFileName, mReceiveFileName)) {
                                        uploadKey = data.startTime + "_" + data.name;
                                        bleManager.deleteRecordFile(currentDevice, data.sn, data.name);
                                        //发送删除文件日志
                                        {
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("event", "tincard_deleteRecordFile");
                                            params.put("success", "true");
                                            params.put("message", "开始删除硬件内的文件:" + data.name);
                                            TnLogManager.getInstance().addLog(params);
                                        }
                                    }
                                }
                            }

                        }
                        // Only the last matching entry is removed; if nothing matched, uploadKey
                        // stays empty and removing it leaves the map unchanged before it is
                        // written back.
                        map.remove(uploadKey);
                        SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(map));
                    }
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * 删除全部硬件文件
     */
    public void handleDeleteTinCardFile() {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始删除全部硬件文件");

            //发送开始删除全部文件
            {
                Map<String, Object> params = new HashMap<>();
                params.put("event", "tincard_delete_hardware_all_file");
                params.put("success", "true");
                params.put("message", "删除全部硬件文件");
                TnLogManager.getInstance().addLog(params);
            }

            deleteRawFiles(true, "");

        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "handleDeleteTinCardFile异常: " + e.getMessage());
        }
    }

    /**
     * 删除单个硬件文件
     */
    public void handleDeleteOneFile(JSONObject data) {
        // A null request is ignored; a missing fileName goes on with an empty name, which matches
        // no stored entry.
        if (data == null) {
            return;
        }
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始删除单个硬件文件");

            String mDeleteHardwareFileName = "";

            if (data.containsKey("fileName")) {
                mDeleteHardwareFileName = data.getString("fileName");
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "删除硬件文件名称： " + mDeleteHardwareFileName);

            //发送删除文件Log
            {
                Map<String, Object> params = new HashMap<>();
                params.put("event", "tincard_delete_one_hardware_file");
                params.put("success", "true");
                params.put("message", "删除一个硬件文件：" + mDeleteHardwareFileName);
                TnLogManager.getInstance().addLog(params);
            }
            deleteRawFiles(false, mDeleteHardwareFileName);
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "handleDeleteOneFile异常: " + e.getMessage());
        }
    }

    /**
     * 将TinCardFileData转换为NvEasyDownloadFile
     */
    private List<PelbeDexDownloadFile> getDownloadFiles(List<TinCardFileData> fileDataList) {
        List<PelbeDexDownloadFile> files = new ArrayList<>();
        for (TinCardFileData fileData : fileDataList) {
            PelbeDexDownloadFile pelbeDexDownloadFile = new PelbeDexDownloadFile();
            pelbeDexDownloadFile.setSn(fileData.sn);
            // Every download starts from offset 0, so an interrupted file is fetched again from
            // the start.
            pelbeDexDownloadFile.setOffset(0);
            files.add(pelbeDexDownloadFile);
        }
        TnLogUtil.debug("FlutterTinCardBridge ", "需要下载的文件数据： " + GsonUtils.toJson(files));
        return files;
    }


    /**
     * 获取硬件文件下载路径
     */
    private String getDownloadFilePath(String downLoadName) {
        // requireNonNull throws when external storage is unavailable, so this path never silently
        // falls back.
        return Objects.requireNonNull(getAppContext().getExternalFilesDir("download")).getAbsolutePath() + File.separator + downLoadName;
    }


    //App key 打印时进行脱敏处理
    private String maskAppKey(String appKey) {
        if (appKey == null || appKey.isEmpty()) {
            return "";
        }

        int length = appKey.length();
        // Keys of 8 characters or fewer are fully starred, so a short key never shows its first
        // and last 4 characters.
        if (length <= 8) {
            // App key太短的话，全部用*替换
            StringBuilder mask = new StringBuilder(appKey.length());
            for (int i = 0; i < appKey.length(); i++) {
                mask.append('*');
            }
            return mask.toString();
        }

        // 取前4位和后4位，中间用********替换
        String prefix = appKey.substring(0, 4);
        String suffix = appKey.substring(appKey.length() - 4);
        String middle = "********";

        return prefix + middle + suffix;
    }


    /**
     * MP3流式编码相关变量
     */
    private String mp3OutputPath;
    private boolean enableMp3Conversion = true; //是否启用MP3转换

    /**
     * MP3流式编码器
     */
    private Mp3StreamEncoder mp3StreamEncoder;


    /**
     * 初始化MP3流式编码器
     *
     * @param channels 声道数（1=单声道，2=立体声）
     */
    private void initMp3StreamEncoder(int sampleRate, int channels) {
        try {
            if (!enableMp3Conversion) {
                return;
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "开始初始化MP3流式编码器...");

            int bitRate = 96;
            int quality = 7;

            // The sample rate is fixed at 16000 and the sampleRate argument is ignored.
            mp3StreamEncoder = new Mp3StreamEncoder(16000, channels, bitRate, quality);
            boolean success = mp3StreamEncoder.init(mp3OutputPath);

            if (success) {
                TnLogUtil.debug("FlutterTinCardBridge ", "MP3流式编码器初始化成功");
                sendLogToJS("MP3实时转换已启用", "Mp3Conversion");
            } else {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "MP3流式编码器初始化失败");
                // On a failed init the encoder is dropped, so later writes and the close step see
                // null and are skipped.
                mp3StreamEncoder = null;
            }

        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "初始化MP3流式编码器异常: " + e.getMessage());
            mp3StreamEncoder = null;
        }
    }

    /**
     * 关闭MP3流式编码器
     */
    private void closeMp3StreamEncoder() {
        try {
            // Closing is a no-op unless init succeeded, so no success or failure callback is sent
            // for an encoder that never started.
            if (mp3StreamEncoder == null || !mp3StreamEncoder.isInitialized()) {
                return;
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "开始关闭MP3流式编码器...");

            boolean success = mp3StreamEncoder.close();

            if (success) {
                String mp3FilePath = mp3StreamEncoder.getOutputFilePath();
                long mp3FileSize = mp3StreamEncoder.getTotalMp3Bytes();

                TnLogUtil.debug("FlutterTinCardBridge ", "MP3实时编码完成 - 文件:" + mp3FilePath + ", 大小:" + mp3FileSize);

                Map<String, Object> result = new HashMap<>();
                result.put("action", "mp3ConversionSuccess");
                result.put("mp3FilePath", mp3FilePath);
                result.put("mp3FileSize", mp3FileSize);

                invokeFlutterMethod("onMp3ConversionSuccess", result);
            } else {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "MP3编码器关闭失败");

                Map<String, Object> result = new HashMap<>();
                result.put("action", "mp3ConversionFailure");
                result.put("errorMessage", "编码器关闭失败");

                invokeFlutterMethod("onMp3ConversionFailure", result);
            }

        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "关闭MP3流式编码器异常: " + e.getMessage());
        }
    }


    /**
     * 下载速度统计相关变量
     */
    private long mLastDownloadedSize = 0L;
    private long mLastSpeedCheckTime = 0L;

    /**
     * 统计并回调当前文件的下载速度
     */
    private void getDownloadFileSpeed() {
        try {
            long currentTime = System.currentTimeMillis();

            // The first call only records a baseline, so a speed is reported only after at least
            // one second has passed and the downloaded size has grown.
            if (mLastSpeedCheckTime == 0) {
                mLastSpeedCheckTime = currentTime;
                // This reads mCurrentFileData directly; if it is null, the exception is caught and
                // only a debug line is logged.
                mLastDownloadedSize = mCurrentFileData.downloadedSize;
                return;
            }

            long timeInterval = currentTime - mLastSpeedCheckTime;
            if (timeInterval < 1000) {
                return;
            }

            int currentDownloadedSize = mCurrentFileData.downloadedSize;
            long downloadedIncrement = currentDownloadedSize - mLastDownloadedSize;

            // No progress, or a smaller size after switching to a new file, sends nothing and
            // keeps the old baseline.
            if (downloadedIncrement <= 0) {
                return;
            }

            // Bytes per millisecond scaled to KB/s, for example 204800 bytes over 2000 ms gives
            // 204800 * 1000 / (2000 * 1024) = 100.
            int speedKBps = (int) (downloadedIncrement * 1000L / (timeInterval * 1024L));
            int overallProgress = 0;

            if (mCurrentFileData.size > 0) {
                overallProgress = mCurrentFileData.size;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("downloadSpeed", speedKBps);
            TnLogUtil.debug("FlutterTinCardBridge ", "下载完成一个，速度回调: " + speedKBps);
            params.put("downloadedSize", currentDownloadedSize);
            params.put("totalSize", mCurrentFileData.size);
            fireGlobalEventCallback("onDownloadSpeed", params);

            //发送下载速度日志
            {
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_download_file_speed");
                logParams.put("success", "true");
                logParams.put("message", "下载文件速度：" + speedKBps + " KB/s");
                TnLogManager.getInstance().addLog(logParams);
            }

            mLastDownloadedSize = currentDownloadedSize;
            mLastSpeedCheckTime = currentTime;

        } catch (Exception e) {
            TnLogUtil.debug("FlutterTinCardBridge ", "下载速度监控异常: " + e.getMessage());
        }
    }

    /*
     * 删除硬件文件缓存
     * */
    private void cacheDeleteFileData() {
        try {
            String tinCardDeleteFileListJson = SPUtils.getInstance().getString("tinCardDeleteFileList");
            TnLogUtil.debug("FlutterTinCardBridge ", "缓存需要删除的文件数据到本地： " + tinCardDeleteFileListJson);
            Map<String, TinCardFileData> map;
            if (!TextUtils.isEmpty(tinCardDeleteFileListJson)) {
                final Type type = new TypeToken<Map<String, TinCardFileData>>() {
                }.getType();
                map = GsonUtils.fromJson(tinCardDeleteFileListJson, type);
                if (map == null) {
                    map = new HashMap<>();
                }
            } else {
                map = new HashMap<>();
            }
            // Only the first pending file is cached, keyed by sn and name; an empty list throws
            // here, the exception is swallowed and nothing is stored.
            map.put(mDeleteFileList.get(0).sn + "_" + mDeleteFileList.get(0).name, mDeleteFileList.get(0));
            SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(map));
        } catch (Exception e) {

        }
    }

    /*
     * 下载硬件文件缓存
     * */
    private void cacheDownloadFileData() {
        try {
            String tinCardDownloadFileListJson = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            Map<String, TinCardFileData> map;
            if (!TextUtils.isEmpty(tinCardDownloadFileListJson)) {
                final Type type = new TypeToken<Map<String, TinCardFileData>>() {
                }.getType();
                map = GsonUtils.fromJson(tinCardDownloadFileListJson, type);
                if (map == null) {
                    map = new HashMap<>();
                }
            } else {
                map = new HashMap<>();
            }
            // This uses the same first entry of mDeleteFileList and the same sn_name key as the
            // delete cache, so both caches describe the same file.
            map.put(mDeleteFileList.get(0).sn + "_" + mDeleteFileList.get(0).name, mDeleteFileList.get(0));
            SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(map));
        } catch (Exception e) {
        }
    }

    /*
     * 获取pcm文件数据
     * */
    private TinCardFileData getFileDataFromPath(String mDownLoadingFilePath, String pcmPath, boolean isSet) {
        TinCardFileData cardFileData = null;
        try {
            String tinCardDownloadFileListJson = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(tinCardDownloadFileListJson)) {
                final Type type = new TypeToken<Map<String, TinCardFileData>>() {
                }.getType();
                Map<String, TinCardFileData> localCacheMap = GsonUtils.fromJson(tinCardDownloadFileListJson, type);
                if (localCacheMap != null) {
                    String cardFileKey = "";
                    // With isSet, the last entry whose filePath matches gets the pcm path, and the
                    // map is written back even when nothing matched.
                    if (isSet) {
                        for (Map.Entry<String, TinCardFileData> entry : localCacheMap.entrySet()) {
                            TinCardFileData data = entry.getValue();
                            if (data != null) {
                                if (TextUtils.equals(data.filePath, mDownLoadingFilePath)) {
                                    cardFileData = data;
                                    cardFileKey = entry.getKey();
                                }
                            }
                        }
                        if (cardFileData != null) {
                            cardFileData.pcmFilePath = pcmPath;
                            localCacheMap.put(cardFileKey, cardFileData);
                        }
                        SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(localCacheMap));
                    } else {
                        // Without isSet, this is a pure lookup by pcm path that returns the first
                        // match and does not write to storage.
                        for (Map.Entry<String, TinCardFileData> entry : localCacheMap.entrySet()) {
                            TinCardFileData data = entry.getValue();
                            if (data != null) {
                                if (TextUtils.equals(data.pcmFilePath, pcmPath)) {
                                    return data;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        }
        return cardFileData;
    }


    public void opusToPcm(JSONObject args) {
    }

    public void pcmToMp3(JSONObject data) {
    }


}
