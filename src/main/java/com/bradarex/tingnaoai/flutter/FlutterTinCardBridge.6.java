package com.bradarex.tingnaoai.flutter;

import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.OTAException;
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

public final class FlutterTinCardBridge implements
        MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler
{
    // 软件版本号
    private String softwareVersion;
    // 硬件版本号
    private String hardwareVersion;

    /**
     * Returned as offTime by getDeviceInfo; it starts at 3.
     */
    private int offTime = 3;

    private int mProtocolVersion; // 通信协议版本
    private String mAuthSN; // 授权码
    private String mBleName; // 蓝牙名称
    private String mBleMac; // 蓝牙MAC
    private String mWifiMac; // WiFiMac
    private String mLabelSN; // 标签SN

    private int batteryLevel = 0;
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    private boolean autoDeleteFile = false;
    private boolean isWifiDownload = false;
    private TinCardFileData mCurrentFileData = null;
    private boolean mCancelDownloadFile = false;
    // 上次速度检查时间
    private long mLastSpeedCheckTime = 0;
    private TNOggOpusStreamWriter mOggWriter;
    private FileOutputStream mDownloadFileStream;

    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;

    /**
     * The bound flag comes from state 6 of the current device. With no device, the call fails with
     * "设备未连接".
     */
    public void isDeviceBounded(JSONObject arguments, final MethodChannel.Result methodResult) {
        try {
            if (currentDevice != null) {
                boolean bound = currentDevice.hasState(6);

                Map<String, Object> data = new HashMap<>();
                data.put("bound", bound);
                data.put("deviceMac", currentDevice.getMac());
                
                // 记录蓝牙绑定状态查询完成日志
                Map<String, String> logParams = new HashMap<>();
                logParams.put("event", "tincard_bound_status");
                logParams.put("success", "true");
                logParams.put("message", "TinCard设备绑定状态：" + bound);
                TnLogManager.getInstance().addLog(logParams);
                
                sendStandardCallback("isDeviceBounded", true, "设备绑定状态查询成功", data, methodResult);
            } else {
                sendStandardCallback("isDeviceBounded", false, "设备未连接", null, methodResult);
            }

        } catch (Exception e) {
            handleMethodException("查询设备绑定状态", e, methodResult);
        }
    }

    /**
     * Returns the fields last cached on this bridge; the device is not queried here. Values not
     * yet filled arrive as null, or as the int defaults (battery 0, offTime 3).
     */
    public void getDeviceInfo(JSONObject arguments, final MethodChannel.Result methodResult) {
        try {
            if (currentDevice != null) {
                Map<String, Object> data = new HashMap<>();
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
                
                // 记录TinCard设备信息获取事件
                Map<String, String> logParams = new HashMap<>();
                logParams.put("event", "tincard_get_device_info");
                logParams.put("success", "true");
                logParams.put("message", "TinCard设备信息获取成功");
                TnLogManager.getInstance().addLog(logParams);
                
                sendStandardCallback("getDeviceInfo", true, "设备信息获取成功", data, methodResult);
            } else {
                sendStandardCallback("getDeviceInfo", false, "设备未连接", null, methodResult);
            }
        } catch (Exception e) {
            handleMethodException("获取设备信息", e, methodResult);
        }
    }
    /**
     * Only asks the device for its list; the list arrives later through another path. When no
     * device is held, nothing happens and no error is reported.
     */
    public void getFileList(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "获取文件列表数据 ");
            if (bleManager != null && currentDevice != null) {
                bleManager.getFilesList(currentDevice);
                
                // 记录获取文件列表事件
                Map<String, String> logParams = new HashMap<>();
                logParams.put("event", "tincard_get_file_list");
                logParams.put("success", "true");
                logParams.put("message", "开始从硬件获取离线文件列表");
                TnLogManager.getInstance().addLog(logParams);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "获取文件列表异常: " + e.getMessage());
        }
    }

    public void downloadFile(JSONObject arguments, final MethodChannel.Result methodResult) {
        try {
            if (arguments != null) {
                String downloadFileList = arguments.getString("downloadFileList");
                autoDeleteFile = arguments.getBoolean("isDelete");
                isWifiDownload = arguments.getBoolean("useWifi");
                mCancelDownloadFile = false;
                TnLogUtil.debug("FlutterTinCardBridge ", "开始下载文件: " + isWifiDownload + " / " + GsonUtils.toJson(arguments));

                List<TinCardFileData> downloadFileData = GsonUtils.fromJson(downloadFileList, new TypeToken<List<TinCardFileData>>(){}.getType());
                if (downloadFileData == null || downloadFileData.isEmpty())
                {
                    if (methodResult != null) {
                        methodResult.error("INVALID_ARGS", "文件下载列表数据为空", null);
                    }
                    return;
                }
                // Clearing the old list before reassigning also empties any subList view taken
                // from it earlier, such as mDeleteFileList.
                if (mDownloadFileList != null) {
                    mDownloadFileList.clear();
                }
                // The parsed list replaces the queue outright, so a second downloadFile call drops
                // any files still waiting from the previous one.
                mDownloadFileList = downloadFileData;

                if (isWifiDownload) {
                    // For WiFi transfer the phone's WiFi must be on before the device is asked to
                    // switch its WiFi on; otherwise the call fails with WIFI_DISABLED and the
                    // queue keeps the new list.
                    WifiManager wifiManager = getAppContext().getSystemService(WifiManager.class);
                    if (!wifiManager.isWifiEnabled()) {
                        if (methodResult != null) {
                            methodResult.error("WIFI_DISABLED", "未打开wifi", null);
                        }
                        return;
                    }
                    if (bleManager != null && currentDevice != null) {
                        // On the WiFi path nothing is downloaded here; this only asks the device
                        // to turn on WiFi.
                        bleManager.switchWifi(currentDevice, true, true);
                        
                        // 记录开始WiFi下载事件
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("event", "tincard_start_switchwifi");
                        logParams.put("success", "true");
                        logParams.put("message", "开始wifi下载文件:" + isWifiDownload + " \n 入参： " + GsonUtils.toJson(downloadFileData));
                        TnLogManager.getInstance().addLog(logParams);
                    }
                } else {
                    if (bleManager != null && currentDevice != null) {
                        mDeleteFileList = new ArrayList<>();
                        // Only the first queued file is handed to the device per request; the rest
                        // of mDownloadFileList stays queued. subList returns a view backed by
                        // mDownloadFileList, so mDeleteFileList follows any later change to that
                        // list, and the ArrayList assigned on the line above is discarded at once.
                        mDeleteFileList = mDownloadFileList.subList(0, 1);
                        // The BLE download starts 200 ms later on the main looper, not inline, and
                        // reads mDeleteFileList, autoDeleteFile and currentDevice when it runs, so
                        // a change made to them within that gap is what the device receives.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                            @Override
                            public void run() {
                                NBSRunnableInstrumentation.preRunMethod(this);
                                // The fourth argument is passed as false on this path, while
                                // autoDeleteFile comes from the "isDelete" argument of this
                                // request.
                                bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile, false);

                                // 记录开始蓝牙下载事件
                                Map<String, String> logParams = new HashMap<>();
                                logParams.put("event", "tincard_start_ble_download");
                                logParams.put("success", "true");
                                logParams.put("message", "开始ble下载文件:" + isWifiDownload + " \n 入参： " + GsonUtils.toJson(downloadFileData));
                                TnLogManager.getInstance().addLog(logParams);
                                NBSRunnableInstrumentation.sufRunMethod(this);
                            }
                        }, 200);
                    }
                }
            }
            // On every path that does not return early, success is reported as soon as the
            // transfer has been scheduled, and also when arguments is null; progress and
            // completion of the download are not reported through this result.
            if (methodResult != null) {
                methodResult.success(null);
            }
        } catch (Exception e) {
            handleMethodException("下载文件列表", e, methodResult);
        }
    }

    public void cancelDownloadFile(final MethodChannel.Result methodResult) {
        try {
            cancelDownloadFileInternal(true);
            if (methodResult != null) {
                methodResult.success(null);
            }
        } catch (Exception e) {
            handleMethodException("取消下载文件", e, methodResult);
        }
    }

    /**
     * Shared teardown for a user cancel (isWrite true, which also logs a cancel event) and for
     * skipping to the next file (isWrite false). Each step is independent of the link state, but
     * one exception skips every step after it.
     */
    public void cancelDownloadFileInternal(boolean isWrite) {
        try {
            // Set first, together with emptying the queue, so that work still pending sees the
            // cancel.
            mCancelDownloadFile = true;
            mDownloadFileList = new ArrayList<>();
            mLastSpeedCheckTime = System.currentTimeMillis();

            if (mDownloadFileStream != null) {
                TnLogUtil.debug("FlutterTinCardBridge ", "关闭文件流");
                // The stream is closed but the field keeps its reference.
                mDownloadFileStream.close();
            }
            // An unstarted writer is left as it is. A started one is finished and dropped, and its
            // partial ogg output is deleted, so no truncated audio file remains.
            if (mOggWriter != null && mOggWriter.isStarted()) {
                mOggWriter.finish();
                mOggWriter = null;
                if (mCurrentFileData != null && mCurrentFileData.oggFilePath != null) {
                    FileUtils.delete(mCurrentFileData.oggFilePath);
                }
            }

            if (bleManager != null && currentDevice != null) {
                TnLogUtil.debug("FlutterTinCardBridge ", "停止下载文件");
                bleManager.stopDownloadFiles(currentDevice);
            }
            if (isWifiDownload) {
                // Uses a Handler bound to the calling thread's looper, so this method must run on
                // a thread that has a Looper. WiFi is switched off 500 ms after the stop request
                // has been sent.
                new Handler().postDelayed(new Runnable() {
                    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                    @Override
                    public void run() {
                        NBSRunnableInstrumentation.preRunMethod(this);
                        if (bleManager != null && currentDevice != null) {
                            TnLogUtil.debug("FlutterTinCardBridge ", "关闭wifi");
                            bleManager.switchWifi(currentDevice, false, true);
                        }
                        NBSRunnableInstrumentation.sufRunMethod(this);
                    }
                }, 500);

            }
            // The partially received file at filePath is removed as well. mCurrentFileData itself
            // is not cleared here.
            if (mCurrentFileData != null) {

                JSONObject deleteArguments = new JSONObject();
                deleteArguments.put("path", mCurrentFileData.filePath);
                handleDeleteFile(deleteArguments, null);
            }
            if (isWrite) {
                Map<String, String> logParams = new HashMap<>();
                if (isWifiDownload) {
                    logParams.put("event", "tincard_wifi_cancel_download_file");
                } else {
                    logParams.put("event", "tincard_ble_cancel_download_file");
                }
                logParams.put("success", "true");
                logParams.put("message", "取消下载文件：");
                TnLogManager.getInstance().addLog(logParams);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "取消下载文件异常: " + e.getMessage());
        }
    }

    /**
     * Skipping a file reuses the full cancel path without writing a cancel event; any exception is
     * swallowed.
     */
    public void jumpToNextFile() {
        try {
            cancelDownloadFileInternal(false);
        } catch (Exception e) {
        }
    }

    public void deleteFiles(JSONObject arguments, final MethodChannel.Result methodResult) {
        try {
            if (arguments != null) {
                String deleteFileRecords = arguments.getString("deleteFileList");
                List<TinCardFileData> deleteFileData = GsonUtils.fromJson(deleteFileRecords, new TypeToken<List<TinCardFileData>>(){}.getType());
                if (deleteFileData == null || deleteFileData.isEmpty())
                {
                    if (methodResult != null) {
                        methodResult.error("INVALID_ARGS", "文件删除列表数据为空", null);
                    }
                    return;
                }
                TnLogUtil.debug("开始删除文件列表数据", GsonUtils.toJson(deleteFileData));
                // One delete request is sent per entry, keyed by sn and name. Entries are skipped
                // with no error when no device is held, and the result still reports success.
                for (TinCardFileData fileData : deleteFileData) {
                    if (bleManager != null && currentDevice != null) {
                        bleManager.deleteRecordFile(currentDevice, fileData.sn, fileData.name);
                    }
                }
            }
            if (methodResult != null) {
                methodResult.success(null);
            }
        } catch (Exception e) {
            handleMethodException("删除文件", e, methodResult);
        }
    }

    /**
     * OTA results go to Flutter only through "onOtaUpdate" events with a status of onStartUpgrade,
     * onProgress, onSuccess or onFail; nothing is returned directly. A missing or empty filePath,
     * or a file that does not exist, gives onFail. When no device is held, nothing at all is sent.
     */
    public void otaUpdate(JSONObject arguments) {
        try {
            String resPath = "";
            String otaVersion = "";
            if (arguments != null) {
                resPath = arguments.getString("filePath");
                otaVersion = arguments.getString("otaVersion");
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "资源路径：" + resPath + " otaVersion：" + otaVersion);

            File resPathFile = null;
            if (!TextUtils.isEmpty(resPath)) {
                resPathFile = new File(resPath);
            }
            if (resPathFile == null || !resPathFile.exists()) {
                TnLogUtil.debug("FlutterTinCardBridge ", "固件资源不存在!");
                Map<String, Object> data = new HashMap<>();
                data.put("success", false);
                data.put("status", "onFail");
                data.put("message", "固件资源不存在!");
                invokeFlutterMethod("onOtaUpdate", data);
                return;
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "准备开始升级固件 ");
            if (bleManager != null && currentDevice != null) {
                // 记录OTA升级参数
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_ota_update_params");
                logParams.put("success", "true");
                logParams.put("otaVersion", otaVersion);
                logParams.put("filePath", resPathFile.getAbsolutePath());
                logParams.put("message", "TinCard配置OTA升级参数");
                TnLogManager.getInstance().addLog(logParams);

                bleManager.otaUpdate(currentDevice, resPathFile, otaVersion, new PelbeDexBleOTACallback() {
                    @Override
                    public void onPrepared() {
                        TnLogUtil.debug("FlutterTinCardBridge ", "准备升级");
                        Map<String, Object> data = new HashMap<>();
                        data.put("success", true);
                        data.put("status", "onStartUpgrade");
                        data.put("message", "准备升级");
                        invokeFlutterMethod("onOtaUpdate", data);
                        
                        // 记录OTA准备完成日志
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("event", "tincard_ota_update_prepared");
                        logParams.put("success", "true");
                        logParams.put("message", "TinCard已准备好OTA升级");
                        TnLogManager.getInstance().addLog(logParams);
                    }

                    @Override
                    public void onSuccess() {
                        TnLogUtil.debug("FlutterTinCardBridge ", "升级成功");
                        Map<String, Object> data = new HashMap<>();
                        data.put("success", true);
                        data.put("status", "onSuccess");
                        data.put("message", "升级成功");
                        invokeFlutterMethod("onOtaUpdate", data);
                        
                        // 记录OTA升级成功日志
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("event", "tincard_ota_update_success");
                        logParams.put("success", "true");
                        logParams.put("message", "TinCard OTA升级成功");
                        TnLogManager.getInstance().addLog(logParams);
                    }

                    @Override
                    public void onProgress(int i, int i1) {
                        try {
                            TnLogUtil.debug("FlutterTinCardBridge ", "升级进度：" + i + "%");
                            Map<String, Object> data = new HashMap<>();
                            data.put("success", true);
                            data.put("status", "onProgress");
                            // The first callback value is a percentage, sent as a fraction; for
                            // example 45 becomes 0.45.
                            data.put("progress", i * 0.01);
                            data.put("message", "升级进度");
                            invokeFlutterMethod("onOtaUpdate", data);
                            
                            // 每10%记录一次进度
                            if (i % 10 == 0) {
                                Map<String, String> logParams = new HashMap<>();
                                logParams.put("event", "tincard_ota_updating");
                                logParams.put("success", "true");
                                logParams.put("message", "TinCard OTA升级进度");
                                TnLogManager.getInstance().addLog(logParams);
                            }
                        } catch (Exception e) {
                            TnLogUtil.eDebug("FlutterTinCardBridge ", "otaProgress处理异常: " + e.getMessage());
                        }
                    }

                    @Override
                    public void onFail(OTAException e) {
                        try {
                            TnLogUtil.debug("FlutterTinCardBridge ", "升级失败：" + e.getDescription());
                            Map<String, Object> data = new HashMap<>();
                            data.put("success", false);
                            data.put("status", "onFail");
                            data.put("message", "升级失败：" + e.getDescription());
                            invokeFlutterMethod("onOtaUpdate", data);
                            
                            // 记录OTA升级失败日志
                            Map<String, String> logParams = new HashMap<>();
                            logParams.put("event", "tincard_ota_update_fail");
                            logParams.put("success", "false");
                            logParams.put("message", "TinCard OTA升级失败");
                            TnLogManager.getInstance().addLog(logParams);
                        } catch (Exception ex) {
                            TnLogUtil.eDebug("FlutterTinCardBridge ", "otaFail处理异常: " + ex.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "ota固件升级异常: " + e.getMessage());
        }
    }

    /**
     * The failure is sent on the same "onPcmToMp3Finished" channel as a success, with
     * success=false.
     */
    private void notifyConversionError(String errorMsg) {
        Map<String, Object> errorData = new HashMap<>();
        errorData.put("success", false);
        errorData.put("message", errorMsg);
        invokeFlutterMethod("onPcmToMp3Finished", errorData);
        
        // 记录PCM转MP3失败事件
        Map<String, String> logParams = new HashMap<>();
        logParams.put("event", "tincard_pcmtomp3_failure");
        logParams.put("success", "false");
        logParams.put("message", "pcm转mp3失败: " + errorMsg);
        TnLogManager.getInstance().addLog(logParams);
    }

    /**
     * Always answers success=true; the link state is carried in "status". It is false when there
     * is no manager, no current device, or the manager reports the device as disconnected.
     */
    public void isConnected(JSONObject args, MethodChannel.Result result) {
        try {
            boolean connected = bleManager != null && currentDevice != null
                && bleManager.isConnected(currentDevice);
            Map<String, Object> data = new HashMap<>();
            data.put("success", true);
            data.put("status", connected);
            data.put("message", connected ? "设备连接正常" : "设备连接已断开");
            if (result != null) {
                result.success(data);
            }
        } catch (Exception e) {
            if (result != null) {
                result.error("TINCARD_EXCEPTION", e.getMessage(), null);
            }
        }
    }
}
