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

/**
 * TinCard Uni-App插件模块
 * 提供Uni-App API接口
 */
public class TinCardModule extends UniModule {
    /**
     * The trailing space separates the tag from the message text when the two are concatenated.
     */
    private static final String TAG = "TinCardModule ";

    // 音频相关常量
    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;
    private static final int FRAME_SIZE = Constants.FrameSize._320.value;
    /**
     * A stereo Opus frame is 80 bytes, twice the 40-byte mono frame, so the frame count equals the
     * byte length divided by the matching constant.
     */
    private static final int ONE_FRAME_OPUS_STEREO_LEN = 80;
    private static final int ONE_FRAME_OPUS_MONO_LEN = 40;

    private Mp3StreamEncoder mp3StreamEncoder;
    private TcAudioRecordTimer recordAliveTimer;
    private UniJSCallback startRecordCallBack;
    private CountDownTimer stopRecordTimer;
    private CountDownTimer startRecordTimer;
    private String mp3OutputPath;

    public int TNRecordingProgressReportInterval = 10;
    /**
     * In milliseconds: 15 * 1000 = 15000 ms, which is 15 s without a heartbeat before recording is
     * treated as abnormal.
     */
    public int TNRecordingHeartbeatAbnormalThreshold = 15 * 1000;

    private long lastHeartbeatTime;
    public static int heartbeatCount  = 0;
    private String currentRecordingSessionId;
    private String currentRecordFilePath;
    private TNOggOpusStreamWriter mOggWriter;
    private final AtomicLong onStreamFrameCount = new AtomicLong(0);
    private long recordingStartTime;

    /**
     * Sentinel window: 3 checks at 5000 ms intervals cover 15000 ms, the same span as the default
     * heartbeat threshold.
     */
    private static final int STREAM_SENTINEL_INTERVAL_MS = 5000;
    private static final int STREAM_SENTINEL_MAX_CHECKS = 3;
    private ScheduledExecutorService streamSentinelExecutor;
    private ScheduledFuture<?> streamSentinelFuture;
    private int streamSentinelCheckTimes = 0;
    private long streamSentinelStartTs = 0L;
    private String opusSentinelSessionId = "";

    private PelbeDexBleDevice currentDevice;
    private List<PelbeDexBleDevice> easyBleDevices;
    private PelbeDexBleManager bleManager;

    private BroadcastReceiver bluetoothStateReceiver;
    private boolean isRecording = false;
    private String hardwareVersion;
    private String softwareVersion;
    private int recordMode = 0;
    private int offTime = 3;
    private int batteryLevel = 0;
    private long freeStorage = 0L;
    private long totalStorage = 0L;

    private String mBleName;
    private String mBleMac;
    private String mWifiMac;
    private String mAuthSN;
    private String mLabelSN;
    private int mProtocolVersion;

    private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
    private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
    private boolean autoDeleteFile = false;
    private boolean isWifiDownload = false;
    private FileOutputStream mDownloadFileStream;
    private TinCardFileData mCurrentFileData = null;
    private long lastSwitchTime = 0;
    /**
     * When false, recordings are kept in their original format instead of being converted to MP3.
     */
    private boolean enableMp3Conversion = true; // 控制是否进行MP3转换
    private boolean mCancelDownloadFile = false;
    private UniJSCallback jsCallbackHandler;
    public static int jsCallbackCount = 0;
    public static int bufferSendCount = 0;
    private boolean isPaused = false;

    /**
     * Scan callbacks forward each discovered device to JS as an onScanning event carrying
     * deviceName and deviceMac, and write a tincard_found_one_device log entry.
     */
    private final PelbeDexBleScanCallback scanCallback = new PelbeDexBleScanCallback() {

        @Override
        public void onScanStarted(boolean success) {
            // 扫描开始回调
        }

        @Override
        public void onScanning(PelbeDexBleDevice device) {
            // 发现设备回调
            try {
                // Any exception in this block, including from device getters or the JS bridge, is
                // caught and dropped, so it never propagates back into the scan callback's caller.
                TnLogUtil.debug(TAG, "扫描到设备: " + device.getName() + " (" + device.getMac() + ")");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("deviceName", device.getName());
                jsonObject.put("deviceMac", device.getMac());
                Map<String, Object> eventParams = new HashMap<>();
                eventParams.put("success", true);
                eventParams.put("message", "扫描中");
                eventParams.put("deviceData", jsonObject);
                mUniSDKInstance.fireGlobalEventCallback("onScanning", eventParams);
                // Every onScanning report is appended with no check for duplicates, so a device
                // reported more than once appears in the list more than once.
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
     * Connection lifecycle callbacks; each one fires a global JS event named after the callback
     * and records a matching tincard_* log entry.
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
                // The device is stored before the event fires, so JS code reacting to
                // onConnectSuccess can already use the connected device.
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

        // isManual is not consulted, so user-requested and unexpected disconnects follow the same
        // path and fire the same event.
        @Override
        public void onDisConnected(boolean isManual, PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
            try {
                TnLogUtil.debug(TAG, "设备断开连接: ");
                
                // 处理录音状态清理 - 直接检查业务状态
                if (isRecording) {
                    // The device reference is cleared only when the link drops during recording;
                    // after an idle disconnect, currentDevice still holds the last connected
                    // device.
                    currentDevice = null; // 清空当前设备对象
                    TnLogUtil.debug(TAG, "设备断开连接，自动清理录音状态");
                    // Recording state is cleaned up before the JS event fires, so a JS handler
                    // reacting to onDisConnected already sees recording stopped.
                    cleanupRecordingState();
                    sendLogIfAvailable("设备断开连接，录音已自动停止", "RecordStop", true);
                }
                
                // 清空定时器引用
                startRecordTimer = null;
                stopRecordTimer = null;
                
                // 发送连接断开成功事件
                Map<String, Object> eventParams = new HashMap<>();
                // The disconnect event always reports success true, even when recording was
                // interrupted; the recording stop is reported separately through
                // sendLogIfAvailable.
                eventParams.put("success", true);
                eventParams.put("message", "连接已断开");
                mUniSDKInstance.fireGlobalEventCallback("onDisConnected", eventParams);

                Map dataMap = new HashMap();
                dataMap.put("event", "tincard_dis_connect_success");
                dataMap.put("success", "true");
                // device.getMac() is read here, after the JS event has fired. If it throws, the
                // event has already been sent and only the log entry is lost.
                dataMap.put("message", "TinCard断开连接，mac值："+ device.getMac());
                TnLogManager.getInstance().addLog(dataMap);
                
            } catch (Exception e) {
                TnLogUtil.debug(TAG, "处理断开连接事件异常: " + e.getMessage());
            }
        }
    };

}
