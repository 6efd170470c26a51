/*
 * Bridges Flutter now-playing reports to the system media session and sends remote media commands
 * back to Flutter. One lazily created instance keeps a MethodChannel for each attached
 * FlutterEngine. An "update" call pushes a MediaPlaybackSnapshot to MediaPlaybackService and marks
 * the caller's channel as active, while "clear" stops the session. Remote commands from the
 * service arrive through the Controls callbacks, are posted to the main thread and go only to the
 * active channel. Detaching the last engine stops the session and unregisters the controls.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.media.MediaPlaybackService;
import com.bradarex.tingnaoai.media.MediaPlaybackSnapshot;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 媒体通道：接收 Flutter 经 {@link #METHOD_CHANNEL} 上报的 update / clear，推送到系统媒体会话；
 * 远程命令（播放/暂停/跳转/快进/后退/打开详情）回传给最近一次上报 update 的 Flutter 引擎。
 * <p>
 * 单例桥接对象统一持有所有 Flutter 引擎上的通道；最后一个引擎解绑后撤销媒体会话。
 */
public final class FlutterNowPlayingBridge implements MediaPlaybackService.Controls {

    private static final String TAG = "TN_MEDIA/Bridge ";

    public static final String METHOD_CHANNEL = "com.tingnaoai/now_playing";

    private static volatile FlutterNowPlayingBridge sInstance;

    /**
     * Double-checked locking on the volatile field: the first call creates the bridge, and later
     * calls return it without taking the lock.
     */
    public static FlutterNowPlayingBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterNowPlayingBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterNowPlayingBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * Application context from the most recent attach; it stays null until the first
     * attachToEngine, and until then update replies NO_CONTEXT and stopSessionQuietly does
     * nothing.
     */
    private Context appContext;
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();
    /**
     * Channel of the engine that most recently sent "update"; it is cleared when that engine
     * detaches or sends "clear", and invokeRemote reads it on the main thread.
     */
    private volatile MethodChannel activeChannel;
    /**
     * Remote commands are sent from the main looper because Flutter channel calls must run on the
     * platform thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FlutterNowPlayingBridge() {
    }

    public void attachToEngine(FlutterEngine engine, Context context) {
        this.appContext = context.getApplicationContext();
        // Re-attaching the same engine replaces its channel, and clearing the old handler first
        // leaves one live handler per engine.
        MethodChannel previous = methodChannels.remove(engine);
        if (previous != null) {
            previous.setMethodCallHandler(null);
        }
        final MethodChannel channel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), METHOD_CHANNEL);
        // The lambda captures this engine's own channel, so onMethodCall can tell which engine
        // sent an update or clear.
        channel.setMethodCallHandler((call, result) -> onMethodCall(channel, call, result));
        methodChannels.put(engine, channel);
        // Each attach registers this bridge with the service, so remote commands reach it while
        // any engine is attached.
        MediaPlaybackService.setControls(this);
        TnLogUtil.debug(TAG, "媒体通道已绑定，引擎数=" + methodChannels.size());
    }

    public void detachFromEngine(FlutterEngine engine) {
        MethodChannel channel = methodChannels.remove(engine);
        if (channel != null) {
            channel.setMethodCallHandler(null);
            // Forgetting a detached active channel makes later remote commands get dropped until
            // another engine sends update.
            if (channel == activeChannel) activeChannel = null;
        }
        TnLogUtil.debug(TAG, "detachFromEngine，剩余引擎=" + methodChannels.size());
        // The session is torn down only when no engine remains; with two engines attached,
        // detaching one leaves it running.
        if (methodChannels.isEmpty()) {
            TnLogUtil.debug(TAG, "最后一个引擎已解绑，撤销媒体会话");
            stopSessionQuietly();
            MediaPlaybackService.setControls(null);
        }
    }

    private void onMethodCall(final MethodChannel channel, MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "update": {
                // 记录来源引擎为活跃通道，远程命令回传给它
                activeChannel = channel;
                handleUpdate(call, result);
                break;
            }
            case "clear":
                TnLogUtil.debug(TAG, "收到 Flutter clear");
                // A clear from a non-active engine still stops the session but leaves the active
                // channel as it was.
                if (channel == activeChannel) activeChannel = null;
                stopSessionQuietly();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void handleUpdate(MethodCall call, MethodChannel.Result result) {
        final Context ctx = appContext;
        if (ctx == null) {
            result.error("NO_CONTEXT", "Application context is not ready", null);
            return;
        }
        try {
            // Arguments that are not a Map reach fromArguments as null.
            Map args = call.arguments instanceof Map ? (Map) call.arguments : null;
            MediaPlaybackSnapshot snapshot = MediaPlaybackSnapshot.fromArguments(args);
            TnLogUtil.debug(TAG, "收到 Flutter update title=" + snapshot.title
                    + " rate=" + snapshot.rate + " isWaiting=" + snapshot.isWaiting);
            MediaPlaybackService.pushState(ctx, snapshot);
            result.success(null);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "update 失败: " + e.getMessage());
            result.error("UPDATE_FAILED", e.getMessage(), null);
        }
    }

    /**
     * Failures are only logged, so detach and clear still finish their remaining steps.
     */
    private void stopSessionQuietly() {
        Context ctx = appContext;
        if (ctx == null) return;
        try {
            MediaPlaybackService.stopSession(ctx);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "stopSession 失败: " + e.getMessage());
        }
    }

    // ===== MediaPlaybackService.Controls：远程命令回传 Flutter =====

    @Override
    public void onRemotePlay() {
        invokeRemote("remotePlay", null);
    }

    @Override
    public void onRemotePause() {
        invokeRemote("remotePause", null);
    }

    @Override
    public void onRemoteSeekTo(long positionMs) {
        // The position travels boxed under the key "positionMs".
        Map<String, Object> args = new HashMap<>();
        args.put("positionMs", positionMs);
        invokeRemote("remoteSeekTo", args);
    }

    @Override
    public void onRemoteSkipForward(int seconds) {
        Map<String, Object> args = new HashMap<>();
        args.put("seconds", seconds);
        invokeRemote("remoteSkipForward", args);
    }

    @Override
    public void onRemoteSkipBackward(int seconds) {
        Map<String, Object> args = new HashMap<>();
        args.put("seconds", seconds);
        invokeRemote("remoteSkipBackward", args);
    }

    @Override
    public void onRemoteOpenDetail() {
        invokeRemote("remoteOpenDetail", null);
    }

    /** 静态入口：复用 remoteOpenDetail 指令，交 Flutter 打开详情 */
    public static void dispatchOpenDetail() {
        // getInstance creates the bridge if needed; with no active channel, the command is logged
        // and dropped.
        getInstance().onRemoteOpenDetail();
    }

    private void invokeRemote(final String method, final Map<String, Object> args) {
        // activeChannel is read when the posted task runs, not when the command arrives, so an
        // update or detach in between changes the target.
        mainHandler.post(() -> {
            MethodChannel channel = activeChannel;
            if (channel == null) {
                TnLogUtil.eDebug(TAG, "无活跃引擎，丢弃媒体控制指令 method=" + method);
                return;
            }
            try {
                TnLogUtil.debug(TAG, "下发 Flutter " + method + " extra=" + args);
                // No result callback is passed, so Flutter's reply to the command is ignored.
                channel.invokeMethod(method, args);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "下发 " + method + " 失败: " + e.getMessage());
            }
        });
    }
}
