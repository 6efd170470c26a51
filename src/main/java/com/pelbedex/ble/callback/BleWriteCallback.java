/*
 * Callback for a characteristic write: it receives progress or a BleException.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

public abstract class BleWriteCallback extends BleBaseCallback {

    /**
     * Reports which write out of total has just completed, along with the bytes sent in it.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);

}
