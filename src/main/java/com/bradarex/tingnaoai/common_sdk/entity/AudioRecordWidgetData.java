/*
 * Holds a recording flag, a title, content text and a duration in seconds, and implements
 * Serializable. The constructors replace a null title or content with defaults, while the setters
 * store values as given, so title and content can still become null later. Two helpers turn time
 * into text: getFormattedDuration derives HH:mm:ss from the stored seconds, and
 * parseDurationFromTitle pulls a clock string already embedded in the title. toString includes the
 * formatted duration as well as the raw fields.
 */
package com.bradarex.tingnaoai.common_sdk.entity;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 音频录制Widget数据实体类
 * 
 * 主要功能：
 * 1. 存储录音状态和相关信息
 * 2. 提供数据序列化和反序列化支持
 * 3. 提供便捷的数据访问方法
 */
public class AudioRecordWidgetData implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * 是否正在录音
     */
    private boolean isRecording;
    
    /**
     * 录音标题
     */
    private String title;
    
    /**
     * 录音内容/描述
     */
    private String content;
    
    /**
     * 录音时长（秒）
     */
    private long duration;
    
    /**
     * 默认构造函数
     */
    public AudioRecordWidgetData() {
        this.isRecording = false;
        this.title = "实时录音";
        this.content = "";
        this.duration = 0;
    }
    
    /**
     * 构造函数
     * 
     * @param isRecording 是否正在录音
     * @param title 录音标题
     * @param content 录音内容
     * @param duration 录音时长（秒）
     */
    public AudioRecordWidgetData(boolean isRecording, String title, String content, long duration) {
        this.isRecording = isRecording;
        // A null title falls back to the same default the no-argument constructor uses.
        this.title = title != null ? title : "实时录音";
        this.content = content != null ? content : "";
        this.duration = duration;
    }
    
    /**
     * 获取录音状态
     * 
     * @return true表示正在录音，false表示未录音
     */
    public boolean isRecording() {
        return isRecording;
    }
    
    /**
     * 设置录音状态
     * 
     * @param recording 是否正在录音
     */
    public void setRecording(boolean recording) {
        isRecording = recording;
    }
    
    /**
     * 获取录音标题
     * 
     * @return 录音标题
     */
    public String getTitle() {
        return title;
    }
    
    /**
     * 设置录音标题
     * 
     * @param title 录音标题
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * 获取录音内容
     * 
     * @return 录音内容
     */
    public String getContent() {
        return content;
    }
    
    /**
     * 设置录音内容
     * 
     * @param content 录音内容
     */
    public void setContent(String content) {
        this.content = content;
    }
    
    /**
     * 获取录音时长
     * 
     * @return 录音时长（秒）
     */
    public long getDuration() {
        return duration;
    }
    
    /**
     * 设置录音时长
     * 
     * @param duration 录音时长（秒）
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    /**
     * 获取格式化的时长字符串
     * 
     * @return 格式化的时长字符串 (HH:mm:ss)
     */
    public String getFormattedDuration() {
        // Example: 3725 seconds gives 3725/3600 = 1 hour, (3725 % 3600)/60 = 125/60 = 2 minutes
        // and 3725 % 60 = 5 seconds, so "01:02:05"; hours are not wrapped, so 90000 gives
        // "25:00:00".
        long hours = duration / 3600;
        long minutes = (duration % 3600) / 60;
        long seconds = duration % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    
    /**
     * 从标题中解析时长
     * 
     * @return 解析出的时长字符串，如 "00:05" 或 "00:00"
     */
    public String parseDurationFromTitle() {
        // The returned shape depends on the title: HH:mm:ss when the title holds one, otherwise
        // mm:ss, with "00:00" for a missing, empty or clock-free title.
        if (title == null || title.isEmpty()) {
            return "00:00";
        }
        
        // 尝试匹配 HH:mm:ss 格式
        Pattern pattern = Pattern.compile("(\\d{2}:\\d{2}:\\d{2})");
        Matcher matcher = pattern.matcher(title);
        // The three-part pattern is tried first because the two-part one would also match
        // "01:02:03" and return only "01:02".
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        // 尝试匹配 mm:ss 格式
        pattern = Pattern.compile("(\\d{2}:\\d{2})");
        matcher = pattern.matcher(title);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        return "00:00";
    }
    
    @Override
    public String toString() {
        return "AudioRecordWidgetData{" +
                "isRecording=" + isRecording +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", duration=" + duration +
                ", formattedDuration='" + getFormattedDuration() + '\'' +
                '}';
    }
}
