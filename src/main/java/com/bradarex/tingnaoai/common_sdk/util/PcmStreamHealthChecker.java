/*
 * Watches PCM frame arrival in two phases. The first is a one-shot first-frame timer posted to the
 * main-thread Handler. The second is a periodic starvation check on its own daemon scheduler
 * thread. notifyFrame feeds both: it stamps lastFrameElapsedNs for the periodic check and, while
 * the first-frame timer is armed, disarms it and removes the posted runnable. The first-frame
 * flags and runnable change under the instance monitor, while heartbeat settings are volatile and
 * the timestamp is atomic, so the tick thread reads them without locking. start and armHeartbeat
 * each cancel earlier state before arming, so repeated calls replace timers instead of stacking
 * them.
 */
package com.bradarex.tingnaoai.common_sdk.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * PCM 流健康检测器，统一处理两类场景：
 *
 * <ul>
 *   <li>首帧检测：录音启动后若 N ms 内无任何 PCM 帧到达，判定设备拒绝指定采样率，
 *       通过 {@link OnTimeout#onPcmStreamTimeout(int)} 通知调用方回退并重启录音。</li>
 *   <li>持续巡检：录音进入稳定阶段后，按巡检间隔检查最近一帧时间，
 *       超过巡检间隔仍无帧到达则报警（采集流异常断流）。</li>
 * </ul>
 *
 * <p>调用方职责：</p>
 * <ol>
 *   <li>调用 {@link #start(long, OnTimeout)} 启动首帧检测（录音启动后立即调用）</li>
 *   <li>收到首帧后调用 {@link #cancel()} 关闭首帧检测</li>
 *   <li>调用 {@link #armHeartbeat(long, long, int, OnStarvation)} 启动持续巡检</li>
 *   <li>每收到一帧调用 {@link #notifyFrame()} 喂狗</li>
 *   <li>录音停止/切换时调用 {@link #cancelHeartbeat()} 停止巡检</li>
 * </ol>
 *
 * <p>所有方法线程安全：可从录音线程调用 {@link #notifyFrame()}。</p>
 */
public final class PcmStreamHealthChecker {

    private static final String TAG = "Tn-PcmStreamHealthChecker";

    public interface OnTimeout {
        /**
         * 首帧在 PCM 检测窗口内未到达回调。
         * 典型处理：将采样率降级到 16000 后重启录音。
         *
         * @param fallbackSampleRateHz 回退采样率（当前固定 16000）
         */
        void onPcmStreamTimeout(int fallbackSampleRateHz);
    }

    public interface OnStarvation {
        /**
         * 持续巡检检测到 PCM 流饥饿（连续无帧到达）回调。
         *
         * @param starvedMs 距最近一次收帧的毫秒数
         * @param consecutiveStarvationCount 当前连续饥饿次数
         */
        void onPcmStreamStarvation(long starvedMs, int consecutiveStarvationCount);
    }

    /** 默认 PCM 首帧检测窗口（毫秒） */
    public static final long DEFAULT_TIMEOUT_MS = 1500;

    /** 默认采样率回退值（Hz），设备拒绝高采样率时使用 */
    public static final int FALLBACK_SAMPLE_RATE_HZ = 16000;

    /** PCM 默认巡检间隔（毫秒） */
    public static final long DEFAULT_HEARTBEAT_INTERVAL_MS = 5000;

    /** PCM 巡检默认宽限期（毫秒） */
    public static final long DEFAULT_HEARTBEAT_GRACE_MS = 5000;

    /** 巡检连续饥饿次数上限，达到后自动停止 */
    public static final int DEFAULT_MAX_STARVATION_TICKS = 2;

    /**
     * Bound to the main looper, so the OnTimeout callback runs on the main thread whichever thread
     * called start.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used in log messages and in the watchdog thread name. A null constructor argument falls back
     * to TAG.
     */
    private final String tag;

    // ===== 首帧检测状态 =====
    private volatile boolean firstFrameArmed = false;
    /**
     * Set only by notifyFrame. Together with firstFrameArmed, it decides whether the posted
     * runnable reports a timeout.
     */
    private volatile boolean firstFrameReceived = false;
    /**
     * The runnable currently posted, kept so it can be removed. It is set back to null once
     * removed or once it has run.
     */
    private Runnable firstFrameTimeoutRunnable;

    // ===== 持续巡检状态 =====
    /**
     * 上一帧到达的 SystemClock.elapsedRealtimeNanos()。
     * 用 elapsedRealtimeNanos 避免 wall clock 跳变；所有 setter / reader 配 get/set，无需锁。
     */
    private final AtomicLong lastFrameElapsedNs = new AtomicLong(0L);
    /**
     * While true, tickHeartbeat returns at once without counting, but the scheduler keeps firing.
     */
    private volatile boolean heartbeatPaused = false;
    private volatile long heartbeatIntervalMs = DEFAULT_HEARTBEAT_INTERVAL_MS;
    private volatile int maxStarvationTicks = DEFAULT_MAX_STARVATION_TICKS;
    /**
     * Created fresh by each armHeartbeat. It is shut down by cancelHeartbeat, or by tickHeartbeat
     * once the starvation limit is reached.
     */
    private ScheduledExecutorService heartbeatScheduler;
    private ScheduledFuture<?> heartbeatFuture;
    /**
     * Null means the heartbeat is inactive, and ticks return early. Cleared by cancelHeartbeat and
     * when the limit is hit.
     */
    private volatile OnStarvation starvationCallback;
    /**
     * Incremented on the tick thread. Reset by armHeartbeat, resumeHeartbeat, cancelHeartbeat and
     * by a tick that finds frames arriving again.
     */
    private int consecutiveStarvationCount = 0;

    public PcmStreamHealthChecker(String tag) {
        this.tag = tag == null ? TAG : tag;
    }

    public PcmStreamHealthChecker() {
        this(TAG);
    }

    // ============================================================
    // 首帧检测
    // ============================================================

    /**
     * 启动首帧检测。在指定的 {@code timeoutMs} 内若未收到任何 PCM 帧，回调 {@link OnTimeout#onPcmStreamTimeout}。
     *
     * @param timeoutMs  检测窗口（毫秒），≤0 时回退 {@link #DEFAULT_TIMEOUT_MS}
     * @param onTimeout  超时回调，必须非空
     */
    public synchronized void start(long timeoutMs, OnTimeout onTimeout) {
        // Removing any earlier posted runnable first means a second start inside the window
        // restarts the window instead of leaving two timers.
        cancelFirstFrameDetection();
        // With a null callback, detection stays disarmed, since it was already cancelled above.
        if (onTimeout == null) {
            TnLogUtil.eDebug(tag, "start 失败：onTimeout 为空");
            return;
        }

        firstFrameArmed = true;
        firstFrameReceived = false;
        // For example, start(0, cb) or start(-5, cb) both use a 1500 ms window.
        long windowMs = timeoutMs > 0 ? timeoutMs : DEFAULT_TIMEOUT_MS;

        firstFrameTimeoutRunnable = () -> {
            boolean shouldFallback;
            // Re-checked under the monitor because notifyFrame or cancel may change state on
            // another thread. Clearing firstFrameArmed here makes the timeout fire at most once.
            synchronized (PcmStreamHealthChecker.this) {
                shouldFallback = firstFrameArmed && !firstFrameReceived;
                firstFrameArmed = false;
                firstFrameTimeoutRunnable = null;
            }
            // The callback runs after the synchronized block, so the monitor is not held while the
            // caller restarts recording, and notifyFrame on the recording thread is not blocked.
            if (shouldFallback) {
                TnLogUtil.eDebug(tag, "PCM " + windowMs + "ms 内未收到任何帧，触发回退到 "
                        + FALLBACK_SAMPLE_RATE_HZ + "Hz 重启录音");
                // Callback exceptions are caught and logged so they don't reach the main looper.
                try {
                    onTimeout.onPcmStreamTimeout(FALLBACK_SAMPLE_RATE_HZ);
                } catch (Throwable t) {
                    TnLogUtil.eDebug(tag, "onPcmStreamTimeout 回调异常: " + t.getMessage());
                }
            }
        };
        // With the default window, this runs on the main thread 1500 ms later unless notifyFrame
        // or cancel removes it first.
        mainHandler.postDelayed(firstFrameTimeoutRunnable, windowMs);
        TnLogUtil.debug(tag, "PCM 首帧检测已启动，窗口=" + windowMs + "ms");
    }

    /**
     * 取消首帧检测（已收到首帧or录音结束）。线程安全。
     */
    public synchronized void cancel() {
        cancelFirstFrameDetection();
    }

    /**
     * 是否仍在等待首帧（在检测窗口内且未收到任何帧）。
     */
    public synchronized boolean isArmed() {
        // Becomes false once a frame arrives, the window expires, cancel runs, or start fails on a
        // null callback.
        return firstFrameArmed;
    }

    // ============================================================
    // 持续巡检
    // ============================================================

    /**
     * 启动 PCM 持续巡检，录音稳定阶段调用。
     * 每 {@code intervalMs} 检查一次，距最近一帧达到巡检间隔视为饥饿；
     * 连续 {@code maxStarvationTicks} 次饥饿后自动停止（防护卡死）。
     *
     * @param intervalMs       巡检间隔（毫秒），≤0 时回退 {@link #DEFAULT_HEARTBEAT_INTERVAL_MS}
     * @param graceMs          启动时的额外宽限期（毫秒），≤0 时为 0
     * @param maxStarvationTicks 连续饥饿上限，≤0 时回退 {@link #DEFAULT_MAX_STARVATION_TICKS}
     * @param callback         饥饿回调
     */
    public synchronized void armHeartbeat(long intervalMs,
                                           long graceMs,
                                           int maxStarvationTicks,
                                           OnStarvation callback) {
        // Shutting down any previous scheduler first means each arming owns exactly one watchdog
        // thread.
        cancelHeartbeat();
        if (callback == null) {
            TnLogUtil.eDebug(tag, "armHeartbeat 失败：cb 为空");
            return;
        }
        // For example, armHeartbeat(0, 0, 0, cb) runs with a 5000 ms interval and a limit of 2.
        this.heartbeatIntervalMs = intervalMs > 0 ? intervalMs : DEFAULT_HEARTBEAT_INTERVAL_MS;
        this.maxStarvationTicks = maxStarvationTicks > 0
                ? maxStarvationTicks
                : DEFAULT_MAX_STARVATION_TICKS;
        this.starvationCallback = callback;
        this.heartbeatPaused = false;
        this.consecutiveStarvationCount = 0;
        // 初始化最近一帧时间戳，给"waiting for first frame"留 graceMs 宽限期
        long safeIdleMs = Math.max(0L, graceMs);
        // The timestamp is pushed graceMs into the future. With interval 5000 and grace 5000, the
        // first tick at 5000 ms sees starvedMs = 0, which is not starved. The tick at 10000 ms
        // sees 5000 and counts as starved if no frame came. During the grace period, starvedMs can
        // be negative, which never counts.
        this.lastFrameElapsedNs.set(SystemClock.elapsedRealtimeNanos()
                + safeIdleMs * 1_000_000L);

        // A daemon thread, so it doesn't keep the process alive.
        heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pcm-watchdog-" + tag);
            t.setDaemon(true);
            return t;
        });
        // The first check comes one interval after arming, then repeats at that fixed rate.
        heartbeatFuture = heartbeatScheduler.scheduleAtFixedRate(
                this::tickHeartbeat,
                heartbeatIntervalMs, heartbeatIntervalMs, TimeUnit.MILLISECONDS);
        TnLogUtil.debug(tag, "PCM 持续巡检已启动，间隔=" + heartbeatIntervalMs
                + "ms，宽限=" + safeIdleMs + "ms，最大检测次数=" + this.maxStarvationTicks);
    }

    /**
     * 暂停持续巡检计数（静音期间调用，避免误报）。
     */
    public void pauseHeartbeat() {
        // Only sets the flag. The counter and timestamp are left as they are until
        // resumeHeartbeat.
        heartbeatPaused = true;
        TnLogUtil.debug(tag, "PCM 持续巡检已暂停");
    }

    /**
     * 恢复持续巡检。会重置 lastFrameElapsedNs 避免误报。
     */
    public void resumeHeartbeat() {
        // Starvation is measured from the moment of resuming, so the paused silence isn't counted
        // against the stream.
        lastFrameElapsedNs.set(SystemClock.elapsedRealtimeNanos());
        consecutiveStarvationCount = 0;
        heartbeatPaused = false;
        TnLogUtil.debug(tag, "PCM 持续巡检已恢复");
    }

    /**
     * 停止持续巡检。停止录音/下一轮时调用。
     */
    public synchronized void cancelHeartbeat() {
        // A tick that starts after this point sees a null callback and returns without counting.
        starvationCallback = null;
        heartbeatPaused = false;
        consecutiveStarvationCount = 0;
        if (heartbeatFuture != null) {
            // cancel(false) doesn't interrupt a tick already running. shutdownNow then stops the
            // executor and its thread.
            heartbeatFuture.cancel(false);
            heartbeatFuture = null;
        }
        if (heartbeatScheduler != null) {
            heartbeatScheduler.shutdownNow();
            heartbeatScheduler = null;
        }
    }

    /**
     * 喂狗：每收到一帧 PCM 调用，更新最近一帧时间戳。线程安全。
     */
    public void notifyFrame() {
        // The timestamp write is lock-free, so the per-frame call stays cheap. Only the
        // first-frame branch takes the lock.
        lastFrameElapsedNs.set(SystemClock.elapsedRealtimeNanos());
        // 同时若首帧仍在 armed 状态，标记已收到首帧并关闭检测
        if (firstFrameArmed && !firstFrameReceived) {
            synchronized (this) {
                if (firstFrameArmed && !firstFrameReceived) {
                    firstFrameReceived = true;
                    firstFrameArmed = false;
                    if (firstFrameTimeoutRunnable != null) {
                        mainHandler.removeCallbacks(firstFrameTimeoutRunnable);
                        firstFrameTimeoutRunnable = null;
                    }
                    TnLogUtil.debug(tag, "PCM 流首帧已到达，关闭首帧检测");
                }
            }
        }
    }

    // ============================================================
    // 内部
    // ============================================================

    private synchronized void cancelFirstFrameDetection() {
        // Both flags are reset, so afterwards isArmed is false and notifyFrame leaves the
        // first-frame path alone.
        firstFrameArmed = false;
        firstFrameReceived = false;
        if (firstFrameTimeoutRunnable != null) {
            mainHandler.removeCallbacks(firstFrameTimeoutRunnable);
            firstFrameTimeoutRunnable = null;
        }
    }

    /**
     * Runs on the watchdog thread at each interval.
     */
    private void tickHeartbeat() {
        if (heartbeatPaused) {
            return;
        }
        // A local copy, so a concurrent cancel that nulls the field between the check and the call
        // can't cause a null dereference.
        OnStarvation cb = starvationCallback;
        if (cb == null) {
            return;
        }
        long nowNs = SystemClock.elapsedRealtimeNanos();
        // Example with interval 5000 and limit 2: the last frame was 6200 ms ago, so starvedMs is
        // 6200 and the count becomes 1. If the next tick is also starved, the count reaches 2 and
        // the heartbeat stops.
        long starvedMs = (nowNs - lastFrameElapsedNs.get()) / 1_000_000L;
        if (starvedMs >= heartbeatIntervalMs) {
            consecutiveStarvationCount++;
            TnLogUtil.eDebug(tag, "【PCM 流饥饿】" + starvedMs
                    + "ms 无帧到达，连续 " + consecutiveStarvationCount + "/" + maxStarvationTicks + " 次");
            try {
                cb.onPcmStreamStarvation(starvedMs, consecutiveStarvationCount);
            } catch (Throwable t) {
                TnLogUtil.eDebug(tag, "onPcmStreamStarvation 回调异常: " + t.getMessage());
            }
            // Stops itself from its own thread with a graceful shutdown, so this tick finishes.
            // The future and scheduler fields stay set until the next cancelHeartbeat or
            // armHeartbeat clears them.
            if (consecutiveStarvationCount >= maxStarvationTicks) {
                TnLogUtil.wDebug(tag, "PCM 流饥饿达上限(" + maxStarvationTicks
                        + " 次)，持续巡检自动停止");
                starvationCallback = null;
                ScheduledFuture<?> future = heartbeatFuture;
                if (future != null) {
                    future.cancel(false);
                }
                ScheduledExecutorService scheduler = heartbeatScheduler;
                if (scheduler != null) {
                    scheduler.shutdown();
                }
            }
        } else if (consecutiveStarvationCount > 0) {
            // 上一次饥饿恢复，清零计数
            TnLogUtil.debug(tag, "PCM 流已恢复正常，距最近帧=" + starvedMs + "ms");
            // One tick with a recent frame resets the count, so only consecutive starved ticks can
            // reach the limit.
            consecutiveStarvationCount = 0;
        }
    }
}
