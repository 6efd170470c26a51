/*
 * Listener for connection lifecycle events, keyed to PelbeDexBleDevice.
 */
package com.pelbedex.ble.callback;

import android.bluetooth.BluetoothGatt;

import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;

/**
 * gatt回调
 */
public interface PelbeDexBleConnectCallback {

    /**
     * Mirrors BleGattCallback but passes PelbeDexBleDevice instead of BleDevice.
     */
    void onStartConnect(PelbeDexBleDevice device);

    /**
     * Called on failure with the cause; on success it receives the connected gatt and status code.
     */
    void onConnectFail(PelbeDexBleDevice device, BleException exception);

    void onConnectSuccess(PelbeDexBleDevice device, BluetoothGatt gatt, int status);

    /**
     * The first argument tells whether the disconnect was active.
     */
    void onDisConnected(boolean isActiveDisConnected, PelbeDexBleDevice device, BluetoothGatt gatt, int status);

}
