/*
 * Gives empty bodies to the four abstract methods of the parent callback, so that a subclass must
 * supply only onConnectedStatus.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.ErrorType;

public abstract class PelbeDexBleChildCallback extends PelbeDexBleCallback {

    @Override
    public void onStream(byte[] data, int frameId, int total) {
    }

    @Override
    public void onBlePrepared() {

    }

    @Override
    public void onBleFailed(ErrorType errorType) {

    }

    @Override
    public void onCommandFailed(String command) {

    }

    /**
     * Reports connection changes together with whether the link is LE and the device address.
     */
    public abstract void onConnectedStatus(boolean connected, boolean isLe, String address);

}
