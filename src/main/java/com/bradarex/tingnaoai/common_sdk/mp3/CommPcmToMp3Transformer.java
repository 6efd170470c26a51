/*
 * Encodes 16-bit little-endian PCM into MP3 with the LAME wrapper, filling in the base
 * transformer's init, write and finish hooks. onInit builds the encoder from the sample rate and
 * channel count that the base init stored, plus this class's bit rate and quality. setBitRate and
 * setQuality therefore only take effect if called before init. Each onWrite turns the bytes into
 * samples, splits the channels, encodes them and pushes the MP3 bytes through the base class's
 * buffered stream to the file. onFinish drains the encoder's remaining output, logs the resulting
 * file size and always releases the encoder.
 */
package com.bradarex.tingnaoai.common_sdk.mp3;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.IOException;

/**
 * PCM转MP3转换器
 */
public class CommPcmToMp3Transformer extends CommPcmTransformer {
    private static final String TAG = "Tn_PcmToMp3Transformer ";

    /**
     * Created in onInit, then closed and set to null in onFinish; it is non-null only between the
     * two.
     */
    private AndroidLame mp3Encoder;
    /**
     * Shared output buffer reused by every encode call in onWrite.
     */
    private byte[] mp3Buffer;
    /**
     * Defaults match the values the manager's shorter createTransformer overload passes (128 and
     * 7).
     */
    private int bitRate = 128;  // 默认比特率 kbps
    private int quality = 7;     // 默认质量 (0=最好, 9=最差)

    /**
     * Used only to size mp3Buffer; incoming chunks are not split to this size.
     */
    private static final int PCM_BUFFER_SIZE = 8192;

    /**
     * 设置MP3比特率
     */
    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * 设置MP3质量
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    protected void onInit() throws IOException {
        // Input and output sample rates are both set to sampleRate, so the MP3 keeps the PCM rate.
        try {
            // 创建mp3编码器
            mp3Encoder = new LameBuilder()
                    .setInSampleRate(sampleRate)
                    .setOutChannels(channels)
                    .setOutBitrate(bitRate)
                    .setOutSampleRate(sampleRate)
                    .setQuality(quality)
                    .build();

            // 分配输出缓冲区
            // 缓冲区大小为 PCM缓冲区大小的2倍 + 7200字节
            mp3Buffer = new byte[PCM_BUFFER_SIZE * 2 + 7200];

            // 8192 * 2 + 7200 gives a 23584-byte buffer.
            TnLogUtil.debug(TAG, String.format("MP3编码器初始化成功 - 文件路径:%s, 采样率:%d, 声道:%d, 比特率:%d, 质量:%d",
                    outputFilePath, sampleRate, channels, bitRate, quality));

        } catch (Exception e) {
            // Rethrowing as IOException lets the base init propagate it before isInitialized is
            // set, so the manager's createTransformer returns false.
            TnLogUtil.eDebug(TAG, "初始化MP3编码器失败: " + e.getMessage());
            throw new IOException("Failed to initialize MP3 encoder", e);
        }
    }

    @Override
    protected void onWrite(byte[] data, int offset, int length) throws IOException {
        try {
            // 将PCM字节数据转换为short数组
            int sampleCount = length / 2;
            short[] pcmData = new short[sampleCount];

            for (int i = 0; i < sampleCount; i++) {
                // Little-endian decoding: the second byte is the signed high byte, and the first
                // is masked with 0xFF to stop sign extension. Bytes 0x34, 0x12 give 0x1234.
                pcmData[i] = (short)((data[offset + i * 2 + 1] << 8) | (data[offset + i * 2] & 0xFF));
            }

            // 根据声道数分配输入数组
            short[] leftChannel;
            short[] rightChannel;
            int encodedSamples;

            // Mono passes the same array as both channels. Any channel count other than 1 is
            // treated as interleaved stereo.
            if (channels == 1) {
                // 单声道
                leftChannel = pcmData;
                rightChannel = pcmData;
                encodedSamples = sampleCount;
            } else {
                // 立体声
                int samplesPerChannel = sampleCount / 2;
                leftChannel = new short[samplesPerChannel];
                rightChannel = new short[samplesPerChannel];

                // Stereo data is interleaved L,R pairs, so 6 samples give 3 per channel: left from
                // the even indices, right from the odd ones.
                for (int i = 0; i < samplesPerChannel; i++) {
                    leftChannel[i] = pcmData[i * 2];
                    rightChannel[i] = pcmData[i * 2 + 1];
                }
                encodedSamples = samplesPerChannel;
            }

            // 编码为MP3
            int encodedBytes = mp3Encoder.encode(leftChannel, rightChannel, encodedSamples, mp3Buffer);

            // A negative return is an encoder error code. Zero means no MP3 bytes came out for
            // this chunk, so nothing is written.
            if (encodedBytes < 0) {
                TnLogUtil.eDebug(TAG, "MP3编码失败，错误码: " + encodedBytes);
                throw new IOException("MP3 encoding failed with code: " + encodedBytes);
            }

            if (encodedBytes > 0) {
                // 写入编码后的数据
                writeToStream(mp3Buffer, 0, encodedBytes);
                // Flushing after each chunk moves the bytes into the file at once instead of
                // waiting for the 8192-byte stream buffer to fill.
                flushStream();
            }

        } catch (IOException e) {
            // IOExceptions from writing pass through unwrapped. Other exceptions, such as an index
            // error from a bad offset or length, become IOException.
            throw e;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "MP3编码异常: " + e.getMessage());
            throw new IOException("MP3 encoding error", e);
        }
    }

    @Override
    protected void onFinish() throws IOException {
        try {
            // 刷新编码器缓冲区
            if (mp3Encoder != null) {
                // A separate 7200-byte buffer receives the encoder's final frames.
                byte[] flushBuffer = new byte[7200];
                int flushedBytes = mp3Encoder.flush(flushBuffer);

                if (flushedBytes > 0) {
                    writeToStream(flushBuffer, 0, flushedBytes);
                }

                // The stream is flushed before the length check below, so the logged size includes
                // the drained bytes.
                flushStream();
            }

            // 验证文件
            File file = new File(outputFilePath);
            // A missing or empty file is only logged; neither case throws.
            if (file.exists()) {
                long fileSize = file.length();
                TnLogUtil.debug(TAG, String.format("MP3编码完成，文件已保存: %s, 文件大小: %d bytes", outputFilePath, fileSize));

                if (fileSize == 0) {
                    TnLogUtil.eDebug(TAG, "警告：MP3文件大小为0！");
                }
            } else {
                TnLogUtil.eDebug(TAG, "错误：MP3文件不存在: " + outputFilePath);
            }

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "完成MP3编码时异常: " + e.getMessage());
            throw new IOException("Failed to finish MP3 encoding", e);
        } finally {
            // 清理资源
            if (mp3Encoder != null) {
                // This sits in the finally block, so it runs even if draining throws: the native
                // encoder is closed and both fields are cleared in every case.
                mp3Encoder.close();
            }
            mp3Encoder = null;
            mp3Buffer = null;
        }
    }
}
