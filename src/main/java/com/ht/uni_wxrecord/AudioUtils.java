/*
 * Converts a raw PCM file into a WAV or AAC (MP4 container) file placed in the same directory,
 * delivering the outcome through a callback. A single shared instance queues each request onto one
 * background thread, where the request is validated, the output path is derived and work is
 * dispatched by format. WAV output is built by writing a 44-byte little-endian WAVE header
 * followed by the raw samples. AAC output runs MediaCodec in callback mode feeding a MediaMuxer,
 * while the worker thread polls a latch until the end-of-stream buffer or an error arrives.
 * Results are posted back to the main thread through a Handler.
 */
package com.ht.uni_wxrecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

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
 * 音频工具类
 * └── 工具类（统一入口）
 *     ├── processPcmFileAsync() // 处理PCM文件
 *     └── rawToWave()           // PCM转WAVE
 */

public class AudioUtils {
    /**
     * Tag shared by every log line written from this class.
     */
    private static final String TAG = "TestSave";
    
    // 异步处理的执行器
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * The single-thread executor declared above runs conversions one at a time in submission
     * order; this handler posts each asynchronous callback onto the main looper, so listeners run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    
    // 音频转换回调接口
    public interface ConversionCallback {
        /**
         * Receives the absolute path of the generated file, and is only called when that file
         * exists and is non-empty.
         */
        void onConversionComplete(String outputPath);
        /**
         * Receives either a short Chinese message or an exception's getMessage(), which can be
         * null when the exception carries no message.
         */
        void onConversionFailed(String error);
    }
    
    // 单例模式
    private static volatile AudioUtils instance;
    private AudioUtils() {}
    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance, and the second check inside the lock stops two racing threads from each
     * creating one.
     */
    public static AudioUtils getInstance() {
        if (instance == null) {
            synchronized (AudioUtils.class) {
                if (instance == null) {
                    instance = new AudioUtils();
                }
            }
        }
        return instance;
    }
    
    // 日志显示级别，由processPcmFileAsync设置
    private int showLog = 0; 

    /**
     * 异步处理PCM文件
     * @param pcmFilePath PCM文件路径
     * @param callback 转换回调
     * @param format 目标格式（wav、aac、mp3）
     * @param sampleRate 采样率
     * @param channels 声道数（1：单声道，2，双声道）
     * @param bitDepth 位深度
     * @param bitrate AAC编码比特率（格式选aac时才需要）
     * @param showLog 日志显示级别
     */
    public void processPcmFileAsync(String pcmFilePath, ConversionCallback callback, String format, int sampleRate, int channels, int bitDepth, int bitrate, int showLog) {
        // This check runs on the caller's thread and calls onConversionFailed directly, not
        // through mainHandler, so this failure reaches the listener on whatever thread made the
        // call.
        if (pcmFilePath == null || pcmFilePath.isEmpty()) {
            if (callback != null) {
                callback.onConversionFailed("PCM文件路径为空");
            }
            return;
        }
        
        // Written on the caller's thread before the task is queued, so the shared singleton keeps
        // only the level from the most recent call.
        this.showLog = showLog;
        
        // Everything below runs on the executor thread; a second call queued meanwhile waits until
        // this one finishes.
        executor.execute(() -> {
            try {
                File pcmFile = new File(pcmFilePath);
                // Re-checked on the worker, because the file is inspected only once the queued
                // task actually starts.
                if (!pcmFile.exists() || pcmFile.length() == 0) {
                    TnLogUtil.wDebug(TAG, "PCM文件不存在或为空: " + pcmFilePath);
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("PCM文件不存在或为空"));
                    }
                    return;
                }
                
                // 检查文件大小限制，防止OOM
                long MAX_FILE_SIZE = 1536L * 1024 * 1024; // 1.5GB
                // 1536 MiB is 1,610,612,736 bytes, so dataSize and dataSize + 36 still fit in an
                // int when rawToWave casts them for the header.
                if (pcmFile.length() > MAX_FILE_SIZE) {
                    TnLogUtil.wDebug(TAG, "PCM文件过大，可能导致OOM: " + pcmFilePath + ", 大小: " + pcmFile.length() + " bytes");
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("PCM文件过大，超过1536MB"));
                    }
                    return;
                }
                 
                // 生成输出文件路径 - 与原PCM文件同目录
                // 获取PCM文件的文件名（不含扩展名）
                String pcmFileName = pcmFile.getName().replace(".pcm", "");
                // 生成输出文件完整路径
                String outputFormat = format.toLowerCase(); // 得到小写的格式
                // String.replace removes every ".pcm" in the name, not only a suffix: "rec.pcm"
                // with format "WAV" gives "rec.wav", while "rec.raw" gives "rec.raw.wav".
                File outputFile = new File(pcmFile.getParent(), pcmFileName + "." + outputFormat);
                
                // 确保父目录存在
                File parentDir = outputFile.getParentFile();
                // The output sits in the PCM file's own directory, so this normally finds the
                // directory already present; the result of mkdirs is not checked.
                if (parentDir != null && !parentDir.exists()) {
                    parentDir.mkdirs();
                }
                String outputFilePath = outputFile.getAbsolutePath();
                
                TnLogUtil.debug(TAG, "开始转换PCM到" + outputFormat + "格式: " + outputFilePath);
                
                // Stays false for any format other than wav or aac, which routes unknown formats
                // to the failure callback below.
                boolean isSuccess = false;
                if (outputFormat.equals("wav")) {
                    // 转换为WAVE格式
                    rawToWave(pcmFile, outputFile, channels, sampleRate, bitDepth);
                    // Reached only if rawToWave returned normally; any IOException it throws skips
                    // to the catch block instead.
                    isSuccess = true;
                } else if (outputFormat.equals("mp3")) {
                    // 先生成临时WAV文件，仅记录FFmpeg命令，不实际执行MP3编码（isSuccess保持false）
                    File tempWavFile = new File(pcmFile.getParent(), pcmFileName + "_temp.wav");
                    rawToWave(pcmFile, tempWavFile, channels, sampleRate, bitDepth);
                    
                    // 清理临时WAV文件
                    if (tempWavFile.exists()) {
                        tempWavFile.delete();
                    }

                    TnLogUtil.debug(TAG, "执行FFmpeg命令：" + String.join(" ", 
                        "-y",
                        "-i", tempWavFile.getAbsolutePath(),
                        "-c:a", "libmp3lame",  // 使用 MP3 编码器
                        "-b:a", "192k",        // 设置比特率
                        outputFile.getAbsolutePath()
                    ));
                } else if (outputFormat.equals("aac")) {
                    // 使用Android原生AAC编码器将PCM转换为AAC格式（按传入声道数）
                    convertPcmToAac(pcmFile, outputFile, channels, sampleRate, bitrate, 2);
                    // The sample rate, channel count and bitrate are forwarded, but bitDepth is
                    // not; the encoder path assumes 16-bit samples.
                    isSuccess = true;
                }

                // Success needs all three conditions, so a branch that set isSuccess yet left an
                // empty file still reports failure.
                if (isSuccess && outputFile.exists() && outputFile.length() != 0) {
                    TnLogUtil.debug(TAG, outputFormat.toUpperCase() + "文件已生成: " + outputFilePath);
                    if (callback != null) {
                        String callbackPath = outputFile.getAbsolutePath();
                        // The path is captured into a local variable so the posted lambda carries
                        // a fixed string.
                        mainHandler.post(() -> callback.onConversionComplete(callbackPath));
                    }
                } else { // 失败
                    if (callback != null) {
                        mainHandler.post(() -> callback.onConversionFailed("文件转换失败"));
                    }
                }
            } catch (Exception e) {
                if (callback != null) {
                    // Any exception, including a NullPointerException from a null format, ends up
                    // here and is reported on the main thread.
                    String errorMessage = e.getMessage();
                    mainHandler.post(() -> callback.onConversionFailed(errorMessage));
                }
            }
        });
    }
    
    /**
     * 将PCM文件转换为AAC格式（通用编码方法）
     * @param pcmFile PCM文件
     * @param outputFile 输出AAC文件
     * @param channels 声道数（1：单声道，2：双声道）
     * @param sampleRate 采样率（如44100, 48000）
     * @param bitRate 比特率（如192000, 320000）
     * @param aacProfile AAC编码配置（AACObjectLC, AACObjectHE等）
     */
    private void convertPcmToAac(File pcmFile, File outputFile, int channels, int sampleRate, int bitRate, int aacProfile) throws IOException {
        // Shared by the completion log inside the output callback and the total-time log in the
        // finally block.
        long startTime = System.currentTimeMillis();
        FileInputStream fis = null;
        MediaMuxer muxer = null;
        MediaCodec codec = null;
        
        try {
            // 检查文件有效性
            if (!pcmFile.exists() || pcmFile.length() == 0) {
                // Thrown inside the try so that the finally block still runs, although every
                // resource is null at this point.
                throw new IOException("PCM文件不存在或为空");
            }
            
            // 确保输出目录存在
            File parentDir = outputFile.getParentFile();
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            // 确保输出文件不存在
            if (outputFile.exists()) {
                // Removes any previous output so the muxer starts from an empty file.
                outputFile.delete();
            }
            
            // 配置AAC编码参数
            MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channels
            );
            
            // 设置编码参数
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, aacProfile);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            // Caps the size of the codec's input buffers, which bounds how many bytes each
            // onInputBufferAvailable read can copy.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 1024);  // 64KB输入缓冲区
            format.setInteger(MediaFormat.KEY_PRIORITY, 0); // 0表示更高优先级
            format.setInteger(MediaFormat.KEY_COMPLEXITY, 0); // 最低复杂度，提升速度
            
            TnLogUtil.debug(TAG, "创建AAC编码器: 采样率=" + sampleRate + " 声道=" + channels + " 比特率=" + bitRate);
            
            // 创建AAC编码器
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            // Configured for encoding with no surface and no crypto; the input is plain PCM bytes
            // passed through ByteBuffers.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            
            // 创建MediaMuxer，但不立即启动
            final int[] audioTrackIndex = {-1};
            // Only created here: a track cannot be added until the encoder reports its real output
            // format, so addTrack and start wait for the first output buffer.
            muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            
            // 打开PCM文件流，供编码回调读取
            fis = new FileInputStream(pcmFile);
            final FileInputStream finalFis = fis;
            final MediaMuxer finalMuxer = muxer;
            // Example: 44100 Hz stereo gives 44100 × 2 × 2 = 176,400 bytes per second, used to
            // turn byte counts into timestamps.
            final long bytesPerSecond = (long) sampleRate * channels * 2; // 16位PCM，每样本2字节
            // One-element arrays let the anonymous callback update values captured from this
            // method.
            final long[] submittedBytes = {0};
            // Counted down exactly when the end-of-stream output is handled or any failure occurs;
            // the worker thread polls it below.
            final CountDownLatch encodeDone = new CountDownLatch(1);
            final MediaCodec.CodecException[] codecError = {null};
            
            // 使用异步编码方式
            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    // Returns null for an invalid index, in which case the buffer is not queued
                    // back.
                    ByteBuffer inputBuffer = codec.getInputBuffer(index);
                    if (inputBuffer == null) return;
                    
                    try {
                        // 读取PCM数据
                        if (finalFis != null && finalFis.available() > 0) {
                            inputBuffer.clear();
                            // Reads straight into the codec's buffer, filling at most its
                            // remaining capacity, and advances the shared file position for the
                            // next callback.
                            int read = finalFis.getChannel().read(inputBuffer);  // 直接从文件通道读取，避免中间缓冲区
                            
                            if (read > 0) {
                                // 提交数据到编码器
                                codec.queueInputBuffer(index, 0, read, submittedBytes[0] * 1000000L / bytesPerSecond, 0);
                                submittedBytes[0] += read;
                            } else {
                                // 结束标志
                                codec.queueInputBuffer(index, 0, 0, submittedBytes[0] * 1000000L / bytesPerSecond,
                                                     MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                TnLogUtil.debug(TAG, "输入流处理完毕，发送编码结束标志");
                            }
                        } else {
                            // 流结束
                            codec.queueInputBuffer(index, 0, 0, submittedBytes[0] * 1000000L / bytesPerSecond,
                                                 MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            TnLogUtil.debug(TAG, "输入流处理完毕，发送编码结束标志");
                        }
                    } catch (IOException e) {
                        // A read failure only releases the latch, so the wait ends without
                        // codecError being set.
                        encodeDone.countDown();
                    }
                }
                
                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(index);
                    if (outputBuffer == null) return;
                    
                    try {
                        // 跳过配置信息
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec-specific setup data is not written as a sample; the buffer is
                            // still handed back to the codec.
                            codec.releaseOutputBuffer(index, false);
                            return;
                        }
                        
                        // 如果这是第一个输出缓冲区，在启动前配置输出格式
                        if (audioTrackIndex[0] == -1) {
                            // Runs on the first non-config output, adding the single audio track
                            // and starting the muxer so that later writeSampleData calls have a
                            // valid track.
                            MediaFormat newFormat = codec.getOutputFormat();
                            TnLogUtil.debug(TAG, "输出格式已设置: " + newFormat);
                            
                            // Locking on the muxer keeps addTrack, start and writeSampleData from
                            // overlapping with one another.
                            synchronized (finalMuxer) {
                                audioTrackIndex[0] = finalMuxer.addTrack(newFormat);
                                finalMuxer.start();
                                TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex[0]);
                            }
                        }
                        
                        // 检查是否是结束标志
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            TnLogUtil.debug(TAG, "输出流处理完毕，编码完成");
                        } else if (info.size > 0) {
                            // 写入数据到MP4文件
                            synchronized (finalMuxer) {
                                // Skipped for the end-of-stream buffer and for empty buffers, so
                                // only real encoded frames reach the file.
                                finalMuxer.writeSampleData(audioTrackIndex[0], outputBuffer, info);
                            }
                        }
                        
                        // Every non-config buffer is returned here whether or not it was written,
                        // so the codec can reuse it.
                        codec.releaseOutputBuffer(index, false);
                        
                        // 处理结束标志
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            TnLogUtil.debug(TAG, "编码完成，总耗时: " + (System.currentTimeMillis() - startTime) + "ms");
                            // Counting down only after the last buffer has been handled ensures
                            // the worker does not release the codec and muxer while frames are
                            // still being written.
                            encodeDone.countDown();
                        }
                    } catch (Exception e) {
                        encodeDone.countDown();
                    }
                }
                
                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    // Stored so the worker thread can rethrow it after the wait ends.
                    codecError[0] = e;
                    encodeDone.countDown();
                }
                
                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    TnLogUtil.debug(TAG, "输出格式变更: " + format);
                }
            });
            
            // Starting the codec begins the input and output callbacks; the loop below blocks this
            // worker thread until the latch opens.
            codec.start();
            
            // 使用循环等待编码完成
            try {
                // 等待文件读取和编码完成
                do {
                    // Waits until the end-of-stream buffer has reached the muxer, or the codec
                    // has reported an error.
                    Thread.sleep(100); // 等待编码处理
                } while (encodeDone.getCount() > 0);
                
                // 确保所有数据都被处理
                Thread.sleep(300); // 给编码器额外时间处理剩余数据
            } catch (InterruptedException e) {
            }
            
            // Converts a codec error into an IOException; processPcmFileAsync catches it and
            // reports the message.
            if (codecError[0] != null) {
                throw new IOException("AAC编码失败: " + codecError[0].getMessage(), codecError[0]);
            }
            
            TnLogUtil.debug(TAG, "异步编码模式处理完成");
            
        } finally {
            // 清理资源
            try {
                // Stream, codec and muxer are each closed in their own try so that one failing
                // close does not skip the others.
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
            
            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                }
            }
            
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (Exception e) {
                }
            }
            
            // Measured from the start of the method, so it includes setup, the polling waits and
            // cleanup.
            long totalTime = System.currentTimeMillis() - startTime;
            TnLogUtil.debug(TAG, "AAC转换总耗时: " + totalTime + "ms");
        }
    }
    
    /**
     * 同步模式编码辅助方法
     * @param codec 编码器
     * @param pcmFile PCM文件
     * @param outputFile 输出MP4文件
     * @param channels 声道数
     * @param sampleRate 采样率
     * @param startTime 开始时间（用于日志）
     */
    private void performSyncEncoding(MediaCodec codec, File pcmFile, File outputFile, 
                                 int channels, int sampleRate, long startTime) throws IOException {
        // 创建MediaMuxer
        MediaMuxer muxer = new MediaMuxer(outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        
        // Declared outside the try so the finally block can close it if opening or reading fails
        // partway.
        FileInputStream fis = null;
        
        try {
            // Buffer arrays are indexed by the indices returned from dequeueInputBuffer and
            // dequeueOutputBuffer.
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
            MediaCodec.BufferInfo outputBufferInfo = new MediaCodec.BufferInfo();
            // Advanced after each chunk by that chunk's playing time, so it stays cumulative
            // across the whole file.
            long presentationTimeUs = 0;
            boolean stopped = false;
            int audioTrackIndex = -1;
            MediaFormat outputFormat = null;
            
            fis = new FileInputStream(pcmFile);
            // Each loop pass reads up to 256 KB from the file before copying it into the codec's
            // input buffer.
            ByteBuffer readBuf = ByteBuffer.allocateDirect(256 * 1024); // 使用直接内存缓冲区
            
            // 计算每秒字节数，用于估算当前播放时间
            float bytesPerSecond = sampleRate * channels * 2; // 16位PCM，每样本2字节
            
            // The codec is started here, so the caller passes one that is configured but not yet
            // started.
            codec.start();
            
            TnLogUtil.debug(TAG, "开始同步AAC编码处理");
            
            // Ends once end-of-stream has been queued on the input side; output is drained on
            // every pass.
            while (!stopped) {
                // 提交编码数据
                int inputBufIndex = codec.dequeueInputBuffer(100000);
                // A negative index means no input buffer freed up within 100 ms, so this pass only
                // drains output.
                if (inputBufIndex >= 0) {
                    ByteBuffer inputBuffer = codecInputBuffers[inputBufIndex];
                    inputBuffer.clear();
                    
                    readBuf.clear();
                    // Returns -1 at end of file, which triggers the end-of-stream input below.
                    int read = fis.getChannel().read(readBuf);
                    
                    // The end-of-stream buffer carries the current cumulative timestamp and no
                    // data.
                    if (read < 0) {
                        // 流结束
                        TnLogUtil.debug(TAG, "PCM数据读取完毕，标记流结束");
                        codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs, 
                                             MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        stopped = true;
                    } else {
                        // 拷贝数据到编码器输入缓冲区
                        readBuf.flip();
                        // The flip above sets the limit to the bytes just read, so only those
                        // bytes are copied.
                        inputBuffer.put(readBuf);
                        
                        codec.queueInputBuffer(inputBufIndex, 0, read, presentationTimeUs, 0);
                        // Example: 32,000 bytes at 16000 Hz mono (32,000 B/s) adds 32,000 / 32,000
                        // × 1,000,000 = 1,000,000 µs.
                        presentationTimeUs += (long) (read / bytesPerSecond * 1000000);
                    }
                }
                
                // 处理输出
                int outputBufIndex = codec.dequeueOutputBuffer(outputBufferInfo, 10000);
                
                // Keeps draining while buffers are ready or the format changes; waiting 10 ms with
                // nothing ready leaves the loop.
                while (outputBufIndex >= 0 || outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // 输出格式变更
                        outputFormat = codec.getOutputFormat();
                        TnLogUtil.debug(TAG, "编码器输出格式已变更: " + outputFormat);
                        
                        // 添加音频轨道并启动Muxer
                        audioTrackIndex = muxer.addTrack(outputFormat);
                        // The muxer is started on the format-change event because addTrack needs
                        // the encoder's final output format.
                        muxer.start();
                        TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex);
                    } else if (outputBufIndex >= 0) {
                        // 获取输出数据
                        ByteBuffer outBuffer = codecOutputBuffers[outputBufIndex];
                        
                        if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // 配置信息，保持跳过
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        } else if (outputBufferInfo.size > 0) {
                            // 确保已添加音频轨道
                            if (audioTrackIndex == -1 && outputFormat != null) {
                                // A fallback path that starts the muxer from a format already seen
                                // in case a data buffer arrives with no track added yet.
                                audioTrackIndex = muxer.addTrack(outputFormat);
                                muxer.start();
                                TnLogUtil.debug(TAG, "MediaMuxer已启动，音频轨道索引: " + audioTrackIndex);
                            }
                            
                            // 写入数据到MP4文件
                            if (audioTrackIndex != -1) {
                                // Position and limit select exactly the encoded bytes that
                                // BufferInfo describes.
                                outBuffer.position(outputBufferInfo.offset);
                                outBuffer.limit(outputBufferInfo.offset + outputBufferInfo.size);
                                try {
                                    muxer.writeSampleData(audioTrackIndex, outBuffer, outputBufferInfo);
                                } catch (Exception e) {
                                }
                            }
                            
                            // Data buffers are returned here, while config buffers are returned in
                            // the branch above.
                            codec.releaseOutputBuffer(outputBufIndex, false);
                        }
                    }
                    
                    // 结束标志检查
                    if ((outputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Leaves only the inner drain loop; the outer loop ends because stopped
                        // was already set when end-of-stream was queued.
                        TnLogUtil.debug(TAG, "检测到编码结束标志");
                        break;
                    }
                    
                    // Fetches the next buffer with the same 10 ms timeout, reusing
                    // outputBufferInfo.
                    outputBufIndex = codec.dequeueOutputBuffer(outputBufferInfo, 10000);
                }
            }
            
            TnLogUtil.debug(TAG, "同步编码完成，耗时: " + (System.currentTimeMillis() - startTime) + "ms");
            
        } finally {
            // 确保所有资源都被正确关闭
            if (fis != null) {
                try { fis.close(); } catch (IOException ignored) {}
            }
            
            try { 
                // stop throws IllegalStateException if the muxer never started; when that happens,
                // release on the next line is skipped.
                muxer.stop();
                muxer.release();
            } catch (IllegalStateException e) {
                // 忽略，可能是因为Muxer未启动
            }
        }
    }

    /**
     * 将原始PCM文件转换为WAVE格式
     *
     * @param pcmFile 原始PCM文件
     * @param outputFile 输出WAVE文件
     * @param channels 声道数
     * @param sampleRate 采样率
     * @param bitDepth 比特深度
     * @throws IOException IO异常
     */
    public static void rawToWave(File pcmFile, File outputFile, int channels, int sampleRate, int bitDepth) throws IOException {
        // 检查输入参数
        if (!pcmFile.exists() || pcmFile.length() == 0) {
            // An empty file is rejected, so every WAV written has at least one data byte after the
            // header.
            throw new IOException("原始PCM文件不存在或为空");
        }
        
        // 确保输出目录存在
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        // 计算音频参数
        int audioFormat = bitDepth == 32 ? 3 : 1;
        // Example: 16000 Hz mono 16-bit gives byteRate 16000 × 1 × 2 = 32,000 and blockAlign 1 × 2
        // = 2.
        int byteRate = sampleRate * channels * (bitDepth / 8);
        int blockAlign = channels * (bitDepth / 8);
        long dataSize = pcmFile.length();
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the data, so
        // the file is 44 + dataSize bytes long.
        long totalDataLen = dataSize + 36;
        
        // 使用 try-with-resources
        try (FileInputStream in = new FileInputStream(pcmFile);
             DataInputStream dataIn = new DataInputStream(in);
             FileOutputStream out = new FileOutputStream(outputFile);
             DataOutputStream dataOut = new DataOutputStream(out)) {
            
            // 写入 WAVE 文件头
            writeWaveHeader(dataOut, totalDataLen, dataSize, channels, sampleRate, byteRate, blockAlign, bitDepth, audioFormat);
            
            // 分块复制数据
            byte[] buffer = new byte[16 * 1024]; // 16KB缓冲区
            int bytesRead;
            // Copies the samples unchanged in 16 KB chunks; the header was written from
            // pcmFile.length() beforehand, so a file growing during the copy would no longer match
            // its header.
            while ((bytesRead = dataIn.read(buffer)) != -1) {
                dataOut.write(buffer, 0, bytesRead);
            }
        }
    }
    
    /**
     * 写入 WAVE 文件头
     */
    private static void writeWaveHeader(DataOutputStream out, long totalDataLen, long dataSize, 
                                       int channels, int sampleRate, int byteRate, int blockAlign, 
                                       int bitDepth, int audioFormat) throws IOException {
        // RIFF 头部
        out.writeBytes("RIFF");
        // Written with the little-endian helper because WAVE fields are little-endian, whereas
        // DataOutputStream.writeInt writes big-endian.
        out.write(intToByteArray((int)(totalDataLen)), 0, 4);
        out.writeBytes("WAVE");
        
        // fmt 子块
        out.writeBytes("fmt ");
        // 16 is the fmt chunk length for the fields that follow, with no extension block.
        out.write(intToByteArray(16), 0, 4); // 子块大小
        // The caller passes 3 for 32-bit (IEEE float in WAVE) and 1 for integer PCM at any other
        // depth.
        out.write(shortToByteArray((short)audioFormat), 0, 2); // 音频格式
        out.write(shortToByteArray((short)channels), 0, 2); // 通道数
        out.write(intToByteArray(sampleRate), 0, 4); // 采样率
        out.write(intToByteArray(byteRate), 0, 4); // 字节率
        out.write(shortToByteArray((short)blockAlign), 0, 2); // 块对齐
        out.write(shortToByteArray((short)bitDepth), 0, 2); // 位深度
        
        // data 子块
        out.writeBytes("data");
        // Declares the byte length of the raw samples that rawToWave copies directly after this
        // header.
        out.write(intToByteArray((int)(dataSize)), 0, 4); // 数据部分长度
    }
    
    /**
     * 将 int 转换为字节数组
     */
    private static byte[] intToByteArray(int value) {
        // Least significant byte first: 44100 (0x0000AC44) becomes 0x44, 0xAC, 0x00, 0x00.
        return new byte[] {
            (byte)(value & 0xFF),
            (byte)((value >> 8) & 0xFF),
            (byte)((value >> 16) & 0xFF),
            (byte)((value >> 24) & 0xFF)
        };
    }
    
    /**
     * 将 short 转换为字节数组
     */
    private static byte[] shortToByteArray(short value) {
        // Least significant byte first: 16 (0x0010) becomes 0x10, 0x00.
        return new byte[] {
            (byte)(value & 0xFF),
            (byte)((value >> 8) & 0xFF)
        };
    }
}
