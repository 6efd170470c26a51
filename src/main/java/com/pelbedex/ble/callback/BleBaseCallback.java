package com.pelbedex.ble.callback;

import android.os.Handler;

/**
 * 通用回调
 */
public abstract class BleBaseCallback {

    /**
     * Both fields stay null until they are set through the setters. They are private, so a
     * callback declared inside another class (OTAUpdate's) reaches that class's handler by name.
     */
    private String key;
    private Handler handler;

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
