/*
 * Holds one entry of the device's recording-file list as plain fields with getters and setters.
 * The field names are kept as they are, so a list passed through JS still maps onto the same
 * properties.
 */
package com.pelbedex.ble.data;

/**
 * 设备上的一条录音文件记录（文件列表中的一项）。属性名与uni_tincard的TinCardFileData一致，列表经JS传递后仍能对应。
 */
public class PelbeDexFile {

    public int sn;            // 录音序号
    /**
     * An int, so sizes past Integer.MAX_VALUE bytes do not fit.
     */
    public int size;          // 文件大小（byte）
    public String name;       // 文件名称
    public int scene;         // 使用场景
    public long startTime;    // 开始采集时间
    public long endTime;      // 结束采集时间
    /**
     * A long, so it can hold an unsigned 32-bit checksum without going negative.
     */
    public long crc;          // 文件校验值
    public int frameSize;     // 帧大小
    public int transferStatus; // 传输状态，设备未给出时为-1

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getTransferStatus() {
        return transferStatus;
    }

    public void setTransferStatus(int transferStatus) {
        this.transferStatus = transferStatus;
    }

    @Override
    public String toString() {
        // Leaves crc and transferStatus out, so log lines built from it do not show them.
        return "PelbeDexFile{sn=" + sn + ", name='" + name + "', size=" + size + ", scene=" + scene + ", startTime=" + startTime
                + ", endTime=" + endTime + ", frameSize=" + frameSize + "}";
    }
}
