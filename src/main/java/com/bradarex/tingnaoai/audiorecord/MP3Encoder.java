package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * MP3 编码：把 16kHz 单声道 16bit 小端 PCM 文件编码为 MP3。
 */
public class MP3Encoder {
    private static final String TAG = "TNRecord MP3Encoder ";
    private static final int BIT_RATE = 32;
    private static final int QUALITY = 5;
    private static final int CHUNK_SAMPLES = 4096;

    public boolean encodePcmToMp3(File pcmFile, File mp3File) {
        int sampleRate = AudioRecordConstants.AUDIO_PROCESSING_SAMPLE_RATE;
        AndroidLame lame = new LameBuilder()
                .setInSampleRate(sampleRate)
                .setOutChannels(1)
                .setOutBitrate(BIT_RATE)
                .setOutSampleRate(sampleRate)
                .setQuality(QUALITY)
                .build();
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(mp3File))) {
            byte[] pcm = new byte[CHUNK_SAMPLES * 2];
            byte[] mp3 = new byte[CHUNK_SAMPLES * 2 + 7200];
            int filled = 0;
            int read;
            while ((read = in.read(pcm, filled, pcm.length - filled)) != -1) {
                filled += read;
                if (filled == pcm.length) {
                    if (!encodeChunk(lame, pcm, filled / 2, mp3, out)) {
                        return false;
                    }
                    filled = 0;
                }
            }
            if (filled >= 2 && !encodeChunk(lame, pcm, filled / 2, mp3, out)) {
                return false;
            }
            int flushed = lame.flush(mp3);
            if (flushed > 0) {
                out.write(mp3, 0, flushed);
            }
            return true;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "MP3编码异常: " + e.getMessage());
            return false;
        } finally {
            lame.close();
        }
    }

    private boolean encodeChunk(AndroidLame lame, byte[] pcm, int count, byte[] mp3, OutputStream out) throws java.io.IOException {
        short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) ((pcm[i * 2] & 0xFF) | (pcm[i * 2 + 1] << 8));
        }
        int encoded = lame.encode(samples, samples, count, mp3);
        if (encoded < 0) {
            TnLogUtil.eDebug(TAG, "MP3编码失败，错误码: " + encoded);
            return false;
        }
        out.write(mp3, 0, encoded);
        return true;
    }
}
