/*
 * Records every SDK callback as one line of text in events, so tests can check what happened with
 * has or hasPrefix on exact strings. The payloads (file list, file bytes, stream frames) are kept
 * in fields alongside. One instance serves as the scan, connect, files, OTA and device callback,
 * so a single list shows the order across all of them. Callbacks add to the same lists that tests
 * poll, and these are copy-on-write so a poll can iterate while an add happens.
 */
package com.pelbedex.ble;

import android.bluetooth.BluetoothGatt;

import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexBleScanCallback;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.exception.OTAException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: the app side of the SDK's callbacks, recording each event as a line of text ("battery 0 1 87") and
 * keeping what came with it (devices, file lists, file and stream data).
 */
public class SdkEvents extends PelbeDexBleCallback implements PelbeDexBleScanCallback, PelbeDexBleConnectCallback,
        PelbeDexBleFilesCallback, PelbeDexBleOTACallback {

    /**
     * The exact strings are what the tests match, so changing a format here breaks every test that
     * asks for it.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Null until a scan finishes.
     */
    public List<PelbeDexBleDevice> scanFinished;
    /**
     * Null until a list arrives, and null again if the SDK hands over a null list.
     */
    public List<PelbeDexFile> fileList;
    /**
     * Collects the bytes of every onFileStream in arrival order, across all files; tests compare
     * it after downloading a single file.
     */
    public final ByteArrayOutputStream fileData = new ByteArrayOutputStream();
    /**
     * Each frame here is a copy made in onStream.
     */
    public final List<byte[]> streamFrames = new CopyOnWriteArrayList<>();

    /**
     * Exact match only: "finished 1" does not match "finished 1 2".
     */
    public boolean has(String event) {
        return events.contains(event);
    }

    /**
     * Walks the whole list on each call. It suits events whose tail varies, such as an exception
     * type.
     */
    public boolean hasPrefix(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private void add(String event) {
        events.add(event);
    }

    // scan
    @Override
    public void onScanStarted(boolean isSuccess) {
        add("scanStarted " + isSuccess);
    }

    @Override
    public void onScanning(PelbeDexBleDevice device) {
        add("scanning " + device.getMac());
    }

    @Override
    public void onScanFinished(List<PelbeDexBleDevice> list) {
        // Copied, so later changes to the SDK's list do not reach the test.
        scanFinished = new ArrayList<>(list);
        add("scanFinished " + list.size());
    }

    // connection
    @Override
    public void onStartConnect(PelbeDexBleDevice device) {
        add("startConnect");
    }

    @Override
    public void onConnectFail(PelbeDexBleDevice device, BleException exception) {
        add("connectFail " + exception.getDescription());
    }

    @Override
    public void onConnectSuccess(PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
        add("connected");
    }

    @Override
    public void onDisConnected(boolean isActive, PelbeDexBleDevice device, BluetoothGatt gatt, int status) {
        add("disconnected " + isActive);
    }

    // device
    @Override
    public void onStream(byte[] data, int packetSize, int total) {
        // Cloned, so a later change to the passed array leaves the stored frame as it was.
        streamFrames.add(data.clone());
        add("stream " + packetSize + " " + total);
    }

    @Override
    public void onBlePrepared() {
        add("prepared");
    }

    @Override
    public void onBleFailed(ErrorType errorType) {
        add("failed " + errorType);
    }

    @Override
    public void onCommandFailed(String command) {
        add("commandFailed " + command);
    }

    @Override
    public void onUpdateBattery(int charging, int state, int level) {
        add("battery " + charging + " " + state + " " + level);
    }

    @Override
    public void onQueryVersion(String version, String other) {
        add("version " + version + " " + other);
    }

    @Override
    public void onDeviceStorage(long free, long total) {
        add("storage " + free + " " + total);
    }

    @Override
    public void onAuthSN(String esn, String deviceId, String earEsn, String earDeviceId) {
        // Only esn and deviceId are logged; the ear values are dropped.
        add("authsn " + esn + " " + deviceId);
    }

    @Override
    public void onOffTime(boolean success, int offTime) {
        add("offtime " + success + " " + offTime);
    }

    @Override
    public void onBleName(boolean success, String name) {
        add("blename " + success + " " + name);
    }

    @Override
    public void onMicGain(boolean success, int select, int left, int right) {
        add("micgain " + success + " " + select + " " + left + " " + right);
    }

    @Override
    public void onBound(boolean result, boolean active) {
        add("bound " + result + " " + active);
    }

    @Override
    public void onUnbound(boolean result) {
        add("unbound " + result);
    }

    @Override
    public void onRecord(int action, int year, int month, int day, int hour, int amount) {
        // Only the action is logged; the date fields and the amount are dropped.
        add("record " + action);
    }

    // files
    @Override
    public void onFilesList(List<PelbeDexFile> list) {
        // A null list is logged as "filesList -1".
        fileList = list != null ? new ArrayList<>(list) : null;
        add("filesList " + (list != null ? list.size() : -1));
    }

    @Override
    public void onFileStream(boolean isBle, int sn, int totalPackets, int packet, byte[] stream) {
        fileData.writeBytes(stream);
        // Logged as packet/total, such as 7/7 for the last of seven packets.
        add("fileStream " + sn + " " + packet + "/" + totalPackets);
    }

    @Override
    public void onFinished(List<PelbeDexFile> list) {
        // Appends " <sn>" per file, so a one-file list logs "finished 1" and an empty list logs
        // just "finished".
        StringBuilder sns = new StringBuilder();
        for (PelbeDexFile file : list) {
            sns.append(' ').append(file.getSn());
        }
        add("finished" + sns);
    }

    @Override
    public void onDeleteFile(boolean success, int sn, String name) {
        add("deleted " + success + " " + sn + " " + name);
    }

    @Override
    public void onException(FilesReceiverException e) {
        add("filesException " + e.getType());
    }

    @Override
    public void onWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password) {
        add("wifiOpened " + serverIp + " " + ssid);
    }

    @Override
    public void onWifiStatus(WifiStatus status) {
        // Logs the status's string form, such as "wifi CONNECTED".
        add("wifi " + status);
    }

    // OTA
    @Override
    public void onPrepared() {
        add("otaPrepared");
    }

    @Override
    public void onProgress(int percent, int bytes) {
        // Only the percent is logged; the byte count is dropped.
        add("otaProgress " + percent);
    }

    @Override
    public void onSuccess() {
        add("otaSuccess");
    }

    @Override
    public void onFail(OTAException e) {
        // Tests match on the type, as in "otaFail VERIFICATION_VERSION_ERROR".
        add("otaFail " + e.getType());
    }
}
