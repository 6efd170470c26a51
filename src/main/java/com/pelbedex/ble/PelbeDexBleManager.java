/*
 * Wraps a BLE library manager and a per-device connection controller into one app-wide entry point
 * for scanning, connecting and sending commands to devices. init must run first, because it sets
 * bleManager and bluetoothController, and nearly every method dereferences one of them. Scanning
 * stores the caller's callback in scanCallback and starts the library scan with a
 * FilterScanCallback. That callback clears the shared devices list, passes each sighting through
 * findOrCreateDevice, and forwards only wrappers that pass the idMark and localName filters.
 * Device commands look up the connection object the controller keeps for the device and only log a
 * warning when there is none; OTA failures also go to the callback. Download and Wi-Fi calls fall
 * back to the controller's Wi-Fi registry.
 */
package com.pelbedex.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.net.Network;
import android.text.TextUtils;

import com.pelbedex.ble.bluetooth.OTAUpdate;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetoothController;
import com.pelbedex.ble.callback.BleScanCallback;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.callback.PelbeDexNetworkCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.scan.BleScanRuleConfig;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.HexUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public class PelbeDexBleManager {

    // Null until init runs, so calling any Bluetooth helper, scan, connect-state or disconnect
    // method before init throws NullPointerException.
    public BleManager bleManager;
    // Results of the current scan, in order of first acceptance. The list is cleared when a scan
    // starts and grows only through findOrCreateDevice. onScanFinished hands out this very list,
    // not a copy, so a caller that keeps it will see it emptied by the next scan.
    public final ArrayList<PelbeDexBleDevice> devices = new ArrayList<>();
    // Read by FilterScanCallback each time an event arrives, not captured when the scan starts.
    // Each scan call replaces it, and it is set back to null once a finish has been delivered.
    public PelbeDexBleScanCallback scanCallback;
    // Built by init from the app key. Every command method resolves a device to its connection
    // object through it, so a device has no working commands until connect has built one here.
    public PelbeDexBleBluetoothController bluetoothController;

    // Created lazily by getInstance and returned on every later call.
    public static PelbeDexBleManager instance;

    /**
     * 获取NvEasyBleManager单例
     */
    public static PelbeDexBleManager getInstance() {
        // Only the first call creates the manager; later calls return the same object, so devices
        // and scanCallback are shared by all callers.
        if (instance == null) {
            instance = new PelbeDexBleManager();
        }
        return instance;
    }

    /**
     * 获取当前SDK版本号
     */
    public static String getVersion() {
        return "1.1.8";
    }

    /**
     * 初始化蓝牙操作对象
     *
     * @param context   Application Context
     */
    public void init(Application context, String appKey) {
        // The app key is passed only to the bluetooth controller. Calling init again replaces
        // the controller, so connections tracked by the old one are no longer reachable through
        // this manager.
        bleManager = BleManager.getInstance();
        bleManager.init(context);
        // Library logging is switched off every time init runs.
        bleManager.enableLog(false);
        bluetoothController = new PelbeDexBleBluetoothController(appKey);
    }

    /**
     * 蓝牙是否打开
     *
     * @return true 蓝牙已打开
     */
    public boolean isBlueEnable() {
        // Like the other Bluetooth helpers below, this only delegates to the library manager and
        // needs init to have run.
        return bleManager.isBlueEnable();
    }

    /**
     * 去打开蓝牙
     */
    public void enableBluetooth() {
        bleManager.enableBluetooth();
    }

    /**
     * 获取BluetoothManager
     *
     * @return BluetoothManager
     */
    public BluetoothManager getBluetoothManager() {
        return bleManager.getBluetoothManager();
    }

    /**
     * 获取BluetoothAdapter
     *
     * @return BluetoothAdapter
     */
    public BluetoothAdapter getBluetoothAdapter() {
        return bleManager.getBluetoothAdapter();
    }

    /**
     * 去关闭蓝牙
     */
    public void disableBluetooth() {
        bleManager.disableBluetooth();
    }

    public PelbeDexBleBluetoothController getPelbeDexBleBluetoothController() {
        return bluetoothController;
    }

    /**
     * 请求扫描设备
     */
    public void scan(PelbeDexBleScanCallback callback) {
        // Passes null for both filters, so every device that can be converted is accepted, with
        // the fixed timeout of the three-argument form.
        scan(null, null, callback);
    }

    // Filters by idMark only; localName is left null, which the filter treats as match-anything.
    public void scan(String idMark, PelbeDexBleScanCallback callback) {
        scan(idMark, null, callback);
    }

    // Uses a fixed timeout of 10000, the same value the one- and two-argument forms get by calling
    // this one.
    public void scan(String idMark, String localName, PelbeDexBleScanCallback callback) {
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(10000)
                .build();
        // The scan rule is installed before bleManager.scan so that this scan runs with the
        // timeout just built.
        bleManager.initScanRule(bleScanRuleConfig);

        // Stored before the scan starts because FilterScanCallback reads this field when
        // onScanStarted arrives; a callback stored afterwards could miss that event.
        scanCallback = callback;
        bleManager.scan(new FilterScanCallback(this, idMark, localName));
    }

    // Same flow as the three-argument form, but with the caller's timeout and no localName filter.
    public void scan(String idMark, int scanTimeOut, PelbeDexBleScanCallback callback) {
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(scanTimeOut)
                .build();
        bleManager.initScanRule(bleScanRuleConfig);

        scanCallback = callback;
        bleManager.scan(new FilterScanCallback(this, idMark, null));
    }

    // Caller's timeout, no filters at all.
    public void scan(int scanTimeOut, PelbeDexBleScanCallback callback) {
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder()
                .setScanTimeOut(scanTimeOut)
                .build();
        bleManager.initScanRule(bleScanRuleConfig);

        scanCallback = callback;
        bleManager.scan(new FilterScanCallback(this, null, null));
    }

    // Returns the wrapper already held in devices if one wraps the same underlying device;
    // otherwise converts the sighting and keeps it only if it passes both filters. A null or empty
    // filter accepts any value, and a non-empty one needs exact equality. Example: filterIdMark
    // "A1" with a device whose idMark is "A1" and a null filterLocalName adds and returns the
    // wrapper. An idMark of "B2" returns null and stores nothing.
    public final PelbeDexBleDevice findOrCreateDevice(BleDevice device, String filterIdMark, String filterLocalName) {
        //已发现设备中查找设备
        for (PelbeDexBleDevice foundDevice : devices) {
            // A match returns without checking the filters again. When this is called from
            // FilterScanCallback that still holds, because the list was cleared at scan start and
            // only filtered wrappers were added.
            if (foundDevice.getDevice().equals(device.getDevice())) {
                return foundDevice;
            }
        }
        //封装设备对象
        PelbeDexBleDevice foundDevice = PelbeDexBleDevice.convertDevice(device);
        //未找到设备，并且能通过过滤条件
        if (foundDevice != null
                && (TextUtils.isEmpty(filterIdMark) || filterIdMark.equals(foundDevice.getIdMark()))
                && (TextUtils.isEmpty(filterLocalName) || filterLocalName.equals(foundDevice.getLocalName()))) {
            devices.add(foundDevice);
            return foundDevice;
        }
        // Rejected sightings are not remembered, so the same device is converted and filtered
        // again on every later sighting.
        return null;
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        // Only asks the library to cancel; devices and scanCallback are left untouched here.
        bleManager.cancelScan();
    }

    /**
     * 获取NvEasyBle连接对象的连接状态
     *
     * @param device 要获取状态的NvEasyBle连接对象
     * @return 当前连接状态
     */
    public int getConnectState(PelbeDexBleDevice device) {
        return bleManager.getConnectState(device);
    }

    /**
     * 判断NvEasy设备是否已连接
     *
     * @param device 要判断的NvEasy设备对象
     * @return true 已连接  false 未连接
     */
    public boolean isConnected(PelbeDexBleDevice device) {
        return bleManager.isConnected(device);
    }

    /**
     * 根据MAC地址判断NvEasy设备的连接状态
     *
     * @param mac 设备的MAC地址
     * @return true 已连接  false 未连接
     */
    public boolean isConnected(String mac) {
        return bleManager.isConnected(mac);
    }

    /**
     * 根据MAC地址检查设备，idMark不为空时建立设备对象并返回，否则返回null
     *
     * @param mac           设备mac地址
     * @param productName   设备的产品名
     * @param idMark        设备的IdMark字段
     * @param scanRecord    广播原始byte数组
     */
    public PelbeDexBleDevice checkDevice(String mac, String productName, String idMark, byte[] scanRecord) {
        // Builds a wrapper for a known address without scanning, and the result is not added to
        // devices. BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a
        // malformed address.
        if (!TextUtils.isEmpty(idMark)) {
            return PelbeDexBleDevice.convertDevice(bleManager.getBluetoothAdapter().getRemoteDevice(mac), idMark, productName, scanRecord);
        }
        return null;
    }

    public PelbeDexBleDevice checkDevice(String mac, String idMark, byte[] scanRecord) {
        // Uses "PelbeDex" as the default product name.
        return checkDevice(mac, "PelbeDex", idMark, scanRecord);
    }

    /**
     * 连接NvEasy设备
     *
     * @param device          PelbeDexBle连接对象
     * @param connectCallback 设备连接结果监听
     * @param bleCallback     NvEasy蓝牙交互回调
     */
    public BluetoothGatt connect(PelbeDexBleDevice device, PelbeDexBleConnectCallback connectCallback, PelbeDexBleCallback bleCallback) {
        // Both checks run before the controller is asked to build anything, so a null callback
        // throws without touching the controller; device itself is not checked.
        if (connectCallback == null) {
            throw new IllegalArgumentException("PelbeDexBleConnectCallback can not be Null!");
        } else if (bleCallback == null) {
            throw new IllegalArgumentException("PelbeDexBleCallback can not be Null!");
        }
        // The controller builds the connection object for this device around bleCallback, and the
        // value returned by that object's connect is passed back unchanged.
        return bluetoothController.buildConnectingBle(device, bleCallback).connect(device, connectCallback);
    }

    /**
     * 断开NvEasy设备连接
     *
     * @param device 要断开的NvEasy设备对象
     */
    public void disconnect(PelbeDexBleDevice device) {
        // Disconnects through the library manager, not through the controller.
        bleManager.disconnect(device);
    }

    public void otaUpdate(PelbeDexBleDevice device, File upgradePackage, boolean forceUpgrade, PelbeDexBleOTACallback ota) {
        // Forced-upgrade variant with the packet size taken from OTAUpdate.DEFAULT_PACKET_SIZE.
        otaUpdate(device, upgradePackage, forceUpgrade, OTAUpdate.DEFAULT_PACKET_SIZE, ota);
    }

    // When the device has no connection object, the failure goes to onFail with DEVICE_LOST on the
    // caller's thread, so callers handle it the same way as other OTA failures. A null ota is
    // allowed and then only the warning is logged.
    public void otaUpdate(PelbeDexBleDevice device, File upgradePackage, boolean forceUpgrade, int packetSize, PelbeDexBleOTACallback ota) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.otaUpdate(upgradePackage, forceUpgrade, packetSize, ota);
        } else {
            BleLog.w("This device not connect(otaUpdate)!");
            if (ota != null) {
                ota.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_LOST, "device is not connected!"));
            }
        }
    }

    public void otaUpdate(PelbeDexBleDevice device, File upgradePackage, String firmwareVersion, PelbeDexBleOTACallback ota) {
        // This variant passes a firmware version instead of a force flag. The default packet
        // size is 448.
        otaUpdate(device, upgradePackage, firmwareVersion, OTAUpdate.DEFAULT_PACKET_SIZE, ota);
    }

    // Same lookup and DEVICE_LOST reporting as the force-flag variant; firmwareVersion and
    // packetSize are passed through unchanged.
    public void otaUpdate(PelbeDexBleDevice device, File upgradePackage, String firmwareVersion, int packetSize, PelbeDexBleOTACallback ota) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.otaUpdate(upgradePackage, firmwareVersion, packetSize, ota);
        } else {
            BleLog.w("This device not connect(otaUpdate)!");
            if (ota != null) {
                ota.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_LOST, "device is not connected!"));
            }
        }
    }


    // From here on each command method follows one pattern: resolve the device through the
    // controller and forward the arguments unchanged. When there is no connection object, only a
    // warning is logged, so the caller gets no exception and no callback.
    public void stopOtaUpdate(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.stopOtaUpdate();
        } else {
            BleLog.w("This device not connect(stopOtaUpdate)!");
        }
    }

    // clearLocal and clearRemote are forwarded as given; this layer does not check them.
    public void unboundDevice(PelbeDexBleDevice device, boolean clearLocal, boolean clearRemote) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.unboundDevice(clearLocal, clearRemote);
        } else {
            BleLog.w("This device not connect(unboundDevice)!");
        }
    }

    public void unpairDevice(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.unpairDevice();
        } else {
            BleLog.w("This device not connect(unpairDevice)!");
        }
    }

    public void boundDevice(PelbeDexBleDevice device, boolean clearLocal) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.boundDevice(clearLocal);
        } else {
            BleLog.w("This device not connect(boundDevice)!");
        }
    }

    // The four identifiers are forwarded in this order, with no validation here.
    public void pairDevice(PelbeDexBleDevice device, String authSN, String earphoneMac, String caseMac, String labelSN) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.pairDevice(authSN, earphoneMac, caseMac, labelSN);
        } else {
            BleLog.w("This device not connect(pairDevice)!");
        }
    }

    public void factoryMode(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.factoryMode();
        } else {
            BleLog.w("This device not connect(factoryMode)!");
        }
    }

    // Numeric settings such as eq, mode and anc are not range-checked at this layer; the
    // connection object receives them exactly as passed.
    public void setEQ(PelbeDexBleDevice device, int eq) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setEQ(eq);
        } else {
            BleLog.w("This device not connect(setEQ)!");
        }
    }

    public void switchAIMode(PelbeDexBleDevice device, int mode) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.switchAIMode(mode);
        } else {
            BleLog.w("This device not connect(switchAIMode)!");
        }
    }

    public void setANC(PelbeDexBleDevice device, int anc) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setANC(anc);
        } else {
            BleLog.w("This device not connect(setANC)!");
        }
    }

    public void setButtonFunction(PelbeDexBleDevice device, int button, int function) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setButtonFunction(button, function);
        } else {
            BleLog.w("This device not connect(setButtonFunction)!");
        }
    }

    public void setVolume(PelbeDexBleDevice device, int volume) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setVolume(volume);
        } else {
            BleLog.w("This device not connect(setVolume)!");
        }
    }

    public void setPlay(PelbeDexBleDevice device, int play) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setPlay(play);
        } else {
            BleLog.w("This device not connect(setPlay)!");
        }
    }

    // packetLength and totalLength are forwarded as given and are not compared with data.length
    // here.
    public void playOpus(PelbeDexBleDevice device, byte[] data, int packetLength, int totalLength) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.playOpus(data, packetLength, totalLength);
        } else {
            BleLog.w("This device not connect(playOpus)!");
        }
    }


    // select chooses what leftGain and rightGain apply to inside the connection object; no check
    // happens here.
    public void setMicGain(PelbeDexBleDevice device, int select, int leftGain, int rightGain) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setMicGain(select, leftGain, rightGain);
        } else {
            BleLog.w("This device not connect(setMicGain)!");
        }
    }

    public void setOffTime(PelbeDexBleDevice device, int offTime) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setOffTime(offTime);
        } else {
            BleLog.w("This device not connect(setOffTime)!");
        }
    }

    public void setBleName(PelbeDexBleDevice device, String name) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setBleName(name);
        } else {
            BleLog.w("This device not connect(setBleName)!");
        }
    }

    // The key is included in the warning, so the log shows which custom command was dropped.
    public void custom(PelbeDexBleDevice device, String key, String value) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.custom(key, value);
        } else {
            BleLog.w("This device not connect(custom " + key + ")!");
        }
    }

    public void queryDeviceStorage(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryDeviceStorage();
        } else {
            BleLog.w("This device not connect(queryDeviceStorage)!");
        }
    }

    public void queryAuthSN(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryAuthSN();
        } else {
            BleLog.w("This device not connect(queryAuthSN)!");
        }
    }

    public void queryOffTime(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryOffTime();
        } else {
            BleLog.w("This device not connect(queryOffTime)!");
        }
    }

    public void queryBluetoothName(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryBluetoothName();
        } else {
            BleLog.w("This device not connect(queryBluetoothName)!");
        }
    }

    public void setBluetoothName(PelbeDexBleDevice device, String name) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setBluetoothName(name);
        } else {
            BleLog.w("This device not connect(setBluetoothName)!");
        }
    }

    public void queryCall(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryCall();
        } else {
            BleLog.w("This device not connect(queryCall)!");
        }
    }

    public void querySwitch(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.querySwitch();
        } else {
            BleLog.w("This device not connect(querySwitch)!");
        }
    }

    public void queryBattery(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryBattery();
        } else {
            BleLog.w("This device not connect(queryBattery)!");
        }
    }

    public void queryVersion(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryVersion();
        } else {
            BleLog.w("This device not connect(queryVersion)!");
        }
    }

    public void queryEdr(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryEdr();
        } else {
            BleLog.w("This device not connect(queryEdr)!");
        }
    }

    public void queryBleName(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryBleName();
        } else {
            BleLog.w("This device not connect(queryBleName)!");
        }
    }

    // mic is forwarded unchanged to choose which gain is queried.
    public void queryMicGain(PelbeDexBleDevice device, int mic) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryMicGain(mic);
        } else {
            BleLog.w("This device not connect(queryMicGain)!");
        }
    }

    public void setActive(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setActive();
        } else {
            BleLog.w("This device not connect(setActive)!");
        }
    }

    public void readDeviceInfo(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.readDeviceInfo();
        } else {
            BleLog.w("This device not connect(readDeviceInfo)!");
        }
    }

    public void find(PelbeDexBleDevice device, int type) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.find(type);
        } else {
            BleLog.w("This device not connect(find)!");
        }
    }

    // Only the BLE connection object is consulted, not the Wi-Fi registry used by the download
    // methods.
    public void switchNetwork(PelbeDexBleDevice device, boolean enable) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.switchNetwork(enable);
        } else {
            BleLog.w("This device not connect(switchNetwork)!");
        }
    }

    public void queryNetworkState(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryNetworkState();
        } else {
            BleLog.w("This device not connect(queryNetworkState)!");
        }
    }

    public void queryNetworkInfo(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryNetworkInfo();
        } else {
            BleLog.w("This device not connect(queryNetworkInfo)!");
        }
    }

    public void queryNetworkServerInfo(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.queryNetworkServerInfo();
        } else {
            BleLog.w("This device not connect(queryNetworkServerInfo)!");
        }
    }

    // environment and serverType are forwarded as given, as they are in setNetworkServerUrl below.
    public void switchNetworkServer(PelbeDexBleDevice device, int environment, int serverType) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.switchNetworkServer(environment, serverType);
        } else {
            BleLog.w("This device not connect(switchNetworkServer)!");
        }
    }

    public void setNetworkServerInterval(PelbeDexBleDevice device, int min) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setNetworkServerInterval(min);
        } else {
            BleLog.w("This device not connect(setNetworkServerInterval)!");
        }
    }

    public void setNetworkServerUrl(PelbeDexBleDevice device, int environment, int serverType, String url) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setNetworkServerUrl(environment, serverType, url);
        } else {
            BleLog.w("This device not connect(setNetworkServerURL)!");
        }
    }

    public void getFilesList(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.getFilesList();
        } else {
            BleLog.w("This device not connect(getFilesList)!");
        }
    }

    // sn and fileName are both forwarded; this layer does not check that they refer to the same
    // file.
    public void deleteRecordFile(PelbeDexBleDevice device, int sn, String fileName) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.deleteRecordFile(sn, fileName);
        } else {
            BleLog.w("This device not connect(deleteRecordFile)!");
        }
    }

    // Falls back to the Wi-Fi registry when the controller has no BLE connection object, so an
    // object registered by switchWifi(true) can still run downloads. The warning is logged only
    // when both lookups fail.
    public void downloadRecordFiles(PelbeDexBleDevice device, List<PelbeDexDownloadFile> files, boolean deleteAfterDownload, boolean useWifi) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth == null) {
            eaBleBluetooth = bluetoothController.getWifiBluetooth(device);
        }
        if (eaBleBluetooth != null) {
            eaBleBluetooth.downloadRecordFiles(files, deleteAfterDownload, useWifi);
        } else {
            BleLog.w("This device not connect(downloadRecordFiles)!");
        }
    }

    // Uses the same two-step lookup as downloadRecordFiles, so a download started through the
    // Wi-Fi registry can be stopped the same way.
    public void stopDownloadFiles(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth == null) {
            eaBleBluetooth = bluetoothController.getWifiBluetooth(device);
        }
        if (eaBleBluetooth != null) {
            eaBleBluetooth.stopDownloadFiles();
        } else {
            BleLog.w("This device not connect(stopDownloadFiles)!");
        }
    }

    public void record(PelbeDexBleDevice device, int action, int type) {
        // The default quality is 1.
        record(device, action, type, 1);
    }

    // action, type and quality are forwarded unchanged; the three-argument form supplies quality.
    public void record(PelbeDexBleDevice device, int action, int type, int quality) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.record(action, type, quality);
        } else {
            BleLog.w("This device not connect(record)!");
        }
    }

    public void formatDeviceStorage(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.formatDeviceStorage();
        } else {
            BleLog.w("This device not connect(formatDeviceStorage)!");
        }
    }

    // When enabling, the BLE connection object is first copied into the Wi-Fi registry, and the
    // Wi-Fi lookup then finds it. When disabling, the off command is sent before the object is
    // removed from the registry, so it still receives switchWifi(false). Example: switchWifi(d,
    // false, x) for a device never enabled finds nothing in the registry and only logs a warning.
    public void switchWifi(PelbeDexBleDevice device, boolean enable, boolean delayOpen) {
        if (enable) {
            PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
            bluetoothController.addWifiBluetooth(eaBleBluetooth);
        }
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getWifiBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.switchWifi(enable, delayOpen);
            if (!enable) bluetoothController.removeWifiBluetooth(eaBleBluetooth);
        } else {
            BleLog.w("Wifi is off or device parameter is required(switchWifi)!");
        }
    }

    // Prefers the BLE connection object and falls back to the Wi-Fi registry. It returns that
    // object's result, or false when neither lookup finds one.
    public boolean reconnectWifi(PelbeDexBleDevice device) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth == null) {
            eaBleBluetooth = bluetoothController.getWifiBluetooth(device);
        }
        if (eaBleBluetooth != null) {
            return eaBleBluetooth.reconnectWifi();
        } else {
            BleLog.w("Wifi is off or device parameter is required(reconnectWifi)!");
        }
        return false;
    }

    // The network and both endpoint addresses are handed to the connection object unchanged. The
    // result is that object's return value, or false when no object is found.
    public boolean onConnectedWifi(PelbeDexBleDevice device, Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth == null) {
            eaBleBluetooth = bluetoothController.getWifiBluetooth(device);
        }
        if (eaBleBluetooth != null) {
            return eaBleBluetooth.onConnectedWifi(network, serverIp, serverPort, clientIp, clientPort);
        } else {
            BleLog.w("Wifi is off or device parameter is required(onConnectedWifi)!");
        }
        return false;
    }

    // Callbacks are stored on the per-device connection object, so they can only be set after
    // connect has built one. Before that the call is only logged and the callback is dropped; the
    // same holds for the two setters below.
    public void setNetworkCallback(PelbeDexBleDevice device, PelbeDexNetworkCallback networkCallback) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setNetworkCallback(networkCallback);
        } else {
            BleLog.w("This device not connect(setNetworkCallback)!");
        }
    }

    public void setFilesCallback(PelbeDexBleDevice device, PelbeDexBleFilesCallback filesCallback) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setFilesCallback(filesCallback);
        } else {
            BleLog.w("This device not connect(setFilesCallback)!");
        }
    }

    public void setChildCallback(PelbeDexBleDevice device, PelbeDexBleChildCallback childCallback) {
        PelbeDexBleBluetooth eaBleBluetooth = bluetoothController.getBleBluetooth(device);
        if (eaBleBluetooth != null) {
            eaBleBluetooth.setChildCallback(childCallback);
        } else {
            BleLog.w("This device not connect(setChildCallback)!");
        }
    }

    /**
     * 扫描回调：按idMark和localName过滤设备，并转发给NvEasyBleManager的扫描回调
     */
    static class FilterScanCallback extends BleScanCallback {

        /**
         * The three fields are fixed when the scan starts, so every event from one scan is
         * filtered the same way.
         */
        public final PelbeDexBleManager manager;
        public final String idMarkFilter;
        public final String localNameFilter;

        public FilterScanCallback(PelbeDexBleManager manager, String idMark, String localName) {
            this.manager = manager;
            this.idMarkFilter = idMark;
            this.localNameFilter = localName;
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            // Sightings already wrapped during onScanning return their existing wrapper, so
            // nothing is added twice. The callback receives the filtered devices list, not the raw
            // scanResultList.
            for (BleDevice bleDevice : scanResultList) {
                this.manager.findOrCreateDevice(bleDevice, this.idMarkFilter, this.localNameFilter);
            }
            if (this.manager.scanCallback != null) {
                this.manager.scanCallback.onScanFinished(this.manager.devices);
                // Cleared after delivery, so a finish is reported to a callback once. Later
                // events, including ones from an older FilterScanCallback, find no callback until
                // scan is called again.
                this.manager.scanCallback = null;
            }
        }

        @Override
        public void onScanStarted(boolean success) {
            // Cleared before the callback is told, so the callback sees an empty list at start.
            // This also empties any list a caller kept from the previous onScanFinished.
            this.manager.devices.clear();
            if (this.manager.scanCallback != null) {
                this.manager.scanCallback.onScanStarted(success);
            }
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            // A null result means the sighting failed conversion or the filters, and nothing is
            // logged or forwarded. A device seen again returns its existing wrapper, so the
            // callback can receive the same wrapper many times in one scan.
            PelbeDexBleDevice device = this.manager.findOrCreateDevice(bleDevice, this.idMarkFilter, this.localNameFilter);
            if (device != null) {
                BleLog.i("device detected  ------  name: " + device.getName() + "  mac: " + device.getMac() + "  Rssi: " + device.getRssi() + "  idMark: " + device.getIdMark() + "  localName: " + device.getLocalName() + "  deviceCode: " + device.getDeviceCode() + "  scanRecord: " + HexUtil.formatHexString(device.getScanRecord(), true));
                if (this.manager.scanCallback != null) {
                    this.manager.scanCallback.onScanning(device);
                }
            }
        }
    }
}
