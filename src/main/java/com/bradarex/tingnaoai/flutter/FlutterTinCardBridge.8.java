package com.bradarex.tingnaoai.flutter;

import android.content.Intent;
import android.text.TextUtils;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_tincard.AppKeepAliveService;
import com.bradarex.tingnaoai.uni_tincard.Mp3StreamEncoder;
import com.bradarex.tingnaoai.uni_tincard.TcAudioRecordTimer;
import com.bradarex.tingnaoai.uni_tincard.TcRecordingLogHelper;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Flutter TinCard桥接器 - Native实现
 * 通过MethodChannel处理调用，通过EventChannel推送录音回调
 */
public final class FlutterTinCardBridge implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
	public static int bufferSendCount;
	public static int heartbeatCount;
	public static int jsCallbackCount;

	private PelbeDexBleManager bleManager;
	private PelbeDexBleDevice currentDevice;
	
	// 录音相关变量
	private boolean isRecording = false;
	private boolean isPaused = false;
	private final AtomicLong onStreamFrameCount = new AtomicLong(0);
	
	private String currentRecordingSessionId;
	private Mp3StreamEncoder mp3StreamEncoder;
	private TcAudioRecordTimer recordAliveTimer;

	// OPUS数据流哨兵
	private ScheduledExecutorService streamSentinelExecutor;
	private ScheduledFuture<?> streamSentinelFuture;
	private int streamSentinelCheckTimes = 0;
	private long streamSentinelStartTs = 0L;
	private String opusSentinelSessionId = "";
	private boolean enableMp3Conversion = true;

	/**
	 * 设置麦克增益
	 */
	public void setMicGain(JSONObject args, MethodChannel.Result result) {
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "设置麦克增益 -:" + GsonUtils.toJson(args));
			int mode = 0;
			int mic1Gain = 15;
			int mic2Gain = 15;
			try {
				// Each getInteger is unboxed into an int, so a missing or null key throws here;
				// the shared catch then keeps whatever was already assigned, meaning a bad
				// "mic1Gain" leaves mode set but both gains at 15.
				mode = args.getInteger("mode");
				mic1Gain = args.getInteger("mic1Gain");
				mic2Gain = args.getInteger("mic2Gain");
			} catch (Exception ignored) {}
			// Without a connected device the gain is not sent, yet the success log and callback
			// below still report success with the parsed values.
			if (bleManager != null && currentDevice != null) {
				bleManager.setMicGain(currentDevice, mode, mic1Gain, mic2Gain);
			}
			Map<String, Object> logData = new HashMap<>();
			logData.put("success", "true");
			logData.put("message", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain);
			logData.put("event", "tincard_set_micGain");
			TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_set_micGain", "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, logData);

			// Any exception in this method is swallowed and the result is never answered, so the
			// Flutter caller's future would not complete.
			sendStandardCallback("tincard_set_micGain", true, "设置麦克增益，模式:" + mode + "麦克1:" + mic1Gain + "麦克2:" + mic2Gain, null, result);
		} catch (Exception ignored) {
		
		}
	}

	/**
	 * 获取麦克增益
	 */
	public void queryMicGain(JSONObject args, MethodChannel.Result result) {
		try {
			TnLogUtil.debug("FlutterTinCardBridge ", "获取麦克增益 -:" + GsonUtils.toJson(args));
			int mode = 0;
			try {
				// A missing or null "mode" throws on unboxing and falls back to mode 0.
				mode = args.getInteger("mode");
			} catch (Exception ignored) {}
			if (bleManager != null && currentDevice != null) {
				bleManager.queryMicGain(currentDevice,mode);
			}
			Map<String, Object> logData = new HashMap<>();
			logData.put("success", "true");
			logData.put("message", "查询麦克增益，模式:" + mode);
			logData.put("event", "tincard_query_micGain");
			TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_query_micGain", "查询麦克增益，模式:" + mode, logData);

			sendStandardCallback("tincard_query_micGain", true, "查询麦克增益，模式:" + mode, null, result);
		} catch (Exception ignored) {

		}
	}

	/**
	 * 启动App保活服务
	 */
	public void startKeepAliveService(JSONObject args, MethodChannel.Result result) {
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
				title = args.getString("title");
				content = args.getString("content");
			}
			
			// 发送广播给AppKeepAliveService更新通知
			Intent updateIntent = new Intent("com.ht.action.ACTION_UPDATE_ALIVE");
			// getString yields null for an absent key, so each missing field falls back to its
			// default text; an explicitly empty string is sent as is.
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
		// Frames arriving while paused or not recording are dropped, both for MP3 encoding and for
		// the Flutter push.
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
		// bufferSendCount is static and only reset in stopRecordingAndCleanup, so the first-frame
		// log fires once per recording, then every 50th frame.
		if (bufferSendCount == 1) {
			TnLogUtil.debug("FlutterTinCardBridge ", "✅ PCM 首帧推送 Flutter bytes=" + pcmData.length + " sampleRate=16000");
		} else if (bufferSendCount % 50 == 0) {
			TnLogUtil.debug("FlutterTinCardBridge ", "PCM frame#" + bufferSendCount + " bytes=" + pcmData.length);
		}
		emitPcm(pcmData, 16000);
	}

	/**
	 * 启动录音心跳定时器
	 */
	public void startRecordAliveTimer() {
		try {
			// 先清除已存在的定时器
			clearRecordAliveTimer();
			
			// 创建新的录音心跳定时器（10秒超时）
			recordAliveTimer = new TcAudioRecordTimer();
			recordAliveTimer.schedule(10000, this::onRecordAliveTimeout);

			// The start log is written only while heartbeatCount is 0, i.e. before any heartbeat
			// of this recording, so restarts from heartbeats are not logged.
			if (heartbeatCount==0){
				// 记录定时器启动日志
				Map<String, Object> logData = new HashMap<>();
				logData.put("event", "tincard_audio_recordalive_start");
				logData.put("message", "TinCard心跳监控已启动（录音开始）");
				logData.put("success", "true");
				TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_start", "TinCard心跳监控已启动（录音开始）", logData);
			}
		} catch (Exception e) {
		
		}
	}

	/**
	 * 启动OPUS数据流哨兵：每5秒检查一次是否收到数据，最多检查3次
	 */
	public void startStreamSentinel() {
		try {
			// 清理已有哨兵
			stopStreamSentinel();
			onStreamFrameCount.set(0);
			streamSentinelCheckTimes = 0;
			streamSentinelStartTs = System.currentTimeMillis();
			opusSentinelSessionId = String.valueOf(System.currentTimeMillis());

			TnLogUtil.debug("FlutterTinCardBridge ", "[OPUS_SENTINEL] 哨兵启动 sessionId=" + opusSentinelSessionId);

			// A fresh single-thread executor is created per start; its thread is a daemon so a
			// leftover sentinel never keeps the process alive.
			streamSentinelExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "TinCard-StreamSentinel");
				t.setDaemon(true);
				return t;
			});

			long intervalMs = 5000L;
			// Fixed delay of 5000 ms with the same initial delay: checks run at about 5 s, 10 s
			// and 15 s after start, so three failed checks report 3 * 5000 / 1000 = 15 seconds.
			streamSentinelFuture = streamSentinelExecutor.scheduleWithFixedDelay(() -> {
				try {
					// The counter and the start fields are plain fields touched from the sentinel
					// thread; only onStreamFrameCount is atomic, and it is reset to 0 before
					// scheduling so the first frame of this session is what counts.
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
						// Stopping from inside the task is fine: cancel(false) lets this run
						// finish and shutdownNow only interrupts it, then return leaves before
						// more work.
						stopStreamSentinel();
						return;
					}

					// The limit of 3 must match the 5000 ms interval and the seconds figure in the
					// messages; changing either leaves the reported duration wrong.
					if (streamSentinelCheckTimes >= 3) {
						Map<String, Object> noLog = new HashMap<>();
						noLog.put("event", "tincard_opus_sentinel_result");
						noLog.put("success", "false");
						noLog.put("message", "SDK已回调 onRecord(status=1) 但连续" + streamSentinelCheckTimes
								+ "次检查(" + (streamSentinelCheckTimes * 5000 / 1000) + "秒)未收到 onStream 回调，判定为SDK内部OPUS流通道异常");
						noLog.put("total_checks", streamSentinelCheckTimes);
						TnLogManager.getInstance().addLog(noLog);

						TnLogUtil.wDebug("FlutterTinCardBridge ", "[OPUS_SENTINEL] ❌ " + (streamSentinelCheckTimes * 5000 / 1000)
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

	/**
	 * Heartbeats outside a recording are ignored, so a late heartbeat cannot start a timer after
	 * stop.
	 */
	public void resetRecordAliveTimer() {
		if (isRecording) {
			// 重新启动录音心跳定时器
			startRecordAliveTimer();
		}
	}

	/**
	 * 清除录音心跳定时器
	 */
	public void clearRecordAliveTimer() {
		if (recordAliveTimer != null) {
			recordAliveTimer.cancel();

			recordAliveTimer = null;
			
			// Cleanup is logged only at the real end of a recording; the cancel inside each timer
			// restart is skipped while recording.
			if (heartbeatCount==0 && !isRecording){
				// 记录定时器清除日志
				Map<String, Object> logData = new HashMap<>();
				logData.put("event", "tincard_audio_recordalive_cleanup");
				logData.put("message", "清除TinCard录音心跳定时器（录音结束）");
				logData.put("success", "true");
				logData.put("final_heartbeat_count", heartbeatCount);
				TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_cleanup", "清除TinCard录音心跳定时器（录音结束）", logData);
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
			// The session id and counters are copied before stopRecordingAndCleanup, which resets
			// the three counters to 0.
			String sessionId = currentRecordingSessionId;
			int finalHeartbeatCount = heartbeatCount;
			int finalBufferSendCount = bufferSendCount;
			int finalJsCallbackCount = jsCallbackCount;

			// 使用helper记录录音健康检查失败日志
			TcRecordingLogHelper.getInstance().logError(sessionId, "heartbeat_timeout", "TinCard录音心跳超时，自动停止录音以防止资源泄露");

			// 使用helper记录录音结束日志
			TcRecordingLogHelper.getInstance().logRecordingEnd(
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
		stopRecordingAndCleanup();

		// 记录超时停止录音日志
		Map<String, Object> logData = new HashMap<>();
		logData.put("event", "tincard_audio_recordalive_timeout");
		logData.put("success", "true");
		logData.put("message", "TinCard录音心跳超时，自动停止录音以防止资源泄露");
		TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_recordalive_timeout", "TinCard录音心跳超时，自动停止录音以防止资源泄露", logData);
		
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
			TcRecordingLogHelper.getInstance().enhanceOriginalLog(currentRecordingSessionId,"tincard_audio_stoprecord_cleanup", "停止TinCard录音并清理资源", logData);
			// 停止录音后重置录音计数
			heartbeatCount = 0;
			bufferSendCount = 0;
			jsCallbackCount = 0;

		} catch (Exception e) {
			TnLogUtil.debug("FlutterTinCardBridge ", "stopRecordingAndCleanup异常: " + e.getMessage());

		}
	}

}
