/*
 * Encodes a stream of 16-bit little-endian PCM chunks into an MP3 file through an AndroidLame
 * instance. init must run first: it creates the parent directory, builds the encoder and opens a
 * buffered file stream. encode turns each chunk into samples, runs LAME and appends whatever bytes
 * come back, and close drains LAME's held-back output, closes the file and logs totals. The
 * isInitialized and isClosed flags gate these calls, and the stateful methods are synchronized so
 * they share the encoder, stream and counters under one lock.
 */
package com.bradarex.tingnaoai.uni_tincard;

import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

/**
 * MP3流式编码器
 */
public class Mp3StreamEncoder {
    private static final String TAG = "TinCard Mp3StreamEncoder";

    // LAME编码器
    private AndroidLame androidLame;

    // 输出流
    private BufferedOutputStream mp3OutputStream;
    private String mp3OutputFilePath;

    // 状态标志
    private boolean isInitialized = false;
    /**
     * Set by close; encode refuses data while it is true, and init clears it so the same object
     * can write a new file.
     */
    private boolean isClosed = false;

    // 配置参数
    private final int sampleRate;
    private final int channels;
    private final int bitRate;
    private final int quality;  // 编码质量

    // 统计信息
    private long totalPcmBytes = 0;
    /**
     * Running byte counts, reset by init and used by close for the size ratio it logs.
     */
    private long totalMp3Bytes = 0;

    /**
     * 构造函数
     * @param sampleRate 采样率
     * @param channels 声道数（1=单声道，2=立体声）
     * @param bitRate 比特率
     * @param quality 编码质量
     */
    public Mp3StreamEncoder(int sampleRate, int channels, int bitRate, int quality) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitRate = bitRate;
        this.quality = quality;
    }

    /**
     * 初始化编码器
     * @param mp3OutputPath 直接输出的MP3文件路径
     * @return 是否成功
     */
    public synchronized boolean init(String mp3OutputPath) {
        // A second init while active keeps the current file and encoder and still reports success.
        if (isInitialized) {
            TnLogUtil.wDebug(TAG, "编码器已经初始化，无需重复初始化");
            return true;
        }

        try {
            // 1. 保存输出文件路径
            mp3OutputFilePath = mp3OutputPath;

            // 2. 确保输出目录存在
            File mp3OutputFile = new File(mp3OutputFilePath);
            File parentDir = mp3OutputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    TnLogUtil.eDebug(TAG, "创建输出目录失败: " + parentDir.getAbsolutePath());
                    return false;
                }
            }

            // 3. 创建LAME编码器
            // 固定配置：输入/输出采样率16kHz，单声道，输出比特率32kbps
            androidLame = new LameBuilder()
                    .setInSampleRate(16000)
                    .setOutChannels(1)
                    .setOutBitrate(32)
                    .setOutSampleRate(16000)
                    .build();

            // The LAME instance above is configured with fixed values; the constructor's
            // sampleRate, bitRate and quality appear only in log lines, while channels picks the
            // mono or stereo path in encode.
            TnLogUtil.iDebug(TAG, String.format("LAME编码器配置 - 输入采样率:%d, 声道:%d, 模式:%s, 比特率:%d",
                    sampleRate, channels, channels == 1 ? "MONO" : "STEREO", bitRate));

            // 4. 打开输出流
            mp3OutputStream = new BufferedOutputStream(new FileOutputStream(mp3OutputFile, false), 8192);

            // 5. 设置初始化标志
            isInitialized = true;
            // The FileOutputStream above was opened with append=false, so an existing file at the
            // path is overwritten rather than extended.
            isClosed = false;
            totalPcmBytes = 0;
            totalMp3Bytes = 0;

            TnLogUtil.iDebug(TAG, String.format("MP3流式编码器初始化成功 - 采样率:%d, 声道:%d, 比特率:%d, 质量:%d",
                    sampleRate, channels, bitRate, quality));
            TnLogUtil.iDebug(TAG, String.format("输出MP3文件:%s", mp3OutputPath));

            return true;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "初始化MP3编码器失败: " + e.getMessage());
            isInitialized = false;
            return false;
        }
    }

    /**
     * 编码PCM数据为MP3（流式调用）
     * @param pcmData PCM字节数据（16位有符号整数，小端序）
     * @return 是否成功
     */
    public synchronized boolean encode(byte[] pcmData) {
        if (!isInitialized || isClosed) {
            TnLogUtil.eDebug(TAG, "编码器未初始化或已关闭，无法处理数据");
            return false;
        }

        // Null or empty input counts as success and leaves both counters unchanged.
        if (pcmData == null || pcmData.length == 0) {
            TnLogUtil.wDebug(TAG, "PCM数据为空，跳过处理");
            return true;
        }

        try {
            // 1. 将byte[]转换为short[]
            int sampleCount = pcmData.length / 2;
            short[] pcmShortData = new short[sampleCount];

            // Each sample joins a masked low byte with the sign-carrying high byte: bytes
            // 0x34,0x12 give 0x1234 and 0xFF,0xFF give -1. An odd trailing byte is ignored because
            // sampleCount rounds down, though totalPcmBytes still counts it.
            for (int i = 0; i < sampleCount; i++) {
                // 小端序：低字节在前
                pcmShortData[i] = (short) ((pcmData[i * 2] & 0xFF) | (pcmData[i * 2 + 1] << 8));
            }

            // 2. 分配MP3缓冲区
            int mp3BufferSize = sampleCount * 2 + 7200;
            // The output buffer grows with the input, e.g. 320 samples give 320*2+7200 = 7840
            // bytes.
            byte[] mp3Buffer = new byte[mp3BufferSize];

            // 3. 使用androidlame编码
            int mp3Size;
            // For mono the same array is passed as both left and right, with sampleCount frames.
            if (channels == 1) {
                // 单声道编码
                mp3Size = androidLame.encode(pcmShortData, pcmShortData, sampleCount, mp3Buffer);
            } else {
                // 立体声编码（交错模式）
                short[] left = new short[sampleCount / 2];
                short[] right = new short[sampleCount / 2];
                // Stereo input is read as interleaved L,R pairs, so 320 samples become 160 frames
                // per channel.
                for (int i = 0; i < sampleCount / 2; i++) {
                    left[i] = pcmShortData[i * 2];
                    right[i] = pcmShortData[i * 2 + 1];
                }
                mp3Size = androidLame.encode(left, right, sampleCount / 2, mp3Buffer);
            }

            // 4. 检查编码结果
            if (mp3Size < 0) {
                // A negative result is a LAME error code; the chunk is dropped and nothing is
                // written or counted.
                String errorMsg = getEncodeErrorMessage(mp3Size);
                TnLogUtil.eDebug(TAG, String.format("LAME编码失败 - 错误码:%d, 说明:%s", mp3Size, errorMsg));
                return false;
            }

            // 5. 写入MP3数据
            if (mp3Size > 0) {
                // A size of zero is normal while LAME is still buffering input; only the produced
                // bytes are copied out and written.
                byte[] mp3Data = new byte[mp3Size];
                System.arraycopy(mp3Buffer, 0, mp3Data, 0, mp3Size);
                mp3OutputStream.write(mp3Data);
                totalMp3Bytes += mp3Size;
            }

            // 6. 更新统计
            totalPcmBytes += pcmData.length;

            return true;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "编码PCM数据失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 关闭编码器并完成MP3编码
     * @return 是否成功
     */
    public synchronized boolean close() {
        if (isClosed) {
            TnLogUtil.wDebug(TAG, "编码器已经关闭");
            return true;
        }

        try {
            // If init never succeeded there is nothing to drain, so the object is only marked
            // closed.
            if (!isInitialized || androidLame == null || mp3OutputStream == null) {
                isClosed = true;
                isInitialized = false;
                return true;
            }

            // 刷新编码器缓冲区
            byte[] mp3Buffer = new byte[7200];
            // flush returns the tail LAME held back across encode calls; without writing it the
            // end of the audio would be missing.
            int mp3Size = androidLame.flush(mp3Buffer);

            TnLogUtil.iDebug(TAG, String.format("刷新编码器 - 输出:%d字节", mp3Size));

            if (mp3Size > 0) {
                mp3OutputStream.write(mp3Buffer, 0, mp3Size);
                totalMp3Bytes += mp3Size;
            }

            // 关闭流
            mp3OutputStream.flush();
            mp3OutputStream.close();

            // 记录统计
            double compressionRatio = (totalMp3Bytes * 100.0) / totalPcmBytes;
            // With no PCM encoded, the ratio above is a floating-point division by zero and logs
            // NaN instead of throwing. Example: 64000 PCM bytes turned into 8000 MP3 bytes logs
            // 12.5%.
            TnLogUtil.iDebug(TAG, String.format("MP3编码完成 - PCM:%d字节, MP3:%d字节, 压缩率:%.1f%%",
                    totalPcmBytes, totalMp3Bytes, compressionRatio));
            TnLogUtil.iDebug(TAG, String.format("MP3文件已保存: %s", mp3OutputFilePath));

            isClosed = true;
            isInitialized = false;
            return true;

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "关闭编码器失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取输出文件路径
     */
    public String getOutputFilePath() {
        return mp3OutputFilePath;
    }

    /**
     * 获取已编码的PCM字节数
     */
    public long getTotalPcmBytes() {
        return totalPcmBytes;
    }

    /**
     * 获取已生成的MP3字节数
     */
    public long getTotalMp3Bytes() {
        return totalMp3Bytes;
    }

    /**
     * 是否已初始化
     */
    public boolean isInitialized() {
        // True only between a successful init and the matching close.
        return isInitialized && !isClosed;
    }

    /**
     * 获取编码错误消息
     */
    private String getEncodeErrorMessage(int errorCode) {
        switch (errorCode) {
            case -1:
                return "缓冲区容量不足（mp3buf_size太小）";
            case -2:
                return "内存分配错误";
            case -3:
                return "初始化参数错误（检查采样率、声道数、比特率配置）";
            case -4:
                return "心理声学模型错误";
            default:
                return "未知错误（错误码:" + errorCode + "）";
        }
    }
}
