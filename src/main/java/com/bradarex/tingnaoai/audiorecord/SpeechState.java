/*
 * Six speech-activity levels, each with a priority from 0 (strong speech) to 5 (silence). Every
 * level belongs to exactly one of two groups: isSpeech, which includes PAUSE, or isSilence, which
 * includes LOW_ENERGY.
 */
package com.bradarex.tingnaoai.audiorecord;

public enum SpeechState {
    STRONG_SPEECH("强语音", 0),
    SPEECH("语音", 1),
    SPEECH_TAIL("语音尾音", 2),
    PAUSE("停顿", 3),
    LOW_ENERGY("低能量", 4),
    SILENCE("静音", 5);

    private final String description;
    private final int priority;

    SpeechState(String description, int priority) {
        this.description = description;
        this.priority = priority;
    }

    public String getDescription() {
        return description;
    }

    public int getPriority() {
        return priority;
    }

    // 判断是否为语音状态
    public boolean isSpeech() {
        return this == STRONG_SPEECH || this == SPEECH || this == SPEECH_TAIL || this == PAUSE;
    }

    // 判断是否为静音或低能量
    public boolean isSilence() {
        return this == SILENCE || this == LOW_ENERGY;
    }
}
