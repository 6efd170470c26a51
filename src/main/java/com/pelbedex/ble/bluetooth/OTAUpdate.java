/*
 * Runs a firmware upgrade over BLE as a text-command exchange in which the device asks for each
 * packet. update stores the target and subscribes to the notify characteristic. Once subscribed,
 * the MTU is set, the file is opened, sizes are computed and the upgrade head is sent. Each
 * "*DEV#otareq#status#packet" reply then drives sendPacket until packet 0 with status 0 reports
 * success. Two handler messages are shared state: what 1 is the reply timeout that ends in abort,
 * and what 2 is a one-second resend of the current packet; every notification cancels both. In
 * child mode each outgoing command is wrapped and "*DEV#child#" replies are unwrapped.
 */
package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.CheckAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class OTAUpdate {

    public static final int DEFAULT_PACKET_SIZE = 448;

    public final PelbeDexBleBluetooth bluetooth;
    /**
     * Delivers the timeout (what 1) and retry (what 2) messages on the main thread; OtaHandler
     * calls back into abort and sendPacket.
     */
    public final Handler handler = new OtaHandler(this, Looper.getMainLooper());

    public final BleOTANotifyCallback notifyCallback = new BleOTANotifyCallback();
    /**
     * Write results are only logged, so a write never advances the transfer; progress comes only
     * from device notifications.
     */
    public final BleWriteCallback writeCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            BleLog.i("OTAUpdate onWriteSuccess : mCurrentPacketNumber = " + currentPacketNumber + ", mTotalPacketSize = " + totalPacketSize);
        }

        @Override
        public void onWriteFailure(BleException exception) {
            BleLog.w("OTAUpdate onWriteFailure : " + exception);
        }
    };

    public BluetoothGattService service;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic notifyCharacteristic;
    public PelbeDexBleOTACallback callback;

    /**
     * Payload bytes: the file length minus headSize, set in onMtuChanged.
     */
    public int totalDataSize;
    /**
     * File offset of the first payload byte, added to every seek in sendPacket.
     */
    public int headSize;
    public int packetSize;
    /**
     * Number of packets, rounded up, so the last packet may be shorter than packetSize.
     */
    public int totalPacketSize;
    /**
     * Number of the last packet sent; it starts at 0, so the first valid request is packet 1.
     */
    public int currentPacketNumber;
    /**
     * When true, every outgoing command is passed through bluetooth.wrapChildCommand first.
     */
    public boolean isChild;
    public PelbeDexBleDevice device;
    /**
     * Opened read-only in onMtuChanged and closed when the device reports success.
     */
    public RandomAccessFile file;

    public OTAUpdate(PelbeDexBleBluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    /**
     * Fields are stored before the null check so that later callbacks can reach them; callback
     * must be non-null because a failure is reported through it. Starting only subscribes; file,
     * head and packetSize wait in notifyCallback until onNotifySuccess.
     */
    public void update(PelbeDexBleDevice device, BluetoothGattService service, BluetoothGattCharacteristic write, BluetoothGattCharacteristic notify, boolean isChild, File file, OTAHead head, int packetSize, PelbeDexBleOTACallback callback) {
        this.device = device;
        this.service = service;
        this.writeCharacteristic = write;
        this.notifyCharacteristic = notify;
        this.isChild = isChild;
        this.callback = callback;
        if (device == null || service == null || write == null || notify == null) {
            callback.onFail(new OTAException(OTAException.OTAExceptionType.SERVICE_LOST, "OTA service or characteristic is null"));
            return;
        }
        BleLog.i("ota service notify");
        notifyCallback.otaFile = file;
        notifyCallback.head = head;
        notifyCallback.packetSize = packetSize;
        BleManager.getInstance().notify(this.device, this.service.getUuid().toString(), this.notifyCharacteristic.getUuid().toString(), notifyCallback);
    }

    /**
     * Only asks the device to stop; the session ends when the device answers with otactrl frame 0
     * and status 0, which aborts with UPDATE_STOPPED. It needs the service and characteristics
     * stored by update.
     */
    public void stopUpdate() {
        byte[] data = "*APP#otactrl#0#".getBytes();
        if (isChild) {
            data = bluetooth.wrapChildCommand("*APP#otactrl#0#".getBytes());
        }
        BleLog.pi("OTAUpdate stopUpdate");
        BleManager.getInstance().write(this.device, this.service.getUuid().toString(), this.writeCharacteristic.getUuid().toString(), data, false, writeCallback);
    }

    /**
     * Sends "*APP#upgrade#<version>#<dataSize>#<packetSize>#<packets>#"; for version "1.0.2", 1000
     * bytes and size 448 this gives "*APP#upgrade#1.0.2#1000#448#3#".
     */
    public final void sendUpgradeHead(OTAHead head, int totalDataSize, int packetSize, int totalPacketSize) {
        String command = "*APP" +
                "#" +
                "upgrade" +
                "#" +
                head.getFirmwareVersion() +
                "#" +
                totalDataSize +
                "#" +
                packetSize +
                "#" +
                totalPacketSize +
                "#";
        byte[] data = command.getBytes();
        if (isChild) {
            data = bluetooth.wrapChildCommand(command.getBytes());
        }
        BleManager.getInstance().write(device, service.getUuid().toString(), writeCharacteristic.getUuid().toString(), data, false, writeCallback);

        // The device then has 15 seconds to send its first request before the timeout aborts.
        handler.removeMessages(1);
        handler.sendEmptyMessageDelayed(1, 1000 * 15);
    }

    /**
     * Packet numbers start at 1 and cover payload bytes [begin, end), clipped to totalDataSize.
     * For example, with size 448 and 1000 bytes, packet 3 gives begin 896, end 1000 and 104 bytes
     * read from offset 20 + 896 = 916. The frame is "*APP#ota#<n>#<size>#<check>#" followed by the
     * raw bytes.
     */
    public final void sendPacket(int packetNumber, boolean retry) {
        int begin = (packetNumber - 1) * packetSize;
        int end = packetNumber * packetSize;
        end = end > totalDataSize ? totalDataSize : end;
        int dataSize = end - begin;
        byte[] buffer = new byte[dataSize];

        try {
            file.seek(headSize + begin);
            int readSize = file.read(buffer);
            // A short read, for example from a truncated file, is treated like an I/O error.
            if (readSize != dataSize) {
                throw new RuntimeException();
            }
        } catch (Exception e) {
            BleLog.e("OTAUpdate read ota file size is wrong!", e);
            abort(OTAException.OTAExceptionType.FILE_READ_ERROR, "read ota file size is wrong!");
            return;
        }

        boolean last = packetNumber == totalPacketSize;
        String dataInfo = "*APP" +
                "#" +
                "ota" +
                "#" +
                packetNumber +
                "#" +
                dataSize +
                "#" +
                CheckAlgorithm.checkData(device.getProtocolVersion() >= 0x12, buffer) +
                "#";
        ByteBuffer data = ByteBuffer.allocate(dataInfo.length() + dataSize);
        data.put(dataInfo.getBytes()).put(buffer);
        byte[] value = data.array();
        if (isChild) {
            value = bluetooth.wrapChildCommand(value);
        }
        BleManager.getInstance().write(device, service.getUuid().toString(), writeCharacteristic.getUuid().toString(), value, false, writeCallback);

        // Every packet except the last arms a one-second resend, which OtaHandler carries out if
        // no notification arrives first.
        if (!last) {
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 1000);
        }
        // Resends pass retry=true so the timeout set on the first send keeps running. It is 5 s
        // for a normal packet, which allows about four resends before abort, and 30 s for the last
        // packet.
        if (!retry) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, last ? 1000 * 30 : 5000);
        }
    }

    /**
     * Removes the timeout so it cannot report a second failure, then reports the failure and
     * unsubscribes from notifications.
     */
    public final void abort(OTAException.OTAExceptionType type, String message) {
        handler.removeMessages(1);
        callback.onFail(new OTAException(type, message));
        BleLog.i("stop ota service notify");
        BleManager.getInstance().stopNotify(device, service.getUuid().toString(), notifyCharacteristic.getUuid().toString());
    }

    /**
     * The header is 20 bytes, and bytes 0-1 and 18-19 must equal fixed marker values. Inside it
     * are deviceCode (2-4), idMark (5-10), sku (11-12) and firmwareVersion (13-17), decoded with
     * the platform charset. The method returns null on a short file, a marker mismatch or any read
     * error.
     */
    public static OTAHead readHead(File file) {
        try (FileInputStream inputStream = new FileInputStream(file)) {
            byte[] buffer = new byte[20];
            if (inputStream.read(buffer) != 20 || buffer[0] != 0x3C || buffer[1] != 0x3C || buffer[18] != 0x3E || buffer[19] != 0x3E) {
                return null;
            }
            OTAHead head = new OTAHead();
            head.deviceCode = new String(Arrays.copyOfRange(buffer, 2, 5));
            head.idMark = new String(Arrays.copyOfRange(buffer, 5, 11));
            head.sku = new String(Arrays.copyOfRange(buffer, 11, 13));
            head.firmwareVersion = new String(Arrays.copyOfRange(buffer, 13, 18));
            // Fixed at 20, so the payload starts right after the header.
            head.headSize = 20;
            return head;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parsed file header; within this class the transfer reads only firmwareVersion (for the
     * upgrade head) and headSize.
     */
    public static class OTAHead {

        public String deviceCode;
        public String idMark;
        public String sku;
        public String firmwareVersion;
        public int headSize;

        public String getDeviceCode() {
            return deviceCode;
        }

        public void setDeviceCode(String deviceCode) {
            this.deviceCode = deviceCode;
        }

        public String getIdMark() {
            return idMark;
        }

        public void setIdMark(String idMark) {
            this.idMark = idMark;
        }

        public String getSku() {
            return sku;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }

        public String getFirmwareVersion() {
            return firmwareVersion;
        }

        public void setFirmwareVersion(String firmwareVersion) {
            this.firmwareVersion = firmwareVersion;
        }

        public int getHeadSize() {
            return headSize;
        }

        public void setHeadSize(int headSize) {
            this.headSize = headSize;
        }
    }

    /**
     * Holds the session inputs until the subscription succeeds, then writes the session state into
     * the outer fields.
     */
    public class BleOTANotifyCallback extends BleNotifyCallback {

        public File otaFile;
        public OTAHead head;
        public int packetSize;

        @Override
        public void onNotifySuccess() {
            callback.onPrepared();
            bluetooth.setMtu(new PelbeDexBleMtuCallback() {
                @Override
                public void onMtuChanged(int mtu) {
                    try {
                        // For a 1020-byte file with a 20-byte header and size 448, this gives 1000
                        // data bytes and 1000/448 = 2 packets, plus 1 for the 104-byte remainder,
                        // so 3. A null head or a zero packetSize throws here and ends in a
                        // FILE_READ_ERROR abort.
                        file = new RandomAccessFile(otaFile, "r");
                        getOuter().headSize = head.getHeadSize();
                        getOuter().totalDataSize = (int) otaFile.length() - getOuter().headSize;
                        getOuter().packetSize = packetSize;
                        getOuter().totalPacketSize = getOuter().totalDataSize / packetSize;
                        getOuter().totalPacketSize += getOuter().totalDataSize % packetSize > 0 ? 1 : 0;
                        getOuter().currentPacketNumber = 0;
                        BleLog.i("OTAUpdate mTotalDataSize = " + getOuter().totalDataSize + ", mTotalPacketSize = " + getOuter().totalPacketSize);
                        // The upgrade head is posted to the main-thread handler with a 100 ms
                        // delay.
                        handler.postDelayed(() -> getOuter().sendUpgradeHead(head, getOuter().totalDataSize, getOuter().packetSize, getOuter().totalPacketSize), 100);
                    } catch (Exception e) {
                        BleLog.e("OTAUpdate read ota file is wrong!", e);
                        abort(OTAException.OTAExceptionType.FILE_READ_ERROR, "read ota file is wrong!");
                    }
                }

                @Override
                public void onFailure(BleException exception) {
                    // Abort also stops the notify subscription that was set up just before.
                    abort(OTAException.OTAExceptionType.MTU_ERROR, "ota mtu size is lower!");
                }
            });
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.w("OTAUpdate onNotifyFailure : " + exception);
            callback.onFail(new OTAException(OTAException.OTAExceptionType.SERVICE_LOST, "ota notify failed: " + exception));
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            // Both pending messages are cleared before parsing; only the sendPacket path re-arms
            // them, so upgrade and otactrl replies leave no timer running.
            handler.removeMessages(1);
            handler.removeMessages(2);
            String record = new String(data);
            BleLog.i("OTAUpdate onCharacteristicChanged : " + record);
            try {
                // "*DEV#otareq#0#3" splits into 4 parts; a trailing '#' adds nothing, because
                // String.split drops trailing empty strings.
                String[] split = record.split("#");
                if (record.startsWith("*DEV#otareq#")) {
                    if (split.length != 4) {
                        abort(OTAException.OTAExceptionType.REQUEST_ERROR, "request data split is wrong!");
                        return;
                    }
                    int status = Integer.parseInt(split[2]);
                    int packetNumber = Integer.parseInt(split[3]);
                    // A request for a packet beyond the computed count aborts before the status is
                    // examined.
                    if (packetNumber > totalPacketSize) {
                        abort(OTAException.OTAExceptionType.REQUEST_ERROR, "packet number is too large!");
                        return;
                    }
                    switch (status) {
                        case 0: {
                            // Status 0 with packet 0 means the device has finished: the file is
                            // closed and success is reported, without unsubscribing.
                            if (packetNumber == 0) {
                                if (file != null) {
                                    file.close();
                                }
                                callback.onSuccess();
                                break;
                            }
                            // Requests must be strictly sequential, so a repeated or skipped
                            // number aborts.
                            if (packetNumber != currentPacketNumber + 1) {
                                abort(OTAException.OTAExceptionType.REQUEST_ERROR, "next packet number is wrong!");
                                return;
                            }
                            currentPacketNumber = packetNumber;
                            // The byte count sent so far is passed as the second progress
                            // argument; the percentage uses integer division, so packet 2 of 3
                            // gives 66 and 896 bytes.
                            int end = packetNumber * getOuter().packetSize;
                            end = end > totalDataSize ? totalDataSize : end;
                            sendPacket(packetNumber, false);
                            callback.onProgress(currentPacketNumber * 100 / totalPacketSize, end);
                            break;
                        }
                        // Statuses 1 to 9 each map to a specific abort type.
                        case 1: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_DATA_PACKET_ERROR, "ota data packet verification failed!");
                            break;
                        }
                        case 2: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_VERSION_ERROR, "ota version verification failed!");
                            break;
                        }
                        case 3: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_DATA_ERROR, "ota data verification failed!");
                            break;
                        }
                        case 4: {
                            abort(OTAException.OTAExceptionType.DEVICE_CODE_NOT_MATCH, "device code is not match!");
                            break;
                        }
                        case 5: {
                            abort(OTAException.OTAExceptionType.ID_MARK_NOT_MATCH, "idMark is not match!");
                            break;
                        }
                        case 6: {
                            abort(OTAException.OTAExceptionType.SKU_NOT_MATCH, "sku is not match!");
                            break;
                        }
                        case 7: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_FILE_SIZE_LARGE_ERROR, "ota file size is too large!");
                            break;
                        }
                        case 8: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_FILE_ERROR, "ota file verification failed!");
                            break;
                        }
                        case 9: {
                            abort(OTAException.OTAExceptionType.VERIFICATION_TWS_ERROR, "tws exception!");
                            break;
                        }
                        default: {
                            // For any other status both branches abort; they differ only in the
                            // type and message reported.
                            if (packetNumber != currentPacketNumber) {
                                abort(OTAException.OTAExceptionType.VERIFICATION_DATA_PACKET_ERROR, "retry packet number is wrong!");
                                return;
                            }
                            abort(OTAException.OTAExceptionType.UNKNOWN, "ota unknown error(" + status + ")!");
                            break;
                        }
                    }
                } else if (record.startsWith("*DEV#upgrade#")) {
                    // An upgrade reply is only logged, and replies with a different field count
                    // are ignored.
                    if (split.length != 3) {
                        return;
                    }
                    int status = Integer.parseInt(split[2]);
                    BleLog.i("OTAUpdateupgrade status : " + status);
                } else if (record.startsWith("*DEV#otactrl#")) {
                    if (split.length != 4) {
                        return;
                    }
                    int frameNo = Integer.parseInt(split[2]);
                    int status = Integer.parseInt(split[3]);
                    // Frame 0 with status 0 is the reply to stopUpdate; other values are ignored.
                    if (frameNo == 0 && status == 0) {
                        abort(OTAException.OTAExceptionType.UPDATE_STOPPED, "stopped ota update");
                    }
                } else if (record.startsWith("*DEV#child#")) {
                    // The payload is unwrapped and parsed again recursively; a null result drops
                    // the notification.
                    data = bluetooth.unwrapChildCommand(data);
                    if (data != null) {
                        onCharacteristicChanged(data);
                    }
                } else {
                    // Any other prefix ends the session.
                    abort(OTAException.OTAExceptionType.REQUEST_ERROR, "request data prefix is wrong!");
                }
            } catch (Exception e) {
                // Number-parse failures and errors from closing the file end up here.
                BleLog.e("OTAUpdate request data is wrong!", e);
                abort(OTAException.OTAExceptionType.REQUEST_ERROR, "request data is wrong!");
            }
        }

        /**
         * Gives explicit access to the outer instance, because this class's own packetSize field
         * hides OTAUpdate.packetSize.
         */
        final OTAUpdate getOuter() {
            return OTAUpdate.this;
        }
    }
}
