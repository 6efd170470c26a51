/*
 * Write callback that only logs: a successful write is logged as text when it is at most 40 bytes
 * long and as a hex string when longer, and a failure is logged as a warning.
 */
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.HexUtil;

class LogWriteCallback extends BleWriteCallback {
    @Override
    public void onWriteSuccess(int current, int total, byte[] justWrite) {
        BleLog.i("onWriteSuccess : " + (justWrite.length > 40 ? HexUtil.formatHexString(justWrite, true) : new String(justWrite)));
    }

    @Override
    public void onWriteFailure(BleException exception) {
        BleLog.w("onWriteFailure: " + exception);
    }
}
