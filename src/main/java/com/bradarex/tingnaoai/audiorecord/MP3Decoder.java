package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3 解码：用 JLayer 逐帧解码，混成单声道并线性插值重采样到
 * {@link AudioRecordConstants#AUDIO_PROCESSING_SAMPLE_RATE}，写出 16bit 小端 PCM。
 */
public class MP3Decoder {
    private static final String TAG = "TNRecord MP3Decoder ";

    /**
     * @return 至少解出一帧并写完 PCM 时为 true
     */
    public boolean decodeMp3ToPcm(File mp3File, File pcmFile) {
        Bitstream bitstream = null;
        try (InputStream in = new BufferedInputStream(new FileInputStream(mp3File));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(pcmFile))) {
            bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            int targetRate = AudioRecordConstants.AUDIO_PROCESSING_SAMPLE_RATE;
            // 重采样状态：下一个输出采样在输入时间轴上的位置
            double nextOut = 0;
            long inIndex = 0;
            int prev = 0;
            long frames = 0;
            Header header;
            while ((header = bitstream.readFrame()) != null) {
                SampleBuffer buffer = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                short[] samples = buffer.getBuffer();
                int channels = buffer.getChannelCount();
                int length = buffer.getBufferLength();
                double step = (double) buffer.getSampleFrequency() / targetRate;
                for (int i = 0; i + channels - 1 < length; i += channels) {
                    int x = channels == 2 ? (samples[i] + samples[i + 1]) / 2 : samples[i];
                    while (nextOut <= inIndex) {
                        double frac = nextOut - (inIndex - 1);
                        int y = (int) Math.round(prev + (x - prev) * frac);
                        out.write(y & 0xFF);
                        out.write((y >> 8) & 0xFF);
                        nextOut += step;
                    }
                    prev = x;
                    inIndex++;
                }
                bitstream.closeFrame();
                frames++;
            }
            TnLogUtil.debug(TAG, "MP3解码完成 - 帧数:" + frames + ", 输出:" + pcmFile.getAbsolutePath());
            return frames > 0;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "MP3解码失败: " + e.getMessage());
            return false;
        } finally {
            if (bitstream != null) {
                try {
                    bitstream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
