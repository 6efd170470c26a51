/*
 * Callback for an RSSI read: it receives either the signal value or a BleException.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

public abstract class BleRssiCallback extends BleBaseCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);

}
