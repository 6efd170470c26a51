/*
 * Immutable playback state parsed from a loosely typed map sent by Flutter. fromArguments never
 * fails on missing or mistyped entries: strings fall back to empty, numbers fall back to defaults,
 * and a flag is true only when its value is Boolean.TRUE.
 */
package com.bradarex.tingnaoai.media;

import java.util.Map;

/**
 * 正在播放的状态快照：Flutter 经 now_playing 通道 update 上报，媒体会话与通知按它展示。
 * 缺省的字段取默认值：无标题、无封面、位置 0、倍速 1、暂停。
 */
public final class MediaPlaybackSnapshot {

    public final String title;
    /** 封面：本地路径或 http(s) 地址，由 MediaCoverLoader 加载；空为无封面。 */
    public final String cover;
    public final long durationMs;
    public final long positionMs;
    public final float rate;
    public final boolean isPlaying;
    /** 缓冲中：会话状态为 BUFFERING。 */
    public final boolean isWaiting;

    private MediaPlaybackSnapshot(String title, String cover, long durationMs, long positionMs, float rate,
                                  boolean isPlaying, boolean isWaiting) {
        this.title = title;
        this.cover = cover;
        this.durationMs = durationMs;
        this.positionMs = positionMs;
        this.rate = rate;
        this.isPlaying = isPlaying;
        this.isWaiting = isWaiting;
    }

    /**
     * A null map is read as empty and gives an all-default snapshot. Duration and position are
     * clamped at zero, so a positionMs of -500 becomes 0. A rate sent as a non-number, such as the
     * string "1.5", stays at 1.
     */
    public static MediaPlaybackSnapshot fromArguments(Map args) {
        if (args == null) {
            args = java.util.Collections.emptyMap();
        }
        return new MediaPlaybackSnapshot(
                stringOf(args.get("title")),
                stringOf(args.get("cover")),
                Math.max(0L, numberOf(args.get("durationMs"), 0).longValue()),
                Math.max(0L, numberOf(args.get("positionMs"), 0).longValue()),
                numberOf(args.get("rate"), 1).floatValue(),
                Boolean.TRUE.equals(args.get("isPlaying")),
                Boolean.TRUE.equals(args.get("isWaiting")));
    }

    private static String stringOf(Object value) {
        // Any non-null value goes through String.valueOf, so the number 3 becomes "3".
        return value == null ? "" : String.valueOf(value);
    }

    private static Number numberOf(Object value, Number fallback) {
        // Accepts every Number subtype, and callers narrow it with longValue or floatValue. For
        // example, a Double 1.5 as positionMs becomes 1.
        return value instanceof Number ? (Number) value : fallback;
    }
}
