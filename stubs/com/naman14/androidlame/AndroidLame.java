// Replacement for AndroidLame (a JNI wrapper of LAME that no registry serves): a constant-bit-rate MP3 encoder over
// jump3r, a Java LAME. encode() takes 16-bit samples per channel (mono output mixes the two arrays it is handed) and
// returns the MP3 bytes written to the buffer; flush() writes the frames still held; close() releases the encoder.
// The MP3 keeps the input's sample rate (the app sets the output rate to the input rate everywhere).
package com.naman14.androidlame;

import de.sciss.jump3r.lowlevel.LameEncoder;

import javax.sound.sampled.AudioFormat;

public class AndroidLame {
    private final int channels;
    private LameEncoder encoder;

    AndroidLame(LameBuilder builder) {
        channels = builder.outChannels == 1 ? 1 : 2;
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        encoder = new LameEncoder(source, builder.outBitrate,
                channels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
                builder.quality, false);
    }

    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            if (channels == 1) {
                pos = put(pcm, pos, (left[i] + right[i]) / 2);
            } else {
                pos = put(pcm, pos, left[i]);
                pos = put(pcm, pos, right[i]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    public int flush(byte[] mp3buf) {
        return encoder.encodeFinish(mp3buf);
    }

    public void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    private static int put(byte[] pcm, int pos, int sample) {
        pcm[pos] = (byte) sample;
        pcm[pos + 1] = (byte) (sample >> 8);
        return pos + 2;
    }
}
