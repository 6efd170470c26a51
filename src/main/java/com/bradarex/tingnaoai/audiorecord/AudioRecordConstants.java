/*
 * Holds fixed audio capture and processing settings as static constants; the private constructor
 * keeps the class from being created.
 */
package com.bradarex.tingnaoai.audiorecord;

public class AudioRecordConstants {

    public static final int DEFAULT_AUDIO_BUFFER_SIZE = 6400;

    public static final int DEFAULT_SAMPLE_RATE = 16000;

    public static final boolean DEFAULT_NOISE_REDUCTION_ENABLED = false;

    /**
     * The speech threshold sits above the silence threshold, leaving a gap between the two levels.
     */
    public static final float VAD_SPEECH_THRESHOLD = 0.03f;
    public static final float VAD_SILENCE_THRESHOLD = 0.01f;
    public static final int MIN_SILENCE_FRAMES = 100;
    public static final int SPEECH_CONTEXT_FRAMES = 50;

    public static final int LOW_FREQ_ANALYSIS_WINDOW = 480;
    public static final double LOW_FREQ_SUPPRESSION_THRESHOLD = 0.25;
    public static final double LOW_FREQ_SUPPRESSION_FACTOR = 0.4;
    public static final double LOW_FREQ_MAX_SUPPRESSION_STRENGTH = 0.6;
    public static final double LOW_FREQ_SUPPRESSION_FACTOR_MAX = 0.65;

    public static final double RMS_SCALE_FACTOR_MIN = 0.5;
    public static final double RMS_SCALE_FACTOR_MAX = 1.0;
    public static final double RMS_NORMALIZATION_MIN_THRESHOLD = 0.001;
    public static final double RMS_ABNORMAL_INCREASE_THRESHOLD = 2.0;

    public static final double HIGH_PASS_CUTOFF_FREQ = 80.0;
    /**
     * 0.707 is about 1/√2, the Q of a second-order Butterworth response.
     */
    public static final double HIGH_PASS_Q = 0.707;
    public static final double HIGH_PASS_MIX_FACTOR = 0.4;

    public static final double RNNOISE_COMPENSATION_MULTIPLIER = 15.0;
    /**
     * 48000 is exactly three times DEFAULT_SAMPLE_RATE and AUDIO_PROCESSING_SAMPLE_RATE.
     */
    public static final double RNNOISE_TARGET_SAMPLE_RATE = 48000.0;

    public static final int AUDIO_PROCESSING_SAMPLE_RATE = 16000;

    public static final double LOW_PASS_ALPHA = 0.15;

    private AudioRecordConstants() {
    }
}
