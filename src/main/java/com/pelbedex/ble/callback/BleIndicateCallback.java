/*
 * Callback for an indication subscription: reports whether enabling succeeded or failed, then
 * delivers each changed characteristic value as bytes.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

//启用indication
public abstract class BleIndicateCallback extends BleBaseCallback {

    public abstract void onIndicateSuccess();

    public abstract void onIndicateFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);

}
