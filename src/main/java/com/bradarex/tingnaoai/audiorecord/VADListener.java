/*
 * Turns a stream of per-frame voice probabilities into speech start and end events plus a running
 * quality grade, and writes both to the debug log. Each onVADUpdate call adds the frame to running
 * totals, then steps a two-state machine (silence or voice). The machine enters speech after 10
 * frames in a row above 0.5 and leaves it after 50 frames in a row below 0.3. Every 100th frame
 * the mean probability is logged with a grade. getQualityAssessment and getVoiceRatio compute the
 * same mean on demand, and reset clears every counter and the state.
 */
package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * VAD 数据监听
 * 
 * 日志标签：TNRecord VAD
 * 
 * 功能：
 * - 监听 VAD 的数据结果
 * - 判断是不是当前有语音数据
 * - 判断当前语句的质量
 * - 从连续有音频数据，到一段时间没有音频数据，即为一句话结束
 */
public class VADListener implements AudioRecordManager.VADCallback {
    private static final String TAG = ("TNRecord" + " VAD");
    
    // VAD 统计数据
    private float totalVadScore = 0f;      // VAD 分数总和
    private int frameCount = 0;            // 处理的帧数
    /**
     * Only the streak for the transition that is pending can grow; every other branch sets it back
     * to zero, so it counts strictly consecutive frames.
     */
    private int consecutiveVoiceFrames = 0; // 连续有声帧数
    private int consecutiveSilenceFrames = 0; // 连续静默帧数
    
    // 状态标志
    private boolean isInVoiceSegment = false; // 是否在语音段中
    
    // VAD 阈值
    private static final float VOICE_THRESHOLD = 0.5f;  // VAD 概率阈值：大于 0.5 认为是有语音
    /**
     * Values from 0.3 to 0.5 count as neither voice nor silence, so in either state they fall into
     * the active or silent branch and clear both streaks.
     */
    private static final float SILENCE_THRESHOLD = 0.3f; // 静默阈值：小于 0.3 认为是静默
    
    /**
     * VAD 数据更新回调（每帧调用）
     * 
     * @param vadProbability VAD 概率值（0.0-1.0，越大表示有语音的可能性越高）
     * @param timestamp 音频帧时间戳
     */
    @Override
    public void onVADUpdate(float vadProbability, long timestamp) {
        // 1. 更新统计数据
        totalVadScore += vadProbability;
        frameCount++;
        
        // 2. 判断语音状态
        boolean isCurrentlyVoice = vadProbability > VOICE_THRESHOLD;
        boolean isCurrentlySilence = vadProbability < SILENCE_THRESHOLD;
        
        // 3. 状态机逻辑
        if (!isInVoiceSegment && isCurrentlyVoice) {
            // 静默 -> 语音：需要连续 10 帧才确认为语音开始
            consecutiveVoiceFrames++;
            consecutiveSilenceFrames = 0;
            
            // Example: nine frames at 0.8 and then one at 0.4 take the silent branch, which zeroes
            // the streak, so ten fresh frames above 0.5 are needed before speech starts.
            if (consecutiveVoiceFrames >= 10) {
                // ✅ 语音开始（从静默到语音，已确认 10 帧）
                isInVoiceSegment = true;
                onVoiceStart(timestamp, vadProbability);
                // Cleared so that the next silence-to-voice transition counts from zero again.
                consecutiveVoiceFrames = 0;
            }
        } else if (isInVoiceSegment && isCurrentlySilence) {
            // 语音 -> 静默：需要连续 50 帧的静默才确认为语音结束
            // 从连续有音频数据，到一段时间没有音频数据，即为一句话结束
            consecutiveSilenceFrames++;
            consecutiveVoiceFrames = 0;
            
            // In the voice state, one frame at 0.3 or above goes to the active branch and zeroes
            // this streak, so the 50-frame count restarts.
            if (consecutiveSilenceFrames >= 50) {
                // ✅ 语音结束（连续 50 帧没有音频数据，一句话结束）
                isInVoiceSegment = false;
                onVoiceEnd(timestamp, vadProbability);
                consecutiveSilenceFrames = 0;
            }
        } else if (isInVoiceSegment) {
            // 正在语音中
            onVoiceActive(timestamp, vadProbability);
            consecutiveSilenceFrames = 0;
            consecutiveVoiceFrames = 0;
        } else {
            // 正在静默中
            onSilence(timestamp, vadProbability);
            consecutiveVoiceFrames = 0;
            consecutiveSilenceFrames = 0;
        }
        
        // 4. 每 100 帧报告一次统计信息
        if (frameCount % 100 == 0) {
            reportStatistics();
        }
    }
    
    /**
     * 语音开始
     */
    private void onVoiceStart(long timestamp, float vadProbability) {
        TnLogUtil.debug(TAG, String.format(
            "【VAD】检测到语音开始 | 时间: %d | VAD概率: %.3f",
            timestamp,
            vadProbability
        ));
    }
    
    /**
     * 语音结束
     */
    private void onVoiceEnd(long timestamp, float vadProbability) {
        TnLogUtil.debug(TAG, String.format(
            "【VAD】检测到语音结束 | 时间: %d | VAD概率: %.3f",
            timestamp,
            vadProbability
        ));
    }
    
    /**
     * 语音活动中
     */
    private void onVoiceActive(long timestamp, float vadProbability) {
    }
    
    /**
     * 静默中
     */
    private void onSilence(long timestamp, float vadProbability) {
    }
    
    /**
     * 报告统计信息
     */
    private void reportStatistics() {
        // From onVADUpdate frameCount is already a positive multiple of 100, but direct calls
        // could reach zero, and the float division would then give NaN.
        if (frameCount == 0) {
            return;
        }
        
        float avgVadScore = totalVadScore / frameCount;
        // This is the mean probability scaled to 0-100, not the share of voiced frames: frames
        // 0.9, 0.9, 0.0 and 0.2 sum to 2.0, average 0.5 and give 50.
        float voiceRatio = avgVadScore * 100f; // 平均 VAD 分数的百分比
        
        // 根据平均 VAD 分数评估质量
        String quality;
        // Cut points are strict, so exactly 70 grades 良好 and exactly 20 grades 较差; 50 from the
        // example above lands in 良好.
        if (voiceRatio > 70) {
            quality = "优秀（语音清晰）";
        } else if (voiceRatio > 40) {
            quality = "良好";
        } else if (voiceRatio > 20) {
            quality = "一般（噪音较多）";
        } else {
            quality = "较差（主要是噪音或静音）";
        }
        
        TnLogUtil.debug(TAG, String.format(
            "【VAD统计】处理帧数: %d | 平均VAD: %.3f | 语音占比: %.1f%% | 质量评估: %s",
            frameCount,
            avgVadScore,
            voiceRatio,
            quality
        ));
    }
    
    /**
     * 获取当前质量评估（供外部调用）
     * 
     * @return 质量评估字符串
     */
    public String getQualityAssessment() {
        if (frameCount == 0) {
            return "暂无数据";
        }
        
        // Uses the same average and the same 70/40/20 cut points as reportStatistics but returns
        // short labels, so both must change together.
        float avgVadScore = totalVadScore / frameCount;
        float voiceRatio = avgVadScore * 100f;
        
        if (voiceRatio > 70) {
            return "优秀";
        } else if (voiceRatio > 40) {
            return "良好";
        } else if (voiceRatio > 20) {
            return "一般";
        } else {
            return "较差";
        }
    }
    
    /**
     * 获取语音占比（供外部调用）
     * 
     * @return 平均 VAD 分数的百分比（0-100）
     */
    public float getVoiceRatio() {
        if (frameCount == 0) {
            return 0f;
        }
        
        float avgVadScore = totalVadScore / frameCount;
        return avgVadScore * 100f;
    }
    
    /**
     * 重置统计数据（供外部调用）
     */
    public void reset() {
        // Clearing isInVoiceSegment here does not call onVoiceEnd, so a segment still open at
        // reset gets no end log.
        totalVadScore = 0f;
        frameCount = 0;
        consecutiveVoiceFrames = 0;
        consecutiveSilenceFrames = 0;
        isInVoiceSegment = false;
        
        TnLogUtil.debug(TAG, "【VAD】统计数据已重置");
    }
}
