/*
 * Represents a device reached through another connection: data is wrapped by wrapChildCommand and
 * written through the parent, commands are tagged as child commands, and OTA updates run on the
 * parent. Reading device info and setting a child callback only log a warning.
 */
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.utils.BleLog;

import java.io.File;

public class PelbeDexBleChildBluetooth extends PelbeDexBleBluetooth {

    public final PelbeDexBleBluetooth parentBluetooth;

    public PelbeDexBleChildBluetooth(PelbeDexBleDevice bleDevice, PelbeDexBleBluetooth parent) {
        super(bleDevice, parent);
        this.parentBluetooth = parent;
    }

    @Override
    public final void sendCommand(String command, byte[] data, boolean needACK, int interval) {
        // The "#child" suffix marks the command as a child command before the parent class sends
        // it.
        command += "#child";
        // The caller's interval is always replaced by 500.
        interval = 500;
        super.sendCommand(command, data, needACK, interval);
    }

    @Override
    public final void writeData(byte[] data) {
        // The payload is wrapped first, then written by the parent connection.
        data = wrapChildCommand(data);
        parentBluetooth.writeData(data);
    }

    public final PelbeDexBleBluetooth getParentBluetooth() {
        return parentBluetooth;
    }

    @Override
    public void otaUpdate(File file, boolean hasOta, final int packetSize, PelbeDexBleOTACallback callback) {
        // Both OTA forms run on the parent with the second flag true; this form passes no firmware
        // version.
        parentBluetooth.startOta(false, true, file, hasOta, null, packetSize, callback);
    }

    @Override
    public void otaUpdate(File file, String firmwareVersion, final int packetSize, PelbeDexBleOTACallback callback) {
        // This form sets the first flag true and passes hasOta as false.
        parentBluetooth.startOta(true, true, file, false, firmwareVersion, packetSize, callback);
    }

    @Override
    public void readDeviceInfo() {
        // Nothing is read.
        BleLog.w("child device not support readDeviceInfo()");
    }

    @Override
    public void setChildCallback(PelbeDexBleChildCallback childCallback) {
        BleLog.w("child device not support setChildCallback()");
    }
}
