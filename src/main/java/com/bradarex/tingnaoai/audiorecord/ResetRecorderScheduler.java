/*
 * Fires a listener at precomputed second offsets after start. The schedule is built from
 * resetInterval and tickSeconds as sorted, deduplicated points in 0..MAX_SECONDS. A single-thread
 * executor then calls onTick every tickSeconds; onTick adds the tick to elapsed and reports every
 * schedule point it has reached. elapsed and nextIndex are reset by start and advanced only by
 * onTick, and the executor shuts itself down once elapsed reaches MAX_SECONDS.
 */
package com.bradarex.tingnaoai.audiorecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 按预先生成的时间表定时触发录音重置回调。
 */
public class ResetRecorderScheduler {
    private final int tickSeconds; // 调度节拍（秒），即精度
    private int resetInterval; // 重置时间间隔（秒），时间表按其 2 倍间隔生成
    private List<Integer> schedule;// 秒为单位的生成时间表
    private final int MAX_SECONDS = 90000;// 调度上限（秒）
    private onResetListener onResetListener;// 时间到达回调

    /**
     * Seconds counted since start, in tickSeconds steps; nextIndex is the first schedule entry not
     * yet reported.
     */
    private int elapsed = 0;
    private int nextIndex = 0;

    private ScheduledExecutorService executor;

    public ResetRecorderScheduler(int tickSeconds, int resetInterval) {
        this.tickSeconds = tickSeconds;
        this.resetInterval = resetInterval;
        this.schedule = generateSchedule(tickSeconds);
    }

    /** 更换重置间隔并按它重新生成时间表，下次 start 起生效。 */
    public void setResetInterval(int resetInterval) {
        this.resetInterval = resetInterval;
        this.schedule = generateSchedule(tickSeconds);
    }

    /**
     * 生成秒级触发点调度表：
     * 0~MAX_SECONDS 之间每隔 resetInterval * 2 秒一个点，落点对齐 tickSeconds；
     * 结果按序、去重，且只保留 0~MAX_SECONDS 范围内的值。
     */
    private List<Integer> generateSchedule(int tickSeconds) {
        // Example: tickSeconds 10 and resetInterval 2 give an interval of 4 and raw points 4, 8,
        // 12 and 16, which round to 0, 10, 10 and 20; sorting and the duplicate check keep 0, 10
        // and 20.
        List<Integer> timeList = new ArrayList<>();
        try {
            addFixedInterval(timeList, 0, MAX_SECONDS, resetInterval * 2, tickSeconds);

            Collections.sort(timeList);

            // 去重并过滤到 [0..MAX_SECONDS]
            List<Integer> result = new ArrayList<>();
            Integer prev = null;
            for (Integer v : timeList) {
                int sec = v;
                if (sec < 0 || sec > MAX_SECONDS) continue;
                if (prev != null && v.equals(prev)) continue;
                result.add(v);
                prev = v;
            }
            return result;
        } catch (Exception e) {
            return timeList;
        }
    }

    /**
     * 在 [startSec, endSecInclusive] 区间按“节拍对齐 + 均分”生成点位
     */
    private void addEvenlyDistributed(List<Integer> out, int startSec, int endSecInclusive, int desiredPoints, int tickSeconds) {
        if (desiredPoints <= 0 || endSecInclusive <= startSec) return;
        double step = (double) (endSecInclusive - startSec) / desiredPoints;
        for (int i = 1; i <= desiredPoints; i++) {
            try {
                int raw = (int) Math.round(startSec + i * step);
                int aligned = roundToTick(raw, tickSeconds);
                aligned = clamp(aligned, startSec, endSecInclusive);
                out.add(aligned);
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * 在 [startSec, endSecInclusive] 区间按固定间隔 fixedIntervalSeconds 对齐生成点位
     * 例如：fixedIntervalSeconds=3600 表示每60分钟一个点
     */
    private void addFixedInterval(List<Integer> out, int startSec, int endSecInclusive, int fixedIntervalSeconds, int tickSeconds) {
        if (fixedIntervalSeconds <= 0 || endSecInclusive <= startSec) return;
        // Points start one interval after startSec, so startSec itself only appears when a later
        // point rounds down to it. Example: with an interval of 1200 and an end of 90000, the loop
        // yields 1200, 2400 and so on up to 90000, which is 75 points.
        int first = startSec + fixedIntervalSeconds;
        for (int t = first; t <= endSecInclusive; t += fixedIntervalSeconds) {
            try {
                int aligned = roundToTick(t, tickSeconds);
                // Rounding near endSecInclusive can go past it, so the value is clamped back into
                // range.
                aligned = clamp(aligned, startSec, endSecInclusive);
                out.add(aligned);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Rounds to the nearest multiple of tickSeconds. For example, 1200 with a tick of 7 gives
     * 171.43, which rounds to 171, giving 1197, so that point fires on the 171st tick.
     */
    private int roundToTick(int second, int tickSeconds) {
        double v = (double) second / (double) tickSeconds;
        return (int) Math.round(v) * tickSeconds;
    }

    public void start() {
        try {
            // Stopping first discards any earlier executor, so a restart never leaves two tick
            // threads running; the counters then restart from zero.
            stop();
            elapsed = 0;
            nextIndex = 0;
            executor = Executors.newSingleThreadScheduledExecutor();
            // The first tick comes one period after start, so a point at 0 is reported on the
            // first tick rather than immediately.
            executor.scheduleAtFixedRate(this::onTick, tickSeconds, tickSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
        }
    }

    public void stop() {
        try {
            if (executor != null && !executor.isShutdown()) {
                // shutdownNow also interrupts a tick in progress; stop is also called from onTick
                // itself at the end of the schedule.
                executor.shutdownNow();
            }
            executor = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onTick() {
        try {
            elapsed += tickSeconds;
            // 消费所有已到达的目标时间
            while (nextIndex < schedule.size() && schedule.get(nextIndex) <= elapsed) {
                int targetSecond = schedule.get(nextIndex);
                // Read once into a local, so a concurrent setOnResetListener can't change it
                // between the null check and the call.
                onResetListener listener = onResetListener;
                if (listener != null) listener.onReset(targetSecond);
                nextIndex++;
            }
            // 到达/超过上限后结束调度
            if (elapsed >= MAX_SECONDS) {
                stop();
            }
        } catch (Exception e) {
        }

    }

    public interface onResetListener {
        void onReset(int second);
    }

    public void setOnResetListener(onResetListener listener) {
        this.onResetListener = listener;
    }

    private int clamp(int v, int min, int max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
}
