/*
 * Serves as the base for PCM-to-file encoders: it owns the output file streams and the init, write
 * and finish lifecycle, while subclasses supply the encoding through onInit, onWrite and onFinish.
 * init stores the audio format, recreates the output file and opens a buffered stream before
 * calling onInit. The object is marked initialized only if onInit returns normally. write refuses
 * calls until then. finish runs onFinish before flushing and closing the streams. Subclasses write
 * encoded bytes through writeToStream and flushStream, and the little-endian helpers turn ints and
 * shorts into bytes.
 */
package com.bradarex.tingnaoai.common_sdk.mp3;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * PCM音频转换器抽象类
 * 不同转换器（mp3、aac等）实现此类
 */
public abstract class CommPcmTransformer {
    /**
     * Set by init and read by subclasses while encoding.
     */
    protected String outputFilePath;
    protected int sampleRate;
    protected int channels;
    protected int bitsPerSample;
    protected FileOutputStream fileOutputStream;
    protected BufferedOutputStream bufferedOutputStream;
    /**
     * Gates write and finish. It is set only after onInit returns and cleared at the end of
     * finish, so a second finish call does nothing.
     */
    protected boolean isInitialized = false;
    
    /**
     * 初始化转换器
     * @param outputPath 输出文件路径
     * @param sampleRate 采样率 (如 16000, 44100, 48000)
     * @param channels 声道数 (1=单声道, 2=立体声)
     * @param bitsPerSample 采样位数 (通常为16)
     * @throws IOException 初始化失败时抛出
     */
    public void init(String outputPath, int sampleRate, int channels, int bitsPerSample) throws IOException {
        this.outputFilePath = outputPath;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        
        // 创建输出文件
        File file = new File(outputPath);
        
        // 确保父目录存在
        File parentDir = file.getParentFile();
        // The mkdirs result is not checked. If the directory still does not exist, the
        // FileOutputStream constructor below throws and the IOException leaves init.
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        
        // 如果文件已存在，先删除
        if (file.exists()) {
            // The delete result is not checked; opening with append set to false truncates any
            // file that is left.
            file.delete();
        }
        
        fileOutputStream = new FileOutputStream(file, false);
        bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 8192);
        
        // 子类进行特定初始化
        onInit();
        
        isInitialized = true;
    }
    
    /**
     * 子类实现的初始化方法
     */
    protected abstract void onInit() throws IOException;
    
    /**
     * 写入PCM数据
     * @param data PCM数据
     * @param offset 偏移量
     * @param length 数据长度
     */
    public void write(byte[] data, int offset, int length) throws IOException {
        // Throws the unchecked IllegalStateException rather than the declared IOException, so
        // callers catching only IOException do not catch it.
        if (!isInitialized) {
            throw new IllegalStateException("Transformer not initialized");
        }
        onWrite(data, offset, length);
    }
    
    /**
     * 子类实现的写入方法
     */
    protected abstract void onWrite(byte[] data, int offset, int length) throws IOException;
    
    /**
     * 完成转换并释放资源
     */
    public void finish() throws IOException {
        if (!isInitialized) {
            return;
        }
        
        // onFinish runs while the streams are still open, so a subclass can write trailing bytes
        // such as the MP3 encoder's final frames.
        onFinish();
        
        if (bufferedOutputStream != null) {
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        }
        // Closing the buffered stream already closes this underlying stream; closing it again has
        // no effect.
        if (fileOutputStream != null) {
            fileOutputStream.close();
        }
        
        isInitialized = false;
    }
    
    /**
     * 子类实现的完成方法
     */
    protected abstract void onFinish() throws IOException;
    
    /**
     * 获取输出文件路径
     */
    public String getOutputFilePath() {
        return outputFilePath;
    }
    
    /**
     * 辅助方法：写入数据到输出流
     */
    protected void writeToStream(byte[] data) throws IOException {
        bufferedOutputStream.write(data);
    }
    
    /**
     * 辅助方法：写入数据到输出流
     */
    protected void writeToStream(byte[] data, int offset, int length) throws IOException {
        // These helpers need the stream opened by init, so they may only be called between init
        // and finish.
        bufferedOutputStream.write(data, offset, length);
    }
    
    /**
     * 辅助方法：刷新输出流
     */
    protected void flushStream() throws IOException {
        if (bufferedOutputStream != null) {
            bufferedOutputStream.flush();
        }
    }
    
    /**
     * 辅助方法：将int转换为小端字节数组
     */
    protected byte[] intToBytes(int value, int length) {
        // Byte i holds bits 8i to 8i+7 of value. intToBytes(16000, 4) gives 0x80, 0x3E, 0x00,
        // 0x00.
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte)((value >> (i * 8)) & 0xFF);
        }
        return result;
    }
    
    /**
     * 辅助方法：将short转换为小端字节数组
     */
    protected byte[] shortToBytes(short value) {
        // Low byte first, so 0x1234 becomes {0x34, 0x12}.
        return new byte[]{
            (byte)(value & 0xFF),
            (byte)((value >> 8) & 0xFF)
        };
    }
}
