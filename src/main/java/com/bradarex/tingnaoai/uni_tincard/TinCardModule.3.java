package com.bradarex.tingnaoai.uni_tincard;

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
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TinCardModule extends UniModule {

    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

    private TNOggOpusStreamWriter mOggWriter;
    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;
    private FileOutputStream mDownloadFileStream;
    //Wifi传输相关数据
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();

    private boolean autoDeleteFile = false; //下载完成后是否删除设备端文件
    private boolean isWifiDownload = false; //是否使用wifi传输
    private TinCardFileData mCurrentFileData = null;
    private boolean mCancelDownloadFile = false;
    private long mLastDownloadedSize = 0; //上次检查的下载进度(字节)
    private long mLastSpeedCheckTime = 0; //上次检查速度的时间

    private final PelbeDexBleFilesCallback mFilesCallback = new PelbeDexBleFilesCallback() {
        @Override
        public void onFilesList(List<PelbeDexFile> fileList) {
            try {
                TnLogUtil.debug("TinCardModule ", "文件列表: " + fileList);
                Map<String, String> logData = new HashMap<String, String>();
                logData.put("event", "tincard_file_list_count");
                logData.put("success", "true");
                logData.put("message", "TinCard文件列表：" + GsonUtils.toJson(fileList));
                TnLogManager.getInstance().addLog(logData);
                if (fileList != null && !fileList.isEmpty()) {
                    JSONObject data = new JSONObject();
                    data.put("fileList", fileList);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("success", true);
                    map.put("message", "文件列表");
                    map.put("data", data);
                    mUniSDKInstance.fireGlobalEventCallback("onFilesList", map);
                } else {
                    TnLogUtil.debug("TinCardModule ", "没有文件数据");
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("success", true);
                    map.put("message", "文件列表为空");
                    mUniSDKInstance.fireGlobalEventCallback("onFilesList", map);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onFileStream(boolean isWifi, int sn, int count, int index, byte[] stream) {
            try {
                // Index 1 marks the first packet of a file. Any stream or OGG writer still open
                // from an earlier file is closed here first, so a new file never appends to the
                // previous file's output.
                if (index == 1) {
                    //第一个包，若有打开的文件流和编码器提前关闭
                    if (mDownloadFileStream != null) {
                        mDownloadFileStream.close();
                        mCurrentFileData = null;
                        mLastDownloadedSize = 0;
                        mLastSpeedCheckTime = 0;
                    }
                    //如果上一个文件的编码器还在运行，先关闭
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.finish();
                        mOggWriter = null;
                    }
                    if (mDeleteFileList != null && !mDeleteFileList.isEmpty()) {
                        // The file being received is taken to be the head of mDeleteFileList,
                        // which holds at most one entry during a download. If that list is empty,
                        // no stream is opened and every packet of this file is dropped by the
                        // check below.
                        mCurrentFileData = mDeleteFileList.get(0);
                        mCurrentFileData.bleOrWifi = isWifi;
                        // downloadedSize restarts at 0 for each file; each packet then adds its
                        // length, the last one included, so after a file of 3 packets of 200 bytes
                        // it reads 600.
                        mCurrentFileData.downloadedSize = 0; //每次从0开始计算下载大小
                        mCurrentFileData.beginTime = System.currentTimeMillis();
                        // The name is built as startTime + "_" + name. Any result without ".raw"
                        // in it is replaced by a timestamped default name, so the ".raw" to ".ogg"
                        // swap below always has something to replace.
                        String fileName = mCurrentFileData.startTime+"_"+mCurrentFileData.name;
                        if (!TextUtils.isEmpty(fileName) && !fileName.contains(".raw")) {
                            fileName = System.currentTimeMillis() + "_default_tincard.raw";
                        }
                        String originalFileName = getDownloadFilePath(fileName);
                        // 输出OGG文件路径：.raw 换成 .ogg
                        String oggFilePath = originalFileName.replace(".raw", ".ogg");
                        // 如果文件已存在，先删除
                        if (FileUtils.isFileExists(oggFilePath)) {
                            FileUtils.delete(oggFilePath);
                        }
                        // 设置下载文件路径为OGG文件路径
                        mCurrentFileData.filePath = oggFilePath;
                        // 以追加方式打开文件流
                        mDownloadFileStream = new FileOutputStream(oggFilePath, true);

                        // 创建连续流式编码器，未指定帧长时默认80
                        int frameMs = 80;
                        if (mCurrentFileData.frameSize > 0) {
                            frameMs = mCurrentFileData.frameSize;
                        }
                        // The channel count follows the frame length. A 40 ms frame means 1
                        // channel, and every other frame length, the default 80 included, means 2
                        // channels.
                        int channelCount = (frameMs == 40) ? 1 : 2;

                        mOggWriter = new TNOggOpusStreamWriter();
                        if (mOggWriter.start(oggFilePath, SAMPLE_RATE, channelCount, frameMs)) {
                            mCurrentFileData.oggFilePath = oggFilePath;
                            TnLogUtil.debug("TinCardModule ", "OGG写入已启动: " + oggFilePath);
                        } else {
                            // If the writer fails to start, it is set to null. The raw packets are
                            // still written to the file stream, but no OGG encoding takes place
                            // for this file.
                            mOggWriter = null;
                            TnLogUtil.e("TinCardModule ", "OGG写入启动失败: " + oggFilePath);
                        }
                    }
                }

                // Packets are written only while a stream and a current file exist. After a failed
                // first packet, or after the catch below has nulled the stream, the remaining
                // packets of that file are ignored.
                if (mDownloadFileStream != null && mCurrentFileData != null) {
                    getDownloadFileSpeed();
                    //Opus数据写入文件流
                    mDownloadFileStream.write(stream, 0, stream.length);
                    //同时实时写入OGG编码器
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.appendOpusData(stream);
                    }
                    // index == count marks the last packet. When it arrives, the file is marked
                    // downloaded, finishTime is stamped, and the stream and OGG writer are closed.
                    if (count == index) {
                        //最后一包，下载完成
                        mCurrentFileData.downloaded = true;
                        mCurrentFileData.downloadedSize += stream.length;
                        mCurrentFileData.finishTime = System.currentTimeMillis();
                        mDownloadFileStream.close();
                        //文件流结束，关闭OGG编码器
                        if (mOggWriter != null && mOggWriter.isStarted()) {
                            mOggWriter.finish();
                            mOggWriter = null;
                            TnLogUtil.debug("TinCardModule ", "OGG封装完成: " + mCurrentFileData.oggFilePath);
                        }
                    } else {
                        mCurrentFileData.downloadedSize += stream.length;
                    }
                }
            } catch (Exception e) {
                // Any write or close error drops the stream reference without closing it. From
                // then on, nothing more is written until the next packet with index 1 opens a new
                // stream.
                mDownloadFileStream = null;
            }
        }

        @Override
        public void onWifiStatus(PelbeDexBleFilesCallback.WifiStatus status) {
            // The cases go by the WifiStatus ordinal, so they depend on the enum declaration order
            // being OPENING, OPENED, CONNECTING, CONNECTED, STOPPING, STOPPED, then cancel.
            switch (status.ordinal()) {
                case 0: // OPENING
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("success", true);
                    map.put("status", "OPENING");
                    map.put("message", "wifi正在开启中");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map);
                    Map<String, Object> logData = new HashMap<String, Object>();
                    logData.put("event", "tincard_on_wifi_status");
                    logData.put("success", "true");
                    logData.put("message", "TinCard设备wifi状态：OPENING");
                    TnLogManager.getInstance().addLog(logData);
                    break;
                case 1: // OPENED
                    Map<String, Object> map2 = new HashMap<String, Object>();
                    map2.put("success", true);
                    map2.put("status", "OPENED");
                    map2.put("message", "wifi已开启");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map2);
                    Map<String, Object> logData2 = new HashMap<String, Object>();
                    logData2.put("event", "tincard_on_wifi_status");
                    logData2.put("success", "true");
                    logData2.put("message", "TinCard设备wifi状态：OPENED");
                    TnLogManager.getInstance().addLog(logData2);
                    break;
                case 2: // CONNECTING
                    Map<String, Object> map3 = new HashMap<String, Object>();
                    map3.put("success", true);
                    map3.put("status", "CONNECTING");
                    map3.put("message", "wifi连接中");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map3);
                    Map<String, Object> logData3 = new HashMap<String, Object>();
                    logData3.put("event", "tincard_on_wifi_status");
                    logData3.put("success", "true");
                    logData3.put("message", "TinCard设备wifi状态：CONNECTING");
                    TnLogManager.getInstance().addLog(logData3);
                    break;
                case 3: // CONNECTED
                    try {
                        Map<String, Object> map4 = new HashMap<String, Object>();
                        map4.put("success", true);
                        map4.put("status", "CONNECTED");
                        map4.put("message", "wifi连接成功");
                        mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map4);
                        TnLogUtil.debug("TinCardModule ", "wifi已连接，开始下载");
                        Map<String, Object> logData4 = new HashMap<String, Object>();
                        logData4.put("event", "tincard_on_wifi_status");
                        logData4.put("success", "true");
                        logData4.put("message", "TinCard设备wifi状态：CONNECTED");
                        TnLogManager.getInstance().addLog(logData4);
                        // Once WiFi is connected, only the first queued file is requested. Each
                        // following file is started from onFinished. The last argument passes true
                        // here, while onFinished passes isWifiDownload instead.
                        if (bleManager != null && currentDevice != null) {
                            mDeleteFileList = new ArrayList<TinCardFileData>();
                            // subList returns a view backed by mDownloadFileList, not a copy. This
                            // throws if mDownloadFileList is empty, and the surrounding catch then
                            // swallows the error, so nothing is downloaded.
                            mDeleteFileList = mDownloadFileList.subList(0, 1);
                            TnLogUtil.debug("TinCardModule ", "CONNECTED 开始下载文件: " + GsonUtils.toJson(mDeleteFileList));
                            List<PelbeDexDownloadFile> downloadFileList = new ArrayList<PelbeDexDownloadFile>();
                            downloadFileList = getDownloadFiles(mDeleteFileList);
                            bleManager.downloadRecordFiles(currentDevice, downloadFileList, autoDeleteFile, true);
                            Map<String, Object> map5 = new HashMap<String, Object>();
                            map5.put("success", true);
                            map5.put("status", "START_DOWNLOAD");
                            map5.put("message", "开始下载文件");
                            mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map5);
                            Map<String, Object> logData5 = new HashMap<String, Object>();
                            logData5.put("event", "tincard_start_download_file");
                            logData5.put("success", "true");
                            logData5.put("message", "TinCard开始下载文件:" + (mCurrentFileData != null ? mCurrentFileData.name : ""));
                            TnLogManager.getInstance().addLog(logData5);
                        }
                    } catch (Exception e) {
                    }
                    break;
                case 4: // STOPPING
                    Map<String, Object> map5 = new HashMap<String, Object>();
                    map5.put("success", true);
                    map5.put("status", "STOPPING");
                    map5.put("message", "wifi关闭中");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map5);
                    Map<String, Object> logData6 = new HashMap<String, Object>();
                    logData6.put("event", "tincard_on_wifi_status");
                    logData6.put("success", "true");
                    logData6.put("message", "TinCard设备wifi状态：STOPPING");
                    TnLogManager.getInstance().addLog(logData6);
                    break;
                case 5: // STOPPED
                    Map<String, Object> map6 = new HashMap<String, Object>();
                    map6.put("success", true);
                    map6.put("status", "STOPPED");
                    map6.put("message", "wifi已关闭");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map6);
                    Map<String, Object> logData7 = new HashMap<String, Object>();
                    logData7.put("event", "tincard_on_wifi_status");
                    logData7.put("success", "true");
                    logData7.put("message", "TinCard设备wifi状态：STOPPED");
                    TnLogManager.getInstance().addLog(logData7);
                    break;
                case 6: // 用户取消
                    Map<String, Object> map7 = new HashMap<String, Object>();
                    map7.put("success", true);
                    map7.put("status", "UserCancelApproval");
                    map7.put("message", "已取消wifi传输");
                    mUniSDKInstance.fireGlobalEventCallback("onWifiStatus", map7);
                    Map<String, Object> logData8 = new HashMap<String, Object>();
                    logData8.put("event", "tincard_on_wifi_status");
                    logData8.put("success", "true");
                    logData8.put("message", "TinCard设备wifi状态：CANCELED");
                    TnLogManager.getInstance().addLog(logData8);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onWifiOpened(String ssid, int signal, String ip, int port, String mac, String ip2) {
        }

        @Override
        public void onFinished(List<PelbeDexFile> files) {
            //文件接收结束后回调
            try {
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("success", true);
                map2.put("status", "downloadOne");
                map2.put("message", "文件下载完成");
                // This assumes files and mDeleteFileList each hold at least one entry. If either
                // is empty, the exception is swallowed by the outer catch and no further files are
                // started.
                map2.put("fileSn", files.get(0).sn);
                map2.put("filePath", mDeleteFileList.get(0).filePath);
                map2.put("oggFilePath", mDeleteFileList.get(0).oggFilePath);

                mUniSDKInstance.fireGlobalEventCallback("onOneFinished", map2);

                //wifi下载时，通知速度回调
                long downloadTime = System.currentTimeMillis() - mLastSpeedCheckTime;
                int speed = (int) (files.get(0).size / 1024);//文件大小(KB)
                if (isWifiDownload && downloadTime < 1000 && speed < 400) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    TnLogUtil.debug("TinCardModule ", "下载完成一个，速度回调: " + speed);
                    map.put("downloadSpeed", speed);
                    map.put("totalSize", mCurrentFileData.size);
                    mUniSDKInstance.fireGlobalEventCallback("onDownloadSpeed", map);
                    mLastSpeedCheckTime = System.currentTimeMillis();
                }

                // The device-side size and the local file size are logged side by side so a
                // mismatch can be spotted. The local size is measured on the OGG path that both
                // writers used.
                long tincardFileSize = files.get(0).size;
                long localFileSize = 0;
                if (mCurrentFileData != null && mCurrentFileData.filePath != null) {
                    String filePath = mCurrentFileData.filePath;
                    File downloadFile = new File(filePath);
                    if (downloadFile.exists()) {
                        localFileSize = downloadFile.length();
                    }
                }

                Map<String, Object> logData2 = new HashMap<String, Object>();
                logData2.put("event", "tincard_one_finished");
                logData2.put("success", "true");
                logData2.put("tincardFileSize", tincardFileSize);
                logData2.put("localFileSize", localFileSize);
                logData2.put("message", "TinCard下载一个文件完成:" + files.get(0).name);
                TnLogManager.getInstance().addLog(logData2);

                //如果已取消文件下载
                if (mCancelDownloadFile) {
                    return;
                }
                TnLogUtil.debug("TinCardModule ", "下载 onFinished: " + files.get(0).name);
                if (mDownloadFileList != null && !mDownloadFileList.isEmpty() &&
                        mDeleteFileList != null && !mDeleteFileList.isEmpty()) {
                    //下载完成的文件从待下载列表中删除
                    cacheDeleteFileData();
                    cacheDownloadFileData();
                    if (!isWifiDownload) {
                        mCurrentFileData = null; //蓝牙下载时置空
                    }
                    mDownloadFileList.removeAll(mDeleteFileList);
                    // mDeleteFileList is reassigned before the queue is used again. It was a
                    // subList view of mDownloadFileList, so it must not be touched after the
                    // structural change made by removeAll.
                    mDeleteFileList = new ArrayList<TinCardFileData>();
                }
                if (mDownloadFileList != null && !mDownloadFileList.isEmpty()) {
                    //下载完成，开始下载下一个文件
                    mDeleteFileList = mDownloadFileList.subList(0, 1);
                    TnLogUtil.debug("TinCardModule ", "onFinished 开始下载文件: " + mDeleteFileList.get(0).name);
                    bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile, isWifiDownload);
                    Map<String, Object> logData3 = new HashMap<String, Object>();
                    logData3.put("event", "tincard_download_one_file");
                    logData3.put("success", "true");
                    logData3.put("message", "TinCard开启单个文件下载：" + mDeleteFileList.get(0).name);
                    TnLogManager.getInstance().addLog(logData3);
                } else {
                    //所有文件下载完成, 执行onDownLoadFinished回调，关闭wifi
                    TnLogUtil.debug("TinCardModule ", "onFinished 下载全部结束: ");
                    if (mDownloadFileStream != null) {
                        mDownloadFileStream.close();
                    }
                    // The shutdown runs on the main looper in a fixed order. The download stops at
                    // once, WiFi is switched off with the true flag at 400 ms, then with the false
                    // flag at 500 ms, and the onDownLoadFinished event is sent last.
                    TnLogUtil.debug("TinCardModule ", "onFinished 延时500ms后停止下载 ");
                    if (bleManager != null && currentDevice != null) {
                        bleManager.stopDownloadFiles(currentDevice);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (bleManager != null && currentDevice != null) {
                                TnLogUtil.debug("TinCardModule ", "关闭wifi");
                                bleManager.switchWifi(currentDevice, false, true);
                            }
                        }
                    }, 400);
                    // This 1000 ms runnable has an empty body and has no effect.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (!isWifiDownload) {
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }, 1000);
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TnLogUtil.debug("TinCardModule ", "onFinished 延时1s后关闭设备wifi ");
                                if (bleManager != null && currentDevice != null) {
                                    bleManager.switchWifi(currentDevice, false, false);
                                }
                                Map<String, Object> map3 = new HashMap<String, Object>();
                                map3.put("success", true);
                                map3.put("status", "downloadAll");
                                map3.put("message", "文件已全部下载完成");
                                mUniSDKInstance.fireGlobalEventCallback("onDownLoadFinished", map3);
                                Map<String, Object> logData4 = new HashMap<String, Object>();
                                if (isWifiDownload) {
                                    logData4.put("event", "tincard_wifi_download_all_success");
                                } else {
                                    logData4.put("event", "tincard_ble_download_all_success");
                                }
                                logData4.put("success", "true");
                                logData4.put("message", "TinCard所有文件下载完成");
                                TnLogManager.getInstance().addLog(logData4);
                            } catch (Exception ex) {
                            }
                        }
                    }, 500);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onDeleteFile(boolean isSuccess, int sn, String fileName) {
            // After each delete, the device storage is queried again, and the "sn_fileName" entry
            // is removed from the persisted map in SharedPreferences. That key must match the one
            // the entry was cached under.
            try {
                //删除设备文件的回调
                if (bleManager != null && currentDevice != null) {
                    bleManager.queryDeviceStorage(currentDevice);
                }
                TnLogUtil.debug("TinCardModule ", "onDeleteFile, delete file(sn = " + sn + ", fileName = " + fileName + ") " + (isSuccess ? "success" : "fail"));
                String downloadFileString = SPUtils.getInstance().getString("tinCardDeleteFileList");
                if (!TextUtils.isEmpty(downloadFileString)) {
                    Map<String, TinCardFileData> deleteFileMap = GsonUtils.fromJson(downloadFileString, new TypeToken<Map<String, TinCardFileData>>() {
                    }.getType());
                    if (deleteFileMap != null) {
                        deleteFileMap.remove(sn + "_" + fileName);
                        SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(deleteFileMap));
                    }
                }
                Map<String, String> logData = new HashMap<String, String>();
                logData.put("event", "tincard_delete_file");
                logData.put("success", "true");
                logData.put("message", "TinCard设备删除文件的回调");
                TnLogManager.getInstance().addLog(logData);
            } catch (Exception e) {
            }
        }

        @Override
        public void onException(FilesReceiverException exception) {
            // A file list error returns early without calling jumpToNextFile. Every other type,
            // the unnamed ones included, moves on to the next file.
            if (FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR == exception.getType()) {
                TnLogUtil.debug("TinCardModule ", "文件列表获取失败");
                logException("FILES_LIST_ERROR");
                return;
            } else {
                switch (exception.getType()) {
                    case FILE_NOT_EXIST:
                        TnLogUtil.debug("TinCardModule ", "下载的文件不存在");
                        handleExceptionEvent("FILE_NOT_EXIST", "下载的文件不存在", false);
                        logException("FILE_NOT_EXIST");
                        break;
                    case BLE_REQUEST_TIMEOUT:
                        TnLogUtil.debug("TinCardModule ", "BLE传输文件超时");
                        handleExceptionEvent("BLE_REQUEST_TIMEOUT", "BLE传输文件超时", true);
                        logException("BLE_REQUEST_TIMEOUT");
                        break;
                    case WIFI_REQUEST_TIMEOUT:
                        TnLogUtil.debug("TinCardModule ", "Wifi传输文件超时");
                        handleExceptionEvent("WIFI_REQUEST_TIMEOUT", "Wifi传输文件超时", true);
                        logException("WIFI_REQUEST_TIMEOUT");
                        break;
                    case WIFI_OPERATION_TIMEOUT:
                        TnLogUtil.debug("TinCardModule ", "打开/关闭Wifi超时");
                        handleExceptionEvent("WIFI_OPERATION_TIMEOUT", "打开/关闭Wifi超时", true);
                        logException("WIFI_OPERATION_TIMEOUT");
                        break;
                    case WIFI_CONNECT_ERROR:
                        TnLogUtil.debug("TinCardModule ", "Wifi连接出错");
                        handleExceptionEvent("WIFI_CONNECT_ERROR", "Wifi连接出错", false);
                        logException("WIFI_CONNECT_ERROR");
                        break;
                    default:
                        break;
                }
            }
            jumpToNextFile();
        }
    };

}
