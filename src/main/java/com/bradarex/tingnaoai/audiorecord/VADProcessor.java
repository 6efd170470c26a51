/*
 * Turns a stream of per-frame voice-activity probabilities into SpeechState values, using three
 * probability thresholds and two wall-clock timeouts, and keeps running frame statistics.
 * detectSpeech is called once per frame. It updates the speech-context flag and the last speech
 * time, and later frames use these to decide whether a quiet frame is the tail or pause of ongoing
 * speech or real silence. The counters and min/max probabilities feed getStatisticsReport.
 * resetStatistics clears only those, while reset also returns the state machine to SILENCE. All
 * fields are plain fields updated without synchronization.
 */
package com.bradarex.tingnaoai.audiorecord;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * VAD处理器 - 调整阈值版 v2.0
 */
public class VADProcessor {
    
    private static final String TAG = "VAD Processor";
    
    // ======================================================================
    // 核心阈值配置
    // ======================================================================

    // 检测阈值
    private static final float THRESHOLD_STRONG_SPEECH = 0.15f;  // 明确的人声，将其作为VAD关键判断阈值
    private static final float THRESHOLD_SPEECH = 0.03f;         // 可能的人声
    private static final float THRESHOLD_SILENCE = 0.01f;        // 静音阈值

    // 时间阈值
    private static final long SPEECH_CONTEXT_TIMEOUT = 500;      // 语音上下文超时 (ms)
    /**
     * The tail window is shorter than the context window. Example: a 0.02 frame arriving 150 ms
     * after the last speech frame is SPEECH_TAIL, but at 250 ms it is LOW_ENERGY and the context
     * is dropped. A following 0.005 frame is then SILENCE even though less than 500 ms have
     * passed.
     */
    private static final long SPEECH_TAIL_TIMEOUT = 200;         // 语音尾音超时 (ms)
    
    // ======================================================================
    // 状态管理
    // ======================================================================
    private boolean inSpeechContext = false;           // 是否在语音上下文中
    private long lastSpeechTime = 0;                   // 最后一次检测到语音的时间
    private long lastStrongSpeechTime = 0;             // 最后一次强语音时间
    private SpeechState currentState = SpeechState.SILENCE;
    private SpeechState previousState = SpeechState.SILENCE;
    
    // 统计计数
    private long strongSpeechFrameCount = 0;
    private long speechFrameCount = 0;
    private long silenceFrameCount = 0;
    private long totalFrameCount = 0;
    private float maxVadProb = 0.0f;
    /**
     * Max starts at 0 and min at 1, so the first probability within 0 to 1 replaces both.
     */
    private float minVadProb = 1.0f;

    public VADProcessor() {
        TnLogUtil.iDebug(TAG, "VAD处理器初始化 - v2.0");
        TnLogUtil.iDebug(TAG, String.format("阈值配置: 强语音>%.2f, 语音>%.2f, 静音<%.2f", 
            THRESHOLD_STRONG_SPEECH, THRESHOLD_SPEECH, THRESHOLD_SILENCE));
    }
    
    /**
     * 检测语音状态 - 主要方法
     * 
     * @param vadProbability VAD检测到的语音概率 (0.0-1.0)
     * @return 当前的语音状态
     */
    public SpeechState detectSpeech(float vadProbability) {
        // Timeouts measure wall-clock time between calls, not frame counts, so a slow caller or a
        // system clock change shifts which branch a quiet frame takes.
        long currentTime = System.currentTimeMillis();
        totalFrameCount++;
        
        // 更新统计
        if (vadProbability > maxVadProb) {
            maxVadProb = vadProbability;
        }
        if (vadProbability < minVadProb) {
            minVadProb = vadProbability;
        }
        
        // The state is saved before classification so that logStateChange can log transitions
        // only, not every frame.
        previousState = currentState;
        
        // 分级检测逻辑
        if (vadProbability > THRESHOLD_STRONG_SPEECH) {
            // 级别1: 明确的人声
            currentState = SpeechState.STRONG_SPEECH;
            // The comparisons are strict: exactly 0.15 falls to SPEECH, exactly 0.03 to the
            // low-energy branch and exactly 0.01 to the silence branch.
            inSpeechContext = true;
            lastSpeechTime = currentTime;
            lastStrongSpeechTime = currentTime;
            strongSpeechFrameCount++;
            logStateChange("强语音", vadProbability);
            
        } else if (vadProbability > THRESHOLD_SPEECH) {
            // 级别2: 可能的人声
            currentState = SpeechState.SPEECH;
            inSpeechContext = true;
            lastSpeechTime = currentTime;
            speechFrameCount++;
            logStateChange("语音", vadProbability);
            
        } else if (vadProbability > THRESHOLD_SILENCE) {
            // 级别3: 低能量，区分有无上下文
            long timeSinceLastSpeech = currentTime - lastSpeechTime;
            
            if (inSpeechContext && timeSinceLastSpeech < SPEECH_TAIL_TIMEOUT) {
                // 有语音上下文，可能是尾音
                currentState = SpeechState.SPEECH_TAIL;
                // Tail frames count as speech in the statistics even though they are below the
                // speech threshold.
                speechFrameCount++;
                logStateChange("语音尾音", vadProbability, timeSinceLastSpeech);
            } else {
                // 无语音上下文，是无效的低能量
                currentState = SpeechState.LOW_ENERGY;
                // Dropping the context here means that later quiet frames cannot become PAUSE
                // until a frame above 0.03 sets the context again.
                inSpeechContext = false;
                silenceFrameCount++;
                logStateChange("低能量", vadProbability, timeSinceLastSpeech);
            }
            
        } else {
            // 静音或环境噪音
            long timeSinceLastSpeech = currentTime - lastSpeechTime;
            
            if (inSpeechContext && timeSinceLastSpeech < SPEECH_CONTEXT_TIMEOUT) {
                // 短暂停顿，保持上下文
                currentState = SpeechState.PAUSE;
                // Pause frames are quiet but still count as speech, which keeps short gaps inside
                // an utterance from inflating the silence ratio.
                speechFrameCount++;
                logStateChange("短暂停顿", vadProbability, timeSinceLastSpeech);
            } else {
                // 长时间静音，退出语音上下文
                currentState = SpeechState.SILENCE;
                inSpeechContext = false;
                silenceFrameCount++;
                // Logged only when leaving a state whose isSpeech() is true. Silence after
                // LOW_ENERGY or after silence itself is not logged.
                if (previousState.isSpeech()) {
                    logStateChange("静音 (语音结束)", vadProbability, timeSinceLastSpeech);
                }
            }
        }
        
        return currentState;
    }
    
    /**
     * 记录状态变化日志
     */
    private void logStateChange(String stateName, float vadProb) {
        // A repeated state writes nothing, so a steady stream of frames in one state produces a
        // single log line.
        if (currentState != previousState) {
            TnLogUtil.debug(TAG, String.format("%s: VAD=%.3f", stateName, vadProb));
        }
    }

    /**
     * 记录状态变化日志 (带时间信息)
     */
    private void logStateChange(String stateName, float vadProb, long timeMs) {
        if (currentState != previousState) {
            TnLogUtil.debug(TAG, String.format("%s: VAD=%.3f (距上次语音%dms)", stateName, vadProb, timeMs));
        }
    }
    
    /**
     * 获取当前状态
     */
    public SpeechState getCurrentState() {
        return currentState;
    }
    
    /**
     * 获取前一个状态
     */
    public SpeechState getPreviousState() {
        return previousState;
    }
    
    /**
     * 检查是否在语音上下文中
     */
    public boolean isInSpeechContext() {
        return inSpeechContext;
    }
    
    /**
     * 获取统计信息
     */
    public String getStatisticsReport() {
        // Guards the divisions below against a zero frame count.
        if (totalFrameCount == 0) {
            return "无统计数据";
        }
        
        // Each branch of detectSpeech increments exactly one of the three counters, so the three
        // ratios add up to 100%. Example: 10 frames with 2 strong, 5 speech and 3 silent give
        // 20.0%, 50.0% and 30.0%.
        float strongRatio = (strongSpeechFrameCount * 100.0f) / totalFrameCount;
        float speechRatio = (speechFrameCount * 100.0f) / totalFrameCount;
        float silenceRatio = (silenceFrameCount * 100.0f) / totalFrameCount;
        
        return String.format(
            "VAD统计:\n" +
            "  总帧数: %d\n" +
            "  强语音: %d帧 (%.1f%%)\n" +
            "  语音: %d帧 (%.1f%%)\n" +
            "  静音: %d帧 (%.1f%%)\n" +
            "  VAD范围: %.3f - %.3f",
            totalFrameCount,
            strongSpeechFrameCount, strongRatio,
            speechFrameCount, speechRatio,
            silenceFrameCount, silenceRatio,
            minVadProb, maxVadProb
        );
    }
    
    /**
     * 重置统计信息
     */
    public void resetStatistics() {
        strongSpeechFrameCount = 0;
        speechFrameCount = 0;
        silenceFrameCount = 0;
        totalFrameCount = 0;
        maxVadProb = 0.0f;
        // Restores the starting values so that the next frame sets both min and max again.
        minVadProb = 1.0f;
        TnLogUtil.debug(TAG, "统计信息已重置");
    }
    
    /**
     * 完全重置处理器
     */
    public void reset() {
        inSpeechContext = false;
        // With lastSpeechTime at 0 and the context cleared, the first quiet frames after a reset
        // go straight to LOW_ENERGY or SILENCE.
        lastSpeechTime = 0;
        lastStrongSpeechTime = 0;
        currentState = SpeechState.SILENCE;
        previousState = SpeechState.SILENCE;
        resetStatistics();
        TnLogUtil.iDebug(TAG, "VAD处理器已重置");
    }
}
