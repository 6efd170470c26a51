/*
 * Scan callback: it gets start and per-device events, an optional no-op onLeScan, and the complete
 * result list when scanning finishes.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.BleDevice;

import java.util.List;

/**
 * 扫描回调
 */
public abstract class BleScanCallback implements BleScanPresenterImp {

    public void onLeScan(BleDevice bleDevice) {

    }

    /**
     * 当搜索完成时调用
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);

}
