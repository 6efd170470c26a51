// Simulated peer (host side): the microphone behind Robolectric's ShadowAudioRecord. It hands out the PCM a test
// gives it, in the sizes the recorder asks for, then waits like a microphone with nothing new (short sleeps, 0 bytes).
package com.bradarex.tingnaoai.host;

import org.robolectric.shadows.ShadowAudioRecord;

public class FakeMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private byte[] pcm = new byte[0];
    private int position;

    /** Installs a microphone that will hand out pcm. */
    public static FakeMicrophone install(byte[] pcm) {
        FakeMicrophone microphone = new FakeMicrophone();
        microphone.feed(pcm);
        ShadowAudioRecord.setSource(microphone);
        return microphone;
    }

    public synchronized void feed(byte[] more) {
        byte[] joined = new byte[pcm.length - position + more.length];
        System.arraycopy(pcm, position, joined, 0, pcm.length - position);
        System.arraycopy(more, 0, joined, pcm.length - position, more.length);
        pcm = joined;
        position = 0;
    }

    public synchronized boolean drained() {
        return position == pcm.length;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        synchronized (this) {
            int count = Math.min(sizeInBytes, pcm.length - position);
            if (count > 0) {
                System.arraycopy(pcm, position, audioData, offsetInBytes, count);
                position += count;
                return count;
            }
        }
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
}
