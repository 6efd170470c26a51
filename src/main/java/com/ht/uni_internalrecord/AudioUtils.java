/*
 * Converts raw PCM audio files into WAV, AAC or MP3 files on a background thread and reports each
 * outcome on the main thread. A lazily created singleton owns a single-thread executor, so
 * conversions queue and run one at a time, and a main-looper Handler through which asynchronous
 * results are posted. processPcmFileAsync validates the input, derives the output path beside the
 * PCM file and dispatches by format. WAV goes through rawToWave, which writes a 44-byte
 * little-endian header and then copies the samples. AAC goes through an asynchronous MediaCodec
 * encoder feeding an MPEG-4 MediaMuxer, and MP3 is produced by FFmpeg from a temporary WAV.
 */
package com.ht.uni_internalrecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Audio processing utility class for converting between audio formats
 */
public class AudioUtils {
    private static final String TAG = "TestSave";
    /**
     * volatile is required for the double-checked locking in getInstance, so a thread that skips
     * the lock still sees a fully constructed instance.
     */
    private static volatile AudioUtils instance;
    /**
     * A single worker thread means two calls to processPcmFileAsync never overlap; the second
     * waits until the first conversion finishes.
     */
    private final Executor executor;
    private final Handler mainHandler;

    /**
     * Overwritten by every call to processPcmFileAsync, so the value from the most recent caller
     * wins for all queued conversions.
     */
    private int showLog = 0;

    /**
     * Private constructor for singleton implementation
     */
    private AudioUtils() {
        // The executor thread has no Looper, which is why results are posted through mainHandler
        // instead of being delivered on the worker thread.
        this.executor = Executors.newSingleThreadExecutor();
        // Ensure callbacks are posted on main thread for UI operations
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Get singleton instance of AudioUtils
     *
     * @return The AudioUtils instance
     */
    public static AudioUtils getInstance() {
        // The unlocked first check avoids synchronizing once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (AudioUtils.class) {
                if (instance == null) {
                    instance = new AudioUtils();
                }
            }
        }
        return instance;
    }

    /**
     * 开始将PCM文件转化为目标格式
     *
     * @param pcmPath        PCM文件路径
     * @param callback       异步回调
     * @param type           输出格式 wav/aac/mp3
     * @param sampleRate     采样率
     * @param channels       声道数
     * @param bitsPerSample  位深度
     * @param bitRate        比特率
     * @param levelLog       日志级别
     */
    public void processPcmFileAsync(String pcmPath, ConversionCallback callback, String type,
                                    int sampleRate, int channels, int bitsPerSample, int bitRate, int levelLog) {
        // This failure is reported synchronously on the caller's thread, unlike every later
        // failure, which is posted to the main thread.
        if (pcmPath == null || pcmPath.isEmpty()) {
            if (callback != null) {
                callback.onConversionFailed("PCM文件路径为空");
            }
            return;
        }

        // Written on the caller's thread before the task is queued, not when the task runs.
        this.showLog = levelLog;
        executor.execute(() -> {
            try {
                File pcmFile = new File(pcmPath);
                // Existence is checked when the task runs, so a file deleted while earlier
                // conversions were queued is reported here.
                if (!pcmFile.exists() || pcmFile.length() == 0) {
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("PCM文件不存在或为空"));
                    }
                    return;
                }

                // The limit is 1,610,612,736 bytes; a file of exactly that size passes. It keeps
                // the data size plus 36 within the signed 32-bit RIFF fields that writeWaveHeader
                // writes.
                if (pcmFile.length() > 1_610_612_736L) { // 1536 * 1024 * 1024
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("PCM文件过大，超过1536MB"));
                    }
                    return;
                }

                // Every ".pcm" occurrence is removed, not only the extension: "rec.pcmx.pcm"
                // becomes "recx". With type "AAC", "/x/rec.pcm" yields "/x/rec.aac" in the same
                // directory.
                String fileName = pcmFile.getName().replace(".pcm", "");
                // A null type throws here; the outer catch turns that into an onConversionFailed
                // call.
                String formatType = type.toLowerCase();
                File outputFile = new File(pcmFile.getParent(), fileName + "." + formatType);

                File parentDir = outputFile.getParentFile();
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }

                String path = outputFile.getAbsolutePath();
                TnLogUtil.debug(TAG, "开始转换PCM到" + formatType + "格式: " + path);

                boolean success = false;

                // Any other format, for example "ogg", leaves success false and ends in the
                // generic failure below.
                switch (formatType) {
                    case "wav":
                        rawToWave(pcmFile, outputFile, channels, sampleRate, bitsPerSample);
                        success = true;
                        break;
                    case "aac":
                        // The AAC-LC stream is written into an MPEG-4 container even though the
                        // file keeps the .aac extension; bitsPerSample is not passed, so this path
                        // assumes 16-bit input.
                        convertPcmToAac(pcmFile, outputFile, channels, sampleRate, bitRate,
                                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                        success = true;
                        break;
                    case "mp3":
                        // The temporary WAV sits beside the PCM file as "<name>_temp.wav";
                        // FFmpeg's "-y" overwrites an existing output file. The MP3 bit rate is
                        // fixed at 192k, independent of the bitRate argument.
                        File tempWavFile = new File(pcmFile.getParent(), fileName + "_temp.wav");
                        rawToWave(pcmFile, tempWavFile, channels, sampleRate, bitsPerSample);
                        // 使用FFmpeg将WAV转换为MP3
                        String[] mp3WavConversionCommand = {
                                "-y",
                                "-i", tempWavFile.getAbsolutePath(),
                                "-c:a", "libmp3lame",
                                "-b:a", "192k",
                                outputFile.getAbsolutePath()
                        };

                        // The joined string is only logged; FFmpeg receives the argument array, so
                        // paths with spaces are passed intact.
                        String ffmpegMp3Command = String.join(" ", mp3WavConversionCommand);
                        TnLogUtil.debug(TAG, "执行FFmpeg命令：" + ffmpegMp3Command);
                        // Blocks the executor thread until FFmpeg finishes; a return value of 0
                        // means success.
                        int result = FFmpeg.execute(mp3WavConversionCommand);
                        // The temporary WAV is deleted whether or not FFmpeg succeeded.
                        tempWavFile.delete();
                        if (result != 0) {
                            String errorMsg = "FFmpeg转换失败，错误码: " + result;
                            TnLogUtil.eDebug(TAG, errorMsg);
                            if (callback != null) {
                                mainHandler.post(() -> callback.onConversionFailed(errorMsg));
                            }
                            break;
                        }
                        success = true;
                        break;
                }

                // 验证文件是否生成成功
                if (!success || !outputFile.exists() || outputFile.length() == 0) {
                    TnLogUtil.eDebug(TAG, "转换失败，输出文件不存在或为空: " + path);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("文件转换失败"));
                    }
                    return;
                }

                TnLogUtil.debug(TAG, formatType.toUpperCase() + "文件已生成: " + path);
                if (callback != null) {
                    // The path is captured into a final local so the posted lambda can use it.
                    final String outputPath = outputFile.getAbsolutePath();
                    mainHandler.post(() -> callback.onConversionComplete(outputPath));
                }

            } catch (Exception e) {
                // Catches runtime exceptions as well as IOException; getMessage() may be null, and
                // that null is what reaches the callback.
                TnLogUtil.eDebug(TAG, "处理PCM文件出错" + e.getMessage());
                if (callback != null) {
                    final String errorMessage = e.getMessage();
                    mainHandler.post(() -> callback.onConversionFailed(errorMessage));
                }
            }
        });
    }

    /**
     * 将PCM数据转换为AAC格式
     * @param pcmFile        PCM文件路径
     * @param aacFile        AAC文件路径
     * @param numChannels    通道数
     * @param sampleRate     采样率
     * @param bitRate        比特率
     * @param aacProfile     AAC编码级别
     * @throws IOException IO异常
     */
    private void convertPcmToAac(File pcmFile, File aacFile, int numChannels,
                                 int sampleRate, int bitRate, int aacProfile) throws IOException {
        // Captured once and used both by the end-of-stream log inside the callback and by the
        // total-time log in finally.
        long startTime = System.currentTimeMillis();
        MediaCodec mediaCodec = null;
        MediaMuxer mediaMuxer = null;
        FileInputStream fis = null;

        try {
            // Repeats the caller's check because a failure must surface as an IOException here.
            if (!pcmFile.exists() || pcmFile.length() == 0) {
                throw new IOException("PCM文件不存在或为空");
            }

            // 确保输出目录存在
            File parentDir = aacFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }

            // 如果输出文件已存在，先删除
            if (aacFile.exists()) {
                // Removes output left by an earlier run before the muxer opens the path.
                aacFile.delete();
            }

            // 创建输出格式
            MediaFormat outputFormat = MediaFormat
                    .createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, numChannels);

            outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // Requests input buffers of at least 64 KiB; each input callback reads as much of the
            // file as fits in the buffer it receives.
            outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
            outputFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
            outputFormat.setInteger(MediaFormat.KEY_COMPLEXITY, 0);

            TnLogUtil.debug(TAG, "创建AAC编码器: 采样率=" + sampleRate +
                    " 声道=" + numChannels + " 比特率=" + bitRate);

            // 创建编码器
            mediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);

            // Encoder configuration with no surface and no crypto, since input arrives as raw
            // bytes.
            mediaCodec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // 创建必须是effectively final的变量
            final int[] audioTrackIndex = {-1};
            final long[] inputBytes = {0};
            // Counted down on output end-of-stream, on any exception in either buffer callback and
            // on codec error; the calling thread blocks on it below.
            final CountDownLatch encodeDone = new CountDownLatch(1);
            // The muxer is created now but started lazily on the first encoded buffer, because
            // addTrack needs the encoder's output format.
            mediaMuxer = new MediaMuxer(aacFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // 创建effectively final的变量用于回调
            fis = new FileInputStream(pcmFile);
            final FileInputStream finalFis = fis;
            final MediaMuxer trackMuxer = mediaMuxer; // 创建final引用用于回调
            // Registering a callback before start puts the codec in asynchronous mode. This thread
            // then blocks on the latch, so the callbacks must run on another thread.
            mediaCodec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                    if (inputBuffer == null) return;

                    try {
                        // When no bytes remain, an empty end-of-stream buffer is queued with a
                        // wall-clock timestamp rather than one derived from inputBytes.
                        if (finalFis == null || finalFis.available() <= 0) {
                            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            TnLogUtil.debug(TAG, "输入流处理完毕，发送编码结束标志");
                            return;
                        }

                        // 重置缓冲区
                        inputBuffer.clear();

                        // 读取数据到缓冲区
                        int bytesRead = finalFis.getChannel().read(inputBuffer);
                        if (bytesRead > 0) {
                            // The timestamp assumes 2 bytes per sample: at 44,100 Hz stereo, after
                            // 176,400 bytes it is 176,400 × 1,000,000 / (2 × 2 × 44,100) =
                            // 1,000,000 µs.
                            long ptsUs = inputBytes[0] * 1000000L / (2L * numChannels * sampleRate);
                            codec.queueInputBuffer(index, 0, bytesRead, ptsUs, 0);
                            // The counter is advanced after computing the timestamp, so each
                            // buffer is stamped with the time of its first sample.
                            inputBytes[0] += bytesRead;
                        } else {
                            // A read that returns 0 or -1 also ends the stream.
                            codec.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            TnLogUtil.debug(TAG, "输入流处理完毕，发送编码结束标志");
                        }
                    } catch (IOException e) {
                        // An I/O failure releases the waiting thread without queuing
                        // end-of-stream; the incomplete output is then caught by the caller's
                        // length check.
                        encodeDone.countDown();
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo bufferInfo) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer == null) return;

                    try {
                        // 跳过编解码器配置数据
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }

                        // 确保格式已设置
                        if (audioTrackIndex[0] == -1) {
                            // 使用输出格式设置目标轨道
                            MediaFormat format = codec.getOutputFormat();
                            TnLogUtil.debug(TAG, "输出格式已设置: " + format);

                            // 加入轨道并启动混合器
                            synchronized (trackMuxer) {
                                audioTrackIndex[0] = trackMuxer.addTrack(format);
                                trackMuxer.start();
                                TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex[0]);
                            }
                        }

                        // 处理流结束信号
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            TnLogUtil.debug(TAG, "输出流处理完毕，编码完成");
                        } else if (bufferInfo.size > 0) {
                            synchronized (trackMuxer) {
                                trackMuxer.writeSampleData(audioTrackIndex[0], outputBuffer, bufferInfo);
                            }
                        }

                        // 释放输出缓冲区
                        codec.releaseOutputBuffer(index, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            long endTime = System.currentTimeMillis();
                            TnLogUtil.debug(TAG, "编码完成，总耗时: " + (endTime - startTime) + "ms");
                            encodeDone.countDown();
                        }
                    } catch (Exception e) {
                        // Any failure, including a muxer that refuses to start, ends the wait.
                        encodeDone.countDown();
                    }
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    TnLogUtil.debug(TAG, "输出格式变更: " + format);
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    // A codec error ends the wait; the partly written output is left to the
                    // caller's checks.
                    encodeDone.countDown();
                }
            });

            // Starting the codec triggers the first onInputBufferAvailable calls.
            mediaCodec.start();
            try {
                // 等待输入流读取完毕
                do {
                    // Polls every 100 ms until the input stream is drained, then waits on the
                    // latch with no timeout for the encoder to emit end-of-stream.
                    Thread.sleep(100);
                } while (finalFis.available() > 0);

                // 确保完成编码
                encodeDone.await();
            } catch (InterruptedException | IOException e) {
                // 忽略
            }

            // Also reached after an interrupt or stream error, because those only end the wait and
            // fall through.
            TnLogUtil.debug(TAG, "异步编码模式处理完成");
        } finally {

            // Cleanup order is input stream, then codec stop and release, then muxer release, so
            // no codec callback is writing into the muxer when it is released.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // 忽略
                }
            }

            if (mediaCodec != null) {
                try {
                    mediaCodec.stop();
                    mediaCodec.release();
                } catch (Exception e) {
                    // 忽略
                }
            }

            if (mediaMuxer != null) {
                try {
                    mediaMuxer.release();
                } catch (Exception e) {
                    // 避免崩溃, 忽略
                }
            }

            long endTime = System.currentTimeMillis();
            TnLogUtil.debug(TAG, "AAC转换总耗时: " + (endTime - startTime) + "ms");
        }
    }

    /**
     * 同步编码方法
     */
    private void performSyncEncoding(MediaCodec mediaCodec, File pcmFile, File aacFile,
                                     int numChannels, int sampleRate, long startTime) throws IOException {
        // Drives an already configured but not yet started codec in a polling loop: it starts the
        // codec, alternates between feeding one input buffer and draining the available output,
        // and stops and releases only the muxer it creates.
        MediaMuxer mediaMuxer = null;
        MediaCodec.BufferInfo bufferInfo = null;
        ByteBuffer[] codecInputBuffers = null;
        ByteBuffer[] codecOutputBuffers = null;
        int audioTrackIndex = -1;
        FileInputStream fis = null;

        try {
            // 创建混合器用于写入MP4容器
            mediaMuxer = new MediaMuxer(aacFile.getAbsolutePath(),
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // 获取缓冲区
            codecInputBuffers = mediaCodec.getInputBuffers();
            codecOutputBuffers = mediaCodec.getOutputBuffers();
            bufferInfo = new MediaCodec.BufferInfo();

            // 打开PCM文件
            fis = new FileInputStream(pcmFile);

            // 同步方式处理
            boolean endOfStream = false;
            // PCM is read in chunks of up to 256 KiB into a direct buffer and then copied into the
            // codec's input buffer.
            int BUFFER_SIZE = 256 * 1024;
            ByteBuffer readBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE);

            // 计算通道数和帧率
            float bytesPerSample = 2.0f; // 16位PCM = 2字节/采样点
            // Despite its name, this holds bytes per second of 16-bit audio, for example 2 ×
            // 44,100 × 2 = 176,400 for stereo.
            float bytesPerFrame = numChannels * sampleRate * bytesPerSample;

            // 开始编码
            mediaCodec.start();
            TnLogUtil.debug(TAG, "开始同步AAC编码处理");

            long presentationTimeUs = 0;

            while (!endOfStream) {
                // 填充输入
                int inputBufferIndex = mediaCodec.dequeueInputBuffer(100000);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                    inputBuffer.clear();

                    // 读取PCM数据
                    readBuffer.clear();
                    int currentBytesRead = fis.getChannel().read(readBuffer);

                    // Only -1 marks end of file; the end-of-stream buffer carries the timestamp
                    // that follows the last chunk.
                    if (currentBytesRead < 0) {
                        // 文件结束
                        TnLogUtil.debug(TAG, "PCM数据读取完毕，标记流结束");
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, 0,
                                presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        endOfStream = true;
                    } else {
                        // 将数据复制到输入缓冲区
                        readBuffer.flip();
                        inputBuffer.put(readBuffer);

                        // 提交数据
                        mediaCodec.queueInputBuffer(inputBufferIndex, 0,
                                currentBytesRead, presentationTimeUs, 0);

                        // 根据读取的字节数计算时间戳
                        long durationUs = (long) (currentBytesRead / bytesPerFrame * 1000000.0f);
                        presentationTimeUs += durationUs;
                    }
                }

                // 获取编码数据
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                MediaFormat newFormat = null;

                // 取出当前所有可用的输出数据
                while (outputBufferIndex >= 0 || outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // 获取输出格式并设置到轨道
                        newFormat = mediaCodec.getOutputFormat();
                        TnLogUtil.debug(TAG, "编码器输出格式已变更: " + newFormat);

                        // 加入轨道并启动混合器
                        audioTrackIndex = mediaMuxer.addTrack(newFormat);
                        mediaMuxer.start();
                        TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex);
                    } else {
                        ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        } else if (bufferInfo.size > 0) {
                            // Starts the muxer from a format seen earlier in this same drain pass
                            // if the track was not yet added.
                            if (audioTrackIndex == -1 && newFormat != null) {
                                audioTrackIndex = mediaMuxer.addTrack(newFormat);
                                mediaMuxer.start();
                                TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex);
                            }

                            if (audioTrackIndex != -1) {
                                // 设置缓冲区参数
                                outputBuffer.position(bufferInfo.offset);
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
                                // 写入复用器
                                try {
                                    // A failed write is logged and skipped so the remaining
                                    // samples are still written.
                                    mediaMuxer.writeSampleData(audioTrackIndex, outputBuffer, bufferInfo);
                                } catch (Exception e) {
                                    TnLogUtil.eDebug(TAG, "写入采样数据出错: " + e.getMessage());
                                }
                            }

                            // 释放输出缓冲区
                            mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        }
                    }

                    // 检查是否到达输出流末尾
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        TnLogUtil.debug(TAG, "检测到编码结束标志");
                        break;
                    }

                    outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000);
                }
            }

            long endTime = System.currentTimeMillis();
            TnLogUtil.debug(TAG, "同步编码完成，耗时: " + (endTime - startTime) + "ms");
        } finally {
            // 确保文件流关闭
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // 忽略
                }
            }

            // stop throws IllegalStateException when the muxer was never started; that is
            // swallowed, and release is skipped in that case.
            if (mediaMuxer != null) {
                try {
                    mediaMuxer.stop();
                    mediaMuxer.release();
                } catch (IllegalStateException e) {
                    // 避免崩溃, 忽略
                }
            }
        }
    }

    /**
     * PCM文件转为wav文件
     *
     * @param rawFile       原始pcm文件
     * @param WaveFile      要生成的wav文件
     * @param channels      声道数量
     * @param sampleRate    采样率
     * @param sampleBit     帧位深
     * @throws IOException 异常
     */
    public static void rawToWave(File rawFile, File WaveFile, int channels, int sampleRate, int sampleBit) throws IOException {
        // Static and independent of the singleton, so it can run on any thread.
        if (!rawFile.exists() || rawFile.length() == 0) {
            throw new IOException("原始PCM文件不存在或为空");
        }

        // 确保输出目录存在
        File parentDir = WaveFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 16-bit input is labelled integer PCM (1); any other depth, for example 32, is labelled
        // IEEE float (3).
        int fmtAudioFormat = sampleBit == 16 ? 1 : 3;  // 16位为PCM格式，否则按浮点格式
        // Integer division: 16 gives 2 bytes and 32 gives 4.
        int bytesPerSample = sampleBit / 8; // 每个采样点的字节数

        // For stereo 44,100 Hz 16-bit this gives a byteRate of 176,400 and a blockAlign of 4.
        int byteRate = channels * sampleRate * bytesPerSample; //文件写入速率
        int blockAlign = channels * bytesPerSample; //数据块对齐单位, 一个音频帧所需的字节数

        // Samples are copied in 16 KiB chunks.
        byte[] data = new byte[16384];

        // 计算文件大小
        long waveSubChunkSize = rawFile.length();
        // writeWaveHeader stores chunkSize - 8 as the RIFF size, so a 1,000-byte PCM file gets a
        // RIFF size of 1,036 and a data size of 1,000. The header is exactly 44 bytes, written
        // before the samples.
        long waveChunkSize = waveSubChunkSize + 44; // 44字节头部 + 数据

        // 使用try-with-resources自动关闭资源
        try (FileInputStream fis = new FileInputStream(rawFile);
             FileOutputStream fos = new FileOutputStream(WaveFile);
             DataInputStream dis = new DataInputStream(fis);
             DataOutputStream dos = new DataOutputStream(fos)) {

            // 写入wav头部
            writeWaveHeader(dos, waveChunkSize, waveSubChunkSize, channels, sampleRate,
                    byteRate, blockAlign, sampleBit, fmtAudioFormat);

            // 写入文件数据
            int readLen;
            // The bytes are copied unchanged; no sample conversion or reordering takes place.
            while ((readLen = dis.read(data)) != -1) {
                dos.write(data, 0, readLen);
            }
        }
    }

    /**
     * 写入WAV文件头
     */
    private static void writeWaveHeader(DataOutputStream dos, long chunkSize, long subChunkSize,
                                        int channels, int sampleRate, int byteRate, int blockAlign,
                                        int sampleBit, int audioFormat) throws IOException {

        // RIFF标记
        dos.writeBytes("RIFF");

        // 文件总大小减去RIFF头的8字节
        dos.write(intToByteArray((int) (chunkSize - 8)), 0, 4);

        // WAVE标记
        dos.writeBytes("WAVE");

        // 格式区块标记
        dos.writeBytes("fmt ");

        // FMT区域大小 (PCM格式为16字节)
        dos.write(intToByteArray(0x10), 0, 4);

        // 音频格式
        dos.write(shortToByteArray((short) audioFormat), 0, 2);

        // 声道数量
        dos.write(shortToByteArray((short) channels), 0, 2);

        // 采样率
        dos.write(intToByteArray(sampleRate), 0, 4);

        // 音频数据传送速率
        dos.write(intToByteArray(byteRate), 0, 4);

        // 数据块对齐单位
        dos.write(shortToByteArray((short) blockAlign), 0, 2);

        // 采样精度
        dos.write(shortToByteArray((short) sampleBit), 0, 2);

        // 数据区域标记
        dos.writeBytes("data");

        // 数据大小
        dos.write(intToByteArray((int) subChunkSize), 0, 4);
    }

    /**
     * 将int转换为字节数组
     */
    private static byte[] intToByteArray(int i) {
        // Little-endian, as WAV requires: 44,100 (0xAC44) becomes {0x44, 0xAC, 0x00, 0x00}.
        byte[] targets = new byte[4];
        targets[0] = (byte) (i & 0xFF);
        targets[1] = (byte) ((i >> 8) & 0xFF);
        targets[2] = (byte) ((i >> 16) & 0xFF);
        targets[3] = (byte) ((i >> 24) & 0xFF);
        return targets;
    }

    /**
     * 将short转换为字节数组
     */
    private static byte[] shortToByteArray(short s) {
        byte[] targets = new byte[2];
        // The mask keeps the low byte; the sign-extended shift of a negative short is masked the
        // same way, so 2 becomes {0x02, 0x00}.
        targets[0] = (byte) (s & 0xFF);
        targets[1] = (byte) ((s >> 8) & 0xFF);
        return targets;
    }

    /**
     * Callback interface for audio conversion results
     */
    public interface ConversionCallback {
        /**
         * Called when conversion completes successfully
         *
         * @param outputPath Path to the converted file
         */
        void onConversionComplete(String outputPath);

        /**
         * Called when conversion fails
         *
         * @param errorMessage Error message describing the failure
         */
        void onConversionFailed(String errorMessage);
    }

    /**
     * True only for exactly 1; 0, 2 or any other level returns false. The argument is checked
     * instead of the showLog field.
     */
    public static boolean isShowLog(int showLog) {
        return 1 == showLog;
    }
}
