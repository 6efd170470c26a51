/*
 * Defines five recorder states, each carrying display text and a numeric code. Each state also
 * answers which actions (start, pause, resume, stop) are allowed from it. Codes run 0 to 4 in
 * declaration order, and fromCode maps them back, falling back to the not-ready state.
 */
package com.bradarex.tingnaoai.audiorecord;

/**
 * 录音状态枚举类
 */
public enum RecordingStatus {
    
    // 录音状态枚举值
    STATUS_NO_READY("未开始", 0),    // 准备前
    STATUS_READY("预备", 1),        // 准备就绪
    STATUS_START("录音中", 2),      // 录音状态
    STATUS_PAUSE("暂停", 3),        // 暂停状态
    STATUS_STOP("停止", 4);         // 停止状态
    
    private final String description;  // 状态描述
    private final int code;           // 状态码
    
    /**
     * 构造函数
     * 
     * @param description 状态描述
     * @param code 状态码
     */
    RecordingStatus(String description, int code) {
        this.description = description;
        this.code = code;
    }
    
    /**
     * 获取状态描述
     * 
     * @return 状态描述字符串
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * 获取状态码
     * 
     * @return 状态码
     */
    public int getCode() {
        return code;
    }
    
    /**
     * 根据状态码获取枚举值
     * 
     * @param code 状态码
     * @return 对应的枚举值，如果找不到返回STATUS_NO_READY
     */
    public static RecordingStatus fromCode(int code) {
        // A linear scan over the five values. An unknown code such as 7 or -1 yields
        // STATUS_NO_READY.
        for (RecordingStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return STATUS_NO_READY; // 默认返回未开始状态
    }
    
    /**
     * 判断是否可以开始录音
     * 
     * @return true表示可以开始录音，false表示不能开始录音
     */
    public boolean canStart() {
        // Starting is refused only while recording or paused.
        return this == STATUS_NO_READY || this == STATUS_READY || this == STATUS_STOP;
    }
    
    /**
     * 判断是否可以暂停录音
     * 
     * @return true表示可以暂停，false表示不能暂停
     */
    public boolean canPause() {
        return this == STATUS_START;
    }
    
    /**
     * 判断是否可以恢复录音
     * 
     * @return true表示可以恢复，false表示不能恢复
     */
    public boolean canResume() {
        return this == STATUS_PAUSE;
    }
    
    /**
     * 判断是否可以停止录音
     * 
     * @return true表示可以停止，false表示不能停止
     */
    public boolean canStop() {
        // Stopping is allowed from a running or a paused recording.
        return this == STATUS_START || this == STATUS_PAUSE;
    }
    
    /**
     * 判断是否正在录音
     * 
     * @return true表示正在录音，false表示未在录音
     */
    public boolean isRecording() {
        return this == STATUS_START;
    }
    
    /**
     * 判断是否处于活动录音状态
     * 
     * @return true表示处于活动录音状态，false表示处于非活动状态
     */
    public boolean isActiveRecording() {
        // Same test as isRecording, so a paused recording does not count as active.
        return this == STATUS_START;
    }
    
    @Override
    public String toString() {
        // For example, STATUS_PAUSE prints as "暂停(3)".
        return description + "(" + code + ")";
    }
}
