// Simulated peer (host side): the microphone behind Robolectric's ShadowAudioRecord. It hands out the PCM a test
// gives it, in the sizes the recorder asks for, then waits like a microphone with nothing new (short sleeps, 0 bytes).
// A sound given to hear() is made at the sample rate and channel count of the record that reads it (source()).
package com.bradarex.tingnaoai.host;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

public class FakeMicrophone implements ShadowAudioRecord.AudioRecordSource {
    /**
     * Bytes before position have already been handed out; pcm[position..] is what the next read
     * returns.
     */
    private byte[] pcm = new byte[0];
    private int position;
    /**
     * Sounds wait here until a record reads, because their samples depend on that record's rate
     * and channel count.
     */
    private final List<IntFunction<short[]>> sounds = new ArrayList<>();

    /** Installs a microphone that will hand out pcm. */
    public static FakeMicrophone install(byte[] pcm) {
        FakeMicrophone microphone = new FakeMicrophone();
        microphone.feed(pcm);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public synchronized void feed(byte[] more) {
        // Compacts while appending: the already-read bytes are dropped and position restarts at 0.
        // E.g. 10 bytes with 4 read, plus 6 more, gives 12 bytes at position 0.
        byte[] joined = new byte[pcm.length - position + more.length];
        System.arraycopy(pcm, position, joined, 0, pcm.length - position);
        System.arraycopy(more, 0, joined, pcm.length - position, more.length);
        pcm = joined;
        position = 0;
    }

    /** The microphone hears this sound (mono samples made at the rate given), when a record next reads. */
    public synchronized void hear(IntFunction<short[]> sound) {
        sounds.add(sound);
    }

    /** The source of one record: what the microphone hears, at the record's rate and channel count. */
    public ShadowAudioRecord.AudioRecordSource source(AudioRecord record) {
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Locks the outer microphone, so rendering shares one lock with feed, hear and the
                // plain read.
                synchronized (FakeMicrophone.this) {
                    for (IntFunction<short[]> sound : sounds) {
                        // The sound function receives the reading record's sample rate and returns
                        // mono samples at that rate.
                        short[] mono = sound.apply(record.getSampleRate());
                        int channels = record.getChannelCount();
                        // Two bytes per sample per channel; each mono sample is repeated in every
                        // channel. E.g. stereo: i = 0 and i = 1 both take mono[0].
                        byte[] pcm = new byte[mono.length * 2 * channels];
                        for (int i = 0; i < mono.length * channels; i++) {
                            // Little-endian: low byte first, then high byte.
                            pcm[2 * i] = (byte) mono[i / channels];
                            pcm[2 * i + 1] = (byte) (mono[i / channels] >> 8);
                        }
                        feed(pcm);
                    }
                    // Each sound is rendered once, for the first record that reads after hear().
                    sounds.clear();
                }
                // After rendering, the read goes through the shared buffer, so all records drain
                // one queue of bytes.
                return FakeMicrophone.this.readInByteArray(audioData, offsetInBytes, sizeInBytes, isBlocking);
            }
        };
    }

    /**
     * True once every fed byte has been handed to a reader.
     */
    public synchronized boolean drained() {
        return position == pcm.length;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        synchronized (this) {
            // At most sizeInBytes; fewer when the buffer has less left.
            int count = Math.min(sizeInBytes, pcm.length - position);
            if (count > 0) {
                System.arraycopy(pcm, position, audioData, offsetInBytes, count);
                position += count;
                return count;
            }
        }
        // isBlocking is not used: with nothing left a read always returns 0 after about 5 ms. The
        // sleep is outside the lock so feed and hear are not held up while a reader waits.
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the reading thread can still see it was interrupted.
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
