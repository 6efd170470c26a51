/*
 * Turns a local MP3 into a new MP3 in the app cache, denoising it on the way when asked.
 * processLocalAudio decodes the input to raw 16-bit little-endian PCM. If denoising is requested,
 * the PCM goes through processDenoise (RNNoise per frame, then a loudness guard) and then
 * processLowFrequencyReduction. The result is then re-encoded. Every intermediate file and the
 * output share one cache subdirectory and a random per-call id, and each step streams whole files
 * in 960-byte frames. The RNNoise instance is created in the constructor, initialized lazily on
 * first use and freed by release.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.Context;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class AudioDenoiseProcessor {
    private static final String TAG = "TNRecord AudioDenoiseProcessor";
    private static final String TEMP_DIR = "audio_denoise_temp";
    
    private Context context;
    private MP3Decoder mp3Decoder;
    private MP3Encoder mp3Encoder;
    private RNNoiseProcessor rnNoiseProcessor;
    /**
     * Shared by every call to processLocalAudio, so it is reset before each file's frames are fed
     * through it.
     */
    private LowFrequencyNoiseReducer lowFreqReducer;
    
    public AudioDenoiseProcessor(Context context) {
        this.context = context;
        this.mp3Decoder = new MP3Decoder();
        this.mp3Encoder = new MP3Encoder();
        this.rnNoiseProcessor = new RNNoiseProcessor();
        // The 16000 here and the rate passed to processAudio must match the rate of the PCM the
        // decoder writes.
        this.lowFreqReducer = new LowFrequencyNoiseReducer(16000);
    }
    
    /**
     * Returns the absolute path of the encoded MP3. It lives in the cache temp directory, so
     * cleanupOldTempFiles can later delete it once it is older than the given age. Throws if the
     * input is missing or if decoding or encoding fails.
     */
    public String processLocalAudio(String inputPath, boolean needDenoise) throws Exception {
        TnLogUtil.debug(TAG, String.format("开始处理音频 - 输入:%s, 降噪:%b", inputPath, needDenoise));
        
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            throw new Exception("文件不存在: " + inputPath);
        }
        
        File tempDir = getTempDir();
        String fileId = generateFileId();
        
        File pcmFile = new File(tempDir, fileId + ".pcm");
        if (!mp3Decoder.decodeMp3ToPcm(inputFile, pcmFile)) {
            throw new Exception("MP3解码失败");
        }
        
        // Without denoising, the decoded PCM itself goes to the encoder and is deleted afterwards
        // like any other intermediate.
        File processedPcm = pcmFile;
        if (needDenoise) {
            File tempDenoised = new File(tempDir, fileId + "_denoised.pcm");
            File denoisedPcm = processDenoise(processedPcm, tempDenoised);
            
            File tempEnhanced = new File(tempDir, fileId + "_enhanced.pcm");
            processedPcm = processLowFrequencyReduction(denoisedPcm, tempEnhanced);
            
            // The equals checks stop deletion of whichever file is about to be encoded. Each step
            // returns its own output file, so here both the raw and denoised intermediates are
            // removed.
            if (denoisedPcm.exists() && !denoisedPcm.equals(processedPcm)) {
                denoisedPcm.delete();
            }
            if (pcmFile.exists() && !pcmFile.equals(processedPcm)) {
                pcmFile.delete();
            }
        }
        
        File outputMp3File = new File(tempDir, fileId + "_final.mp3");
        
        if (!mp3Encoder.encodePcmToMp3(processedPcm, outputMp3File)) {
            throw new Exception("MP3编码失败");
        }
        
        if (processedPcm.exists()) {
            processedPcm.delete();
        }
        
        TnLogUtil.debug(TAG, String.format("音频处理完成 - 输出:%s", 
            outputMp3File.getAbsolutePath()));
        
        return outputMp3File.getAbsolutePath();
    }
    
    private File processDenoise(File inputPcm, File outputPcm) throws Exception {
        if (!rnNoiseProcessor.isInitialized()) {
            if (!rnNoiseProcessor.initialize()) {
                throw new Exception("RNNoise初始化失败");
            }
        }
        
        // For an output named abc_denoised.pcm the scratch file is abc_denoised.pcm.temp in the
        // same directory; it holds the first-pass result before the gain pass.
        File tempPcm = new File(outputPcm.getParent(), outputPcm.getName() + ".temp");
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        double originalSumSquares = 0.0;
        double processedSumSquares = 0.0;
        long sampleCount = 0;
        
        try {
            fis = new FileInputStream(inputPcm);
            fos = new FileOutputStream(tempPcm);
            
            // 480 samples of 2 bytes each make 960 bytes, which is 30 ms of audio at 16000 Hz.
            int frameSize = 480 * 2;
            byte[] buffer = new byte[frameSize];
            byte[] denoisedBuffer = new byte[frameSize];
            
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead <= 0) break;
                
                // Any read shorter than a full frame, such as the file's tail, is copied unchanged
                // and left out of both RMS sums.
                if (bytesRead == frameSize) {
                    for (int i = 0; i < frameSize; i += 2) {
                        // Little-endian 16-bit decode; the cast to short sign-extends, so bytes
                        // 0x00, 0x80 give -32768 rather than 32768.
                        int sample = (short) ((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
                        originalSumSquares += (double) sample * sample;
                        sampleCount++;
                    }
                    
                    boolean denoised = rnNoiseProcessor.processAudio(buffer, denoisedBuffer, 16000);
                    if (denoised) {
                        // Scale the RNNoise output back down
                        double scaleFactor = 1.0 / (Math.sqrt(3.0) * 15.0);
                        for (int i = 0; i < frameSize; i += 2) {
                            int sample = (short) ((denoisedBuffer[i] & 0xFF) | ((denoisedBuffer[i + 1] & 0xFF) << 8));
                            int enhancedSample = (int) (sample * scaleFactor);
                            // Clamping keeps the value inside the signed 16-bit range before it is
                            // split back into two bytes.
                            enhancedSample = Math.max(-32768, Math.min(32767, enhancedSample));
                            
                            denoisedBuffer[i] = (byte) (enhancedSample & 0xFF);
                            denoisedBuffer[i + 1] = (byte) ((enhancedSample >> 8) & 0xFF);
                            
                            processedSumSquares += (double) enhancedSample * enhancedSample;
                        }
                        fos.write(denoisedBuffer);
                    } else {
                        // A frame RNNoise rejects is written as-is and still added to the
                        // processed sum, so both RMS values cover the same samples.
                        for (int i = 0; i < frameSize; i += 2) {
                            int sample = (short) ((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
                            processedSumSquares += (double) sample * sample;
                        }
                        fos.write(buffer);
                        TnLogUtil.debug(TAG, "RNNoise处理失败，使用原始数据");
                    }
                } else {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            // Both streams are closed and nulled here so the finally block does not close them
            // twice and tempPcm can be reopened for reading below.
            fos.flush();
            fis.close();
            fis = null;
            fos.close();
            fos = null;
            
            // If no full frame was read, both divisions are 0/0 and give NaN. Every comparison
            // below is then false, so finalGain stays 1.0.
            double originalRMSValue = Math.sqrt(originalSumSquares / sampleCount);
            double processedRMSValue = Math.sqrt(processedSumSquares / sampleCount);
            
            // Attenuate if denoising made the signal much louder than the original
            double finalGain = 1.0;
            if (processedRMSValue > 0.001 && originalRMSValue > 0.001) {
                if (processedRMSValue > originalRMSValue * 2.0) {
                    // Since this branch needs processed above twice the original, the ratio is
                    // always under 0.5 and the gain lands on 0.5. For example, RMS 1000 against
                    // 2500 gives 0.4, which is raised to 0.5.
                    finalGain = Math.max(0.5, Math.min(1.0, originalRMSValue / processedRMSValue));
                    TnLogUtil.wDebug(TAG, String.format("降噪后RMS异常增大，应用缩小保护 - 原始:%.2f, 降噪后:%.2f", 
                        originalRMSValue, processedRMSValue));
                }
            }
            
            // Second pass: the first pass's output is rewritten into outputPcm with finalGain
            // applied.
            fis = new FileInputStream(tempPcm);
            fos = new FileOutputStream(outputPcm);
            
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead <= 0) break;
                
                // With a gain of 1.0 every frame is copied verbatim.
                if (bytesRead == frameSize && finalGain != 1.0) {
                    for (int i = 0; i < frameSize; i += 2) {
                        int sample = (short) ((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
                        int protectedSample = (int) (sample * finalGain);
                        protectedSample = Math.max(-32768, Math.min(32767, protectedSample));
                        buffer[i] = (byte) (protectedSample & 0xFF);
                        buffer[i + 1] = (byte) ((protectedSample >> 8) & 0xFF);
                    }
                    fos.write(buffer);
                } else {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            fos.flush();
            
            if (tempPcm.exists()) {
                tempPcm.delete();
            }
            
            return outputPcm;
            
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "降噪处理异常: " + e.getMessage());
            throw e;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            // Runs on success and on exception, so the scratch file never outlives this call.
            if (tempPcm.exists()) {
                tempPcm.delete();
            }
        }
    }
    
    /**
     * Runs the low-frequency reducer over each full 960-byte frame in order and returns outputPcm.
     * A shorter tail is copied unchanged. Exceptions are logged and rethrown, and streams are
     * closed in finally.
     */
    private File processLowFrequencyReduction(File inputPcm, File outputPcm) throws Exception {
        lowFreqReducer.reset();
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try {
            fis = new FileInputStream(inputPcm);
            fos = new FileOutputStream(outputPcm);
            
            int frameSize = 480 * 2;
            byte[] buffer = new byte[frameSize];
            
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead <= 0) break;
                
                if (bytesRead == frameSize) {
                    // The same buffer is written right after, so the reducer's result must be left
                    // in place in the array.
                    lowFreqReducer.processFrame(buffer, frameSize);
                    fos.write(buffer);
                } else {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            fos.flush();
            return outputPcm;
            
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "低频降噪增强处理异常: " + e.getMessage());
            throw e;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }
    
    /**
     * Returns the RMS of every 16-bit sample in the file, counting the partial tail as well. An
     * odd trailing byte is ignored. Returns 0.0 for an empty file or on any read error.
     */
    private double calculateFileRMS(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            
            int frameSize = 480 * 2;
            byte[] buffer = new byte[frameSize];
            double sumSquares = 0.0;
            long sampleCount = 0;
            
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead <= 0) break;
                
                int samples = bytesRead / 2;
                for (int i = 0; i < samples; i++) {
                    int sample = (short) ((buffer[i * 2] & 0xFF) | ((buffer[i * 2 + 1] & 0xFF) << 8));
                    sumSquares += (double) sample * sample;
                    sampleCount++;
                }
            }
            
            if (sampleCount > 0) {
                return Math.sqrt(sumSquares / sampleCount);
            }
            return 0.0;
            
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "计算RMS失败: " + e.getMessage());
            return 0.0;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }
    
    /**
     * Multiplies every sample of each full frame by gain and truncates toward zero, clamping to 16
     * bits. For example, gain 1.5 on 30000 gives 45000, clamped to 32767. A short tail frame is
     * copied unscaled.
     */
    private File normalizeAudioVolume(File inputPcm, double gain, File outputPcm) throws Exception {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        
        try {
            fis = new FileInputStream(inputPcm);
            fos = new FileOutputStream(outputPcm);
            
            int frameSize = 480 * 2;
            byte[] buffer = new byte[frameSize];
            
            while (true) {
                int bytesRead = fis.read(buffer);
                if (bytesRead <= 0) break;
                
                if (bytesRead == frameSize) {
                    for (int i = 0; i < frameSize; i += 2) {
                        int sample = (short) ((buffer[i] & 0xFF) | ((buffer[i + 1] & 0xFF) << 8));
                        int adjustedSample = (int) (sample * gain);
                        adjustedSample = Math.max(-32768, Math.min(32767, adjustedSample));
                        
                        buffer[i] = (byte) (adjustedSample & 0xFF);
                        buffer[i + 1] = (byte) ((adjustedSample >> 8) & 0xFF);
                    }
                    fos.write(buffer);
                } else {
                    fos.write(buffer, 0, bytesRead);
                }
            }
            
            fos.flush();
            return outputPcm;
            
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "音量归一化失败: " + e.getMessage());
            throw e;
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if (fos != null) {
                try { fos.close(); } catch (Exception e) { e.printStackTrace(); }
            }
        }
    }
    
    /**
     * Creates the directory on demand; each call returns the same path under the app cache.
     */
    private File getTempDir() {
        File tempDir = new File(context.getCacheDir(), TEMP_DIR);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }
    
    private String generateFileId() {
        // A 32-character hex id, so concurrent calls write to distinct file names in the shared
        // directory.
        return UUID.randomUUID().toString().replace("-", "");
    }
    
    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
     * charset. If MessageDigest fails, it falls back to the decimal hashCode, a different format.
     */
    public static String calculateMD5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(input.hashCode());
        }
    }
    
    /**
     * Deletes each entry in the temp directory whose lastModified is more than maxAgeMs ago,
     * including finished MP3s. Only successful deletions are counted, and errors are logged rather
     * than thrown.
     */
    public void cleanupOldTempFiles(long maxAgeMs) {
        try {
            File tempDir = getTempDir();
            File[] files = tempDir.listFiles();
            if (files != null) {
                long now = System.currentTimeMillis();
                int deletedCount = 0;
                for (File file : files) {
                    if (now - file.lastModified() > maxAgeMs) {
                        if (file.delete()) {
                            deletedCount++;
                        }
                    }
                }
                if (deletedCount > 0) {
                    TnLogUtil.iDebug(TAG, String.format("清理过期临时文件 - 删除:%d个", deletedCount));
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "清理临时文件失败: " + e.getMessage());
        }
    }
    
    /**
     * Frees the RNNoise instance; call when this processor is no longer needed.
     */
    public void release() {
        if (rnNoiseProcessor != null) {
            rnNoiseProcessor.release();
        }
    }
}
