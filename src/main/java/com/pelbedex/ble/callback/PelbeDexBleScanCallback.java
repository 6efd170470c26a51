package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.PelbeDexBleDevice;

import java.util.List;

/**
 * Same events as BleScanPresenterImp plus a finish list, but typed with PelbeDexBleDevice.
 */
public interface PelbeDexBleScanCallback {

    void onScanStarted(boolean isSuccess);

    void onScanning(PelbeDexBleDevice bleDevice);

    void onScanFinished(List<PelbeDexBleDevice> scanResultList);

}
