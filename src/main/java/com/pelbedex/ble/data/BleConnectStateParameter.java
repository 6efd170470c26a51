/*
 * Holds a connection status code that is set at construction, plus an active flag that stays false
 * until setActive is called. Both are also public fields.
 */
package com.pelbedex.ble.data;

/**
 * 连接参数
 */
public class BleConnectStateParameter {

    public int status;

    public boolean active;

    public BleConnectStateParameter(int status){
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
