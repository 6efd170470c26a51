/*
 * Runs one BLE device session: connecting, finding the primary, battery and OTA services, raising
 * the MTU, enabling notifications, then exchanging ASCII '#'-separated "*APP#...#" commands and
 * "*DEV#...#" replies. Outgoing commands are queued on a BleCommandTaskManager as SendCommandTask
 * entries, and the manager's failure hook is handleCommandFailure. Each reply handled in
 * notifyCallback calls notifyCommand with the key its request was queued under, so the manager can
 * complete that task. handleData sends replies to the app callback, the FilesReceiver or the
 * network callback, and rebuilds stream and opus frames split across notifications. Frames wrapped
 * as "*DEV#child#<...>#" go to a child session that shares this session's queue and callbacks.
 */
package com.pelbedex.ble.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelbedex.ble.Auth;
import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.NoiseCancellation;
import com.pelbedex.ble.PelbeDexBleManager;
import com.pelbedex.ble.callback.BleGattCallback;
import com.pelbedex.ble.callback.BleNotifyCallback;
import com.pelbedex.ble.callback.BleReadCallback;
import com.pelbedex.ble.callback.BleWriteCallback;
import com.pelbedex.ble.callback.PelbeDexBleCallback;
import com.pelbedex.ble.callback.PelbeDexBleChildCallback;
import com.pelbedex.ble.callback.PelbeDexBleConnectCallback;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.callback.PelbeDexBleOTACallback;
import com.pelbedex.ble.callback.PelbeDexNetworkCallback;
import com.pelbedex.ble.data.BleDevice;
import com.pelbedex.ble.data.ErrorType;
import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.task.BleCommandTask;
import com.pelbedex.ble.task.BleCommandTaskManager;
import com.pelbedex.ble.utils.BleLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * 蓝牙连接类，用于与各种BLE设备互动
 */
public class PelbeDexBleBluetooth {
    public final OTAUpdate otaUpdate;
    public final BleManager bleManager;
    /**
     * One queue for every command of this device; a child session built with the second
     * constructor reuses it, which is why notifyCommand adds the "#child" suffix to child
     * acknowledgements.
     */
    public final BleCommandTaskManager commandTaskManager;
    /**
     * This and the other characteristic and service fields are set only by the UUID scan in
     * connect's onConnectSuccess and stay null until then, so writeData and readDeviceInfo need a
     * completed connection.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;
    public BluetoothGattCharacteristic otaCharacteristicB;
    /**
     * Every write made through writeData reports here, so write results are only logged and are
     * not fed back to the command queue.
     */
    public final BleWriteCallback writeCallback = new LogWriteCallback();
    public final PelbeDexBleDevice device;
    public final String appKey;
    public final PelbeDexBleCallback bleCallback;
    public BluetoothGattCharacteristic writeCharacteristic;
    public BluetoothGattCharacteristic readCharacteristic;
    /**
     * Filled from Auth.init when the sdkkey handshake is sent; the 16 bytes in the device's
     * "*DEV#sdkkey#" reply are later checked against it with Auth.auth.
     */
    public final byte[] authKey = new byte[16];
    public BluetoothGattCharacteristic otaCharacteristicA;
    public final FilesReceiver filesReceiver;
    public BluetoothGattCharacteristic batteryCharacteristic;
    public PelbeDexNetworkCallback networkCallback;
    public PelbeDexBleChildCallback childCallback;
    /**
     * Set when a child connstate frame reports connected and cleared when it reports disconnected;
     * while it is null, handleData drops child frames other than connstate.
     */
    public PelbeDexBleChildBluetooth childBluetooth;
    public BluetoothGattService primaryService;
    public BluetoothGattService batteryService;
    public BluetoothGattService otaService;
    /**
     * State for rebuilding a "*DEV#stream#" frame split across notifications: streamBuffer holds
     * the bytes received so far, bufferOffset counts them and streamFrameLength is the expected
     * total. The opusfile path also uses bufferOffset and streamFrameLength, so only one partial
     * frame is rebuilt at a time.
     */
    public byte[] streamBuffer;
    public int bufferOffset;
    public int streamFrameLength;
    public int streamFrameId;
    /**
     * Header fields of the "*DEV#opusfile#" packet being rebuilt; they are passed unchanged to
     * FilesReceiver.onFileData once opusBuffer is complete.
     */
    public int opusSn;
    public int opusTotalPacket;
    public int opusCurrentPacket;
    public long opusCheckData;
    public byte[] opusBuffer;
    /**
     * Field initializers run before the constructor body, so this main-looper handler already
     * exists when the first constructor passes it to BleCommandTaskManager.
     */
    public final Handler handler = new MainHandler(this, Looper.getMainLooper());
    /**
     * Listener for the primary notify characteristic, registered only after the MTU task succeeds
     * in connect. Its success starts the key handshake, its failure ends the session, and each
     * notification it receives is parsed here.
     */
    public final BleNotifyCallback notifyCallback = new BleNotifyCallback() {

        @Override
        public void onNotifySuccess() {
            // The app is told the link is ready before any handshake command is queued. The
            // commands below then run in the order they are queued: app or SDK key,
            // noise-cancellation key, clock, OS type query.
            bleCallback.onBlePrepared();
            // From protocol 21 on, the session authenticates with the encrypted app key; older
            // devices are sent the SDK key from Auth.init instead.
            if (getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_21) {
                // The app key must be exactly 16 characters; null, empty or any other length
                // disconnects and reports APP_KEY, as does any exception thrown while encrypting
                // it.
                if (!TextUtils.isEmpty(appKey)
                        && appKey.length() == 16) {
                    try {
                        byte[] authAppKey = Auth.encrypt(appKey.getBytes());
                        // 13 is the 12 bytes of "*APP#appkey#" plus the closing '#', so the buffer
                        // is filled exactly by header, encrypted key and terminator.
                        ByteBuffer buffer = ByteBuffer
                                .allocate(13 + authAppKey.length);
                        buffer.put("*APP#appkey#".getBytes()).put(authAppKey).put("#".getBytes());
                        sendCommand("appkey", buffer.array(), true, 250);
                    } catch (Exception e) {
                        bleManager.disconnect(device);
                        bleCallback.onBleFailed(ErrorType.APP_KEY);
                        BleLog.e("App key is error!");
                    }

                } else {
                    bleManager.disconnect(device);
                    bleCallback.onBleFailed(ErrorType.APP_KEY);
                    BleLog.e("App key is wrong!");
                }
            } else {
                try {
                    byte[] sdkKey = Auth.init();
                    // Only a 16-byte key is kept in authKey and sent: 12 header bytes + 16 key
                    // bytes + '#' make the 29-byte frame. Any other result is only logged, and no
                    // sdkkey command is queued.
                    if (sdkKey != null && sdkKey.length == 16) {
                        System.arraycopy(sdkKey, 0, authKey, 0, sdkKey.length);
                        ByteBuffer buffer = ByteBuffer.allocate(29);
                        buffer.put("*APP#sdkkey#".getBytes()).put(sdkKey).put("#".getBytes());
                        sendCommand("sdkkey", buffer.array(), true, 250);
                    } else {
                        BleLog.w("SDK key is wrong!");
                    }
                } catch (Exception e) {
                    BleLog.e("SDK key is lost!");
                }
            }
            //关开算法
            if (device.getDeviceType() == 1 || device.hasAbility(PelbeDexBleDevice.ABILITY_MEETING_NC)) {
                // When NoiseCancellation already reports a cipher key, no key is sent again.
                if (NoiseCancellation.hasCipherKey()) {
                    BleLog.pi("Noise cancellation has loaded");
                } else {
                    try {
                        byte[] key = NoiseCancellation.init();
                        if (key != null && key.length == 16) {
                            sendNoiseCancellationKey(key);
                        } else {
                            BleLog.w("Noise cancellation is wrong!");
                        }
                        // The cipher key is cleared after sending; the device's "*DEV#algkey#"
                        // reply sets it again from the 16 bytes it returns.
                        NoiseCancellation.setCipherKey(null);
                    } catch (Exception e) {
                        BleLog.e("Noise cancellation is lost!");
                    }
                }
            }
            //写入时间
            if (device.getDeviceType() == 1 || device.hasAbility(PelbeDexBleDevice.ABILITY_RTC)) {
                // The device clock is set in whole seconds since the epoch,
                // System.currentTimeMillis() / 1000.
                String rtc = "*APP#rtc#" + System.currentTimeMillis() / 1000 + "#";
                sendCommand("rtc", rtc.getBytes(), true, 250);
            }
            //查询RTOS
            if (getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_17) {
                // The OS type query is sent only from protocol 17 on; its "*DEV#ostype#" reply
                // just completes the task.
                sendCommand("ostype", "*APP#ostype#0#".getBytes(), true, 250);
            }
        }

        @Override
        public void onNotifyFailure(BleException exception) {
            BleLog.w("onNotifyFailure : " + exception);
            bleManager.disconnect(device);
            bleCallback.onBleFailed(ErrorType.NOTIFY);
        }

        @Override
        public void onCharacteristicChanged(byte[] data) {
            try {
                //使用一个子设备来管理
                String command = new String(data);
                // A child frame is "*DEV#child#<" (12 bytes), the child's own frame, then ">#".
                // For a 20-byte notification the child data is bytes 12 to 17: 20 - 14 = 6 bytes.
                // A frame whose markers don't match is logged and dropped.
                if (command.startsWith("*DEV#child#")) {
                    byte[] childData = null;
                    if (data[11] == '<' && data[data.length - 2] == '>') {
                        int realDataLength = data.length - 14;
                        childData = new byte[realDataLength];
                        System.arraycopy(data, 12, childData, 0, realDataLength);
                    } else {
                        BleLog.w("child data is wrong!");
                    }
                    if (childData != null) {
                        handleData(childData, true);
                    }
                } else {
                    handleData(data, false);
                }
            } catch (Exception e) {
                BleLog.e("ble receive data wrong!", e);
            }
        }

        // Parses one frame (already unwrapped when isChild is true) and picks a branch by its
        // "*DEV#<name>#" prefix; frames without that prefix only extend a stream or opus frame in
        // progress. Most branches end with notifyCommand under the key the matching request was
        // queued with, so that queued task is completed.
        public final void handleData(byte[] data, boolean isChild) {
            try {
                String command = new String(data);
                // split drops trailing empty strings, so "*DEV#version#A#B#" gives four tokens:
                // "*DEV", "version", "A", "B"; each exact length check below counts the two
                // leading tokens. Binary payloads can hold '#' and add tokens, which is why the
                // payload-carrying commands check with >=.
                String[] commands = command.split("#");
                if (isChild) {
                    // Child connection state: field 2 is 1 for connected, field 3 is 1 for LE,
                    // field 4 is an address and field 5 the length of the Base64 auth data that
                    // follows.
                    if (command.startsWith("*DEV#connstate#") && commands.length >= 6) {
                        boolean state = Integer.parseInt(commands[2]) == 1;
                        boolean isLe = Integer.parseInt(commands[3]) == 1;
                        String address = commands[4];
                        PelbeDexBleDevice childDevice = null;
                        if (state) {
                            childDevice = device.getChildDevice();
                            if (childDevice == null) {
                                // 15 is the length of "*DEV#connstate#"; adding each of the four
                                // fields plus its '#' gives the offset of the first auth byte. A
                                // length below zero or past the end of the frame throws and the
                                // frame is dropped.
                                int startIndex = 15 + commands[2].length() + 1 + commands[3].length() + 1 + commands[4].length() + 1 + commands[5].length() + 1;
                                int authLength = Integer.parseInt(commands[5]);
                                if (authLength < 0 || authLength > data.length - startIndex) {
                                    throw new IndexOutOfBoundsException("auth data wrong!");
                                }
                                byte[] authData = Arrays.copyOfRange(data, startIndex, startIndex + authLength);
                                authData = Base64.getDecoder().decode(authData);
                                // Bytes 3 to 8 of at least 16 decoded auth bytes are the six
                                // address bytes getRemoteDevice takes; shorter data leaves
                                // childDevice null, which is logged below.
                                if (authData.length >= 16) {
                                    byte[] childAddressBytes = Arrays.copyOfRange(authData, 3, 9);
                                    BluetoothDevice bluetoothDevice = bleManager.getBluetoothAdapter().getRemoteDevice(childAddressBytes);
                                    childDevice = device.createChildDevice(bluetoothDevice, authData);
                                }
                            }
                            if (childDevice != null) {
                                //销毁之前关联的设备
                                PelbeDexBleBluetooth oldBluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().getBleBluetooth(device.getChildDevice());
                                if (oldBluetooth instanceof PelbeDexBleChildBluetooth && ((PelbeDexBleChildBluetooth) oldBluetooth).getParentBluetooth() != PelbeDexBleBluetooth.this) {
                                    PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(oldBluetooth);
                                }

                                PelbeDexBleChildBluetooth childBluetooth = new PelbeDexBleChildBluetooth(childDevice, PelbeDexBleBluetooth.this);
                                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().addBleBluetooth(childBluetooth);
                                PelbeDexBleBluetooth.this.childBluetooth = childBluetooth;
                            } else {
                                BleLog.w("failed to create child device!");
                            }
                        } else {
                            //销毁之前关联的设备
                            PelbeDexBleBluetooth bluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().getBleBluetooth(device.getChildDevice());
                            PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(bluetooth);
                            PelbeDexBleBluetooth.this.childBluetooth = null;
                        }
                        // The child callback hears both connected and disconnected states;
                        // connstate frames are not acknowledged to the task queue.
                        childCallback.onConnectedStatus(state, isLe, address);
                        return;
                    } else if (childBluetooth == null) {
                        BleLog.e("child device not connect");
                        return;
                    } else if (childCallback == null) {
                        BleLog.e("need call PelbeDexBleManager.setChildCallback()");
                        return;
                    }
                }
                // From here the same parsing serves parent and child frames; only the callback,
                // the files receiver and the network callback change.
                PelbeDexBleCallback callback = isChild ? childCallback : bleCallback;
                FilesReceiver receiver = isChild ? childBluetooth.getFilesReceiver() : filesReceiver;
                PelbeDexNetworkCallback networkCallback = isChild ? childBluetooth.getNetworkCallback() : PelbeDexBleBluetooth.this.networkCallback;
                if (command.startsWith("*DEV#stream#")) {
                    // The header is "*DEV#stream#<length>#<id>#" followed by the first chunk.
                    // Example: "*DEV#stream#300#7#" is 18 bytes, so a 200-byte notification
                    // carries 182 data bytes; bufferOffset becomes 182 and the frame waits for 118
                    // more bytes.
                    if (commands.length >= 5) {
                        streamFrameLength = Integer.parseInt(commands[2]);
                        streamFrameId = Integer.parseInt(commands[3]);
                        // Clearing first means a new header drops any frame in progress, and a
                        // header carrying more data than its length, which throws below, leaves
                        // nothing for the raw-data branches to extend.
                        streamBuffer = null;
                        int dataStartIndex = 12 + commands[2].length() + 1 + commands[3].length() + 1;
                        bufferOffset = data.length - dataStartIndex;
                        if (bufferOffset > streamFrameLength) {
                            throw new IndexOutOfBoundsException("frame data wrong!");
                        }
                        streamBuffer = Arrays.copyOfRange(data, dataStartIndex, data.length);
                        // A frame that fits in one notification is delivered right away and the
                        // reassembly state is reset; otherwise later notifications complete it.
                        if (bufferOffset == streamFrameLength) {
                            callback.onStream(streamBuffer, streamFrameId, streamFrameLength);
                            bufferOffset = 0;
                            streamBuffer = null;
                            BleLog.i("frame done = " + streamFrameId + ", " + streamFrameLength);
                        }
                    }
                } else if (command.startsWith("*DEV#flist#")) {
                    // Exactly two numeric fields, passed to the receiver; this frame is not
                    // acknowledged here.
                    if (commands.length == 4) {
                        receiver.requestFileList(Integer.parseInt(commands[2]), Integer.parseInt(commands[3]));
                    }
                } else if (command.startsWith("*DEV#listreq#")) {
                    if (commands.length >= 5) {
                        // The header is "*DEV#listreq#<f2>#<f3>#<f4>#" then the payload, and 13 is
                        // the prefix length. Field 3 is the payload length and must fit in the
                        // bytes left after the header, or the thrown exception drops the frame.
                        int payloadLength = Integer.parseInt(commands[3]);
                        int payloadIndex = 13 + commands[2].length() + 1 + commands[3].length() + 1 + commands[4].length() + 1;
                        if (payloadLength > data.length - payloadIndex) {
                            throw new IndexOutOfBoundsException("file list data wrong!");
                        }
                        byte[] payload = new byte[payloadLength];
                        System.arraycopy(data, payloadIndex, payload, 0, payloadLength);
                        receiver.onFileListPacket(Integer.parseInt(commands[2]), payloadLength, Long.parseLong(commands[4]), payload);
                        // The list packet is acknowledged only after the receiver has taken it.
                        notifyCommand("listreq", isChild);
                    }
                } else if (command.startsWith("*DEV#opusfile#")) {
                    // Five header fields then data, handled like stream frames: 14 is the length
                    // of "*DEV#opusfile#", and field 5, the expected data length, is stored in
                    // streamFrameLength. A packet that fits in one notification goes to onFileData
                    // at once.
                    if (commands.length >= 7) {
                        opusSn = Integer.parseInt(commands[2]);
                        opusTotalPacket = Integer.parseInt(commands[3]);
                        opusCurrentPacket = Integer.parseInt(commands[4]);
                        streamFrameLength = Integer.parseInt(commands[5]);
                        opusCheckData = Long.parseLong(commands[6]);

                        int dataStartIndex = 14 + commands[2].length() + 1 + commands[3].length() + 1 + commands[4].length() + 1 + commands[5].length() + 1 + commands[6].length() + 1;
                        bufferOffset = data.length - dataStartIndex;
                        opusBuffer = null;
                        if (bufferOffset > streamFrameLength) {
                            throw new IndexOutOfBoundsException("ble opus file data wrong!");
                        }
                        opusBuffer = Arrays.copyOfRange(data, dataStartIndex, data.length);
                        if (bufferOffset == streamFrameLength) {
                            receiver.onFileData(false, true, opusSn, opusTotalPacket, opusCurrentPacket, streamFrameLength, opusCheckData, opusBuffer);
                            bufferOffset = 0;
                            opusBuffer = null;
                            BleLog.i("ble opus file done = " + streamFrameLength);
                        }
                        // The packet is acknowledged as soon as its header is handled, whether or
                        // not its data is complete yet.
                        notifyCommand("opusfile", isChild);
                    }
                } else if (command.startsWith("*DEV#wifi#")) {
                    if (commands.length >= 3) {
                        // State 1 acknowledges and passes fields 3 to 8 to the receiver; state 0
                        // acknowledges and stops Wi-Fi; any other state is neither acknowledged
                        // nor handled.
                        int state = Integer.parseInt(commands[2]);
                        if (state == 1) {
                            // The acknowledgement comes before fields 4 and 6 are parsed, so the
                            // wifi task completes even if that parsing throws.
                            notifyCommand("wifi", isChild);
                            receiver.handleWifiOpened(commands[3], Integer.parseInt(commands[4]), commands[5], Integer.parseInt(commands[6]), commands[7], commands[8]);
                        } else {
                            if (state == 0){
                                notifyCommand("wifi", isChild);
                                receiver.stopWifi();
                            }
                        }
                    }
                } else if (command.startsWith("*DEV#version#")) {
                    if (commands.length == 4) {
                        callback.onQueryVersion(commands[2], commands[3]);
                        notifyCommand("version", isChild);
                    }
                } else if (command.startsWith("*DEV#battery#")) {
                    if (commands.length == 5) {
                        callback.onUpdateBattery(Integer.parseInt(commands[2]), Integer.parseInt(commands[3]), Integer.parseInt(commands[4]));
                        notifyCommand("battery", isChild);
                    }
                } else if (command.startsWith("*DEV#volume#")) {
                    if (commands.length == 3) {
                        callback.onSetVolume(Integer.parseInt(commands[2]));
                        notifyCommand("volume", isChild);
                    }
                } else if (command.startsWith("*DEV#play#")) {
                    if (commands.length == 3) {
                        callback.onPlay(Integer.parseInt(commands[2]));
                        notifyCommand("play", isChild);
                    }
                } else if (command.startsWith("*DEV#anc#")) {
                    if (commands.length == 3) {
                        callback.onANC(Integer.parseInt(commands[2]));
                        notifyCommand("anc", isChild);
                    }
                } else if (command.startsWith("*DEV#eq#")) {
                    if (commands.length == 3) {
                        callback.onEQ(Integer.parseInt(commands[2]));
                        notifyCommand("eq", isChild);
                    }
                } else if (command.startsWith("*DEV#button#")) {
                    if (commands.length == 4) {
                        callback.onButton(Integer.parseInt(commands[2]), Integer.parseInt(commands[3]));
                        notifyCommand("button", isChild);
                    }
                } else if (command.startsWith("*DEV#default#")) {
                    if (commands.length == 3) {
                        // A field value of 0 is reported as success.
                        callback.onFactory(Integer.parseInt(commands[2]) == 0);
                        notifyCommand("default", isChild);
                    }
                } else if (command.startsWith("*DEV#devrec#")) {
                    // Device record reports are passed on without an acknowledgement.
                    if (commands.length == 5) {
                        callback.onDeviceRecord(Integer.parseInt(commands[2]), Integer.parseInt(commands[3]), Integer.parseInt(commands[4]));
                    }
                } else if (command.startsWith("*DEV#switch#")) {
                    if (commands.length == 3) {
                        callback.onSwitch(Integer.parseInt(commands[2]));
                        notifyCommand("switch", isChild);
                    }
                } else if (command.startsWith("*DEV#record#")) {
                    // Three layouts: five fields before protocol 20 (onRecord gets 0 as its last
                    // value), six fields from protocol 20 on, or eight fields with a final SN
                    // string for any version.
                    int recordState = Integer.parseInt(commands[2]);
                    if (commands.length == 7 && getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_20) {
                        callback.onRecord(recordState, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]), Integer.parseInt(commands[6]), 0);
                        notifyCommand("record", isChild);
                    } else if (commands.length == 8 && getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_20) {
                        callback.onRecord(recordState, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]), Integer.parseInt(commands[6]), Integer.parseInt(commands[7]));
                        notifyCommand("record", isChild);
                    } else if (commands.length == 10) {
                        callback.onRecordWithSN(recordState, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]), Integer.parseInt(commands[6]), Integer.parseInt(commands[7]), Integer.parseInt(commands[8]), commands[9]);
                        notifyCommand("record", isChild);
                    }
                    // Connection priority follows the reported state: 1 or 3 ask for high priority
                    // (and 2M PHY where supported), any other value for balanced. This runs even
                    // when no layout above matched.
                    if (recordState == 1 || recordState == 3) {
                        requestConnectionPriority(true);
                    } else {
                        requestConnectionPriority(false);
                    }
                } else if (command.startsWith("*DEV#edr#")) {
                    if (commands.length == 5) {
                        callback.onEDR(Integer.parseInt(commands[2]), commands[3], commands[4]);
                        notifyCommand("edr", isChild);
                    }
                } else if (command.startsWith("*DEV#call#")) {
                    // The fourth token is optional; without it an empty string is passed as the
                    // second value.
                    if (commands.length == 4) {
                        callback.onCall(Integer.parseInt(commands[2]), commands[3]);
                        notifyCommand("call", isChild);
                    } else if (commands.length == 3) {
                        callback.onCall(Integer.parseInt(commands[2]), "");
                        notifyCommand("call", isChild);
                    }
                } else if (command.startsWith("*DEV#sdkkey#")) {
                    // The 16 bytes after the 12-byte "*DEV#sdkkey#" prefix are checked against
                    // authKey. Only a pass acknowledges; on a mismatch nothing is acknowledged,
                    // and a failed sdkkey task is handled by handleCommandFailure, which posts the
                    // delayed SDK failure.
                    if (commands.length >= 3) {
                        byte[] temp = new byte[16];
                        System.arraycopy(data, 12, temp, 0, 16);
                        if (Auth.auth(authKey, temp)) {
                            notifyCommand("sdkkey", isChild);
                            BleLog.pi("SDK is loaded");
                        } else {
                            BleLog.pi("SDK is wrong");
                        }
                    }
                } else if (command.startsWith("*DEV#algkey#")) {
                    // The 16 bytes after the 12-byte prefix become the noise-cancellation cipher
                    // key before the algkey task is acknowledged.
                    if (commands.length >= 3) {
                        byte[] temp = new byte[16];
                        System.arraycopy(data, 12, temp, 0, 16);
                        NoiseCancellation.setCipherKey(temp);
                        notifyCommand("algkey", isChild);
                        BleLog.pi("Noise cancellation is loaded");
                    }
                } else if (command.startsWith("*DEV#appkey#")) {
                    if (commands.length >= 3) {
                        // Code 0 means the app key is accepted; any other code disconnects and
                        // reports APP_KEY. The task is acknowledged either way.
                        int code = Integer.parseInt(commands[2]);
                        if (code == 0) {
                            BleLog.pi("App key is authorized");
                        } else {
                            bleManager.disconnect(device);
                            bleCallback.onBleFailed(ErrorType.APP_KEY);
                            BleLog.pi("App key is not authorized");
                        }
                        notifyCommand("appkey", isChild);
                    }
                } else if (command.startsWith("*DEV#mem#")) {
                    if (commands.length == 4) {
                        // Four tokens carry one free/total pair; six tokens carry separate video
                        // and audio pairs. The callback is skipped when the totals are zero, but
                        // the task is still acknowledged.
                        long freeSpace = Long.parseLong(commands[2]);
                        long totalSpace = Long.parseLong(commands[3]);
                        if (totalSpace != 0) {
                            callback.onDeviceStorage(freeSpace, totalSpace);
                        }
                        notifyCommand("mem", isChild);
                    } else if (commands.length == 6) {
                        long videoFreeSize = Long.parseLong(commands[2]);
                        long videoTotalSize = Long.parseLong(commands[3]);
                        long audioFreeSize = Long.parseLong(commands[4]);
                        long audioTotalSize = Long.parseLong(commands[5]);
                        if (videoTotalSize != 0 || audioTotalSize != 0) {
                            callback.onDeviceStorage(videoFreeSize, videoTotalSize, audioFreeSize, audioTotalSize);
                        }
                        notifyCommand("mem", isChild);
                    }
                } else if (command.startsWith("*DEV#format#")) {
                    // This reply only acknowledges the format command; its result arrives later as
                    // "*DEV#fmtret#", which is passed on without an acknowledgement.
                    if (commands.length == 3) {
                        notifyCommand("format", isChild);
                    }
                } else if (command.startsWith("*DEV#fmtret#")) {
                    if (commands.length == 5) {
                        int code = Integer.parseInt(commands[2]);
                        callback.onFormatStorage(code == 0, Long.parseLong(commands[3]), Long.parseLong(commands[4]));
                    } else if (commands.length == 8) {
                        int recordResult = Integer.parseInt(commands[2]);
                        int audioResult = Integer.parseInt(commands[5]);
                        callback.onFormatStorage(
                                recordResult == 0,
                                Long.parseLong(commands[3]),
                                Long.parseLong(commands[4]),
                                audioResult == 0,
                                Long.parseLong(commands[6]),
                                Long.parseLong(commands[7])
                        );
                    }
                } else if (command.startsWith("*DEV#bound#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        int active = Integer.parseInt(commands[3]);
                        // The bound state is stored on the device, or on the child device for
                        // child frames, before the callback runs, so the callback sees the new
                        // state.
                        PelbeDexBleDevice deviceToUse = isChild ? device.getChildDevice() : device;
                        if (deviceToUse != null) {
                            deviceToUse.requestState(PelbeDexBleDevice.STATE_BOUND, active == 1);
                        }
                        callback.onBound(result == 0, active == 1);
                        notifyCommand("bound", isChild);
                    }
                } else if (command.startsWith("*DEV#unbound#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        PelbeDexBleDevice deviceToUse = isChild ? device.getChildDevice() : device;
                        if (deviceToUse != null) {
                            deviceToUse.requestState(PelbeDexBleDevice.STATE_BOUND, false);
                        }
                        callback.onUnbound(result == 0);
                        notifyCommand("unbound", isChild);
                    }
                } else if (command.startsWith("*DEV#authsn#")) {
                    if (commands.length == 5 && getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_19) {
                        callback.onAuthSN(commands[2], commands[3], commands[4], null);
                        notifyCommand("authsn", isChild);
                    } else if (commands.length == 6 && getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_19) {
                        callback.onAuthSN(commands[2], commands[3], commands[4], commands[5]);
                        notifyCommand("authsn", isChild);
                    }
                } else if (command.startsWith("*DEV#delfile#")) {
                    if (commands.length == 5) {
                        int code = Integer.parseInt(commands[2]);
                        int flag = Integer.parseInt(commands[3]);
                        receiver.notifyDeleteFile(code == 0, flag, commands[4]);
                        notifyCommand("delfile", isChild);
                    }
                } else if (command.startsWith("*DEV#btname#")) {
                    // Set replies (btname) and query replies (cbtname, sent by queryBluetoothName)
                    // both reach onBluetoothName; only the acknowledgement key differs, matching
                    // whichever command was queued. The ble name and off-time pairs below work the
                    // same way.
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onBluetoothName(result == 0, commands[3]);
                        notifyCommand("btname", isChild);
                    }
                } else if (command.startsWith("*DEV#cbtname#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onBluetoothName(result == 0, commands[3]);
                        notifyCommand("cbtname", isChild);
                    }
                } else if (command.startsWith("*DEV#blename#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onBleName(result == 0, commands[3]);
                        notifyCommand("blename", isChild);
                    }
                } else if (command.startsWith("*DEV#cblename#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onBleName(result == 0, commands[3]);
                        notifyCommand("cblename", isChild);
                    }
                } else if (command.startsWith("*DEV#offtime#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onOffTime(result == 0, Integer.parseInt(commands[3]));
                        notifyCommand("offtime", isChild);
                    }
                } else if (command.startsWith("*DEV#cofftime#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onOffTime(result == 0, Integer.parseInt(commands[3]));
                        notifyCommand("cofftime", isChild);
                    }
                } else if (command.startsWith("*DEV#rtc#")) {
                    // The RTC result and the device's time are only logged.
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        notifyCommand("rtc", isChild);
                        BleLog.pi("RTC set " + (result == 0 ? "success" : "fail") + ", time = " + Long.parseLong(commands[3]));
                    }
                } else if (command.startsWith("*DEV#getlist#")) {
                    if (commands.length == 3) {
                        notifyCommand("getlist", isChild);
                    }
                } else if (command.startsWith("*DEV#micgain#")) {
                    if (commands.length == 6) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onMicGain(result == 0, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]));
                        notifyCommand("micgain", isChild);
                    }
                } else if (command.startsWith("*DEV#cmicgain#")) {
                    if (commands.length == 6) {
                        int result = Integer.parseInt(commands[2]);
                        callback.onMicGain(result == 0, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]));
                        notifyCommand("cmicgain", isChild);
                    }
                } else if (command.startsWith("*DEV#ostype#")) {
                    // "*DEV#ostype#" splits into exactly two tokens, so only a reply with nothing
                    // after the name is accepted.
                    if (commands.length == 2) {
                        notifyCommand("ostype", isChild);
                    }
                } else if (command.startsWith("*DEV#devpair#")) {
                    if (commands.length == 3) {
                        callback.onPair(Integer.parseInt(commands[2]) == 0);
                        notifyCommand("devpair", isChild);
                    }
                } else if (command.startsWith("*DEV#devunpair#")) {
                    if (commands.length == 3) {
                        callback.onUnpair(Integer.parseInt(commands[2]) == 0);
                        notifyCommand("devunpair", isChild);
                    }
                } else if (command.startsWith("*DEV#filecmd#")) {
                    // The code is part of the acknowledgement key, so a reply completes only a
                    // task queued under "filecmd#" plus the same code.
                    if (commands.length == 3) {
                        FilesReceiver.ResponseCmd responseCmd = FilesReceiver.ResponseCmd.fromCmd(Integer.parseInt(commands[2]));
                        receiver.handleStopCmd(responseCmd);
                        notifyCommand("filecmd#" + commands[2], isChild);
                    }
                } else if (command.startsWith("*DEV#custom#")) {
                    // Acknowledged as "custom#" plus the name, the key custom() queues under; the
                    // value token is optional and null when absent.
                    if (commands.length == 3) {
                        callback.onCustom(commands[2], null);
                        notifyCommand("custom#" + commands[2], isChild);
                    } else if (commands.length == 4) {
                        callback.onCustom(commands[2], commands[3]);
                        notifyCommand("custom#" + commands[2], isChild);
                    }
                } else if (command.startsWith("*DEV#netctrl#")) {
                    // Network replies skip the callback when none is set (setNetworkCallback
                    // ignores devices without ABILITY_NETWORK) but still acknowledge their task.
                    if (commands.length == 4) {
                        int state = Integer.parseInt(commands[2]);
                        if (networkCallback != null) {
                            networkCallback.onSwitchNetwork(state == 0, Integer.parseInt(commands[3]) == 1);
                        }
                        notifyCommand("netctrl", isChild);
                    }
                } else if (command.startsWith("*DEV#netstate#")) {
                    if (commands.length == 6) {
                        int result = Integer.parseInt(commands[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkState(result == 0, Integer.parseInt(commands[3]) == 1, Integer.parseInt(commands[4]), Integer.parseInt(commands[5]));
                        }
                        notifyCommand("netstate", isChild);
                    }
                } else if (command.startsWith("*DEV#netinfo#")) {
                    if (commands.length == 7) {
                        int result = Integer.parseInt(commands[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkInfo(result == 0, commands[3], commands[4], commands[5], commands[6]);
                        }
                        notifyCommand("netinfo", isChild);
                    }
                } else if (command.startsWith("*DEV#serenvsw#")) {
                    if (commands.length == 5) {
                        int result = Integer.parseInt(commands[2]);
                        if (networkCallback != null) {
                            networkCallback.onSwitchNetworkServer(result == 0, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]));
                        }
                        notifyCommand("serenvsw", isChild);
                    }
                } else if (command.startsWith("*DEV#serintvlset#")) {
                    if (commands.length == 4) {
                        int result = Integer.parseInt(commands[2]);
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerInterval(result == 0, Integer.parseInt(commands[3]));
                        }
                        notifyCommand("serintvlset", isChild);
                    }
                } else if (command.startsWith("*DEV#serquery#")) {
                    if (commands.length == 7) {
                        int result = Integer.parseInt(commands[2]);
                        // The URL travels Base64-encoded, as setNetworkServerUrl sends it; the
                        // Base64 alphabet has no '#', so a URL cannot break the '#' split.
                        String url = new String(Base64.getDecoder().decode(commands[6]));
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerInfo(result == 0, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), Integer.parseInt(commands[5]), url);
                        }
                        notifyCommand("serquery", isChild);
                    }
                } else if (command.startsWith("*DEV#serenvset#")) {
                    if (commands.length == 6) {
                        int result = Integer.parseInt(commands[2]);
                        String url = new String(Base64.getDecoder().decode(commands[5]));
                        if (networkCallback != null) {
                            networkCallback.onNetworkServerURL(result == 0, Integer.parseInt(commands[3]), Integer.parseInt(commands[4]), url);
                        }
                        notifyCommand("serenvset", isChild);
                    }
                } else if (!command.startsWith("*DEV#") && streamBuffer != null) {
                    // A frame without the "*DEV#" prefix extends the frame in progress, and a
                    // stream frame is checked before an opus packet. Continuing the 300-byte
                    // example: 182 bytes held plus a 118-byte chunk make 300, so the frame is
                    // delivered; a chunk that would overshoot drops the partial frame.
                    if (bufferOffset + data.length == streamFrameLength) {
                        // streamBuffer starts out only as large as the first chunk, so it is grown
                        // here: with 182 bytes held and 300 needed, doubling gives 364, capped at
                        // the 300-byte frame length.
                        streamBuffer = ensureFrameCapacity(streamBuffer, bufferOffset + data.length, streamFrameLength);
                        System.arraycopy(data, 0, streamBuffer, bufferOffset, data.length);
                        callback.onStream(streamBuffer, streamFrameId, streamFrameLength);
                        bufferOffset = 0;
                        streamBuffer = null;
                        BleLog.i("frame done = " + streamFrameId + ", " + streamFrameLength);
                    } else if (bufferOffset + data.length > streamFrameLength) {
                        BleLog.w("frame data wrong!");
                        bufferOffset = 0;
                        streamBuffer = null;
                    } else {
                        streamBuffer = ensureFrameCapacity(streamBuffer, bufferOffset + data.length, streamFrameLength);
                        System.arraycopy(data, 0, streamBuffer, bufferOffset, data.length);
                        bufferOffset += data.length;
                    }
                } else if (!command.startsWith("*DEV#") && opusBuffer != null) {
                    // Same three cases for an opus packet; a completed packet goes to
                    // FilesReceiver.onFileData instead of the stream callback.
                    if (bufferOffset + data.length == streamFrameLength) {
                        opusBuffer = ensureFrameCapacity(opusBuffer, bufferOffset + data.length, streamFrameLength);
                        System.arraycopy(data, 0, opusBuffer, bufferOffset, data.length);
                        receiver.onFileData(false, true, opusSn, opusTotalPacket, opusCurrentPacket, streamFrameLength, opusCheckData, opusBuffer);
                        bufferOffset = 0;
                        opusBuffer = null;
                        BleLog.i("ble opus file done = " + streamFrameLength);
                    } else if (bufferOffset + data.length > streamFrameLength) {
                        BleLog.w("ble opus file data wrong!");
                        bufferOffset = 0;
                        opusBuffer = null;
                    } else {
                        opusBuffer = ensureFrameCapacity(opusBuffer, bufferOffset + data.length, streamFrameLength);
                        System.arraycopy(data, 0, opusBuffer, bufferOffset, data.length);
                        bufferOffset += data.length;
                    }
                }
            } catch (Exception e) {
                // Parse errors, short frames and the range checks above only log here; the frame
                // is dropped and, unless notifyCommand had already run, its task is left
                // unacknowledged.
                BleLog.e("ble data wrong!", e);
            }
        }

        // Child replies use the key plus "#child", so within the shared task manager they do not
        // complete a parent task of the same name, e.g. "battery#child" versus "battery".
        public final void notifyCommand(String command, boolean isChild) {
            commandTaskManager.onNotificationReceived(isChild ? command + "#child" : command);
        }
    };

    /**
     * Parent session: creates its own task manager on this session's main-looper handler and sets
     * handleCommandFailure as its failure hook.
     */
    public PelbeDexBleBluetooth(PelbeDexBleDevice device, String appKey, PelbeDexBleCallback bleCallback) {
        this.device = device;
        this.appKey = appKey;
        this.bleCallback = bleCallback;
        this.bleManager = BleManager.getInstance();
        this.otaUpdate = new OTAUpdate(this);
        this.filesReceiver = new FilesReceiver(this);
        this.commandTaskManager = new BleCommandTaskManager(handler, this::handleCommandFailure);
    }

    /**
     * Session for a child device: reuses the parent's app key, callback, BLE manager, OTA updater
     * and command queue but gets its own FilesReceiver; handler and the other initialized fields
     * are still created per instance.
     */
    public PelbeDexBleBluetooth(PelbeDexBleDevice device, PelbeDexBleBluetooth bluetooth) {
        this.device = device;
        this.appKey = bluetooth.appKey;
        this.bleCallback = bluetooth.bleCallback;
        this.bleManager = bluetooth.bleManager;
        this.otaUpdate = bluetooth.otaUpdate;
        this.filesReceiver = new FilesReceiver(this);
        this.commandTaskManager = bluetooth.commandTaskManager;
    }

    /**
     * Failure hook of the task manager. A failed sdkkey posts message 1 to MainHandler after 10000
     * ms, which then disconnects and reports SDK; appkey disconnects at once; algkey reports
     * without disconnecting; every other key, child-suffixed ones included, goes to
     * onCommandFailed.
     */
    public final void handleCommandFailure(String command) {
        switch (command) {
            case "sdkkey":
                handler.sendEmptyMessageDelayed(1, 10000);
                break;
            case "appkey":
                bleManager.disconnect(device);
                bleCallback.onBleFailed(ErrorType.APP_KEY);
                break;
            case "algkey":
                bleCallback.onBleFailed(ErrorType.NOISE_CANCELLATION);
                break;
            default:
                bleCallback.onCommandFailed(command);
                break;
        }
        BleLog.w("command " + command + " failed");
    }

    /**
     * Returns 0 when there is no device.
     */
    public final int getProtocolVersion() {
        if (device != null) {
            return device.getProtocolVersion();
        }
        return 0;
    }

    public final PelbeDexNetworkCallback getNetworkCallback() {
        return networkCallback;
    }

    public final FilesReceiver getFilesReceiver() {
        return filesReceiver;
    }

    /**
     * hasOta is sent as 1 or 0.
     */
    public void boundDevice(boolean hasOta) {
        String command = "*APP#bound#" + (hasOta ? 1 : 0) + "#";
        sendCommand("bound", command.getBytes(), true, 250);
    }

    /**
     * Writes straight to the primary service's write characteristic, without the queue; the bytes
     * are not split or wrapped here.
     */
    public void writeData(byte[] data) {
        bleManager.write(device,
                primaryService.getUuid().toString(),
                writeCharacteristic.getUuid().toString(),
                data, writeCallback);
    }

    /**
     * Connects through the BLE manager and returns its GATT; connection events are passed to the
     * caller's callback, with this session's own setup in between.
     */
    public BluetoothGatt connect(PelbeDexBleDevice device, PelbeDexBleConnectCallback callback) {
        return bleManager.connect(device, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                callback.onStartConnect(device);
            }

            @Override
            public void onConnectFail(BleDevice device, BleException exception) {
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                callback.onConnectFail((PelbeDexBleDevice) device, exception);
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Every characteristic of every service found is checked against the known UUIDs,
                // not only those under the matched services, and a later match replaces an earlier
                // one.
                for (BluetoothGattService service : bleManager.getBluetoothGattServices(bleDevice)) {
                    if ("06068d0c-6b97-11ef-b864-0240ac120002".equals(service.getUuid().toString())) {
                        primaryService = service;
                    } else if ("0000180f-0000-1000-8000-00805f9b34fb".equals(service.getUuid().toString())) {
                        batteryService = service;
                    } else if ("00239a6f-c616-89bb-3374-f05af588a7b3".equals(service.getUuid().toString())) {
                        otaService = service;
                    }
                    for (BluetoothGattCharacteristic characteristic : bleManager.getBluetoothGattCharacteristics(service)) {
                        if ("06068d1c-6b97-11ef-b864-0241ac120002".equals(characteristic.getUuid().toString())) {
                            writeCharacteristic = characteristic;
                        } else if ("06068d2c-6b97-11ef-b864-0242ac120002".equals(characteristic.getUuid().toString())) {
                            notifyCharacteristic = characteristic;
                        } else if ("06068d3c-6b97-11ef-b864-0243ac120002".equals(characteristic.getUuid().toString())) {
                            readCharacteristic = characteristic;
                        } else if ("00002a19-0000-1000-8000-00805f9b34fb".equals(characteristic.getUuid().toString())) {
                            batteryCharacteristic = characteristic;
                        } else if ("00239a7f-c616-89bb-3374-f15af588a7b3".equals(characteristic.getUuid().toString())) {
                            otaCharacteristicA = characteristic;
                        } else if ("00239a8f-c616-89bb-3374-f25af588a7b3".equals(characteristic.getUuid().toString())) {
                            otaCharacteristicB = characteristic;
                        }
                    }
                }
                // Setup continues only when all three groups are present: primary service with
                // notify, write and read characteristics; battery service with its characteristic;
                // OTA service with both OTA characteristics. A missing OTA group skips the else-if
                // and reaches the NOTIFY failure below, like a missing primary or battery group.
                boolean isAllServicePrepared = true;
                if (primaryService == null || notifyCharacteristic == null || writeCharacteristic == null || readCharacteristic == null) {
                    BleLog.w("primary service or characteristic lost");
                    isAllServicePrepared = false;
                }
                if (batteryService == null || batteryCharacteristic == null) {
                    BleLog.w("battery service or characteristic lost");
                    isAllServicePrepared = false;
                }
                if (otaService == null || otaCharacteristicB == null || otaCharacteristicA == null) {
                    BleLog.w("OTA service or characteristic lost");
                } else if (isAllServicePrepared) {
                    // Notifications are enabled only after the MTU task succeeds; the session then
                    // moves from the controller's connecting list to its connected list before the
                    // caller is told of success.
                    PelbeDexBleMtuCallback mtuCallback = new PelbeDexBleMtuCallback() {
                        @Override
                        public void onMtuChanged(int mtu) {
                            if (primaryService != null && notifyCharacteristic != null) {
                                BleLog.i("primary service notify");
                                bleManager.notify(PelbeDexBleBluetooth.this.device, primaryService.getUuid().toString(),
                                        notifyCharacteristic.getUuid().toString(), notifyCallback);
                                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().addBleBluetooth(PelbeDexBleBluetooth.this);
                            }
                            callback.onConnectSuccess((PelbeDexBleDevice) bleDevice, gatt, status);
                        }

                        @Override
                        public void onFailure(BleException e) {
                            // On MTU failure the device is disconnected and MTU is reported; the
                            // caller's connect callback gets no success call.
                            bleManager.disconnect(bleDevice);
                            bleCallback.onBleFailed(ErrorType.MTU);
                        }
                    };
                    // The MTU task runs through the same queue as every command, so it comes
                    // before any command queued later.
                    commandTaskManager.addTask(new MtuTask(PelbeDexBleBluetooth.this, mtuCallback));
                    // Returning here skips the NOTIFY failure path below.
                    return;
                }
                bleManager.disconnect(PelbeDexBleBluetooth.this.device);
                bleCallback.onBleFailed(ErrorType.NOTIFY);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Removes this session from both controller lists and, for child-parent devices,
                // the child's session too; queued tasks are cleared only after the caller has been
                // told.
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(PelbeDexBleBluetooth.this);
                PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeConnectingBle(PelbeDexBleBluetooth.this);
                if (PelbeDexBleBluetooth.this.device.hasAbility(PelbeDexBleDevice.ABILITY_CHILD_PARENT)) {
                    PelbeDexBleBluetooth bluetooth = PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().getBleBluetooth(PelbeDexBleBluetooth.this.device.getChildDevice());
                    PelbeDexBleManager.getInstance().getPelbeDexBleBluetoothController().removeBleBluetooth(bluetooth);
                }
                callback.onDisConnected(isActiveDisConnected, device, gatt, status);
                commandTaskManager.clearTasks();
            }
        });
    }

    /**
     * Queued under "custom#" plus the name so the device's "*DEV#custom#<name>#" reply completes
     * it; the parameter is added only when non-empty, e.g. custom("led", "on") sends
     * "*APP#custom#led#on#".
     */
    public void custom(String customName, String param) {
        if (TextUtils.isEmpty(customName)) {
            throw new IllegalArgumentException("custom command is null!");
        }
        String command = "*APP#custom#" + customName + "#";
        if (!TextUtils.isEmpty(param)) {
            command += (param + "#");
        }
        sendCommand("custom#" + customName, command.getBytes(), true, 250);
    }

    public void deleteRecordFile(int sn, String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            throw new IllegalArgumentException("fileName is null!");
        }
        // Like the other file and storage operations below (download, factory mode, format, file
        // list), this is only logged and skipped while FilesReceiver still has files to download.
        if (filesReceiver.hasFilesToDownload()) {
            BleLog.w("not allowed to delete when downloading files");
        } else {
            filesReceiver.deleteFile(sn, fileName);
        }
    }

    public void downloadRecordFiles(List<PelbeDexDownloadFile> files, boolean isDelete, boolean useWifi) {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("files is null!");
        }
        if (filesReceiver.hasFilesToDownload()) {
            BleLog.w("not allowed to download when downloading files");
        } else {
            filesReceiver.downloadFiles(files, useWifi, isDelete);
        }
    }

    public void factoryMode() {
        if (filesReceiver.hasFilesToDownload()) {
            BleLog.w("not allowed to enter factory mode when downloading files");
        } else {
            sendCommand("default", "*APP#default#".getBytes(), true, 250);
        }
    }

    /**
     * Type must be 0 to 3; queued with needACK false, so the task gets zero retries.
     */
    public void find(int type) {
        if (type < 0 || type > 3) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#find#" + type + "#";
        sendCommand("find", command.getBytes(), false, 250);
    }

    public void formatDeviceStorage() {
        if (filesReceiver.hasFilesToDownload()) {
            BleLog.w("not allowed to format when downloading files");
        } else {
            sendCommand("format", "*APP#format#".getBytes(), true, 250);
        }
    }

    public String getDeviceKey() {
        return device.getKey();
    }

    public void getFilesList() {
        if (filesReceiver.hasFilesToDownload()) {
            BleLog.w("not allowed to get files list when downloading files");
        } else {
            filesReceiver.getFilesList();
        }
    }

    public boolean hasAbility(int ability) {
        if (device != null) {
            return device.hasAbility(ability);
        }
        return false;
    }

    /**
     * Hands the Wi-Fi connection details to the files receiver and returns its result.
     */
    public boolean onConnectedWifi(Network network, String ip, int port, String clientIp, int clientPort) {
        return filesReceiver.onConnectedWifi(network, ip, port, clientIp, clientPort);
    }

    /**
     * Uses the header read from the file with no fallback (isFix false); hasOta skips the
     * protocol-21 idMark and SKU checks in startOta.
     */
    public void otaUpdate(File file, boolean hasOta, int packetSize, PelbeDexBleOTACallback callback) {
        startOta(false, false, file, hasOta, null, packetSize, callback);
    }

    /**
     * Lengths are counted in bytes of the platform default charset: a 24-byte auth SN, 12-byte
     * earphone and case MAC strings and a 16-byte label SN, sent in that order.
     */
    public void pairDevice(String authSN, String allEarphoneMac, String caseMac, String labelSN) {
        if (TextUtils.isEmpty(authSN) || authSN.getBytes().length != 24) {
            throw new IllegalArgumentException("auth sn must be 24 bytes!");
        }
        if (TextUtils.isEmpty(allEarphoneMac) || allEarphoneMac.getBytes().length != 12) {
            throw new IllegalArgumentException("earphone mac must be 12 bytes!");
        }
        if (TextUtils.isEmpty(caseMac) || caseMac.getBytes().length != 12) {
            throw new IllegalArgumentException("case mac must be 12 bytes!");
        }
        if (TextUtils.isEmpty(labelSN) || labelSN.getBytes().length != 16) {
            throw new IllegalArgumentException("label sn must be 16 bytes!");
        }
        String command = "*APP#devpair#";
        command += (authSN + "#");
        command += (allEarphoneMac + "#");
        command += (caseMac + "#");
        command += (labelSN + "#");
        sendCommand("devpair", command.getBytes(), true, 250);
    }

    public void playOpus(byte[] data, int packetLength, int totalLength) {
        // data must be exactly totalLength bytes and totalLength a whole multiple of packetLength,
        // e.g. 400 bytes in 80-byte packets. The ASCII header "*APP#stream#400#80#" has as many
        // bytes as characters (19), so the buffer holds 419 bytes. It is written directly rather
        // than queued, so it gets no retry.
        if (data == null || data.length != totalLength || packetLength > totalLength || totalLength % packetLength != 0) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#stream#" + totalLength + "#" + packetLength + "#";
        ByteBuffer byteBuffer = ByteBuffer.allocate(command.length() + totalLength);
        byteBuffer.put(command.getBytes()).put(data);
        writeData(byteBuffer.array());
    }

    public void queryAuthSN() {
        String command = "*APP#authsn#";
        sendCommand("authsn", command.getBytes(), true, 250);
    }

    public void queryBattery() {
        String command = "*APP#battery#";
        sendCommand("battery", command.getBytes(), true, 250);
    }

    /**
     * Name, off-time and mic-gain queries use the "c"-prefixed keys, matching the cblename,
     * cbtname, cofftime and cmicgain replies handled in notifyCallback.
     */
    public void queryBleName() {
        String command = "*APP#cblename#";
        sendCommand("cblename", command.getBytes(), true, 250);
    }

    public void queryBluetoothName() {
        String command = "*APP#cbtname#";
        sendCommand("cbtname", command.getBytes(), true, 250);
    }

    public void queryCall() {
        String command = "*APP#call#";
        sendCommand("call", command.getBytes(), true, 250);
    }

    public void queryDeviceStorage() {
        String command = "*APP#mem#";
        sendCommand("mem", command.getBytes(), true, 250);
    }

    public void queryEdr() {
        String command = "*APP#edr#";
        sendCommand("edr", command.getBytes(), true, 250);
    }

    public void queryMicGain(int select) {
        if (select < 0 || select > 1) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#cmicgain#" + select + "#";
        sendCommand("cmicgain", command.getBytes(), true, 250);
    }

    /**
     * The network commands below are skipped with a warning on devices without ABILITY_NETWORK.
     */
    public void queryNetworkInfo() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkInfo only supported by devices with network capability!");
            return;
        }
        String command = "*APP#netinfo#";
        sendCommand("netinfo", command.getBytes(), true, 250);
    }

    public void queryNetworkServerInfo() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkServerInfo only supported by devices with network capability!");
            return;
        }
        String command = "*APP#serquery#";
        sendCommand("serquery", command.getBytes(), true, 250);
    }

    public void queryNetworkState() {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("queryNetworkState only supported by devices with network capability!");
            return;
        }
        String command = "*APP#netstate#";
        sendCommand("netstate", command.getBytes(), true, 250);
    }

    public void queryOffTime() {
        String command = "*APP#cofftime#";
        sendCommand("cofftime", command.getBytes(), true, 250);
    }

    public void querySwitch() {
        String command = "*APP#switch#";
        sendCommand("switch", command.getBytes(), true, 250);
    }

    public void queryVersion() {
        String command = "*APP#version#";
        sendCommand("version", command.getBytes(), true, 250);
    }

    public void readDeviceInfo() {
        // Queued under "readdevinfo" with one retry; the read runs when the queue reaches it.
        commandTaskManager.addTask(new BleCommandTask("readdevinfo", null, 1, 250) {
            @Override
            public void executeCommand() {
                bleManager.read(device,
                        primaryService.getUuid().toString(),
                        readCharacteristic.getUuid().toString(),
                        new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                try {
                                    String info = new String(data);
                                    String[] infos = info.split(",");
                                    // Only a reply with at least seven comma-separated fields is
                                    // passed on and completes the task; a shorter reply or a read
                                    // failure leaves the task unanswered for the manager's retry
                                    // and failure handling.
                                    if (infos.length >= 7) {
                                        bleCallback.onReadDeviceInfo(infos[0], infos[1], infos[2], infos[3], infos[4], infos[5], infos[6]);
                                        commandTaskManager.onNotificationReceived("readdevinfo");
                                    }
                                    BleLog.pi("readDeviceInfo : " + info);
                                } catch (Exception e) {
                                    BleLog.e("readDeviceInfo", e);
                                }
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                BleLog.w("onReadFailure : " + exception);
                            }
                        });
            }
        });
    }

    public boolean reconnectWifi() {
        return filesReceiver.reconnectWifi();
    }

    /**
     * action must be 0 to 3, type 0 to 2 and quality 0 to 2; the command carries all three in that
     * order.
     */
    public void record(int action, int type, int quality) {
        if (action < 0 || action > 3) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (type != 0 && type != 1 && type != 2) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (quality < 0 || quality > 2) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#record#" + action + "#" + type + "#" + quality + "#";
        //对于录音操作增加MTU
        if (action == 1 || action == 3) {
            // Starting actions 1 and 3 are refused during downloads and first run an MTU task; the
            // record command is queued only from its success callback, so an MTU failure sends
            // nothing.
            if (filesReceiver.hasFilesToDownload()) {
                BleLog.w("not allowed to record when downloading files");
            } else {
                PelbeDexBleMtuCallback mtuCallback = new PelbeDexBleMtuCallback() {
                    @Override
                    public void onMtuChanged(int mtu) {
                        sendCommand("record", command.getBytes(), true, 250);
                    }

                    @Override
                    public void onFailure(BleException e) {

                    }
                };
                commandTaskManager.addTask(new MtuTask(this, mtuCallback));
            }
        } else {
            sendCommand("record", command.getBytes(), true, 250);
        }
    }

    public void setANC(int anc) {
        if (anc < 0 || anc > 2) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#anc#" + anc + "#";
        sendCommand("anc", command.getBytes(), true, 250);
    }

    public void setActive() {
        String command = "*APP#active#";
        sendCommand("active", command.getBytes(), false, 250);
    }

    /**
     * The name may be at most 16 bytes; setBluetoothName below allows 20.
     */
    public void setBleName(String name) {
        if (TextUtils.isEmpty(name) || name.getBytes().length > 16) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#blename#" + name + "#";
        sendCommand("blename", command.getBytes(), true, 250);
    }

    public void setBluetoothName(String name) {
        if (TextUtils.isEmpty(name) || name.getBytes().length > 20) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#btname#" + name + "#";
        sendCommand("btname", command.getBytes(), true, 250);
    }

    public void setButtonFunction(int button, int function) {
        if (button < 0 || button > 5) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (function < 0 || function > 5) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#button#" + button + "#" + function + "#";
        sendCommand("button", command.getBytes(), true, 250);
    }

    /**
     * Needs ABILITY_CHILD_PARENT and protocol 23 or later; otherwise the call is only logged and
     * handleData keeps dropping child frames.
     */
    public void setChildCallback(PelbeDexBleChildCallback callback) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_CHILD_PARENT)) {
            BleLog.w("setChildCallback only supported by child-parent devices!");
            return;
        }
        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_23) {
            BleLog.e("setChildCallback requires protocol version >= 23!");
            return;
        }
        this.childCallback = callback;
    }

    public void setEQ(int eq) {
        if (eq < 0 || eq > 8) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#eq#" + eq + "#";
        sendCommand("eq", command.getBytes(), true, 250);
    }

    /**
     * The MTU request is queued like any command, so it runs after the tasks already waiting.
     */
    public void setMtu(PelbeDexBleMtuCallback callback) {
        commandTaskManager.addTask(new MtuTask(this, callback));
    }

    public void setFilesCallback(PelbeDexBleFilesCallback callback) {
        filesReceiver.setFilesCallback(callback);
    }

    /**
     * select must be 0 or 1 and each gain 0 to 19.
     */
    public void setMicGain(int select, int leftGain, int rightGain) {
        if (select < 0 || select > 1) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (leftGain < 0 || leftGain > 19) {
            throw new IllegalArgumentException("param is wrong!");
        }
        if (rightGain < 0 || rightGain > 19) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#micgain#" + select + "#" + leftGain + "#" + rightGain + "#";
        sendCommand("micgain", command.getBytes(), true, 250);
    }

    public void setNetworkCallback(PelbeDexNetworkCallback callback) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkCallback only supported by devices with network capability!");
            return;
        }
        this.networkCallback = callback;
    }

    public void setNetworkServerInterval(int interval) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkServerInterval only supported by devices with network capability!");
            return;
        }
        // The interval must be from 1 to 86400 (24 * 60 * 60).
        if (interval <= 0 || interval > 24 * 60 * 60) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#serintvlset#" + interval + "#";
        sendCommand("serintvlset", command.getBytes(), true, 250);
    }

    /**
     * 设置网络服务器地址
     * @param environment 环境或区域，必须大于等于0
     * @param serverType 服务器类型，必须大于等于0
     * @param url 服务器地址
     */
    public void setNetworkServerUrl(int environment, int serverType, String url) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("setNetworkServerUrl only supported by devices with network capability!");
            return;
        }
        if (environment < 0) {
            throw new IllegalArgumentException("server region must be >= 0!");
        }
        if (serverType < 0) {
            throw new IllegalArgumentException("server type must be >= 0!");
        }
        if (TextUtils.isEmpty(url)) {
            throw new IllegalArgumentException("url is null!");
        }
        String command = "*APP#serenvset#" + environment + "#" + serverType + "#";
        // The URL is Base64-encoded so that a '#' in it cannot end the field early; the serquery
        // and serenvset replies decode it back.
        command += (Base64.getEncoder().encodeToString(url.getBytes()) + "#");
        sendCommand("serenvset", command.getBytes(), true, 250);
    }

    /**
     * Accepts 1 to 36000.
     */
    public void setOffTime(int offTime) {
        if (offTime <= 0 || offTime > 36000) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#offtime#" + offTime + "#";
        sendCommand("offtime", command.getBytes(), true, 250);
    }

    public void setPlay(int select) {
        if (select != 0 && select != 1) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#play#" + select + "#";
        sendCommand("play", command.getBytes(), true, 250);
    }

    public void setVolume(int volume) {
        if (volume < 0 || volume > 100) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#volume#" + volume + "#";
        sendCommand("volume", command.getBytes(), true, 250);
    }

    public void stopDownloadFiles() {
        filesReceiver.stopDownloadFiles();
    }

    /**
     * Needs protocol 23 or later; older devices get only a log entry.
     */
    public void stopOtaUpdate() {
        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_23) {
            BleLog.e("stopOtaUpdate requires protocol version >= 23!");
            return;
        }
        otaUpdate.stopUpdate();
    }

    /**
     * Queued under "AI" with needACK false, so the task gets zero retries.
     */
    public void switchAIMode(int mode) {
        if (mode != 0 && mode != 1) {
            throw new IllegalArgumentException("param is wrong!");
        }
        String command = "*APP#AI#" + mode + "#";
        sendCommand("AI", command.getBytes(), false, 250);
    }

    public void switchNetwork(boolean isOpen) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("switchNetwork only supported by devices with network capability!");
            return;
        }
        String command = "*APP#netctrl#" + (isOpen ? 1 : 0) + "#";
        sendCommand("netctrl", command.getBytes(), true, 250);
    }

    public void switchNetworkServer(int environment, int serverType) {
        if (!device.hasAbility(PelbeDexBleDevice.ABILITY_NETWORK)) {
            BleLog.w("switchNetworkServer only supported by devices with network capability!");
            return;
        }
        if (environment < 0) {
            throw new IllegalArgumentException("server region must be >= 0!");
        }
        if (serverType < 0) {
            throw new IllegalArgumentException("server type must be >= 0!");
        }
        String command = "*APP#serenvsw#" + environment + "#" + serverType + "#";
        sendCommand("serenvsw", command.getBytes(), true, 250);
    }

    /**
     * filesReceiver is set in both constructors, so the null branch is reached only if that
     * changes.
     */
    public void switchWifi(boolean isOpen, boolean isDelayOpen) {
        if (filesReceiver == null) {
            BleLog.pi("switchWifi : No record files available");
            return;
        }
        String command = "*APP#wifi#" + (isOpen ? 1 : 0) + "#";
        // Opening starts the receiver's Wi-Fi side first and queues the wifi command with an
        // interval of 1000 instead of 250; closing only calls stopWifi here, and the device's
        // "*DEV#wifi#0#" reply also stops it through handleData.
        if (isOpen) {
            filesReceiver.startWifi(isDelayOpen);
            sendCommand("wifi", command.getBytes(), true, 1000);
        } else {
            filesReceiver.stopWifi(isDelayOpen);
        }
    }

    /**
     * Needs protocol 17 or later; isOta and isPair are each sent as 1 or 0.
     */
    public void unboundDevice(boolean isOta, boolean isPair) {
        if (getProtocolVersion() < PelbeDexBleDevice.PROTOCOL_VERSION_17) {
            BleLog.w("unboundDevice requires protocol version >= 17");
            return;
        }
        String command = "*APP#unbound#" + (isOta ? 1 : 0) + "#" + (isPair ? 1 : 0) + "#";
        sendCommand("unbound", command.getBytes(), true, 250);
    }

    public void unpairDevice() {
        String command = "*APP#devunpair#";
        sendCommand("devunpair", command.getBytes(), true, 250);
    }

    /**
     * Key must be 16 bytes: 12 header bytes + 16 + '#' fill the 29-byte buffer exactly.
     */
    public final void sendNoiseCancellationKey(byte[] key) {
        if (key.length != 16) {
            throw new IllegalArgumentException("param is wrong!");
        }
        ByteBuffer buffer = ByteBuffer.allocate(29);
        buffer.put("*APP#algkey#".getBytes()).put(key).put("#".getBytes());
        sendCommand("algkey", buffer.array(), true, 250);
    }

    /**
     * isFix is true, so a file without a readable header still updates, with a header built from
     * the device's identity and toVersion.
     */
    public void otaUpdate(File file, String toVersion, int packetSize, PelbeDexBleOTACallback callback) {
        startOta(true, false, file, false, toVersion, packetSize, callback);
    }

    /**
     * isFix builds a fallback header from the device's identity when the file has none, with
     * firmwareVersion as its version.
     */
    public final void startOta(boolean isFix, boolean isChild, File file, boolean hasOta, String firmwareVersion, int packetSize, PelbeDexBleOTACallback callback) {
        if (file == null || !file.exists()) {
            BleLog.e("ota file is lost!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.FILE_LOST, "ota file is lost!"));
            }
            return;
        }
        // For a child update the identity checks use the child device, while otaUpdate.update
        // still gets this.device together with isChild.
        PelbeDexBleDevice device = isChild ? this.device.getChildDevice() : this.device;
        OTAUpdate.OTAHead head = otaUpdate.readHead(file);
        // The header built here has head size 0 and takes device code, idMark and SKU from the
        // device, so the identity checks below always match it.
        if (isFix) {
            if (head == null) {
                head = new OTAUpdate.OTAHead();
                head.setDeviceCode(device.getDeviceCode());
                head.setIdMark(device.getIdMark());
                head.setSku(device.getSKU());
                head.setFirmwareVersion(firmwareVersion);
                head.setHeadSize(0);
            }
        } else if (head == null) {
            BleLog.e("ota file format is wrong!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.FILE_WRONG_FORMAT, "ota file format is wrong!"));
            }
            return;
        }
        if (TextUtils.isEmpty(head.getFirmwareVersion())) {
            BleLog.e("version can not be Null!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version can not be Null!"));
            }
            return;
        }
        // The version must be three single-digit numbers: "1.2.3" passes, "1.10.0" fails the
        // length check and "1.x.3" fails the parse.
        String[] versionParts = head.getFirmwareVersion().split("\\.");
        if (versionParts.length != 3 || versionParts[0].length() != 1 || versionParts[1].length() != 1 || versionParts[2].length() != 1) {
            BleLog.e("version format is wrong!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version format is wrong!"));
            }
            return;
        }
        try {
            Integer.parseInt(versionParts[0]);
            Integer.parseInt(versionParts[1]);
            Integer.parseInt(versionParts[2]);
        } catch (NumberFormatException e) {
            BleLog.e("version must be digital number!", e);
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.VERSION_WRONG_FORMAT, "version must be digital number!"));
            }
            return;
        }
        if (device != null) {
            // From protocol 21 on, unless hasOta is set, device code, idMark and SKU must all
            // match the header; otherwise only the device code is compared.
            if (device.getProtocolVersion() >= PelbeDexBleDevice.PROTOCOL_VERSION_21 && !hasOta) {
                if (!head.getDeviceCode().equals(device.getDeviceCode())) {
                    BleLog.e("device code is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_CODE_NOT_MATCH, "device code is not match!"));
                    }
                    return;
                }
                if (!head.getIdMark().equals(device.getIdMark())) {
                    BleLog.e("idMark is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.ID_MARK_NOT_MATCH, "idMark is not match!"));
                    }
                    return;
                }
                if (!head.getSku().equals(device.getSKU())) {
                    BleLog.e("sku is not match!");
                    if (callback != null) {
                        callback.onFail(new OTAException(OTAException.OTAExceptionType.SKU_NOT_MATCH, "sku is not match!"));
                    }
                    return;
                }
            } else if (!head.getDeviceCode().equals(device.getDeviceCode())) {
                BleLog.e("device code is not match!");
                if (callback != null) {
                    callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_CODE_NOT_MATCH, "device code is not match!"));
                }
                return;
            }
            // A null callback is rejected only here, after the earlier checks, which just skip the
            // callback when it is null.
            if (callback == null) {
                throw new IllegalArgumentException("PelbeDexBleOTACallback can not be Null!");
            }
            if (filesReceiver.hasFilesToDownload()) {
                BleLog.w("not allowed to ota when downloading files");
            } else {
                // High priority (and 2M PHY where supported) is requested before the transfer
                // starts.
                requestConnectionPriority(true);
                otaUpdate.update(this.device, otaService, otaCharacteristicA, otaCharacteristicB, isChild, file, head, packetSize, callback);
            }
        } else {
            BleLog.e("device is not connected!");
            if (callback != null) {
                callback.onFail(new OTAException(OTAException.OTAExceptionType.DEVICE_LOST, "device is not connected!"));
            }
        }
    }

    /**
     * Without a GATT for the device nothing is requested. High priority also asks for 2M PHY in
     * both directions when the adapter supports LE 2M; the balanced request leaves the PHY as it
     * is.
     */
    public final void requestConnectionPriority(boolean isHighPriority) {
        BluetoothGatt gatt = bleManager.getBluetoothGatt(device);
        if (gatt != null) {
            if (!isHighPriority) {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            } else {
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                if (bleManager.getBluetoothAdapter().isLe2MPhySupported()) {
                    gatt.setPreferredPhy(BluetoothDevice.PHY_LE_2M_MASK,
                            BluetoothDevice.PHY_LE_2M_MASK,
                            BluetoothDevice.PHY_OPTION_NO_PREFERRED);
                }
            }
        }
    }

    /**
     * needACK gives the task three retries, otherwise none; interval is passed unchanged to the
     * task.
     */
    public void sendCommand(String command, byte[] data, boolean needACK, int interval) {
        commandTaskManager.addTask(new SendCommandTask(this, command, data, needACK ? 3 : 0, interval));
    }

    /**
     * Wraps a command as "*APP#child#<" + data + ">#", adding 14 bytes: a 13-byte command becomes
     * 27 bytes.
     */
    public static byte[] wrapChildCommand(byte[] data) {
        byte[] childHead = "*APP#child#<".getBytes();
        byte[] childFoot = ">#".getBytes();
        byte[] result = new byte[childHead.length + data.length + childFoot.length];
        System.arraycopy(childHead, 0, result, 0, childHead.length);
        System.arraycopy(data, 0, result, childHead.length, data.length);
        System.arraycopy(childFoot, 0, result, childHead.length + data.length, childFoot.length);
        return result;
    }

    /**
     * The inverse of wrapChildCommand for the device's frames: the data of a
     * "*DEV#child#<" + data + ">#" frame, or null when the frame is not of that form.
     */
    public static byte[] unwrapChildCommand(byte[] data) {
        // 14 bytes is the empty-payload minimum, 12 header bytes plus ">#"; only the '>' of the
        // footer is checked.
        if (data.length < 14 || !new String(data, 0, 12).equals("*DEV#child#<") || data[data.length - 2] != '>') {
            return null;
        }
        return Arrays.copyOfRange(data, 12, data.length - 2);
    }

    /**
     * Returns the buffer itself when it is large enough, else a copy of at least required bytes,
     * doubled when that is larger, capped at frameLength; its callers pass required no greater
     * than frameLength.
     */
    private static byte[] ensureFrameCapacity(byte[] buffer, int required, int frameLength) {
        if (buffer.length >= required) {
            return buffer;
        }
        int capacity = Math.min(frameLength, Math.max(required, buffer.length * 2));
        return Arrays.copyOf(buffer, capacity);
    }
}
