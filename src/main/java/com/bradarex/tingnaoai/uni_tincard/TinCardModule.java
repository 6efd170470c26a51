/*
 * Connects a uni-app JavaScript layer to a Bluetooth recording card through the BLE SDK manager,
 * and reports results back through JS callbacks, global events and log entries. initTinCard
 * obtains the manager and watches the phone's Bluetooth state. startScan fills easyBleDevices from
 * scanCallback, connectToDevice connects with connectCallback and bleCallback, and onBlePrepared
 * queries the card and installs mFilesCallback. Live recording runs from startRecord through the
 * onRecord confirmation to onStream, which decodes Opus frames to PCM that processPCMBuffer
 * streams as Base64 and feeds to an MP3 encoder, watched by a JS heartbeat timer and an Opus
 * stream sentinel. Offline files are downloaded one at a time, written as raw Opus plus OGG,
 * recorded in SharedPreferences maps, and can be converted by opusToPcm and pcmToMp3 on worker
 * threads; device commands do nothing until initTinCard, a scan and a connection have set
 * bleManager and currentDevice.
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.os.CountDownTimer;

import com.alibaba.fastjson.JSONObject;
import com.pelbedex.audio.Constants;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;
import com.bradarex.tingnaoai.audiorecord.TnRecordingLogHelper;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import android.text.TextUtils;
import com.blankj.utilcode.util.FileUtils;
import com.pelbedex.audio.Opus;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.data.ErrorType;
import java.util.Arrays;
import android.os.Handler;
import android.os.Looper;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import java.io.File;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.Utils;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import android.net.wifi.WifiManager;
import java.util.HashSet;
import java.util.Set;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.exception.OTAException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import java.io.FileInputStream;
import java.io.IOException;
import android.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.Objects;

/**
 * TinCard Uni-App插件模块
 * 提供Uni-App API接口
 * UniApp module for the TinCard device: Bluetooth state monitoring, permission requests,
 * device scanning and JS callback reporting.
 */
public class TinCardModule extends UniModule {
    private static final String TAG = "TinCardModule ";

    // 音频相关常量
    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;
    /**
     * Frame size handed to Opus.decode for every decode, both in the live onStream path and in the
     * offline opusToPcm conversion; it comes from the library's frame-size enum, so both paths
     * change together if it is edited.
     */
    private static final int FRAME_SIZE = Constants.FrameSize._320.value;
    /**
     * Byte length of one encoded frame treated as two-channel. onFileStream falls back to it when
     * a file entry carries no positive frameSize, and opusToPcm reads frames of this length when
     * the cached file entry has this exact frameSize or no entry is found.
     */
    private static final int ONE_FRAME_OPUS_STEREO_LEN = 80;
    /**
     * Byte length of one encoded frame treated as one-channel. In onFileStream this is the only
     * frame length mapped to a single channel; opusToPcm reads frames of this length whenever the
     * cached frameSize differs from the stereo length.
     */
    private static final int ONE_FRAME_OPUS_MONO_LEN = 40;

    /**
     * Live MP3 encoder for the current recording. It is created in initMp3StreamEncoder when the
     * card confirms a start, fed from processPCMBuffer and closed by closeMp3StreamEncoder; it is
     * null when conversion is disabled or initialization failed, and processPCMBuffer then only
     * streams PCM.
     */
    private Mp3StreamEncoder mp3StreamEncoder;
    /**
     * Heartbeat watchdog. startRecordAliveTimer replaces it with a fresh 10 s timer on each
     * confirmed start and on every JS heartbeat; if no heartbeat arrives in time it runs
     * onRecordAliveTimeout, which tears the recording down.
     */
    private TcAudioRecordTimer recordAliveTimer;
    /**
     * JS callback saved by startRecord and answered later from onRecord once the card confirms the
     * start. startRecord only overwrites it with a non-null argument, so a call without a callback
     * reuses the previous one.
     */
    private UniJSCallback startRecordCallBack;
    /**
     * Pending-stop marker. onRecord handles a status 0 reply as a completed stop only while this
     * is non-null; stopRecord creates it and onDisConnected drops the reference.
     */
    private CountDownTimer stopRecordTimer;
    /**
     * Pending-start marker. onRecord handles a status 1 reply as a completed start only while this
     * is non-null; startRecord creates it together with the record command.
     */
    private CountDownTimer startRecordTimer;
    /**
     * Absolute path of the live MP3 file, built by startRecord from the current time in
     * milliseconds inside the app's external files directory. It must be set before onRecord calls
     * initMp3StreamEncoder, and it is returned to JS as filePath in the recordStart callback.
     */
    private String mp3OutputPath;

    /**
     * handleRecordAlive writes a progress entry whenever heartbeatCount is a multiple of this
     * value; with 10 that is the 10th, 20th, 30th heartbeat. A value of 0 would make the modulo
     * throw, which the method's catch only logs.
     */
    public int TNRecordingProgressReportInterval = 10;
    /**
     * Milliseconds allowed between two JS heartbeats before the gap is logged as abnormal; with
     * 15000, a heartbeat arriving 16000 ms after the previous one is reported, one arriving after
     * 14000 ms is not.
     */
    public int TNRecordingHeartbeatAbnormalThreshold = 15 * 1000;

    /**
     * Time of the previous heartbeat in milliseconds. It starts at 0, and the abnormal-interval
     * check requires it to be positive, so the very first heartbeat never counts as abnormal.
     */
    private long lastHeartbeatTime;
    /**
     * Heartbeats received in the current recording. It is static, so every module instance shares
     * one count; it is reset to 0 on a confirmed start and in stopRecordingAndCleanup, and a value
     * of 0 also gates the start and cleanup log entries of the heartbeat timer.
     */
    public static int heartbeatCount  = 0;
    /**
     * Session id generated when the card confirms a start and passed to every TnRecordingLogHelper
     * call, so all start, progress, error and end entries of one recording share it. Before the
     * first confirmed start it is null.
     */
    private String currentRecordingSessionId;
    /**
     * File path whose length is logged with the recording end entry in onRecord; it is reset to an
     * empty string after each confirmed stop.
     */
    private String currentRecordFilePath;
    /**
     * OGG writer for the file currently being downloaded. onFileStream starts it on the first
     * packet, appends every packet and finishes it on the last one; a new first packet or
     * cancelDownloadFile finishes any writer still running.
     */
    private TNOggOpusStreamWriter mOggWriter;
    /**
     * Counts onStream calls, not decoded frames, since startStreamSentinel last reset it. It is
     * atomic because the SDK callback increments it while the sentinel thread reads it.
     */
    private final AtomicLong onStreamFrameCount = new AtomicLong(0);
    /**
     * Wall-clock time of the confirmed start; handleRecordAlive subtracts it from the current time
     * to report the elapsed duration in progress entries.
     */
    private long recordingStartTime;

    /**
     * Used both as the initial delay and as the delay between sentinel checks, so the checks fall
     * at roughly 5 s, 10 s and 15 s after the start.
     */
    private static final int STREAM_SENTINEL_INTERVAL_MS = 5000;
    /**
     * Number of empty checks after which the sentinel gives up; with 3 checks of 5000 ms the
     * failure entry reports 15 seconds without stream data.
     */
    private static final int STREAM_SENTINEL_MAX_CHECKS = 3;
    /**
     * Single daemon thread that runs the sentinel checks; stopStreamSentinel shuts it down and
     * nulls it, and startStreamSentinel creates a new one each time.
     */
    private ScheduledExecutorService streamSentinelExecutor;
    private ScheduledFuture<?> streamSentinelFuture;
    /**
     * Checks run so far in the current sentinel session; it is incremented on the sentinel thread
     * and reset to 0 by startStreamSentinel.
     */
    private int streamSentinelCheckTimes = 0;
    private long streamSentinelStartTs = 0L;
    /**
     * Millisecond timestamp taken when the sentinel starts; it only tags the sentinel's debug
     * lines so one session can be followed in the log.
     */
    private String opusSentinelSessionId = "";

    /**
     * Connected device used by almost every command. onConnectSuccess sets it, and onDisConnected
     * clears it only when a recording was running at the moment of the disconnect.
     */
    private PelbeDexBleDevice currentDevice;
    /**
     * Devices reported by the current scan. startScan replaces the list, onScanning appends to it,
     * and connectToDevice searches it by MAC, taking the first match; a device reported twice
     * appears twice.
     */
    private List<PelbeDexBleDevice> easyBleDevices;
    /**
     * SDK manager singleton obtained in initTinCard. It is null until then, and nearly every JS
     * method checks it and quietly does nothing while it is null.
     */
    private PelbeDexBleManager bleManager;

    /**
     * Receiver for the phone's Bluetooth adapter state; registerBluetoothStateListener replaces
     * any previous one, so at most one is registered by this module.
     */
    private BroadcastReceiver bluetoothStateReceiver;
    /**
     * True only between a confirmed start in onRecord and the next cleanup. processPCMBuffer,
     * handleRecordAlive and resetRecordAliveTimer all depend on it.
     */
    private boolean isRecording = false;
    private String hardwareVersion;
    private String softwareVersion;
    /**
     * Recording mode reported by the card through onSwitch and sent back with each record command.
     * In mode 0 live PCM goes through noise cancellation and the decoder is opened with two
     * channels; in mode 1 it is opened with one channel.
     */
    private int recordMode = 0;
    /**
     * Standby time sent to the card; setOffTime changes it from JS, onOffTime overwrites it with
     * the card's reply, and getDeviceInfo reports whatever value is current.
     */
    private int offTime = 3;
    /**
     * Last battery level from onUpdateBattery; 0 until the first report arrives after connection.
     */
    private int batteryLevel = 0;
    /**
     * Free and total storage from onDeviceStorage; the onDeviceExtra event is fired only when both
     * are positive.
     */
    private long freeStorage = 0L;
    private long totalStorage = 0L;

    /**
     * Identity values filled asynchronously by onBlePrepared, onAuthSN and onBleName, and returned
     * by getDeviceInfo; they stay null until the matching card reply has arrived.
     */
    private String mBleName;
    private String mBleMac;
    private String mWifiMac;
    private String mAuthSN;
    private String mLabelSN;
    private int mProtocolVersion;

    /**
     * Queue of files still to download, parsed from the JS list in downloadFile. Its head is taken
     * as the file currently transferring, and finished files are removed from it in onFinished.
     */
    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    /**
     * Holds the single file currently transferring, taken as a one-element subList view of the
     * head of mDownloadFileList. onFileStream opens its output from this entry, and onFinished
     * caches it in both preference maps before removing it from the queue.
     */
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    /**
     * Passed with every download request as the flag that tells the SDK whether to remove the file
     * from the card after transfer.
     */
    private boolean autoDeleteFile = false;
    /**
     * Chosen by downloadFile. It decides whether a transfer waits for the Wi-Fi CONNECTED status
     * or starts over BLE, whether mCurrentFileData is kept between files, and which log events are
     * written.
     */
    private boolean isWifiDownload = false;
    /**
     * Append-mode stream for the raw Opus bytes of the current file; onFileStream opens it on the
     * first packet and closes it on the last.
     */
    private FileOutputStream mDownloadFileStream;
    /**
     * Queue entry of the file being received, updated with progress fields by onFileStream. It is
     * read by the speed report, by exception events and by cancelDownloadFile to delete partial
     * output.
     */
    private TinCardFileData mCurrentFileData = null;
    /**
     * Time of the last mode switch or of device preparation. onSwitch suppresses its event for
     * calls within 10 s of this value and moves the value forward on each suppressed call.
     */
    private long lastSwitchTime = 0;
    /**
     * When false, initMp3StreamEncoder returns early and processPCMBuffer only streams Base64 PCM
     * to JS.
     */
    private boolean enableMp3Conversion = true; // 控制是否进行MP3转换
    /**
     * Set by cancelDownloadFile and cleared by downloadFile; while set, onFinished logs the
     * finished file and returns without starting the next one or closing Wi-Fi.
     */
    private boolean mCancelDownloadFile = false;
    /**
     * Long-lived JS callback registered by handleJsCall. It carries PCM data, log lines and MP3
     * results; while it is null, processPCMBuffer drops all audio, so the MP3 file receives
     * nothing either.
     */
    private UniJSCallback jsCallbackHandler;
    public static int jsCallbackCount = 0;
    /**
     * Number of PCM chunks handed to sendRecordDataToJS in the current recording; it is static,
     * reset on start and in stopRecordingAndCleanup, and reported in progress and end log entries.
     */
    public static int bufferSendCount = 0;
    /**
     * Software pause flag. While true, processPCMBuffer drops decoded audio although the card
     * keeps recording; handleRecordAlive reports it back to JS with each heartbeat.
     */
    private boolean isPaused = false;

    /**
     * Receives scan results. Only onScanning acts: it forwards each device to JS and records it
     * for connectToDevice; the start and finish notifications are ignored.
     */
    private final PelbeDexBleScanCallback scanCallback = new PelbeDexBleScanCallback() {

        @Override
        public void onScanStarted(boolean success) {
            // 扫描开始回调
        }

        // Each reported device fires the onScanning global event with its name and MAC, then is
        // appended to easyBleDevices. Any exception, for example a list not yet created by
        // startScan, is swallowed after the event has already been fired.
        @Override
        public void onScanning(PelbeDexBleDevice device) {
            // 发现设备回调
            try {
                TnLogUtil.debug(TAG, "扫描到设备: " + device.getName() + " (" + device.getMac() + ")");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceName", device.getName());
                jsonObject.put("deviceMac", device.getMac());
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "扫描中");
                eventParams.put("deviceData", jsonObject);
                mUniSDKInstance.fireGlobalEventCallback("onScanning", eventParams);
                easyBleDevices.add(device);
                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_found_one_device");
                dataMap.put("success", "true");
                dataMap.put("message", "扫描到设备：" + device.getMac());
                TnLogManager.getInstance().addLog(dataMap);
            } catch (Exception e) {
            }
        }

        @Override
        public void onScanFinished(List<PelbeDexBleDevice> deviceList) {

        }
    };

    /**
     * Receives connection lifecycle events; each one fires a matching global event and a log
     * entry, and only success and disconnect change module state.
     */
    private final PelbeDexBleConnectCallback connectCallback = new PelbeDexBleConnectCallback() {

        @Override
        public void onStartConnect(PelbeDexBleDevice device) {
            // 开始连接回调
            try{
                TnLogUtil.debug(TAG, "开始连接: " + device.getName());

                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "开始连接");
                mUniSDKInstance.fireGlobalEventCallback("onStartConnect", eventParams);

                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_start_connect");
                dataMap.put("success", "true");
                dataMap.put("message", "TinCard开始连接");
                TnLogManager.getInstance().addLog(dataMap);
            } catch (Exception e) {
            }
        }

        // The global event carries success true even for a failed connection; JS tells the outcome
        // apart by the event name and message. The log entry includes the SDK's failure
        // description.
        @Override
        public void onConnectFail(PelbeDexBleDevice device, BleException exception) {
            // 连接失败回调
            try{
                TnLogUtil.debug(TAG, "连接失败: ");
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "连接失败");
                mUniSDKInstance.fireGlobalEventCallback("onConnectFail", eventParams);

                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_connect_fail");
                dataMap.put("success", "false");
                dataMap.put("message", "TinCard连接失败，error：" + exception.getDescription());
                TnLogManager.getInstance().addLog(dataMap);
            } catch (Exception e) {
            }
        }

        @Override
        public void onConnectSuccess(PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
            // 连接成功回调
            try{
                TnLogUtil.debug(TAG, "连接成功: ");
                // Set before onBlePrepared runs, since that callback only queries the card when
                // currentDevice is non-null.
                currentDevice = device;
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "连接成功");
                mUniSDKInstance.fireGlobalEventCallback("onConnectSuccess", eventParams);

                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_connect_success");
                dataMap.put("success", "true");
                dataMap.put("message", "TinCard连接成功，mac值："+ device.getMac());
                TnLogManager.getInstance().addLog(dataMap);
            }catch (Exception e){
            }
        }

        @Override
        public void onDisConnected(boolean isManual, PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
            // A disconnect during a recording tears it down locally: resources first, so the MP3
            // file is closed and the keep-alive service stopped, then the state flags and
            // heartbeat timer. Without recording, currentDevice is kept.
            try {
                TnLogUtil.debug(TAG, "设备断开连接: ");
                
                // 处理录音状态清理 - 直接检查业务状态
                if (isRecording) {
                    currentDevice = null; // 清空当前设备对象
                    TnLogUtil.debug(TAG, "设备断开连接，自动清理录音状态");
                    releaseRecordingResources();
                    cleanupRecordingState();
                    sendLogIfAvailable("设备断开连接，录音已自动停止", "RecordStop", true);
                }
                
                // 清空定时器引用
                startRecordTimer = null;
                stopRecordTimer = null;
                
                // 发送连接断开成功事件
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "连接已断开");
                mUniSDKInstance.fireGlobalEventCallback("onDisConnected", eventParams);

                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_dis_connect_success");
                dataMap.put("success", "true");
                dataMap.put("message", "TinCard断开连接，mac值："+ device.getMac());
                TnLogManager.getInstance().addLog(dataMap);
                
            } catch (Exception e) {
                TnLogUtil.debug(TAG, "处理断开连接事件异常: " + e.getMessage());
            }
        }
    };

    /**
     * Main device callback. It fills cached device fields, forwards card replies to JS as global
     * events, and drives the live recording state machine through onRecord and onStream.
     */
    private final PelbeDexBleCallback bleCallback = new PelbeDexBleCallback() {
        @Override
        public void onBlePrepared() {
            // Runs once the connection is usable. Extra queries are sent only when hasAbility
            // reports the matching ability; the remaining queries are answered asynchronously
            // through onUpdateBattery, onQueryVersion, onDeviceStorage, onAuthSN, onOffTime and
            // onSwitch on this same object.
            try {
                if (bleManager != null && currentDevice != null) {
                    // Setting the switch time here means the onSwitch reply to querySwitch below,
                    // if it arrives within 10 s, updates recordMode without firing an onModeSwitch
                    // event to JS.
                    lastSwitchTime = System.currentTimeMillis();
                    TnLogUtil.debug("TinCardModule ", "设备已准备完毕:" + currentDevice.getMac());
                    if (hasAbility(23)) {
                        bleManager.readDeviceInfo(currentDevice);
                    }
                    if (hasAbility(26)) {
                        bleManager.queryCall(currentDevice);
                        bleManager.queryEdr(currentDevice);
                    }
                    mBleName = currentDevice.getName();
                    mProtocolVersion = currentDevice.getProtocolVersion();

                    // 查询设备的各项状态
                    bleManager.queryBattery(currentDevice);
                    bleManager.queryVersion(currentDevice);
                    bleManager.queryDeviceStorage(currentDevice);
                    bleManager.queryAuthSN(currentDevice);
                    bleManager.queryOffTime(currentDevice);
                    // Registers mFilesCallback for this device; file lists, download packets and
                    // delete results for the device are delivered to it.
                    bleManager.setFilesCallback(currentDevice, mFilesCallback);
                    bleManager.querySwitch(currentDevice);
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onBleFailed(ErrorType errorType) {
            // Only SDK, APP_KEY and NOISE_CANCELLATION failures reach JS, each as onBleFailed with
            // its own message and log event; MTU and NOTIFY failures are dropped silently and any
            // other type is only written to the debug log.
            switch (errorType) {
                case SDK:
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "硬件SDK激活失败");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", params);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> sdkFailLog = new HashMap<>();
                    sdkFailLog.put("event", "tincard_ble_fail_sdk");
                    sdkFailLog.put("success", "true");
                    sdkFailLog.put("message", "Ble异常：SDK");
                    TnLogManager.getInstance().addLog(sdkFailLog);
                    break;
                case APP_KEY:
                    Map<String, Object> alarmParams = new HashMap<>();
                    alarmParams.put("success", true);
                    alarmParams.put("errorType", errorType.toString());
                    alarmParams.put("message", "AppKey验证失败");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", alarmParams);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> appKeyFailLog = new HashMap<>();
                    appKeyFailLog.put("event", "tincard_ble_fail_app_key");
                    appKeyFailLog.put("success", "true");
                    appKeyFailLog.put("message", "Ble异常：APP_KEY");
                    TnLogManager.getInstance().addLog(appKeyFailLog);
                    break;
                case NOISE_CANCELLATION:
                    Map<String, Object> noiseCancellationParams = new HashMap<>();
                    noiseCancellationParams.put("success", true);
                    noiseCancellationParams.put("errorType", errorType.toString());
                    noiseCancellationParams.put("message", "算法功能异常");
                    mUniSDKInstance.fireGlobalEventCallback("onBleFailed", noiseCancellationParams);

                    // 记录重要的蓝牙失败日志
                    Map<String, Object> fLogParams = new HashMap<>();
                    fLogParams.put("event", "tincard_ble_fail_noise_cancellation");
                    fLogParams.put("success", "true");
                    fLogParams.put("message", "Ble异常：NOISE_CANCELLATION");
                    TnLogManager.getInstance().addLog(fLogParams);
                    break;
                case MTU:
                case NOTIFY:
                    break;
                default:
                    TnLogUtil.debug("TinCardModule ", "硬件异常：" + errorType.toString());
            }
        }

        @Override
        public void onFactory(boolean b) {
            TnLogUtil.debug("TinCardModule ", "恢复出厂设置：" + b);
        }

        @Override
        public void onFormatStorage(boolean isSuccess, long free, long total) {
            // Forwards the format result with the new free and total sizes; the cached storage
            // fields are not updated here, only by onDeviceStorage.
            TnLogUtil.debug("TinCardModule ", "格式化存储空间：" + isSuccess + "，剩余：" + free + "，总大小：" + total);
            try {
                JSONObject formatParams = new JSONObject();
                formatParams.put("isSuccess", isSuccess);
                formatParams.put("freeSpace", free);
                formatParams.put("totalSpace", total);
                Map<String, Object> formatMap = new HashMap<>();
                formatMap.put("success", true);
                formatMap.put("message", "格式化设备");
                formatMap.put("data", formatParams);
                mUniSDKInstance.fireGlobalEventCallback("onFormatStorage", formatMap);

                // 记录重要的格式化日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_format_device" + (isSuccess ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard格式化操作：" + (isSuccess ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onStream(byte[] data, int frameLen, int length) {
            // Counted before the try block, so the sentinel sees a call as data even when every
            // frame in it fails to decode.
            onStreamFrameCount.incrementAndGet();
            try {
                // Each chunk is split into frames of exactly frameLen bytes; a trailing remainder
                // shorter than frameLen is dropped. Example: length 125 with frameLen 40 gives 3
                // frames, covering bytes 0 to 119, and the last 5 bytes are never decoded. An
                // frameLen of 0 throws ArithmeticException, which the outer catch only logs.
                int frameCount = length / (frameLen);
                for (int i = 0; i < frameCount; i++) {
                    // 提取单个OPUS帧数据
                    byte[] frameData = Arrays.copyOfRange(data, i * frameLen, (i + 1) * frameLen);
                    if (frameData.length == 0) {
                        TnLogUtil.eDebug("TinCardModule ", "帧数据为空或长度为0: i=" + i);
                        continue;
                    }
                    // Each frame is decoded on its own; a null result or an exception skips that
                    // frame only, and the loop continues with the next one.
                    byte[] pcmData = null;
                    try {
                        pcmData = Opus.decode(frameData, FRAME_SIZE);
                        if (pcmData == null) {
                            TnLogUtil.eDebug("TinCardModule ", "Opus.decode返回null, i=" + i + ", frameLen=" + frameData.length);
                            continue;
                        }
                        // recordMode is read per frame, so a mode switch during recording changes
                        // whether noise cancellation runs, while the decoder keeps the channel
                        // count chosen by initOpus at startRecord. A null result from noise
                        // cancellation drops the frame.
                        if (recordMode == 0) {
                            pcmData = NoiseCancellation.processData(pcmData);
                            if (pcmData != null) {
                                processPCMBuffer(pcmData);
                            }
                        } else {
                            processPCMBuffer(pcmData);
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug("TinCardModule ", "OPUS解码失败: " + e.getMessage());
                    }
                }

            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "音频数据处理失败" + e.getMessage());
            }
        }

        @Override
        public void onUpdateBattery(int chargeStatus, int batteryStatus, int level) {
            TnLogUtil.debug("TinCardModule ", "更新电量: " + chargeStatus + " " + batteryStatus + " " + level);
            // Only the level is kept; charge and battery status are written to the debug log and
            // nowhere else.
            batteryLevel = level;
        }

        @Override
        public void onBound(boolean isSuccess, boolean force) {
            // The event's isBound field and the log suffix are both taken from the force argument,
            // while isSuccess is reported separately.
            try {
                JSONObject bindParams = new JSONObject();
                bindParams.put("isSuccess", isSuccess);
                bindParams.put("isBound", force);
                Map<String, Object> bindMapParams = new HashMap<>();
                bindMapParams.put("success", true);
                bindMapParams.put("message", "绑定设备");
                bindMapParams.put("data", bindParams);

                mUniSDKInstance.fireGlobalEventCallback("onBound", bindMapParams);

                // 记录重要的绑定设备日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_bound_device" + (force ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard绑定：" + (force ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onUnbound(boolean isSuccess) {
            try {
                TnLogUtil.debug("TinCardModule ", "解绑设备: " + isSuccess);

                JSONObject unbindParams = new JSONObject();
                unbindParams.put("isSuccess", isSuccess);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "解绑设备");
                unbindMapParams.put("data", unbindParams);

                mUniSDKInstance.fireGlobalEventCallback("onUnBound", unbindMapParams);

                // 记录重要的解绑日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_un_bound_device" + (isSuccess ? "_success" : "_failed"));
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "TinCard解除绑定：" + (isSuccess ? "成功" : "失败"));

                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        // Card reply to a record command. A status of 1 while startRecordTimer exists completes a
        // start, a status of 0 while stopRecordTimer exists completes a stop, and every other
        // combination only logs and fires onDeviceExtra.
        @Override
        public void onRecord(int isSuccess, int id, int type, int sw, int mode, int nextStartTime) {

            try {
                TnLogUtil.debug("TinCardModule ", "onRecord录音状态:  " + isSuccess + " " + id + " " + type + " " + sw + " " + mode + " " + nextStartTime);
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_on_record");
                logParams.put("success", "true");
                logParams.put("message", "TinCard录音回调onRecord 状态：" + isSuccess + " 模式：" + id);
                TnLogManager.getInstance().addLog(logParams);

                // 调用全局事件回调
                JSONObject newDeviceExtraParams = new JSONObject();
                // The mode sent to JS is the module's recordMode field, not the id argument logged
                // above.
                newDeviceExtraParams.put("mode", recordMode);
                newDeviceExtraParams.put("recordStatus", isSuccess);
                Map<String, Object> globalDeviceExtraParams = new HashMap<>();
                globalDeviceExtraParams.put("success", true);
                globalDeviceExtraParams.put("message", "设备扩展全局数据");
                globalDeviceExtraParams.put("data", newDeviceExtraParams);
                // 触发全局事件
                mUniSDKInstance.fireGlobalEventCallback("onDeviceExtra", globalDeviceExtraParams);

                // 监听录音状态，检查是否开启录音成功
                if (startRecordTimer != null && 1 == isSuccess) {
                    // 调用JS端的录音开始回调
                    Map<String, Object> data = new HashMap<>();
                    // Completing a start: answer JS, cancel the timeout, mark recording, arm the
                    // heartbeat watchdog, open a log session, reset counters, open the MP3
                    // encoder, start the keep-alive service and finally the stream sentinel.
                    data.put("filePath", mp3OutputPath);
                    sendStandardCallback("recordStart", true, "开始录音命令已发送", data, startRecordCallBack);
                    // 取消录音定时器
                    startRecordTimer.cancel();
                    // 设置录音状态为true
                    isRecording = true;
                    // Arms the 10 s heartbeat deadline; JS must call handleRecordAlive within that
                    // time or the recording is torn down by onRecordAliveTimeout.
                    startRecordAliveTimer();
                    // 发送录音日志
                    if (jsCallbackHandler != null) {
                        sendLogToJS("真实录音开始成功，心跳监控已启动", "RecordStart", false, jsCallbackHandler);
                    }

                    // 记录录音开始
                    currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();
                    recordingStartTime = System.currentTimeMillis();

                    // 重置计数器
                    heartbeatCount = 0;
                    // The static counters restart here so progress and end entries describe only
                    // this recording.
                    bufferSendCount = 0;
                    jsCallbackCount = 0;

                    Map<String, Object> recordConfig = new HashMap<>();
                    recordConfig.put("sample_rate", type);
                    // The sample-rate field of the session config is the type argument of the
                    // reply.
                    TnRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, recordConfig);
                    // 初始化MP3输出流
                    initMp3StreamEncoder(type, 1);
                    // 启动前台保活服务
                    startKeepAliveService(null
                            , null);

                    // 开启哨兵
                    startStreamSentinel();
                } else if (stopRecordTimer != null && isSuccess == 0) {
                    // Completing a stop: cancel the timeout, close the MP3 file, stop the
                    // keep-alive service, clear the recording state and write the end entry.
                    stopRecordTimer.cancel();
                    TnLogUtil.debug("TinCardModule ", "收到停止录音回调，开始处理成功逻辑");

                    // The keep-alive check comes before stopRecordingAndCleanup, because cleanup
                    // sets isRecording to false and the service would then stay running.
                    closeMp3StreamEncoder();
                    if (isRecording) {
                        stopKeepAliveService(null, null);
                    }

                    try {
                        stopRecordingAndCleanup();
                    } catch (Exception exception) {
                        TnLogUtil.debug("TinCardModule ", "stopRecordingAndCleanup异常: " + exception.getMessage());
                    }

                    // 调用JS端的录音停止回调
                    if (jsCallbackHandler != null) {
                        try {
                            sendLogToJS("录音已停止", "RecordStop", false, jsCallbackHandler);
                        } catch (Exception e) {
                            TnLogUtil.debug("TinCardModule ", "发送停止录音日志到JS端异常: " + e.getMessage());
                        }
                    }

                    // The end entry is only written when a session id exists; the file length
                    // comes from currentRecordFilePath, and any failure there is swallowed.
                    if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                        try {
                            // 记录录音结束，包含文件大小与各计数器
                            TnRecordingLogHelper.getInstance().logRecordingEnd(
                                    currentRecordingSessionId,
                                    true, // success
                                    0,
                                    FileUtils.getFileLength(currentRecordFilePath),
                                    currentRecordFilePath,
                                    heartbeatCount,
                                    bufferSendCount,
                                    jsCallbackCount
                            );
                        } catch (Exception ignore) {
                        }
                    }

                    // 清空录制的路径
                    currentRecordFilePath = "";
                }
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onRecordWithSN(int isSuccess, int id, int type, int sw, int mode, int nextStartTime, int sn, String fileName) {
            // Delegates to onRecord first, so start and stop handling happens exactly once per
            // reply. The extra onRecordFromTc event fires only for recordMode 1 with status 1 and
            // a non-empty file name; id is sent as mode and mode as recordMode.
            try {
                // 先按普通录音回调处理
                onRecord(isSuccess, id, type, sw, mode, nextStartTime);
                TnLogUtil.debug("TinCardModule ", "onRecordWithSN 回调 status=" + isSuccess + " mode=" + id
                        + " sampleRate=" + type + " channel=" + sw + " recordMode=" + mode + " recordTime=" + nextStartTime + " sn=" + sn + " fileName=" + fileName);

                boolean shouldTriggerCallback = mode == 1 && isSuccess == 1 && !TextUtils.isEmpty(fileName);

                if (shouldTriggerCallback) {
                    Map<String, Object> deviceExtraParams = new HashMap<>();
                    deviceExtraParams.put("success", true);
                    deviceExtraParams.put("message", "TinCard录音回调数据");
                    deviceExtraParams.put("status", isSuccess);
                    deviceExtraParams.put("mode", id);
                    deviceExtraParams.put("sampleRate", type);
                    deviceExtraParams.put("channel", sw);
                    deviceExtraParams.put("recordMode", mode);
                    deviceExtraParams.put("recordTime", nextStartTime);
                    deviceExtraParams.put("sn", sn);
                    deviceExtraParams.put("fileName", fileName);

                    // 触发全局事件
                    mUniSDKInstance.fireGlobalEventCallback("onRecordFromTc", deviceExtraParams);
                    TnLogUtil.debug("TinCardModule ", "触发全局事件 onRecordFromTc，携带录音回调数据");
                    // 添加日志记录
                    Map<String, Object> tcLogParams = new HashMap<>();
                    tcLogParams.put("event", "tincard_onRecordFromTc");
                    tcLogParams.put("success", "true");
                    tcLogParams.put("message", "TinCard录音回调数据成功传递给JS");
                    tcLogParams.put("params", deviceExtraParams);
                    TnLogManager.getInstance().addLog(tcLogParams);
                }

                // Every reply, whether or not it produced the JS event, is logged with all its
                // fields.
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_recording_callback_data");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard录音回调数据");
                deviceLogParams.put("status", isSuccess);
                deviceLogParams.put("mode", id);
                deviceLogParams.put("sampleRate", type);
                deviceLogParams.put("channel", sw);
                deviceLogParams.put("recordMode", mode);
                deviceLogParams.put("recordTime", nextStartTime);
                deviceLogParams.put("sn", sn);
                deviceLogParams.put("fileName", fileName);
                TnLogManager.getInstance().addLog(deviceLogParams);

            } catch (Exception ignore) {
            }
        }

        @Override
        public void onMicGain(boolean state, int type, int mic1, int mic2) {
            // Forwards the card's gain state, mode and both microphone gains as the onMicGain
            // event, answering setMicGain or queryMicGain requests.
            try {
                TnLogUtil.debug("TinCardModule ", "麦克风增益: " + state + " / " + type + " / " + mic1 + " / " + mic2);
                JSONObject unbindParams = new JSONObject();
                unbindParams.put("status", state);
                unbindParams.put("mode", type);
                unbindParams.put("mic1Gain", mic1);
                unbindParams.put("mic2Gain", mic2);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "麦克增益回调");
                unbindMapParams.put("data", unbindParams);
                mUniSDKInstance.fireGlobalEventCallback("onMicGain", unbindMapParams);

                // 记录麦克风增益日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_onMicGain");
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "麦克增益回调：" + (state + " / " + type + " / " + mic1 + " / " + mic2));
                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onQueryVersion(String software, String hardware) {
            // Stored only for getDeviceInfo; no event is fired.
            TnLogUtil.debug("TinCardModule ", "软件版本: " + software + " /硬件版本： " + hardware);
            softwareVersion = software;
            hardwareVersion = hardware;
        }

        @Override
        public void onSetVolume(int volume) {
            TnLogUtil.debug("TinCardModule ", "音量: " + volume);
        }

        @Override
        public void onSwitch(int type) {
            // recordMode is updated before the debounce check, so a suppressed switch still
            // changes the mode. Each suppressed call also moves lastSwitchTime forward: replies at
            // 0 s, 5 s and 12 s from preparation are all suppressed, because each gap is under 10
            // s.
            try {
                recordMode = type;

                // 防止重复切换录音模式
                if (System.currentTimeMillis() - lastSwitchTime < 10000) {
                    lastSwitchTime = System.currentTimeMillis();
                    return;
                }
                TnLogUtil.debug("TinCardModule ", "切换模式: " + type);

                JSONObject unbindParams = new JSONObject();
                unbindParams.put("mode", type);
                Map<String, Object> unbindMapParams = new HashMap<>();
                unbindMapParams.put("success", true);
                unbindMapParams.put("message", "录音模式切换");
                unbindMapParams.put("data", unbindParams);
                mUniSDKInstance.fireGlobalEventCallback("onModeSwitch", unbindMapParams);

                // 记录录音模式切换日志
                Map<String, Object> unbindLogParams = new HashMap<>();
                unbindLogParams.put("event", "tincard_switch_mode_success");
                unbindLogParams.put("success", "true");
                unbindLogParams.put("message", "TinCard硬件切换录音模式：" + recordMode);

                TnLogManager.getInstance().addLog(unbindLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCall(int type, String phoneNumber) {
            TnLogUtil.debug("TinCardModule ", "通话状态: " + type + " " + phoneNumber);
        }

        @Override
        public void onDeviceStorage(long free, long total) {
            // The cached values are updated on every reply, including zero values, but the
            // onDeviceExtra event needs both to be positive.
            try {
                TnLogUtil.debug("TinCardModule ", "存储空间: " + free + " " + total);
                freeStorage = free;
                totalStorage = total;
                if (freeStorage > 0 && totalStorage > 0) {
                    JSONObject deviceExtraParams = new JSONObject();
                    deviceExtraParams.put("freeStorage", freeStorage);
                    deviceExtraParams.put("totalStorage", totalStorage);
                    Map<String, Object> globalDeviceExtraParams = new HashMap<>();
                    globalDeviceExtraParams.put("success", true);
                    globalDeviceExtraParams.put("message", "设备扩展全局数据");
                    globalDeviceExtraParams.put("data", deviceExtraParams);
                    // 触发全局事件
                    mUniSDKInstance.fireGlobalEventCallback("onDeviceExtra", globalDeviceExtraParams);
                }

                // 记录存储空间日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_device_storage");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard存储空间数据：" + freeStorage + " " + totalStorage);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onAuthSN(String authSN, String macAddr, String softMacAddr, String factorySN) {
            // Stores the identifiers for getDeviceInfo only; no event is fired.
            TnLogUtil.debug("TinCardModule ", "认证码: " + authSN + " " + macAddr + " " + softMacAddr + " " + factorySN);

            mAuthSN = authSN;
            mBleMac = macAddr;
            mWifiMac = softMacAddr;
            mLabelSN = factorySN;
        }

        @Override
        public void onBleName(boolean status, String name) {
            TnLogUtil.debug("TinCardModule ", "Ble名称: " + status + " " + name);
            // The cached name is replaced even when status reports a failed rename. If building
            // the event throws, the error goes to the long-lived JS handler when one is
            // registered.
            mBleName = name;

            try {
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("bleName", name);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "设备名称设置");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onBleName", mapParams);

                // 记录设备名称设置日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_set_blename_success");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard设备名称设置：" + name);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ex) {
                if (jsCallbackHandler != null) {
                    handleMethodException("设置设备名称", ex, jsCallbackHandler);
                }
            }
        }

        @Override
        public void onOffTime(boolean status, int time) {
            TnLogUtil.debug("TinCardModule ", "待机时间: " + status + " " + time);
            // The card's value replaces the local one even when status is false.
            offTime = time;
            try {
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("offTime", time);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "待机时长设置");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onOffTime", mapParams);

                // 记录待机时长设置日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_set_offtime_success");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard待机时长设置：" + time);
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onReadDeviceInfo(String softMacAddr, String macAddr, String label, String authSN, String bleName, String port, String version) {
            TnLogUtil.debug("TinCardModule ", "设备信息: " + softMacAddr + " " + macAddr + " " + label + " " + authSN + " " + bleName + " " + port + " " + version);
        }

        @Override
        public void onDeviceRecord(int opt, int channel, int duration) {
            // Command initiated on the card itself; the opt and channel values are sent to JS as
            // status and mode, and duration is only logged.
            try {
                TnLogUtil.debug("TinCardModule ", "设备录音指令: " + opt + " " + channel + " " + duration);
                JSONObject params = new JSONObject();
                params.put("status", opt);
                params.put("mode", channel);

                Map<String, Object> mapParams = new HashMap<>();
                mapParams.put("success", true);
                mapParams.put("message", "硬件指令");
                mapParams.put("data", params);

                mUniSDKInstance.fireGlobalEventCallback("onDeviceRecord", mapParams);

                // 记录重要的硬件指令日志
                Map<String, Object> deviceLogParams = new HashMap<>();
                deviceLogParams.put("event", "tincard_on_device_record");
                deviceLogParams.put("success", "true");
                deviceLogParams.put("message", "TinCard硬件指令回调：onDeviceRecord");
                TnLogManager.getInstance().addLog(deviceLogParams);
            } catch (Exception ignore) {
            }
        }

        @Override
        public void onCommandFailed(String error) {

        }
    };
    private long mLastDownloadedSize = 0; //上次检查的下载进度(字节)
    private long mLastSpeedCheckTime = 0; //上次检查速度的时间

    /**
     * Receives file lists and download traffic. Packets go to onFileStream, completion to
     * onFinished, which chains the next queued file, and failures to onException, which skips to
     * the next file.
     */
    private final PelbeDexBleFilesCallback mFilesCallback = new PelbeDexBleFilesCallback() {
        @Override
        public void onFilesList(List<PelbeDexFile> fileList) {
            // A null or empty list still fires onFilesList, without a data field, so JS always
            // gets an answer to getFileList unless an exception occurs.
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

        // Packets of one file arrive with index counting from 1 up to count. The first packet
        // opens the output files, every packet is written, and the packet where count equals index
        // closes them.
        @Override
        public void onFileStream(boolean isWifi, int sn, int count, int index, byte[] stream) {
            try {
                // A stream left open by an interrupted file is closed before a new file starts.
                // mCurrentFileData and the speed baseline are reset only when such a stream
                // existed.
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
                    // The head of mDeleteFileList defines the incoming file. When the list is
                    // empty no output is opened, and with no current entry the write check below
                    // drops the packets.
                    if (mDeleteFileList != null && !mDeleteFileList.isEmpty()) {
                        mCurrentFileData = mDeleteFileList.get(0);
                        mCurrentFileData.bleOrWifi = isWifi;
                        mCurrentFileData.downloadedSize = 0; //每次从0开始计算下载大小
                        mCurrentFileData.beginTime = System.currentTimeMillis();
                        // The name is built from startTime and name. A name that does not contain
                        // .raw is replaced: 12_rec.raw stays, 12_rec.opus becomes the current
                        // milliseconds followed by _default_tincard.raw.
                        String fileName = mCurrentFileData.startTime+"_"+mCurrentFileData.name;
                        if (!TextUtils.isEmpty(fileName) && !fileName.contains(".raw")) {
                            fileName = System.currentTimeMillis() + "_default_tincard.raw";
                        }
                        // Both the raw and the OGG file live in the app's external download
                        // directory; getDownloadFilePath throws when that directory is
                        // unavailable, which the outer catch turns into a dropped stream.
                        String originalFileName = getDownloadFilePath(fileName);
                        // 输出OGG文件路径：.raw 换成 .ogg
                        String oggFilePath = originalFileName.replace(".raw", ".ogg");
                        // 如果文件已存在，先删除
                        if (FileUtils.isFileExists(originalFileName)) {
                            FileUtils.delete(originalFileName);
                        }
                        // 设置下载文件路径为OGG文件路径
                        mCurrentFileData.filePath = oggFilePath;
                        // 以追加方式打开文件流：原始Opus流写入.raw文件，OGG由编码器写入.ogg文件
                        mDownloadFileStream = new FileOutputStream(originalFileName, true);

                        // 创建连续流式编码器，未指定帧长时默认80
                        int frameBytes = ONE_FRAME_OPUS_STEREO_LEN;
                        if (mCurrentFileData.frameSize > 0) {
                            frameBytes = mCurrentFileData.frameSize;
                        }
                        // The channel count follows the frame length. A 40-byte frame means 1
                        // channel, and every other frame length, the default 80 included, means 2
                        // channels.
                        int channelCount = (frameBytes == ONE_FRAME_OPUS_MONO_LEN) ? 1 : 2;

                        // A writer that fails to start is dropped and the raw file is still
                        // written; oggFilePath then stays unset for this entry.
                        mOggWriter = new TNOggOpusStreamWriter();
                        if (mOggWriter.start(oggFilePath, SAMPLE_RATE, channelCount, frameBytes)) {
                            mCurrentFileData.oggFilePath = oggFilePath;
                            TnLogUtil.debug("TinCardModule ", "OGG写入已启动: " + oggFilePath);
                        } else {
                            mOggWriter = null;
                            TnLogUtil.e("TinCardModule ", "OGG写入启动失败: " + oggFilePath);
                        }
                    }
                }

                // The speed check runs before this packet's size is added, so each report reflects
                // bytes received up to the previous packet.
                if (mDownloadFileStream != null && mCurrentFileData != null) {
                    getDownloadFileSpeed();
                    //Opus数据写入文件流
                    mDownloadFileStream.write(stream, 0, stream.length);
                    //同时实时写入OGG编码器
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.appendOpusData(stream);
                    }
                    // The last packet marks the entry downloaded, stamps finishTime and closes
                    // both outputs. onFinished then handles caching and the next file.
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
                // After any failure the stream reference is dropped, so later packets of the same
                // file are skipped until a new first packet arrives.
                mDownloadFileStream = null;
            }
        }

        @Override
        public void onWifiStatus(PelbeDexBleFilesCallback.WifiStatus status) {
            // Matches on the enum's ordinal, so the case numbers depend on the SDK's declaration
            // order. Every status fires onWifiStatus and writes a log entry; only CONNECTED starts
            // work.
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
                        // Wi-Fi transfers start only here, after the card reports CONNECTED. The
                        // head of the queue becomes the current file and the final true requests a
                        // Wi-Fi transfer.
                        if (bleManager != null && currentDevice != null) {
                            mDeleteFileList = new ArrayList<TinCardFileData>();
                            mDeleteFileList = mDownloadFileList.subList(0, 1);
                            TnLogUtil.debug("TinCardModule ", "CONNECTED 开始下载文件: " + GsonUtils.toJson(mDeleteFileList));
                            List<PelbeDexDownloadFile> downloadFileList = getDownloadFiles(mDeleteFileList);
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
                    // The START_DOWNLOAD event is fired only when a device was available; without
                    // one, CONNECTED is reported but nothing starts.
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
                // Runs once per finished file. The first entry of files supplies the serial
                // number; the paths come from the current queue head. An empty files list throws
                // and the whole callback is silently skipped.
                Map<String, Object> map2 = new HashMap<String, Object>();
                map2.put("success", true);
                map2.put("status", "downloadOne");
                map2.put("message", "文件下载完成");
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
                // mismatch can be spotted. The local size is measured on the OGG path.
                long tincardFileSize = files.get(0).size;
                // When no current entry or file exists, the logged local size stays 0.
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
                // Both caches are written before removeAll, since they read the entry through
                // mDeleteFileList. The download cache is what later lets
                // getDownloadedToDeviceFiles keep the file and lets opusToPcm and pcmToMp3 find
                // its metadata.
                if (mDownloadFileList != null && !mDownloadFileList.isEmpty() &&
                        mDeleteFileList != null && !mDeleteFileList.isEmpty()) {
                    //下载完成的文件从待下载列表中删除
                    cacheDeleteFileData();
                    cacheDownloadFileData();
                    if (!isWifiDownload) {
                        // Over Wi-Fi the entry is kept until the next file's first packet replaces
                        // it; over BLE it is cleared right away.
                        mCurrentFileData = null; //蓝牙下载时置空
                    }
                    mDownloadFileList.removeAll(mDeleteFileList);
                    mDeleteFileList = new ArrayList<TinCardFileData>();
                }
                // Chains the next file with the same transport and delete flag as the previous
                // one.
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
                    // All done. The order by delay is: stop the transfer now, switch Wi-Fi off
                    // with the true flag after 400 ms, switch it off with the false flag and fire
                    // onDownLoadFinished after 500 ms, and a task after 1000 ms that does nothing.
                    // The Wi-Fi calls are made for BLE downloads too.
                    if (mDownloadFileStream != null) {
                        mDownloadFileStream.close();
                    }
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
            // Each delete result refreshes the storage figures, so onDeviceStorage follows. The
            // key sn_fileName matches the format cacheDeleteFileData writes, so the deleted file
            // drops out of the pending-delete map whether or not the delete succeeded.
            try {
                //删除设备文件的回调
                if (bleManager != null && currentDevice != null) {
                    bleManager.queryDeviceStorage(currentDevice);
                }
                TnLogUtil.debug("TinCardModule ", "onDeleteFile, delete file(sn = " + sn + ", fileName = " + fileName + ") " + (isSuccess ? "success" : "fail"));
                String deleteFileListJson = SPUtils.getInstance().getString("tinCardDeleteFileList");
                if (!TextUtils.isEmpty(deleteFileListJson)) {
                    Map<String, TinCardFileData> deleteFileMap = GsonUtils.fromJson(deleteFileListJson, new TypeToken<Map<String, TinCardFileData>>() {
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
            // A failed file list only logs and returns. Every other type, including types not
            // listed, ends with jumpToNextFile; the third argument of handleExceptionEvent
            // attaches the current file entry for the three timeout types only.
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
    /**
     * Throttle timestamps for conversion progress, shared by all calls. Each is set on the first
     * call and then advanced whenever a progress report is sent, so reports are at least 1 s apart
     * across conversions.
     */
    private long mLastToPcmTime = 0L;
    private long mLastToMp3Time = 0L;

    /**
     * 注册手机蓝牙状态监听器
     */
    private void registerBluetoothStateListener() {
        // Registering again first removes the existing receiver, so repeated initTinCard calls
        // leave one receiver.
        try {
            if (bluetoothStateReceiver != null) {
                unregisterBluetoothStateListener();
            }

            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only adapter state changes are handled; the state extra defaults to ERROR,
                    // which falls into the unknown branch below.
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                        handleBluetoothStateChange(state);
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mUniSDKInstance.getContext().registerReceiver(bluetoothStateReceiver, intentFilter);
            TnLogUtil.debug("TinCardModule ", "蓝牙状态监听已注册");
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "注册蓝牙状态监听失败: " + e.getMessage());
        }
    }

    /**
     * 反注册手机蓝牙状态监听器
     */
    private void unregisterBluetoothStateListener() {
        try {
            if (bluetoothStateReceiver != null) {
                mUniSDKInstance.getContext().unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
                TnLogUtil.debug("TinCardModule ", "蓝牙状态监听已反注册");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "反注册蓝牙状态监听失败: " + e.getMessage());
        }
    }

    /**
     * 处理手机蓝牙状态变化
     * @param bluetoothState 蓝牙状态值
     */
    private void handleBluetoothStateChange(int bluetoothState) {
        try {
            // Off and on are only logged. While the adapter is turning off, a connected device is
            // disconnected, which leads to onDisConnected and its recording cleanup.
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_OFF:
                    // 埋点：记录手机蓝牙关闭事件
                    Map<String, String> bluetoothOff = new HashMap<>();
                    bluetoothOff.put("event", "tincard_mobile_ble_off");
                    bluetoothOff.put("success", "true");
                    bluetoothOff.put("message", "手机蓝牙关闭");
                    TnLogManager.getInstance().addLog(bluetoothOff);

                    TnLogUtil.debug("TinCardModule ", "手机蓝牙已关闭");
                    break;

                case BluetoothAdapter.STATE_ON:
                    // 埋点：记录手机蓝牙开启事件
                    Map<String, String> bluetoothOn = new HashMap<>();
                    bluetoothOn.put("event", "tincard_mobile_ble_on");
                    bluetoothOn.put("success", "true");
                    bluetoothOn.put("message", "手机蓝牙开启");
                    TnLogManager.getInstance().addLog(bluetoothOn);

                    TnLogUtil.debug("TinCardModule ", "手机蓝牙已开启");
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    TnLogUtil.debug("TinCardModule ", "手机蓝牙正在关闭");
                    // 如果有连接的设备，主动断开连接
                    if (bleManager != null && currentDevice != null) {
                        bleManager.disconnect(currentDevice);
                    }
                    break;

                default:
                    TnLogUtil.debug("TinCardModule ", "手机蓝牙状态未知: " + bluetoothState);
                    break;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "处理蓝牙状态变化异常: " + e.getMessage());
        }
    }

    /**
     * 检查连接并发送回调
     */
    private boolean checkConnectionAndCallback(String action, UniJSCallback callback) {
        // Three outcomes: manager and device present and connected returns true silently; present
        // but disconnected sends a failure callback and returns false; either missing sends a
        // different failure and returns false. An exception during the check returns true.
        try {
            if (bleManager != null && currentDevice != null) {
                if (!bleManager.isConnected(currentDevice)) {
                    sendStandardCallback(action, false, "设备连接已断开", null, callback);

                    Map<String, String> disconnectParams = new HashMap<>();
                    disconnectParams.put("event", "tincard_disconnect");
                    disconnectParams.put("success", "false");
                    disconnectParams.put("message", "设备连接已断开");
                    TnLogManager.getInstance().addLog(disconnectParams);
                    return false;
                }
                return true;
            }
            sendStandardCallback(action, false, "设备未连接或蓝牙管理器未初始化", null, callback);

            Map<String, String> checkConnectFalse = new HashMap<>();
            checkConnectFalse.put("event", "tincard_check_connect_false");
            checkConnectFalse.put("success", "false");
            checkConnectFalse.put("message", "设备未连接或蓝牙管理器未初始化");
            TnLogManager.getInstance().addLog(checkConnectFalse);
            return false;
        } catch (Exception e) {
        }
        // 检查过程中出现异常时按已连接处理
        return true;
    }

    /**
     * Closes the MP3 encoder, stops the keep-alive service and ends noise cancellation when a
     * recording ends without the device confirming a stop.
     */
    private void releaseRecordingResources() {
        // Used on disconnect and heartbeat timeout. The noise-cancellation run is ended only in
        // mode 0, mirroring processBegin in startRecord.
        closeMp3StreamEncoder();
        stopKeepAliveService(null, null);
        if (recordMode == 0) {
            NoiseCancellation.processEnd();
        }
    }

    /**
     * 清理录音状态
     */
    private void cleanupRecordingState() {
        // Local flags only. isRecording is cleared before the timer, so clearRecordAliveTimer's
        // cleanup log depends on heartbeatCount alone.
        isRecording = false;
        isPaused = false;
        clearRecordAliveTimer();
    }

    /**
     * 处理方法异常
     */
    private void handleMethodException(String action, Exception e, UniJSCallback callback) {
        // A null exception is reported as unknown, which getDownloadedToDeviceFiles relies on when
        // it passes null. A null callback leaves only the debug log.
        try {
            String errorMsg = action + "异常: " + (e != null ? e.getMessage() : "unknown");
            TnLogUtil.eDebug("TinCardModule ", errorMsg);
            sendStandardCallback(action, false, errorMsg, null, callback);
        } catch (Exception ex) {
            TnLogUtil.eDebug("TinCardModule ", "发送异常回调失败: " + ex.getMessage());
        }
    }

    /**
     * 发送日志到JS（如果有回调）
     */
    private void sendLogIfAvailable(String message, String tag, boolean isError) {
        if (jsCallbackHandler != null) {
            sendLogToJS(message, tag, isError, jsCallbackHandler);
        }
    }

    /**
     * 发送标准格式回调
     */
    private void sendStandardCallback(String action, boolean success, String message, Object data, UniJSCallback callback) {
        // Builds the common reply shape: success, action, message (empty for null), timestamp and
        // optional data. invokeAndKeepAlive keeps the JS callback usable, so one callback can
        // receive several replies.
        if (callback != null) {
            try {
                JSONObject callbackData = new JSONObject();
                callbackData.put("success", success);
                callbackData.put("action", action);
                callbackData.put("message", message != null ? message : "");
                callbackData.put("timestamp", System.currentTimeMillis());

                if (data != null) {
                    callbackData.put("data", data);
                }

                callback.invokeAndKeepAlive(callbackData);
            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "标准回调发送失败: " + e.getMessage());
            }
        }
    }

    /**
     * 发送权限相关回调
     */
    private void sendPermissionCallback(String action, boolean granted, String message, UniJSCallback callback) {
        // Reports the result twice: status as the string true or false and hasPermission as a
        // boolean.
        if (callback != null) {
            try {
                JSONObject callbackData = new JSONObject();
                callbackData.put("status", granted ? "true" : "false"); // 权限请求状态：true=通过，false=拒绝
                callbackData.put("action", action);
                callbackData.put("hasPermission", granted);
                callbackData.put("message", message);
                callbackData.put("timestamp", System.currentTimeMillis());
                callback.invokeAndKeepAlive(callbackData);
            } catch (Exception e) {
                TnLogUtil.eDebug("TinCardModule ", "权限回调发送失败: " + e.getMessage());
            }
        }
    }

    /**
     * 发送日志到前端JS
     * @param message 日志消息
     * @param tag 日志标签
     * @param isError 是否为错误级别
     * @param callback JS回调
     */
    public void sendLogToJS(String message, String tag, boolean isError, UniJSCallback callback) {
        // Log messages travel on a JS callback with action onLog. A null tag becomes TinCard, and
        // non-error messages carry the text again under info.
        if (callback != null) {
            try {
                JSONObject logData = new JSONObject();
                logData.put("action", "onLog");
                logData.put("tag", tag != null ? tag : "TinCard");
                logData.put("message", message != null ? message : "");
                logData.put("isError", isError);

                // 如果不是错误，还可以带info字段
                if (!isError) {
                    logData.put("info", message != null ? message : "");
                }

                callback.invokeAndKeepAlive(logData);
            } catch (Exception e) {
                // 如果发送日志失败，至少打印到native日志
                TnLogUtil.eDebug("TinCardModule ", "发送日志到JS失败: " + e.getMessage());
            }
        }
    }

    /**
     * 初始化插件
     * @param options JS参数配置
     * @param callback JS回调接口
     */
    @UniJSMethod(uiThread = true)
    public void initTinCard(JSONObject options, UniJSCallback callback) {
        TnLogUtil.debug("TinCardModule ", "初始化");
        // Must run before any device method, since it sets bleManager. The decrypted value is the
        // code handed to the SDK init; it reaches the log only in the form produced by maskAppKey.
        try {
            bleManager = PelbeDexBleManager.getInstance();
            String code = AESUtil.decrypt("BYIhOoEDyyDxLLwTMa7CITIilxb0fghtvwaPRHboEW4HpvyU2yTIdkzs62iI6yae");
            bleManager.init(Utils.getApp(), code);

            // 记录厂商码（脱敏处理）
            Map<String, String> manufacturerCodeParams = new HashMap<>();
            manufacturerCodeParams.put("event", "tingcard_set_manufacturer_code");
            manufacturerCodeParams.put("success", "true");
            manufacturerCodeParams.put("message", "初始化时设置厂商码");
            manufacturerCodeParams.put("manufacturerCode", maskAppKey(code));
            TnLogManager.getInstance().addLog(manufacturerCodeParams);

            // 注册手机蓝牙状态监听
            registerBluetoothStateListener();

            // 发送初始化成功回调
            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("status", "true");
                result.put("message", "初始化成功");
                callback.invokeAndKeepAlive(result);
            }

            // 埋点：记录初始化事件
            Map<String, String> initParams = new HashMap<>();
            initParams.put("event", "tincard_init");
            initParams.put("success", "true");
            initParams.put("message", "TinCard插件初始化");
            TnLogManager.getInstance().addLog(initParams);

        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "初始化TinCard失败: " + e.getMessage());
            handleMethodException("初始化TinCard插件", e, callback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void isBlueEnable(UniJSCallback callback) {
        // No callback is sent while bleManager is null, so a call before initTinCard gets no
        // answer.
        try {
            if (bleManager != null) {
                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("status", bleManager.isBlueEnable());
                    result.put("message", "蓝牙是否打开");
                    callback.invokeAndKeepAlive(result);
                }

                // 埋点：记录手机蓝牙状态检查
                Map<String, String> blueStatusParams = new HashMap<>();
                blueStatusParams.put("event", "tincard_blue_status");
                blueStatusParams.put("success", "true");
                blueStatusParams.put("message", "检查手机蓝牙打开状态：" + bleManager.isBlueEnable());
                TnLogManager.getInstance().addLog(blueStatusParams);
                TnLogUtil.debug("TinCardModule ", "isBlueEnable:" + bleManager.isBlueEnable());

            }
        } catch (Exception e) {
        }
    }

    /**
     * 请求蓝牙与位置权限，已全部授予时直接回调
     * Android 13+ 同时请求NearbyWifi权限
     */
    @UniJSMethod(uiThread = false)
    public void requestPermissionsOnly(UniJSCallback callback) {
        TnLogUtil.debug("TinCardModule ", "只请求权限");
        // Below Android 12 the Bluetooth group counts as granted without checks; from 12 it needs
        // scan and connect, and from 13 also nearby Wi-Fi devices. Location fine and coarse are
        // needed on every version; only when both groups pass is the request skipped.
        try {
            Context context = mUniSDKInstance.getContext();
            boolean bluetoothBlePermissionsGranted = false;
            boolean locationPermissionsGranted = false;

            // 检查蓝牙相关权限
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED))
            ) {
                bluetoothBlePermissionsGranted = true;
                TnLogUtil.debug("TinCardModule ", "蓝牙权限已授权");
            }

            // 检查位置权限
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationPermissionsGranted = true;
                TnLogUtil.debug("TinCardModule ", "位置权限已授权");
            }

            // 判断是否所有权限都已授予
            if (bluetoothBlePermissionsGranted && locationPermissionsGranted) {
                TnLogUtil.debug("TinCardModule ", "所有权限已授予");
                sendPermissionCallback("requestPermissionsOnly", true, "所有权限已授予", callback);
                return;
            }

            // 请求所有权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 all five permissions are requested together; onGranted fires
                // only when every one of them is granted.
                PermissionUtils.permission(
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT,
                                Manifest.permission.NEARBY_WIFI_DEVICES,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                TnLogUtil.debug("TinCardModule ", "所有被请求的权限已授予");
                                sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", callback);
                            }

                            @Override
                            public void onDenied() {
                                TnLogUtil.debug("TinCardModule ", "权限被拒绝");
                                sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", callback);
                            }
                        })
                        .request();
            } else {
                // On Android 12 the Bluetooth pair plus location is requested; below 12 only the
                // two location permissions.
                PermissionUtils.permission(
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        ? new String[]{
                                                Manifest.permission.BLUETOOTH_SCAN,
                                                Manifest.permission.BLUETOOTH_CONNECT,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION}
                                        : new String[]{
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                                Manifest.permission.ACCESS_COARSE_LOCATION}
                        )
                        .callback(new PermissionUtils.SimpleCallback() {
                            @Override
                            public void onGranted() {
                                TnLogUtil.debug("TinCardModule ", "所有被请求的权限已授予");
                                sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", callback);
                            }

                            @Override
                            public void onDenied() {
                                TnLogUtil.debug("TinCardModule ", "权限被拒绝");
                                sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", callback);
                            }
                        })
                        .request();
            }

        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "请求权限异常: " + e.getMessage());
            handleMethodException("请求权限", e, callback);
        }
    }

    /**
     * 开始扫描TinCard设备
     */
    @UniJSMethod(uiThread = true)
    public void startScan(JSONObject jsonObject, UniJSCallback callback) {
        // A fresh list on every call drops devices from earlier scans. The string argument is
        // passed to the SDK scan, and results reach JS only through onScanning events; the
        // callback is used only on exceptions.
        try {
            TnLogUtil.debug("TinCardModule ", "开始扫描设备");
            easyBleDevices = new ArrayList<>();
            if (bleManager != null) {
                bleManager.scan("TnCard", scanCallback);
            }

            // 埋点：记录开始扫描事件
            Map<String, String> startScanParams = new HashMap<>();
            startScanParams.put("event", "tincard_start_scan_success");
            startScanParams.put("success", "true");
            startScanParams.put("message", "开始扫描附近TinCard设备");
            TnLogManager.getInstance().addLog(startScanParams);

        } catch (Exception e) {
            handleMethodException("开始扫描设备", e, callback);
        }
    }

    /**
     * 结束扫描设备
     */
    @UniJSMethod(uiThread = true)
    public void stopScan(JSONObject jsonObject, UniJSCallback callback) {

        try {
            TnLogUtil.debug("TinCardModule ", "结束扫描设备");
            // The callback and log are sent only when bleManager exists; otherwise the call is
            // silent.
            if (bleManager != null) {
                bleManager.stopScan();

                sendStandardCallback("stopScan", true, "停止扫描", null, callback);
                // 埋点：记录停止扫描事件
                Map<String, String> stopScanParams = new HashMap<>();
                stopScanParams.put("event", "tincard_stop_scan_success");
                stopScanParams.put("success", "true");
                stopScanParams.put("message", "停止扫描附近TinCard设备");
                TnLogManager.getInstance().addLog(stopScanParams);
            }
        } catch (Exception e) {
            handleMethodException("结束扫描设备", e, callback);
        }
    }


  @UniJSMethod(uiThread = true)
    public void setOffTime(JSONObject options, UniJSCallback callback) {
        // The local value changes even without a device, so getDeviceInfo reports it. No callback
        // is sent on success; the card's reply arrives through onOffTime.
        try {
            TnLogUtil.debug("TinCardModule ", "设置闲时待机时长" + GsonUtils.toJson(options));
                    if (options != null && options.containsKey("offTime")) {
                        offTime = options.getInteger("offTime");
                    }
                    if (bleManager != null && currentDevice != null) {
                        bleManager.setOffTime(currentDevice, offTime);
                    }
        } catch (Exception e) {
            handleMethodException("设置闲时待机时长", e, callback);
        }
    }    //取消下载
    //获取已下载到手机的音频文件
    @UniJSMethod(uiThread = true)
    public void getDownloadedToDeviceFiles(UniJSCallback callback) {
        // Returns the completed downloads, newest first, and deletes from the download directory
        // every file whose absolute path is not a cached filePath. Because the cache stores the
        // OGG path, the raw files written beside them are deleted here.
        try {
            TnLogUtil.debug("TinCardModule ","开始获取已下载文件列表");
            
            // 获取下载文件夹路径
            String downloadFileDir = mUniSDKInstance.getContext().getExternalFilesDir("download").getAbsolutePath();
            File downloadDir = new File(downloadFileDir);
            
            if (!downloadDir.exists()) {
                TnLogUtil.debug("TinCardModule ","下载目录不存在，尝试创建: " + downloadFileDir);
                if (!downloadDir.mkdirs()) {
                    // The null exception makes the reply message end with unknown.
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
            String downloadedFileListJson = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(downloadedFileListJson)) {
                Map<String, TinCardFileData> downloadedFileMap = GsonUtils.fromJson(downloadedFileListJson, 
                    new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (downloadedFileMap != null) {
                    for (TinCardFileData fileData : downloadedFileMap.values()) {
                        if (fileData != null && !TextUtils.isEmpty(fileData.filePath)) {
                            completedFilePaths.add(fileData.filePath);
                        }
                    }
                }
            }
            
            // 获取所有文件，按最后编辑时间降序排序
            List<String> fileList = new ArrayList<>();
            List<String> invalidFiles = new ArrayList<>(); // 记录已删除的未完整文件
            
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
        // Requires a prior scan, since the device object is taken from easyBleDevices. With an
        // empty list nothing happens and no callback is sent; with no matching MAC the log entry
        // is still written but no connection starts.
        try {
            TnLogUtil.debug("TinCardModule ","连接设备"+GsonUtils.toJson(params));
            String macStr="";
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
            if (easyBleDevices != null && !easyBleDevices.isEmpty()) {
                PelbeDexBleDevice device=null;
                for (PelbeDexBleDevice dev : easyBleDevices) {
                    if (TextUtils.equals(macStr,dev.getMac())) {
                        device=dev;
                        break;
                    }
                }
                if(device!=null){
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
            // The callback only confirms that the command was sent; the disconnect itself arrives
            // through onDisConnected.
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
            // Always requests binding with force true; the result arrives in onBound and no
            // callback is sent.
            if (bleManager != null && currentDevice != null) {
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
            // The connection check answers the callback itself on failure, so returning here needs
            // no further reply.
            if (!checkConnectionAndCallback("unboundDevice", callback)) return;
            
            TnLogUtil.debug("TinCardModule ","开始解绑设备");
            boolean cleanPara = true;
            boolean formatFlash = true;
            // Both flags default to true; a key that params leaves out keeps its default.
            if (params != null) {
                Boolean cleanParaArg = params.getBoolean("cleanPara");
                Boolean formatFlashArg = params.getBoolean("formatFlash");
                if (cleanParaArg != null) {
                    cleanPara = cleanParaArg;
                }
                if (formatFlashArg != null) {
                    formatFlash = formatFlashArg;
                }
            }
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
            // Only the flag changes; the card keeps recording and processPCMBuffer drops audio
            // until resumeRecord.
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
            // A failed resume also clears the recording state and heartbeat timer, since the
            // recording cannot continue without the device.
            if (!checkConnectionAndCallback("recordResume", callback)) {
                sendLogIfAvailable("恢复录音失败：设备连接已断开，需要重新连接设备", "RecordResume", true);
                cleanupRecordingState();
                return;
            }
            
            Map<String,String>logMap=new HashMap<>();
            logMap.put("event","tincard_resume_record");
            logMap.put("success","true");
            logMap.put("message","软件恢复录音");
            TnLogManager.getInstance().addLog(logMap);
            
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
            // The name is sent as given, empty when missing; the reply arrives in onBleName.
            String bleName="";
            if (params != null && params.containsKey("bleName")) {
                bleName = params.getString("bleName");
            }
            TnLogUtil.debug("TinCardModule ","传入的Ble名称: " + bleName);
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
            // Every value comes from fields cached by earlier card replies, so a value not yet
            // reported is null or 0.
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
            // The list is delivered later through onFilesList; no callback is sent here.
            if (bleManager != null && currentDevice != null) {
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
        // A missing isDelete or useWifi key unboxes null and throws, ending in
        // handleMethodException. An empty list is answered directly.
        if(params!=null) {
            try {
                String fileList=params.getString("downloadFileList");
                autoDeleteFile =params.getBoolean("isDelete");//是否删除设备文件
                isWifiDownload=params.getBoolean("useWifi");//是否wifi下载，否则ble
                mCancelDownloadFile=false;
                TnLogUtil.debug("TinCardModule ", "开始下载文件: "+ isWifiDownload+" / "+GsonUtils.toJson(params));
                List<TinCardFileData> downLoadList=GsonUtils.fromJson(fileList,new TypeToken<List<TinCardFileData>>(){}.getType());
                if(null==downLoadList || downLoadList.isEmpty()){
                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", "文件下载列表数据为空");
                    callback.invokeAndKeepAlive(result);
                    return;
                }
                // Any previous queue is emptied and replaced, so a new download request discards
                // files not yet fetched.
                if(mDownloadFileList!=null) mDownloadFileList.clear();
                mDownloadFileList=downLoadList;
                if(isWifiDownload){
                    //wifi传输文件
                    WifiManager wifiManager = mUniSDKInstance.getContext().getSystemService(WifiManager.class);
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
                    // BLE transfers take the head of the queue and request it after 200 ms on the
                    // main looper; onFinished chains the rest.
                    mDeleteFileList=mDownloadFileList.subList(0,1);//ble每次只下载第一个文件
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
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



    @UniJSMethod(uiThread = true)
    public void  cancelDownloadFile(UniJSCallback callback) {
        try{
            // Cancels with the cancel log entry enabled; jumpToNextFile uses the overload without
            // it.
            cancelDownloadFile(callback, true);
        } catch (Exception e) {
            handleMethodException("取消下载文件", e, callback);
        }
    }

    public void cancelDownloadFile(UniJSCallback callback, boolean sendLog) {
        try{
            // The queue is emptied first so a late onFinished finds nothing to chain. The speed
            // baseline is set to now so the next transfer starts a fresh measurement.
            mCancelDownloadFile = true;
            mDownloadFileList = new ArrayList<>();
            mLastSpeedCheckTime = System.currentTimeMillis();
            if(mDownloadFileStream != null){
                TnLogUtil.debug("TinCardModule ", "关闭文件流");
                mDownloadFileStream.close();
            }
            // A running OGG writer is finished and its partial file deleted; the raw stream is
            // closed above but its file is left.
            if (mOggWriter != null && mOggWriter.isStarted()) {
                mOggWriter.finish();
                mOggWriter = null;
                if(mCurrentFileData != null && mCurrentFileData.oggFilePath != null){
                    FileUtils.delete(mCurrentFileData.oggFilePath);
                }
            }
            if (bleManager != null && currentDevice != null) {
                TnLogUtil.debug("TinCardModule ", "停止下载文件");
                bleManager.stopDownloadFiles(currentDevice);
            }
            if(isWifiDownload){
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    // The inspection field and the pre and post calls around run come from a
                    // runnable instrumentation library; the task body only switches the card's
                    // Wi-Fi off after 500 ms.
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
            // The current entry's path is the OGG path, so handleDeleteFile removes the partial
            // output again if it still exists; passing null means no JS reply.
            if(mCurrentFileData != null){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("path", mCurrentFileData.filePath);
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
     * Drops the failed file from the queue and requests the next one; with none left it takes the
     * cancel path, without the cancel log and without a callback. Any exception is swallowed.
     */
    public void jumpToNextFile(){
        try{
            // Works on a copy so the queue and its subList view are not changed while the next
            // head is chosen. The running transfer is stopped before the next one is requested.
            List<TinCardFileData> nextFiles = new ArrayList<>(mDownloadFileList);
            nextFiles.removeAll(mDeleteFileList);
            if (nextFiles.isEmpty() || bleManager == null || currentDevice == null) {
                cancelDownloadFile(null, false);
                return;
            }
            bleManager.stopDownloadFiles(currentDevice);
            mDownloadFileList = nextFiles;
            mDeleteFileList = mDownloadFileList.subList(0, 1);
            bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile, isWifiDownload);
        }
        catch (Exception ex){
            return;
        }
    }

    @UniJSMethod(uiThread = true)
    public void deleteFiles(JSONObject params, UniJSCallback callback) {
        // One delete command per listed file. No callback is sent on success; each result arrives
        // through onDeleteFile.
        try {
            if (params != null) {
                String deleteFileList = params.getString("deleteFileList");
                List<TinCardFileData> deleteList = GsonUtils.fromJson(deleteFileList, new TypeToken<List<TinCardFileData>>() {
                }.getType());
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
        String filePath = "", otaVersion = "";
        // The file must exist locally; with no device present nothing happens and no reply is
        // sent.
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
                                    // Progress is sent as a fraction: 45 becomes 0.45.
                                    jsonObject.put("progress", progress * 0.01);
                                    jsonObject.put("message", "升级进度");
                                    callback.invokeAndKeepAlive(jsonObject);
                                }
                                // A log entry is written only when progress is a multiple of 10.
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
                            // The failure reply carries success true; JS distinguishes it by
                            // status onFail and the message.
                            try {
                                TnLogUtil.debug("TinCardModule ", "升级失败：" + e.getDescription());
                                if (callback != null) {
                                    JSONObject jsonObject = new JSONObject();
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
    public void opusToPcm(JSONObject params, UniJSCallback callback, UniJSCallback progressCallback) {
        try{
            // The throttle time is only initialised on the first conversion and is shared with
            // later ones.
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
                // Looks up the cached download by its OGG path and records pcmFile on that entry,
                // which lets pcmToMp3 find the same entry later by PCM path.
                TinCardFileData fileData = getFileDataFromPath(opusFile, pcmFile, true);
                if(fileData != null){
                    scene = fileData.scene;
                    // privacyMode is true when the entry's frameSize is the stereo length or no
                    // entry exists; the decoder is then opened with two channels and 80-byte
                    // reads. Any other frameSize, such as 40, opens one channel with 40-byte
                    // reads.
                    if(fileData.frameSize == ONE_FRAME_OPUS_STEREO_LEN){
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

            byte[] frameBuf = new byte[privacyMode ? ONE_FRAME_OPUS_STEREO_LEN : ONE_FRAME_OPUS_MONO_LEN];

            int finalScene = scene;
            String finalOpusFile = opusFile;
            String finalPcmFile = pcmFile;
            new Thread(() -> {

                BufferedInputStream bufferedInputStream = null;
                BufferedOutputStream bufferedOutputStream = null;
                try {
                    // Noise cancellation runs only for scene 0; processEnd in the finally block
                    // closes the run even on failure.
                    if(finalScene == 0){
                        NoiseCancellation.processBegin();
                    }
                    File inputFile = new File(finalOpusFile);
                    long fileSize = inputFile.length();
                    long totalBytesRead = 0;
                    bufferedInputStream = new BufferedInputStream(Files.newInputStream(Paths.get(finalOpusFile)));
                    bufferedOutputStream = new BufferedOutputStream(Files.newOutputStream(Paths.get(finalPcmFile)));
                    int bytesRead = 0;
                    // Only whole frames are decoded; the loop stops on the first short read, so
                    // a trailing partial frame is dropped and never decoded.
                    while ((bytesRead = bufferedInputStream.read(frameBuf)) == frameBuf.length) {
                        totalBytesRead += bytesRead;
                        byte[] pcm = Opus.decode(frameBuf, FRAME_SIZE);
                        if (finalScene == 0) {
                            // 降噪
                            pcm = NoiseCancellation.processData(pcm);
                        }
                        if (null != pcm) {
                            bufferedOutputStream.write(pcm);
                        }

                        try {
                            if (fileSize > 0) {
                                // Percent of the input read. For an 8000-byte file, 800 bytes read
                                // gives 10; a report goes out only on a multiple of 10 and when
                                // more than 1 s has passed since the last report.
                                int progress = (int) (totalBytesRead * 100 / fileSize);
                                if (progress % 10 == 0 && totalBytesRead > 0) {
                                    long timeDiff = System.currentTimeMillis() - mLastToPcmTime;
                                    if (timeDiff > 1000) {
                                        TnLogUtil.debug("TinCardModule ", "opusToPcm 转换进度: " + progress + "%");
                                        if (progressCallback != null) {
                                            final int finalProgress = progress;
                                            // The progress callback is invoked from the main
                                            // looper rather than the worker thread.
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                try {
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("transProgress", finalProgress);
                                                    progressCallback.invokeAndKeepAlive(jsonObject);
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

                    long pcmFileSize = new File(finalPcmFile).length();
                    // The completion callback is invoked from the worker thread.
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

    
    // UniApp调用：pcm格式转换成mp3格式
    @UniJSMethod(uiThread = true)
    public void pcmToMp3(JSONObject params, UniJSCallback successCallback, UniJSCallback progressCallback) {
        // Output is fixed to one channel. Input channels come from the cached entry found by PCM
        // path: scene 1 means stereo input, anything else or no entry means mono.
        try {
            if (mLastToMp3Time == 0) {
                mLastToMp3Time = System.currentTimeMillis();
            }
            TnLogUtil.debug("TinCardModule ", "开始转换 pcmToMp3: " + params.toString());
            
            // 从参数中获取pcmFile和mp3File路径
            String pcmFilePath = "";
            String mp3FilePath = "";
            
            if (params != null) {
                pcmFilePath = params.getString("pcmFile");
                mp3FilePath = params.getString("mp3File");
            }
            
            // 根据文件数据的scene属性确定输入声道数
            int inputChannels = 1; // 默认单声道
            
            try {

                // 通过文件路径查找对应的文件数据
                TinCardFileData fileData = getFileDataFromPath("",pcmFilePath,false);
                if (null!=fileData){
                    inputChannels = (fileData.scene == 1) ? 2 : 1;
                }

            } catch (Exception e) {
                // 如果获取失败，继续使用默认值
            }
            
            // 输出声道数
            int outputChannels = 1; // 默认输出为单声道
            
            // 验证路径参数
            if (TextUtils.isEmpty(pcmFilePath) || TextUtils.isEmpty(mp3FilePath)) {
                // Paths are validated after the lookup; either missing ends the call with a
                // failure callback.
                sendStandardCallback("pcmToMp3", false, "文件路径异常", null, successCallback);
                return;
            }
            
            // 在新线程中进行转换
            final int finalInputChannels = inputChannels;
            final int finalOutputChannels = outputChannels;
            final String finalPcmFilePath = pcmFilePath; // PCM文件路径
            final String finalMp3FilePath = mp3FilePath; // MP3文件路径
            new Thread(() -> {
                FileInputStream pcmInputStream = null;
                FileOutputStream mp3OutputStream = null;
                AndroidLame lame = null;
                
                try {
                    File pcmFile = new File(finalPcmFilePath);
                    if (!pcmFile.exists()) {
                        notifyConversionError("PCM文件不存在", successCallback);
                        return;
                    }
                    
                    // 创建 LAME 编码器
                    lame = new LameBuilder()
                            .setInSampleRate(SAMPLE_RATE)
                            .setOutChannels(finalOutputChannels)  // 设置输出声道数
                            .setOutBitrate(96)
                            .setOutSampleRate(SAMPLE_RATE)
                            .setQuality(7)
                            .build();

                    pcmInputStream = new FileInputStream(pcmFile);
                    mp3OutputStream = new FileOutputStream(finalMp3FilePath);

                    // 缓冲区大小按输入声道数计算
                    int bytesPerSecond = SAMPLE_RATE * 2 * finalInputChannels; // 16-bit samples * channels
                    int bufferSize = bytesPerSecond / 10; // 约100ms的缓冲区大小
                    
                    byte[] pcmBuffer = new byte[bufferSize];
                    short[] shortBuffer = new short[bufferSize / 2];
                    byte[] mp3Buffer = new byte[bufferSize];

                    int bytesRead;
                    long totalBytesRead = 0;
                    long pcmFileSize = pcmFile.length();

                    TnLogUtil.debug("TinCardModule ", "开始编码 - PCM文件大小: " + pcmFileSize + " 字节, 输入声道: " + finalInputChannels + ", 输出声道: " + finalOutputChannels);
                    
                    // An odd byte count drops its last byte, since samplesRead is half the bytes
                    // rounded down.
                    while ((bytesRead = pcmInputStream.read(pcmBuffer)) > 0) {
                        totalBytesRead += bytesRead;
                        
                        // 转换byte数组到short数组
                        int samplesRead = bytesRead / 2;
                        for (int i = 0; i < samplesRead; i++) {
                            // 小端序转换
                            shortBuffer[i] = (short) ((pcmBuffer[i * 2] & 0xFF) | (pcmBuffer[i * 2 + 1] << 8));
                        }
                        
                        int bytesEncoded = 0;
                        
                        // 根据输入和输出声道数进行正确的编码调用
                        if (finalInputChannels == 2 && finalOutputChannels == 1) {
                            // 双声道转单声道：将左右声道混合为单声道
                            int monoSamplesCount = samplesRead / 2;
                            short[] monoBuffer = new short[monoSamplesCount];
                            for (int i = 0; i < monoSamplesCount; i++) {
                                // 将左右声道混合为单声道
                                short leftSample = shortBuffer[i * 2];
                                short rightSample = shortBuffer[i * 2 + 1];
                                monoBuffer[i] = (short) ((leftSample / 2) + (rightSample / 2));
                            }
                            bytesEncoded = lame.encode(monoBuffer, monoBuffer, monoSamplesCount, mp3Buffer);
                        } else if (finalInputChannels == 2 && finalOutputChannels == 2) {
                            // 双声道转双声道：分离左右声道
                            int channelSamplesCount = samplesRead / 2;
                            short[] leftChannel = new short[channelSamplesCount];
                            short[] rightChannel = new short[channelSamplesCount];
                            
                            for (int i = 0; i < channelSamplesCount; i++) {
                                leftChannel[i] = shortBuffer[i * 2];
                                rightChannel[i] = shortBuffer[i * 2 + 1];
                            }
                            bytesEncoded = lame.encode(leftChannel, rightChannel, channelSamplesCount, mp3Buffer);
                        } else if (finalInputChannels == 1 && finalOutputChannels == 2) {
                            // 单声道转双声道：复制到左右声道
                            bytesEncoded = lame.encode(shortBuffer, shortBuffer, samplesRead, mp3Buffer);
                        } else {
                            // 单声道转单声道：正常处理
                            bytesEncoded = lame.encode(shortBuffer, shortBuffer, samplesRead, mp3Buffer);
                        }
                        
                        if (bytesEncoded > 0) {
                            mp3OutputStream.write(mp3Buffer, 0, bytesEncoded);
                        }
                        
                        // 更新进度
                        if (pcmFileSize > 0) {
                            // Same throttled reporting as opusToPcm: a multiple of 10 percent and
                            // more than 1 s since the last report.
                            int progress = (int) (totalBytesRead * 100 / pcmFileSize);
                            if (progress % 10 == 0 && totalBytesRead > 0) { // 每10%更新一次
                                try {
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime - mLastToMp3Time > 1000) {
                                        TnLogUtil.debug("TinCardModule ", "pcmToMp3 转换进度: "+progress+"%");
                                        if (progressCallback != null) {
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                try {
                                                    // 回调转换进度
                                                    JSONObject jsonData = new JSONObject();
                                                    jsonData.put("transProgress",progress);
                                                    progressCallback.invokeAndKeepAlive(jsonData);
                                                } catch (Exception e) {
                                                    TnLogUtil.eDebug("TinCardModule ", "发送pcmtomp3转换进度回调异常: " + e.getMessage());
                                                }
                                            });
                                        }
                                        mLastToMp3Time = System.currentTimeMillis();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    
                    // 完成编码 - flush可能会产生额外的数据
                    int flushMp3Buffer = lame.flush(mp3Buffer);
                    if (flushMp3Buffer > 0) {
                        mp3OutputStream.write(mp3Buffer, 0, flushMp3Buffer);
                    }
                    
                    // 确保所有数据都写入磁盘
                    mp3OutputStream.flush();

                    // 转换完成后的日志
                    File mp3File = new File(finalMp3FilePath);
                    long mp3FileSize = mp3File.length();
                    TnLogUtil.debug("TinCardModule ", "pcmToMp3 完成 - MP3文件大小: " + mp3FileSize + " 字节 / "+System.currentTimeMillis());
                    
                    // 发送成功回调
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (successCallback != null) {
                            JSONObject methodResultData  = new JSONObject();
                            methodResultData.put("success",true);
                            methodResultData.put("message","pcm格式转换成mp3格式完成");
                            successCallback.invokeAndKeepAlive(methodResultData);
                        }

                        // 埋点记录
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("event", "tincard_pcmtomp3_success");
                        properties.put("success", "true");
                        properties.put("message", "pcm格式转换成mp3格式完成 (输入:"+finalInputChannels+"ch -> 输出:"+finalOutputChannels+"ch)");
                        properties.put("mp3FileSize", mp3FileSize);
                        TnLogManager.getInstance().addLog(properties);

                    });
                    
                } catch (IOException e) {
                    TnLogUtil.eDebug("TinCardModule ", "pcmToMp3 IO异常: " + e.getMessage());
                    notifyConversionError("文件读写异常: " + e.getMessage(), successCallback);
                } catch (Exception e) {
                    TnLogUtil.eDebug("TinCardModule ", "pcmToMp3 异常: " + e.getMessage());
                    notifyConversionError("转换异常: " + e.getMessage(), successCallback);
                } finally {
                    // 清理资源
                    if (lame != null) {
                        try {
                            lame.close();
                        } catch (Exception e) {
                            TnLogUtil.eDebug("TinCardModule ", "关闭Lame编码器异常: " + e.getMessage());
                        }
                    }
                    try {
                        if (pcmInputStream != null) {
                            pcmInputStream.close();
                        }
                        if (mp3OutputStream != null) {
                            mp3OutputStream.close();
                        }
                    } catch (IOException e) {
                        TnLogUtil.eDebug("TinCardModule ", "关闭文件流异常: " + e.getMessage());
                    }
                }
            }).start();

        } catch (Exception e) {
            handleMethodException("pcm转换成mp3", e, successCallback);
        }
    }
    

    // 通知转换错误
    private void notifyConversionError(String errorMsg, UniJSCallback successCallback) {
        // Failure replies and their log entries are posted to the main looper, so worker-thread
        // errors reach JS there.
        new Handler(Looper.getMainLooper()).post(() -> {
            sendStandardCallback("pcmToMp3", false, errorMsg, null, successCallback);
            
            // 埋点记录
            Map<String, Object> properties = new HashMap<>();
            properties.put("event", "tincard_pcmtomp3_failure");
            properties.put("success", "false");
            properties.put("message", "pcm转mp3失败: " + errorMsg);
            TnLogManager.getInstance().addLog(properties);
        });
    }



    

    // UniApp调用: 判断设备是否连接
    @UniJSMethod(uiThread = true)
    public void isConnected(JSONObject params, UniJSCallback successCallback) {

        // The connected branch reports the SDK's live connection state; with no manager or device
        // it reports false. Any exception is only printed.
        try {
            if (bleManager != null && currentDevice != null) {
                boolean isConnected = bleManager.isConnected(currentDevice);
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("status", isConnected);
                result.put("message", "设备连接正常");
                successCallback.invokeAndKeepAlive(result);
                return;
            }
            if (successCallback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("status", false);
                result.put("message", "设备连接已断开");
                successCallback.invokeAndKeepAlive(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Start recording
    @UniJSMethod(uiThread = true)
    public void startRecord(JSONObject options, UniJSCallback startRecordCallBack, UniJSCallback onError) {
        // Decoder first, then the connection check. The 2 s timer marks a pending start; if
        // onRecord does not confirm within it, onError gets a message and the session is logged as
        // failed.
        try {
            TnLogUtil.debug("TinCardModule ", "\u5f00\u59cb\u5f55\u97f3 - \u53c2\u6570: " + options.toString());

            // Keep the startRecord JS callback
            if (startRecordCallBack != null) {
                this.startRecordCallBack = startRecordCallBack;
            }

            String logMessage = "\u5f00\u59cbTinCard\u5f55\u97f3\u914d\u7f6e...";
            sendLogIfAvailable(logMessage, "RecordStart", false);

            // Initialize Opus
            initOpus(true, false);

            // Check device connection and module initialization
            if (checkConnectionAndCallback("startRecord", startRecordCallBack)) {
                bleManager.record(currentDevice, 1, recordMode);  // 1: start recording

                // With noise cancellation enabled, begin a new processing run
                if (recordMode == 0) {
                    // Opens the noise-cancellation run in mode 0; stopRecord, disconnect cleanup
                    // or heartbeat timeout ends it.
                    NoiseCancellation.processBegin();
                }

                // Create the output directory
                File outputDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
                if (outputDir != null && !outputDir.exists()) {
                    outputDir.mkdirs();
                }

                // Set the output file path
                String timestamp = String.valueOf(System.currentTimeMillis());
                // The MP3 name uses the current milliseconds, so each recording gets its own file.
                mp3OutputPath = new File(outputDir, timestamp + "_tincard.mp3").getAbsolutePath();

                // Start-recording timeout timer
                startRecordTimer = new CountDownTimer(2000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        // Timed out, the device did not respond
                        if (onError != null) {
                            onError.invokeAndKeepAlive("TinCard\u5f00\u59cb\u5f55\u97f3\u8d85\u65f6\uff0c\u8bbe\u5907\u53ef\u80fd\u672a\u54cd\u5e94");
                        }
                        String error = "TinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25\uff1aonRecord\u56de\u8c03\u8d85\u65f6";
                        TnLogUtil.eDebug("TinCardModule ", error);
                        if (jsCallbackHandler != null) {
                            sendLogToJS(error, "RecordStart", true, jsCallbackHandler);
                        }

                        // Log the start failure
                        TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId,
                                "record_start_failed", error);

                        // Log the end of the recording session
                        TnRecordingLogHelper.getInstance().logRecordingEnd(
                                currentRecordingSessionId,
                                false,
                                0,
                                0L,
                                "",
                                heartbeatCount,
                                bufferSendCount,
                                jsCallbackCount
                        );

                        Map<String, Object> logData = new HashMap<>();
                        logData.put("event", "tincard_audio_realrecord_start_failure");
                        logData.put("success", "false");
                        logData.put("message", "\u771f\u5b9eTinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25");

                        TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_realrecord_start_failure",
                                "\u771f\u5b9eTinCard\u5f55\u97f3\u5f00\u59cb\u5931\u8d25\uff0conRecord\u56de\u8c03\u8d85\u65f6", logData);

                    }
                }.start();
            } else {
                if (onError != null) {
                    onError.invokeAndKeepAlive("\u8bbe\u5907\u672a\u8fde\u63a5\u6216\u84dd\u7259\u7ba1\u7406\u5668\u672a\u521d\u59cb\u5316");
                }
            }

        } catch (Exception e) {
            handleMethodException("\u5f00\u59cb\u5f55\u97f3", e, startRecordCallBack);
        }
    }

    // Stop recording
    @UniJSMethod(uiThread = true)
    public void stopRecord(JSONObject options, UniJSCallback onError) {
        // Three paths: no manager or device and a dropped connection only clear local state and
        // reply success; a live connection sends the stop command and waits up to 2 s for
        // onRecord. The reply here only means the command was sent.
        try {
            // Check basic state
            if (bleManager == null || currentDevice == null) {
                // Not connected, only clean up state
                cleanupRecordingState();

                String successMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u672a\u8fde\u63a5\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendStandardCallback("recordStop", true, successMessage, null, onError);
                return;
            }

            // Check whether the device is still connected
            if (!bleManager.isConnected(currentDevice)) {
                TnLogUtil.debug("TinCardModule ", "\u505c\u6b62\u5f55\u97f3\u65f6\u53d1\u73b0\u8bbe\u5907\u5df2\u65ad\u5f00\u8fde\u63a5");

                // Device is disconnected, only clean up local state
                cleanupRecordingState();

                String logMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendLogIfAvailable(logMessage, "RecordStop", false);

                String successMessage = "\u5f55\u97f3\u5df2\u505c\u6b62\uff08\u8bbe\u5907\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u5df2\u6e05\u7406\u72b6\u6001\uff09";
                sendStandardCallback("recordStop", true, successMessage, null, onError);
                return;
            }
            TnLogUtil.debug("TinCardModule ", "\u505c\u6b62\u5f55\u97f3 - \u53c2\u6570: " + options.toString());

            String logMessage = "\u7ed3\u675fTinCard\u5f55\u97f3\u914d\u7f6e...";
            sendLogIfAvailable(logMessage, "RecordStop", false);

            // Connected, send the stop command
            TnLogUtil.debug("TinCardModule ", "\u53d1\u9001\u505c\u6b62\u5f55\u97f3\u547d\u4ee4");
            bleManager.record(currentDevice, 0, recordMode);  // 0: stop recording

            // With noise cancellation enabled, end the processing run
            if (recordMode == 0) {
                // Noise cancellation is ended right after the command, before the card confirms.
                NoiseCancellation.processEnd();
            }

            // Stop-recording timeout timer
            stopRecordTimer = new CountDownTimer(2000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // A stop timeout only writes the error and end entries; the local recording
                    // state is left as it was.
                    String error = "\u7ed3\u675fTinCard\u5f55\u97f3\u64cd\u4f5c\u8d85\u65f6";

                    // Log the stop failure
                    TnRecordingLogHelper.getInstance().logError(currentRecordingSessionId,
                            "record_stop_failed", error);

                    // Log the end of the session even though stopping failed
                    TnRecordingLogHelper.getInstance().logRecordingEnd(
                            currentRecordingSessionId,
                            false,
                            0,
                            0L,
                            "",
                            heartbeatCount,
                            bufferSendCount,
                            jsCallbackCount
                    );
                }
            }.start();

            String successMessage = "\u505c\u6b62\u5f55\u97f3\u547d\u4ee4\u5df2\u53d1\u9001";
            sendStandardCallback("recordStop", true, successMessage, null, onError);

        } catch (Exception e) {
            handleMethodException("\u505c\u6b62\u5f55\u97f3", e, onError);
        }
    }

    @UniJSMethod(uiThread = true)
    public void handleJsCall(JSONObject options, UniJSCallback onNoop) {
        // Registers the long-lived handler used by every later data and log message, then sends a
        // noop on it after 100 ms.
        if (onNoop != null) {
            try {
                // Keep a long-lived JS callback
                jsCallbackHandler = onNoop;

                String message = "TinCard plugin initialized successfully";
                sendLogToJS(message, "TNRecord", false, onNoop);

                // Send a no-op after a 100 ms delay
                Handler delayHandler = new Handler();
                delayHandler.postDelayed(() -> {
                    sendNoopToJS(onNoop);
                }, 100);

                Map<String, Object> logData = new HashMap<>();
                logData.put("event", "tincard_audio_createjscall_complete");
                logData.put("success", "true");
                logData.put("message", "\u5efa\u7acbTinCard\u957f\u8fde\u63a5\u56de\u8c03\u5b8c\u6210");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_createjscall_complete",
                        "\u5efa\u7acbTinCard\u957f\u8fde\u63a5\u56de\u8c03\u5b8c\u6210", logData);

            } catch (Exception e) {
                // Errors are ignored
            }
        }
    }

    // Handles the recording heartbeat
    @UniJSMethod(uiThread = true)
    public void handleRecordAlive(JSONObject options, UniJSCallback onSuccess) {
        try {
            // Counts the heartbeat, rearms the 10 s watchdog and checks the gap since the previous
            // heartbeat. Without an active recording it answers with a failure and logs it.
            if (isRecording) {
                TnLogUtil.debug("TinCardModule ", "\u5904\u7406\u5f55\u97f3\u5fc3\u8df3");

                // Count the heartbeat
                heartbeatCount++;

                // Reset the heartbeat timeout timer
                resetRecordAliveTimer();

                String heartbeatMessage = "TinCard\u5f55\u97f3\u5fc3\u8df3\u6b63\u5e38";
                sendLogIfAvailable(heartbeatMessage, "RecordAlive", false);

                // Report recording progress every TNRecordingProgressReportInterval heartbeats
                if (heartbeatCount % TNRecordingProgressReportInterval == 0) {
                    long currentTime = System.currentTimeMillis();
                    long totalDuration = currentTime - recordingStartTime;

                    TnRecordingLogHelper.getInstance().logRecordingProgress(currentRecordingSessionId, bufferSendCount, heartbeatCount, jsCallbackCount, (int) totalDuration);
                }

                // Interval since the previous heartbeat
                long currentTime = System.currentTimeMillis();
                long interval = currentTime - lastHeartbeatTime;

                // Log an abnormal interval
                if (interval > TNRecordingHeartbeatAbnormalThreshold && lastHeartbeatTime > 0) {
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("event", "tincard_audio_recordalive_exception");
                    logData.put("message", "TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")");
                    logData.put("success", "false");
                    logData.put("heartbeat_count", heartbeatCount);
                    logData.put("time_since_last", interval);
                    logData.put("exception_type", "heartbeat_interval_abnormal");

                    TnLogUtil.debug("TinCardModule ", "\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 " + interval);
                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                            "TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")", logData);
                    sendLogIfAvailable("TinCard\u5fc3\u8df3\u95f4\u9694\u5f02\u5e38 (" + interval + ")", "HeartbeatWarning", true);
                }

                // The time is stored after the check so the next call measures from this
                // heartbeat.
                lastHeartbeatTime = currentTime;

                // Confirm the heartbeat
                if (onSuccess != null) {
                    JSONObject result = new JSONObject();
                    result.put("isPaused", isPaused);
                    result.put("heartbeatCount", heartbeatCount);

                    String message = isPaused ? "Heart beat received (paused)" : "Heart beat received";
                    sendStandardCallback("recordAlive", true, message, result, onSuccess);
                }
            } else {
                TnLogUtil.debug("TinCardModule ", "\u6536\u5230\u5fc3\u8df3\u4f46\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d");
                // Recording is not active, report an error
                sendStandardCallback("recordAlive", false, "Recording is not active", null, onSuccess);
                Map<String, Object> logData = new HashMap<>();
                logData.put("event", "tincard_audio_recordalive_exception");
                logData.put("success", "true");
                logData.put("message", "\u6536\u5230\u5fc3\u8df3\u4f46TinCard\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d");
                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                        "\u6536\u5230\u5fc3\u8df3\u4f46TinCard\u5f55\u97f3\u672a\u5728\u8fdb\u884c\u4e2d", logData);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "\u5904\u7406\u5fc3\u8df3\u8bf7\u6c42\u5f02\u5e38: " + e.getMessage());
        }
    }

    // Deletes a file or directory
    @UniJSMethod(uiThread = true)
    public void handleDeleteFile(JSONObject options,UniJSCallback callback) {
        // A null options object throws and ends in the catch branch, which replies with an error.
        // isDir counts as set only when its value is 1.
        try {
            TnLogUtil.debug("TinCardModule ", "\u5220\u9664\u6587\u4ef6 -:"+ GsonUtils.toJson(options));
            String path = options.getString("path");
            boolean isDir = options.getIntValue("isDir") == 1;

            if (TextUtils.isEmpty(path)) {
                TnLogUtil.eDebug("TinCardModule ", "\u5220\u9664\u6587\u4ef6\u5931\u8d25\uff1a\u8def\u5f84\u53c2\u6570\u4e3a\u7a7a");

                String errorMsg = "TinCard\u5220\u9664\u6587\u4ef6\u5931\u8d25,\u8def\u5f84\u4e3a\u7a7a";
                Map<String, Object> logData = new HashMap<>();
                logData.put("success", "false");
                logData.put("message", errorMsg);
                logData.put("event", "tincard_audio_deletefile_path_failure");

                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_path_failure",
                        errorMsg, logData);

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "error");
                    result.put("message", "TinCard\u8def\u5f84\u53c2\u6570\u4e0d\u80fd\u4e3a\u7a7a");
                    callback.invokeAndKeepAlive(result);
                }
                return;
            }

            // Turns the uni-app style path into an absolute one; an unresolvable path becomes an
            // empty string.
            String filePath = resolveFilePath(path);

            // Delete the file or directory
            File fileToDelete = new File(filePath);
            FileUtils.isFileExists(fileToDelete);
            if (fileToDelete.exists()) {
                // A directory is only deleted when isDir is set
                if (fileToDelete.isDirectory() && !isDir) {
                    TnLogUtil.eDebug("TinCardModule ", "\u5220\u9664\u6587\u4ef6\u5931\u8d25\uff1a\u8def\u5f84\u53c2\u6570\u4e3a\u76ee\u5f55\uff0c\u4f46 isDir \u53c2\u6570\u4e3a false");
                    String errorMsg = "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "false");
                    logData.put("message", errorMsg);
                    logData.put("event", "tincard_audio_deletefile_dir_error");
                    logData.put("file_path", filePath);

                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            errorMsg, logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "error");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                    return;
                }

                boolean deleted = FileUtils.delete(fileToDelete);
                if (deleted) {
                    TnLogUtil.debug("TinCardModule ", "\ufe0f \u5220\u9664\u6587\u4ef6\u6210\u529f");

                    String successMsg = "TinCard\u6587\u4ef6\u5220\u9664\u6210\u529f";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "true");
                    logData.put("message", successMsg);
                    logData.put("event", "tincard_audio_deletefile_success");
                    logData.put("file_path", filePath);

                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_success",
                            successMsg, logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(successMsg, "DeleteFile", false, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "success");
                        result.put("message", successMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                } else {
                    TnLogUtil.debug("TinCardModule ", "\ufe0f \u6587\u4ef6\u5220\u9664\u5931\u8d25");

                    String errorMsg = "TinCard\u6587\u4ef6\u5220\u9664\u5931\u8d25";
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("success", "false");
                    logData.put("message", errorMsg);
                    logData.put("event", "tincard_audio_deletefile_failure");
                    logData.put("file_path", filePath);

                    TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570", logData);

                    if (jsCallbackHandler != null) {
                        sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
                    }

                    if (callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("action", "deleteFile");
                        result.put("status", "error");
                        result.put("message", errorMsg);
                        callback.invokeAndKeepAlive(result);
                    }
                }
            } else {
                // A missing file is reported to JS as success, so deleting twice does not fail.
                TnLogUtil.debug("TinCardModule ", "\ufe0f \u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664");

                String notExistMsg = "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664:";
                Map<String, Object> logData = new HashMap<>();
                logData.put("success", "false");
                logData.put("file_path", filePath);
                logData.put("message", notExistMsg);
                logData.put("event", "tincard_audio_deletefile_notexist");

                TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_notexist",
                        "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664", logData);

                if (jsCallbackHandler != null) {
                    sendLogToJS("\u6587\u4ef6\u4e0d\u5b58\u5728\uff0c\u8df3\u8fc7\u5220\u9664", "DeleteFile", false, jsCallbackHandler);
                }

                if (callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("action", "deleteFile");
                    result.put("status", "success");
                    result.put("message", "TinCard\u6587\u4ef6\u4e0d\u5b58\u5728");
                    callback.invokeAndKeepAlive(result);
                }
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();

            Map<String, Object> logData = new HashMap<>();
            logData.put("success", "false");
            logData.put("message", errorMsg);
            logData.put("event", "tincard_audio_deletefile_failure");

            TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                    "TinCard\u5220\u9664\u5931\u8d25\uff0c\u76ee\u6807\u662f\u76ee\u5f55\u4f46\u672a\u6307\u5b9aisDir\u53c2\u6570", logData);

            if (jsCallbackHandler != null) {
                sendLogToJS(errorMsg, "DeleteFile", true, jsCallbackHandler);
            }

            if (callback != null) {
                JSONObject result = new JSONObject();
                result.put("action", "deleteFile");
                result.put("status", "error");
                result.put("message", e.getMessage());
                callback.invokeAndKeepAlive(result);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void setMicGain(JSONObject options, UniJSCallback callback) {
        // Defaults are mode 0 and gains 15. Parsing stops at the first missing key: options with
        // only mode 1 set mode to 1, then mic1Gain unboxes null and throws, leaving both gains at
        // 15.
        try {
            TnLogUtil.debug("TinCardModule ", "设置麦克增益 -:" +  GsonUtils.toJson(options));
            int mode = 0;
            int mic1Gain = 15;
            int mic2Gain = 15;

            try {
                mode = options.getInteger("mode");
                mic1Gain = options.getInteger("mic1Gain");
                mic2Gain = options.getInteger("mic2Gain");
            } catch (Exception e) {}

            if (bleManager != null && currentDevice != null) {
                bleManager.setMicGain(currentDevice, mode, mic1Gain, mic2Gain);
            }
            // 记录设置麦克增益日志
            Map<String, Object> startParams = new HashMap<>();
            startParams.put("success", "true");
            startParams.put("message", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain);
            startParams.put("event", "tincard_set_micGain");

            TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_set_micGain",
                "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain,
                startParams
            );

            // The callback reports success even when no device was present and no command was
            // sent; the card's answer arrives through onMicGain.
            sendStandardCallback("tincard_set_micGain", true, "设置麦克增益，模式:" + mode  + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, null, callback);
        } catch (Exception e) {
        }
    }

    @UniJSMethod(uiThread = true)
    public void queryMicGain(JSONObject options, UniJSCallback callback) {
        // Mode defaults to 0 when missing; the gains arrive asynchronously through onMicGain.
        try {
            TnLogUtil.debug("TinCardModule ", "获取麦克增益 -:" +  GsonUtils.toJson(options));
            int mode = 0;
            try {
                mode = options.getInteger("mode");
            } catch (Exception e) {}

            if (bleManager != null && currentDevice != null) {
                bleManager.queryMicGain(currentDevice, mode);
            }

            // 记录查询麦克增益日志
            Map<String, Object> startParams = new HashMap<>();
            startParams.put("success", "true");
            startParams.put("message", "查询麦克增益，模式:" + mode);
            startParams.put("event", "tincard_query_micGain");

            TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_query_micGain",
                "查询麦克增益，模式:" + mode,
                startParams
            );

            sendStandardCallback("tincard_query_micGain", true, "查询麦克增益，模式:" + mode, null, callback);
        } catch (Exception e) {
        }
    }

    // ==================== 保活服务相关方法 ====================

    /**
     * 启动前台服务保持应用在后台运行
     * @param options 未使用，标题和内容固定
     */
    @UniJSMethod(uiThread = true)
    public void startKeepAliveService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        // Both arguments are ignored; the notification title and text are fixed.
        try {
            // 固定的标题和内容
            String title = "听脑AI正在运行";
            String content = "应用保持后台运行中";

            TnLogUtil.debug("TinCardModule ", "启动保活服务 - 标题: " + title + ", 内容: " + content);

            // 启动 AppKeepAliveService 前台服务
            AppKeepAliveService.startService(mUniSDKInstance.getContext(), title, content);

            // 记录日志到日志系统
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("event", "tincard_start_keepalive");
            logParams.put("success", "true");
            logParams.put("message", "启动App保活服务");

            TnLogManager.getInstance().addLog(logParams);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "启动保活服务失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 停止前台服务
     * @param options 可选参数
     */
    @UniJSMethod(uiThread = true)
    public void stopKeepAliveService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        try {
            // Stopping is done by broadcast, so it has no effect unless the service receives that
            // action.
            TnLogUtil.debug("TinCardModule ", "停止保活服务");

            // 发送广播停止 AppKeepAliveService 前台服务
            Intent broadcastIntent = new Intent("com.ht.action.ACTION_STOP_ALIVE");
            mUniSDKInstance.getContext().sendBroadcast(broadcastIntent);

            // 发送日志给JS
            sendLogToJS("App保活服务已停止", "KeepAliveService", false, jsCallbackHandler);

            // 记录日志到日志系统
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("event", "tincard_stop_keepalive");
            logParams.put("success", "true");
            logParams.put("message", "结束App保活服务");

            TnLogManager.getInstance().addLog(logParams);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "停止保活服务失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 更新服务通知内容
     * @param options 包含新的通知标题和内容
     */
    @UniJSMethod(uiThread = true)
    public void handleNotifyService(com.alibaba.fastjson.JSONObject options, UniJSCallback callback) {
        try {
            // Missing or null values fall back to the recording title and text built into the
            // broadcast.
            String title = "";
            String content = "";

            if (options != null) {
                title = options.getString("title");
                content = options.getString("content");
            }

            // 发送广播更新通知
            Intent broadcastIntent = new Intent("com.ht.action.ACTION_UPDATE_ALIVE");
            broadcastIntent.putExtra("title", title != null ? title : "正在录音");
            broadcastIntent.putExtra("content", content != null ? content : "正在录音中，请勿关闭App运行");
            mUniSDKInstance.getContext().sendBroadcast(broadcastIntent);

            // 发送日志给JS
            sendLogToJS("TinCard收到通知更新", "NotifyService", false, jsCallbackHandler);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "更新通知失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ==================== 录音相关方法 ====================

    /**
     * 发送录音数据到JS层
     * @param pcmDataBase64 Base64编码的PCM数据
     * @param sampleRate 采样率
     * @param jsCallback JS回调
     */
    public void sendRecordDataToJS(String pcmDataBase64, int sampleRate,
                                   UniJSCallback jsCallback) {
        // The counter is incremented before the invoke, so it counts send attempts.
        if (jsCallback != null && pcmDataBase64 != null) {
            try {
                bufferSendCount++;
                JSONObject recordData = new JSONObject();
                recordData.put("action", "onRecord");
                recordData.put("pcmDataBase64", pcmDataBase64);
                recordData.put("sampleRate", sampleRate);
                jsCallback.invokeAndKeepAlive(recordData);
            } catch (Exception e) {
            }
        }
    }

    /**
     * 发送心跳给JS层
     */
    public void sendNoopToJS(UniJSCallback jsCallback) {
        if (jsCallback != null) {
            // Sends a payload whose only field is the action noop.
            JSONObject noopData = new JSONObject();
            noopData.put("action", "noop");
            jsCallback.invokeAndKeepAlive(noopData);
        }
    }

    /**
     * 处理PCM缓冲区（配置独立）
     */
    private void processPCMBuffer(byte[] pcmData) {
        // Paused or not recording drops the chunk entirely. MP3 encoding runs before the Base64
        // send and its failure does not stop the send; without a JS handler neither happens.
        if (!isRecording || isPaused) {
            return;
        }

        if (jsCallbackHandler != null) {
            // 独立处理MP3编码（可配置开关）
            if (enableMp3Conversion && mp3StreamEncoder != null && mp3StreamEncoder.isInitialized()) {
                boolean mp3Success = mp3StreamEncoder.encode(pcmData);
                if (!mp3Success) {
                    TnLogUtil.eDebug("TinCardModule ", "实时MP3编码失败");
                }
            }

            // 独立处理PCM实时发送（总是执行，不受MP3开关影响）
            String base64Data = Base64.encodeToString(pcmData, Base64.NO_WRAP);
            sendRecordDataToJS(base64Data, SAMPLE_RATE, jsCallbackHandler);
        }
    }

    /**
     * 启动录音心跳定时器
     */
    public void startRecordAliveTimer() {
        // Any previous timer is cancelled first so only one watchdog runs; each heartbeat thus
        // pushes the deadline 10 s forward.
        try {
            // 确保之前的心跳定时器被取消
            clearRecordAliveTimer();

            // 创建新的定时器，10秒超时
            recordAliveTimer = new TcAudioRecordTimer();
            recordAliveTimer.schedule(10000L, () -> {
                        onRecordAliveTimeout();
                    }
            );

            // 记录心跳定时器启动日志
            if (heartbeatCount == 0) {  // 只在第一次记录
                Map<String, Object> heartbeatParams = new HashMap<>();
                heartbeatParams.put("event", "tincard_audio_recordalive_start");
                heartbeatParams.put("message", "TinCard心跳监控已启动（录音开始）");
                heartbeatParams.put("success", "true");

                TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                    currentRecordingSessionId,
                    "tincard_audio_recordalive_start",
                    "TinCard心跳监控已启动（录音开始）",
                    heartbeatParams
                );
            }
        } catch (Exception e) {
        }
    }

    /**
     * 启动 OPUS 数据流通道哨兵
     */
    public void startStreamSentinel() {
        // Stops any earlier sentinel, resets the counter and checks every 5 s. The first check
        // that sees data logs success and stops; after 3 empty checks it logs failure and stops.
        try {
            stopStreamSentinel();
            onStreamFrameCount.set(0);
            streamSentinelCheckTimes = 0;
            streamSentinelStartTs = System.currentTimeMillis();
            opusSentinelSessionId = String.valueOf(System.currentTimeMillis());
            TnLogUtil.debug(
                "TinCardModule ", "[OPUS_SENTINEL] 哨兵启动 sessionId=" + opusSentinelSessionId
            );
            streamSentinelExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "TinCard-StreamSentinel");
                t.setDaemon(true);
                return t;
            });
            // 延迟5秒后开始检查（给SDK足够时间初始化OPUS通道），间隔5秒检查一次，共检查3次
            streamSentinelFuture = streamSentinelExecutor.scheduleWithFixedDelay(() -> {
                try {
                    streamSentinelCheckTimes++;
                    long count = onStreamFrameCount.get();
                    boolean hasData = count > 0;

                    Map<String, Object> checkLog = new HashMap<>();
                    checkLog.put("event", "tincard_opus_sentinel_check");
                    checkLog.put("success", hasData ? "true" : "false");
                    checkLog.put("message", "OPUS哨兵第" + streamSentinelCheckTimes + "次检查: "
                        + (hasData ? "已收到OPUS数据" : "未收到OPUS数据"));
                    checkLog.put("check_count", streamSentinelCheckTimes);
                    TnLogManager.getInstance().addLog(checkLog);
                    TnLogUtil.debug(
                        "TinCardModule ",
                        "[OPUS_SENTINEL] check #" + streamSentinelCheckTimes
                            + " received=" + hasData + " sessionId=" + opusSentinelSessionId
                    );

                    if (hasData) {
                        Map<String, Object> resultLog = new HashMap<>();
                        resultLog.put("event", "tincard_opus_sentinel_result");
                        resultLog.put("success", "true");
                        resultLog.put("message", "OPUS数据流正常，第" + streamSentinelCheckTimes
                            + "次检查时已收到数据");
                        resultLog.put("total_checks", streamSentinelCheckTimes);
                        TnLogManager.getInstance().addLog(resultLog);
                        stopStreamSentinel();
                    } else if (streamSentinelCheckTimes >= STREAM_SENTINEL_MAX_CHECKS) {
                        Map<String, Object> resultLog = new HashMap<>();
                        resultLog.put("event", "tincard_opus_sentinel_result");
                        resultLog.put("success", "false");
                        resultLog.put("message",
                            "SDK已回调 onRecord(status=1) 但连续"
                                + streamSentinelCheckTimes + "次检查("
                                + streamSentinelCheckTimes * STREAM_SENTINEL_INTERVAL_MS / 1000
                                + "秒)未收到 onStream 回调，判定为SDK内部OPUS流通道异常");
                        resultLog.put("total_checks", streamSentinelCheckTimes);
                        TnLogManager.getInstance().addLog(resultLog);
                        TnLogUtil.wDebug(
                            "TinCardModule ",
                            "[OPUS_SENTINEL] ❌ " + (streamSentinelCheckTimes * STREAM_SENTINEL_INTERVAL_MS / 1000)
                                + "秒未收到OPUS数据，SDK OPUS流通道异常 sessionId="
                                + opusSentinelSessionId
                        );
                        stopStreamSentinel();
                    }
                } catch (Throwable t) {
                    TnLogUtil.eDebug("TinCardModule ", "stream sentinel error: " + t.getMessage());
                }
            }, STREAM_SENTINEL_INTERVAL_MS, STREAM_SENTINEL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            TnLogUtil.eDebug("TinCardModule ", "startStreamSentinel exception: " + e.getMessage());
        }
    }

    /**
     * 停止 OPUS 数据流通道哨兵
     */
    public void stopStreamSentinel() {
        // The pending check is cancelled without interrupting, then the executor is shut down;
        // with neither present the call does nothing.
        try {
            if (streamSentinelFuture != null) {
                streamSentinelFuture.cancel(false);
                streamSentinelFuture = null;
            }
            if (streamSentinelExecutor != null) {
                streamSentinelExecutor.shutdownNow();
                streamSentinelExecutor = null;
            }
        } catch (Exception e) {
            // 忽略清理异常
        }
    }

    /**
     * 重置录音心跳定时器
     */
    public void resetRecordAliveTimer() {
        // Rearms only while recording, so a stray heartbeat after cleanup does not restart the
        // watchdog.
        if (isRecording) {
            startRecordAliveTimer();
        }
    }

    /**
     * 清除录音心跳定时器
     */
    public void clearRecordAliveTimer() {
        // Does nothing when no timer exists. The cleanup entry is written only when heartbeatCount
        // is 0 and recording has ended.
        if (recordAliveTimer != null) {
            recordAliveTimer.cancel();
            recordAliveTimer = null;

            // 记录心跳定时器清理日志
            if (heartbeatCount == 0 && !isRecording) {  // 只在录音结束时记录
                Map<String, Object> heartbeatParams = new HashMap<>();
                heartbeatParams.put("event", "tincard_audio_recordalive_cleanup");
                heartbeatParams.put("message", "清除TinCard录音心跳定时器（录音结束）");
                heartbeatParams.put("success", "true");
                heartbeatParams.put("final_heartbeat_count", heartbeatCount);

                TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                    currentRecordingSessionId,
                    "tincard_audio_recordalive_cleanup",
                    "清除TinCard录音心跳定时器（录音结束）",
                    heartbeatParams
                );
            }
        }
    }

    /**
     * 录音心跳超时处理
     */
    public void onRecordAliveTimeout() {
        // Only local state and services are stopped: the end entry, the MP3 file, the keep-alive
        // service and noise cancellation. No record command is sent to the card.
        TnLogUtil.debug("TinCardModule ", "TinCard录音心跳超时，自动停止录音以防止资源泄露");
        // 记录心跳超时错误 - 使用TnRecordingLogHelper
        if (!TextUtils.isEmpty(currentRecordingSessionId)) {
            TnRecordingLogHelper.getInstance().logError(
                currentRecordingSessionId,
                "heartbeat_timeout",
                "TinCard录音心跳超时，自动停止录音以防止资源泄露"
            );

            // 如果超时时有录音会话，记录录音结束
            TnRecordingLogHelper.getInstance().logRecordingEnd(
                currentRecordingSessionId,
                false,  // 超时导致的停止，不算正常完成
                0,      // 超时时无法获取时长
                0L,     // 超时时无法获取文件大小
                "",     // 超时时无法生成文件路径
                heartbeatCount,  // 总心跳次数
                bufferSendCount, // 缓冲区发送次数
                jsCallbackCount  // JS回调次数
            );
        }

        // 停止录音
        if (isRecording) {
            releaseRecordingResources();
        }
        stopRecordingAndCleanup();

        // 记录超时事件
        Map<String, Object> timeoutParams = new HashMap<>();
        timeoutParams.put("event", "tincard_audio_recordalive_timeout");
        timeoutParams.put("success", "true");
        timeoutParams.put("message", "TinCard录音心跳超时，自动停止录音以防止资源泄露");

        TnRecordingLogHelper.getInstance().enhanceOriginalLog(
            currentRecordingSessionId,
            "tincard_audio_recordalive_timeout",
            "TinCard录音心跳超时，自动停止录音以防止资源泄露",
            timeoutParams
        );

        // 发送超时事件给JS
        if (jsCallbackHandler != null) {
            sendLogToJS("录音心跳超时，自动停止录音以防止资源泄露", "RecordTimeout", true, jsCallbackHandler);
        }
    }

    /**
     * 停止录音并清理资源
     */
    public void stopRecordingAndCleanup() {
        try {
            // Clears the flags and timer, writes the cleanup entry and resets the static counters.
            TnLogUtil.debug("TinCardModule ", "停止录音并清理资源");

            // 清理录音状态
            cleanupRecordingState();

            // 停止真实的TinCard录音（如果正在录音）
            stopRealRecording();

            // 记录清理日志
            Map<String, Object> cleanupParams = new HashMap<>();
            cleanupParams.put("event", "tincard_audio_stoprecord_cleanup");
            cleanupParams.put("success", "true");
            cleanupParams.put("message", "停止TinCard录音并清理资源");

            TnRecordingLogHelper.getInstance().enhanceOriginalLog(
                currentRecordingSessionId,
                "tincard_audio_stoprecord_cleanup",
                "停止TinCard录音并清理资源",
                cleanupParams
            );

            // 重置计数器
            heartbeatCount = 0;
            bufferSendCount = 0;
            jsCallbackCount = 0;

        } catch (Exception e) {
            TnLogUtil.debug("TinCardModule ", "stopRecordingAndCleanup异常: " + e.getMessage());
        }
    }

    /**
     * 停止真实录音
     */
    private void stopRealRecording() {
        // Writes the stop entry only; the record command is sent by stopRecord.
        try {
            // 仅记录停止日志
            Map<String, Object> stopParams = new HashMap<>();
            stopParams.put("event", "tincard_audio_stop_realrecord_success");
            stopParams.put("success", "true");
            stopParams.put("message", "真实TinCard录音已停止");

            TnLogManager.getInstance().addLog(stopParams);
        } catch (Exception e) {
        }
    }

    /**
     * 解析文件路径，支持多种路径格式
     * @param filePath 输入的文件路径
     * @return 解析后的绝对路径，失败返回空字符串
     */
    private String resolveFilePath(String filePath) {
        try {
            // 如果已经是绝对路径，直接返回
            if (filePath.startsWith("/")) {
                TnLogUtil.debug("TinCardModule ", "使用绝对路径: " + filePath);
                return filePath;
            }

            // 处理不同的路径前缀
            String relativePath = filePath;

            if (filePath.startsWith("store://")) {
                // store://xxx 格式
                relativePath = filePath.substring(8); // 移除 "store://"
                TnLogUtil.debug("TinCardModule ", "移除store://前缀，剩余路径: " + relativePath);
            } else if (filePath.startsWith("cache://")) {
                // cache://xxx 格式 - 使用缓存目录
                relativePath = filePath.substring(8); // 移除 "cache://"
                File cacheDir = mUniSDKInstance.getContext().getCacheDir();
                String fullPath = new File(cacheDir, relativePath).getAbsolutePath();
                TnLogUtil.debug("TinCardModule ", "使用缓存目录: " + fullPath);
                return fullPath;
            } else if (filePath.startsWith("__doc://")) {
                // __doc:// 格式
                relativePath = filePath.substring(8); // 移除 "__doc://"
                TnLogUtil.debug("TinCardModule ", "移除__doc://前缀，剩余路径: " + relativePath);
            } else if (filePath.startsWith("file://")) {
                // file:// 格式
                relativePath = filePath.substring(7); // 移除 "file://"
                TnLogUtil.debug("TinCardModule ", "移除file://前缀: " + relativePath);
                return relativePath;
            }

            // 使用外部文件目录处理相对路径
            File externalDir = mUniSDKInstance.getContext().getExternalFilesDir(null);
            if (externalDir != null && !externalDir.exists()) {
                externalDir.mkdirs();
            }

            return new File(externalDir, relativePath).getAbsolutePath();

        } catch (Exception e) {
            return "";
        }
    }


    /**
     * 初始化Opus解码器
     * @param isDeviceRecord 为true时按录音模式选择通道数
     * @param isMono 为true时使用单声道，否则使用立体声
     */
    private void initOpus(boolean isDeviceRecord,boolean isMono) {
        // The enum value supplies the channel count passed to decoderInit in the else branch
        // below.
        Constants.Channels channels = isMono?Constants.Channels.mono:Constants.Channels.stereo;
        // The previous decoder is released before every init, so calling this repeatedly never
        // stacks decoders. If isDeviceRecord is true and recordMode is neither 0 nor 1, the decoder
        // stays released and nothing is initialized.
        Opus.decoderRelease();// 防止重复初始化,释放上一次的解码器
        // When isDeviceRecord is true, the channel count comes from recordMode and the isMono
        // argument is ignored; it is only used in the else branch.
        if(isDeviceRecord)
        {
            if (recordMode == 0) {  // 模式0使用2通道
                Opus.decoderInit(SAMPLE_RATE,2);
            }else if(1 == recordMode){
                Opus.decoderInit(SAMPLE_RATE,1);
            }
        }else
        {
            TnLogUtil.debug("TinCardModule ","初始化 opus :" + channels.value);
            Opus.decoderInit(SAMPLE_RATE,channels.value);
        }
    }

    /**
     * 检查设备是否支持特定功能能力
     * @param ability 要检查的能力值
     * @return 如果当前设备存在且支持该能力则返回true，否则返回false
     */
    private boolean hasAbility(int ability) {
        // False when no device is connected, so ability-gated queries are skipped.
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
        // The event's success is true in every case; the success argument only decides whether the
        // current file entry is attached as JSON.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("success", true);
        eventData.put("status", action);
        eventData.put("message", errorMessage);



        // 如果有文件数据，添加到事件数据中
        if (success && mCurrentFileData != null) {
            eventData.put("fileData", GsonUtils.toJson(mCurrentFileData));
        }



        mUniSDKInstance.fireGlobalEventCallback("onDownLoadException", eventData);
    }

    private void logException(String error) {
        // Logs the error with the current file's path, or an empty path when no file is active.
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("event", "tincard_on_file_exception");
        eventData.put("success", "true");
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
        // Works on the pending-delete map written by cacheDeleteFileData. Delete-all sends one
        // command per entry, then clears the stored map, including entries skipped because no
        // device was connected.
        try {
            // 从本地缓存中获取待删除文件列表
            String deleteFileListData = SPUtils.getInstance().getString("tinCardDeleteFileList");
            TnLogUtil.debug("TinCardModule " ,  "需要删除的文件数据： " + deleteFileListData);

            // 删除全部文件的场景
            if(isDeleteAll){
                if (!TextUtils.isEmpty(deleteFileListData)) {
                    // 解析JSON数据并删除每个文件
                    Map<String, TinCardFileData> deleteFileList = GsonUtils.fromJson(deleteFileListData,
                            new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                    if (deleteFileList == null) {
                        return;
                    }

                    for (Map.Entry<String, TinCardFileData> entry : deleteFileList.entrySet()) {
                        TinCardFileData tinCardFileData = entry.getValue();
                        if (tinCardFileData == null) { continue; }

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

                    // If no entry matches, cacheKey stays empty and remove("") leaves the map
                    // unchanged. The map is then written back as it was read.
                    String cacheKey = "";
                    for (Map.Entry<String, TinCardFileData> entry : deleteFileList.entrySet()) {
                        TinCardFileData tinCardFileData = entry.getValue();
                        if (tinCardFileData == null) { continue; }

                        // 处理文件名，移除扩展名后进行比较
                        String name = tinCardFileData.startTime + "_" + tinCardFileData.name;
                        name = name.replace(".raw", "").replace(".ogg", "");
                        fileName = fileName.replace(".raw", "").replace(".ogg", "");

                        // 当找到匹配的文件时执行删除操作
                        if (bleManager != null && currentDevice != null && TextUtils.equals(name, fileName)) {
                            // Only the last matching entry is remembered in cacheKey, so only that
                            // key is removed from the cache below.
                            cacheKey = tinCardFileData.startTime + "_" + tinCardFileData.name;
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
                    deleteFileList.remove(cacheKey);
                    SPUtils.getInstance().put("tinCardDeleteFileList", GsonUtils.toJson(deleteFileList));
                }
            }
        } catch (Exception e) {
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
            // No callback argument exists, so results are only logged and errors go to the
            // long-lived handler.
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
        // A missing fileName leaves an empty string, which matches no entry.
        if(options == null){
            return;
        }
        try {
            TnLogUtil.debug("TinCardModule " ,  "开始删除单个硬件文件");

            // 从options中获取文件名
            String rawFilePath = "";
            if(options.containsKey("fileName")){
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
            handleMethodException("handleDeleteTinCardFile", e, jsCallbackHandler);
        }
    }



    /**
     * 根据TinCard文件数据列表生成下载文件信息列表
     * @param files TinCard文件数据列表
     * @return 对应的下载文件信息列表
     */
    private List<PelbeDexDownloadFile> getDownloadFiles(List<TinCardFileData> files) {
        // Every file is requested from offset 0, so an interrupted file is downloaded again from
        // its start.
        List<PelbeDexDownloadFile> downloadFiles = new ArrayList<>();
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
        // Throws when external storage is unavailable; onFileStream's catch then drops the stream.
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
            // Keys of up to 8 characters become all stars: abc gives three stars. Longer keys keep
            // their first and last four characters around exactly eight stars whatever the middle
            // length, so the 12-character abcdefghijkl becomes abcd********ijkl.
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
        // The sample-rate argument is not used; the encoder gets SAMPLE_RATE, the given channel
        // count, 96 kbps and quality 7, writing to mp3OutputPath. On failure the field is nulled
        // so processPCMBuffer skips encoding.
        try {
            // 检查是否启用MP3转换功能
            if (!enableMp3Conversion) {
                return;
            }

            TnLogUtil.debug("TinCardModule ",  "开始初始化MP3流式编码器...");

            // 创建MP3流式编码器实例（参数：目标采样率, 目标通道数, 码率, 编码质量）
            mp3StreamEncoder = new Mp3StreamEncoder(SAMPLE_RATE, decodedChannels, 96, 7);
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
            // Returns early when no encoder was opened, so calling it twice or when conversion is
            // disabled sends no JS message.
            if (mp3StreamEncoder == null || !mp3StreamEncoder.isInitialized()) {
                return;
            }

            TnLogUtil.debug("TinCardModule " ,  "开始关闭MP3流式编码器...");
            boolean closeSuccess = mp3StreamEncoder.close();

            // JS receives mp3ConversionSuccess with the path and byte count, or
            // mp3ConversionFailure, on the long-lived handler.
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

    /**
     * 获取文件下载速度并通过回调通知更新
     */
    private void getDownloadFileSpeed()
    {
        // The first call only records a baseline. Later calls report at most once per second and
        // only when bytes grew: 204800 bytes over 2000 ms gives 204800 times 1000 divided by 2000
        // times 1024, 100 KB/s.
        try{
            long currentTime = System.currentTimeMillis();
            if (mLastSpeedCheckTime == 0) {
                // 第一次调用，只设置基准值，不触发回调
                mLastSpeedCheckTime = currentTime;
                mLastDownloadedSize = mCurrentFileData.downloadedSize;
                return;
            }
            long timeDiff = currentTime - mLastSpeedCheckTime;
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
            // The key sn_name is the one onDeleteFile removes, so an entry stays until the card
            // reports its deletion. A missing or unreadable map starts empty.
            String deleteFileListData = SPUtils.getInstance().getString("tinCardDeleteFileList");

            TnLogUtil.debug("TinCardModule " ,  "缓存需要删除的文件数据到本地： " + deleteFileListData );

            Map<String, TinCardFileData> deleteFileList;

            if (!TextUtils.isEmpty(deleteFileListData)) {
                deleteFileList = GsonUtils.fromJson(deleteFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (deleteFileList == null) {
                    deleteFileList = new HashMap<>();
                }
            } else {
                deleteFileList = new HashMap<>();
            }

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
        // Same key format as the delete cache. An existing key is overwritten, so downloading the
        // same file again keeps one entry with the newest data.
        try {
            // 从本地存储获取已保存的下载文件列表数据
            String downloadedFileListData = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            Map<String, TinCardFileData> downloadedFileList;


            // 如果有已保存的数据，则解析为Map对象
            if (!TextUtils.isEmpty(downloadedFileListData)) {
                downloadedFileList = GsonUtils.fromJson(downloadedFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (downloadedFileList == null) {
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
        // Update mode finds entries by filePath, keeps the last match, sets its pcmFilePath and
        // writes the whole map back even when nothing matched. Lookup mode returns the first entry
        // whose pcmFilePath equals the argument. Any failure returns whatever was found so far.
        TinCardFileData tinCardFileData = null;
        try {
            String downloadedFileListData = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(downloadedFileListData)) {
                Map<String, TinCardFileData> downloadedFileList = GsonUtils.fromJson(downloadedFileListData,
                        new TypeToken<Map<String, TinCardFileData>>(){}.getType());
                if (downloadedFileList != null) {
                    if(isUpdate){

                        String cacheKey = "";
                        for( Map.Entry<String, TinCardFileData> entry : downloadedFileList.entrySet()){
                            TinCardFileData  value = entry.getValue();
                            if(value == null) continue;
                            // TextUtils.equals treats two nulls as equal, so a null filePath
                            // matches entries whose filePath is null.
                            if(TextUtils.equals(value.filePath, filePath)){
                                tinCardFileData = value;
                                cacheKey = entry.getKey();
                            }
                        }
                        if(tinCardFileData!=null){
                            tinCardFileData.pcmFilePath = pcmFilePath;
                            downloadedFileList.put(cacheKey, tinCardFileData);
                        }
                        SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(downloadedFileList));
                    }else{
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
        return tinCardFileData;
    }

}
