/*
 * Mutable pair of sn and offset, both 0 until set, reachable as public fields or through the
 * accessors.
 */
package com.pelbedex.ble.data;

public class PelbeDexDownloadFile {

    public int sn;
    public int offset;

    public int getOffset() {
        return offset;
    }

    public int getSn() {
        return sn;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }
}
