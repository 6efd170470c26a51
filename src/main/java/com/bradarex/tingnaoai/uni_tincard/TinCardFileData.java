package com.bradarex.tingnaoai.uni_tincard;

/**
 * 文件数据结构体
 */
public class TinCardFileData {
    public int index;            // 文件序号
    public String name;          // 文件名称
    public int frameSize;        // 帧大小
    public long startTime;       // 开始采集时间
    public long endTime;         // 结束采集时间
    /**
     * Stored as an int, so a file over Integer.MAX_VALUE bytes cannot be represented.
     */
    public int size;       // 文件大小（byte）
    /**
     * downloadOffset and downloadedSize are separate fields; this code does not relate them.
     */
    public int downloadOffset; // 下载的文件大小（byte）
    public String filePath;    // 文件路径
    public String pcmFilePath; // 解码后的pcm格式文件路径
    public String oggFilePath; // 存储为ogg格式文件路径
    public long beginTime;       // 开始下载时间（毫秒）
    public long finishTime;      // 完成下载时间（毫秒）
    public boolean bleOrWifi;    // 录音文件采用Wifi传输或BLE传输
    public int scene;             // 使用场景
    public int sn;                // 录音序号
    public int downloadedSize;   // (已下载文件大小)
    public boolean downloaded;   // 此文件是否已下载完成
    /**
     * true only when the CRC check passed.
     */
    public boolean checked;      // 此文件CRC校验结果是否为正
}
