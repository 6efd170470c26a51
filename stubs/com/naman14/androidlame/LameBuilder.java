// Replacement for AndroidLame's builder (a JNI wrapper of LAME that no registry serves): it collects the encoder
// settings the app sets and builds an AndroidLame that hands the encoding on to jump3r, a Java LAME.
package com.naman14.androidlame;

/**
 * AndroidLame's builder also sets mode, VBR and ID3 tags; this stub offers only these five
 * settings.
 */
public class LameBuilder {
    int inSampleRate = 44100;
    int outSampleRate;
    int outChannels = 2;
    int outBitrate = 128;
    int quality = 5;

    public LameBuilder setInSampleRate(int inSampleRate) {
        this.inSampleRate = inSampleRate;
        return this;
    }

    public LameBuilder setOutSampleRate(int outSampleRate) {
        this.outSampleRate = outSampleRate;
        return this;
    }

    public LameBuilder setOutChannels(int outChannels) {
        this.outChannels = outChannels;
        return this;
    }

    public LameBuilder setOutBitrate(int outBitrate) {
        this.outBitrate = outBitrate;
        return this;
    }

    public LameBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public AndroidLame build() {
        return new AndroidLame(this);
    }
}
