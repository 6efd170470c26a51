package com.bradarex.tingnaoai.uni_tincard;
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

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TinCardModule extends UniModule {

    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;

    private UniJSCallback jsCallbackHandler;
    private Mp3StreamEncoder mp3StreamEncoder; // MP3流式编码器

    private int recordMode = 0; // 默认录音模式为录音中转模式   1 离线录音模式

    private String mp3OutputPath; // MP3编码输出路径

    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    private TinCardFileData mCurrentFileData = null;
    private boolean enableMp3Conversion = true;


    /**
     * 初始化Opus解码器
     * @param forDecoder 为true时按录音模式选择通道数
     * @param decoderChannels 为true时使用单声道，否则使用立体声
     */
    private void initOpus(boolean forDecoder,boolean decoderChannels) {
        // A true value maps to mono and false maps to stereo. The resulting channel count is
        // passed straight to Opus.decoderInit.
        Constants.Channels decoderChannels1 = decoderChannels?Constants.Channels.mono:Constants.Channels.stereo;
        // The previous decoder is released before every init, so calling this repeatedly never
        // stacks decoders. If forDecoder is true and recordMode is neither 0 nor 1, the decoder
        // stays released and nothing is initialized.
        Opus.decoderRelease();// 防止重复初始化,释放上一次的解码器
        // When forDecoder is true, the channel count comes from recordMode and the decoderChannels
        // argument is ignored; it is only used in the else branch.
        if(forDecoder)
        {
            if (recordMode == 0) {  // 模式0使用2通道
                Opus.decoderInit(SAMPLE_RATE,2);
            }else if(1 == recordMode){
                Opus.decoderInit(SAMPLE_RATE,1);
            }
        }else
        {
            TnLogUtil.debug("TinCardModule ","初始化 opus :" + decoderChannels1.value);
            Opus.decoderInit(SAMPLE_RATE,decoderChannels1.value);
        }
    }

    /**
     * 检查设备是否支持特定功能能力
     * @param ability 要检查的能力值
     * @return 如果当前设备存在且支持该能力则返回true，否则返回false
     */
    private boolean hasAbility(int ability) {
        // A null currentDevice reports no ability, so callers need no separate connection check.
        return currentDevice != null && currentDevice.hasAbility(ability);
    }

    /**
     * 处理TinCard异常事件
     * <p>
     * 该方法用于处理TinCard文件下载过程中的异常情况，创建异常事件数据
     * 并通过全局事件回调机制向前端发送异常通知。
     * </p>
     *
     * @param action 异常操作类型标识
     * @param errorMessage 错误描述信息
     * @param success 为true时在事件数据中附带当前文件数据
     */
    private void handleExceptionEvent(String action, String errorMessage, boolean success) {
        // The event reports the failure through the "status" and "message" fields. The fileData
        // field is only attached when the success flag is true and a current file exists.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("success", true);
        eventData.put("status", action);
        eventData.put("message", errorMessage);



        // 如果有文件数据，添加到事件数据中
        if (success && mCurrentFileData != null) {
            // The file data is sent as a JSON string rather than a nested object, so the receiving
            // side has to parse it again.
            eventData.put("fileData", GsonUtils.toJson(mCurrentFileData));
        }



        mUniSDKInstance.fireGlobalEventCallback("onDownLoadException", eventData);
    }

    private void logException(String error) {
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("event", "tincard_on_file_exception");
        eventData.put("success", "true");
        // An empty path is logged when no file is current, so the log entry is always written.
        String message = mCurrentFileData != null ? mCurrentFileData.filePath : "";
        eventData.put("filePath", message);
        eventData.put("message", "TinCard文件操作异常：" + error);
        // 记录日志
        TnLogManager.getInstance().addLog(eventData);
    }

    /**
     * 删除TinCard硬件中的原始音频文件
     *
     * @param isDeleteAll 标志位，true表示删除所有缓存文件，false表示删除指定文件
     * @param fileName 要删除的特定文件名（当isDeleteAll为false时使用）
     */
    private void deleteRawFiles(boolean isDeleteAll, String fileName) {
        try {
            // 从本地缓存中获取待删除文件列表
            String deleteFileListData = SPUtils.getInstance().getString("tinCardDeleteFileList");
            TnLogUtil.debug("TinCardModule " ,  "需要删除的文件数据： " + deleteFileListData);

            // 删除全部文件的场景
            if(isDeleteAll){
                // An empty or missing cache means there is nothing to delete. The stored list is
                // left unchanged in that case.
                if (!TextUtils.isEmpty(deleteFileListData)) {
                    // 解析JSON数据并删除每个文件
                    Map<String, TinCardFileData> deleteFileList = GsonUtils.fromJson(deleteFileListData,
                            new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                    // A cache string that parses to null ends the call without clearing the stored
                    // list.
                    if (deleteFileList == null) {
                        return;
                    }

                    for (Map.Entry<String, TinCardFileData> entry : deleteFileList.entrySet()) {
                        TinCardFileData tinCardFileData = entry.getValue();
                        if (tinCardFileData == null) { continue; }

                        // Without a manager and a connected device, an entry is skipped but still
                        // counts as handled. The whole list is cleared afterwards regardless.
                        if (bleManager != null && currentDevice != null) {
                            bleManager.deleteRecordFile(currentDevice,tinCardFileData.sn, tinCardFileData.name);

                            Map<String, Object> eventData = new HashMap<>();
                            eventData.put("event", "tincard_deleteRecordFile");
                            eventData.put("success", "true");
                            String message = "开始删除硬件内的文件:" + tinCardFileData.name;
                            eventData.put("message", message);
                            // 记录日志
                            TnLogManager.getInstance().addLog(eventData);
                        }
                    }

                    // 清空已删除列表
                    SPUtils.getInstance().put("tinCardDeleteFileList","");
                }
            }else{
                // 删除指定文件的场景
                if (!TextUtils.isEmpty(deleteFileListData)) {
                    Map<String, TinCardFileData> deleteFileList = GsonUtils.fromJson(deleteFileListData,
                            new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                    if (deleteFileList == null) {
                        return;
                    }

                    // If no entry matches, path stays empty and remove("") leaves the map
                    // unchanged. The map is then written back as it was read.
                    String path = "";
                    for (Map.Entry<String, TinCardFileData> entry : deleteFileList.entrySet()) {
                        TinCardFileData tinCardFileData = entry.getValue();
                        if (tinCardFileData == null) { continue; }

                        // 处理文件名，移除扩展名后进行比较
                        String name = tinCardFileData.startTime + "_" + tinCardFileData.name;
                        name = name.replace(".raw", "").replace(".ogg", "");
                        // A null fileName throws here. The outer catch then swallows the
                        // exception, so no entry is deleted and the cache is not rewritten.
                        fileName = fileName.replace(".raw", "").replace(".ogg", "");

                        // 当找到匹配的文件时执行删除操作
                        if (bleManager != null && currentDevice != null && TextUtils.equals(name, fileName)) {
                            // Only the last matching entry is remembered in path, so only that key
                            // is removed from the cache below.
                            path = tinCardFileData.startTime + "_" + tinCardFileData.name;
                            bleManager.deleteRecordFile(currentDevice,tinCardFileData.sn, tinCardFileData.name);

                            Map<String, Object> eventData = new HashMap<>();
                            eventData.put("event", "tincard_deleteRecordFile");
                            eventData.put("success", "true");
                            String message = "开始删除硬件内的文件:" + tinCardFileData.name;
                            eventData.put("message", message);
                            // 记录日志
                            TnLogManager.getInstance().addLog(eventData);
                        }
                    }

                    // 更新缓存，移除已删除的文件
                    deleteFileList.remove(path);
                    SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(deleteFileList));
                }
            }
        } catch (Exception e) {
            // Every failure is silent here. A parse error or a device call error leaves the cache
            // exactly as it was.
            return;
        }
    }

    /**
     * 删除TinCard文件的JS接口方法
     * 供JavaScript调用，删除所有TinCard文件
     */
    @UniJSMethod(uiThread = true)
    public void handleDeleteTinCardFile() {
        try {
            TnLogUtil.debug("TinCardModule " ,  "开始删除全部硬件文件");


            Map<String, Object> eventData = new HashMap<>();
            eventData.put("event", "tincard_delete_hardware_all_file");
            eventData.put("success", "true");
            String message = "删除全部硬件文件";
            eventData.put("message", message);
            // 记录日志
            TnLogManager.getInstance().addLog(eventData);


            // 调用核心删除方法，传入true表示删除所有文件
            deleteRawFiles(true,  "");
        } catch (Exception e) {
            handleMethodException("handleDeleteTinCardFile", e, jsCallbackHandler);
        }
    }

    /**
     * 删除单个TinCard文件的JS接口方法
     * 供JavaScript调用，根据文件名删除指定的TinCard文件
     *
     * @param options 包含文件名信息的JSON对象
     */
    @UniJSMethod(uiThread = true)
    public void handleDeleteOneFile(JSONObject options) {
        if(options == null){
            // A null options object returns without logging or calling back the JS side.
            return;
        }
        try {
            TnLogUtil.debug("TinCardModule " ,  "开始删除单个硬件文件");

            // 从options中获取文件名
            String rawFilePath = "";
            if(options.containsKey("fileName")){
                // A missing fileName key leaves an empty string, which matches no entry unless one
                // has an empty startTime_name after suffix stripping.
                rawFilePath = options.getString("fileName");
            }
            TnLogUtil.debug("TinCardModule " ,  "删除硬件文件名称： " + rawFilePath);


            Map<String, Object> eventData = new HashMap<>();
            eventData.put("event", "tincard_delete_one_hardware_file");
            eventData.put("success", "true");
            String message = "删除一个硬件文件：" + rawFilePath;
            eventData.put("message", message);
            // 记录日志
            TnLogManager.getInstance().addLog(eventData);

            // 调用核心删除方法，传入false表示删除单个文件，并传入文件名
            deleteRawFiles(false, rawFilePath);
        } catch (Exception e) {
            // The same method name is reported as the delete-all handler, so the error source is
            // shared in logs.
            handleMethodException("handleDeleteTinCardFile", e, jsCallbackHandler);
        }
    }



    /**
     * 根据TinCard文件数据列表生成下载文件信息列表
     * @param files TinCard文件数据列表
     * @return 对应的下载文件信息列表
     */
    private List<PelbeDexDownloadFile> getDownloadFiles(List<TinCardFileData> files) {
        List<PelbeDexDownloadFile> downloadFiles = new ArrayList<>();
        // Each download starts at offset 0, so a download always restarts from the beginning of
        // the file. A null list throws here.
        for (TinCardFileData recordFiles : files) {
            PelbeDexDownloadFile file = new PelbeDexDownloadFile();
            file.setSn(recordFiles.sn);
            file.setOffset(0);
            downloadFiles.add(file);
        }
        TnLogUtil.debug("TinCardModule " ,  "需要下载的文件数据： " + GsonUtils.toJson(downloadFiles));
        return downloadFiles;
    }

    /**
     * 根据文件路径生成完整的下载文件路径
     * @param filePath 原始文件路径
     * @return 完整的下载文件路径
     */
    private String getDownloadFilePath(String filePath) {
        // requireNonNull turns an unavailable external storage directory into a
        // NullPointerException rather than a path under "null".
        return Objects.requireNonNull(mUniSDKInstance.getContext().getExternalFilesDir("download"))
                .getAbsolutePath() + File.separator + filePath;
    }

    /**
     * 隐藏AppKey的部分内容，用于在日志中安全显示
     * <p>
     * 隐藏规则：
     * <ul>
     * <li>如果AppKey长度小于等于8位，则用*代替所有字符</li>
     * <li>如果AppKey长度大于8位，则保留前4位和后4位，中间用*代替</li>
     * </ul>
     *
     * @param appKey 原始AppKey
     * @return 隐藏部分内容后的AppKey字符串
     */
    private String maskAppKey(String appKey) {
        // 如果AppKey为null或空字符串，返回空字符串
        if (appKey == null || appKey.isEmpty()) {
            return "";
        }

        // 如果AppKey长度小于等于8位，全部替换为*
        if (appKey.length() <= 8) {
            // Short keys are fully starred but keep their length. For example, "abc" becomes
            // "***".
            StringBuilder masked = new StringBuilder(appKey.length());
            for (int i = 0; i < appKey.length(); i++) {
                masked.append('*');
            }
            return masked.toString();
        }

        // 保留前4位和后4位，中间替换为*
        return appKey.substring(0, 4) +
                "********" +
                appKey.substring(appKey.length() - 4);
    }


    /**
     * 初始化MP3流式编码器
     * @param decodedSampleRate 解码采样率（未使用，编码采样率固定为16kHz）
     * @param decodedChannels   编码器使用的声道数
     */
    private void initMp3StreamEncoder(int decodedSampleRate, int decodedChannels) {
        try {
            // 检查是否启用MP3转换功能
            if (!enableMp3Conversion) {
                return;
            }

            TnLogUtil.debug("TinCardModule ",  "开始初始化MP3流式编码器...");

            // 创建MP3流式编码器实例（参数：目标采样率, 目标通道数, 码率, 编码质量）
            mp3StreamEncoder = new Mp3StreamEncoder(16000, decodedChannels, 96, 7);
            // 使用MP3输出路径初始化编码器
            boolean initSuccess = mp3StreamEncoder.init(mp3OutputPath);

            if (initSuccess) {
                TnLogUtil.debug("TinCardModule ", "MP3流式编码器初始化成功");

                // 通知前端MP3转换器已启用
                if (jsCallbackHandler != null) {
                    String message = "MP3实时转换已启用";
                    sendLogToJS(message, "Mp3Conversion", false, jsCallbackHandler);
                }
            } else {
                TnLogUtil.eDebug("TinCardModule " ,  "MP3流式编码器初始化失败");
                // On a failed init, the field is set to null so that closeMp3StreamEncoder finds
                // nothing to close.
                mp3StreamEncoder = null;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule " ,  "初始化MP3流式编码器异常: " + e.getMessage());
            mp3StreamEncoder = null;
        }
    }

    /**
     * 关闭MP3流式编码器并处理编码结果
     */
    private void closeMp3StreamEncoder() {
        try {
            // Returning early when the encoder is missing or uninitialized keeps this method safe
            // to call more than once.
            if (mp3StreamEncoder == null || !mp3StreamEncoder.isInitialized()) {
                return;
            }

            TnLogUtil.debug("TinCardModule " ,  "开始关闭MP3流式编码器...");
            boolean closeSuccess = mp3StreamEncoder.close();

            if (closeSuccess) {
                String mp3FilePath = mp3StreamEncoder.getOutputFilePath();
                long fileSize = mp3StreamEncoder.getTotalMp3Bytes();

                TnLogUtil.debug("TinCardModule " ,  "MP3实时编码完成 - 文件:" + mp3FilePath + ", 大小:" + fileSize);

                // 只有在存在JS回调处理器时才发送通知
                if (jsCallbackHandler != null) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "mp3ConversionSuccess");
                        data.put("mp3FilePath", mp3FilePath);
                        data.put("mp3FileSize", fileSize);
                        // invokeAndKeepAlive keeps the JS callback usable for later progress and
                        // result messages.
                        jsCallbackHandler.invokeAndKeepAlive(data);
                    } catch (Exception e) {
                        TnLogUtil.eDebug("TinCardModule " ,  "发送MP3编码成功通知异常: " + e.getMessage());
                    }
                }
            } else {
                TnLogUtil.eDebug("TinCardModule " ,  "MP3编码器关闭失败");

                // 只有在存在JS回调处理器时才发送通知
                if (jsCallbackHandler != null) {
                    try {
                        JSONObject parseErrorData = new JSONObject();
                        parseErrorData.put("action", "mp3ConversionFailure");
                        parseErrorData.put("errorMessage", "编码器关闭失败");
                        jsCallbackHandler.invokeAndKeepAlive(parseErrorData);
                    } catch (Exception e) {
                        TnLogUtil.eDebug("TinCardModule " ,  "发送MP3编码失败通知异常: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule " ,  "关闭MP3流式编码器异常: " + e.getMessage());
        }
    }

    // 下载速度统计所用的基准值
    private long mLastDownloadedSize = 0;
    private long mLastSpeedCheckTime = 0;

    /**
     * 获取文件下载速度并通过回调通知更新
     */
    private void getDownloadFileSpeed()
    {
        try{
            long currentTime = System.currentTimeMillis();
            // The first call only records a baseline, so a speed is first reported on a later call
            // at least one second afterwards. A null mCurrentFileData throws and is logged by the
            // catch below.
            if (mLastSpeedCheckTime == 0) {
                // 第一次调用，只设置基准值，不触发回调
                mLastSpeedCheckTime = currentTime;
                mLastDownloadedSize = mCurrentFileData.downloadedSize;
                return;
            }
            long timeDiff = currentTime - mLastSpeedCheckTime;
            // Calls less than 1000 ms apart are dropped, which caps speed events at about one per
            // second.
            if (timeDiff < 1000) {
                // 至少1秒才更新一次速度
                return;
            }
            int currentDownloadedSize = mCurrentFileData.downloadedSize;
            long sizeDiff = currentDownloadedSize - mLastDownloadedSize;
            // 只在有实际下载进度时才更新
            if (sizeDiff <= 0) {
                return;
            }
            // 计算速度（KB/s）
            int speedKBps = (int) ((sizeDiff * 1000L) / (timeDiff * 1024L));

            // 通过回调机制通知更新
            Map<String, Object> params = new HashMap<>();
            params.put("downloadSpeed", speedKBps);
            TnLogUtil.debug("TinCardModule " ,  "下载完成一个，速度回调: " + speedKBps );
            params.put("downloadedSize", currentDownloadedSize);
            params.put("totalSize", mCurrentFileData.size);

            // 使用全局事件回调通知前端
            mUniSDKInstance.fireGlobalEventCallback("onDownloadSpeed", params);

            Map<String, Object> eventData = new HashMap<>();
            eventData.put("event", "tincard_download_file_speed");
            eventData.put("success", "true");
            String message = "下载文件速度：" + speedKBps + " KB/s";
            eventData.put("message", message);
            // 记录日志
            TnLogManager.getInstance().addLog(eventData);

            // The baseline is moved only after a successful report, so the next speed covers the
            // interval since the last event.
            mLastDownloadedSize = currentDownloadedSize;
            mLastSpeedCheckTime = currentTime;
        }catch (Exception e) {
            TnLogUtil.debug("TinCardModule ",  "下载速度监控异常: " + e.getMessage());
        }
    }

    /**
     * 缓存需要删除的文件数据到本地存储
     */
    private void cacheDeleteFileData() {
        try {
            String deleteFileListData = SPUtils.getInstance().getString("tinCardDeleteFileList");

            TnLogUtil.debug("TinCardModule " ,  "缓存需要删除的文件数据到本地： " + deleteFileListData );

            Map<String, TinCardFileData> deleteFileList;

            // A missing or unparseable cache starts a fresh map, so one bad stored value does not
            // block new entries.
            if (!TextUtils.isEmpty(deleteFileListData)) {
                deleteFileList = GsonUtils.fromJson(deleteFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (deleteFileList == null) {
                    deleteFileList = new HashMap<>();
                }
            } else {
                deleteFileList = new HashMap<>();
            }

            // Only the first pending file is cached. An empty mDeleteFileList throws
            // IndexOutOfBoundsException, which the catch swallows, so nothing is written. The same
            // sn_name key overwrites the earlier entry instead of duplicating it.
            String key = mDeleteFileList.get(0).sn+ "_"+ mDeleteFileList.get(0).name;
            deleteFileList.put(key, mDeleteFileList.get(0));
            SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(deleteFileList));

        } catch (Exception e) {
            return;
        }
    }

    /**
     * 将下载的文件数据缓存到本地存储
     * 该方法负责将已下载的TinCard文件信息保存到本地缓存中，
     * 支持存储多个文件的记录，以便后续查询和管理
     */
    private void cacheDownloadFileData() {
        try {
            // 从本地存储获取已保存的下载文件列表数据
            String downloadedFileListData = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            Map<String, TinCardFileData> downloadedFileList;


            // 如果有已保存的数据，则解析为Map对象
            if (!TextUtils.isEmpty(downloadedFileListData)) {
                downloadedFileList = GsonUtils.fromJson(downloadedFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (downloadedFileList == null) {
                    // A null parse result starts a fresh map, which drops the earlier stored
                    // entries on the next write.
                    downloadedFileList = new HashMap<>();
                }
            } else {
                // 如果没有已保存的数据，则创建新的Map对象
                downloadedFileList = new HashMap<>();
            }

            // 使用文件SN和名称组合作为唯一键值
            String key = mDeleteFileList.get(0).sn + "_" + mDeleteFileList.get(0).name;
            // 将当前下载文件数据添加到列表中
            downloadedFileList.put(key, mDeleteFileList.get(0));
            // 将更新后的列表保存到本地存储
            SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(downloadedFileList));
        } catch (Exception e) {
            // 异常处理，静默忽略所有异常
            return;
        }
    }

    /**
     * 根据文件路径从本地缓存中获取或更新文件数据
     *
     * @param filePath 文件路径
     * @param pcmFilePath PCM文件路径（查询时用于匹配，更新时写入）
     * @param isUpdate 是否为更新操作
     * @return TinCardFileData 文件数据对象
     */
    private TinCardFileData getFileDataFromPath(String filePath,String pcmFilePath, boolean isUpdate) {
        TinCardFileData tinCardFileData = null;
        try {
            String downloadedFileListData = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(downloadedFileListData)) {
                Map<String, TinCardFileData> downloadedFileList = GsonUtils.fromJson(downloadedFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (downloadedFileList != null) {
                    // In update mode, the last entry whose filePath matches receives the new
                    // pcmFilePath. The map is rewritten even when nothing matched.
                    if(isUpdate){

                        String path = "";
                        for( Map.Entry<String, TinCardFileData> entry : downloadedFileList.entrySet()){
                            TinCardFileData  value = entry.getValue();
                            if(value == null) continue;
                            if(TextUtils.equals(value.filePath, filePath)){
                                tinCardFileData = value;
                                path = entry.getKey();
                            }
                        }
                        if(tinCardFileData!=null){
                            tinCardFileData.pcmFilePath = pcmFilePath;
                            downloadedFileList.put(path, tinCardFileData);
                        }
                        SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(downloadedFileList));
                    }else{
                        // In query mode, the first entry whose pcmFilePath matches is returned.
                        // Map order decides which one wins when there are duplicates.
                        for( Map.Entry<String, TinCardFileData> entry : downloadedFileList.entrySet()){
                            TinCardFileData  value = entry.getValue();
                            if(value == null) continue;
                            if(TextUtils.equals(value.pcmFilePath, pcmFilePath)){
                                return value;
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            // 异常时返回已找到的数据
        }
        // This returns null when nothing matched, when the cache is empty, or when a parse error
        // occurred before any match was found.
        return tinCardFileData;
    }
}
