/*
 * Callback for one characteristic read: it receives either the bytes read or a BleException.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

//特征值读取
public abstract class BleReadCallback extends BleBaseCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);

}
