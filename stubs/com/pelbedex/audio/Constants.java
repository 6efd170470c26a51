package com.pelbedex.audio;

/**
 * Stands in for the recorder maker's audio constants (not served): the sample rate, frame size and channel values
 * the app passes to Opus.
 */
public class Constants {

    public enum SampleRate {
        _16000(16000);

        public final int value;

        SampleRate(int value) {
            this.value = value;
        }
    }

    /**
     * Samples per channel in one Opus frame (20 ms at 16 kHz).
     */
    public enum FrameSize {
        _320(320);

        public final int value;

        FrameSize(int value) {
            this.value = value;
        }
    }

    public enum Channels {
        mono(1),
        stereo(2);

        public final int value;

        Channels(int value) {
            this.value = value;
        }
    }
}
