/*
 * Runs BLE scanning and GATT connections for the app. scan feeds system results through the main
 * handler into onLeScanResult, which reports and de-duplicates devices until cancelScan or the
 * timeout. connect creates a BleConnection, which is itself the GATT callback, and stores it in
 * connections by device key. notify, read, write and setMtu look that connection up and act only
 * once it has reached the connected state. Every system callback is posted to the main thread
 * before it touches shared state, so the maps, the write queue and pending callbacks stay on one
 * thread as long as callers use the main thread too.
 */
package com.pelbedex.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleMtuChangedCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleReadCallback;
import com.pelbedex.ble.callback.BleScanCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.scan.BleScanRuleConfig;
import com.pelbedex.ble.utils.BleLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * BLE操作的底层单例：扫描、连接、服务发现、通知、读写和MTU。
 * 所有回调都在主线程上、在发起调用返回之后送达，回调里带回的是调用方传入的同一个设备对象。
 * 连接在服务发现完成后才算成功；连接状态由这里自己记录。
 */
public class BleManager {

    /**
     * Descriptor that a client writes to turn notifications for a characteristic on or off.
     */
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final int DEFAULT_MAX_CONNECT_COUNT = 7;
    /**
     * Every connection starts at DEFAULT_MTU, and setMtu refuses values outside DEFAULT_MTU to
     * MAX_MTU.
     */
    public static final int DEFAULT_MTU = 23;
    public static final int MAX_MTU = 512;

    private static final BleManager INSTANCE = new BleManager();

    public Application context;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * scan uses only its timeout, and 0 or less means the scan runs until cancelScan.
     */
    public BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder().build();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by BleDevice.getKey(), with at most one connection per key, because connect closes and
     * replaces an older one.
     */
    public final Map<String, BleConnection> connections = new HashMap<>();

    public ScanCallback leScanCallback;
    public BleScanCallback scanCallback;
    public final List<BleDevice> scanResults = new ArrayList<>();
    /**
     * One shared Runnable instance, so stopLeScan can remove a pending timeout by identity.
     */
    public final Runnable scanTimeout = this::cancelScan;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    /**
     * A null app leaves the manager uninitialised: isBlueEnable stays false, and scan and connect
     * fail through their callbacks.
     */
    public void init(Application app) {
        if (app == null) {
            return;
        }
        context = app;
        bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    public int getMaxConnectCount() {
        return DEFAULT_MAX_CONNECT_COUNT;
    }

    public boolean isBlueEnable() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @SuppressWarnings("deprecation")
    public void enableBluetooth() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
        }
    }

    @SuppressWarnings("deprecation")
    public void disableBluetooth() {
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.disable();
        }
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRuleConfig = config;
    }

    // ---------------------------------------------------------------- scan

    /**
     * 扫描设备：onScanStarted，然后每个新发现的设备一次onScanning，扫描时长到了或cancelScan时onScanFinished。
     * 新的扫描替换仍在进行的扫描。
     */
    public void scan(BleScanCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleScanCallback can not be Null!");
        }
        // Without an enabled adapter and an LE scanner, only onScanStarted(false) is posted and
        // the current scan state is left untouched.
        BluetoothLeScanner scanner = isBlueEnable() ? bluetoothAdapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            BleLog.e("Bluetooth not enable!");
            mainHandler.post(() -> callback.onScanStarted(false));
            return;
        }
        // Stops any running scan and drops its timeout and callback; the replaced callback never
        // receives onScanFinished.
        stopLeScan();
        scanCallback = callback;
        scanResults.clear();
        leScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The scanner instance is captured so that results from a scan that has since been
                // replaced can be told apart.
                ScanCallback self = this;
                mainHandler.post(() -> onLeScanResult(self, result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                BleLog.w("scan failed: " + errorCode);
                ScanCallback self = this;
                mainHandler.post(() -> {
                    // A failure from a scan that was already replaced is ignored. Otherwise it
                    // ends the scan as cancelScan would and delivers the results found so far.
                    if (leScanCallback == self) {
                        cancelScan();
                    }
                });
            }
        };
        // Posted before startScan, so onScanStarted(true) arrives after scan returns and ahead of
        // any result posted to the same queue.
        mainHandler.post(() -> callback.onScanStarted(true));
        // Without filters every advertiser is reported, and any filtering is up to the callback.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), leScanCallback);
        if (scanRuleConfig.getScanTimeOut() > 0) {
            mainHandler.postDelayed(scanTimeout, scanRuleConfig.getScanTimeOut());
        }
    }

    private void onLeScanResult(ScanCallback from, ScanResult result) {
        // Drops results posted by a scan that has since been cancelled or replaced.
        if (from != leScanCallback || scanCallback == null) {
            return;
        }
        BleDevice bleDevice = new BleDevice(result.getDevice(), result.getRssi(),
                result.getScanRecord() != null ? result.getScanRecord().getBytes() : null, result.getTimestampNanos());
        // onLeScan fires for every advertisement, repeats included, while onScanning fires only
        // the first time a BluetoothDevice is seen in this scan.
        scanCallback.onLeScan(bleDevice);
        for (BleDevice found : scanResults) {
            if (found.getDevice().equals(bleDevice.getDevice())) {
                return;
            }
        }
        scanResults.add(bleDevice);
        scanCallback.onScanning(bleDevice);
    }

    public void cancelScan() {
        // Captured before stopLeScan clears the field; cancelScan with no scan running posts
        // nothing.
        BleScanCallback callback = scanCallback;
        stopLeScan();
        if (callback != null) {
            // Copied before posting, so a new scan clearing scanResults does not change the list
            // onScanFinished receives.
            List<BleDevice> results = new ArrayList<>(scanResults);
            mainHandler.post(() -> callback.onScanFinished(results));
        }
    }

    private void stopLeScan() {
        mainHandler.removeCallbacks(scanTimeout);
        // The scanner is stopped only while Bluetooth is still on, but the fields are cleared
        // either way, so late results are dropped.
        if (leScanCallback != null && isBlueEnable() && bluetoothAdapter.getBluetoothLeScanner() != null) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(leScanCallback);
        }
        leScanCallback = null;
        scanCallback = null;
    }

    // ---------------------------------------------------------------- connection

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("BleGattCallback can not be Null!");
        }
        if (!isBlueEnable() || bleDevice == null || bleDevice.getDevice() == null) {
            BleLog.e("Bluetooth not enable or device is null!");
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER, "Bluetooth not enable or device is null!")));
            return null;
        }
        // Any older connection under the same key is removed and its gatt closed before the new
        // one is stored.
        BleConnection old = connections.remove(bleDevice.getKey());
        if (old != null && old.gatt != null) {
            old.gatt.close();
        }
        BleConnection connection = new BleConnection(bleDevice, callback);
        connections.put(bleDevice.getKey(), connection);
        // Posted before connectGatt runs, so onStartConnect reaches the caller before any state
        // callback from the new gatt.
        mainHandler.post(callback::onStartConnect);
        // autoConnect false makes one direct attempt, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection, BluetoothDevice.TRANSPORT_LE);
        if (connection.gatt == null) {
            connections.remove(bleDevice.getKey());
            mainHandler.post(() -> callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_GATT, "connectGatt failed")));
        }
        return connection.gatt;
    }

    public void disconnect(BleDevice bleDevice) {
        BleConnection connection = bleDevice != null ? connections.get(bleDevice.getKey()) : null;
        if (connection != null && connection.gatt != null) {
            // Marks the disconnect as requested, so onDisConnected reports it as active. The
            // connection stays in the map until the system confirms.
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnectState(bleDevice) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Matches on MAC instead of on the map key, and counts only connections that finished service
     * discovery.
     */
    public boolean isConnected(String mac) {
        for (BleConnection connection : connections.values()) {
            if (connection.state == BluetoothProfile.STATE_CONNECTED && connection.bleDevice.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    public int getConnectState(BleDevice bleDevice) {
        BleConnection connection = bleDevice != null ? connections.get(bleDevice.getKey()) : null;
        // Unknown devices read as disconnected, and a link still waiting for service discovery
        // reads as connecting.
        return connection != null ? connection.state : BluetoothProfile.STATE_DISCONNECTED;
    }

    public BluetoothGatt getBluetoothGatt(BleDevice bleDevice) {
        BleConnection connection = bleDevice != null ? connections.get(bleDevice.getKey()) : null;
        return connection != null ? connection.gatt : null;
    }

    public List<BluetoothGattService> getBluetoothGattServices(BleDevice bleDevice) {
        BluetoothGatt gatt = getBluetoothGatt(bleDevice);
        return gatt != null ? gatt.getServices() : new ArrayList<>();
    }

    public List<BluetoothGattCharacteristic> getBluetoothGattCharacteristics(BluetoothGattService service) {
        return service.getCharacteristics();
    }

    /**
     * Returns null unless services were discovered, so operations started before onConnectSuccess
     * fail through their callbacks.
     */
    private BleConnection connected(BleDevice bleDevice) {
        BleConnection connection = bleDevice != null ? connections.get(bleDevice.getKey()) : null;
        return connection != null && connection.state == BluetoothProfile.STATE_CONNECTED ? connection : null;
    }

    private static BluetoothGattCharacteristic findCharacteristic(BleConnection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || connection.gatt == null) {
            return null;
        }
        // UUID.fromString throws IllegalArgumentException on a malformed string, and that
        // exception reaches the caller.
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service != null ? service.getCharacteristic(UUID.fromString(characteristicUuid)) : null;
    }

    // ---------------------------------------------------------------- notify, read, write, mtu

    /**
     * 打开特征值通知：setCharacteristicNotification后写0x2902描述符，描述符写成功后onNotifySuccess
     */
    @SuppressWarnings("deprecation")
    public void notify(BleDevice bleDevice, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        BleConnection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(connection, serviceUuid, notifyUuid);
        BluetoothGattDescriptor descriptor = characteristic != null ? characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)) : null;
        // connection cannot be null when descriptor is non-null. setCharacteristicNotification
        // only turns on local delivery; the descriptor write below tells the device.
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            mainHandler.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support notify!")));
            return;
        }
        // Registered before the write so onDescriptorWrite can find it. A second notify for the
        // same characteristic before the first completes replaces the pending callback.
        connection.pendingNotify.put(characteristic.getUuid(), callback);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.pendingNotify.remove(characteristic.getUuid());
            mainHandler.post(() -> callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeDescriptor fail")));
        }
    }

    @SuppressWarnings("deprecation")
    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String notifyUuid) {
        BleConnection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(connection, serviceUuid, notifyUuid);
        if (characteristic == null) {
            return false;
        }
        // Removed first, so no more data reaches the old callback even if the calls below are
        // refused. The disabling descriptor write then completes with no pending entry and is
        // ignored.
        connection.notifyCallbacks.remove(characteristic.getUuid());
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        boolean success = connection.gatt.setCharacteristicNotification(characteristic, false);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            success &= connection.gatt.writeDescriptor(descriptor);
        }
        // True only if both the local switch and the descriptor write were accepted; without a
        // descriptor only the first counts.
        return success;
    }

    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        write(bleDevice, serviceUuid, writeUuid, data, true, callback);
    }

    /**
     * 写特征值。split为true时按当前MTU（MTU-3字节一包）分包依次写出，每包写成功回调一次onWriteSuccess
     */
    public void write(BleDevice bleDevice, String serviceUuid, String writeUuid, byte[] data, boolean split, BleWriteCallback callback) {
        BleConnection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(connection, serviceUuid, writeUuid);
        if (characteristic == null || data == null) {
            if (callback != null) {
                mainHandler.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support write!")));
            }
            return;
        }
        // With MTU 23 each packet holds 20 bytes, so 45 bytes go out as 20, 20 and 5. Without
        // split the whole array is one packet, and the max with 1 keeps the step positive for
        // empty data.
        int packetSize = split ? connection.mtu - 3 : Math.max(data.length, 1);
        List<byte[]> packets = new ArrayList<>();
        // The start == 0 test guarantees at least one packet, so empty data is still written once
        // as an empty value.
        for (int start = 0; start == 0 || start < data.length; start += packetSize) {
            packets.add(Arrays.copyOfRange(data, start, Math.min(start + packetSize, data.length)));
        }
        // Jobs queue per connection. Writing starts only when none is in progress; otherwise this
        // job waits its turn.
        connection.writes.add(new WriteJob(characteristic, packets, callback));
        if (connection.currentWrite == null) {
            connection.nextWrite();
        }
    }

    public void read(BleDevice bleDevice, String serviceUuid, String readUuid, BleReadCallback callback) {
        BleConnection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = findCharacteristic(connection, serviceUuid, readUuid);
        // One read at a time per connection: a read while another is pending fails at once and
        // leaves the pending one untouched.
        if (characteristic != null && connection.readCallback == null) {
            connection.readCallback = callback;
            if (connection.gatt.readCharacteristic(characteristic)) {
                return;
            }
            // Cleared when the system refuses the request, so a later read can go ahead.
            connection.readCallback = null;
        }
        mainHandler.post(() -> callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER, "this characteristic not support read!")));
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        BleConnection connection = connected(bleDevice);
        // Values outside 23 to 512 are refused without asking the system.
        if (connection != null && mtu >= DEFAULT_MTU && mtu <= MAX_MTU) {
            connection.mtuCallback = callback;
            if (connection.gatt.requestMtu(mtu)) {
                return;
            }
            connection.mtuCallback = null;
        }
        mainHandler.post(() -> callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_OTHER, "requestMtu failed")));
    }

    // ---------------------------------------------------------------- one connection

    public static class WriteJob {
        public final BluetoothGattCharacteristic characteristic;
        public final List<byte[]> packets;
        public final BleWriteCallback callback;
        /**
         * Index of the next packet to send; it advances only after the system confirms a write.
         */
        public int index;

        public WriteJob(BluetoothGattCharacteristic characteristic, List<byte[]> packets, BleWriteCallback callback) {
            this.characteristic = characteristic;
            this.packets = packets;
            this.callback = callback;
        }
    }

    /**
     * 一个设备的GATT连接：系统回调都转到主线程处理，写操作排队逐包进行
     */
    public class BleConnection extends BluetoothGattCallback {

        public final BleDevice bleDevice;
        public final BleGattCallback callback;
        public BluetoothGatt gatt;
        /**
         * Moves from CONNECTING to CONNECTED once services are discovered, then to DISCONNECTED,
         * and never goes back.
         */
        public int state = BluetoothProfile.STATE_CONNECTING;
        public boolean activeDisconnect;
        public int mtu = DEFAULT_MTU;
        /**
         * pendingNotify holds callbacks waiting for their descriptor write; notifyCallbacks holds
         * those already receiving data.
         */
        public final Map<UUID, BleNotifyCallback> pendingNotify = new HashMap<>();
        public final Map<UUID, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        public final LinkedList<WriteJob> writes = new LinkedList<>();
        public WriteJob currentWrite;
        public BleReadCallback readCallback;
        public BleMtuChangedCallback mtuCallback;

        public BleConnection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> {
                // A connection that has already closed ignores late state changes, so it reports
                // its end at most once.
                if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    return;
                }
                this.gatt = gatt;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    // A successful link is not reported yet, because onConnectSuccess waits for
                    // service discovery.
                    if (!gatt.discoverServices()) {
                        fail(gatt, "discoverServices failed");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Read before closeConnection resets state. It chooses onDisConnected for an
                    // established link and onConnectFail for one that never finished discovery.
                    boolean wasConnected = state == BluetoothProfile.STATE_CONNECTED;
                    closeConnection(gatt);
                    if (wasConnected) {
                        callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
                    } else {
                        callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_GATT, "Gatt Exception Occurred! status = " + status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    state = BluetoothProfile.STATE_CONNECTED;
                    callback.onConnectSuccess(bleDevice, gatt, status);
                } else {
                    fail(gatt, "discover services failed, status = " + status);
                }
            });
        }

        private void fail(BluetoothGatt gatt, String reason) {
            // After this, state is DISCONNECTED, so a later state callback from the same gatt is
            // ignored.
            gatt.disconnect();
            closeConnection(gatt);
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_GATT, reason));
        }

        private void closeConnection(BluetoothGatt gatt) {
            state = BluetoothProfile.STATE_DISCONNECTED;
            // Queued writes are dropped without failure callbacks.
            writes.clear();
            currentWrite = null;
            // Removes the map entry only if it still belongs to this connection, so a newer
            // connect for the same device keeps its entry.
            if (connections.get(bleDevice.getKey()) == this) {
                connections.remove(bleDevice.getKey());
            }
            gatt.close();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            UUID uuid = characteristic.getUuid();
            // Copied on the calling thread, so the posted callback sees the value as it was when
            // the notification arrived.
            byte[] data = value.clone();
            mainHandler.post(() -> {
                BleNotifyCallback notifyCallback = notifyCallbacks.get(uuid);
                if (notifyCallback != null) {
                    notifyCallback.onCharacteristicChanged(data);
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older platforms call only this two-argument form; it forwards so both routes share
            // one path.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getCharacteristic().getUuid();
            mainHandler.post(() -> {
                // Removing the pending entry turns a write that has no pending notify, such as the
                // disabling write from stopNotify, into a no-op.
                BleNotifyCallback notifyCallback = pendingNotify.remove(uuid);
                if (notifyCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    notifyCallbacks.put(uuid, notifyCallback);
                    notifyCallback.onNotifySuccess();
                } else {
                    notifyCallback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT, "descriptor write status = " + status));
                }
            });
        }

        @SuppressWarnings("deprecation")
        public void nextWrite() {
            // Takes the next job, which may be the current job put back at the head by
            // onCharacteristicWrite. An empty queue leaves currentWrite null, so the next write()
            // starts the queue again.
            currentWrite = writes.poll();
            if (currentWrite == null) {
                return;
            }
            currentWrite.characteristic.setValue(currentWrite.packets.get(currentWrite.index));
            // On refusal the rest of that job is dropped, a failure is posted and the next job
            // starts on a later main-thread turn.
            if (!gatt.writeCharacteristic(currentWrite.characteristic)) {
                WriteJob failed = currentWrite;
                if (failed.callback != null) {
                    mainHandler.post(() -> failed.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail")));
                }
                mainHandler.post(this::nextWrite);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(() -> {
                WriteJob job = currentWrite;
                if (job == null) {
                    return;
                }
                // A failed packet ends its job: the remaining packets are not sent and the queue
                // moves on.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    if (job.callback != null) {
                        job.callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "write status = " + status));
                    }
                    nextWrite();
                    return;
                }
                // index advances before the callback, so onWriteSuccess gets a 1-based count;
                // three packets report (1,3), (2,3) and (3,3).
                byte[] written = job.packets.get(job.index++);
                if (job.callback != null) {
                    job.callback.onWriteSuccess(job.index, job.packets.size(), written);
                }
                if (job.index < job.packets.size()) {
                    // Putting the unfinished job back at the head keeps its packets together, so
                    // other jobs wait until it is done.
                    writes.addFirst(job);
                }
                nextWrite();
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            // Copied on the calling thread before posting; a null value is reported as a read
            // failure.
            byte[] data = value != null ? value.clone() : null;
            mainHandler.post(() -> {
                BleReadCallback read = readCallback;
                // Cleared before calling out, so the callback may start a new read.
                readCallback = null;
                if (read == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && data != null) {
                    read.onReadSuccess(data);
                } else {
                    read.onReadFailure(new BleException(BleException.ERROR_CODE_GATT, "read status = " + status));
                }
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older platforms call only this form; it forwards to the three-argument form.
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mainHandler.post(() -> {
                BleMtuChangedCallback mtuChanged = mtuCallback;
                // Cleared before calling out, so the callback may request another MTU.
                mtuCallback = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A successful change updates mtu even when no setMtu call is waiting, so
                    // later write splits use the current size.
                    this.mtu = mtu;
                }
                if (mtuChanged == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mtuChanged.onMtuChanged(mtu);
                } else {
                    mtuChanged.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "mtu status = " + status));
                }
            });
        }
    }
}
