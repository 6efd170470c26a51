/*
 * Manages Flutter engines: one prewarmed engine built directly, plus one shell engine and numbered
 * detail engines built from a shared FlutterEngineGroup. Each engine is stored in
 * FlutterEngineCache under an id and wired to a router MethodChannel and a fixed set of bridge
 * singletons. Native code reaches Dart through two static channels: sRouterChannel, which follows
 * the most recently attached live engine, and sShellRouterChannel, which
 * registerShellRouterChannel sets. Shell events sent before that registration, or while a replay
 * is running, are queued as {method, args} pairs and replayed one at a time, each waiting for
 * Dart's reply or a timeout. FlutterLoader initialization runs before every engine creation and is
 * serialized across processes by a file lock.
 */
package com.bradarex.tingnaoai.flutter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bradarex.tingnaoai.SecondActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.router.FlutterRouterDispatcher;
import com.bradarex.tingnaoai.flutter.router.FlutterRouterHost;
import com.bradarex.tingnaoai.flutter.router.PrewarmRouterHost;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.FlutterEngineGroupCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FlutterEngine 管理器。
 *
 * 负责预热 engine、壳 engine 与 detail engine 的创建/销毁，
 * 并持有 routerChannel / shellRouterChannel 供 native 主动向 Dart 推送导航与事件。
 */
public final class FlutterEngineManager {

    private static final String TAG = "FlutterEngineManager ";

    /** 预热 engine ID（prewarmInternal 创建）。 */
    public static final String ENGINE_ID = "tingnaoai_flutter_engine";

    /** 壳 engine ID（ensureShellEngine 创建）。 */
    public static final String SHELL_ENGINE_ID = "tingnaoai_flutter_shell_engine";

    /** routerChannel 名称。 */
    public static final String ROUTER_CHANNEL = "com.tingnaoai/router";

    /** Flutter → Uni 事件投递 Intent action。 */
    public static final String ACTION_FLUTTER_TO_UNI = "com.bradarex.tingnaoai.action.FLUTTER_TO_UNI";

    public static final String ACTION_FINISH_SECOND_FOR_UNI = "com.bradarex.tingnaoai.action.FINISH_SECOND_FOR_UNI";

    public static final String EVENT_FLUTTER_FONT_SIZE_CHANGED = "flutterFontSizeChanged";

    public static final String METHOD_FONT_SIZE_CHANGED = "fontSizeChanged";

    /** Intent extra：事件名称。 */
    public static final String EXTRA_EVENT_NAME = "event";

    /** Intent extra：事件附加参数 JSON（可空）。 */
    public static final String EXTRA_EVENT_PARAMS_JSON = "params_json";

    /** 初始化文件锁的轮询间隔。 */
    private static final long LOCK_POLL_INTERVAL_MS = 20L;

    /** 初始化文件锁的最长等待时间。 */
    private static final long LOCK_WAIT_TIMEOUT_MS = 1500L;

    /** 重放时单条事件等待 Dart 回执的超时时间。 */
    private static final long REPLAY_ACK_TIMEOUT_MS = 3000L;

    /** SecondActivity 的弱引用。 */
    private static volatile WeakReference<Activity> sSecondActivityRef;

    /** UniMP 宿主 Activity 的弱引用。 */
    private static volatile WeakReference<Activity> sUniMPHostRef;

    /** FlutterEngineGroup ID，group 创建后登记到 FlutterEngineGroupCache。 */
    public static final String GROUP_ID = "tingnaoai_flutter_engine_group";

    /** detail engine id 的自增序号；预热 engine 恒为 ENGINE_ID。 */
    private static final AtomicInteger sEngineSeq = new AtomicInteger();

    /** 壳 engine 的 router 通道，壳相关事件统一经此投递。 */
    private static volatile MethodChannel sShellRouterChannel;

    /** 最近一次 attachRouterChannel 注册的 router 通道。 */
    private static volatile MethodChannel sRouterChannel;

    /** 各 engine 经 attachRouterChannel 建立的 router 通道，按登记先后排列。 */
    private static final Map<FlutterEngine, MethodChannel> sRouterChannels = new LinkedHashMap<>();

    /** FlutterEngineGroup：使 shell + detail 共享底层资源。 */
    private static volatile FlutterEngineGroup sEngineGroup;

    /**
     * prewarmAsync sets this before posting and the posted task clears it in finally, so repeated
     * calls return early while a prewarm is queued or running. ensureEngineSync neither reads nor
     * sets it.
     */
    private static volatile boolean isPrewarming = false;

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private FlutterEngineManager() {}

    /** 设置 SecondActivity 的弱引用；传 null 清除。 */
    public static void setSecondActivity(Activity activity) {
        // A WeakReference lets the activity be collected after it is destroyed; getSecondActivity
        // then returns null instead of a stale instance.
        sSecondActivityRef = activity != null ? new WeakReference<>(activity) : null;
    }

    /** 返回 SecondActivity。 */
    public static Activity getSecondActivity() {
        // The volatile field is read once into a local, so the null check and get() act on the
        // same reference even if another thread clears the field in between.
        WeakReference<Activity> ref = sSecondActivityRef;
        return ref != null ? ref.get() : null;
    }

    /** 设置 UniMP 宿主 Activity 的弱引用；传 null 清除。 */
    public static void setUniMPHostActivity(Activity activity) {
        sUniMPHostRef = activity != null ? new WeakReference<>(activity) : null;
    }

    /** 返回 UniMPActivity。 */
    public static Activity getUniMPHostActivity() {
        // Same single-read pattern as getSecondActivity: the result is null both when nothing was
        // set and when the referent was collected.
        WeakReference<Activity> ref = sUniMPHostRef;
        return ref != null ? ref.get() : null;
    }

    /**
     * 将 UniMP 宿主 Activity 带到前台。
     *
     * <p>策略：以宿主自身 class 加 {@link Intent#FLAG_ACTIVITY_REORDER_TO_FRONT} 启动，
     * 把已存在的实例重排到前台。</p>
     *
     * <p>返回 {@code true} 表示 startActivity 已下发；{@code false} 表示早退或抛异常。</p>
     */
    public static boolean bringUniMPHostToFront() {
        // A host that was never set, was collected, or is already finishing is treated the same
        // way, and no Intent is sent.
        Activity host = getUniMPHostActivity();
        if (host == null || host.isFinishing()) {
            TnLogUtil.eDebug(TAG, "[AIQA][T8a] bringUniMPHostToFront skip: host null or finishing");
            return false;
        }
        if (host instanceof com.bradarex.tingnaoai.SecondActivity) {
            // defensive: sUniMPHostRef 被错误写入 SecondActivity 视为不可用，避免自启动
            TnLogUtil.eDebug(TAG, "[AIQA][T8a] bringUniMPHostToFront skip: host is SecondActivity");
            return false;
        }
        try {
            // The Intent targets the host's own runtime class, so it resolves to the activity type
            // already in the task. REORDER_TO_FRONT moves an existing instance forward instead of
            // stacking a new one.
            Intent intent = new Intent(host, host.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            host.startActivity(intent);
            TnLogUtil.debug(TAG, "[AIQA][T8a] bringUniMPHostToFront ok " + host.getClass().getSimpleName());
            return true;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "[AIQA][T8a] bringUniMPHostToFront failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取已预热的 FlutterEngine（可能为 null）。
     *
     * @return 已预热则返回，否则返回 null
     */
    public static FlutterEngine getCachedEngine() {
        // Looks up only the prewarmed engine's key. Shell and detail engines are stored under
        // other ids and are reached through getEngineById.
        return FlutterEngineCache.getInstance().get(ENGINE_ID);
    }

    /**
     * 按 id 拿缓存中的 FlutterEngine（multi-engine detail 场景用）。
     *
     * @param engineId {@link #spawnDetailEngine} 返回的 id；或 {@link #ENGINE_ID}
     * @return 缓存中的 engine；id 为空或未找到返回 {@code null}
     */
    public static FlutterEngine getEngineById(String engineId) {
        // A null or empty id returns before the cache is consulted.
        if (TextUtils.isEmpty(engineId)) return null;
        return FlutterEngineCache.getInstance().get(engineId);
    }

    /**
     * 登记 router 通道，供 native 主动推送导航/事件时使用。
     */
    public static void registerRouterChannel(MethodChannel channel) {
        // Overwrites the previous channel. attachRouterChannel calls this for every engine it
        // wires, so pushRoute, invokeMaybePop and the other router-channel calls target the engine
        // attached last, or the fallback chosen by destroyDetailEngine.
        sRouterChannel = channel;
    }

    /**
     * 通过 router 通道让 Dart 打开指定路由（invokeMethod "navigate"）。
     * 通道未就绪时仅打 log 并丢弃。
     *
     * @param route  路由路径
     * @param params 透传给目标页面的参数，可为 null
     */
    public static void pushRoute(String route, Map<String, Object> params) {
        // The volatile field is snapshotted and the lambda captures this local, so a later
        // reassignment cannot redirect a call that is already posted.
        MethodChannel ch = sRouterChannel;
        if (ch == null) {
            TnLogUtil.eDebug(TAG, "pushRoute: routerChannel not ready, route=" + route);
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("route", route);
        // Dart always receives a map for params, which is empty when the caller passed null.
        args.put("params", params != null ? params : new HashMap<String, Object>());
        // Posting to the main looper lets callers on any thread use this. The call is
        // fire-and-forget with no result callback, and the log below may run before the posted
        // invoke does.
        new Handler(Looper.getMainLooper()).post(() -> ch.invokeMethod("navigate", args));
        TnLogUtil.debug(TAG, "pushRoute: route=" + route);
    }

    /**
     * 把 Uni 业务事件经壳通道转发给 Dart 的 {@code onUniEvent}。
     * 壳通道未就绪或正在重放时入队，待 {@link #registerShellRouterChannel(MethodChannel)} 后重放。
     *
     * @param event  事件名
     * @param params 事件附加参数，可空
     * @return 恒为 true（已派发或已入队）
     */
    public static boolean dispatchUniEvent(String event, Map<String, Object> params) {
        Map<String, Object> args = new HashMap<>();
        args.put("event", event);
        args.put("params", params != null ? params : new HashMap<String, Object>());
        // Always true because postOrQueueShell either posts or queues the event. The caller cannot
        // tell from the result which path was taken.
        return postOrQueueShell("onUniEvent", args, "event=" + event);
    }

    /**
     * 把快捷入口点击信息经壳通道投递给 Dart 的 {@code onQuickEntryClick}；
     * 壳未就绪时入队重放。
     *
     * @param source 来源面板
     * @param type   入口类型，null 时按空串
     * @param scheme 入口 scheme，null 时按空串
     */
    public static boolean dispatchQuickEntryClick(String source, String type, String scheme) {
        Map<String, Object> args = new HashMap<>();
        args.put("source", source);
        args.put("type", type != null ? type : "");
        args.put("scheme", scheme != null ? scheme : "");
        // The log shows the raw type, so a null type is logged as null while Dart receives an
        // empty string.
        return postOrQueueShell("onQuickEntryClick", args, "source=" + source + " type=" + type);
    }

    /**
     * 通过壳通道转发底部 tab 点击事件（invokeMethod "onTabClick"，参数仅含 key）。
     *
     * @param position tab 位置，仅用于日志
     * @param key      tab 标识
     * @return 壳通道为 null 时返回 false，否则 true
     */
    public static boolean dispatchTabClick(int position, String key) {
        // Tab clicks bypass the shell queue. Without a shell channel the click is dropped and
        // false is returned. When the channel exists the click is posted directly, even while a
        // replay is in flight.
        MethodChannel shellChannel = sShellRouterChannel;
        if (shellChannel == null) {
            TnLogUtil.eDebug(TAG, "dispatchTabClick skip: shell channel null, key=" + key);
            return false;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("key", key);
        new Handler(Looper.getMainLooper()).post(() -> shellChannel.invokeMethod("onTabClick", args));
        TnLogUtil.debug(TAG, "dispatchTabClick: position=" + position + ", key=" + key);
        return true;
    }

    /**
     * Calls a Dart method on the shell channel whose name is the given key, with an empty argument
     * map. Like tab clicks, the call is not queued: it is dropped with only a log when the shell
     * channel is absent.
     */
    public static void dispatchOtherLoginClick(String key) {
        MethodChannel shellChannel = sShellRouterChannel;
        if (shellChannel == null) {
            TnLogUtil.eDebug(TAG, "dispatchOtherLoginClick skip: shell channel null, key=" + key);
            return;
        }
        Map<String, Object> args = new HashMap<>();
        new Handler(Looper.getMainLooper()).post(() -> shellChannel.invokeMethod(key, args));
        TnLogUtil.debug(TAG, "dispatchOtherLoginClick:  key=" + key);
    }

    /**
     * 经 router 通道询问 Dart 当前栈是否可 pop。
     *
     * @param result 结果回调；通道未就绪时直接回 false
     */
    public static void invokeMaybePop(MethodChannel.Result result) {
        // Uses only sRouterChannel, with no shell fallback. If the channel is missing, result is
        // answered at once with false; otherwise the channel delivers Dart's reply to result.
        MethodChannel ch = sRouterChannel;
        if (ch == null) {
            result.success(false);
            return;
        }
        ch.invokeMethod("maybePop", null, result);
    }

    /**
     * 询问 Flutter 壳当前栈是否可 pop。
     *
     * @param result 结果回调；两条通道都不可用时直接回 false
     */
    public static void invokeShellMaybePop(MethodChannel.Result result) {
        // 优先壳通道，壳通道缺失才回落 router 通道。
        MethodChannel ch = sShellRouterChannel;
        // channelDesc only labels which channel was chosen in the log below.
        String channelDesc = "shell";
        if (ch == null) {
            ch = sRouterChannel;
            channelDesc = "fallback(sRouterChannel)";
        }
        if (ch == null) {
            TnLogUtil.eDebug(TAG, "invokeShellMaybePop: 无可用通道(shell/router 均 null) → 返回 false");
            result.success(false);
            return;
        }
        TnLogUtil.debug(TAG, "invokeShellMaybePop: 经 " + channelDesc + " 通道向 Flutter 壳发 maybePop");
        // This is not posted to the main looper, so the caller must already be on the main thread,
        // which Flutter requires for channel calls.
        ch.invokeMethod("maybePop", null, result);
    }

    /**
     * 通知 Dart 当前 engine 已从宿主摘除（invokeMethod "embeddedHostDetached"）。
     * 主线程上直接调用，否则 post 到主线程。
     */
    public static void notifyEmbeddedHostDetached() {
        // Targets whichever engine currently owns sRouterChannel, which is not necessarily the one
        // being detached.
        MethodChannel ch = sRouterChannel;
        if (ch == null) {
            TnLogUtil.debug(TAG, "notifyEmbeddedHostDetached: routerChannel null");
            return;
        }
        // invokeMethod failures are caught and logged, so a broken channel does not throw into the
        // host that is detaching.
        Runnable r = () -> {
            try {
                ch.invokeMethod("embeddedHostDetached", null);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "notifyEmbeddedHostDetached failed: " + e.getMessage());
            }
        };
        // On the main thread the notification runs inline, in step with the caller's detach. From
        // any other thread it is posted instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /**
     * 将推送 clientId 以 "setPushClientId" 事件经 {@link #dispatchUniEvent} 透传给 Dart。
     *
     * @param clientId 推送 SDK 返回的设备标识，null 时按空串
     */
    public static void pushClientId(String clientId) {
        // dispatchUniEvent 内部负责就绪判定、未就绪入队与重放。
        Map<String, Object> params = new HashMap<>();
        params.put("clientId", clientId != null ? clientId : "");
        dispatchUniEvent("setPushClientId", params);
        TnLogUtil.debug(TAG, "pushClientId dispatched via shell bus, clientId=" + clientId);
    }

    /**
     * 经 router 通道把 oaid 推送给 Dart（invokeMethod "getLoginAttributionParams"）。
     *
     * @param oaid 归因 oaid，可为 null（按空串处理）
     */
    public static void pushLoginAttributionParams(String oaid) {
        // Unlike pushClientId, this uses sRouterChannel and is dropped, not queued, when that
        // channel is missing.
        MethodChannel ch = sRouterChannel;
        if (ch == null) {
            TnLogUtil.eDebug(TAG, "pushLoginAttributionParams: routerChannel not ready, oaid=" + oaid);
            return;
        }
        Map<String, Object> args = new HashMap<>();
        args.put("oaid", oaid != null ? oaid : "");
        Runnable doInvoke = () -> {
            try {
                ch.invokeMethod("getLoginAttributionParams", args);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "pushLoginAttributionParams failed: " + e.getMessage());
            }
        };
        // Same inline-or-post rule as notifyEmbeddedHostDetached, so the invoke always runs on the
        // main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            doInvoke.run();
        } else {
            new Handler(Looper.getMainLooper()).post(doInvoke);
        }
    }

    /**
     * true 表示预热 engine 已缓存且 routerChannel 已绑定。
     */
    public static boolean isReady() {
        // Both halves are required. The prewarmed engine can be cached before any channel is
        // registered. sRouterChannel may also belong to a shell or detail engine, so true does not
        // prove the channel is the prewarmed engine's.
        return getCachedEngine() != null && sRouterChannel != null;
    }

    /** 壳是否就绪：shellEngine 存活且 shellRouterChannel 已绑定。 */
    public static boolean isShellReady() {
        // The engine half reads the cache. Destroying the shell through
        // destroyDetailEngine(SHELL_ENGINE_ID) therefore makes this false even though
        // sShellRouterChannel keeps its value.
        return getEngineById(SHELL_ENGINE_ID) != null && sShellRouterChannel != null;
    }

    /**
     * 壳通道注册入口：置 sShellRouterChannel 后把此前入队的事件逐条重放。
     */
    public static void registerShellRouterChannel(MethodChannel channel) {
        // The channel is published first so later postOrQueueShell calls can see it. The queue is
        // copied and then cleared, so events that arrive during the replay collect in the emptied
        // list as a fresh batch.
        sShellRouterChannel = channel;
        List<Object[]> pending = new ArrayList<>(sPendingShellEvents);
        sPendingShellEvents.clear();
        TnLogUtil.debug(TAG, "registerShellRouterChannel: 壳就绪，重放 " + pending.size() + " 条");
        // This is set even when pending is empty. In that case replayNext at index 0 clears it at
        // once, or first drains any late arrivals. While it is true, postOrQueueShell queues
        // instead of posting, so new events stay behind the replayed ones.
        sReplayInFlight = true;
        replayNext(channel, pending, 0);
    }

    /**
     * 逐条串行靠回执重放。
     *
     * <p>超时兜底：result 永不回调时链会卡死，超时未收 result 即强制判本条完成并推进到下一条。</p>
     */
    private static void replayNext(MethodChannel channel, List<Object[]> pending, int index) {
        // This is the end of the batch. For example, with 3 queued events the calls run for index
        // 0, 1 and 2, and the fourth call, at index 3, reaches this branch.
        if (index >= pending.size()) {
            // 本批重放完毕；重放期间新入队的事件再开一轮重放，全部排空后才清在途标志。
            List<Object[]> late = sPendingShellEvents;
            if (!late.isEmpty()) {
                List<Object[]> copy = new ArrayList<>(late);
                late.clear();
                replayNext(channel, copy, 0);
            } else {
                sReplayInFlight = false;
            }
            return;
        }
        // Each entry is the {method, args} pair built by postOrQueueShell, so the String and Map
        // casts match what was stored.
        Object[] pair = pending.get(index);
        String method = (String) pair[0];
        // The next event is sent only from advance(), so at most one replayed call waits on Dart
        // at any time and the queue order is kept.
        channel.invokeMethod(method, (Map<String, Object>) pair[1], new MethodChannel.Result() {
            // Guards against advancing twice. A reply followed by the timeout, or a timeout
            // followed by a late reply, must move the chain forward only once.
            private boolean advanced;
            {
                // 超时兜底：result 未回调时强制推进到下一条。
                new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> advance("回执超时"), REPLAY_ACK_TIMEOUT_MS);
            }
            private void advance(String tag) {
                if (advanced) return;
                advanced = true;
                // The log position is 1-based: index 1 of a three-event batch prints as 2/3.
                TnLogUtil.debug(TAG, "replay " + (index + 1) + "/" + pending.size() + " " + method + " → " + tag);
                replayNext(channel, pending, index + 1);
            }
            // Every outcome advances the chain, including an error or a method Dart has not
            // implemented. A failed event is logged and not retried.
            @Override public void success(Object result) { advance("ok"); }
            @Override public void error(String code, String msg, Object details) { advance("error " + code + " " + msg); }
            @Override public void notImplemented() { advance("未被 Dart 接收"); }
        });
    }

    // 壳通道未就绪或重放在途时的待投递队列，元素为 {method, args}。
    private static final List<Object[]> sPendingShellEvents = new ArrayList<>();

    /**
     * 统一入队+重放路径。shell channel 就绪且无重放在途 → 直接经壳通道投递；
     * 否则入队，待 {@code registerShellRouterChannel} 重放。
     */
    private static boolean postOrQueueShell(String method, Map<String, Object> args, String logDetail) {
        // An event is posted directly only when the shell channel exists and no replay is running.
        // Every other case queues it, so this path never drops an event.
        MethodChannel sh = sShellRouterChannel;
        if (sh != null && !sReplayInFlight) {
            // The lambda captures the local sh, so the posted call goes to the channel seen at
            // check time.
            new Handler(Looper.getMainLooper()).post(() -> sh.invokeMethod(method, args));
            TnLogUtil.debug(TAG, "postOrQueueShell: " + method + " " + logDetail);
            return true;
        }
        List<Object[]> queue = sPendingShellEvents;
        // Entries accumulate with no size limit until registerShellRouterChannel takes them.
        queue.add(new Object[] {method, args});
        TnLogUtil.debug(TAG, "postOrQueueShell: " + (sh == null ? "shell 未就绪" : "重放中") + "，入队 " + method + " " + logDetail + " queueSize=" + queue.size());
        return true;
    }

    /**
     * 重放在途标志：register 置 true → replayNext 全部回执后置 false。
     * 在途期间新事件一律入队，保证与重放事件的先后次序。
     */
    private static volatile boolean sReplayInFlight;

    /**
     * 同步确保预热 engine 存在。
     *
     * @return 预热 engine；context 为 null 或创建失败返回 null
     */
    public static FlutterEngine ensureEngineSync(Context context, String route) {
        // A null context returns null without attempting to create an engine.
        if (context == null) {
            return null;
        }
        // An engine that already exists is returned as is, whatever the route argument. The route
        // takes effect only when the engine is first created.
        FlutterEngine cached = getCachedEngine();
        if (cached != null) {
            return cached;
        }
        try {
            // prewarmInternal runs on the caller's thread. Unlike prewarmAsync, this path does not
            // consult or set isPrewarming.
            prewarmInternal(context.getApplicationContext(), route);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "ensureEngineSync failed: " + e.getMessage());
            return null;
        }
        // The cache is read again because prewarmInternal returns nothing. The result is null only
        // if creation produced no cached engine.
        return getCachedEngine();
    }

    /**
     * 在主线程异步预热 engine；已缓存或预热中时直接返回。
     */
    public static void prewarmAsync(Context context, String route) {
        if (context == null) {
            return;
        }
        if (getCachedEngine() != null) {
            return;
        }
        // This check comes after the cache check, so a prewarm that already finished returns early
        // without relying on the flag.
        if (isPrewarming) {
            return;
        }
        // The flag is set on the caller's thread before posting, so a second call made before the
        // task runs sees it and returns.
        isPrewarming = true;
        // The posted task captures only the application context, so no activity is held while it
        // waits or by the engine it builds.
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                prewarmInternal(app, route);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "prewarm failed: " + e.getMessage());
            } finally {
                // Cleared in finally, so a failed prewarm still allows a later attempt.
                isPrewarming = false;
            }
        });
    }

    /** 当前进程名，仅用于日志；取不到返回 "unknown"。 */
    private static String currentProcessName() {
        // From API 28 the platform call is used. Any failure there falls through to reading /proc.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return Application.getProcessName();
            } catch (Throwable ignored) {
            }
        }
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/self/cmdline"));
            try {
                String line = reader.readLine();
                if (line != null) {
                    // cmdline separates its fields with NUL bytes; trimming and stripping them
                    // leaves a printable name.
                    return line.trim().replace("\0", "");
                }
            } finally {
                reader.close();
            }
        } catch (Throwable ignored) {
        }
        return "unknown";
    }

    /**
     * Builds the prewarmed engine directly, not through the group. The steps in order: set the
     * initial route, register generated plugins, start the default Dart entrypoint, cache the
     * engine under ENGINE_ID, then attach the router channel, the eleven bridges and the debug
     * log.
     */
    private static void prewarmInternal(Context context, String route) {
        TnLogUtil.debug(TAG, "prewarmInternal enter, process=" + currentProcessName()
                + " pid=" + android.os.Process.myPid() + " route=" + route);
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        // This re-checks the cache, because a prewarm may have finished between the caller's own
        // check and this call.
        if (cache.get(ENGINE_ID) != null) {
            return;
        }
        ensureLoaderInitialized(context);
        // Prepares the shared group for later shell and detail engines. The engine below is built
        // outside it.
        ensureEngineGroup(context);
        FlutterEngine engine = new FlutterEngine(context);
        if (!TextUtils.isEmpty(route)) {
            // The initial route must be set before executeDartEntrypoint so Dart reads it at
            // startup. A null or empty route leaves Flutter's default.
            engine.getNavigationChannel().setInitialRoute(route);
        }
        GeneratedPluginRegister.registerGeneratedPlugins(engine);
        engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        // The engine is cached before the channel and bridges are attached, so getCachedEngine
        // returns it while attachment is still running.
        cache.put(ENGINE_ID, engine);
        // Makes this engine's channel the current sRouterChannel, replacing any earlier one.
        attachRouterChannel(engine, new PrewarmRouterHost(context));
        FlutterRecordBridge.getInstance().attachToEngine(engine, context);
        FlutterLiveRecordBridge.getInstance().attachToEngine(engine, context);
        FlutterInternalRecordBridge.getInstance().attachToEngine(engine, context);
        FlutterTinCardBridge.getInstance().attachToEngine(engine, context);
        FlutterPcmToOtherBridge.getInstance().attachToEngine(engine, context);
        FlutterLoginBridge.getInstance().attachToEngine(engine, context);
        FlutterWxPayBridge.getInstance().attachToEngine(engine, context);
        FlutterDesktopWidgetBridge.getInstance().attachToEngine(engine, context);
        FlutterFloatViewBridge.getInstance().attachToEngine(engine, context);
        FlutterFilePickerBridge.getInstance().attachToEngine(engine, context);
        FlutterNowPlayingBridge.getInstance().attachToEngine(engine, context);
        // The debug log is keyed by ENGINE_ID, the same id destroyDetailEngine passes to detach.
        TNFlutterDebugLog.shared().attachToEngine(engine, ENGINE_ID);
        TnLogUtil.debug(TAG, "FlutterEngine ready, routerChannel registered: " + ENGINE_ID);
    }

    /**
     * 初始化 FlutterLoader。用文件锁串行化多进程并发初始化；
     * 限时内拿不到锁或加锁失败时不加锁继续初始化。
     */
    private static void ensureLoaderInitialized(Context context) {
        FlutterLoader loader = FlutterInjector.instance().flutterLoader();
        // Returns without touching the lock file when this process has already initialized the
        // loader.
        if (loader.initialized()) {
            return;
        }
        // Every process of the app shares this file in the files directory. A lock held by another
        // process makes tryLock return null, and the loop below polls.
        File lockFile = new File(context.getFilesDir(), "flutter_init.lock");
        FileOutputStream stream = null;
        FileLock lock = null;
        try {
            stream = new FileOutputStream(lockFile);
            // The wait is bounded: polling every 20 ms within 1500 ms gives about 75 attempts
            // before falling through unlocked.
            long deadline = SystemClock.uptimeMillis() + LOCK_WAIT_TIMEOUT_MS;
            while (lock == null && SystemClock.uptimeMillis() < deadline) {
                try {
                    lock = stream.getChannel().tryLock();
                } catch (OverlappingFileLockException e) {
                    break;
                }
                if (lock == null) {
                    try {
                        Thread.sleep(LOCK_POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored before leaving the wait, so callers can
                        // still observe the interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            if (lock == null) {
                TnLogUtil.eDebug(TAG, "flutter init lock not acquired in 1500ms, fallback unlocked");
            }
            // This re-checks initialization, because another thread of this process may have
            // finished it during the wait.
            if (!loader.initialized()) {
                loader.startInitialization(context);
                // ensureInitializationComplete blocks until loading is done. The empty array
                // passes no extra arguments.
                loader.ensureInitializationComplete(context, new String[0]);
            }
        } catch (IOException e) {
            // Failing to open or lock the file is not fatal: the loader is still initialized, only
            // without cross-process serialization.
            TnLogUtil.eDebug(TAG, "flutter init lock failed, fallback unlocked: " + e.getMessage());
            if (!loader.initialized()) {
                loader.startInitialization(context);
                loader.ensureInitializationComplete(context, new String[0]);
            }
        } finally {
            // The lock is released before the stream is closed. Failures in either step are
            // ignored because initialization is already complete or has already thrown.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ignored) {
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** 取得共享的 FlutterEngineGroup，优先复用 FlutterEngineGroupCache 中已有的。 */
    private static FlutterEngineGroup ensureEngineGroup(Context context) {
        // Double-checked locking on the volatile field. The unsynchronized read serves the common
        // case, and the second check under the class lock lets only one thread create or adopt the
        // group.
        FlutterEngineGroup group = sEngineGroup;
        if (group != null) {
            return group;
        }
        synchronized (FlutterEngineManager.class) {
            if (sEngineGroup == null) {
                // A group already in FlutterEngineGroupCache under GROUP_ID is adopted, so the
                // static field and the global cache refer to the same group.
                FlutterEngineGroup cached = FlutterEngineGroupCache.getInstance().get(GROUP_ID);
                if (cached == null) {
                    cached = new FlutterEngineGroup(context);
                    FlutterEngineGroupCache.getInstance().put(GROUP_ID, cached);
                    TnLogUtil.debug(TAG, "FlutterEngineGroup created & cached: " + GROUP_ID);
                }
                sEngineGroup = cached;
            }
            return sEngineGroup;
        }
    }

    /**
     * 按指定路由在共享 FlutterEngineGroup 中起 detail engine，登记到 cache 并 attach 各 bridge。
     *
     * @param context Application 或 Activity（内部取 ApplicationContext）
     * @param route   initialRoute；为空时落到 {@code "/"}
     * @return engine ID，失败返回 null
     */
    public static String spawnDetailEngine(Context context, String route) {
        // context is dereferenced before the try block, so a null context throws instead of
        // returning null.
        Context app = context.getApplicationContext();
        try {
            ensureLoaderInitialized(app);
            FlutterEngineGroup group = ensureEngineGroup(app);
            String initialRoute = TextUtils.isEmpty(route) ? "/" : route;
            // createAndRunEngine starts Dart with the route already applied, so no separate
            // setInitialRoute call is needed.
            FlutterEngine engine = group.createAndRunEngine(
                    app, DartExecutor.DartEntrypoint.createDefault(), initialRoute);
            GeneratedPluginRegister.registerGeneratedPlugins(engine);
            // The sequence only increments, so ids are not reused after a destroy. The first spawn
            // yields ENGINE_ID + "_1", the next "_2".
            String engineId = ENGINE_ID + "_" + sEngineSeq.incrementAndGet();
            // The engine is cached before wiring, so getEngineById finds it as soon as the id is
            // returned.
            FlutterEngineCache.getInstance().put(engineId, engine);
            // Attaching makes this detail engine the current sRouterChannel, replacing whichever
            // engine held it.
            attachRouterChannel(engine, new PrewarmRouterHost(app));
            FlutterRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterLiveRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterInternalRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterTinCardBridge.getInstance().attachToEngine(engine, app);
            FlutterPcmToOtherBridge.getInstance().attachToEngine(engine, app);
            FlutterLoginBridge.getInstance().attachToEngine(engine, app);
            FlutterWxPayBridge.getInstance().attachToEngine(engine, app);
            FlutterDesktopWidgetBridge.getInstance().attachToEngine(engine, app);
            FlutterFloatViewBridge.getInstance().attachToEngine(engine, app);
            FlutterFilePickerBridge.getInstance().attachToEngine(engine, app);
            FlutterNowPlayingBridge.getInstance().attachToEngine(engine, app);
            TNFlutterDebugLog.shared().attachToEngine(engine, engineId);
            TnLogUtil.debug(TAG, "spawnDetailEngine ok, id=" + engineId + " route=" + initialRoute);
            return engineId;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "spawnDetailEngine failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 拿壳 engine。幂等：已存在直接返回 SHELL_ENGINE_ID；否则在共享 group 中新建并 attach bridges。
     *
     * @param context Application 或 Activity（内部取 ApplicationContext）
     * @param route   initialRoute；为空时落到 {@code "/tab-shell"}
     * @return 成功返回 {@link #SHELL_ENGINE_ID}，失败返回 null
     */
    public static String ensureShellEngine(Context context, String route) {
        // As with spawnDetailEngine, context must be non-null because it is dereferenced outside
        // the try block.
        Context app = context.getApplicationContext();
        // The existence check comes before any work. Once the shell exists, the route argument is
        // ignored.
        if (FlutterEngineCache.getInstance().get(SHELL_ENGINE_ID) != null) {
            return SHELL_ENGINE_ID;
        }
        try {
            ensureLoaderInitialized(app);
            // 复用共享的 FlutterEngineGroup（不存在则创建）。
            FlutterEngineGroup group = ensureEngineGroup(app);
            String initialRoute = TextUtils.isEmpty(route) ? "/tab-shell" : route;
            FlutterEngine engine = group.createAndRunEngine(
                    app, DartExecutor.DartEntrypoint.createDefault(), initialRoute);
            GeneratedPluginRegister.registerGeneratedPlugins(engine);
            // The fixed id allows one shell at a time in the cache, unlike the numbered detail
            // engines.
            FlutterEngineCache.getInstance().put(SHELL_ENGINE_ID, engine);
            // The shell also gets a ROUTER_CHANNEL channel and becomes the current sRouterChannel.
            // sShellRouterChannel is set separately, through registerShellRouterChannel.
            attachRouterChannel(engine, new PrewarmRouterHost(app));
            FlutterRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterLiveRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterInternalRecordBridge.getInstance().attachToEngine(engine, app);
            FlutterTinCardBridge.getInstance().attachToEngine(engine, app);
            FlutterPcmToOtherBridge.getInstance().attachToEngine(engine, app);
            FlutterLoginBridge.getInstance().attachToEngine(engine, app);
            FlutterWxPayBridge.getInstance().attachToEngine(engine, app);
            FlutterDesktopWidgetBridge.getInstance().attachToEngine(engine, app);
            FlutterFloatViewBridge.getInstance().attachToEngine(engine, app);
            FlutterFilePickerBridge.getInstance().attachToEngine(engine, app);
            FlutterNowPlayingBridge.getInstance().attachToEngine(engine, app);
            TNFlutterDebugLog.shared().attachToEngine(engine, SHELL_ENGINE_ID);
            TnLogUtil.debug(TAG, "ensureShellEngine ok route=" + initialRoute);
            return SHELL_ENGINE_ID;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "ensureShellEngine failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * 销毁 engine 并从 cache 移除；销毁前先从各 bridge 摘除该 engine。
     *
     * @param engineId {@link #spawnDetailEngine} 返回的 id；为空时直接返回，不在 cache 中时仅打 log
     */
    public static void destroyDetailEngine(String engineId) {
        // A null or empty id returns without any side effect.
        if (TextUtils.isEmpty(engineId)) return;
        FlutterEngineCache cache = FlutterEngineCache.getInstance();
        FlutterEngine engine = cache.get(engineId);
        // Removed from the cache before teardown, so lookups stop finding it even if destroy later
        // throws. An unknown id removes nothing and only logs.
        cache.remove(engineId);
        // 解绑该 engine 对应的 DebugLog handler
        TNFlutterDebugLog.shared().detach(engineId);
        if (engine != null) {
            // This uses the same lock as attachRouterChannel, so the map and the choice of current
            // channel change together.
            synchronized (sRouterChannels) {
                MethodChannel removed = sRouterChannels.remove(engine);
                // sRouterChannel is replaced only if it belonged to the destroyed engine;
                // otherwise the current target is kept.
                if (removed != null && sRouterChannel == removed) {
                    MethodChannel previous = null;
                    // LinkedHashMap iterates in insertion order, so the last value is the most
                    // recently attached engine still alive. After attaching A, B and C and
                    // destroying C, sRouterChannel becomes B's channel. If none remain, it becomes
                    // null.
                    for (MethodChannel c : sRouterChannels.values()) previous = c;
                    sRouterChannel = previous;
                }
            }
            // Bridges are detached while the engine is still alive, before destroy runs.
            detachBridgesFromEngine(engine);
            try {
                // Any Throwable from destroy is logged, so the method still completes and logs the
                // id.
                engine.destroy();
            } catch (Throwable t) {
                TnLogUtil.eDebug(TAG, "destroyDetailEngine destroy failed: " + t.getMessage());
            }
        }
        TnLogUtil.debug(TAG, "destroyDetailEngine: " + engineId);
    }

    /** 从 11 个 bridge singleton 中摘除该 engine。 */
    private static void detachBridgesFromEngine(FlutterEngine engine) {
        // These are the eleven bridges attached in prewarmInternal, spawnDetailEngine and
        // ensureShellEngine. TNFlutterDebugLog is detached separately, by id, in
        // destroyDetailEngine.
        FlutterRecordBridge.getInstance().detachFromEngine(engine);
        FlutterLiveRecordBridge.getInstance().detachFromEngine(engine);
        FlutterInternalRecordBridge.getInstance().detachFromEngine(engine);
        FlutterTinCardBridge.getInstance().detachFromEngine(engine);
        FlutterPcmToOtherBridge.getInstance().detachFromEngine(engine);
        FlutterLoginBridge.getInstance().detachFromEngine(engine);
        FlutterWxPayBridge.getInstance().detachFromEngine(engine);
        FlutterDesktopWidgetBridge.getInstance().detachFromEngine(engine);
        FlutterFloatViewBridge.getInstance().detachFromEngine(engine);
        FlutterFilePickerBridge.getInstance().detachFromEngine(engine);
        FlutterNowPlayingBridge.getInstance().detachFromEngine(engine);
    }

    // ---- 内部实现 ----

    /**
     * 在 engine 上建立 {@link #ROUTER_CHANNEL} 通道，挂上 {@link FlutterRouterDispatcher}，
     * 并登记为当前 router 通道。
     *
     * @param engine  已 run 的 FlutterEngine
     * @param host    路由请求的宿主实现
     */
    public static MethodChannel attachRouterChannel(FlutterEngine engine, FlutterRouterHost host) {
        // A new channel object is created on every call, bound to this engine's binary messenger
        // under the fixed router name.
        MethodChannel channel = new MethodChannel(
                engine.getDartExecutor().getBinaryMessenger(),
                ROUTER_CHANNEL);
        // Calls from Dart on this channel go to a dispatcher built from the given host, so each
        // engine's router handling has its own host.
        channel.setMethodCallHandler(new FlutterRouterDispatcher(host));
        // Every engine attached here becomes the current router target, and the last caller wins.
        // destroyDetailEngine falls back to the most recently attached engine still alive.
        synchronized (sRouterChannels) {
            // Removing before putting moves a re-attached engine to the end of the insertion
            // order; put alone on an existing key would keep its old position.
            sRouterChannels.remove(engine);
            sRouterChannels.put(engine, channel);
        }
        // Publishing here makes the newest attachment the target of every router-channel call.
        FlutterEngineManager.registerRouterChannel(channel);
        return channel;
    }
}
