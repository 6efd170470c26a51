package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.mp3.CommPcmToMp3Transformer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * MP3 编码：把 16kHz 单声道 16bit 小端 PCM 文件经 {@link CommPcmToMp3Transformer} 编码为 MP3。
 */
public class MP3Encoder {
    private static final String TAG = "TNRecord MP3Encoder ";
    private static final int BIT_RATE = 32;
    private static final int QUALITY = 5;

    public boolean encodePcmToMp3(File pcmFile, File mp3File) {
        CommPcmToMp3Transformer transformer = new CommPcmToMp3Transformer();
        transformer.setBitRate(BIT_RATE);
        transformer.setQuality(QUALITY);
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile))) {
            transformer.init(mp3File.getAbsolutePath(), AudioRecordConstants.AUDIO_PROCESSING_SAMPLE_RATE, 1, 16);
            byte[] pcm = new byte[8192];
            int read;
            while ((read = in.read(pcm)) != -1) {
                transformer.write(pcm, 0, read);
            }
            transformer.finish();
            return true;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "MP3编码异常: " + e.getMessage());
            return false;
        }
    }
}
