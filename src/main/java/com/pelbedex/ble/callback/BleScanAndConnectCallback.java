/*
 * Joins the GATT connection callbacks with scan events, so one object follows scanning and then
 * connecting.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback implements BleScanPresenterImp {

    /**
     * Empty by default, so subclasses override it only when they need it.
     */
    public void onLeScan(BleDevice bleDevice) {

    }

    public abstract void onScanFinished(BleDevice bleDevice);

}
