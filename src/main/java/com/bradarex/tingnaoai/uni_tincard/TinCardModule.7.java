package com.bradarex.tingnaoai.uni_tincard;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.naman14.androidlame.AndroidLame;
import com.naman14.androidlame.LameBuilder;
import com.pelbedex.audio.Constants;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TinCardModule extends UniModule {

    private PelbeDexBleManager bleManager;
    private PelbeDexBleDevice currentDevice;

    private static final int SAMPLE_RATE = Constants.SampleRate._16000.value;
    private long mLastToMp3Time = 0;

    
    // UniApp调用：pcm格式转换成mp3格式
    @UniJSMethod(uiThread = true)
    public void pcmToMp3(JSONObject params, UniJSCallback successCallback, UniJSCallback progressCallback) {
        try {
            // The timestamp is set only when it is still zero, so it starts the one-second
            // progress throttle shared by all conversions on this module.
            if (mLastToMp3Time == 0) {
                mLastToMp3Time = System.currentTimeMillis();
            }
            TnLogUtil.debug("TinCardModule ", "开始转换 pcmToMp3: " + params.toString());
            
            // 从参数中获取pcmFile和mp3File路径
            String pcmFilePath = "";
            String mp3FilePath = "";
            
            if (params != null) {
                pcmFilePath = params.getString("pcmFile");
                mp3FilePath = params.getString("mp3File");
            }
            
            // 根据文件数据的scene属性确定输入声道数
            int inputChannels = 1; // 默认单声道
            
            try {

                // 通过文件路径查找对应的文件数据
                TinCardFileData fileData = getFileDataFromPath("",pcmFilePath,false);
                if (null!=fileData){
                    // Scene 1 is read as two-channel input. Any other scene, no matching file
                    // data, or a lookup failure keeps the input mono.
                    inputChannels = (fileData.scene == 1) ? 2 : 1;
                }

            } catch (Exception e) {
                // 如果获取失败，继续使用默认值
            }
            
            // 输出声道数
            int outputChannels = 1; // 默认输出为单声道
            
            // 验证路径参数
            if (TextUtils.isEmpty(pcmFilePath) || TextUtils.isEmpty(mp3FilePath)) {
                sendStandardCallback("pcmToMp3", false, "文件路径异常", null, successCallback);
                return;
            }
            
            // 在新线程中进行转换
            final int finalInputChannels = inputChannels;
            final int finalOutputChannels = outputChannels;
            final String finalPcmFilePath = pcmFilePath; // PCM文件路径
            final String finalMp3FilePath = mp3FilePath; // MP3文件路径
            // The method is declared to run on the UI thread, so encoding happens on a separate
            // thread. Every callback is posted back to the main looper.
            new Thread(() -> {
                FileInputStream pcmInputStream = null;
                FileOutputStream mp3OutputStream = null;
                AndroidLame lame = null;
                
                try {
                    File pcmFile = new File(finalPcmFilePath);
                    // A missing PCM file is reported as a failure before any encoder or output
                    // file is created.
                    if (!pcmFile.exists()) {
                        notifyConversionError("PCM文件不存在", successCallback);
                        return;
                    }
                    
                    // 创建 LAME 编码器
                    lame = new LameBuilder()
                            .setInSampleRate(SAMPLE_RATE)
                            .setOutChannels(finalOutputChannels)  // 设置输出声道数
                            .setOutBitrate(96)
                            .setOutSampleRate(SAMPLE_RATE)
                            .setQuality(7)
                            .build();

                    pcmInputStream = new FileInputStream(pcmFile);
                    // The output file is created or truncated here, before any audio is encoded.
                    mp3OutputStream = new FileOutputStream(finalMp3FilePath);

                    // 缓冲区大小按输入声道数计算
                    int bytesPerSecond = SAMPLE_RATE * 2 * finalInputChannels; // 16-bit samples * channels
                    // The buffer holds about 100 ms of input. Mono is 16000 * 2 * 1 / 10 = 3200
                    // bytes, and stereo is 6400 bytes.
                    int bufferSize = bytesPerSecond / 10; // 约100ms的缓冲区大小
                    
                    byte[] pcmBuffer = new byte[bufferSize];
                    // Two bytes per sample, so this holds exactly one buffer of decoded samples.
                    // For stereo that is 3200 interleaved samples, or 1600 per channel.
                    short[] shortBuffer = new short[bufferSize / 2];
                    // The encoded output buffer is the same size as the PCM chunk fed in for each
                    // call.
                    byte[] mp3Buffer = new byte[bufferSize];

                    int bytesRead;
                    long totalBytesRead = 0;
                    long pcmFileSize = pcmFile.length();

                    TnLogUtil.debug("TinCardModule ", "开始编码 - PCM文件大小: " + pcmFileSize + " 字节, 输入声道: " + finalInputChannels + ", 输出声道: " + finalOutputChannels);
                    
                    while ((bytesRead = pcmInputStream.read(pcmBuffer)) > 0) {
                        totalBytesRead += bytesRead;
                        
                        // 转换byte数组到short数组
                        int samplesRead = bytesRead / 2;
                        for (int i = 0; i < samplesRead; i++) {
                            // 小端序转换
                            shortBuffer[i] = (short) ((pcmBuffer[i * 2] & 0xFF) | (pcmBuffer[i * 2 + 1] << 8));
                        }
                        
                        int bytesEncoded = 0;
                        
                        // 根据输入和输出声道数进行正确的编码调用
                        if (finalInputChannels == 2 && finalOutputChannels == 1) {
                            // 双声道转单声道：将左右声道混合为单声道
                            int monoSamplesCount = samplesRead / 2;
                            short[] monoBuffer = new short[monoSamplesCount];
                            for (int i = 0; i < monoSamplesCount; i++) {
                                // 将左右声道混合为单声道
                                short leftSample = shortBuffer[i * 2];
                                short rightSample = shortBuffer[i * 2 + 1];
                                // Each channel is halved before adding so the sum stays within the
                                // short range. For example, 30000 and 30000 become 15000 + 15000 =
                                // 30000 instead of overflowing at 60000.
                                monoBuffer[i] = (short) ((leftSample / 2) + (rightSample / 2));
                            }
                            bytesEncoded = lame.encode(monoBuffer, monoBuffer, monoSamplesCount, mp3Buffer);
                        } else if (finalInputChannels == 2 && finalOutputChannels == 2) {
                            // 双声道转双声道：分离左右声道
                            int channelSamplesCount = samplesRead / 2;
                            short[] leftChannel = new short[channelSamplesCount];
                            short[] rightChannel = new short[channelSamplesCount];
                            
                            for (int i = 0; i < channelSamplesCount; i++) {
                                leftChannel[i] = shortBuffer[i * 2];
                                rightChannel[i] = shortBuffer[i * 2 + 1];
                            }
                            bytesEncoded = lame.encode(leftChannel, rightChannel, channelSamplesCount, mp3Buffer);
                        } else if (finalInputChannels == 1 && finalOutputChannels == 2) {
                            // 单声道转双声道：复制到左右声道
                            bytesEncoded = lame.encode(shortBuffer, shortBuffer, samplesRead, mp3Buffer);
                        } else {
                            // 单声道转单声道：正常处理
                            bytesEncoded = lame.encode(shortBuffer, shortBuffer, samplesRead, mp3Buffer);
                        }
                        
                        // Zero bytes encoded is normal while the encoder is still buffering
                        // frames.
                        if (bytesEncoded > 0) {
                            mp3OutputStream.write(mp3Buffer, 0, bytesEncoded);
                        }
                        
                        // 更新进度
                        if (pcmFileSize > 0) {
                            int progress = (int) (totalBytesRead * 100 / pcmFileSize);
                            // A progress callback fires only when the percentage is a multiple of
                            // ten and more than one second has passed since mLastToMp3Time. Later
                            // chunks that round to the same percentage are held back by the time
                            // check.
                            if (progress % 10 == 0 && totalBytesRead > 0) { // 每10%更新一次
                                try {
                                    long currentTime = System.currentTimeMillis();
                                    if (currentTime - mLastToMp3Time > 1000) {
                                        TnLogUtil.debug("TinCardModule ", "pcmToMp3 转换进度: "+progress+"%");
                                        if (progressCallback != null) {
                                            new Handler(Looper.getMainLooper()).post(() -> {
                                                try {
                                                    // 回调转换进度
                                                    JSONObject jsonData = new JSONObject();
                                                    jsonData.put("transProgress",progress);
                                                    progressCallback.invokeAndKeepAlive(jsonData);
                                                } catch (Exception e) {
                                                    TnLogUtil.eDebug("TinCardModule ", "发送pcmtomp3转换进度回调异常: " + e.getMessage());
                                                }
                                            });
                                        }
                                        mLastToMp3Time = System.currentTimeMillis();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                    
                    // 完成编码 - flush可能会产生额外的数据
                    int flushMp3Buffer = lame.flush(mp3Buffer);
                    if (flushMp3Buffer > 0) {
                        mp3OutputStream.write(mp3Buffer, 0, flushMp3Buffer);
                    }
                    
                    // 确保所有数据都写入磁盘
                    mp3OutputStream.flush();

                    // 转换完成后的日志
                    File mp3File = new File(finalMp3FilePath);
                    // The size is read after the stream is flushed, so it covers every byte
                    // written.
                    long mp3FileSize = mp3File.length();
                    TnLogUtil.debug("TinCardModule ", "pcmToMp3 完成 - MP3文件大小: " + mp3FileSize + " 字节 / "+System.currentTimeMillis());
                    
                    // 发送成功回调
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (successCallback != null) {
                            JSONObject methodResultData  = new JSONObject();
                            methodResultData.put("success",true);
                            methodResultData.put("message","pcm格式转换成mp3格式完成");
                            successCallback.invokeAndKeepAlive(methodResultData);
                        }

                        // 埋点记录
                        Map<String, Object> properties = new HashMap<>();
                        properties.put("event", "tincard_pcmtomp3_success");
                        properties.put("success", "true");
                        properties.put("message", "pcm格式转换成mp3格式完成 (输入:"+finalInputChannels+"ch -> 输出:"+finalOutputChannels+"ch)");
                        properties.put("mp3FileSize", mp3FileSize);
                        TnLogManager.getInstance().addLog(properties);

                    });
                    
                } catch (IOException e) {
                    TnLogUtil.eDebug("TinCardModule ", "pcmToMp3 IO异常: " + e.getMessage());
                    notifyConversionError("文件读写异常: " + e.getMessage(), successCallback);
                } catch (Exception e) {
                    TnLogUtil.eDebug("TinCardModule ", "pcmToMp3 异常: " + e.getMessage());
                    notifyConversionError("转换异常: " + e.getMessage(), successCallback);
                } finally {
                    // 清理资源
                    if (lame != null) {
                        try {
                            lame.close();
                        } catch (Exception e) {
                            TnLogUtil.eDebug("TinCardModule ", "关闭Lame编码器异常: " + e.getMessage());
                        }
                    }
                    try {
                        if (pcmInputStream != null) {
                            pcmInputStream.close();
                        }
                        if (mp3OutputStream != null) {
                            mp3OutputStream.close();
                        }
                    } catch (IOException e) {
                        TnLogUtil.eDebug("TinCardModule ", "关闭文件流异常: " + e.getMessage());
                    }
                }
            }).start();

        } catch (Exception e) {
            handleMethodException("pcm转换成mp3", e, successCallback);
        }
    }
    

    // 通知转换错误
    private void notifyConversionError(String errorMsg, UniJSCallback successCallback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            sendStandardCallback("pcmToMp3", false, errorMsg, null, successCallback);
            
            // 埋点记录
            Map<String, Object> properties = new HashMap<>();
            properties.put("event", "tincard_pcmtomp3_failure");
            properties.put("success", "false");
            properties.put("message", "pcm转mp3失败: " + errorMsg);
            TnLogManager.getInstance().addLog(properties);
        });
    }



    

    // UniApp调用: 判断设备是否连接
    @UniJSMethod(uiThread = true)
    public void isConnected(JSONObject params, UniJSCallback successCallback) {

        try {
            // The live connection state is queried only when both the manager and a device are
            // set. Otherwise the result is reported as a successful call with status false.
            if (bleManager != null && currentDevice != null) {
                boolean isConnected = bleManager.isConnected(currentDevice);
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("status", isConnected);
                result.put("message", "设备连接正常");
                successCallback.invokeAndKeepAlive(result);
                return;
            }
            if (successCallback != null) {
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("status", false);
                result.put("message", "设备连接已断开");
                successCallback.invokeAndKeepAlive(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
