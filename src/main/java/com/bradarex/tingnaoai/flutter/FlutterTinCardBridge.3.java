package com.bradarex.tingnaoai.flutter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.audio.Constants;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.TNOggOpusStreamWriter;
import com.bradarex.tingnaoai.uni_tincard.TinCardFileData;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// File-download and Wi-Fi status callbacks that relay TinCard events to Flutter and to the log.
public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

    // ==================== PelbeDexBleManager ====================
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    // ==================== 下载相关 ====================
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    private boolean autoDeleteFile = false;
    private boolean isWifiDownload = false;
    private TinCardFileData mCurrentFileData = null;
    private boolean mCancelDownloadFile = false;
    private long mLastDownloadedSize = 0L;
    private long mLastSpeedCheckTime = 0L;
    private FileOutputStream mDownloadFileStream;
    private TNOggOpusStreamWriter mOggWriter;

    private final PelbeDexBleFilesCallback mFilesCallback = new PelbeDexBleFilesCallback() {

        @Override
        public void onWifiStatus(WifiStatus status) {
            Map<String, Object> data;
            Map log;
            switch (status) {
                case OPENING:
                    data = new HashMap<>();
                    data.put("success", true);
                    data.put("status", "OPENING");
                    data.put("message", "wifi正在开启中");
                    fireGlobalEventCallback("onWifiStatus", data);
                    log = new HashMap<>();
                    log.put("event", "tincard_on_wifi_status");
                    log.put("success", "true");
                    log.put("message", "TinCard设备wifi状态：OPENING");
                    TnLogManager.getInstance().addLog(log);
                    return;

                case OPENED:
                    data = new HashMap<>();
                    data.put("success", true);
                    data.put("status", "OPENED");
                    data.put("message", "wifi已开启");
                    fireGlobalEventCallback("onWifiStatus", data);
                    log = new HashMap<>();
                    log.put("event", "tincard_on_wifi_status");
                    log.put("success", "true");
                    log.put("message", "TinCard设备wifi状态：OPENED");
                    TnLogManager.getInstance().addLog(log);
                    return;

                case CONNECTING:
                    data = new HashMap<>();
                    data.put("success", true);
                    data.put("status", "CONNECTING");
                    data.put("message", "wifi连接中");
                    fireGlobalEventCallback("onWifiStatus", data);
                    log = new HashMap<>();
                    log.put("event", "tincard_on_wifi_status");
                    log.put("success", "true");
                    log.put("message", "TinCard设备wifi状态：CONNECTING");
                    TnLogManager.getInstance().addLog(log);
                    return;

                case STOPPING:
                    data = new HashMap<>();
                    data.put("success", true);
                    data.put("status", "STOPPING");
                    data.put("message", "wifi关闭中");
                    fireGlobalEventCallback("onWifiStatus", data);
                    log = new HashMap<>();
                    log.put("event", "tincard_on_wifi_status");
                    log.put("success", "true");
                    log.put("message", "TinCard设备wifi状态：STOPPING");
                    TnLogManager.getInstance().addLog(log);
                    return;

                case STOPPED:
                    data = new HashMap<>();
                    data.put("success", true);
                    data.put("status", "STOPPED");
                    data.put("message", "wifi已关闭");
                    fireGlobalEventCallback("onWifiStatus", data);
                    log = new HashMap<>();
                    log.put("event", "tincard_on_wifi_status");
                    log.put("success", "true");
                    log.put("message", "TinCard设备wifi状态：STOPPED");
                    TnLogManager.getInstance().addLog(log);
                    return;

                case CONNECTED:
                    try {
                        data = new HashMap<>();
                        data.put("success", true);
                        data.put("status", "CONNECTED");
                        data.put("message", "wifi连接成功");
                        fireGlobalEventCallback("onWifiStatus", data);

                        TnLogUtil.debug("FlutterTinCardBridge ", "wifi已连接，开始下载");
                        log = new HashMap<>();
                        log.put("event", "tincard_on_wifi_status");
                        log.put("success", "true");
                        log.put("message", "TinCard设备wifi状态：CONNECTED");
                        TnLogManager.getInstance().addLog(log);

                        if (bleManager != null && currentDevice != null) {
                            mDeleteFileList = new ArrayList<>();
                            // subList returns a view backed by mDownloadFileList, so this list
                            // stays in step with the queue's head. It throws if the queue is
                            // empty; the surrounding catch then swallows it and no download
                            // starts.
                            mDeleteFileList = mDownloadFileList.subList(0, 1);
                            TnLogUtil.debug("FlutterTinCardBridge ", "CONNECTED 开始下载文件: " + GsonUtils.toJson(mDeleteFileList));

                            List<PelbeDexDownloadFile> files = new ArrayList<>();
                            files = getDownloadFiles(mDeleteFileList);
                            // The fourth argument is true here, so the first file after the Wi-Fi
                            // connects always goes over Wi-Fi. Later files in onFinished pass
                            // isWifiDownload instead.
                            bleManager.downloadRecordFiles(currentDevice, files, autoDeleteFile, true);

                            data = new HashMap<>();
                            data.put("success", true);
                            data.put("status", "START_DOWNLOAD");
                            data.put("message", "开始下载文件");
                            fireGlobalEventCallback("onWifiStatus", data);
                            log = new HashMap<>();
                            log.put("event", "tincard_start_download_file");
                            log.put("success", "true");
                            log.put("message","TinCard开始下载文件:"+ (mCurrentFileData != null ? mCurrentFileData.name : ""));
                            TnLogManager.getInstance().addLog(log);
                        }
                    } catch (Exception ignored) {}
                    return;

                default:
                    // The status after STOPPED: the user cancelled the Wi-Fi transfer
                    if (status.ordinal() == 6) {
                        data = new HashMap<>();
                        data.put("success", true);
                        data.put("status", "UserCancelApproval");
                        data.put("message", "已取消wifi传输");
                        fireGlobalEventCallback("onWifiStatus", data);
                        log = new HashMap<>();
                        log.put("event", "tincard_on_wifi_status");
                        log.put("success", "true");
                        log.put("message", "TinCard设备wifi状态：CANCELED");
                        TnLogManager.getInstance().addLog(log);
                    }
                    return;
            }
        }

        @Override
        public void onWifiOpened(String mac, int channel, String ssid, int rssi, String password, String wifiIP) {

        }

        @Override
        public void onFilesList(List<PelbeDexFile> list) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "文件列表: " + list);

                Map log = new HashMap<>();
                log.put("event", "tincard_file_list_count");
                log.put("success", "true");
                log.put("message", "TinCard文件列表：" + GsonUtils.toJson(list));
                TnLogManager.getInstance().addLog(log);

                if (list != null && !list.isEmpty()) {
                    List<Map<String, Object>> fileListMaps = toFlutterFileList(list);
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("fileList", fileListMaps);

                    Map<String, Object> event = new HashMap<>();
                    event.put("success", true);
                    event.put("message", "文件列表");
                    event.put("data", dataJson);
                    fireGlobalEventCallback("onFilesList", event);
                } else {
                    TnLogUtil.debug("FlutterTinCardBridge ", "没有文件数据");
                    Map<String, Object> event = new HashMap<>();
                    event.put("success", true);
                    event.put("message", "文件列表为空");
                    fireGlobalEventCallback("onFilesList", event);
                }
            } catch (Exception e) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "onFilesList failed: " + e.getMessage());
            }
        }

        @Override
        public void onFileStream(boolean isBleTransfer, int totalPackets, int totalPacketCount, int currentPacket, byte[] packetData) {
            try {
                // Packet 1 marks the start of a new file, so all per-file state is reset here
                // before any data is written.
                if(currentPacket == 1){
                    // 1. 关闭旧文件
                    if(mDownloadFileStream != null){
                        // The previous stream is closed but the field is not cleared. It is
                        // reassigned below only when mDeleteFileList has an entry; otherwise later
                        // packets still reach the closed stream and write throws.
                        mDownloadFileStream.close();
                        mCurrentFileData = null;
                        mLastDownloadedSize = 0;
                        mLastSpeedCheckTime = 0;
                    }
                    // 2. 关闭旧OGG流（防止残留）
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        // Any writer left unfinished by an interrupted transfer is finalized here
                        // so it cannot receive this file's packets.
                        mOggWriter.finish();
                        mOggWriter = null;
                    }
                    
                    if(mDeleteFileList != null && !mDeleteFileList.isEmpty()){
                        mCurrentFileData = mDeleteFileList.get(0);
                        mCurrentFileData.bleOrWifi = isBleTransfer;
                        mCurrentFileData.downloadedSize = 0;

                        // ===== 创建OGG输出文件 =====
                        mCurrentFileData.beginTime = System.currentTimeMillis();
                        String filePath = mCurrentFileData.startTime + "_" + mCurrentFileData.name;
                        // The name is only kept when it already contains ".raw". Any other name is
                        // replaced with a timestamped default, so the ".raw" to ".ogg" swap below
                        // always has something to replace.
                        if(!TextUtils.isEmpty(filePath) && !filePath.contains(".raw")){
                            filePath = System.currentTimeMillis() + "_" + "default" + "_" + "tincard" + ".raw";
                        }
                        filePath = getDownloadFilePath(filePath);
                        String oggFilePath = filePath.replace(".raw", ".ogg");
                        
                        if(FileUtils.isFileExists(oggFilePath)){
                            // The stream below opens in append mode, so a leftover file with the
                            // same name must be removed first. Otherwise new bytes would be added
                            // after the old content.
                            FileUtils.delete(oggFilePath);
                        }
                        mCurrentFileData.filePath = oggFilePath;
                        // This raw stream and mOggWriter both use oggFilePath, so two writers
                        // target one file.
                        mDownloadFileStream = new FileOutputStream(oggFilePath, true);
                        
                        // ===== 启动OGG写入 =====
                        int frameSize = (mCurrentFileData.frameSize > 0) ? mCurrentFileData.frameSize : 80;
                        int channels = (frameSize == 40) ? 1 : 2;
                        mOggWriter = new TNOggOpusStreamWriter();
                        // If start fails, the raw packets are still written through
                        // mDownloadFileStream, but no OGG wrapping happens for this file.
                        boolean started = mOggWriter.start(oggFilePath, SAMPLE_RATE, channels, frameSize);
                        if (started) {
                            mCurrentFileData.oggFilePath = oggFilePath;
                            TnLogUtil.debug("FlutterTinCardBridge ", "OGG写入已启动: " + oggFilePath);
                        } else {
                            mOggWriter = null;
                            TnLogUtil.e("FlutterTinCardBridge ", "OGG写入启动失败: " + oggFilePath);
                        }
                    }
                }
                // Packets that arrive when no file is selected, such as packet 1 with an empty
                // mDeleteFileList, are dropped without being counted.
                if (mDownloadFileStream != null && mCurrentFileData != null) {
                    getDownloadFileSpeed();
                    mDownloadFileStream.write(packetData, 0, packetData.length);
                    
                    // 追加数据到OGG
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.appendOpusData(packetData);
                    }
                    
                    // The file counts as complete only when the packet index equals the total
                    // count. If that last packet is lost, downloaded is never set, and the stream
                    // and writer stay open until the next packet 1.
                    if(totalPacketCount == currentPacket){
                        mCurrentFileData.downloaded = true;
                        mCurrentFileData.downloadedSize = mCurrentFileData.downloadedSize + packetData.length;
                        mCurrentFileData.finishTime = System.currentTimeMillis();
                        
                        mDownloadFileStream.close();
                        
                        // ===== 封装OGG文件 =====
                        if (mOggWriter != null && mOggWriter.isStarted()) {
                            mOggWriter.finish();
                            mOggWriter = null;
                            TnLogUtil.debug("FlutterTinCardBridge ", "OGG封装完成: " + mCurrentFileData.oggFilePath);
                        }
                        
                    }else {
                        mCurrentFileData.downloadedSize = mCurrentFileData.downloadedSize + packetData.length;
                    }
                }

            }catch (Exception exception){
                // After any I/O error the stream reference is dropped without closing it. The
                // remaining packets of this file are then ignored until the next packet 1 opens a
                // new stream.
                mDownloadFileStream = null;
            }
        }

        @Override
        public void onException(FilesReceiverException exception) {
            // A file-list failure returns early and does not call jumpToNextFile, because no
            // download is in progress yet.
            if (FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR == exception.getType()) {
                TnLogUtil.debug("FlutterTinCardBridge ", "文件列表获取失败");
                logException("FILES_LIST_ERROR");
                return;
            } else {
                switch (exception.getType()) {
                    // The third argument of handleExceptionEvent differs by case: it is true for
                    // the three timeouts and false for the missing-file and connect errors.
                    case FILE_NOT_EXIST:
                        TnLogUtil.debug("FlutterTinCardBridge ", "下载的文件不存在");
                        handleExceptionEvent("FILE_NOT_EXIST", "下载的文件不存在", false);
                        logException("FILE_NOT_EXIST");
                        break;
                    case BLE_REQUEST_TIMEOUT:
                        TnLogUtil.debug("FlutterTinCardBridge ", "BLE传输文件超时");
                        handleExceptionEvent("BLE_REQUEST_TIMEOUT", "BLE传输文件超时", true);
                        logException("BLE_REQUEST_TIMEOUT");
                        break;
                    case WIFI_REQUEST_TIMEOUT:
                        TnLogUtil.debug("FlutterTinCardBridge ", "Wifi传输文件超时");
                        handleExceptionEvent("WIFI_REQUEST_TIMEOUT", "Wifi传输文件超时", true);
                        logException("WIFI_REQUEST_TIMEOUT");
                        break;
                    case WIFI_OPERATION_TIMEOUT:
                        TnLogUtil.debug("FlutterTinCardBridge ", "打开/关闭Wifi超时");
                        handleExceptionEvent("WIFI_OPERATION_TIMEOUT", "打开/关闭Wifi超时", true);
                        logException("WIFI_OPERATION_TIMEOUT");
                        break;
                    case WIFI_CONNECT_ERROR:
                        TnLogUtil.debug("FlutterTinCardBridge ", "Wifi连接出错");
                        handleExceptionEvent("WIFI_CONNECT_ERROR", "Wifi连接出错", false);
                        logException("WIFI_CONNECT_ERROR");
                        break;
                }
            }
            // Every download error except FILES_LIST_ERROR moves on to the next queued file,
            // including error types not listed in this switch.
            jumpToNextFile();
        }

        @Override
        public void onFinished(List<PelbeDexFile> successFiles) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("success", true);
            data.put("status", "downloadOne");
            data.put("message", "文件下载完成");
            // This assumes successFiles and mDeleteFileList each hold at least one entry. If
            // either is empty, the outer catch silently skips the whole step, including starting
            // the next download.
            data.put("fileSn", successFiles.get(0).sn);
            data.put("filePath", mDeleteFileList.get(0).filePath);
            data.put("oggFilePath", mDeleteFileList.get(0).oggFilePath);
            fireGlobalEventCallback("onOneFinished", data);
            

            // WIFI 下载计算速度
            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - mLastSpeedCheckTime;
            // The reported "speed" is the file size in KiB, not a rate. For example, a 204800-byte
            // file gives 200.
            int downloadTinCardSpeed = successFiles.get(0).size / 1024;
            // The speed event fires only for Wi-Fi transfers, only when less than one second has
            // passed since the last check, and only when the size is under 400 KiB.
            if (isWifiDownload && 
                timeDifference < 1000 && 
                downloadTinCardSpeed < 400) {
                Map<String, Object> speedDataMap = new HashMap<>();
                TnLogUtil.debug("FlutterTinCardBridge ", "下载完成一个，速度回调: " + downloadTinCardSpeed);
                speedDataMap.put("downloadSpeed", downloadTinCardSpeed);
                speedDataMap.put("totalSize", mCurrentFileData.size);
                fireGlobalEventCallback("onDownloadSpeed", speedDataMap);
                mLastSpeedCheckTime = System.currentTimeMillis();
            }

            long tincardFileSize = successFiles.get(0).size;
            long localFileSize = 0;
            // 获取实际下载的文件大小
            if (mCurrentFileData != null && mCurrentFileData.filePath != null) {
                String fullFilePath = mCurrentFileData.filePath;
                File downloadedFile = new File(fullFilePath);
                if (downloadedFile.exists()) {
                    localFileSize = downloadedFile.length();
                }
            }
            Map log = new HashMap<>();
            log.put("event", "tincard_one_finished");
            log.put("success", "true");
            log.put("tincardFileSize", tincardFileSize);
            log.put("localFileSize", localFileSize);
            log.put("message", "TinCard下载一个文件完成:" + successFiles.get(0).name);
            TnLogManager.getInstance().addLog(log);

            // When a cancel is pending, the file is still reported and logged above, but the queue
            // is neither updated nor advanced.
            if (mCancelDownloadFile) {
                return;
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "下载 onFinished: " + successFiles.get(0).name);

            // 处理已下载完成的文件
            if(mDownloadFileList != null && !mDownloadFileList.isEmpty()
                    && mDeleteFileList != null && !mDeleteFileList.isEmpty()) {
                // 更新缓存数据
                cacheDeleteFileData();
                cacheDownloadFileData();

                // WIFI传输逐个接收文件流，数据不能立刻转移清空
                if(!isWifiDownload){
                    mCurrentFileData = null;
                }
                // 将已下载文件从文件列表中删除
                mDownloadFileList.removeAll(mDeleteFileList);
                mDeleteFileList = new ArrayList<>();
            }

            // 开始下载下一个文件
            if(mDownloadFileList != null && !mDownloadFileList.isEmpty()) {
                // Files are fetched one at a time: each onFinished removes the head of the queue
                // and requests the new head.
                mDeleteFileList = mDownloadFileList.subList(0, 1);
                TnLogUtil.debug("FlutterTinCardBridge ", "onFinished 开始下载文件: " + mDeleteFileList.get(0).name);
                bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile, isWifiDownload);
                Map logMap = new HashMap<>();
                logMap.put("event", "tincard_download_one_file");
                logMap.put("success", "true");
                logMap.put("message", "TinCard开启单个文件下载：" + mDeleteFileList.get(0).name);
                TnLogManager.getInstance().addLog(logMap);
            } else {
                // 所有文件下载完成
                TnLogUtil.debug("FlutterTinCardBridge ", "onFinished 下载全部结束: ");
                
                // 关闭文件流
                if (mDownloadFileStream != null) {
                    // The stream is closed but the field is not set to null.
                    mDownloadFileStream.close();
                }
                
                // 延时停止下载并关闭 Wi-Fi
                TnLogUtil.debug("FlutterTinCardBridge ", "onFinished 延时500ms后停止下载 ");

                if (bleManager != null && currentDevice != null) {
                    // The shutdown is staged: downloads stop right away, Wi-Fi is switched off
                    // with the third argument true at 400 ms, and again with false at 500 ms,
                    // which also sends onDownLoadFinished. The posted delays set this order, not
                    // the order of the code.
                    bleManager.stopDownloadFiles(currentDevice);
                }

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (bleManager != null && currentDevice != null) {
                            TnLogUtil.debug("FlutterTinCardBridge ", "关闭wifi");
                            bleManager.switchWifi(currentDevice, false, true);
                        }
                    }
                }, 400);

                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(isWifiDownload){
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }, 1000);

                // 延时关闭设备 Wi-Fi
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TnLogUtil.debug("FlutterTinCardBridge ", "onFinished 延时1s后关闭设备wifi ");
                            if (bleManager != null && currentDevice != null) {
                                bleManager.switchWifi(currentDevice, false, false);
                            }

                            Map<String, Object> finishData = new HashMap<>();
                            finishData.put("success", true);
                            finishData.put("status", "downloadAll");
                            finishData.put("message", "文件已全部下载完成");
                            fireGlobalEventCallback("onDownLoadFinished", finishData);

                            Map finishLogMap = new HashMap<>();
                            if(isWifiDownload){
                                finishLogMap.put("event", "tincard_wifi_download_all_success");
                            }else{
                                finishLogMap.put("event", "tincard_ble_download_all_success");
                            }
                            finishLogMap.put("success", "true");
                            finishLogMap.put("message", "TinCard所有文件下载完成");
                            TnLogManager.getInstance().addLog(finishLogMap);
                        } catch (Exception ignored) {
                        }
                    }
                }, 500);
            }
        } catch (Exception ignored) {
        }
    }

        @Override
        public void onDeleteFile(boolean ok, int sn, String name) {
            try {
                if (bleManager != null && currentDevice != null) {
                    bleManager.queryDeviceStorage(currentDevice);
                }
                TnLogUtil.debug("FlutterTinCardBridge ", "onDeleteFile, delete file(sn = " + sn + ", fileName = " + name + ") " + (ok ? "success" : "fail"));

                // 从删除缓存中移除已删除的文件
                String fileDeleteCache = SPUtils.getInstance().getString("tinCardDeleteFileList");
                if(!TextUtils.isEmpty(fileDeleteCache)){
                    Map deleteFileList = (Map) GsonUtils.fromJson(fileDeleteCache,
                            new TypeToken<Map<String, TinCardFileData>>() {}.getType());
                    if(deleteFileList != null){
                        deleteFileList.remove(sn + "_" + name);
                        SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(deleteFileList));
                    }
                }

                Map log = new HashMap<>();
                log.put("event", "tincard_delete_file");
                log.put("success", "true");
                log.put("message", "TinCard设备删除文件的回调");
                TnLogManager.getInstance().addLog(log);
            } catch (Exception ignored) {
            }
        }

    };
}
