/*
 * Tracks connection objects for one app key in three maps keyed by device key: devices still
 * connecting, open BLE connections and Wi-Fi connections. buildConnectingBle reuses an entry that
 * is connecting or open, or else creates one and files it as connecting; callers then store it
 * with addBleBluetooth or addWifiBluetooth and drop it with the remove methods. Every method is
 * synchronized on the controller, so all three maps share one lock.
 */
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.utils.BleLruHashMap;

import java.util.HashMap;

public class PelbeDexBleBluetoothController {

    public final String appKey;

    /**
     * 当前打开的连接
     */
    public final BleLruHashMap bleBluetooths;
    public final BleLruHashMap wifiBluetooths;

    /**
     * 正在连接的连接
     */
    public final HashMap connectingBluetooths;

    public PelbeDexBleBluetoothController(String name) {
        // Both open-connection maps are built with the manager's maximum connection count.
        bleBluetooths = new BleLruHashMap(BleManager.getInstance().getMaxConnectCount());
        wifiBluetooths = new BleLruHashMap(BleManager.getInstance().getMaxConnectCount());
        connectingBluetooths = new HashMap<>();
        appKey = name;
    }

    public synchronized PelbeDexBleBluetooth buildConnectingBle(PelbeDexBleDevice bleDevice, PelbeDexBleCallback callback) {
        // A device still connecting is checked before an open one, so a pending key never gets a
        // second new object.
        if (connectingBluetooths.containsKey(bleDevice.getKey())) {
            return (PelbeDexBleBluetooth) connectingBluetooths.get(bleDevice.getKey());
        } else if (isContainDevice(bleDevice)) {
            return (PelbeDexBleBluetooth) bleBluetooths.get(bleDevice.getKey());
        }
        // The new object goes only into the connecting map; it reaches bleBluetooths only through
        // addBleBluetooth.
        PelbeDexBleBluetooth bluetooth = new PelbeDexBleBluetooth(bleDevice, appKey, callback);
        connectingBluetooths.put(bluetooth.getDeviceKey(), bluetooth);
        return bluetooth;
    }

    public synchronized void addBleBluetooth(PelbeDexBleBluetooth bluetooth) {
        // The first object stored under a key is kept and a later one with that key is ignored,
        // unlike addWifiBluetooth.
        if (null != bluetooth && !bleBluetooths.containsKey(bluetooth.getDeviceKey())) {
            bleBluetooths.put(bluetooth.getDeviceKey(), bluetooth);
        }
    }

    public synchronized void addWifiBluetooth(PelbeDexBleBluetooth bluetooth) {
        if (null != bluetooth) {
            // Here the newer object replaces the stored one.
            if (wifiBluetooths.containsKey(bluetooth.getDeviceKey())) {
                removeWifiBluetooth(bluetooth);
            }
            wifiBluetooths.put(bluetooth.getDeviceKey(), bluetooth);
        }
    }

    public synchronized PelbeDexBleBluetooth getBleBluetooth(PelbeDexBleDevice device) {
        // Going through isContainDevice makes a null device return null.
        if (isContainDevice(device)) {
            return (PelbeDexBleBluetooth) bleBluetooths.get(device.getKey());
        }
        return null;
    }

    public synchronized PelbeDexBleBluetooth getWifiBluetooth(PelbeDexBleDevice device) {
        if (null != device && wifiBluetooths.containsKey(device.getKey())) {
            return (PelbeDexBleBluetooth) wifiBluetooths.get(device.getKey());
        }
        return null;
    }

    public synchronized void removeBleBluetooth(PelbeDexBleBluetooth bleBluetooth) {
        if (null != bleBluetooth) {
            bleBluetooths.remove(bleBluetooth.getDeviceKey());
        }
    }

    public synchronized void removeConnectingBle(PelbeDexBleBluetooth bluetooth) {
        if (null != bluetooth) {
            connectingBluetooths.remove(bluetooth.getDeviceKey());
        }
    }

    public synchronized void removeWifiBluetooth(PelbeDexBleBluetooth bluetooth) {
        if (null != bluetooth) {
            wifiBluetooths.remove(bluetooth.getDeviceKey());
        }
    }

    public synchronized boolean isContainDevice(PelbeDexBleDevice bleDevice) {
        // Checks only open BLE connections, not connecting or Wi-Fi ones.
        return bleDevice != null && bleBluetooths.containsKey(bleDevice.getKey());
    }


}
