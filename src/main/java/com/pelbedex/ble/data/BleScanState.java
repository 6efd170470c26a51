/*
 * Scan states with codes: idle is -1 and scanning is 1, read through the field or the getter.
 */
package com.pelbedex.ble.data;

public enum BleScanState {

    STATE_IDLE(-1),
    STATE_SCANNING(1);

    public final int code;

    BleScanState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

}
