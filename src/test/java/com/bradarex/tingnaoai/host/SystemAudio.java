// Simulated peer (host side): the sound the phone plays, as a playback-capture AudioRecord hears it (Robolectric's
// AudioRecord reads from a source the test installs). Time runs as on a device: play() sounds from now on, after what
// is still playing; a read returns, once that much time has passed, the stretch just heard (silence where nothing
// played); a capture keeps only the last two seconds unread, so what is played while the app does not read is lost.
// 16-bit PCM at the rate and channel count given to install().
package com.bradarex.tingnaoai.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SystemAudio {
    /**
     * How much unread sound a capture keeps; older audio is skipped over.
     */
    private static final long KEPT_MS = 2000;

    /**
     * Records that hear() registered as playback captures; every other record reads from the
     * microphone.
     */
    private static final Map<AudioRecord, Capture> captures = new ConcurrentHashMap<>();
    /**
     * Everything played since install(), never removed; each sound's start is a byte position on
     * the timeline.
     */
    private static final List<Sound> sounds = new ArrayList<>();
    /**
     * Timeline bytes per second, e.g. 48000 Hz stereo 16-bit gives 192000.
     */
    private static long bytesPerSecond;
    /**
     * Bytes in one frame: 2 per channel, e.g. 4 for stereo.
     */
    private static int frame;
    /**
     * nanoTime at install(), which is timeline byte 0.
     */
    private static long origin;
    /**
     * Byte position where the last played sound ends.
     */
    private static long playedUntil;
    /**
     * Both are used only by awaitNotRead: lastRead is when the last read ended, reading how many
     * reads are running.
     */
    private static volatile long lastRead;
    private static final AtomicInteger reading = new AtomicInteger();

    private SystemAudio() {
    }

    public static synchronized void install(int sampleRate, int channels) {
        // The default microphone is a source that overrides none of the interface's default
        // methods.
        install(sampleRate, channels, record -> new ShadowAudioRecord.AudioRecordSource() {
        });
    }

    /** As install(sampleRate, channels); records other than captures read from the microphone's source. */
    public static synchronized void install(int sampleRate, int channels, ShadowAudioRecord.AudioRecordSourceProvider microphone) {
        bytesPerSecond = sampleRate * channels * 2L;
        frame = channels * 2;
        origin = System.nanoTime();
        playedUntil = 0;
        sounds.clear();
        captures.clear();
        // Looked up per record: a registered capture wins, otherwise the microphone provider
        // supplies the source.
        ShadowAudioRecord.setSourceProvider(record -> {
            Capture capture = captures.get(record);
            return capture != null ? capture : microphone.get(record);
        });
    }

    static void hear(AudioRecord record) {
        // The capture's position is set when it is made, so it hears only what plays from then on.
        captures.put(record, new Capture(record));
    }

    /** The phone plays this sound, from now on or after what is still playing. */
    public static synchronized void play(byte[] pcm) {
        // A sound starts now, or right where the last one ends. E.g. at 16000 Hz mono (32000
        // bytes/s), 1 s played at 0 and more played at 0.2 s starts at byte 32000.
        long at = Math.max(now(), playedUntil);
        // Cloned, so the caller may reuse its array afterwards.
        sounds.add(new Sound(at, pcm.clone()));
        // Because each sound starts at or after playedUntil, sounds never overlap.
        playedUntil = at + pcm.length;
    }

    /** Waits (at most 10 s) until all that was played is older than what a capture keeps. */
    public static void awaitPlayedOut() throws InterruptedException {
        long end;
        synchronized (SystemAudio.class) {
            // End of all playing plus the two kept seconds, in bytes.
            end = playedUntil + bytesPerSecond * KEPT_MS / 1000;
        }
        // 1000 sleeps of 10 ms cap the wait near 10 s; it returns quietly on time-out.
        for (int i = 0; i < 1000 && now() < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Waits (at most 10 s) until no capture has been read for 300 ms. */
    public static void awaitNotRead() throws InterruptedException {
        // Still busy while any read runs or the last ended under 300 ms ago; gives up quietly
        // after about 10 s.
        for (int i = 0; i < 1000 && (reading.get() > 0 || System.nanoTime() - lastRead < 300_000_000L); i++) {
            Thread.sleep(10);
        }
    }

    private static synchronized long now() {
        // Elapsed nanoseconds to timeline bytes, rounded down to whole frames. E.g. 0.5 s at 32000
        // bytes/s gives 16000.
        return (System.nanoTime() - origin) * bytesPerSecond / 1_000_000_000L / frame * frame;
    }

    private static synchronized void fill(byte[] buffer, int offset, long from, int size) {
        // Starts from silence; any part of a played sound inside the requested stretch is copied
        // over it.
        Arrays.fill(buffer, offset, offset + size, (byte) 0);
        for (Sound sound : sounds) {
            long at = sound.at;
            byte[] pcm = sound.pcm;
            // [a, b) is where the sound's span and the requested span overlap; when they don't, a
            // >= b and nothing is copied.
            long a = Math.max(at, from);
            long b = Math.min(at + pcm.length, from + size);
            if (a < b) {
                System.arraycopy(pcm, (int) (a - at), buffer, offset + (int) (a - from), (int) (b - a));
            }
        }
    }

    private static final class Sound {
        final long at;
        final byte[] pcm;

        Sound(long at, byte[] pcm) {
            this.at = at;
            this.pcm = pcm;
        }
    }

    private static final class Capture implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        /**
         * Starts at the current time, so a new capture hears nothing played earlier.
         */
        private long position = now();

        Capture(AudioRecord record) {
            this.record = record;
        }

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
            reading.incrementAndGet();
            try {
                // Rounded down to whole frames, e.g. 1023 bytes with 4-byte frames reads 1020; a
                // size under one frame returns 0.
                size = size / frame * frame;
                // A reader more than two seconds behind skips ahead to two seconds before now, and
                // what played before that is lost.
                long from = Math.max(position, now() - bytesPerSecond * KEPT_MS / 1000 / frame * frame);
                // Waits until the requested stretch has fully passed; once the record stops
                // recording it returns 0, so stopping never waits for a read.
                while (now() < from + size) {
                    if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        return 0;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        // An interrupted read returns 0 with the interrupt flag restored.
                        return 0;
                    }
                }
                fill(buffer, offset, from, size);
                // The next read continues right after this stretch.
                position = from + size;
                return size;
            } finally {
                // In finally, so awaitNotRead also sees reads that ended early.
                lastRead = System.nanoTime();
                reading.decrementAndGet();
            }
        }
    }
}
