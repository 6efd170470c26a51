package com.pelbedex.ble;

import com.pelbedex.ble.callback.BleScanCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.HexUtil;

import java.util.List;

/**
 * 扫描回调：按idMark和localName过滤设备，并转发给NvEasyBleManager的扫描回调
 */
class PelbeDexBleManager$1 extends BleScanCallback {

    /**
     * Holds the manager whose devices list and scanCallback this listener reads and writes.
     */
    public final PelbeDexBleManager manager;
    public final String idMarkFilter;
    public final String localNameFilter;

    public PelbeDexBleManager$1(PelbeDexBleManager manager, String idMark, String localName) {
        this.manager = manager;
        this.idMarkFilter = idMark;
        this.localNameFilter = localName;
    }

    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
        // Results from the final list are also passed through findOrCreateDevice, so devices
        // missed during onScanning are still filtered and added. What is reported is the manager's
        // whole list, not only this result list.
        for (BleDevice bleDevice : scanResultList) {
            this.manager.findOrCreateDevice(bleDevice, this.idMarkFilter, this.localNameFilter);
        }
        if (this.manager.scanCallback != null) {
            this.manager.scanCallback.onScanFinished(this.manager.devices);
            // The callback is cleared after it finishes, so later scan events without a new scan()
            // call go nowhere.
            this.manager.scanCallback = null;
        }
    }

    @Override
    public void onScanStarted(boolean success) {
        // The list is cleared when a scan starts, so each scan reports only the devices it found
        // itself.
        this.manager.devices.clear();
        if (this.manager.scanCallback != null) {
            this.manager.scanCallback.onScanStarted(success);
        }
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        // findOrCreateDevice also returns devices already in the list, so a device seen repeatedly
        // is reported on every advertisement.
        PelbeDexBleDevice device = this.manager.findOrCreateDevice(bleDevice, this.idMarkFilter, this.localNameFilter);
        if (device != null) {
            BleLog.i("device detected  ------  name: " + device.getName() + "  mac: " + device.getMac() + "  Rssi: " + device.getRssi() + "  idMark: " + device.getIdMark() + "  localName: " + device.getLocalName() + "  deviceCode: " + device.getDeviceCode() + "  scanRecord: " + HexUtil.formatHexString(device.getScanRecord(), true));
            if (this.manager.scanCallback != null) {
                this.manager.scanCallback.onScanning(device);
            }
        }
    }
}
