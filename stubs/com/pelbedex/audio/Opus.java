package com.pelbedex.audio;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

/**
 * Stands in for the recorder maker's Opus codec class (its native library is not served): the decoder the app calls
 * (decoderInit, decode, decoderRelease), handing on to the Java Opus codec io.github.jaredmdobson:concentus.
 * decode returns 16-bit little-endian PCM, channels interleaved.
 */
public class Opus {

    private static final String TAG = "Opus";
    private static OpusDecoder decoder;
    private static int channels;

    public static synchronized void decoderInit(int sampleRate, int channelCount) {
        try {
            decoder = new OpusDecoder(sampleRate, channelCount);
            channels = channelCount;
        } catch (OpusException e) {
            Log.w(TAG, "decoderInit failed: " + e.getMessage());
            decoder = null;
        }
    }

    /**
     * Decodes one Opus packet of frameSize samples per channel; null before decoderInit or on a bad packet.
     */
    public static synchronized byte[] decode(byte[] packet, int frameSize) {
        if (decoder == null || packet == null) {
            return null;
        }
        short[] pcm = new short[frameSize * channels];
        try {
            int samples = decoder.decode(packet, 0, packet.length, pcm, 0, frameSize, false);
            byte[] out = new byte[samples * channels * 2];
            for (int i = 0; i < samples * channels; i++) {
                out[2 * i] = (byte) pcm[i];
                out[2 * i + 1] = (byte) (pcm[i] >> 8);
            }
            return out;
        } catch (OpusException | RuntimeException e) {
            Log.w(TAG, "decode failed: " + e.getMessage());
            return null;
        }
    }

    public static synchronized void decoderRelease() {
        decoder = null;
    }
}
