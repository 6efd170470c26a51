/*
 * Holds one scanned BLE device, with its system device object, signal strength, raw advertisement
 * bytes and the time it was found, in a form that can pass through a Parcel. The Parcel
 * constructor and writeToParcel must keep the same field order. The getters return null or an
 * empty key when no device is set.
 */
package com.pelbedex.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * 扫描到的BLE设备：系统设备对象、信号强度、广播原始数据和发现时间
 */
public class BleDevice implements Parcelable {

    public BluetoothDevice device;
    public byte[] scanRecord;
    public int rssi;
    public long timestampNanos;

    /**
     * Leaves rssi, scanRecord and timestampNanos at 0, null and 0.
     */
    public BleDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public BleDevice(Parcel in) {
        // Reads the fields in the order writeToParcel writes them: device, scanRecord, rssi,
        // timestampNanos; changing one order without the other misreads every later field.
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanRecord = in.createByteArray();
        rssi = in.readInt();
        timestampNanos = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeByteArray(scanRecord);
        dest.writeInt(rssi);
        dest.writeLong(timestampNanos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel in) {
            return new BleDevice(in);
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };

    /**
     * 设备唯一标识：名称加MAC地址
     */
    public String getKey() {
        // With no device the key is the empty string; if the name is null, string concatenation
        // puts "null" in front of the address.
        if (device != null) {
            return device.getName() + device.getAddress();
        }
        return "";
    }

    public String getName() {
        return device != null ? device.getName() : null;
    }

    public String getMac() {
        return device != null ? device.getAddress() : null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestampNanos() {
        return timestampNanos;
    }
}
