package com.bradarex.tingnaoai.uni_tincard;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TinCardModule extends UniModule {
    private List<PelbeDexBleDevice> easyBleDevices;                          // 设备列表缓存
    private PelbeDexBleDevice currentDevice;                                 // 当前连接的设备
    private PelbeDexBleManager bleManager;                                   // 蓝牙管理器
    private boolean isPaused = false;                                      // 软件暂停状态，用于控制录音暂停/恢复
    private String softwareVersion, hardwareVersion;                      // 设备软/硬件版本
    private String mBleName, mBleMac, mWifiMac;
    private String mAuthSN;
    private String mLabelSN;
    private int mProtocolVersion, offTime = 3, batteryLevel = 0;              // 设备协议版本、关机时间、电量
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();    //下载文件列表
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();      //删除文件
    private boolean autoDeleteFile = false;     //是否自动删除设备中的文件
    private boolean isWifiDownload = false;     //是否wifi传输，反之ble传输
    private boolean mCancelDownloadFile = false;    //取消下载
    //获取已下载到手机的音频文件
    @UniJSMethod(uiThread = true)
    public void getDownloadedToDeviceFiles(UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ","开始获取已下载文件列表");
            
            // 获取下载文件夹路径
            String downloadFileDir = mUniSDKInstance.getContext().getExternalFilesDir("download").getAbsolutePath();
            File downloadDir = new File(downloadFileDir);
            
            if (!downloadDir.exists()) {
                TnLogUtil.debug("TinCardModule ","下载目录不存在，尝试创建: " + downloadFileDir);
                if (!downloadDir.mkdirs()) {
                    handleMethodException("下载目录不存在且创建失败", null, callback);
                    return;
                }
            }
            
            if (!downloadDir.canRead()) {
                handleMethodException("没有读取目录的权限", null, callback);
                return;
            }
            
            // 获取本地存储中记录的已完整下载的文件（从SP中获取）
            Set<String> completedFilePaths = new HashSet<>();
            // Only files recorded under this key count as fully downloaded; every other regular
            // file in the download directory is deleted below, so a file written here without a
            // matching record is removed on the next call.
            String deleteFileListJson = SPUtils.getInstance().getString("tinCardDeleteFileList");
            if (!TextUtils.isEmpty(deleteFileListJson)) {
                Map<String, TinCardFileData> deleteFileMap = GsonUtils.fromJson(deleteFileListJson, 
                    new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (deleteFileMap != null) {
                    for (TinCardFileData fileData : deleteFileMap.values()) {
                        if (fileData != null && !TextUtils.isEmpty(fileData.filePath)) {
                            completedFilePaths.add(fileData.filePath);
                        }
                    }
                }
            }
            
            // 获取所有文件，按最后编辑时间降序排序
            List<String> fileList = new ArrayList<>();
            List<String> invalidFiles = new ArrayList<>(); // 记录已删除的未完整文件
            
            // listFiles returns null when the directory cannot be listed; that case and an empty
            // directory both yield an empty fileList with success true.
            File[] files = downloadDir.listFiles();
            if (files != null && files.length > 0) {
                // 按最后编辑时间降序排序（最新的在前）
                Arrays.sort(files, (f1, f2) -> Long.compare(f2.lastModified(), f1.lastModified()));
                
                for (File file : files) {
                    if (file.isFile()) {
                        String filePath = file.getAbsolutePath();
                        
                        // 检查文件是否在已完整下载的记录中
                        if (completedFilePaths.contains(filePath)) {
                            // 有记录，说明下载完整，可以返回
                            fileList.add(filePath);
                        } else {
                            // 没有记录，视为未完整下载，需要删除
                            boolean deleted = FileUtils.delete(file);
                            TnLogUtil.debug("TinCardModule ","删除未完整文件 " + (deleted ? "成功" : "失败") + ": " + filePath);
                            // Paths whose deletion failed are only logged and are left out of both
                            // lists.
                            if (deleted) {
                                invalidFiles.add(filePath);
                            }
                        }
                    }
                }
            }
            TnLogUtil.debug("TinCardModule ","下载完整的数据: "+GsonUtils.toJson(fileList)+"，已删除未完整文件: "+GsonUtils.toJson(invalidFiles));
            // 返回结果
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("fileList", fileList);
                result.put("message", "获取文件成功");
                result.put("success", true);
                // invokeAndKeepAlive keeps the callback usable, so the same JS callback can
                // receive later results.
                callback.invokeAndKeepAlive(result);
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_get_device_file");
                logMap.put("success","true");
                logMap.put("message","获取已下载到手机的文件:"+GsonUtils.toJson(fileList));
                TnLogManager.getInstance().addLog(logMap);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ","获取下载文件列表失败: " + e.getMessage());
            handleMethodException("获取文件异常", e, callback);
            Map<String,String> logMap=new HashMap<>();
            logMap.put("event","tincard_get_device_file_fail");
            logMap.put("success","false");
            logMap.put("message",e.getMessage());
            TnLogManager.getInstance().addLog(logMap);
        }
    }
    // 连接设备
    @UniJSMethod(uiThread = true)
    public void connectToDevice(JSONObject params, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ","连接设备"+GsonUtils.toJson(params));
            String macStr="";
            // A missing key and an empty string are treated alike and answered with a failure
            // result.
            if (params!= null && params.containsKey("connectedDeviceMac")) {
                macStr = params.getString("connectedDeviceMac");
            }
            if (TextUtils.isEmpty(macStr)) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "设备mac值不可为空");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }
            // When the cached device list is null or empty, nothing is connected and the callback
            // is never invoked.
            if (easyBleDevices != null && !easyBleDevices.isEmpty()) {
                PelbeDexBleDevice device=null;
                for (PelbeDexBleDevice dev : easyBleDevices) {
                    if (TextUtils.equals(macStr,dev.getMac())) {
                        device=dev;
                        break;
                    }
                }
                // A mac not found in the cache, or a null bleManager, still writes the
                // start-connect log and gives no callback.
                if(device!=null){
                    // The connection outcome is delivered through connectCallback and bleCallback,
                    // not through the JS callback passed in here.
                    if (bleManager != null) {
                        bleManager.connect(device, connectCallback, bleCallback);
                    }
                }
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_start_connect");
                logMap.put("success","true");
                logMap.put("message","开始连接TinCard设备");
                TnLogManager.getInstance().addLog(logMap);
            }
        } catch (Exception e) {
            handleMethodException("连接设备", e, callback);
        }
    }

    // 断开设备连接
    @UniJSMethod(uiThread = true)
    public void disconnect(JSONObject params, UniJSCallback callback) {
        try {
            if (bleManager != null && currentDevice != null) {
                bleManager.disconnect(currentDevice);
                sendStandardCallback("disconnect", true, "断开连接命令已发送", null, callback);
            } else {
                sendStandardCallback("disconnect", false, "设备未连接或蓝牙管理器未初始化", null, callback);
            }
        } catch (Exception e) {
            handleMethodException("断开连接", e, callback);
        }
    }

    // 绑定设备
    @UniJSMethod(uiThread = true)
    public void boundDevice(JSONObject params, UniJSCallback callback) {
        try {
            if (bleManager != null && currentDevice != null) {
                // No result is sent to the callback on success, failure or exception, and
                // exceptions are swallowed.
                bleManager.boundDevice(currentDevice, true);
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_app_bound_device_success");
                logMap.put("success","true");
                logMap.put("message","绑定设备");
                TnLogManager.getInstance().addLog(logMap);
            }
        } catch (Exception e) {
        }
    }

    // 解绑设备
    @UniJSMethod(uiThread = true)
    public void unboundDevice(JSONObject params, UniJSCallback callback) {
        try {
            // The check sends its own failure result to the callback, so the method only returns
            // here.
            if (!checkConnectionAndCallback("unboundDevice", callback)) return;
            
            TnLogUtil.debug("TinCardModule ","开始解绑设备");
            boolean cleanPara = true;
            boolean formatFlash = true;
            // Both flags default to true only when params is null; once params is present, each
            // missing key is read from getBoolean, so the defaults are not used.
            if (params != null) {
                cleanPara = params.getBoolean("cleanPara");
                formatFlash = params.getBoolean("formatFlash");
            }
            // This success log entry is written before the unbind command is issued, including
            // when the later null check fails.
            Map<String,String>logMap=new HashMap<>();
            logMap.put("event","tincard_app_unbound_device_success");
            logMap.put("success","true");
            logMap.put("message","解绑设备");
            TnLogManager.getInstance().addLog(logMap);
            if (bleManager != null && currentDevice != null) {
                bleManager.unboundDevice(currentDevice, cleanPara, formatFlash);
                sendStandardCallback("unboundDevice", true, "设备解绑命令已发送", null, callback);
            } else {
                sendStandardCallback("unboundDevice", false, "设备未连接或蓝牙管理器未初始化", null, callback);
            }
        } catch (Exception e) {
            handleMethodException("设备解绑", e, callback);
        }
    }
// 暂停录音
    @UniJSMethod(uiThread = true)
    public void pauseRecord(JSONObject params, UniJSCallback callback) {
        try {
            // Pausing is software only: isPaused changes, but no command goes to the device, which
            // keeps recording.
            if (!checkConnectionAndCallback("recordPause", callback)) {
                sendLogIfAvailable("暂停录音失败：设备连接已断开", "RecordPause", true);
                return;
            }
            
            Map<String,String>logMap=new HashMap<>();
            logMap.put("event","tincard_pause_record");
            logMap.put("success","true");
            logMap.put("message","软件暂停录音");
            TnLogManager.getInstance().addLog(logMap);
            
            isPaused = true;
            sendLogIfAvailable("录音已暂停（软件暂停），硬件继续录制", "RecordPause", false);
            sendStandardCallback("recordPause", true, "录音已暂停（软件暂停）", null, callback);
        } catch (Exception e) {
            handleMethodException("暂停录音", e, callback);
        }
    }

    // 恢复录音
    @UniJSMethod(uiThread = true)
    public void resumeRecord(JSONObject params, UniJSCallback callback) {
        try {
            if (!checkConnectionAndCallback("recordResume", callback)) {
                sendLogIfAvailable("恢复录音失败：设备连接已断开，需要重新连接设备", "RecordResume", true);
                // Recording state is reset only on the failed resume path; a failed pause leaves
                // isPaused as it was.
                cleanupRecordingState();
                return;
            }
            
            Map<String,String>logMap=new HashMap<>();
            logMap.put("event","tincard_resume_record");
            logMap.put("success","true");
            logMap.put("message","软件恢复录音");
            TnLogManager.getInstance().addLog(logMap);
            
            // The device keeps recording throughout, so resuming only clears the software flag.
            isPaused = false;
            sendLogIfAvailable("录音已恢复（软件恢复），硬件继续录制", "RecordResume", false);
            sendStandardCallback("recordResume", true, "录音已恢复（软件恢复）", null, callback);
        } catch (Exception e) {
            handleMethodException("恢复录音", e, callback);
        }
    }

    // 设置蓝牙名称
    @UniJSMethod(uiThread = true)
    public void setBleName(JSONObject params, UniJSCallback callback) {
        try {
            String bleName="";
            if (params != null && params.containsKey("bleName")) {
                bleName = params.getString("bleName");
            }
            TnLogUtil.debug("TinCardModule ","传入的Ble名称: " + bleName);
            // An empty name is passed on as-is; nothing is sent to the callback, and exceptions
            // are swallowed.
            if (bleManager != null && currentDevice != null) {
                bleManager.setBleName(currentDevice, bleName);
            }
        } catch (Exception e) {
        }
    }

    // 查询设备绑定状态
    @UniJSMethod(uiThread = true)
    public void isDeviceBounded(JSONObject params, UniJSCallback callback) {
        try {
            if (currentDevice != null) {
                // 状态6：设备已绑定
                boolean isBounded = currentDevice.hasState(6);
                JSONObject data = new JSONObject();
                data.put("bound", isBounded);
                data.put("deviceMac", currentDevice.getMac());
                sendStandardCallback("isDeviceBounded", true, "设备绑定状态查询成功", data, callback);
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_bound_status");
                logMap.put("success","true");
                logMap.put("message","TinCard设备绑定状态："+isBounded);
                TnLogManager.getInstance().addLog(logMap);
            } else {
                sendStandardCallback("isDeviceBounded", false, "设备未连接", null, callback);
            }
        } catch (Exception e) {
            handleMethodException("查询设备绑定状态", e, callback);
        }
    }

    // 获取设备信息
    @UniJSMethod(uiThread = true)
    public void getDeviceInfo(JSONObject params, UniJSCallback callback) {
        try {
            // Fields other than the device mac are cached values and may still hold defaults, such
            // as battery 0 and offTime 3, until the device reports them.
            if (currentDevice != null) {
                JSONObject data = new JSONObject();
                data.put("battery", batteryLevel);
                data.put("bleName", mBleName);
                data.put("protocolVersion", mProtocolVersion);
                data.put("authSN", mAuthSN);
                data.put("bleMac", mBleMac);
                data.put("deviceMac", currentDevice.getMac());
                data.put("wifiMac", mWifiMac);
                data.put("labelSN", mLabelSN);
                data.put("offTime", offTime);
                data.put("softwareVersion", softwareVersion);
                data.put("hardwareVersion", hardwareVersion);
                sendStandardCallback("getDeviceInfo", true, "设备信息获取成功", data, callback);
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_get_device_info");
                logMap.put("success","true");
                logMap.put("message","TinCard设备信息："+GsonUtils.toJson(data));
                TnLogManager.getInstance().addLog(logMap);
            } else {
                sendStandardCallback("getDeviceInfo", false, "设备未连接", null, callback);
            }
        } catch (Exception e) {
            handleMethodException("获取设备信息", e, callback);
        }
    }

    // 拉取文件列表
    @UniJSMethod(uiThread = true)
    public void getFileList(JSONObject params, UniJSCallback callback) {
        try {
            TnLogUtil.debug("TinCardModule ","获取文件列表数据 ");
            if (bleManager != null && currentDevice != null) {
                // The file list arrives asynchronously through the BLE callbacks; this call
                // returns nothing to the JS callback on success.
                bleManager.getFilesList(currentDevice);
                Map<String,String>logMap=new HashMap<>();
                logMap.put("event","tincard_get_file_list");
                logMap.put("success","true");
                logMap.put("message","开始从硬件获取离线文件列表");
                TnLogManager.getInstance().addLog(logMap);
            }
        } catch (Exception e) {
            handleMethodException("获取文件列表数据", e, callback);
        }
    }

    // 下载文件
    @UniJSMethod(uiThread = true)
    public void downloadFile(JSONObject params, UniJSCallback callback) {
        // A null params object returns with no callback at all.
        if(params!=null) {
            try {
                // getBoolean on these keys is used as read, so their absence is not given a
                // default here.
                String fileList=params.getString("downloadFileList");
                autoDeleteFile =params.getBoolean("isDelete");//是否删除设备文件
                isWifiDownload=params.getBoolean("useWifi");//是否wifi下载，否则ble
                mCancelDownloadFile=false;
                TnLogUtil.debug("TinCardModule ", "开始下载文件: "+ isWifiDownload+" / "+GsonUtils.toJson(params));
                List<TinCardFileData> downLoadList=GsonUtils.fromJson(fileList,new TypeToken<List<TinCardFileData>>(){}.getType());
                // An unparseable or empty list is answered with a failure result; the previous
                // download list and flags are kept as they were, except autoDeleteFile,
                // isWifiDownload and mCancelDownloadFile, which are already overwritten.
                if(null==downLoadList || downLoadList.isEmpty()){
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "文件下载列表数据为空");
                    callback.invokeAndKeepAlive(result);
                    return;
                }
                // Clearing empties the previous list object in place before the reference is
                // replaced, so any sublist view still taken from it no longer sees the old
                // entries.
                if(mDownloadFileList!=null) mDownloadFileList.clear();
                // mDownloadFileList now refers to the list parsed from params.
                mDownloadFileList=downLoadList;
                if(isWifiDownload){
                    //wifi传输文件
                    WifiManager wifiManager = mUniSDKInstance.getContext().getSystemService(WifiManager.class);
                    // When Wi-Fi is off, the list and flags set above stay in place even though no
                    // transfer starts.
                    boolean isWifiEnabled = wifiManager.isWifiEnabled();
                    // WiFi未打开则不开始wifi传输
                    if(!isWifiEnabled){
                        JSONObject result = new JSONObject();
                        result.put("success", false);
                        result.put("message", "未打开wifi");
                        callback.invokeAndKeepAlive(result);
                        return;
                    }
                    // 开始wifi传输
                    if (bleManager != null && currentDevice != null) {
                        // Only the switch to Wi-Fi is requested here; the file transfer itself is
                        // driven later through the BLE callbacks, and the method returns with no
                        // result sent.
                        bleManager.switchWifi(currentDevice, true, true);
                        Map<String,String>logMap=new HashMap<>();
                        logMap.put("event","tincard_start_switchwifi");
                        logMap.put("success","true");
                        logMap.put("message","开始wifi下载文件:"+isWifiDownload+" \n 入参： "+GsonUtils.toJson(downLoadList));
                        TnLogManager.getInstance().addLog(logMap);
                    }
                    return;
                }
                //ble传输下载文件
                if (bleManager != null && currentDevice != null) {
                    //ble下载
                    mDeleteFileList=new ArrayList<>();
                    // subList returns a view backed by mDownloadFileList, not a copy, so later
                    // structural changes to mDownloadFileList make this view throw on access. Only
                    // the first entry is sent per BLE download call; with a list of three files,
                    // one file is queued here.
                    mDeleteFileList=mDownloadFileList.subList(0,1);//ble每次只下载第一个文件
                    // The download call runs 200 ms later on the main looper and reads
                    // currentDevice, bleManager and mDeleteFileList at that moment, not at the
                    // time downloadFile was called; a disconnect or a second downloadFile call
                    // within that window changes what is sent.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The second file argument is fixed to false here.
                            bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile,false);
                            Map<String,String>logMap=new HashMap<>();
                            logMap.put("event","tincard_start_ble_download");
                            logMap.put("success","true");
                            logMap.put("message","开始ble下载文件:"+isWifiDownload+" \n 入参： "+GsonUtils.toJson(downLoadList));
                            TnLogManager.getInstance().addLog(logMap);
                        }
                    },200);
                }
            } catch (Exception e) {
                handleMethodException("下载文件列表", e, callback);
            }
        }
    }

}
