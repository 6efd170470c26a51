/*
 * Callback for a notification subscription: reports whether enabling succeeded or failed, then
 * passes on each changed characteristic value as a byte array.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

//启用notify
public abstract class BleNotifyCallback extends BleBaseCallback {

    /**
     * Defaults to false through the no-argument constructor. The callback only stores the flag and
     * exposes it through isNoMainThread; it does not act on it itself.
     */
    public boolean noMainThread;

    public BleNotifyCallback() {
    }

    public BleNotifyCallback(boolean noMainThread) {
        this.noMainThread = noMainThread;
    }

    public boolean isNoMainThread() {
        return noMainThread;
    }

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);

}
