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
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import android.text.TextUtils;
import com.blankj.utilcode.util.FileUtils;
import com.pelbedex.audio.Opus;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.data.ErrorType;
import com.bradarex.tingnaoai.audiorecord.TnRecordingLogHelper;
import java.util.Arrays;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.google.gson.reflect.TypeToken;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import java.io.File;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.uni_tincard.AESUtil;
import io.flutter.plugin.common.MethodCall;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import com.blankj.utilcode.util.PermissionUtils;
import java.util.HashSet;
import java.util.Set;
import android.net.wifi.WifiManager;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.exception.OTAException;
import com.bradarex.tingnaoai.uni_tincard.AppKeepAliveService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * Bridges the TinCard BLE device to Flutter: it serves method calls per engine and pushes device
 * events through an event sink. Channel maps are keyed by engine so that several Flutter engines
 * can each hold their own channels.
 *
 * Flutter TinCard桥接器 - Native实现
 * 通过MethodChannel处理调用，通过EventChannel推送录音回调
 *
 * Bridges Flutter method calls to the TinCard Bluetooth manager. Most device commands need both
 * bleManager and currentDevice to be set; when either is null they are skipped, silently for
 * methods that take no Result.
 */
public final class FlutterTinCardBridge
    implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

  /**
   * Counts PCM buffers handed to processPCMBuffer while a recording is live. It is static, set to
   * zero when onRecord confirms a start and again in stopRecordingAndCleanup, and its value goes
   * into the progress and end-of-recording logs.
   */
  public static int bufferSendCount = 0;
  /**
   * Incremented once per handleRecordAlive call while isRecording is true. It is reset on start
   * confirmation and in stopRecordingAndCleanup; startRecordAliveTimer and clearRecordAliveTimer
   * write their logs only while it is still zero.
   */
  public static int heartbeatCount;
  /**
   * Reset together with the other two counters and passed unchanged into every recording log call
   * alongside them.
   */
  public static int jsCallbackCount;
  private static final String TAG = "FlutterTinCardBridge ";
  /**
   * The Dart side has to open channels with exactly these names; attachToEngine builds both
   * channels from the same literal strings, so changing one here means changing it there too.
   */
  public static final String METHOD_CHANNEL = "com.tingnaoai/flutter_tincard";
  public static final String EVENT_CHANNEL = "com.tingnaoai/flutter_tincard_events";

  // flutter render 引擎代码
  private final Map<FlutterEngine, MethodChannel> methodChannels =
      new ConcurrentHashMap<>();
  /**
   * Both maps are concurrent so that invokeFlutterMethod can iterate the channels on the main
   * thread while another thread attaches or detaches an engine without a
   * ConcurrentModificationException.
   */
  private final Map<FlutterEngine, io.flutter.plugin.common.EventChannel>
      eventChannels = new ConcurrentHashMap<>();

  /**
   * Used as the rate for the Opus decoder, the OGG writer, both MP3 encoders and the sampleRate
   * field of every PCM event; processPCMBuffer's first-frame log reports it as 16000.
   */
  private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;

  /**
   * Passed as the frame size to every Opus.decode call, both for live onStream packets and for
   * offline opusToPcm conversion.
   */
  private static final int FRAME_SIZE = Constants.FrameSize._320.value;

  // 单声道 / 双声道每帧 Opus 数据长度
  private static final int ONE_FRAME_OPUS_MONO_LEN = 40;
  /**
   * A downloaded file whose frameSize is 40 is written as mono OGG; any other value is written as
   * stereo, and a missing frameSize falls back to 80. opusToPcm reads fixed 80-byte or 40-byte
   * frames using the same two lengths.
   */
  private static final int ONE_FRAME_OPUS_STEREO_LEN = 80;
  /**
   * With checks every 5000 ms and at most 3 checks, the sentinel gives up after 3 * 5000 / 1000 =
   * 15 seconds without any onStream frame.
   */
  private static final int STREAM_SENTINEL_INTERVAL_MS = 5000;

  private static final int STREAM_SENTINEL_MAX_CHECKS = 3;

  /**
   * Raw byte stream of the file currently being downloaded. onFileStream opens it on packet 1 and
   * closes it on the last packet; cancel and the final onFinished also close it, and a write error
   * drops the reference.
   */
  private FileOutputStream mDownloadFileStream;

  /**
   * The sentinel runs on its own single daemon thread. onStreamFrameCount is atomic because the
   * BLE callback thread increments it while the sentinel thread reads it; the other sentinel
   * fields are reset on each startStreamSentinel.
   */
  private ScheduledExecutorService streamSentinelExecutor;
  private ScheduledFuture<?> streamSentinelFuture;
  private final AtomicLong onStreamFrameCount = new AtomicLong(0L);
  private int streamSentinelCheckTimes = 0;
  private long streamSentinelStartTs = 0L;
  private String opusSentinelSessionId = "";

  /**
   * volatile so that the double-checked locking in getInstance never hands out a reference to a
   * half-built object.
   */
  private static volatile FlutterTinCardBridge sInstance;

  /**
   * Every channel call and every Result answered from a callback is posted here, because Flutter
   * channel messages must be sent on the platform's main thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Becomes true only when onRecord confirms a start while startRecordTimer is set, not when
   * startRecord is called. processPCMBuffer drops frames and handleRecordAlive refuses heartbeats
   * while it is false.
   */
  private boolean isRecording = false; // 初始化为false
  /**
   * A software pause: the device keeps recording and streaming, but processPCMBuffer drops every
   * frame while this is true, so neither the MP3 file nor Dart receives audio.
   */
  private boolean isPaused = false; // 暂停状态

  /**
   * A progress log is written on every 10th heartbeat, and a gap above 15000 ms between two
   * heartbeats is logged as abnormal in handleRecordAlive.
   */
  public int TNRecordingProgressReportInterval = 10;
  public int TNRecordingHeartbeatAbnormalThreshold = 15000;

  private long recordingStartTime = 0L;

  private Context appContext;

  private BroadcastReceiver bluetoothStateReceiver;

  /**
   * Session id generated when a start is confirmed; every recording log entry is keyed by it,
   * including the timeout logs in startRecord and stopRecord.
   */
  private String currentRecordingSessionId;

  /**
   * Path whose size goes into the end-of-recording log in onRecord; it is set back to an empty
   * string once a stop has been handled.
   */
  private String currentRecordFilePath;

  /**
   * OGG container writer for the file being downloaded; it receives the same packets as the raw
   * stream and is finished on the last packet, on cancel, or when packet 1 of the next file
   * arrives.
   */
  private TNOggOpusStreamWriter mOggWriter;

  /**
   * Streams PCM to MP3 during a live recording. mp3OutputPath is chosen in startRecord before the
   * device confirms, and the same path is returned to Dart in the start Result.
   */
  private Mp3StreamEncoder mp3StreamEncoder;
  private String mp3OutputPath;
  /**
   * When false, initMp3StreamEncoder returns at once and processPCMBuffer skips encoding, so only
   * the PCM events remain.
   */
  private boolean enableMp3Conversion = true;

  // TinCard SDK related fields
  private PelbeDexBleManager bleManager;
  /**
   * Set in onConnectSuccess and read by nearly every command; onDisConnected clears it only when a
   * recording was running.
   */
  private PelbeDexBleDevice currentDevice;
  /**
   * Devices reported by the current scan, recreated empty by startScan; connectToDevice looks up
   * the requested MAC in this list.
   */
  private List<PelbeDexBleDevice> easyBleDevices;

  // EventSink for streaming to Flutter
  private EventChannel.EventSink eventSink;

  /**
   * Pending Results answered later from callbacks. Each is set to null as soon as it is answered,
   * so a Result is never answered twice by the timeout and confirmation paths.
   */
  private MethodChannel.Result permissionResult;
  private MethodChannel.Result startRecordResult;

  /**
   * Time of the previous heartbeat; zero means none yet, which skips the abnormal-gap check on the
   * first heartbeat.
   */
  private long lastHeartbeatTime;

  // TinCard state tracking
  private CountDownTimer startRecordTimer;
  private CountDownTimer stopRecordTimer;
  private TcAudioRecordTimer recordAliveTimer;

  /**
   * Device identity and version values filled in by onBlePrepared, onAuthSN, onBleName and
   * onQueryVersion; getDeviceInfo returns them as they stand, so they are null until those answers
   * arrive.
   */
  private String mBleMac;
  private String mBleName;

  private String mLabelSN;
  private String mAuthSN;
  private String mWifiMac;
  private int mProtocolVersion;
  private String hardwareVersion;
  private String softwareVersion;

  /**
   * Set by onSwitch. Mode 0 uses a two-channel decoder plus noise cancellation, mode 1 a
   * one-channel decoder with PCM passed through unchanged.
   */
  private int recordMode = 0;
  /**
   * Idle shutdown time sent to the device; setOffTime keeps this value when no offTime argument is
   * given, and onOffTime overwrites it with the device's answer.
   */
  private int offTime = 3;
  /**
   * Only the value part of onUpdateBattery is kept here and reported by getDeviceInfo.
   */
  private int batteryLevel = 0;
  private long freeStorage = 0L;
  private long totalStorage = 0L;

  /**
   * Download queue. Its head is taken as a one-element subList into mDeleteFileList, which is the
   * file currently in flight; finished files are removed from the queue in onFinished.
   */
  private List<TinCardFileData> mDownloadFileList = new ArrayList<>();
  /**
   * Current download batch of one file. onFileStream takes its first entry as mCurrentFileData,
   * and onFinished caches that entry in preferences before removing it from the queue.
   */
  private List<TinCardFileData> mDeleteFileList = new ArrayList<>();
  /**
   * Passed with every downloadRecordFiles request; set from the isDelete argument of downloadFile.
   */
  private boolean autoDeleteFile = false;
  /**
   * Chooses Wi-Fi or BLE transfer for the queue; it also decides whether mCurrentFileData survives
   * onFinished and which log events and speed reports are written.
   */
  private boolean isWifiDownload = false;
  /**
   * File data of the download in progress, taken from mDeleteFileList on packet 1; speed reports,
   * exception events and cancel cleanup all read it.
   */
  private TinCardFileData mCurrentFileData = null;
  /**
   * Mode-switch events within 10 seconds of this time are stored but not forwarded. onBlePrepared
   * sets it, so the answer to the querySwitch sent right after connecting does not raise an
   * onModeSwitch event.
   */
  private long lastSwitchTime = 0L;
  /**
   * Set by cancelDownloadFileInternal and cleared by downloadFile; while set, onFinished returns
   * before caching the file or requesting the next one.
   */
  private boolean mCancelDownloadFile = false;

  /**
   * Scan results are forwarded to Dart one device at a time; the start and finish callbacks are
   * not used.
   */
  private final PelbeDexBleScanCallback scanCallback =
      new PelbeDexBleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
          // no-op
        }

        @Override
        public void onScanning(PelbeDexBleDevice result) {
          try {
            TnLogUtil.debug(
                TAG, "扫描到设备: " + result.getName() + " (" + result.getMac() + ")");
            // fastjson's JSONObject is a Map, so normalize later copies it into a plain HashMap
            // that the Flutter codec can send.
            JSONObject jsonResult = new JSONObject();

            jsonResult.put("deviceName", result.getName());
            jsonResult.put("deviceMac", result.getMac());

            Map<String, Object> scanEventData = new HashMap<>();
            scanEventData.put("success", true);
            scanEventData.put("message", "扫描中");
            scanEventData.put("deviceData", jsonResult);

            fireGlobalEventCallback("onScanning", scanEventData);
            // Kept so connectToDevice can later find the device object by its MAC; the log entry
            // below is only written once the add has succeeded.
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
   * Relays connection progress to Dart as onStartConnect, onConnectSuccess, onConnectFail and
   * onDisConnected events and writes one log entry for each.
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
            // currentDevice is set here, before onBlePrepared runs its queries, which return early
            // while it is still null.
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
              releaseRecordingResources();
              cleanupRecordingState();
              sendLogIfAvailable("设备断开连接，录音已自动停止", "RecordStop", true);
            }
            // Dropping both timer references means a later onRecord no longer matches a pending
            // start or stop after the link is gone.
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
            TnLogUtil.debug(TAG, "处理断开连接事件异常: " + e.getMessage());
          }
        }
      };

    // BLE 回调
    private final PelbeDexBleCallback bleCallback = new PelbeDexBleCallback() {
        @Override
        public void onBlePrepared() {
            try {
                if (bleManager == null || currentDevice == null) {
                    return;
                }
                lastSwitchTime = System.currentTimeMillis();
                TnLogUtil.debug("FlutterTinCardBridge ", "设备已准备完毕:" + currentDevice.getMac());

                // Device info is read only when the device reports ability 23, and call and EDR
                // state are queried only with ability 26; other devices skip these queries.
                if (hasAbility(23)) {
                    bleManager.readDeviceInfo(currentDevice);

                }
                if (hasAbility(26)) {
                    bleManager.queryCall(currentDevice);
                    bleManager.queryEdr(currentDevice);
                }

                mBleName = currentDevice.getName();
                mProtocolVersion = currentDevice.getProtocolVersion();
                bleManager.queryBattery(currentDevice);
                bleManager.queryVersion(currentDevice);
                bleManager.queryDeviceStorage(currentDevice);
                bleManager.queryAuthSN(currentDevice);
                bleManager.queryOffTime(currentDevice);
                bleManager.setFilesCallback(currentDevice, mFilesCallback);
                bleManager.querySwitch(currentDevice);

            } catch (Exception e) {
            }
        }

        @Override
        public void onBleFailed(ErrorType errorType) {
            // MTU and NOTIFY failures are ignored; SDK, NOISE_CANCELLATION and APP_KEY failures
            // each reach Dart as an onBleFailed event carrying the error type name; anything else
            // is only logged.
            switch (errorType) {
                case MTU:
                    break;
                case NOTIFY:
                    break;
                case SDK: {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "硬件SDK激活失败");
                    fireGlobalEventCallback("onBleFailed", params);
                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_sdk");
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：SDK");
                    TnLogManager.getInstance().addLog(logParams);

                    break;
                }

                case NOISE_CANCELLATION: {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "算法功能异常");
                    fireGlobalEventCallback("onBleFailed", params);

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_noise_cancellation");
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：NOISE_CANCELLATION");
                    TnLogManager.getInstance().addLog(logParams);

                    break;
                }

                case APP_KEY: {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("errorType", errorType.toString());
                    params.put("message", "AppKey验证失败");
                    fireGlobalEventCallback("onBleFailed", params);

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_ble_fail_app_key");
                    logParams.put("success", "true");
                    logParams.put("message", "Ble异常：APP_KEY");
                    TnLogManager.getInstance().addLog(logParams);
                    break;
                }

                default:
                    TnLogUtil.debug("FlutterTinCardBridge ", "硬件异常：" + errorType.toString());
                    break;
            }
        }


        @Override
        public void onFactory(boolean status) {
            TnLogUtil.debug("FlutterTinCardBridge ", "恢复出厂设置：" + status);

        }

        @Override
        public void onFormatStorage(boolean status, long freeStorage, long totalStorage) {
            TnLogUtil.debug("FlutterTinCardBridge ", "格式化存储空间：" + status + "，剩余：" + freeStorage + "，总大小：" + totalStorage);

            try {
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);
                params.put("freeSpace", freeStorage);
                params.put("totalSpace", totalStorage);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "格式化设备");
                extraParams.put("data", params);
                fireGlobalEventCallback("onFormatStorage", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_format_device" + (status ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard格式化操作：" + (status ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onStream(byte[] opusData, int frameLen, int totalLen) {
            // Counted before any decoding, so the stream sentinel sees that packets arrive even
            // when every frame fails to decode.
            onStreamFrameCount.incrementAndGet();

            // 音频数据处理
            try {
                // Integer division: the buffer holds whole frames of frameLen bytes. For example
                // totalLen 240 and frameLen 80 give 3 frames; a remainder of less than one frame
                // is not decoded. A frameLen of 0 throws here and is caught by the outer handler.
                int itemCount = totalLen / frameLen;
                for (int i = 0; i < itemCount; i++) {
                    // Slices out frame i as bytes from i * frameLen up to (i + 1) * frameLen; with
                    // frameLen 80, frame 2 covers bytes 160 to 239.
                    byte[] curFrame = Arrays.copyOfRange(opusData, i * frameLen, (i + 1) * frameLen);

                    if (curFrame.length == 0) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ", "帧数据为空或长度为0: i=" + i);
                        continue;
                    }

                    try {
                        // OPUS解码
                        byte[] pcmBuf = Opus.decode(curFrame, FRAME_SIZE);
                        if (pcmBuf == null) {
                            TnLogUtil.eDebug("FlutterTinCardBridge ", "Opus.decode返回null, i=" + i + ", frameLen=" + curFrame.length);
                            continue;
                        }
                        // Mode 0 frames pass through noise cancellation, which can return null;
                        // such a frame is skipped and nothing is pushed for it.
                        if (recordMode == 0) {
                            byte[] buffer = NoiseCancellation.processData(pcmBuf);
                            if (buffer != null) {
                                processPCMBuffer(buffer);
                            }
                        } else {
                            processPCMBuffer(pcmBuf);
                        }
                    } catch (Exception e) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ", "OPUS解码失败: " + e.getMessage());
                        continue;
                    }
                }

            } catch (Exception e) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "音频数据处理失败" + e.getMessage());
            }

        }

        @Override
        public void onUpdateBattery(int status, int isOnline, int value) {
            // 更新电量
            TnLogUtil.debug("FlutterTinCardBridge ", "更新电量: " + status + " " + isOnline + " " + value);

            // 更新电量值
            batteryLevel = value;

        }

        @Override
        public void onBound(boolean status, boolean isBound) {
            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);
                params.put("isBound", isBound);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "绑定设备");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带绑定结果
                fireGlobalEventCallback("onBound", extraParams);
                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_bound_device" + (isBound ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard绑定：" + (isBound ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);

            } catch (Exception e) {
            }

        }

        @Override
        public void onUnbound(boolean status) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "解绑设备: " + status);

                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("isSuccess", status);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "解绑设备");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带解绑结果
                fireGlobalEventCallback("onUnBound", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_un_bound_device" + (status ? "_success" : "_failed"));
                logParams.put("success", "true");
                logParams.put("message", "TinCard解除绑定：" + (status ? "成功" : "失败"));
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onRecord(int id, int status, int sampleRate, int channelNum, int recordMode, int filesize) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "onRecord录音状态:  " + id + " " + status + " " + sampleRate + " " + channelNum + " " + recordMode + " " + filesize);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_on_record");
                logParams.put("success", "true");
                logParams.put("message", "TinCard录音回调onRecord 状态：" + id + " 模式：" + status);
                TnLogManager.getInstance().addLog(logParams);

                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("mode", FlutterTinCardBridge.this.recordMode);
                params.put("recordStatus", id);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "设备扩展全局数据");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onDeviceExtra", extraParams);

                // A start is accepted only while startRecordTimer is set, that is after
                // startRecord sent the command; cancelling the timer first keeps its timeout from
                // answering the Result with an error.
                if (startRecordTimer != null && 1 == id) {
                    startRecordTimer.cancel();
                    isRecording = true;

                    startRecordAliveTimer();

                    sendLogIfAvailable("真实录音开始成功，心跳监控已启动", "RecordStart", false);

                    // The Result is taken and the field cleared before posting, so this answer and
                    // the timeout path cannot both reply to the same call.
                    final MethodChannel.Result result = startRecordResult;
                    startRecordResult = null;
                    mainHandler.post(() -> {
                        if (result != null) {
                            Map<String, Object> startResult = new HashMap<>();
                            startResult.put("filePath", mp3OutputPath);
                            startResult.put("success", true);
                            startResult.put("message", "开始录音命令已发送");
                            result.success(startResult);
                        }
                    });

                    // A new session id is made and all three counters reset only after the start
                    // is confirmed, so the recording logs count from this point.
                    currentRecordingSessionId = TnLogManager.getInstance().generateLaunchSessionId();
                    recordingStartTime = System.currentTimeMillis();
                    heartbeatCount = 0;
                    bufferSendCount = 0;
                    jsCallbackCount = 0;

                    Map<String, Object> recordConfig = new HashMap<>();
                    recordConfig.put("sample_rate", sampleRate);

                    TnRecordingLogHelper.getInstance().logRecordingStartWithConfig(currentRecordingSessionId, recordConfig);

                    // 初始化MP3流编码器
                    initMp3StreamEncoder(sampleRate, 1);

                    startKeepAliveService(null, null);

                    // Begins the 15-second watch for onStream frames now that the device reports
                    // that it is recording.
                    startStreamSentinel();
                } else if (stopRecordTimer != null && id == 0) {
                    stopRecordTimer.cancel();
                    TnLogUtil.debug("FlutterTinCardBridge ", "收到停止录音回调，开始处理成功逻辑");
                    closeMp3StreamEncoder();
                    // isRecording is checked before stopRecordingAndCleanup clears it, so the
                    // keep-alive service is only stopped when a start had actually been confirmed.
                    if (isRecording) {
                        stopKeepAliveService(null, null);
                    }
                    try {
                        stopRecordingAndCleanup();
                    } catch (Exception e) {
                        TnLogUtil.debug("FlutterTinCardBridge ", "stopRecordingAndCleanup异常: " + e.getMessage());
                    }
                    sendLogToJS("录音已停止", "RecordStop");
                    // 记录录音结束日志
                    if (!TextUtils.isEmpty(currentRecordingSessionId)) {
                        try {
                            // The size of currentRecordFilePath goes into the end-of-recording
                            // log; any failure here just skips that log entry.
                            long fileSize = FileUtils.getFileLength(currentRecordFilePath);
                            TnRecordingLogHelper.getInstance().logRecordingEnd(currentRecordingSessionId, true, 0, fileSize, currentRecordFilePath, heartbeatCount, bufferSendCount, jsCallbackCount);
                        } catch (Exception e) {
                        }
                    }

                    currentRecordFilePath = "";
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onRecordWithSN(int id, int status, int sampleRate, int channelNum, int recordMode, int filesize, int fileSN, String fileName) {
            try {
                onRecord(id, status, sampleRate, channelNum, recordMode, filesize);
                TnLogUtil.debug("FlutterTinCardBridge ", "onRecordWithSN 回调 status=" + id + " mode=" + status + " sampleRate=" + sampleRate + " channel=" + channelNum + " recordMode=" + recordMode + " recordTime=" + filesize + " sn=" + fileSN + " fileName=" + fileName);
                if (recordMode == 1 && id == 1 && !TextUtils.isEmpty(fileName)) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("success", true);
                    params.put("message", "TinCard录音回调数据");
                    params.put("status", id);
                    params.put("mode", status);
                    params.put("sampleRate", sampleRate);
                    params.put("channel", channelNum);
                    params.put("recordMode", recordMode);
                    params.put("recordTime", filesize);
                    params.put("sn", fileSN);
                    params.put("fileName", fileName);

                    fireGlobalEventCallback("onRecordFromTc", params);
                    TnLogUtil.debug("FlutterTinCardBridge ", "触发全局事件 onRecordFromTc，携带录音回调数据");

                    // 打印日志
                    Map<String, Object> logParams = new HashMap<>();
                    logParams.put("event", "tincard_onRecordFromTc");
                    logParams.put("success", "true");
                    logParams.put("message", "TinCard录音回调数据成功传递给JS");
                    logParams.put("params", params);
                    TnLogManager.getInstance().addLog(logParams);
                }

                Map<String, Object> params = new HashMap<>();
                params.put("event", "tincard_recording_callback_data");
                params.put("success", "true");
                params.put("message", "TinCard录音回调数据");
                params.put("status", id);
                params.put("mode", status);
                params.put("sampleRate", sampleRate);
                params.put("channel", channelNum);
                params.put("recordMode", recordMode);
                params.put("recordTime", filesize);
                params.put("sn", fileSN);
                params.put("fileName", fileName);
                TnLogManager.getInstance().addLog(params);
            } catch (Exception e) {
            }
        }

        @Override
        public void onAuthSN(String authSN, String bleMac, String wifiMac, String labelSN) {
            TnLogUtil.debug("FlutterTinCardBridge ", "认证码: " + authSN + " " + bleMac + " " + wifiMac + " " + labelSN);

            mAuthSN = authSN;
            mBleMac = bleMac;
            mWifiMac = wifiMac;
            mLabelSN = labelSN;

        }

        @Override
        public void onBleName(boolean status, String bleName) {
            TnLogUtil.debug("FlutterTinCardBridge ", "Ble名称: " + status + " " + bleName);

            mBleName = bleName;

            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("bleName", bleName);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "设备名称设置");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onBleName", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_set_blename_success");
                logParams.put("success", "true");
                logParams.put("message", "TinCard设备名称设置：" + bleName);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "设置设备名称异常: " + e.getMessage());
            }
        }

        @Override
        public void onOffTime(boolean status, int offTime) {
            // 待机时间
            TnLogUtil.debug("FlutterTinCardBridge ", "待机时间: " + status + " " + offTime);

            FlutterTinCardBridge.this.offTime = offTime;

            try {
                // 🔥 新建JSONObject数据域
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("offTime", offTime);

                // 🔥 转换为Map格式传递给JS
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "待机时长设置");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onOffTime", extraParams);

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_set_offtime_success");
                logParams.put("success", "true");
                logParams.put("message", "TinCard待机时长设置：" + offTime);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }

        }

        @Override
        public void onReadDeviceInfo(String ssid, String wifipsw, String ip, String domain, String dnsServer, String gateway, String mask) {
            TnLogUtil.debug("FlutterTinCardBridge ", "设备信息: " + ssid + " " + wifipsw + " " + ip + " " + domain + " " + dnsServer + " " + gateway + " " + mask);
        }

        @Override
        public void onDeviceRecord(int devRecord, int lowPower, int autoRecordTime) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "设备录音指令: " + devRecord + " " + lowPower + " " + autoRecordTime);

                JSONObject params = new JSONObject();

                params.put("status", devRecord);
                params.put("mode", lowPower);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "硬件指令");
                extraParams.put("data", params);

                fireGlobalEventCallback("onDeviceRecord", extraParams);
                // 打印日志
                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_on_device_record");
                logParam.put("success", "true");
                logParam.put("message", "TinCard硬件指令回调：onDeviceRecord");
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCommandFailed(String repeatErrCode) {
        }

        @Override
        public void onDeviceStorage(long leftStorage, long allStorage) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "存储空间: " + leftStorage + " " + allStorage);

                FlutterTinCardBridge.this.freeStorage = leftStorage;
                FlutterTinCardBridge.this.totalStorage = allStorage;

                if (leftStorage > 0 && allStorage > 0) {
                    JSONObject params = new JSONObject();
                    params.put("freeStorage", freeStorage);
                    params.put("totalStorage", totalStorage);

                    Map<String, Object> extraParams = new HashMap<>();
                    extraParams.put("success", true);
                    extraParams.put("message", "设备扩展全局数据");
                    extraParams.put("data", params);

                    fireGlobalEventCallback("onDeviceExtra", extraParams);
                }

                // 打印日志
                Map<String, Object> logParams = new HashMap<>();
                logParams.put("event", "tincard_device_storage");
                logParams.put("success", "true");
                logParams.put("message", "TinCard存储空间数据：" + freeStorage + " " + totalStorage);
                TnLogManager.getInstance().addLog(logParams);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCall(int number, String callNumber) {
            //是否打电话
            TnLogUtil.debug("FlutterTinCardBridge ", "通话状态: " + number + " " + callNumber);
        }

        @Override
        public void onSwitch(int mode) {
            try {
                recordMode = mode;
                long now = System.currentTimeMillis();
                if (now - lastSwitchTime < 10000) {
                    lastSwitchTime = System.currentTimeMillis();
                    return;
                }

                TnLogUtil.debug("FlutterTinCardBridge ", "切换模式: " + mode);
                JSONObject params = new JSONObject();
                params.put("mode", mode);

                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "录音模式切换");
                extraParams.put("data", params);

                // 🔥 触发全局事件，携带数据
                fireGlobalEventCallback("onModeSwitch", extraParams);

                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_switch_mode_success");
                logParam.put("success", "true");
                logParam.put("message", "TinCard硬件切换录音模式：" + recordMode);
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }

        @Override
        public void onSetVolume(int volume) {
            //音量
            TnLogUtil.debug("FlutterTinCardBridge ", "音量: " + volume);
        }

        @Override
        public void onQueryVersion(String firmwareVer, String hardwareVer) {
            //固件版本
            TnLogUtil.debug("FlutterTinCardBridge ", "软件版本: " + firmwareVer + " /硬件版本： " + hardwareVer);

            softwareVersion = firmwareVer;
            hardwareVersion = hardwareVer;

        }

        @Override
        public void onMicGain(boolean status, int mode, int mic1, int mic2) {
            try {
                TnLogUtil.debug("FlutterTinCardBridge ", "麦克风增益: " + status + " / " + mode + " / " + mic1 + " / " + mic2);

                // 构建返回给JS的数据
                JSONObject params = new JSONObject();
                params.put("status", status);
                params.put("mode", mode);
                params.put("mic1Gain", mic1);
                params.put("mic2Gain", mic2);

                // 触发全局事件，携带数据
                Map<String, Object> extraParams = new HashMap<>();
                extraParams.put("success", true);
                extraParams.put("message", "麦克增益回调");
                extraParams.put("data", params);

                fireGlobalEventCallback("onMicGain", extraParams);

                // 打印日志
                Map<String, Object> logParam = new HashMap<>();
                logParam.put("event", "tincard_onMicGain");
                logParam.put("success", "true");
                logParam.put("message", "麦克增益回调：" + status + " / " + mode + " / " + mic1 + " / " + mic2);
                TnLogManager.getInstance().addLog(logParam);
            } catch (Exception e) {
            }
        }
    };
    /**
     * Baseline for getDownloadFileSpeed: bytes downloaded and time at the last measurement, where
     * a zero time means the next packet starts a new measurement.
     */
    private long mLastDownloadedSize = 0L;
    private long mLastSpeedCheckTime = 0L;

    // File-download and Wi-Fi status callbacks that relay TinCard events to Flutter and to the log.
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

                        // The head of the queue becomes the current one-element batch, a subList
                        // view over mDownloadFileList, and is requested with the Wi-Fi flag set; a
                        // START_DOWNLOAD status follows.
                        if (bleManager != null && currentDevice != null) {
                            mDeleteFileList = new ArrayList<>();
                            mDeleteFileList = mDownloadFileList.subList(0, 1);
                            TnLogUtil.debug("FlutterTinCardBridge ", "CONNECTED 开始下载文件: " + GsonUtils.toJson(mDeleteFileList));

                            List<PelbeDexDownloadFile> files = new ArrayList<>();
                            files = getDownloadFiles(mDeleteFileList);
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
                if(currentPacket == 1){
                    // 1. 关闭旧文件
                    if(mDownloadFileStream != null){
                        mDownloadFileStream.close();
                        mCurrentFileData = null;
                        mLastDownloadedSize = 0;
                        mLastSpeedCheckTime = 0;
                    }
                    // 2. 关闭旧OGG流（防止残留）
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.finish();
                        mOggWriter = null;
                    }
                    
                    // The file being received is always the head of the current batch; its
                    // transport and downloaded size are reset before writing.
                    if(mDeleteFileList != null && !mDeleteFileList.isEmpty()){
                        mCurrentFileData = mDeleteFileList.get(0);
                        mCurrentFileData.bleOrWifi = isBleTransfer;
                        mCurrentFileData.downloadedSize = 0;

                        // ===== 创建OGG输出文件 =====
                        mCurrentFileData.beginTime = System.currentTimeMillis();
                        // Output names are built as startTime_name; a name without .raw is
                        // replaced by a generated name ending in .raw. For example startTime 100
                        // and name rec.raw give 100_rec.raw, while name rec.opus gives a
                        // timestamped default name.
                        String filePath = mCurrentFileData.startTime + "_" + mCurrentFileData.name;
                        if(!TextUtils.isEmpty(filePath) && !filePath.contains(".raw")){
                            filePath = System.currentTimeMillis() + "_" + "default" + "_" + "tincard" + ".raw";
                        }
                        filePath = getDownloadFilePath(filePath);
                        // The OGG file sits next to the raw file with .raw replaced by .ogg, and
                        // filePath on the file data points at the OGG file.
                        String oggFilePath = filePath.replace(".raw", ".ogg");
                        
                        // The raw stream below is opened in append mode, so an old file with the
                        // same name is deleted first to keep its bytes out of the new download.
                        if(FileUtils.isFileExists(filePath)){
                            FileUtils.delete(filePath);
                        }
                        mCurrentFileData.filePath = oggFilePath;
                        // The raw stream goes to the .raw file; mOggWriter writes the .ogg file.
                        mDownloadFileStream = new FileOutputStream(filePath, true);
                        
                        // ===== 启动OGG写入 =====
                        int frameSize = (mCurrentFileData.frameSize > 0) ? mCurrentFileData.frameSize : ONE_FRAME_OPUS_STEREO_LEN;
                        // Exactly 40 bytes per frame means mono, any other positive value stereo;
                        // no frameSize falls back to the 80-byte stereo length.
                        int channels = (frameSize == ONE_FRAME_OPUS_MONO_LEN) ? 1 : 2;
                        mOggWriter = new TNOggOpusStreamWriter();
                        // If the writer cannot start it is dropped and the download continues into
                        // the raw file only; oggFilePath is then left unset.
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
                // For each packet the speed check runs first, then the raw write and the OGG
                // append, so getDownloadFileSpeed sees the size from before this packet.
                if (mDownloadFileStream != null && mCurrentFileData != null) {
                    getDownloadFileSpeed();
                    mDownloadFileStream.write(packetData, 0, packetData.length);
                    
                    // 追加数据到OGG
                    if (mOggWriter != null && mOggWriter.isStarted()) {
                        mOggWriter.appendOpusData(packetData);
                    }
                    
                    // On the last packet the file is marked downloaded and both outputs are
                    // closed; earlier packets only add their length to downloadedSize.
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
                // Any write or open failure drops the stream reference, so later packets of this
                // file are not written until packet 1 of another file opens a new stream.
                mDownloadFileStream = null;
            }
        }

        @Override
        public void onException(FilesReceiverException exception) {
            if (FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR == exception.getType()) {
                TnLogUtil.debug("FlutterTinCardBridge ", "文件列表获取失败");
                logException("FILES_LIST_ERROR");
                return;
            } else {
                switch (exception.getType()) {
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
            jumpToNextFile();
        }

        @Override
        public void onFinished(List<PelbeDexFile> successFiles) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("success", true);
            data.put("status", "downloadOne");
            data.put("message", "文件下载完成");
            data.put("fileSn", successFiles.get(0).sn);
            data.put("filePath", mDeleteFileList.get(0).filePath);
            data.put("oggFilePath", mDeleteFileList.get(0).oggFilePath);
            fireGlobalEventCallback("onOneFinished", data);
            

            // WIFI 下载计算速度
            long currentTime = System.currentTimeMillis();
            long timeDifference = currentTime - mLastSpeedCheckTime;
            // Integer division to kilobytes: 300000 bytes give 292. For a Wi-Fi file under 400 KB
            // finishing within one second of the last speed check, this size is sent as the speed
            // value.
            int fileSizeKb = successFiles.get(0).size / 1024;
            if (isWifiDownload && 
                timeDifference < 1000 && 
                fileSizeKb < 400) {
                Map<String, Object> speedDataMap = new HashMap<>();
                TnLogUtil.debug("FlutterTinCardBridge ", "下载完成一个，速度回调: " + fileSizeKb);
                speedDataMap.put("downloadSpeed", fileSizeKb);
                speedDataMap.put("totalSize", mCurrentFileData.size);
                fireGlobalEventCallback("onDownloadSpeed", speedDataMap);
                mLastSpeedCheckTime = System.currentTimeMillis();
            }

            // The local size comes from mCurrentFileData.filePath, which onFileStream set to the
            // OGG path, so it is the OGG file's length that is logged next to the device's size.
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
                // The next head becomes the new one-element batch and is requested with the same
                // transport and delete setting as the rest of the queue.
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
                    // With the queue empty the last raw stream is closed and the device told to
                    // stop sending.
                    mDownloadFileStream.close();
                }
                
                // 延时停止下载并关闭 Wi-Fi
                TnLogUtil.debug("FlutterTinCardBridge ", "onFinished 延时500ms后停止下载 ");

                if (bleManager != null && currentDevice != null) {
                    bleManager.stopDownloadFiles(currentDevice);
                }

                // After 400 ms the Wi-Fi transfer is switched off; after 500 ms the device Wi-Fi
                // is switched off and Dart receives onDownLoadFinished. Both check the device
                // first because it may have disconnected meanwhile.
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

    /**
     * Private so that every engine shares the single instance from getInstance.
     */
    private FlutterTinCardBridge() {
    }

    /**
     * Double-checked locking: the unsynchronized read covers the common case and the second check
     * inside the lock stops two threads from each building an instance.
     */
    public static FlutterTinCardBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterTinCardBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterTinCardBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Falls back to the application from Utils.getApp() when attachToEngine has not yet supplied a
     * context.
     */
    private Context getAppContext() {
        return appContext != null ? appContext : Utils.getApp();
    }
    private long mLastToPcmTime = 0L;
    private long mLastToMp3Time = 0L;

    /**
     * 绑定到某个 Flutter 引擎。
     */
    public void attachToEngine(FlutterEngine engine, Context context) {
        // Calling this again for the same engine replaces its channels instead of stacking
        // handlers; the stored context is the application context, so it outlives any activity.
        this.appContext = context.getApplicationContext();
        // 防重复绑定
        MethodChannel old = methodChannels.remove(engine);
        if (old != null) old.setMethodCallHandler(null);
        EventChannel oldE = eventChannels.remove(engine);
        if (oldE != null) oldE.setStreamHandler(null);

        MethodChannel ch = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(),
                "com.tingnaoai/flutter_tincard");
        ch.setMethodCallHandler(this);
        methodChannels.put(engine, ch);

        EventChannel ev = new EventChannel(engine.getDartExecutor().getBinaryMessenger(),
                "com.tingnaoai/flutter_tincard_events");
        ev.setStreamHandler(this);
        eventChannels.put(engine, ev);

        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard channels attached, engines=" + methodChannels.size());
    }

    /**
     * Removes only this engine's channels; the shared eventSink is left as it is, and only the
     * no-argument overload clears it.
     */
    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel m = methodChannels.remove(engine);
        if (m != null) m.setMethodCallHandler(null);
        EventChannel e = eventChannels.remove(engine);
        if (e != null) e.setStreamHandler(null);
    }


    /**
     * Detaches every engine and drops the event sink; later events are discarded until an engine
     * attaches and listens again.
     */
    public void detachFromEngine() {
        for (MethodChannel m : methodChannels.values()) m.setMethodCallHandler(null);
        methodChannels.clear();
        for (EventChannel e : eventChannels.values()) e.setStreamHandler(null);
        eventChannels.clear();
        eventSink = null;
    }

    // ============================================================
    // EventChannel.StreamHandler
    // ============================================================

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // All engines share this handler and a single sink field, so the most recent listener
        // receives PCM frames and any engine's cancel stops them for all.
        this.eventSink = events;
        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard events listening");
    }

    @Override
    public void onCancel(Object arguments) {
        this.eventSink = null;
        TnLogUtil.debug("FlutterTinCardBridge ", "TinCard events cancelled");
    }

    // ============================================================
    // Engine 出口：主动推送音频给 Dart
    // ============================================================

    /**
     * 录音回调音频：由 SDK 录音回调触发，必须 post 到 Main 调用 EventSink。
     */
    private void emitPcm(byte[] pcm16, int sampleRate) {
        // The sink is read when the posted block runs, not when the frame is queued, so frames
        // queued before a cancel are dropped with a log.
        mainHandler.post(() -> {
            EventChannel.EventSink sink = eventSink;
            if (sink == null) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "emitPcm: EventSink 为 null，帧已丢弃 bytes=" + pcm16.length);
                // === TNLOG END ===
                return;
            }
            Map<String, Object> payload = new HashMap<>();
            payload.put("action", "onRecord");
            payload.put("pcm", pcm16);
            payload.put("sampleRate", sampleRate);
            try {
                sink.success(payload);
            } catch (Exception ex) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "emitPcm failed: " + ex.getMessage());
                // === TNLOG END ===
            }
        });
    }

    // ============================================================
    // 推送通用事件给 Dart（所有 methodChannel）
    // ============================================================

    private void fireGlobalEventCallback(String name, Map<String, Object> payload) {
        // Events travel as method invocations on the MethodChannel, not on the EventChannel; the
        // event name becomes the method name on the Dart side.
        invokeFlutterMethod(name, payload);
    }

    // ============================================================
    // 内部 helper：invokeMethod for all engines
    // ============================================================

    private void invokeFlutterMethod(String name, Object payload) {
        // 内部 helper：所有通过 MethodChannel 的 invokeMethod 派发 Dart 事件的入口。
        // 必须 mainHandler.post，确保在 Main 线程（MethodChannel 内部要求）。
        final Object data = normalize(payload);
        mainHandler.post(() -> {
            if (methodChannels.isEmpty()) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "methodChannel 为空，丢弃事件 name=" + name);
                // === TNLOG END ===
                return;
            }
            for (MethodChannel ch : methodChannels.values()) {
                try {
                    ch.invokeMethod(name, data);
                } catch (Exception ex) {
                    // === TNLOG START ===
                    TnLogUtil.eDebug("FlutterTinCardBridge ",
                            "invokeFlutterMethod " + name + " failed: " + ex.getMessage());
                    // === TNLOG END ===
                }
            }
        });
    }


    /**
     * SDK 回调中遇到非 String key 的 Map 或非基本类型对象，转换为 Flutter 可序列化结构。
     * Flutter StandardMethodCodec 只支持 String/num/bool/byte[]/List/Map<String,Object>。
     */
    private static Object normalize(Object obj) {
        // Recursively copies maps and lists, turning every key into its String.valueOf form; other
        // values pass through unchanged. Example: {1: [ {a: 2} ]} becomes {"1": [ {"a": 2} ]}.
        // fastjson JSONObject and JSONArray are a Map and a List, so they are copied too.
        if (obj == null) return null;
        if (obj instanceof Map) {
            Map<?, ?> src = (Map<?, ?>) obj;
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : src.entrySet()) {
                out.put(String.valueOf(e.getKey()), normalize(e.getValue()));
            }
            return out;
        }
        if (obj instanceof List) {
            List<?> src = (List<?>) obj;
            List<Object> out = new ArrayList<>();
            for (Object o : src) out.add(normalize(o));
            return out;
        }
        return obj;
    }

    /**
     * SDK 返回的 List<PelbeDexFile> 经 fastjson 序列化为 Map，并在缺少 fileName 时用 name 补齐。
     */
    private List<Map<String, Object>> toFlutterFileList(List<PelbeDexFile> src) {
        List<Map<String, Object>> out = new ArrayList<>();
        // Each file bean is turned into a map by fastjson, keyed by its bean properties; a null
        // entry is skipped and a bean that fails to serialize still adds an empty map.
        if (src == null || src.isEmpty()) return out;
        for (PelbeDexFile f : src) {
            if (f == null) continue;
            Map<String, Object> item = new HashMap<>();
            try {
                JSONObject obj = (JSONObject) JSON.toJSON(f);
                if (obj != null) {
                    for (Map.Entry<String, Object> entry : obj.entrySet()) {
                        item.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Exception ex) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "toFlutterFileList serialize failed: " + ex.getMessage());
                // === TNLOG END ===
            }
            // Dart gets a fileName key even when the bean only has name: {name: "a.raw"} gains
            // fileName "a.raw", while an existing fileName is kept.
            Object nameVal = item.get("name");
            if (nameVal != null && !item.containsKey("fileName")) {
                item.put("fileName", nameVal);
            }
            out.add(item);
        }
        return out;
    }

    // ============================================================
    // Dart → Java MethodCallHandler
    // ============================================================

    /**
     * 把 MethodCall 的 arguments 转成 JSONObject（兼容 Map/null）。
     */
    private JSONObject argsOf(MethodCall call) {
        // Arguments that are not a map, including null, become an empty JSONObject, so handlers
        // never receive null arguments.
        Object a = call.arguments;
        if (a instanceof Map) {
            //noinspection unchecked
            return new JSONObject((Map<String, Object>) a);
        }
        return new JSONObject();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        try {
            JSONObject args = argsOf(call);
            switch (call.method) {
                case "initTinCard": initTinCard(args, result); break;
                case "requestPermissionsOnly": requestPermissionsOnly(result); break;
                case "isBlueEnable": isBlueEnable(result); break;
                case "startScan": startScan(args); result.success(null); break;
                case "setOffTime": setOffTime(args); result.success(null); break;
                case "getDownloadedToDeviceFiles": getDownloadedToDeviceFiles(result); break;
                case "stopScan": stopScan(args, result); break;
                case "connectToDevice": connectToDevice(args); result.success(null); break;
                case "disconnect": disconnect(args, result); break;
                case "boundDevice": boundDevice(args); result.success(null); break;
                case "unboundDevice": unboundDevice(args, result); break;
                case "startRecord": startRecord(args, result); break;
                case "pauseRecord": pauseRecord(args, result); break;
                case "resumeRecord": resumeRecord(args, result); break;
                case "stopRecord": stopRecord(args, result); break;
                case "setBleName": setBleName(args); result.success(null); break;
                case "isDeviceBounded": isDeviceBounded(args, result); break;
                case "getDeviceInfo": getDeviceInfo(args, result); break;
                case "isConnected": isConnected(args, result); break;
                case "getFileList": getFileList(args); result.success(null); break;
                case "downloadFile": downloadFile(args, result); break;
                case "cancelDownloadFile": cancelDownloadFile(result); break;
                case "deleteFiles": deleteFiles(args, result); break;
                case "handleJsCall": handleJsCall(args, result); break;
                case "handleDeleteFile": handleDeleteFile(args, result); break;
                case "otaUpdate": otaUpdate(args); result.success(null); break;
                case "handleDeleteTinCardFile": handleDeleteTinCardFile(); result.success(null); break;
                case "handleDeleteOneFile": handleDeleteOneFile(args); result.success(null); break;
                case "handleRecordAlive": handleRecordAlive(args, result); break;
                case "setMicGain": setMicGain(args, result); break;
                case "queryMicGain": queryMicGain(args, result); break;
                case "startKeepAliveService": startKeepAliveService(args, result); break;
                case "stopKeepAliveService": stopKeepAliveService(args, result); break;
                case "handleNotifyService": handleNotifyService(args, result); break;
                case "opusToPcm": opusToPcm(args); result.success(null); break;
                case "pcmToMp3": pcmToMp3(args); result.success(null); break;
                default: result.notImplemented(); break;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "onMethodCall " + call.method + " failed: " + e.getMessage());
            result.error("TINCARD_EXCEPTION", e.getMessage(), null);
        }
    }

    /**
     * 注册蓝牙状态监听广播接收器
     * 用于监听手机蓝牙开关状态
     */
    private void registerBluetoothStateListener() {
        // A receiver already registered is removed first, so repeated initialization keeps a
        // single listener for the phone's Bluetooth on and off changes.
        try {
            if (bluetoothStateReceiver != null) {
                unregisterBluetoothStateListener();
            }
            bluetoothStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                BluetoothAdapter.ERROR);
                        handleBluetoothStateChange(state);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            getAppContext().registerReceiver(bluetoothStateReceiver, filter);
            // === TNLOG START ===
            TnLogUtil.debug("FlutterTinCardBridge ", "蓝牙状态监听已注册");
            // === TNLOG END ===
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "注册蓝牙状态监听失败: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 反注册蓝牙状态监听广播接收器
     */
    private void unregisterBluetoothStateListener() {
        try {
            if (bluetoothStateReceiver != null) {
                getAppContext().unregisterReceiver(bluetoothStateReceiver);
                bluetoothStateReceiver = null;
                // === TNLOG START ===
                TnLogUtil.debug("FlutterTinCardBridge ", "蓝牙状态监听已反注册");
                // === TNLOG END ===
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "反注册蓝牙状态监听失败: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 处理蓝牙状态变化
     *
     * @param state 蓝牙状态
     */
    private void handleBluetoothStateChange(int state) {
        // Only TURNING_OFF acts, by disconnecting the current device while the radio still works;
        // the other states are logged.
        try {
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    // === TNLOG START ===
                    // 记录日志埋点
                    java.util.Map<String, String> bleOffLog = new java.util.HashMap<>();
                    bleOffLog.put("event", "tincard_mobile_ble_off");
                    bleOffLog.put("success", "true");
                    bleOffLog.put("message", "手机蓝牙关闭");
                    TnLogManager.getInstance().addLog(bleOffLog);
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙已关闭");
                    // === TNLOG END ===
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    // === TNLOG START ===
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙正在关闭");
                    // === TNLOG END ===
                    // 断开连接
                    if (bleManager != null && currentDevice != null) {
                        bleManager.disconnect(currentDevice);
                    }
                    break;
                case BluetoothAdapter.STATE_ON:
                    // === TNLOG START ===
                    // 记录日志埋点
                    java.util.Map<String, String> bleOnLog = new java.util.HashMap<>();
                    bleOnLog.put("event", "tincard_mobile_ble_on");
                    bleOnLog.put("success", "true");
                    bleOnLog.put("message", "手机蓝牙开启");
                    TnLogManager.getInstance().addLog(bleOnLog);
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙已开启");
                    // === TNLOG END ===
                    break;
                default:
                    // 其他状态，仅记录日志
                    // === TNLOG START ===
                    TnLogUtil.debug("FlutterTinCardBridge ", "手机蓝牙状态未知: " + state);
                    // === TNLOG END ===
                    break;
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "处理蓝牙状态变化异常: " + e.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 检查设备连接状态并回调
     *
     * @param action 操作名称
     * @param result 回调对象
     * @return true 表示已连接，false 表示未连接
     */
    private boolean checkConnectionAndCallback(String action, MethodChannel.Result result) {
        // Three outcomes: manager and device present and connected return true; present but
        // disconnected, or absent, return false after logging and answering a non-null Result with
        // NOT_CONNECTED. Internal callers pass a null Result to answer the caller themselves.
        try {
            if (bleManager != null && currentDevice != null) {
                if (!bleManager.isConnected(currentDevice)) {

                    // === TNLOG START ===
                    Map<String, String> disconnectLog = new HashMap<>();
                    disconnectLog.put("event", "tincard_disconnect");
                    disconnectLog.put("success", "false");
                    disconnectLog.put("message", "设备连接已断开");
                    TnLogManager.getInstance().addLog(disconnectLog);
                    // === TNLOG END ===

                    if (result != null) {
                        result.error("NOT_CONNECTED", "设备连接已断开", null);
                    }
                    return false;
                }

                return true;
            }

            // === TNLOG START ===
            Map<String, String> notConnectedLog = new HashMap<>();
            notConnectedLog.put("event", "tincard_check_connect_false");
            notConnectedLog.put("success", "false");
            notConnectedLog.put("message", "设备未连接或蓝牙管理器未初始化");
            TnLogManager.getInstance().addLog(notConnectedLog);
            // === TNLOG END ===

            if (result != null) {
                result.error("NOT_CONNECTED", "设备未连接或蓝牙管理器未初始化", null);
            }
            return false;

        } catch (Exception e) {

            // 异常时默认认为连接正常
            return true;
        }
    }

    /**
     * 清理录音状态（离线录音保活）
     */
    private void cleanupRecordingState() {
        // Clears both flags and the heartbeat timer; the MP3 encoder, keep-alive service and
        // device recording are left to other steps.
        isRecording = false;
        isPaused = false;
        clearRecordAliveTimer();
    }

    /**
     * Closes the MP3 encoder, stops the keep-alive service and ends noise cancellation when a
     * recording ends without the device confirming a stop.
     */
    private void releaseRecordingResources() {
        // Closing the encoder sends the onMp3ConversionSuccess or onMp3ConversionFailure event to
        // Dart before the keep-alive service is stopped.
        closeMp3StreamEncoder();
        stopKeepAliveService(null, null);
        if (recordMode == 0) {
            NoiseCancellation.processEnd();
        }
    }

    /**
     * 统一的方法异常处理
     *
     * @param action 操作名称
     * @param e      异常对象
     * @param result 回调对象
     */
    private void handleMethodException(String action, Exception e, MethodChannel.Result result) {
        // A null exception, as getDownloadedToDeviceFiles passes for directory problems, gives the
        // message "unknown"; the error code is always TINCARD_EXCEPTION.
        try {
            String errorMsg = action + "异常: " + (e != null ? e.getMessage() : "unknown");
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", errorMsg);
            // === TNLOG END ===

            if (result != null) {
                result.error("TINCARD_EXCEPTION", errorMsg, null);
            }
        } catch (Exception ex) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "发送异常回调失败: " + ex.getMessage());
            // === TNLOG END ===
        }
    }

    /**
     * 兼容旧日志桥接
     *
     * @param msg 日志消息
     * @param tag 日志标签
     */
    private void sendLogIfAvailable(String msg, String tag, boolean isError) {
        // Same onLog payload as sendLogToJS, except that isError is chosen by the caller; a null
        // tag becomes TinCard and a null message an empty string.
        Map<String, Object> log = new HashMap<>();
        log.put("action", "onLog");
        log.put("tag", tag == null ? "TinCard" : tag);
        log.put("message", msg == null ? "" : msg);
        log.put("isError", isError);
        invokeFlutterMethod("onLog", log);
    }

    /**
     * 发送标准格式的返回参数
     *
     * @param action  操作名称
     * @param success 是否成功
     * @param message 消息
     * @param data    额外数据
     * @param result  回调对象
     */
    private void sendStandardCallback(String action, boolean success, String message,
                                      Object data, MethodChannel.Result result) {
        // Every standard reply carries success, action, message and timestamp; data is normalized
        // so fastjson or nested maps reach Dart in codec-safe form.
        if (result != null) {
            try {
                Map<String, Object> response = new java.util.HashMap<>();
                response.put("success", success);
                response.put("action", action);
                response.put("message", message == null ? "" : message);
                response.put("timestamp", System.currentTimeMillis());

                if (data != null) {
                    response.put("data", normalize(data));
                }

                result.success(response);
            } catch (Exception e) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "标准回调发送失败: " + e.getMessage());
                // === TNLOG END ===
            }
        }
    }

    /**
     * 发送权限相关的返回参数
     *
     * @param action        操作名称
     * @param hasPermission 是否有权限
     * @param message       消息
     * @param result        回调对象
     */
    private void sendPermissionCallback(String action, boolean hasPermission,
                                        String message, MethodChannel.Result result) {
        // Sends status as the string "true" or "false" alongside the boolean hasPermission.
        if (result != null) {
            try {
                Map<String, Object> response = new java.util.HashMap<>();
                response.put("status", hasPermission ? "true" : "false");
                response.put("action", action);
                response.put("hasPermission", hasPermission);
                response.put("message", message);
                response.put("timestamp", System.currentTimeMillis());

                result.success(response);
            } catch (Exception e) {
                // === TNLOG START ===
                TnLogUtil.eDebug("FlutterTinCardBridge ", "权限回调发送失败: " + e.getMessage());
                // === TNLOG END ===
            }
        }
    }

    /**
     * 不写 Android Log，仅向 Dart 侧推送 onLog 事件。
     */
    public void sendLogToJS(String message, String level) {
        final Map<String, Object> payload = new HashMap<>();
        payload.put("action", "onLog");
        payload.put("tag", level == null ? "TinCard" : level);
        payload.put("message", message == null ? "" : message);
        payload.put("isError", false);
        invokeFlutterMethod("onLog", payload);
    }

    // ============================================================
    // 设备管理
    // ============================================================

    /**
     * 初始化 SDK：PelbeDexBleManager.getInstance().init(context, manufacturerCode)
     */
    public void initTinCard(JSONObject msg, MethodChannel.Result result) {
        // === TNLOG START ===
        TnLogUtil.debug("FlutterTinCardBridge ", "初始化");
        // === TNLOG END ===
        try {
            // Must be called before any other device command; until bleManager is set, scan,
            // connect and the other commands skip their device calls.
            bleManager = PelbeDexBleManager.getInstance();

            // 厂商密钥 AppKey，解密后使用
            String appKey = AESUtil.decrypt("BYIzBaNBdbQxTArSUe7ZAXJwabj9ozwwingRZQanNT7VgjvZ6dIImpop49dY1lqs");

            // The app key comes from decrypting a constant; it is passed to the manager here and
            // appears in the log only in masked form.
            bleManager.init(Utils.getApp(), appKey);

            // === TNLOG START ===
            // 埋点记录：设置厂商码
            java.util.Map<String, String> manufacturerLog = new java.util.HashMap<>();
            manufacturerLog.put("event", "tingcard_set_manufacturer_code");
            manufacturerLog.put("success", "true");
            manufacturerLog.put("message", "初始化时设置厂商码");
            manufacturerLog.put("manufacturerCode", maskAppKey(appKey));
            TnLogManager.getInstance().addLog(manufacturerLog);
            // === TNLOG END ===

            // 注册蓝牙状态监听广播接收器
            registerBluetoothStateListener();

            // === TNLOG START ===
            // 埋点记录：TinCard 插件初始化成功
            java.util.Map<String, String> log = new java.util.HashMap<>();
            log.put("event", "tincard_init");
            log.put("success", "true");
            log.put("message", "TinCard插件初始化");
            TnLogManager.getInstance().addLog(log);
            // === TNLOG END ===

            // 返回初始化成功信息
            if (result != null) {
                Map<String, Object> data = new HashMap<>();
                data.put("status", "true");
                data.put("message", "初始化成功");
                result.success(data);
            }
        } catch (Exception e) {
            // === TNLOG START ===
            TnLogUtil.eDebug("FlutterTinCardBridge ", "初始化TinCard失败: " + e.getMessage());
            // === TNLOG END ===
            handleMethodException("初始化TinCard插件", e, result);
        }
    }

    /**
     * 判断当前手机蓝牙打开状态
     *
     */
    public void isBlueEnable(final MethodChannel.Result result) {
        try {
            // Reports false when initTinCard has not run yet, as well as when the radio is off.
            final boolean isBlueEnable = bleManager != null && bleManager.isBlueEnable();
            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_blue_status");
            map.put("success", "true");
            map.put("message", "检查手机蓝牙打开状态：" + isBlueEnable);
            TnLogManager.getInstance().addLog(map);

            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("status", isBlueEnable);
            resultMap.put("message", "蓝牙是否打开");
            
            if (result != null) {
                result.success(resultMap);
            }
        } catch (Exception e) {
            if (result != null) {
                result.error("TINCARD_EXCEPTION", e.getMessage(), null);
            }
        }
    }

    /**
     * 仅请求权限不扫描设备
     * @param result Flutter结果回调
     */
    public void requestPermissionsOnly(final MethodChannel.Result result) {
        TnLogUtil.debug("FlutterTinCardBridge ", "只请求权限");
        try {
            // Kept in a field because the answer may come later from the permission callback; each
            // path sets it back to null after replying.
            this.permissionResult = result;
            
            // 检查权限
            Context context = getAppContext();
            List<String> permissionsToCheck = new ArrayList<>();
            // Android 12+ 需要的蓝牙权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_SCAN);
                permissionsToCheck.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            // Android 13+ 需要的权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsToCheck.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
            // 通用位置权限
            permissionsToCheck.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsToCheck.add(Manifest.permission.ACCESS_COARSE_LOCATION);

            // A single missing permission is enough to request the whole list, including those
            // already granted.
            boolean hasAllPermissions = true;
            for (String permission : permissionsToCheck) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "需申请权限=" + permissionsToCheck + "，已全部授予=" + hasAllPermissions);

            if (hasAllPermissions) {
                TnLogUtil.debug("FlutterTinCardBridge ", "所有权限已授予");
                sendPermissionCallback("requestPermissionsOnly", true, "所有权限已授予", permissionResult);
                permissionResult = null;
                return;
            }

            // 需要请求权限
            PermissionUtils.SimpleCallback permissionCallback = new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    TnLogUtil.debug("FlutterTinCardBridge ", "所有被请求的权限已授予");
                    sendPermissionCallback("requestPermissionsOnly", true, "权限已获取", permissionResult);
                    permissionResult = null;
                }

                @Override
                public void onDenied() {
                    TnLogUtil.debug("FlutterTinCardBridge ", "权限被拒绝");
                    sendPermissionCallback("requestPermissionsOnly", false, "权限被拒绝", permissionResult);
                    permissionResult = null;
                }
            };

            String[] permissions = permissionsToCheck.toArray(new String[0]);
            PermissionUtils.permission(permissions)
                    .callback(permissionCallback)
                    .request();
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "请求权限异常: " + e.getMessage());
            handleMethodException("请求权限", e, permissionResult);
            permissionResult = null;
        }
    }

    /**
     * 开始扫描设备
     */
    public void startScan(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始扫描设备");
            // The previous scan's devices are discarded first, so connectToDevice only finds
            // devices found by this scan; each device then arrives through
            // scanCallback.onScanning.
            easyBleDevices = new ArrayList<>();
            if (bleManager != null) {
                bleManager.scan("TnCard", scanCallback);
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_start_scan_success");
            map.put("success", "true");
            map.put("message", "开始扫描附近TinCard设备");
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "开始扫描设备异常: " + e.getMessage());
        }
    }

    /**
     * 停止扫描设备
     */
    public void stopScan(JSONObject arguments, MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "结束扫描设备");
            if (bleManager != null) {
                // The log entry is written only when the manager exists, but Dart always receives
                // a success reply.
                bleManager.stopScan();

                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_stop_scan_success");
                map.put("success", "true");
                map.put("message", "停止扫描附近TinCard设备");
                TnLogManager.getInstance().addLog(map);
            }
            sendStandardCallback("stopScan", true, "停止扫描", null, result);
        } catch (Exception e) {
            handleMethodException("结束扫描设备", e, result);
        }
    }

    /**
     * 设置闲时待机时长
     */
    public void setOffTime(JSONObject arguments) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "设置闲时待机时长" + GsonUtils.toJson(arguments));
            // A missing offTime keeps the current value, which is then resent to the device.
            if (arguments != null && arguments.containsKey("offTime")) {
                offTime = arguments.getInteger("offTime");
            }

            if (bleManager != null && currentDevice != null) {
                bleManager.setOffTime(currentDevice, offTime);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "设置闲时待机时长异常: " + e.getMessage());
        }
    }

    /**
     * 获取已下载到手机的文件列表
     */
    public void getDownloadedToDeviceFiles(MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始获取已下载文件列表");
            
            // 获取应用外部存储的download目录路径
            Context appContext = getAppContext();
            // getExternalFilesDir returns null when shared storage is not available, which throws
            // here and is answered as an exception.
            String downloadPath = appContext.getExternalFilesDir("download").getAbsolutePath();
            
            // 检查目录是否存在，不存在则创建
            File downloadDir = new File(downloadPath);
            if (!downloadDir.exists()) {
                TnLogUtil.debug("FlutterTinCardBridge ", "下载目录不存在，尝试创建: " + downloadPath);
                boolean created = downloadDir.mkdirs();
                if (!created) {
                    handleMethodException("下载目录不存在且创建失败", null, result);
                    return;
                }
            }
            
            // 检查是否有读取权限
            if (!downloadDir.canRead()) {
                handleMethodException("没有读取目录的权限", null, result);
                return;
            }

            // 收集已完整下载的文件路径
            Set<String> deviceFilePaths = new HashSet<>();
            // Only files whose path is recorded in the "tinCardDownloadedFileList" preference count
            // as complete. Any other regular file in the download directory is deleted below, so
            // listing files has the side effect of removing unrecorded downloads.
            String tinCardDownloadedFileListJSON = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(tinCardDownloadedFileListJSON)) {
                Map<String, TinCardFileData> tinCardDownloadedFileList = GsonUtils.fromJson(
                        tinCardDownloadedFileListJSON,
                        new TypeToken<Map<String, TinCardFileData>>() {}.getType()
                );
                if (tinCardDownloadedFileList != null) {
                    for(TinCardFileData tinCardFileData : tinCardDownloadedFileList.values()) {
                        if (tinCardFileData != null && !TextUtils.isEmpty(tinCardFileData.filePath)) {
                            deviceFilePaths.add(tinCardFileData.filePath);
                        }
                    }
                }
            }

            // 获取完整的文件列表和删除不完整的文件
            List<String> completeFileList = new ArrayList<>();
            List<String> deletedIncompleteFiles = new ArrayList<>();
            File[] files = downloadDir.listFiles();
            if (files != null && files.length > 0) {
                // 按修改时间降序排序
                Arrays.sort(files, (file1, file2) -> {
                    return Long.compare(file2.lastModified(), file1.lastModified());
                });
                
                // Subdirectories are neither listed nor deleted; only regular files are checked
                // against the recorded paths.
                for (File file : files) {
                    if (file.isFile()) {
                        final String filePath = file.getAbsolutePath();
                        // 文件存在于记录中，完整
                        if (deviceFilePaths.contains(filePath)) {
                            completeFileList.add(filePath);
                        } else {
                            boolean deleted = FileUtils.delete(file);
                            TnLogUtil.debug("FlutterTinCardBridge ", "删除未完整文件 " + (deleted ? "成功" : "失败") + ": " + filePath);
                            if (deleted) {
                                deletedIncompleteFiles.add(filePath);
                            }
                        }
                    }
                }
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "下载完整的数据: " + GsonUtils.toJson(completeFileList) 
                      + "，已删除未完整文件: " + GsonUtils.toJson(deletedIncompleteFiles));
            // 返回完整的文件列表
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("fileList", completeFileList);
            resultData.put("message", "获取文件成功");
            resultData.put("success", true);

            if (result != null) {
                result.success(resultData);
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_get_device_file");
            map.put("success", "true");
            map.put("message", "获取已下载到手机的文件:" + GsonUtils.toJson(completeFileList));
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "获取下载文件列表失败: " + e.getMessage());
            handleMethodException("获取文件异常", e, result);

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_get_device_file_fail");
            map.put("success", "false");
            map.put("message", e.getMessage());
            TnLogManager.getInstance().addLog(map);
        }
    }

    /**
     * 连接设备
     */
    public void connectToDevice(JSONObject arguments) {
        // Only a device found by the last scan can be connected; an unknown or empty MAC is
        // ignored, and the dispatcher has already answered success either way.
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "连接设备" + GsonUtils.toJson(arguments));
            String connectedDeviceMac = "";
            if (arguments != null && arguments.containsKey("connectedDeviceMac")) {
                connectedDeviceMac = arguments.getString("connectedDeviceMac");
            }
            if (TextUtils.isEmpty(connectedDeviceMac)) {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "设备mac值不可为空");
                return;
            }
            if (easyBleDevices != null && !easyBleDevices.isEmpty()) {
                PelbeDexBleDevice bleDevice = null;
                for (PelbeDexBleDevice item : easyBleDevices) {
                    if (TextUtils.equals(connectedDeviceMac, item.getMac())) {
                        bleDevice = item;
                        break;
                    }
                }

                if (bleDevice != null && bleManager != null) {
                    // The connect callback reports link state and the BLE callback device data, so
                    // both are registered in the same call.
                    bleManager.connect(bleDevice, connectCallback, bleCallback);
                }

                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_start_connect");
                map.put("success", "true");
                map.put("message", "开始连接TinCard设备");
                TnLogManager.getInstance().addLog(map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "连接设备异常: " + e.getMessage());
        }
    }

    /**
     * 断开设备连接
     */
    public void disconnect(JSONObject arguments, MethodChannel.Result result) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "断开连接");
            if (bleManager != null && currentDevice != null) {
                // Success means only that the command was sent; the actual disconnect is reported
                // later by onDisConnected.
                bleManager.disconnect(currentDevice);
                sendStandardCallback("disconnect", true, "断开连接命令已发送", null, result);
            } else {
                sendStandardCallback("disconnect", false, "设备未连接或蓝牙管理器未初始化", null, result);
            }
        } catch (Exception e) {
            handleMethodException("断开连接", e, result);
        }
    }

    public void boundDevice(JSONObject arguments) {
        // The outcome arrives through bleCallback.onBound; the dispatcher has already answered
        // Dart with null.
        try {
            if (bleManager != null && currentDevice != null) {
                bleManager.boundDevice(currentDevice, true);

                Map<String, String> map = new HashMap<>();
                map.put("event", "tincard_app_bound_device_success");
                map.put("success", "true");
                map.put("message", "绑定设备");
                TnLogManager.getInstance().addLog(map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "绑定设备异常: " + e.getMessage());
        }
    }

    /**
     * 解绑后清空flash
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void unboundDevice(JSONObject arguments, MethodChannel.Result result) {
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("unboundDevice", result)) {
                return;
            }

            TnLogUtil.debug("FlutterTinCardBridge ", "开始解绑设备");

            // Both options default to true when the arguments leave them out, so the device's
            // parameters are cleaned and its flash formatted unless told otherwise.
            boolean cleanPara = true;
            boolean formatFlash = true;

            if (arguments != null) {
                Boolean cleanParaArg = arguments.getBoolean("cleanPara");
                Boolean formatFlashArg = arguments.getBoolean("formatFlash");
                if (cleanParaArg != null) {
                    cleanPara = cleanParaArg;
                }
                if (formatFlashArg != null) {
                    formatFlash = formatFlashArg;
                }
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_app_unbound_device_success");
            map.put("success", "true");
            map.put("message", "解绑设备");
            TnLogManager.getInstance().addLog(map);

            bleManager.unboundDevice(currentDevice, cleanPara, formatFlash);

            // 回调成功
            sendStandardCallback("unboundDevice", true, "设备解绑命令已发送", null, result);
        } catch (Exception e) {
            handleMethodException("设备解绑", e, result);
        }
    }

    /**
     * 暂停录制
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void pauseRecord(JSONObject arguments, MethodChannel.Result result) {
        // The pause only sets isPaused; no command goes to the device, which keeps recording and
        // streaming.
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("recordPause", result)) {
                // 记录异常日志
                sendLogIfAvailable("暂停录音失败：设备连接已断开", "RecordPause", true);
                return;
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_pause_record");
            map.put("success", "true");
            map.put("message", "软件暂停录音");
            TnLogManager.getInstance().addLog(map);

            // 1. 安卓端软件层进行暂停录制（不操作硬件）
            isPaused = true;

            // 2. 记录日志
            sendLogIfAvailable("录音已暂停（软件暂停），硬件继续录制", "RecordPause", false);

            // 3. 回调成功
            sendStandardCallback("recordPause", true, "录音已暂停（软件暂停）", null, result);

        } catch (Exception e) {
            handleMethodException("暂停录音", e, result);
        }
    }

    /**
     * 恢复录制
     * @param arguments 参数
     * @param result Flutter结果回调
     */
    public void resumeRecord(JSONObject arguments, MethodChannel.Result result) {
        // Unlike pause, a failed connection check here also clears the recording state, since a
        // resumed recording cannot continue without the device.
        try {
            // 检查连接状态（会统一回调）
            if (!checkConnectionAndCallback("recordResume", result)) {
                // 记录异常日志
                sendLogIfAvailable("恢复录音失败：设备连接已断开，需要重新连接设备", "RecordResume", true);
                cleanupRecordingState();
                return;
            }

            Map<String, String> map = new HashMap<>();
            map.put("event", "tincard_resume_record");
            map.put("success", "true");
            map.put("message", "软件恢复录音");
            TnLogManager.getInstance().addLog(map);

            // 1. 安卓端软件层进行恢复录制（不操作硬件）
            isPaused = false;

            // 2. 记录日志
            sendLogIfAvailable("录音已恢复（软件恢复），硬件继续录制", "RecordResume", false);

            // 3. 回调成功
            sendStandardCallback("recordResume", true, "录音已恢复（软件恢复）", null, result);

        } catch (Exception e) {
            handleMethodException("恢复录音", e, result);
        }
    }

    /**
     * 设置蓝牙名称
     * @param arguments 蓝牙名称参数
     */
    public void setBleName(JSONObject arguments) {
        // A missing bleName still sends an empty name to the device; the outcome comes back
        // through onBleName.
        try {
            String bleName = "";
            if (arguments != null && arguments.containsKey("bleName")) {
                bleName = arguments.getString("bleName");
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "传入的Ble名称: " + bleName);
            if (bleManager != null && currentDevice != null) {
                bleManager.setBleName(currentDevice, bleName);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "setBleName异常: " + e.getMessage());
        }
    }

    public void isDeviceBounded(JSONObject arguments, final MethodChannel.Result methodResult) {
        try {
            if (currentDevice != null) {
                // The bound value is the device's state flag 6 as reported by the BLE library.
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

    public void getDeviceInfo(JSONObject arguments, final MethodChannel.Result methodResult) {
        // Returns cached values collected by earlier callbacks, so fields the device has not yet
        // answered are null.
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
    public void getFileList(JSONObject arguments) {
        // The list arrives later through mFilesCallback.onFilesList as an onFilesList event.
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
        // Expects downloadFileList as a JSON string of file data plus isDelete and useWifi
        // booleans; a missing boolean fails to unbox and is answered as an exception.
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
                // The previous queue is cleared before the new list takes its place, so a download
                // still running loses its remaining files.
                if (mDownloadFileList != null) {
                    mDownloadFileList.clear();
                }
                mDownloadFileList = downloadFileData;

                // For Wi-Fi the phone's own Wi-Fi must be on; the device is asked to switch Wi-Fi
                // on, and the download itself begins when onWifiStatus reports CONNECTED.
                if (isWifiDownload) {
                    WifiManager wifiManager = getAppContext().getSystemService(WifiManager.class);
                    if (!wifiManager.isWifiEnabled()) {
                        if (methodResult != null) {
                            methodResult.error("WIFI_DISABLED", "未打开wifi", null);
                        }
                        return;
                    }
                    if (bleManager != null && currentDevice != null) {
                        bleManager.switchWifi(currentDevice, true, true);
                        
                        // 记录开始WiFi下载事件
                        Map<String, String> logParams = new HashMap<>();
                        logParams.put("event", "tincard_start_switchwifi");
                        logParams.put("success", "true");
                        logParams.put("message", "开始wifi下载文件:" + isWifiDownload + " \n 入参： " + GsonUtils.toJson(downloadFileData));
                        TnLogManager.getInstance().addLog(logParams);
                    }
                } else {
                    // Over BLE the head of the queue is requested after 200 ms; later files follow
                    // one by one from onFinished.
                    if (bleManager != null && currentDevice != null) {
                        mDeleteFileList = new ArrayList<>();
                        mDeleteFileList = mDownloadFileList.subList(0, 1);
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                            @Override
                            public void run() {
                                NBSRunnableInstrumentation.preRunMethod(this);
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
            if (methodResult != null) {
                methodResult.success(null);
            }
        } catch (Exception e) {
            handleMethodException("下载文件列表", e, methodResult);
        }
    }

    public void cancelDownloadFile(final MethodChannel.Result methodResult) {
        try {
            // Runs the full cancel, including the log entry, and answers null even when the cancel
            // itself failed.
            cancelDownloadFileInternal(true);
            if (methodResult != null) {
                methodResult.success(null);
            }
        } catch (Exception e) {
            handleMethodException("取消下载文件", e, methodResult);
        }
    }

    /**
     * The cancel flag is set before anything else so an onFinished arriving during teardown does
     * not request another file; the queue is emptied and the speed baseline set to now.
     */
    public void cancelDownloadFileInternal(boolean isWrite) {
        try {
            mCancelDownloadFile = true;
            mDownloadFileList = new ArrayList<>();
            mLastSpeedCheckTime = System.currentTimeMillis();

            if (mDownloadFileStream != null) {
                TnLogUtil.debug("FlutterTinCardBridge ", "关闭文件流");
                mDownloadFileStream.close();
            }
            // A partly written OGG file is finished and then deleted, so no incomplete OGG
            // remains.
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
            // Over Wi-Fi the device's transfer Wi-Fi is switched off 500 ms after stopping the
            // download.
            if (isWifiDownload) {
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
            // The current file's path is deleted through handleDeleteFile with no Result, so the
            // outcome only goes to the logs.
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
     * Skipping a file drops it from the queue and requests the next one; with none left it takes
     * the full cancel path without writing a cancel event. Any exception is swallowed.
     */
    public void jumpToNextFile() {
        try {
            // Works on a copy of the queue so that removing the in-flight batch does not touch the
            // list mDeleteFileList is a view of.
            List<TinCardFileData> nextFiles = new ArrayList<>(mDownloadFileList);
            nextFiles.removeAll(mDeleteFileList);
            if (nextFiles.isEmpty() || bleManager == null || currentDevice == null) {
                cancelDownloadFileInternal(false);
                return;
            }
            // The device's current transfer is stopped before the next head of the queue is
            // requested with the same settings.
            bleManager.stopDownloadFiles(currentDevice);
            mDownloadFileList = nextFiles;
            mDeleteFileList = mDownloadFileList.subList(0, 1);
            bleManager.downloadRecordFiles(currentDevice, getDownloadFiles(mDeleteFileList), autoDeleteFile, isWifiDownload);
        } catch (Exception e) {
        }
    }

    /**
     * One delete command is sent per listed file; each completion arrives in onDeleteFile, and
     * Dart is answered success as soon as the commands are sent.
     */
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
     * A missing or empty path, or a file that does not exist, sends an onOtaUpdate event with
     * status onFail and no update is started.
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

                // Progress, success and failure all reach Dart as onOtaUpdate events distinguished
                // by status; amount is treated as a percentage and sent as a fraction, so 37
                // becomes 0.37.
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
                    public void onProgress(int amount, int total) {
                        try {
                            TnLogUtil.debug("FlutterTinCardBridge ", "升级进度：" + amount + "%");
                            Map<String, Object> data = new HashMap<>();
                            data.put("success", true);
                            data.put("status", "onProgress");
                            data.put("progress", amount * 0.01);
                            data.put("message", "升级进度");
                            invokeFlutterMethod("onOtaUpdate", data);
                            
                            // 每10%记录一次进度
                            if (amount % 10 == 0) {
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
     * Conversion failures reach Dart through the same onPcmToMp3Finished event as success, with
     * success set to false.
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

    public void isConnected(JSONObject args, MethodChannel.Result result) {
        try {
            // Reports false without error when the manager or device is missing, and always
            // answers with success true.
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

    public void startRecord(JSONObject object, MethodChannel.Result startRecordResult) {
        try {
            TnLogUtil.debug("FlutterTinCardBridge ", "开始录音 - 参数: " + object.toString());
            // The Result is stored before anything else so that either the confirmation in
            // onRecord or the timeout below can answer it later.
            this.startRecordResult = startRecordResult;
            sendLogIfAvailable("开始TinCard录音配置...", "RecordStart", false);
            // The decoder is set up before the record command so the first onStream packets can be
            // decoded; its channel count follows recordMode.
            initOpus(true, false);
            // A null Result is passed so that a failed check answers from the posted block below,
            // which also clears the stored Result.
            if (checkConnectionAndCallback("startRecord", null)) {
                // Noise cancellation starts right after the command in mode 0, matching the mode 0
                // path that onStream uses.
                bleManager.record(currentDevice, 1, recordMode);
                if (recordMode == 0) {
                    NoiseCancellation.processBegin();
                }
                File externalFilesDir = getAppContext().getExternalFilesDir(null);
                if (externalFilesDir != null && !externalFilesDir.exists()) {
                    externalFilesDir.mkdirs();
                }
                // The MP3 file name is made from the current time in milliseconds, so each
                // recording gets its own file.
                mp3OutputPath = new File(externalFilesDir, System.currentTimeMillis() + "_tincard.mp3")
                        .getAbsolutePath();
                // Reports a start failure when the onRecord callback has not arrived within 2 seconds
                (startRecordTimer = new CountDownTimer(2000L, 500L) {
                    @Override
                    public void onFinish() {
                        TnLogUtil.eDebug("FlutterTinCardBridge ",
                                "TinCard录音开始失败：onRecord回调超时");
                        FlutterTinCardBridge.this.sendLogIfAvailable("TinCard录音开始失败：onRecord回调超时",
                                "RecordStart", true);
                        FlutterTinCardBridge.this.mainHandler.post(() -> {
                            if (FlutterTinCardBridge.this.startRecordResult != null) {
                                FlutterTinCardBridge.this.startRecordResult.error("START_TIMEOUT",
                                        "TinCard录音开始失败：onRecord回调超时",
                                        null);
                                FlutterTinCardBridge.this.startRecordResult = null;
                            }
                        });
                        TnRecordingLogHelper.getInstance()
                                .logError(FlutterTinCardBridge.this.currentRecordingSessionId, "record_start_failed",
                                "TinCard录音开始失败：onRecord回调超时");
                        TnRecordingLogHelper.getInstance()
                                .logRecordingEnd(FlutterTinCardBridge.this.currentRecordingSessionId, false, 0, 0L, "",
                                FlutterTinCardBridge.heartbeatCount, FlutterTinCardBridge.bufferSendCount,
                                FlutterTinCardBridge.jsCallbackCount);
                        Map<String, Object> map = new HashMap<>();
                        map.put("event", "tincard_audio_realrecord_start_failure");
                        map.put("success", "false");
                        map.put("message", "真实TinCard录音开始失败");
                        TnRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(FlutterTinCardBridge.this.currentRecordingSessionId,
                                "tincard_audio_realrecord_start_failure",
                                "真实TinCard录音开始失败，onRecord回调超时",
                                map);
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {}
                }).start();
            } else {
                mainHandler.post(() -> {
                    MethodChannel.Result pendingResult = this.startRecordResult;
                    if (pendingResult != null) {
                        pendingResult.error("NOT_CONNECTED",
                                "设备未连接或蓝牙管理器未初始化",
                                null);
                        this.startRecordResult = null;
                    }
                });
            }
        } catch (Exception e) {
            // An exception answers the stored Result with an error and clears it, so a later
            // confirmation cannot answer it again.
            handleMethodException("开始录音", e, this.startRecordResult);
            this.startRecordResult = null;
        }
    }

    public void stopRecord(JSONObject object, MethodChannel.Result result) {
        try {
            // The manager and device are read into locals once, so the connection check uses the
            // same objects throughout.
            PelbeDexBleManager bleManager = this.bleManager;
            if (bleManager != null) {
                PelbeDexBleDevice currentDevice = this.currentDevice;
                if (currentDevice != null && bleManager.isConnected(currentDevice)) {
                    TnLogUtil.debug("FlutterTinCardBridge ",
                            new StringBuilder("停止录音 - 参数: ")
                            .append(object != null ? object.toString() : "null").toString());
                    sendLogIfAvailable("结束TinCard录音配置...", "RecordStop", false);
                    if (this.bleManager != null && this.currentDevice != null) {
                        TnLogUtil.debug("FlutterTinCardBridge ", "发送停止录音命令");
                        // Sending 0 asks the device to stop; Dart is answered as soon as the
                        // command is sent, and the encoder, keep-alive service and counters are
                        // cleaned up when onRecord reports id 0.
                        this.bleManager.record(this.currentDevice, 0, recordMode);
                        if (recordMode == 0) {
                            NoiseCancellation.processEnd();
                        }
                        // Logs a stop failure when the stop is not confirmed within 2 seconds
                        (stopRecordTimer = new CountDownTimer(2000L, 500L) {
                            @Override
                            public void onFinish() {
                                TnRecordingLogHelper.getInstance()
                                        .logError(FlutterTinCardBridge.this.currentRecordingSessionId,
                                        "record_stop_failed", "结束TinCard录音操作超时");
                                TnRecordingLogHelper.getInstance()
                                        .logRecordingEnd(FlutterTinCardBridge.this.currentRecordingSessionId, false, 0,
                                        0L, "", FlutterTinCardBridge.heartbeatCount,
                                        FlutterTinCardBridge.bufferSendCount, FlutterTinCardBridge.jsCallbackCount);
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {}
                        }).start();
                        sendStandardCallback("recordStop", true,
                                "停止录音命令已发送", null, result);
                        return;
                    }
                    cleanupRecordingState();
                    sendStandardCallback("recordStop", true,
                            "录音已停止（设备未连接，已清理状态）",
                            null, result);
                    return;
                }
            }
            // When the device is gone the flags and heartbeat timer are cleared and Dart is still
            // answered success, since no stop confirmation will ever arrive.
            TnLogUtil.debug("FlutterTinCardBridge ",
                    "停止录音时发现设备已断开连接");
            cleanupRecordingState();
            sendLogIfAvailable("录音已停止（设备连接已断开，已清理状态）",
                    "RecordStop", false);
            sendStandardCallback("recordStop", true,
                    "录音已停止（设备连接已断开，已清理状态）",
                    null, result);
            return;
        } catch (Exception e) {
            handleMethodException("停止录音", e, result);
        }
    }

    public void handleJsCall(JSONObject object, MethodChannel.Result result) {
        // Only logs and answers null; PCM already flows through the EventChannel and events
        // through the MethodChannel, so no separate callback needs setting up.
        try {
            TnLogUtil.debug("FlutterTinCardBridge ",
                    "handleJsCall: PCM 走 EventChannel，事件走 invokeFlutterMethod，无需长连接");
            Map<String, Object> map = new HashMap<>();
            map.put("event", "tincard_audio_createjscall_complete");
            map.put("success", "true");
            map.put("message", "handleJsCall已迁移至新桥架构");
            TnRecordingLogHelper.getInstance()
                    .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_createjscall_complete",
                    "handleJsCall新桥架构",
                    map);
            if (result != null) {
                result.success(null);
            }
        } catch (Exception e) {
            if (result != null) {
                result.success(null);
            }
        }
    }

    public void handleRecordAlive(JSONObject object, MethodChannel.Result result) {
        try {
            // Each heartbeat from Dart restarts the 10-second timer; if no heartbeat arrives in
            // time, onRecordAliveTimeout stops the recording.
            if (isRecording) {
                TnLogUtil.debug("FlutterTinCardBridge ", "处理录音心跳");
                heartbeatCount++;
                resetRecordAliveTimer();
                sendLogIfAvailable("TinCard录音心跳正常", "RecordAlive", false);
                // With an interval of 10, heartbeats number 10, 20 and so on also write a progress
                // log with elapsed time since the start.
                if (heartbeatCount % TNRecordingProgressReportInterval == 0) {
                    long recordingElapsed = System.currentTimeMillis() - recordingStartTime;
                    TnRecordingLogHelper.getInstance()
                            .logRecordingProgress(currentRecordingSessionId, bufferSendCount, heartbeatCount,
                            jsCallbackCount, (int) recordingElapsed);
                }
                long currentTimeMillis = System.currentTimeMillis();
                long lastHeartbeatTime = this.lastHeartbeatTime;
                long timeSinceLast = currentTimeMillis - lastHeartbeatTime;
                // A gap above the threshold is logged as abnormal only after a first heartbeat:
                // previous at 1000 ms and now at 17000 ms gives 16000 > 15000.
                if (timeSinceLast > TNRecordingHeartbeatAbnormalThreshold && lastHeartbeatTime > 0L) {
                    HashMap map = new HashMap();
                    map.put("event", "tincard_audio_recordalive_exception");
                    map.put("message", "TinCard心跳间隔异常 (" + timeSinceLast + ")");
                    map.put("success", "false");
                    map.put("heartbeat_count", heartbeatCount);
                    map.put("time_since_last", timeSinceLast);
                    map.put("exception_type", "heartbeat_interval_abnormal");
                    TnLogUtil.debug("FlutterTinCardBridge ",
                            "心跳间隔异常 " + timeSinceLast);
                    TnRecordingLogHelper.getInstance()
                            .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                            "TinCard心跳间隔异常 (" + timeSinceLast + ")",
                            map);
                    sendLogIfAvailable("TinCard心跳间隔异常 (" + timeSinceLast + ")", "HeartbeatWarning", true);
                }
                this.lastHeartbeatTime = currentTimeMillis;
                HashMap map = new HashMap();
                map.put("isPaused", isPaused);
                map.put("heartbeatCount", heartbeatCount);
                sendStandardCallback("recordAlive", true,
                        isPaused ? "Heart beat received (paused)" : "Heart beat received", map, result);
            } else {
                TnLogUtil.debug("FlutterTinCardBridge ",
                        "收到心跳但录音未在进行中");
                // A heartbeat while no recording is live answers success false, so the Dart side
                // can tell the recording has ended.
                sendStandardCallback("recordAlive", false, "Recording is not active", null, result);
                HashMap map = new HashMap();
                map.put("event", "tincard_audio_recordalive_exception");
                map.put("success", "true");
                map.put("message", "收到心跳但TinCard录音未在进行中");
                TnRecordingLogHelper.getInstance()
                        .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_recordalive_exception",
                        "收到心跳但TinCard录音未在进行中",
                        map);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ",
                    "处理心跳请求异常: " + e.getMessage());
        }
    }

    public void handleDeleteFile(JSONObject object, MethodChannel.Result result) {
        // The labelled blocks route every exception into the shared tail at the end; the early
        // returns answer Dart directly and skip it.
        Exception e;
        outerBlock: {
            innerBlock: {
                String resolvedPath;
                try {
                    TnLogUtil.debug("FlutterTinCardBridge ", "删除文件 -:" + GsonUtils.toJson(object));
                    String path = object.getString("path");
                    // Only isDir equal to 1 allows a directory to be removed; any other value, or
                    // a missing key, counts as 0.
                    int isDirValue = object.getIntValue("isDir");
                    int wantDir = 1;
                    if (isDirValue != 1) {
                        wantDir = 0;
                    }
                    if (TextUtils.isEmpty(path)) {
                        TnLogUtil.eDebug("FlutterTinCardBridge ",
                                "删除文件失败：路径参数为空");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("message", "TinCard删除文件失败,路径为空");
                        map.put("event", "tincard_audio_deletefile_path_failure");
                        TnRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_path_failure",
                                "TinCard删除文件失败,路径为空",
                                map);
                        if (result != null) {
                            result.error("INVALID_PATH", "TinCard路径参数不能为空",
                                    null);
                        }
                        return;
                    }
                    // Custom prefixes and plain names are mapped onto app directories; when
                    // resolution fails the path is empty, the file is not found and the call
                    // counts as success.
                    resolvedPath = resolveFilePath(path);
                    File file = new File(resolvedPath);
                    // A file that does not exist is answered as success, so repeating a delete
                    // does not fail.
                    if (!file.exists()) {
                        TnLogUtil.debug("FlutterTinCardBridge ",
                                "\ufe0f 文件不存在，跳过删除");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("file_path", resolvedPath);
                        map.put("message", "TinCard文件不存在，跳过删除:");
                        map.put("event", "tincard_audio_deletefile_notexist");
                        TnRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_notexist",
                                "TinCard文件不存在，跳过删除",
                                map);
                        HashMap map2 = new HashMap();
                        map2.put("action", "deleteFile");
                        map2.put("status", "success");
                        map2.put("message", "TinCard文件不存在");
                        if (result != null) {
                            result.success(map2);
                        }
                        return;
                    }
                    // Deletes when the target is a plain file, or when it is a directory and isDir
                    // was 1; a directory without that flag falls through to the IS_DIRECTORY reply
                    // below.
                    if (!file.isDirectory() || wantDir != 0) {
                        if (FileUtils.delete(file)) {
                            TnLogUtil.debug("FlutterTinCardBridge ", "\ufe0f 删除文件成功");
                            HashMap map = new HashMap();
                            map.put("success", "true");
                            map.put("message", "TinCard文件删除成功");
                            map.put("event", "tincard_audio_deletefile_success");
                            map.put("file_path", resolvedPath);
                            TnRecordingLogHelper.getInstance()
                                    .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_success",
                                    "TinCard文件删除成功",
                                    map);
                            HashMap map2 = new HashMap();
                            map2.put("action", "deleteFile");
                            map2.put("status", "success");
                            map2.put("message", "TinCard文件删除成功");
                            if (result != null) {
                                result.success(map2);
                            }
                            return;
                        }
                        TnLogUtil.debug("FlutterTinCardBridge ", "\ufe0f 文件删除失败");
                        HashMap map = new HashMap();
                        map.put("success", "false");
                        map.put("message", "TinCard文件删除失败");
                        map.put("event", "tincard_audio_deletefile_failure");
                        map.put("file_path", resolvedPath);
                        TnRecordingLogHelper.getInstance()
                                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_failure",
                                "TinCard文件删除失败",
                                map);
                        if (result != null) {
                            result.error("DELETE_FAILED", "TinCard文件删除失败", null);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    e = ex;
                    break innerBlock;
                }
                // The target is a directory but isDir was not set
                HashMap map;
                try {
                    TnLogUtil.eDebug("FlutterTinCardBridge ",
                            "删除文件失败：路径参数为目录，但 isDir 参数为 false");
                    map = new HashMap();
                    map.put("success", "false");
                    map.put("message",
                            "TinCard删除失败，目标是目录但未指定isDir参数");
                } catch (Exception ex) {
                    e = ex;
                    break outerBlock;
                }
                try {
                    map.put("event", "tincard_audio_deletefile_dir_error");
                    map.put("file_path", resolvedPath);
                    TnRecordingLogHelper.getInstance()
                            .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                            "TinCard删除失败，目标是目录但未指定isDir参数",
                            map);
                    if (result != null) {
                        result.error("IS_DIRECTORY",
                                "TinCard删除失败，目标是目录但未指定isDir参数", null);
                    }
                    return;
                } catch (Exception ex) {
                    e = ex;
                }
            }
        }
        // Reached only after an exception; its message goes to the log, to Dart as an onLog event
        // and, when given, to the Result as an EXCEPTION error.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("success", "false");
        map.put("message", e.getMessage());
        map.put("event", "tincard_audio_deletefile_failure");
        TnRecordingLogHelper.getInstance()
                .enhanceOriginalLog(currentRecordingSessionId, "tincard_audio_deletefile_dir_error",
                "TinCard删除失败，目标是目录但未指定isDir参数", map);
        sendLogToJS(e.getMessage(), "DeleteFile");
        if (result != null) {
            result.error("EXCEPTION", e.getMessage(), null);
        }
    }

	/**
	 * 设置麦克增益
	 */
	public void setMicGain(JSONObject args, MethodChannel.Result result) {
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "设置麦克增益 -:" + GsonUtils.toJson(args));
			// Defaults are mode 0 and gain 15 for both microphones. Parsing stops at the first
			// missing value, so with only mode set to 1 the call sends 1, 15, 15.
			int mode = 0;
			int mic1Gain = 15;
			int mic2Gain = 15;
			try {
				mode = args.getInteger("mode");
				mic1Gain = args.getInteger("mic1Gain");
				mic2Gain = args.getInteger("mic2Gain");
			} catch (Exception ignored) {}
			if (bleManager != null && currentDevice != null) {
				bleManager.setMicGain(currentDevice, mode, mic1Gain, mic2Gain);
			}
			Map<String, Object> logData = new HashMap<>();
			logData.put("success", "true");
			logData.put("message", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain);
			logData.put("event", "tincard_set_micGain");
			TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_set_micGain", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, logData);

			sendStandardCallback("tincard_set_micGain", true, "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, null, result);
		} catch (Exception ignored) {
		
		}
	}

	/**
	 * 获取麦克增益
	 */
	public void queryMicGain(JSONObject args, MethodChannel.Result result) {
		// The device's answer comes back later through onMicGain; this reply only confirms the
		// query was sent.
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "获取麦克增益 -:" + GsonUtils.toJson(args));
			int mode = 0;
			try {
				mode = args.getInteger("mode");
			} catch (Exception ignored) {}
			if (bleManager != null && currentDevice != null) {
				bleManager.queryMicGain(currentDevice,mode);
			}
			Map<String, Object> logData = new HashMap<>();
			logData.put("success", "true");
			logData.put("message", "查询麦克增益，模式:" + mode);
			logData.put("event", "tincard_query_micGain");
			TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_query_micGain", "查询麦克增益，模式:" + mode, logData);

			sendStandardCallback("tincard_query_micGain", true, "查询麦克增益，模式:" + mode, null, result);
		} catch (Exception ignored) {

		}
	}

	/**
	 * 启动App保活服务
	 */
	public void startKeepAliveService(JSONObject args, MethodChannel.Result result) {
		// The arguments are ignored; the notification always shows these fixed texts until
		// handleNotifyService changes them.
		try {
			String title = "听脑AI正在运行";
			String content = "应用保持后台运行中";
			
			TnLogUtil.debug("FlutterTinCardBridge ", "启动保活服务 - 标题: " + title + ", 内容: " + content);
			
			// 启动AppKeepAliveService
			AppKeepAliveService.startService(getAppContext(), title, content);
			
			// 记录日志
			Map<String, Object> logData = new HashMap<>();
			logData.put("event", "tincard_start_keepalive");
			logData.put("success", "true");
			logData.put("message", "启动App保活服务");
			TnLogManager.getInstance().addLog(logData);
			
			// 发送成功回调
			if (result != null) {
				result.success(null);
			}
			
		} catch (Exception e) {
			TnLogUtil.eDebug("FlutterTinCardBridge ", "启动保活服务失败: " + e.getMessage());
			if (result != null) {
				result.error("KEEPALIVE_ERROR", e.getMessage(), null);
			}
		}
	}
	
	/**
	 * 停止App保活服务
	 */
	public void stopKeepAliveService(JSONObject args, MethodChannel.Result result) {
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "停止保活服务");
			
			// 发送停止广播给AppKeepAliveService
			Intent stopIntent = new Intent("com.ht.action.ACTION_STOP_ALIVE");
			// The service is stopped by broadcasting the stop action it listens for, rather than
			// by calling it directly.
			getAppContext().sendBroadcast(stopIntent);
			
			// 发送日志到JS层
			sendLogToJS("App保活服务已停止", "KeepAliveService");
			
			// 记录日志
			Map<String, Object> logData = new HashMap<>();
			logData.put("event", "tincard_stop_keepalive");
			logData.put("success", "true");
			logData.put("message", "结束App保活服务");
			TnLogManager.getInstance().addLog(logData);
			
			// 发送成功回调
			if (result != null) {
				result.success(null);
			}
			
		} catch (Exception e) {
			TnLogUtil.eDebug("FlutterTinCardBridge ", "停止保活服务失败: " + e.getMessage());
			if (result != null) {
				result.error("KEEPALIVE_ERROR", e.getMessage(), null);
			}
		}
	}
	
	/**
	 * 更新通知服务消息
	 */
	public void handleNotifyService(JSONObject args, MethodChannel.Result result) {
		try {
			String title = "";
			String content = "";
			
			// 参数可为空，或为 { "title": "...", "content": "..." }
			if (args != null) {
				// Missing title or content fall back to the default recording texts below.
				title = args.getString("title");
				content = args.getString("content");
			}
			
			// 发送广播给AppKeepAliveService更新通知
			Intent updateIntent = new Intent("com.ht.action.ACTION_UPDATE_ALIVE");
			updateIntent.putExtra("title", title != null ? title : "正在录音");
			updateIntent.putExtra("content", content != null ? content : "正在录音中，请勿关闭App运行");
			getAppContext().sendBroadcast(updateIntent);
			
			// 发送日志到JS层
			sendLogToJS("TinCard收到通知更新", "NotifyService");
			
			// 发送成功回调
			if (result != null) {
				result.success(null);
			}
		} catch (Exception e) {
			TnLogUtil.eDebug("FlutterTinCardBridge ", "更新通知失败: " + e.getMessage());
			if (result != null) {
				result.error("NOTIFY_ERROR", e.getMessage(), null);
			}
		}
	}

	/**
	 * PCM音频数据处理方法
	 * @param pcmData PCM音频数据
	 */
	private void processPCMBuffer(byte[] pcmData) {
		// Frames are dropped while no start is confirmed or during a software pause, so neither
		// the MP3 file nor Dart gets them.
		if (!isRecording || isPaused) return;
		
		// 实时编码PCM到MP3
		if (enableMp3Conversion && mp3StreamEncoder != null && mp3StreamEncoder.isInitialized()) {
			boolean encoded = mp3StreamEncoder.encode(pcmData);
			if (!encoded) {
				TnLogUtil.eDebug("FlutterTinCardBridge ", "实时MP3编码失败");
			}
		}

		// 推送原始PCM到 Flutter 侧
		bufferSendCount++;
		// The first frame and every 50th are logged, to trace the stream without logging each
		// frame.
		if (bufferSendCount == 1) {
			TnLogUtil.debug("FlutterTinCardBridge ", "✅ PCM 首帧推送 Flutter bytes=" + pcmData.length + " sampleRate=16000");
		} else if (bufferSendCount % 50 == 0) {
			TnLogUtil.debug("FlutterTinCardBridge ", "PCM frame#" + bufferSendCount + " bytes=" + pcmData.length);
		}
		emitPcm(pcmData, SAMPLE_RATE);
	}

	/**
	 * 启动录音心跳定时器
	 */
	public void startRecordAliveTimer() {
		// Any earlier timer is cleared first, so at most one 10-second deadline is pending; when
		// it expires onRecordAliveTimeout stops the recording.
		try {
			// 先清除已存在的定时器
			clearRecordAliveTimer();
			
			// 创建新的录音心跳定时器（10秒超时）
			recordAliveTimer = new TcAudioRecordTimer();
			recordAliveTimer.schedule(10000, this::onRecordAliveTimeout);

			if (heartbeatCount==0){
				// 记录定时器启动日志
				Map<String, Object> logData = new HashMap<>();
				logData.put("event", "tincard_audio_recordalive_start");
				logData.put("message", "TinCard心跳监控已启动（录音开始）");
				logData.put("success", "true");
				TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_start", "TinCard心跳监控已启动（录音开始）", logData);
			}
		} catch (Exception e) {
		
		}
	}

	/**
	 * 启动OPUS数据流哨兵：每5秒检查一次是否收到数据，最多检查3次
	 */
	public void startStreamSentinel() {
		// Counting starts from zero for this session; checks run 5, 10 and 15 s after start. The
		// sentinel stops at the first check that has seen a frame, and after the third empty check
		// it logs 3 * 5000 / 1000 = 15 seconds of silence and stops.
		try {
			// 清理已有哨兵
			stopStreamSentinel();
			onStreamFrameCount.set(0);
			streamSentinelCheckTimes = 0;
			streamSentinelStartTs = System.currentTimeMillis();
			opusSentinelSessionId = String.valueOf(System.currentTimeMillis());

			TnLogUtil.debug("FlutterTinCardBridge ", "[OPUS_SENTINEL] 哨兵启动 sessionId=" + opusSentinelSessionId);

			// A daemon thread keeps the sentinel from holding the process alive.
			streamSentinelExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "TinCard-StreamSentinel");
				t.setDaemon(true);
				return t;
			});

			long intervalMs = STREAM_SENTINEL_INTERVAL_MS;
			// Fixed delay between checks; the task stops its own executor on success or after the
			// last check.
			streamSentinelFuture = streamSentinelExecutor.scheduleWithFixedDelay(() -> {
				try {
					streamSentinelCheckTimes += 1;
					boolean received = onStreamFrameCount.get() > 0;

					Map<String, Object> log = new HashMap<>();
					log.put("event", "tincard_opus_sentinel_check");
					log.put("success", received ? "true" : "false");
					log.put("message", "OPUS哨兵第" + streamSentinelCheckTimes + "次检查: " + (received ? "已收到OPUS数据" : "未收到OPUS数据"));
					log.put("check_count", streamSentinelCheckTimes);
					TnLogManager.getInstance().addLog(log);

					TnLogUtil.debug("FlutterTinCardBridge ", "[OPUS_SENTINEL] check #" + streamSentinelCheckTimes
							+ " received=" + received + " sessionId=" + opusSentinelSessionId);

					if (received) {
						Map<String, Object> okLog = new HashMap<>();
						okLog.put("event", "tincard_opus_sentinel_result");
						okLog.put("success", "true");
						okLog.put("message", "OPUS数据流正常，第" + streamSentinelCheckTimes + "次检查时已收到数据");
						okLog.put("total_checks", streamSentinelCheckTimes);
						TnLogManager.getInstance().addLog(okLog);
						stopStreamSentinel();
						return;
					}

					if (streamSentinelCheckTimes >= STREAM_SENTINEL_MAX_CHECKS) {
						Map<String, Object> noLog = new HashMap<>();
						noLog.put("event", "tincard_opus_sentinel_result");
						noLog.put("success", "false");
						noLog.put("message", "SDK已回调 onRecord(status=1) 但连续" + streamSentinelCheckTimes
								+ "次检查(" + (streamSentinelCheckTimes * STREAM_SENTINEL_INTERVAL_MS / 1000) + "秒)未收到 onStream 回调，判定为SDK内部OPUS流通道异常");
						noLog.put("total_checks", streamSentinelCheckTimes);
						TnLogManager.getInstance().addLog(noLog);

						TnLogUtil.wDebug("FlutterTinCardBridge ", "[OPUS_SENTINEL] ❌ " + (streamSentinelCheckTimes * STREAM_SENTINEL_INTERVAL_MS / 1000)
								+ "秒未收到OPUS数据，SDK OPUS流通道异常 sessionId=" + opusSentinelSessionId);
						stopStreamSentinel();
					}
				} catch (Throwable t) {
					TnLogUtil.eDebug("FlutterTinCardBridge ", "stream sentinel error: " + t.getMessage());
				}
			}, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			TnLogUtil.eDebug("FlutterTinCardBridge ", "startStreamSentinel exception: " + e.getMessage());
		}
	}

	public void stopStreamSentinel() {
		try {
			// The future is cancelled without interrupting a running check, then the executor is
			// shut down; both are set to null so a new start builds fresh ones.
			if (streamSentinelFuture != null) {
				streamSentinelFuture.cancel(false);
				streamSentinelFuture = null;
			}
			if (streamSentinelExecutor != null) {
				streamSentinelExecutor.shutdownNow();
				streamSentinelExecutor = null;
			}
		} catch (Exception ignored) {}
	}

	public void resetRecordAliveTimer() {
		// Heartbeats after the recording has ended do not restart the timer.
		if (isRecording) {
			// 重新启动录音心跳定时器
			startRecordAliveTimer();
		}
	}

	/**
	 * 清除录音心跳定时器
	 */
	public void clearRecordAliveTimer() {
		// The cleanup log is written only when the timer is cleared before any heartbeat and with
		// no recording live.
		if (recordAliveTimer != null) {
			recordAliveTimer.cancel();

			recordAliveTimer = null;
			
			if (heartbeatCount==0 && !isRecording){
				// 记录定时器清除日志
				Map<String, Object> logData = new HashMap<>();
				logData.put("event", "tincard_audio_recordalive_cleanup");
				logData.put("message", "清除TinCard录音心跳定时器（录音结束）");
				logData.put("success", "true");
				logData.put("final_heartbeat_count", heartbeatCount);
				TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_cleanup", "清除TinCard录音心跳定时器（录音结束）", logData);
			}
		}
	}

	/**
	 * 录音超时回调
	 */
	public void onRecordAliveTimeout() {
		// 录音心跳超时，自动停止录音以防止资源泄露
		TnLogUtil.debug("FlutterTinCardBridge ", "TinCard录音心跳超时，自动停止录音以防止资源泄露");

		// 记录录音结束日志（超时场景）
		if (!TextUtils.isEmpty(currentRecordingSessionId)) {
			// Session id and counters are captured before cleanup resets them, so the end log
			// records the values reached at timeout.
			String sessionId = currentRecordingSessionId;
			int finalHeartbeatCount = heartbeatCount;
			int finalBufferSendCount = bufferSendCount;
			int finalJsCallbackCount = jsCallbackCount;

			// 使用helper记录录音健康检查失败日志
			TnRecordingLogHelper.getInstance().logError(sessionId, "heartbeat_timeout", "TinCard录音心跳超时，自动停止录音以防止资源泄露");

			// 使用helper记录录音结束日志
			TnRecordingLogHelper.getInstance().logRecordingEnd(
					sessionId,
					false, // 超时场景不算正常结束
					0, // duration未知
					0, // file_size未知
					"", // file_path未知
					finalHeartbeatCount,
					finalBufferSendCount,
					finalJsCallbackCount

			);
		}

		// 停止录音并清理资源
		releaseRecordingResources();
		// Resources are released first, then state and counters are cleared; no stop command is
		// sent to the device here.
		stopRecordingAndCleanup();

		// 记录超时停止录音日志
		Map<String, Object> logData = new HashMap<>();
		logData.put("event", "tincard_audio_recordalive_timeout");
		logData.put("success", "true");
		logData.put("message", "TinCard录音心跳超时，自动停止录音以防止资源泄露");
		TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_timeout", "TinCard录音心跳超时，自动停止录音以防止资源泄露", logData);
		
		// 发送日志到JS层
		sendLogToJS("录音心跳超时，自动停止录音以防止资源泄露", "RecordTimeout");
	}

	public void stopRecordingAndCleanup() {
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "停止录音并清理资源");
			
			// 清理录音状态
			cleanupRecordingState();
			
			// 停止真实的TinCard录音
			stopRealRecording();
			
			// 记录清理日志
			Map<String, Object> logData = new HashMap<>();
			logData.put("event", "tincard_audio_stoprecord_cleanup");
			logData.put("success", "true");
			logData.put("message", "停止TinCard录音并清理资源");
			TnRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_stoprecord_cleanup", "停止TinCard录音并清理资源", logData);
			// 停止录音后重置录音计数
			heartbeatCount = 0;
			bufferSendCount = 0;
			jsCallbackCount = 0;

		} catch (Exception e) {
			TnLogUtil.debug("FlutterTinCardBridge ", "stopRecordingAndCleanup异常: " + e.getMessage());

		}
	}

    /**
     * 停止真实TinCard录音
     */
    private void stopRealRecording() {
        // Only writes a stop log entry; the stop command itself is sent in stopRecord.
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
            return "";
        }
    }

    /**
     * 初始化Opus编解码器
     */
    private void initOpus(boolean isDeviceRecord, boolean isMono) {
        Constants.Channels channels = isMono ? Constants.Channels.mono : Constants.Channels.stereo;
        // The decoder is released before every init so it can be re-created with a different
        // channel count; a device recording in a mode other than 0 or 1 leaves it released.
        Opus.decoderRelease();
        if (isDeviceRecord) {
            if (recordMode == 0) {
                Opus.decoderInit(SAMPLE_RATE, 2);
            } else if (1 == recordMode) {
                Opus.decoderInit(SAMPLE_RATE, 1);
            }
        } else {
            TnLogUtil.debug("FlutterTinCardBridge ", "初始化 opus :" + channels.value);
            Opus.decoderInit(SAMPLE_RATE, channels.value);
        }
    }

    /**
     * 判断是否有该标志
     */
    private boolean hasAbility(int ability) {
        // False when no device is connected, so ability-gated queries are skipped.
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
        // Dart always receives success true with the failure in status; the current file data goes
        // along as a JSON string only when the caller asks for it.
        Map<String, Object> map = new HashMap<>();
        map.put("success", true);
        map.put("status", status);
        map.put("message", msg);
        if (isReturnObject) {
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
        // The current file path is included when a file is in flight, otherwise an empty string.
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
        // Works on the pending-delete cache in preferences. Deleting all sends a device delete for
        // every cached file and empties the cache; deleting one matches names without extension,
        // so startTime 100 and name rec.raw give 100_rec, which matches fileName 100_rec.ogg.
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
                        String cacheKey = "";
                        for (Map.Entry<String, TinCardFileData> entry : map.entrySet()) {
                            TinCardFileData data = entry.getValue();
                            if (data != null) {
                                String mDeleteFileName = (data.startTime + "_" + data.name).replace(".raw", "").replace(".ogg", "");
                                String mReceiveFileName = mDeleteHardwareFileName.replace(".raw", "").replace(".ogg", "");
                                if (bleManager != null && currentDevice != null) {
                                    if (TextUtils.equals(mDeleteFileName, mReceiveFileName)) {
                                        cacheKey = data.startTime + "_" + data.name;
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
                        // Only the last matching entry is removed; if nothing matched, cacheKey
                        // stays empty and removing it leaves the map unchanged before it is
                        // written back.
                        map.remove(cacheKey);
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
        // The device deletions complete later through onDeleteFile, which also removes each entry
        // from the cache.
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
        // A null argument does nothing; a missing fileName leaves an empty name, which can only
        // match a cached entry whose stripped name is empty too.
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
        // Each file is requested from offset 0, so every download starts from the beginning of the
        // file.
        List<PelbeDexDownloadFile> files = new ArrayList<>();
        for (TinCardFileData fileData : fileDataList) {
            PelbeDexDownloadFile pelbeDexDownloadFile = new PelbeDexDownloadFile();
            pelbeDexDownloadFile.setSn(fileData.sn);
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
        // requireNonNull throws when external storage is unavailable; in onFileStream that is
        // caught and the file is not written.
        return Objects.requireNonNull(getAppContext().getExternalFilesDir("download")).getAbsolutePath() + File.separator + downLoadName;
    }


    //App key 打印时进行脱敏处理
    private String maskAppKey(String appKey) {
        // Shows the first and last four characters around eight stars whatever the length:
        // ABCDEFGHIJKL becomes ABCD********IJKL. Keys of eight characters or fewer become all
        // stars of the same length.
        if (appKey == null || appKey.isEmpty()) {
            return "";
        }

        int length = appKey.length();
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

            // Encodes at 96 kbps with quality 7; on failure the encoder is left null so
            // processPCMBuffer skips MP3 encoding for this recording.
            int bitRate = 96;
            int quality = 7;

            mp3StreamEncoder = new Mp3StreamEncoder(SAMPLE_RATE, channels, bitRate, quality);
            boolean success = mp3StreamEncoder.init(mp3OutputPath);

            if (success) {
                TnLogUtil.debug("FlutterTinCardBridge ", "MP3流式编码器初始化成功");
                sendLogToJS("MP3实时转换已启用", "Mp3Conversion");
            } else {
                TnLogUtil.eDebug("FlutterTinCardBridge ", "MP3流式编码器初始化失败");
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
            // A missing or uninitialized encoder returns without an event, so Dart only hears
            // about an MP3 when one was actually being written.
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
     * 统计并回调当前文件的下载速度
     */
    private void getDownloadFileSpeed() {
        try {
            // The first call after a reset only records a baseline. Later calls report at most
            // once per second and only when bytes were added: 300000 bytes over 1500 ms give
            // 300000 * 1000 / (1500 * 1024) = 195 KB/s.
            long currentTime = System.currentTimeMillis();

            if (mLastSpeedCheckTime == 0) {
                mLastSpeedCheckTime = currentTime;
                mLastDownloadedSize = mCurrentFileData.downloadedSize;
                return;
            }

            long timeInterval = currentTime - mLastSpeedCheckTime;
            if (timeInterval < 1000) {
                return;
            }

            int currentDownloadedSize = mCurrentFileData.downloadedSize;
            long downloadedIncrement = currentDownloadedSize - mLastDownloadedSize;

            if (downloadedIncrement <= 0) {
                return;
            }

            // Multiplying by 1000 before dividing keeps the integer result exact to the kilobyte;
            // the increment is held as a long, so large byte counts do not overflow int.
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

            // The baseline moves forward only after a report, so slow periods are averaged into
            // the next report.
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
            // Keyed by sn_name, so downloading the same file again replaces its entry instead of
            // adding a second one.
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
            // The downloaded-file map read by getDownloadedToDeviceFiles to decide which local
            // files are complete, and by getFileDataFromPath during conversions.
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
            map.put(mDeleteFileList.get(0).sn + "_" + mDeleteFileList.get(0).name, mDeleteFileList.get(0));
            SPUtils.getInstance().put("tinCardDownloadedFileList", GsonUtils.toJson(map));
        } catch (Exception e) {
        }
    }

    /*
     * 获取pcm文件数据
     * */
    private TinCardFileData getFileDataFromPath(String mDownLoadingFilePath, String pcmPath, boolean isSet) {
        // With isSet true, the downloaded entry whose filePath matches gets pcmPath stored, and
        // the map is written back even when no entry matched. With isSet false, the entry whose
        // pcmFilePath matches is returned. The result is null when nothing matches.
        TinCardFileData cardFileData = null;
        try {
            String tinCardDownloadFileListJson = SPUtils.getInstance().getString("tinCardDownloadedFileList");
            if (!TextUtils.isEmpty(tinCardDownloadFileListJson)) {
                final Type type = new TypeToken<Map<String, TinCardFileData>>() {
                }.getType();
                Map<String, TinCardFileData> localCacheMap = GsonUtils.fromJson(tinCardDownloadFileListJson, type);
                if (localCacheMap != null) {
                    String cardFileKey = "";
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


    /**
     * Decodes a downloaded Opus file frame by frame to PCM on a worker thread, as TinCardModule
     * does; progress goes out as "onOpusToPcmProgress" and the end as "onOpusToPcmFinished".
     */
    public void opusToPcm(JSONObject args) {
        try {
            // The progress clock is set only once and then advanced by progress events, so events
            // stay one second apart across conversions.
            if (mLastToPcmTime == 0) {
                mLastToPcmTime = System.currentTimeMillis();
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "开始转换 opusTopcm: " + args);
            final String opusFile = args != null ? args.getString("opusFile") : "";
            final String pcmFile = args != null ? args.getString("pcmFile") : "";
            int scene = 0;
            boolean privacyMode = true;
            try {
                TinCardFileData fileData = getFileDataFromPath(opusFile, pcmFile, true);
                if (fileData != null) {
                    scene = fileData.scene;
                    // Files with 80-byte frames, and files with no cached entry, are decoded as
                    // stereo; only a cached frame size other than 80 switches to mono 40-byte
                    // frames.
                    privacyMode = fileData.frameSize == ONE_FRAME_OPUS_STEREO_LEN;
                }
            } catch (Exception ignored) {
            }
            initOpus(false, !privacyMode);
            // A stereo frame is 80 bytes and a mono frame 40, matching the decoder's channels.
            final byte[] frameBuf = new byte[privacyMode ? ONE_FRAME_OPUS_STEREO_LEN : ONE_FRAME_OPUS_MONO_LEN];
            final int finalScene = scene;
            // Decoding runs on a new thread; scene 0 files pass through noise cancellation, which
            // is always ended in the finally block even after a failure.
            new Thread(() -> {
                if (finalScene == 0) {
                    NoiseCancellation.processBegin();
                }
                try (InputStream in = new BufferedInputStream(new FileInputStream(opusFile));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmFile))) {
                    long fileSize = new File(opusFile).length();
                    long totalBytesRead = 0;
                    // Only complete frames are decoded; the loop ends at the first short read, so
                    // a trailing partial frame is ignored.
                    while (in.read(frameBuf) == frameBuf.length) {
                        totalBytesRead += frameBuf.length;
                        byte[] pcm = Opus.decode(frameBuf, FRAME_SIZE);
                        if (finalScene == 0) {
                            pcm = NoiseCancellation.processData(pcm);
                        }
                        if (pcm != null) {
                            out.write(pcm);
                        }
                        // Progress is in whole percent, e.g. 40000 of 100000 bytes gives 40; an
                        // event goes out only at multiples of 10 and at most once per second.
                        int progress = (int) (totalBytesRead * 100 / fileSize);
                        if (progress % 10 == 0 && System.currentTimeMillis() - mLastToPcmTime > 1000) {
                            Map<String, Object> data = new HashMap<>();
                            data.put("transProgress", progress);
                            invokeFlutterMethod("onOpusToPcmProgress", data);
                            mLastToPcmTime = System.currentTimeMillis();
                        }
                    }
                    out.flush();
                    Map<String, Object> data = new HashMap<>();
                    data.put("success", true);
                    data.put("message", "opus格式转换成pcm格式完成");
                    invokeFlutterMethod("onOpusToPcmFinished", data);
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("event", "tincard_opustopcm_success");
                    logData.put("success", "true");
                    logData.put("message", "opus格式转换成pcm格式完成");
                    logData.put("pcmFileSize", new File(pcmFile).length());
                    TnLogManager.getInstance().addLog(logData);
                } catch (Exception e) {
                    TnLogUtil.eDebug("FlutterTinCardBridge ", "opusToPcm error :" + e.getMessage());
                } finally {
                    if (finalScene == 0) {
                        NoiseCancellation.processEnd();
                    }
                }
            }).start();
        } catch (Exception e) {
            TnLogUtil.eDebug("FlutterTinCardBridge ", "opus转换成pcm异常: " + e.getMessage());
        }
    }

    /**
     * Encodes a PCM file to a mono MP3 on a worker thread, as TinCardModule does; a stereo (scene 1)
     * input is mixed down. Progress goes out as "onPcmToMp3Progress", the end as
     * "onPcmToMp3Finished".
     */
    public void pcmToMp3(JSONObject data) {
        try {
            if (mLastToMp3Time == 0) {
                mLastToMp3Time = System.currentTimeMillis();
            }
            TnLogUtil.debug("FlutterTinCardBridge ", "开始转换 pcmToMp3: " + data);
            final String pcmFilePath = data != null ? data.getString("pcmFile") : "";
            final String mp3FilePath = data != null ? data.getString("mp3File") : "";
            int inputChannels = 1;
            try {
                TinCardFileData fileData = getFileDataFromPath("", pcmFilePath, false);
                if (fileData != null) {
                    // A scene 1 file is treated as interleaved stereo and mixed down; every other
                    // scene is treated as mono.
                    inputChannels = fileData.scene == 1 ? 2 : 1;
                }
            } catch (Exception ignored) {
            }
            if (TextUtils.isEmpty(pcmFilePath) || TextUtils.isEmpty(mp3FilePath)) {
                notifyConversionError("文件路径异常");
                return;
            }
            final int channels = inputChannels;
            new Thread(() -> {
                File pcmFile = new File(pcmFilePath);
                if (!pcmFile.exists()) {
                    notifyConversionError("PCM文件不存在");
                    return;
                }
                // The encoder always outputs one channel at the same rate as the input, so only
                // the channel count changes.
                AndroidLame lame = new LameBuilder().setInSampleRate(SAMPLE_RATE).setOutChannels(1)
                        .setOutBitrate(96).setOutSampleRate(SAMPLE_RATE).setQuality(7).build();
                try (InputStream in = new FileInputStream(pcmFile);
                     OutputStream out = new FileOutputStream(mp3FilePath)) {
                    // One tenth of a second of 16-bit samples: at the 16000 rate, 3200 bytes for
                    // mono or 6400 for stereo per read.
                    int bufferSize = SAMPLE_RATE * 2 * channels / 10;
                    byte[] pcmBuffer = new byte[bufferSize];
                    short[] samples = new short[bufferSize / 2];
                    byte[] mp3Buffer = new byte[bufferSize];
                    long pcmFileSize = pcmFile.length();
                    long totalBytesRead = 0;
                    int bytesRead;
                    while ((bytesRead = in.read(pcmBuffer)) > 0) {
                        totalBytesRead += bytesRead;
                        int count = bytesRead / 2;
                        for (int i = 0; i < count; i++) {
                            // Little-endian 16-bit samples: the low byte is masked and the high
                            // byte keeps its sign, so bytes 0x34, 0x12 give 4660 and 0xFF, 0xFF
                            // give -1.
                            samples[i] = (short) ((pcmBuffer[i * 2] & 0xFF) | (pcmBuffer[i * 2 + 1] << 8));
                        }
                        if (channels == 2) {
                            // 双声道转单声道：左右声道各取一半相加
                            count /= 2;
                            for (int i = 0; i < count; i++) {
                                samples[i] = (short) (samples[i * 2] / 2 + samples[i * 2 + 1] / 2);
                            }
                        }
                        // The same mono array is passed as left and right input, and the encoder
                        // writes one channel.
                        int encoded = lame.encode(samples, samples, count, mp3Buffer);
                        if (encoded > 0) {
                            out.write(mp3Buffer, 0, encoded);
                        }
                        // A read only happens when the file has bytes, so pcmFileSize is never
                        // zero here.
                        int progress = (int) (totalBytesRead * 100 / pcmFileSize);
                        if (progress % 10 == 0 && System.currentTimeMillis() - mLastToMp3Time > 1000) {
                            Map<String, Object> progressData = new HashMap<>();
                            progressData.put("transProgress", progress);
                            invokeFlutterMethod("onPcmToMp3Progress", progressData);
                            mLastToMp3Time = System.currentTimeMillis();
                        }
                    }
                    // Flushing writes the encoder's buffered frames, which the last encode calls
                    // may not have returned.
                    int flushed = lame.flush(mp3Buffer);
                    if (flushed > 0) {
                        out.write(mp3Buffer, 0, flushed);
                    }
                    out.flush();
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", true);
                    result.put("message", "pcm格式转换成mp3格式完成");
                    invokeFlutterMethod("onPcmToMp3Finished", result);
                    Map<String, Object> logData = new HashMap<>();
                    logData.put("event", "tincard_pcmtomp3_success");
                    logData.put("success", "true");
                    logData.put("message", "pcm格式转换成mp3格式完成 (输入:" + channels + "ch -> 输出:1ch)");
                    logData.put("mp3FileSize", new File(mp3FilePath).length());
                    TnLogManager.getInstance().addLog(logData);
                } catch (Exception e) {
                    TnLogUtil.eDebug("FlutterTinCardBridge ", "pcmToMp3 异常: " + e.getMessage());
                    notifyConversionError("转换异常: " + e.getMessage());
                } finally {
                    // The encoder is closed on every path, including when the conversion fails.
                    lame.close();
                }
            }).start();
        } catch (Exception e) {
            notifyConversionError("转换异常: " + e.getMessage());
        }
    }
}
