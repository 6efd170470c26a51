package com.bradarex.tingnaoai.audiorecord;

import android.content.Context;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * 跳过空白：MP3 解码为 16kHz PCM，按 480 采样（30ms）分帧，用 RNNoise 的 VAD 概率判断人声
 * （高于 {@link AudioRecordConstants#VAD_SPEECH_THRESHOLD} 为人声，低于
 * {@link AudioRecordConstants#VAD_SILENCE_THRESHOLD} 为静音，之间保持上一状态）。
 * 连续静音达到 {@link AudioRecordConstants#MIN_SILENCE_FRAMES} 帧的片段被去掉，只在与人声相邻的一侧各留
 * {@link AudioRecordConstants#SPEECH_CONTEXT_FRAMES} 的一半作为过渡；其余原样保留，再编码为 MP3。
 */
public class AudioSkipSilenceProcessor {
    private static final String TAG = "TNRecord AudioSkipSilenceProcessor";
    private static final String TEMP_DIR = "audio_skip_silence_temp";
    private static final int FRAME_BYTES = RNNoiseProcessor.RNNOISE_FRAME_SIZE_BYTES;

    private final Context context;
    private final MP3Decoder mp3Decoder;
    private final MP3Encoder mp3Encoder;
    private final RNNoiseProcessor rnNoiseProcessor;

    public AudioSkipSilenceProcessor(Context context) {
        this.context = context;
        this.mp3Decoder = new MP3Decoder();
        this.mp3Encoder = new MP3Encoder();
        this.rnNoiseProcessor = new RNNoiseProcessor();
    }

    /**
     * @return 临时目录中新 MP3 的绝对路径；输入不存在、解码或编码失败时抛出异常
     */
    public String processLocalAudio(String inputPath) throws Exception {
        File inputFile = new File(inputPath);
        if (!inputFile.exists()) {
            throw new Exception("文件不存在: " + inputPath);
        }
        File tempDir = getTempDir();
        String fileId = UUID.randomUUID().toString().replace("-", "");
        File pcmFile = new File(tempDir, fileId + ".pcm");
        File trimmedPcm = new File(tempDir, fileId + "_trimmed.pcm");
        File outputMp3 = new File(tempDir, fileId + "_final.mp3");
        try {
            if (!mp3Decoder.decodeMp3ToPcm(inputFile, pcmFile)) {
                throw new Exception("MP3解码失败");
            }
            boolean[] keep = markFramesToKeep(detectSpeech(pcmFile));
            writeKeptFrames(pcmFile, trimmedPcm, keep);
            if (!mp3Encoder.encodePcmToMp3(trimmedPcm, outputMp3)) {
                throw new Exception("MP3编码失败");
            }
        } finally {
            pcmFile.delete();
            trimmedPcm.delete();
        }
        TnLogUtil.debug(TAG, "跳过空白完成 - 输出:" + outputMp3.getAbsolutePath());
        return outputMp3.getAbsolutePath();
    }

    /** 每帧是否为人声（末尾不足一帧的部分算作一帧）。 */
    private boolean[] detectSpeech(File pcmFile) throws Exception {
        if (!rnNoiseProcessor.isInitialized() && !rnNoiseProcessor.initialize()) {
            throw new Exception("RNNoise初始化失败");
        }
        List<Boolean> frames = new ArrayList<>();
        byte[] frame = new byte[FRAME_BYTES];
        byte[] output = new byte[FRAME_BYTES];
        boolean speech = false;
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile))) {
            int read;
            while ((read = readFrame(in, frame)) > 0) {
                Arrays.fill(frame, read, FRAME_BYTES, (byte) 0);
                float vad = rnNoiseProcessor.processAudioWithVAD(frame, output, AudioRecordConstants.AUDIO_PROCESSING_SAMPLE_RATE);
                if (vad > AudioRecordConstants.VAD_SPEECH_THRESHOLD) {
                    speech = true;
                } else if (vad >= 0 && vad < AudioRecordConstants.VAD_SILENCE_THRESHOLD) {
                    speech = false;
                }
                frames.add(speech);
            }
        }
        boolean[] result = new boolean[frames.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = frames.get(i);
        }
        return result;
    }

    /** 长静音段只保留与人声相邻的过渡帧，其余帧全部保留。 */
    private boolean[] markFramesToKeep(boolean[] speech) {
        boolean[] keep = new boolean[speech.length];
        int context = AudioRecordConstants.SPEECH_CONTEXT_FRAMES / 2;
        int i = 0;
        while (i < speech.length) {
            int end = i;
            while (end < speech.length && speech[end] == speech[i]) {
                end++;
            }
            boolean longSilence = !speech[i] && end - i >= AudioRecordConstants.MIN_SILENCE_FRAMES;
            for (int j = i; j < end; j++) {
                keep[j] = !longSilence
                        || (i > 0 && j - i < context)
                        || (end < speech.length && end - j <= context);
            }
            i = end;
        }
        return keep;
    }

    private void writeKeptFrames(File pcmFile, File outFile, boolean[] keep) throws Exception {
        byte[] frame = new byte[FRAME_BYTES];
        try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            int read;
            for (int i = 0; (read = readFrame(in, frame)) > 0; i++) {
                if (keep[i]) {
                    out.write(frame, 0, read);
                }
            }
        }
    }

    private static int readFrame(InputStream in, byte[] frame) throws java.io.IOException {
        int filled = 0;
        int read;
        while (filled < frame.length && (read = in.read(frame, filled, frame.length - filled)) != -1) {
            filled += read;
        }
        return filled;
    }

    private File getTempDir() {
        File tempDir = new File(context.getCacheDir(), TEMP_DIR);
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return tempDir;
    }

    /** 删除临时目录中超过 maxAgeMs 未修改的文件。 */
    public void cleanupOldTempFiles(long maxAgeMs) {
        File[] files = getTempDir().listFiles();
        if (files == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (File file : files) {
            if (now - file.lastModified() > maxAgeMs) {
                file.delete();
            }
        }
    }

    public void release() {
        rnNoiseProcessor.release();
    }
}
