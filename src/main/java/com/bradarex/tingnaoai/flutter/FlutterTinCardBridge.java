package com.bradarex.tingnaoai.flutter;

import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSONObject;
import com.pelbedex.audio.Constants;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.Mp3StreamEncoder;
import com.bradarex.tingnaoai.uni_tincard.TNOggOpusStreamWriter;
import com.bradarex.tingnaoai.uni_tincard.TcAudioRecordTimer;
import com.bradarex.tingnaoai.uni_tincard.TinCardFileData;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bridges the TinCard BLE device to Flutter: it serves method calls per engine and pushes device
 * events through an event sink. Channel maps are keyed by engine so that several Flutter engines
 * can each hold their own channels.
 */
public final class FlutterTinCardBridge
    implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

  public static int bufferSendCount = 0;
  public static int heartbeatCount;
  public static int jsCallbackCount;
  private static final String TAG = "FlutterTinCardBridge ";
  public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_tincard";
  public static final String EVENT_CHANNEL = "com.tingnaoai/flutter_tincard_events";

  // flutter render 引擎代码
  private final Map<FlutterEngine, MethodChannel> methodChannels =
      new ConcurrentHashMap<>();
  private final Map<FlutterEngine, io.flutter.plugin.common.EventChannel>
      eventChannels = new ConcurrentHashMap<>();

  /**
   * Audio parameters come from the codec library's constants. With 16000 Hz and 320 samples per
   * frame, each frame lasts 20 ms.
   */
  private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

  private static final int FRAME_SIZE = Constants.FrameSize._320.value;

  // 单声道 / 双声道每帧 Opus 数据长度
  private static final int ONE_FRAME_OPUS_MONO_LEN = 40;
  private static final int ONE_FRAME_OPUS_STEREO_LEN = 80;
  /**
   * The stream sentinel checks every 5000 ms and gives up after 3 checks, so it watches for about
   * 15 s in total.
   */
  private static final int STREAM_SENTINEL_INTERVAL_MS = 5000;

  private static final int STREAM_SENTINEL_MAX_CHECKS = 3;

  private FileOutputStream mDownloadFileStream;

  private ScheduledExecutorService streamSentinelExecutor;
  private ScheduledFuture<?> streamSentinelFuture;
  /**
   * The frame counter is atomic because frames arrive on a different thread from the one that
   * reads the count during sentinel checks.
   */
  private final AtomicLong onStreamFrameCount = new AtomicLong(0L);
  private int streamSentinelCheckTimes = 0;
  private long streamSentinelStartTs = 0L;
  private String opusSentinelSessionId = "";

  /**
   * Volatile, so that a singleton published by one thread is seen fully built by others.
   */
  private static volatile FlutterTinCardBridge sInstance;

  /**
   * Bound to the main looper so that posted work, such as EventSink calls, runs on the platform
   * thread that Flutter channels require.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private boolean isRecording = false; // 初始化为false
  private boolean isPaused = false; // 暂停状态

  public int TNRecordingProgressReportInterval = 10;
  /**
   * Gap allowed between heartbeats before recording is treated as abnormal, in milliseconds,
   * compared against lastHeartbeatTime.
   */
  public int TNRecordingHeartbeatAbnormalThreshold = 15000;

  private long recordingStartTime = 0L;

  private Context appContext;

  private BroadcastReceiver bluetoothStateReceiver;

  private String currentRecordingSessionId;

  private String currentRecordFilePath;

  private TNOggOpusStreamWriter mOggWriter;

  private Mp3StreamEncoder mp3StreamEncoder;
  private String mp3OutputPath;
  private boolean enableMp3Conversion = true;

  // TinCard SDK related fields
  private PelbeDexBleManager bleManager;
  private PelbeDexBleDevice currentDevice;
  private List<PelbeDexBleDevice> easyBleDevices;

  // EventSink for streaming to Flutter
  private EventChannel.EventSink eventSink;

  /**
   * Pending Flutter results are held here so that asynchronous device replies can complete them
   * later. Each one may be answered only once.
   */
  private MethodChannel.Result permissionResult;
  private MethodChannel.Result startRecordResult;

  private long lastHeartbeatTime;

  // TinCard state tracking
  private CountDownTimer startRecordTimer;
  private CountDownTimer stopRecordTimer;
  private TcAudioRecordTimer recordAliveTimer;

  private String mBleMac;
  private String mBleName;

  private String mLabelSN;
  private String mAuthSN;
  private String mWifiMac;
  private int mProtocolVersion;
  private String hardwareVersion;
  private String softwareVersion;

  private int recordMode = 0;
  private int offTime = 3;
  private int batteryLevel = 0;
  private long freeStorage = 0L;
  private long totalStorage = 0L;

  /**
   * Files queued for download and for deletion. When autoDeleteFile is set, downloaded files are
   * expected to move on to the delete list.
   */
  private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
  private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
  private boolean autoDeleteFile = false;
  private boolean isWifiDownload = false;
  private TinCardFileData mCurrentFileData = null;
  private long lastSwitchTime = 0L;
  private boolean mCancelDownloadFile = false;

  private final PelbeDexBleScanCallback scanCallback =
      new PelbeDexBleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
          // no-op
        }

        // Each scan hit is forwarded to Flutter before it is added to easyBleDevices. That list
        // must be created before scanning starts; otherwise the add throws and the catch below
        // silently drops the device from the list, although Flutter has already been told about
        // it.
        @Override
        public void onScanning(PelbeDexBleDevice result) {
          try {
            TnLogUtil.debug(
                TAG, "扫描到设备: " + result.getName() + " (" + result.getMac() + ")");
            JSONObject jsonResult = new JSONObject();

            jsonResult.put("deviceName", result.getName());
            jsonResult.put("deviceMac", result.getMac());

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "扫描中");
            scanEventData.put("deviceData", jsonResult);

            fireGlobalEventCallback("onScanning", scanEventData);
            // Devices are appended without a duplicate check, so a device seen in repeated
            // advertisements can appear more than once.
            easyBleDevices.add(result);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_found_one_device");
            map.put("success", "true");
            map.put("message", "扫描到设备：" + result.getMac());
            TnLogManager.getInstance().addLog(map);
          } catch (Exception e) {

          }
        }

        @Override
        public void onScanFinished(List<PelbeDexBleDevice> results) {
          // no-op
        }
      };

  /**
   * Connection callbacks mirror each BLE lifecycle step to Flutter and to the log manager. Each
   * body is wrapped in try/catch, so a failure in event delivery or logging never escapes into the
   * BLE library's callback thread.
   */
  private final PelbeDexBleConnectCallback connectCallback =
      new PelbeDexBleConnectCallback() {

        @Override
        public void onStartConnect(PelbeDexBleDevice device) {

          try {

            TnLogUtil.debug(TAG, "开始连接: " + device.getName());

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "开始连接");

            fireGlobalEventCallback("onStartConnect", scanEventData);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_start_connect");
            map.put("success", "true");
            map.put("message", "TinCard开始连接");
            TnLogManager.getInstance().addLog(map);

          } catch (Exception e) {

          }
        }

        @Override
        public void onConnectSuccess(
            PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
          try {
            TnLogUtil.debug(TAG, "连接成功: ");
            currentDevice = device;

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "连接成功");

            fireGlobalEventCallback("onConnectSuccess", scanEventData);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_connect_success");
            map.put("success", "true");
            map.put("message", "TinCard连接成功，mac值：" + device.getMac());
            TnLogManager.getInstance().addLog(map);

          } catch (Exception e) {
          }
        }

        // The event sent to Flutter carries success=true even on failure, so Flutter must tell
        // outcomes apart by event name. Only the log entry records success=false.
        @Override
        public void onConnectFail(PelbeDexBleDevice device, BleException exception) {
          try {
            TnLogUtil.debug(TAG, "连接失败: ");

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "连接失败");

            fireGlobalEventCallback("onConnectFail", scanEventData);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_connect_fail");
            map.put("success", "false");
            map.put(
                "message", "TinCard连接失败，error：" + exception.getDescription());
            TnLogManager.getInstance().addLog(map);
          } catch (Exception e) {
          }
        }

        // Recording state is torn down only while a recording is active, and currentDevice is
        // cleared only on that path. After an idle disconnect the last device reference is kept.
        @Override
        public void onDisConnected(
            boolean isActiveDisConnected,
            PelbeDexBleDevice device,
            BluetoothGatt gatt,
            int status) {
          try {
            TnLogUtil.debug(TAG, "设备断开连接: ");
            // 断开连接时自动清理录音状态
            if (isRecording) {
              currentDevice = null;
              TnLogUtil.debug(TAG, "设备断开连接，自动清理录音状态");
              cleanupRecordingState();
              sendLogIfAvailable("设备断开连接，录音已自动停止", "RecordStop", true);
            }
            // Both timers are dropped on every disconnect so that a later connection never reuses
            // a timer bound to the old link. The timers are dereferenced here, not cancelled.
            startRecordTimer = null;
            stopRecordTimer = null;

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "连接已断开");

            fireGlobalEventCallback("onDisConnected", scanEventData);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_dis_connect_success");
            map.put("success", "true");
            map.put("message", "TinCard断开连接，mac值：" + device.getMac());
            TnLogManager.getInstance().addLog(map);
          } catch (Exception e) {
            // Unlike the other callbacks, failures here are logged, because a swallowed exception
            // could hide a half-cleaned recording state.
            TnLogUtil.debug(TAG, "处理断开连接事件异常: " + e.getMessage());
          }
        }
      };
}
