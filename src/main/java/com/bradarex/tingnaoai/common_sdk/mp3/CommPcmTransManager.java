/*
 * Keeps a single process-wide manager that holds one PCM transformer per agent id and routes
 * create, write, finish and cancel calls to it. createTransformer builds a transformer for the
 * requested format (only "mp3", in any case), finishes any transformer already stored under that
 * id, initialises the new one and stores it. writePcmData passes whole arrays to the stored
 * transformer. finishTransform and cancelTransform both finish the transformer and remove it; only
 * finishTransform returns the output path. Failures come back as false or null, and IOExceptions
 * are printed rather than thrown.
 */
package com.bradarex.tingnaoai.common_sdk.mp3;

import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * PCM转换管理器
 * 管理PCM音频转换的主类
 */
public class CommPcmTransManager {

    //支持的输出格式
    public static final String FORMAT_MP3 = "mp3";
    /**
     * createTransformerByFormat handles only FORMAT_MP3. For these other formats it returns null,
     * so createTransformer returns false.
     */
    public static final String FORMAT_WAV = "wav";
    public static final String FORMAT_AAC = "aac";
    public static final String FORMAT_PCM = "pcm";

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static CommPcmTransManager instance;
    /**
     * One active transformer per agentId. Creating again with the same id finishes the old one
     * and replaces the entry.
     */
    private Map<String, CommPcmTransformer> transformerMap;

    private CommPcmTransManager() {
        transformerMap = new HashMap<>();
    }

    public static synchronized CommPcmTransManager getInstance() {
        if (instance == null) {
            instance = new CommPcmTransManager();
        }
        return instance;
    }

    /**
     * 创建转换器
     * @param agentId 句柄id
     * @param format 输出格式
     * @param outputFilePath 输出文件路径
     * @param sampleRate 采样率
     * @param channels 声道数
     * @param bitsPerSample 采样位数
     * @return 是否创建成功
     */
    public boolean createTransformer(String agentId, String format, String outputFilePath, int sampleRate, int channels, int bitsPerSample) {
        // Applies the MP3 defaults: bit rate 128 and quality 7.
        return createTransformer(agentId, format, outputFilePath, sampleRate, channels, bitsPerSample, 128, 7);
    }

    public boolean createTransformer(String agentId, String format, String outputFilePath, int sampleRate, int channels, int bitsPerSample, int mp3BitRate, int mp3Quality) {
        // A null or empty id, format or path fails before anything is created or finished.
        if (TextUtils.isEmpty(agentId) || TextUtils.isEmpty(format) || TextUtils.isEmpty(outputFilePath)) {
            return false;
        }

        try {
            // The transformer is built before the existing entry is touched, so an unsupported
            // format leaves any transformer already under agentId running.
            CommPcmTransformer transformer = createTransformerByFormat(format, mp3BitRate, mp3Quality);
            if (transformer == null) {
                return false;
            }

            // A transformer already under this id is finished first.
            cancelTransform(agentId);

            // If init throws, the previous transformer has already been finished and removed and
            // the new one is never stored, so the id ends up with no transformer.
            transformer.init(outputFilePath, sampleRate, channels, bitsPerSample);
            transformerMap.put(agentId, transformer);
            return true;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 写入PCM数据
     * @param agentId 句柄id
     * @param pcmData PCM数据
     * @return 是否写入成功
     */
    public boolean writePcmData(String agentId, byte[] pcmData) {
        // Null or empty data counts as failure. There is no offset or length form; the whole array
        // is always written.
        if (TextUtils.isEmpty(agentId) || pcmData == null || pcmData.length == 0) {
            return false;
        }

        CommPcmTransformer transformer = transformerMap.get(agentId);
        // An unknown id, or one already finished, returns false.
        if (transformer == null) {
            return false;
        }

        try {
            transformer.write(pcmData, 0, pcmData.length);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 完成转换
     * @param agentId 句柄id
     * @return 转换后的文件路径，失败返回null
     */
    public String finishTransform(String agentId) {
        if (TextUtils.isEmpty(agentId)) {
            return null;
        }

        CommPcmTransformer transformer = transformerMap.get(agentId);
        if (transformer == null) {
            return null;
        }

        try {
            // The path is read before finishing, so it can be returned on success.
            String outputPath = transformer.getOutputFilePath();
            transformer.finish();
            transformerMap.remove(agentId);
            return outputPath;
        } catch (IOException e) {
            e.printStackTrace();
            // The entry is dropped on failure too, so the caller gets null and later writes to
            // this id return false.
            transformerMap.remove(agentId);
            return null;
        }
    }

    /**
     * 取消转换
     * @param agentId 句柄id
     */
    public void cancelTransform(String agentId) {
        if (TextUtils.isEmpty(agentId)) {
            return;
        }

        // Finishes the transformer the same way finishTransform does but returns no path; the
        // written file is not deleted.
        CommPcmTransformer transformer = transformerMap.get(agentId);
        if (transformer != null) {
            try {
                transformer.finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
            transformerMap.remove(agentId);
        }
    }

    /**
     * 根据格式创建转换器
     */
    private CommPcmTransformer createTransformerByFormat(String format, int mp3BitRate, int mp3Quality) {
        // Matching ignores case, so "MP3" also works. format is non-null here because
        // createTransformer has already checked it.
        switch (format.toLowerCase()) {
            case FORMAT_MP3:
                CommPcmToMp3Transformer mp3Transformer = new CommPcmToMp3Transformer();
                mp3Transformer.setBitRate(mp3BitRate);
                mp3Transformer.setQuality(mp3Quality);
                return mp3Transformer;

            default:
                return null;
        }
    }

    /**
     * 清理所有转换器
     */
    public void clear() {
        // Every transformer is finished even if an earlier one throws, and then the map is
        // emptied.
        for (CommPcmTransformer transformer : transformerMap.values()) {
            try {
                transformer.finish();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        transformerMap.clear();
    }
}
