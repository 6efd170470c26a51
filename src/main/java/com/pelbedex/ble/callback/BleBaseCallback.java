package com.pelbedex.ble.callback;

import android.os.Handler;

/**
 * 通用回调
 */
public abstract class BleBaseCallback {

    /**
     * Both fields stay null until they are set, either through the setters or by direct
     * assignment.
     */
    public String key;
    public Handler handler;

    public Handler getHandler() {
        return handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
