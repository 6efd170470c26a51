package com.pelbedex.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.exception.BleException;

/**
 * gatt回调
 */
public abstract class BleGattCallback extends BluetoothGattCallback {

    /**
     * 开始连接
     */
    public abstract void onStartConnect();

    /**
     * 连接失败
     *
     * @param bleDevice  device
     * @param exception  exception
     */
    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    /**
     * 连接成功
     *
     * @param bleDevice  device
     * @param gatt  gatt
     * @param status 成功状态码
     */
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * 连接中断
     *
     * @param isActiveDisConnected 是否主动断开
     * @param device device
     * @param gatt gatt
     * @param status 状态码
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

}
