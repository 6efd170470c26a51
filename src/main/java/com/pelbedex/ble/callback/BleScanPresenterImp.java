/*
 * Scan event contract: one call when scanning starts, with a success flag, and one call per device
 * found.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.BleDevice;

public interface BleScanPresenterImp {
    void onScanStarted(boolean isSuccess);
    void onScanning(BleDevice bleDevice);
}
