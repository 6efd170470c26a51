/*
 * Plays the device's side of every link the SDK uses, all within one JVM. Over BLE, a write from
 * the SDK arrives in Link.onCharacteristicWrite and goes to onCommand or onOta. The answer goes
 * out through notify, which splits it to the current MTU and posts each piece on the main looper,
 * so nothing reaches the SDK until runUntil runs that looper. Over Wi-Fi, the "wifi" command
 * starts a UDP or TCP server on a daemon thread; these threads and the BLE handlers share files,
 * commands and corruptPackets, which is why those lists are copy-on-write. runUntil also answers
 * the phone's network requests once a server exists, and close stops the threads and detaches from
 * the Bluetooth device.
 */
package com.pelbedex.ble;

import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelbedex.ble.utils.CheckAlgorithm;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The simulated recorder device (test side, not part of the app): a plain peer that lets the device SDK run under
 * Robolectric. Through Robolectric's Bluetooth shadows it advertises the scan record PelbeDexBleDevice parses (on the
 * phone's LE scanner), takes the GATT connection the SDK makes to it (the device's connection interceptor), offers the
 * primary, battery and OTA services PelbeDexBleBluetooth requires, and answers each "*APP#...#" command written to it
 * with the "*DEV#...#" notifications PelbeDexBleBluetooth, FilesReceiver and OTAUpdate read, split to the MTU like a
 * real link. Its Wi-Fi is a server on 127.0.0.1 (UDP, or TCP with the Wi-Fi V2 ability 22), and it answers the phone's
 * request to join its Wi-Fi network with a Robolectric network. It holds files (Opus data), a firmware version and the
 * settings the SDK sets.
 *
 * Use: {@code new SimulatedRecorder(mac, idMark, protocolVersion, abilities...)}, {@link #addFile}, {@link
 * #startAdvertising} (the phone's Bluetooth must be on), then drive the main looper with {@link #runUntil}; {@link
 * #close} at the end. {@link #sendStream} sends a live-stream frame; {@link #commands} lists what it was sent.
 */
public class SimulatedRecorder implements Closeable {

    /**
     * Service and characteristic UUIDs that the SDK looks up by value; changing one makes
     * discovery miss it.
     */
    public static final UUID PRIMARY_SERVICE = UUID.fromString("06068d0c-6b97-11ef-b864-0240ac120002");
    public static final UUID PRIMARY_WRITE = UUID.fromString("06068d1c-6b97-11ef-b864-0241ac120002");
    public static final UUID PRIMARY_NOTIFY = UUID.fromString("06068d2c-6b97-11ef-b864-0242ac120002");
    public static final UUID PRIMARY_READ = UUID.fromString("06068d3c-6b97-11ef-b864-0243ac120002");
    /**
     * The standard Bluetooth battery service and its battery level characteristic.
     */
    public static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final UUID OTA_SERVICE = UUID.fromString("00239a6f-c616-89bb-3374-f05af588a7b3");
    public static final UUID OTA_WRITE = UUID.fromString("00239a7f-c616-89bb-3374-f15af588a7b3");
    public static final UUID OTA_NOTIFY = UUID.fromString("00239a8f-c616-89bb-3374-f25af588a7b3");
    /**
     * The standard client characteristic configuration descriptor, added to each notifying
     * characteristic so that the SDK can turn notifications on.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** One recording the device holds. */
    public static class RecordFile {
        public final int sn;
        public final String name;
        public final byte[] data;

        public RecordFile(int sn, String name, byte[] data) {
            this.sn = sn;
            this.name = name;
            this.data = data;
        }
    }

    public final String mac;
    public final String idMark;
    public final int protocolVersion;
    /**
     * A bit mask built from the constructor's bit numbers. It goes into the advertisement and
     * decides whether Wi-Fi is served over UDP or TCP.
     */
    public final int abilities;
    public String deviceCode = "602";
    public String localName = "TinCard";
    public String sku = "T1";
    /**
     * Compared with the version an upgrade announces, and replaced when an upgrade completes.
     */
    public String firmwareVersion = "1.0.0";
    /**
     * Derived from idMark in the constructor and sent in the reply that opens Wi-Fi.
     */
    public final String wifiSsid;
    public final String wifiPassword = "tincard-ap";
    /** File data per packet over BLE and over Wi-Fi. */
    public int blePacketSize = 480;
    public int wifiPacketSize = 1200;
    /** When set, the device answers the SDK-key challenge with a reply that does not match it. */
    public boolean wrongSdkKeyReply;
    /** How many of the next file packets the device sends with a wrong check value. */
    public int corruptPackets;
    /** How many of the next file-packet requests over BLE the device leaves unanswered. */
    public int unansweredRequests;

    /**
     * Files are removed by delfile, by a download's closing request that asks for deletion, and by
     * the TCP push, on either the main thread or a Wi-Fi thread.
     */
    public final List<RecordFile> files = new CopyOnWriteArrayList<>();
    /** The name of each command received, over BLE ("battery") and over Wi-Fi ("wifi:filect"), in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public int batteryLevel = 87;
    /**
     * 8 GiB, that is 8589934592 bytes; mem reports this total minus the sum of the file sizes.
     */
    public long storageTotal = 8L * 1024 * 1024 * 1024;
    public int offTime = 300;
    public String bleName = "TinCard";
    /**
     * Two rows of left and right gain, picked by the select field of micgain and cmicgain.
     */
    public final int[][] micGain = {{10, 10}, {12, 12}};
    /**
     * Set by bound and cleared by unbound; shown in the advertisement's state byte.
     */
    public boolean bound;
    /** The firmware payload of the last completed OTA update. */
    public byte[] firmware;

    /**
     * Every notification piece is posted here, so it reaches the SDK only as runUntil drives the
     * main looper.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final BluetoothGattService primary = new BluetoothGattService(PRIMARY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService battery = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService ota = new BluetoothGattService(OTA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic writeCharacteristic = characteristic(primary, PRIMARY_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic notifyCharacteristic = characteristic(primary, PRIMARY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic readCharacteristic = characteristic(primary, PRIMARY_READ, BluetoothGattCharacteristic.PROPERTY_READ);
    private final BluetoothGattCharacteristic batteryCharacteristic = characteristic(battery, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic otaWrite = characteristic(ota, OTA_WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic otaNotify = characteristic(ota, OTA_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);

    /**
     * gatt and phone belong to the latest connection; each new connection replaces them.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private volatile boolean connected;
    /**
     * 23 is the default ATT MTU. It is reset on each connection and updated when the SDK's MTU
     * request completes.
     */
    private int mtu = 23;
    /**
     * The 200-byte pieces of the last file list, served to listreq counting from 1; replaced on
     * each getlist.
     */
    private List<byte[]> listPackets = new ArrayList<>();
    private ByteArrayOutputStream otaData;
    private String otaVersion;
    /**
     * The packet count the upgrade request announced; the packet with this number completes the
     * update.
     */
    private int otaPackets;

    private DatagramSocket udpServer;
    private ServerSocket tcpServer;
    /**
     * Only the UDP form sets this; it is reported as the phone's port in the Wi-Fi reply.
     */
    private int wifiClientPort;
    /**
     * Each network callback is answered only once, however many times runUntil scans the
     * registrations.
     */
    private final Set<ConnectivityManager.NetworkCallback> answeredWifiRequests = new HashSet<>();
    private final List<Thread> threads = new ArrayList<>();

    public SimulatedRecorder(String mac, String idMark, int protocolVersion, int... abilityBits) {
        this.mac = mac;
        this.idMark = idMark;
        this.protocolVersion = protocolVersion;
        // Each argument is a bit number: passing 22 gives 1 << 22, the bit that openWifi checks
        // for the TCP server.
        int bits = 0;
        for (int bit : abilityBits) {
            bits |= 1 << bit;
        }
        this.abilities = bits;
        this.wifiSsid = "TinCard-" + idMark;
        // Built only once here, so a later change to firmwareVersion does not reach this read
        // value.
        readCharacteristic.setValue(("SN" + idMark + ",HW1.0," + firmwareVersion + "," + mac + ",TinCard,0," + idMark).getBytes());
        device = adapter().getRemoteDevice(mac);
        // From now on, every GATT connection the phone makes to this address is handed to
        // onNewGattConnection.
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public SimulatedRecorder addFile(int sn, String name, byte[] data) {
        files.add(new RecordFile(sn, name, data));
        return this;
    }

    public boolean isConnected() {
        return connected;
    }

    // ------------------------------------------------------------------ advertising

    /** Shows the device to the phone's LE scanner: to scans running now and to those started later. */
    public void startAdvertising() {
        advertise(device, scanRecord());
    }

    /** Any device's advertisement with the given raw scan record (a foreign device, a short record). */
    public static void advertise(BluetoothDevice device, byte[] scanRecord) {
        // The scanner is null while the phone's Bluetooth is off, so this fails early instead of
        // advertising to nothing.
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        if (scanner == null) {
            throw new IllegalStateException("the phone's Bluetooth is off");
        }
        // Reported with an RSSI of -50 and the current elapsed-realtime timestamp.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), -50, SystemClock.elapsedRealtimeNanos());
        // Added to the shadow scanner so that scans started later report it too.
        shadowOf(scanner).addScanResult(result);
        // Copied first, because a callback may start or stop a scan while the loop runs.
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The manufacturer data of the advertisement: device code, 6 bytes, id mark, state, abilities, protocol (and from
     *  protocol 21 the SKU, "NV" and a colour). */
    public byte[] manufacturerData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(deviceCode.getBytes());
        out.writeBytes(new byte[6]);
        out.writeBytes(idMark.getBytes());
        // Bit 6 of the state byte, 0x40, marks a bound device.
        out.write(bound ? 1 << 6 : 0);
        // The ability mask goes out big-endian. write keeps only the low 8 bits of each shift, so
        // 1 << 22 gives the bytes 0x00, 0x40, 0x00, 0x00.
        out.write(abilities >>> 24);
        out.write(abilities >>> 16);
        out.write(abilities >>> 8);
        out.write(abilities);
        out.write(protocolVersion);
        // Protocol 21 and later add the SKU, "NV" and one more byte.
        if (protocolVersion >= 21) {
            out.writeBytes(sku.getBytes());
            out.writeBytes("NV".getBytes());
            out.write(1);
        }
        return out.toByteArray();
    }

    /** Flags, the complete local name and the manufacturer data, padded to 62 bytes. */
    public byte[] scanRecord() {
        byte[] name = localName.getBytes();
        byte[] manufacturer = manufacturerData();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each AD structure is a length (type plus data), a type and the data: first the flags,
        // then 0x09 for the complete local name and 0xFF for the manufacturer data.
        out.writeBytes(new byte[] {2, 0x01, 0x06});
        out.write(name.length + 1);
        out.write(0x09);
        out.writeBytes(name);
        out.write(manufacturer.length + 1);
        out.write(0xFF);
        out.writeBytes(manufacturer);
        // Zero bytes pad the record out to 62; a longer record is kept whole, since max then picks
        // its own size.
        return Arrays.copyOf(out.toByteArray(), Math.max(62, out.size()));
    }

    // ------------------------------------------------------------------ GATT

    private void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        // The SDK's own callback is kept in phone, and Link is put in front of it so that the
        // device sees writes and MTU changes first.
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        phone = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.addDiscoverableService(primary);
        shadow.addDiscoverableService(battery);
        shadow.addDiscoverableService(ota);
        shadow.allowCharacteristicNotification(notifyCharacteristic);
        shadow.allowCharacteristicNotification(batteryCharacteristic);
        shadow.allowCharacteristicNotification(otaNotify);
        // A new connection starts at the default MTU, whatever the last connection negotiated.
        mtu = 23;
        // Posted, so the connection is reported only when the main looper next runs.
        main.post(() -> {
            connected = true;
            shadow.notifyConnection(mac);
        });
    }

    /** What the device sees of the link: writes and MTU changes; everything goes on to the phone's callback. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared first, so that pieces notify still has queued are dropped instead of
                // reaching a closed link.
                connected = false;
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            phone.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // Copied before handling, since the characteristic's value changes with the next
            // write.
            byte[] value = characteristic.getValue().clone();
            // Compared by identity with this simulator's own characteristic objects; writes to any
            // other characteristic are only passed on.
            if (characteristic == writeCharacteristic) {
                onCommand(value);
            } else if (characteristic == otaWrite) {
                onOta(value);
            }
            // The phone hears of the write after the device has queued its answer; the answer
            // itself still waits for the looper.
            phone.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            phone.onCharacteristicRead(g, characteristic, value, status);
        }
    }

    /** A notification from the device, split into MTU-sized pieces. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] data) {
        // Each notification carries the MTU minus the 3-byte ATT header: at 23 that is 20 bytes,
        // so a 45-byte reply goes out as 20, 20 and 5.
        int size = mtu - 3;
        for (int start = 0; start < data.length; start += size) {
            byte[] piece = Arrays.copyOfRange(data, start, Math.min(start + size, data.length));
            main.post(() -> {
                // Checked when the piece runs, not when it is queued, so a disconnect drops
                // whatever was still pending.
                if (connected) {
                    phone.onCharacteristicChanged(gatt, characteristic, piece);
                }
            });
        }
    }

    private void reply(String text) {
        notify(notifyCharacteristic, bytes(text));
    }

    /** Sends one live-stream frame (Opus packets of packetSize bytes each) as "*DEV#stream#<length>#<packet size>#". */
    public void sendStream(byte[] frame, int packetSize) {
        // The header and the frame go out together as one byte run, split only by the MTU.
        notify(notifyCharacteristic, concat(bytes("*DEV#stream#" + frame.length + "#" + packetSize + "#"), frame));
    }

    /** Streams live what its microphones hear (a tone of hz), as while it records: 80-byte stereo packets, ten a frame. */
    public void stream(double seconds, int hz) {
        // 50 packets of 20 ms make one second. For example, two seconds give 100 stereo packets of
        // 8000 bytes in total, sent as ten 800-byte frames.
        byte[] audio = opus((int) (seconds * 50), 2, hz);
        for (int start = 0; start < audio.length; start += 800) {
            // 800 bytes is ten 80-byte packets, so every frame except possibly the last carries
            // ten.
            sendStream(Arrays.copyOfRange(audio, start, Math.min(start + 800, audio.length)), 80);
            // Runs the looper for 200 ms of real time between frames, so the frames are delivered
            // spaced apart.
            runUntil(() -> false, 200);
        }
    }

    /**
     * The recorder's Opus: 20 ms packets of a tone of hz at 16 kHz, at a constant rate that makes a stereo packet 80
     * bytes and a mono one 40, one after the other.
     */
    public static byte[] opus(int packets, int channels, int hz) {
        try {
            OpusEncoder encoder = new OpusEncoder(16000, channels, OpusApplication.OPUS_APPLICATION_AUDIO);
            // A constant 16000 bits a second per channel over 20 ms is 320 bits, or 40 bytes per
            // channel, which gives 80 bytes for stereo.
            encoder.setBitrate(16000 * channels);
            encoder.setUseVBR(false);
            int size = 40 * channels;
            byte[] out = new byte[packets * size];
            // 320 samples per channel make 20 ms at 16 kHz. The buffer is interleaved, and every
            // channel gets the same sample.
            short[] pcm = new short[320 * channels];
            for (int p = 0; p < packets; p++) {
                for (int i = 0; i < 320; i++) {
                    Arrays.fill(pcm, i * channels, (i + 1) * channels,
                            (short) (8000 * Math.sin(2 * Math.PI * hz * (p * 320 + i) / 16000.0)));
                }
                // A packet of any other size would break the fixed layout, so encoding stops here
                // instead.
                if (encoder.encode(pcm, 0, 320, out, p * size, size) != size) {
                    throw new IllegalStateException("packet size");
                }
            }
            return out;
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ commands

    private void onCommand(byte[] value) {
        String text = string(value);
        // Anything not starting with the command prefix is ignored and is not logged in commands.
        if (!text.startsWith("*APP#")) {
            return;
        }
        // The fields are the text between '#' signs: f[0] is "*APP", f[1] the name, and f[2]
        // onwards the arguments.
        String[] f = text.split("#");
        String name = f[1];
        commands.add(name);
        switch (name) {
            case "sdkkey": {
                // "*APP#sdkkey#" is 12 characters long, so the 16 bytes right after it are the
                // challenge; ISO-8859-1 keeps character offsets and byte offsets the same.
                byte[] answer = Auth.encrypt(Arrays.copyOfRange(value, 12, 28));
                if (wrongSdkKeyReply) {
                    // Flipping the low bit of the first byte is enough to make the reply fail to
                    // match.
                    answer[0] ^= 0x01;
                }
                // The answer is binary, so it is joined to the header as bytes rather than built
                // as text.
                notify(notifyCharacteristic, concat(bytes("*DEV#sdkkey#"), answer, bytes("#")));
                break;
            }
            case "appkey":
                // No app key is registered with this device, so every one is refused.
                reply("*DEV#appkey#1#");
                break;
            case "algkey": {
                byte[] cipherKey = new byte[16];
                // Unseeded, so the key differs on every run.
                new Random().nextBytes(cipherKey);
                notify(notifyCharacteristic, concat(bytes("*DEV#algkey#"), cipherKey, bytes("#")));
                break;
            }
            case "rtc":
                // Echoes back the time field the app sent.
                reply("*DEV#rtc#0#" + f[2] + "#");
                break;
            case "ostype":
                reply("*DEV#ostype#");
                break;
            case "battery":
                reply("*DEV#battery#0#1#" + batteryLevel + "#");
                break;
            case "version":
                reply("*DEV#version#" + firmwareVersion + "#1.0#");
                break;
            case "mem": {
                long used = 0;
                for (RecordFile file : files) {
                    used += file.data.length;
                }
                // Free space is the total less the sum of the file sizes: with the 2100, 3000 and
                // 700-byte test files, 8589934592 - 5800 = 8589928792.
                reply("*DEV#mem#" + (storageTotal - used) + "#" + storageTotal + "#");
                break;
            }
            case "authsn":
                // Protocol 19 and later add one more "-" field.
                reply("*DEV#authsn#SN" + idMark + "#ID" + idMark + "#-#" + (protocolVersion >= 19 ? "-#" : ""));
                break;
            case "offtime":
                // Setter commands store the value and echo it back; the matching "c" command only
                // reads it.
                offTime = Integer.parseInt(f[2]);
                reply("*DEV#offtime#0#" + offTime + "#");
                break;
            case "cofftime":
                reply("*DEV#cofftime#0#" + offTime + "#");
                break;
            case "blename":
                bleName = f[2];
                reply("*DEV#blename#0#" + bleName + "#");
                break;
            case "cblename":
                reply("*DEV#cblename#0#" + bleName + "#");
                break;
            case "micgain": {
                // select picks a row of micGain, so only 0 and 1 are valid.
                int select = Integer.parseInt(f[2]);
                micGain[select][0] = Integer.parseInt(f[3]);
                micGain[select][1] = Integer.parseInt(f[4]);
                reply("*DEV#micgain#0#" + select + "#" + micGain[select][0] + "#" + micGain[select][1] + "#");
                break;
            }
            case "cmicgain": {
                int select = Integer.parseInt(f[2]);
                reply("*DEV#cmicgain#0#" + select + "#" + micGain[select][0] + "#" + micGain[select][1] + "#");
                break;
            }
            case "bound":
                bound = true;
                reply("*DEV#bound#0#1#");
                break;
            case "unbound":
                bound = false;
                reply("*DEV#unbound#0#0#");
                break;
            case "getlist":
                reply("*DEV#getlist#0#");
                // The acknowledgement goes first, then the list's size and packet count; the list
                // itself is sent only when asked for packet by packet.
                sendFileListAnnouncement();
                break;
            case "listreq": {
                // The packet number is in f[3] and counts from 1; a number outside the list gets
                // no answer at all.
                int packet = Integer.parseInt(f[3]);
                if (packet > 0 && packet <= listPackets.size()) {
                    byte[] payload = listPackets.get(packet - 1);
                    notify(notifyCharacteristic, concat(bytes("*DEV#listreq#" + packet + "#" + payload.length + "#" + check(payload) + "#"), payload));
                }
                break;
            }
            case "delfile": {
                int sn = Integer.parseInt(f[2]);
                RecordFile file = file(sn);
                // The file is deleted only when the name matches the one stored for that sn;
                // status 0 means success and 1 means failure.
                if (file != null && file.name.equals(f[3])) {
                    files.remove(file);
                    reply("*DEV#delfile#0#" + sn + "#" + f[3] + "#");
                } else {
                    reply("*DEV#delfile#1#" + sn + "#" + f[3] + "#");
                }
                break;
            }
            case "opusfile": {
                // A dropped request still appears in commands, since it was logged above.
                if (unansweredRequests > 0) {
                    unansweredRequests--;
                    break;
                }
                // A null packet, for an unknown sn or the closing packet 0, gets no reply.
                byte[] packet = filePacket("opusfile", f, blePacketSize);
                if (packet != null) {
                    notify(notifyCharacteristic, packet);
                }
                break;
            }
            case "record":
                // The action in f[2] is echoed with fixed date fields; protocol 20 and later add
                // one more field.
                reply("*DEV#record#" + f[2] + "#2025#6#1#10#" + (protocolVersion >= 20 ? "0#" : ""));
                break;
            case "wifi":
                // Only "1" opens Wi-Fi; any other value gets no answer over BLE.
                if ("1".equals(f[2])) {
                    // Opened before replying, so that the reply can carry the port of whichever
                    // server now exists.
                    openWifi();
                    reply("*DEV#wifi#1#127.0.0.1#" + (udpServer != null ? udpServer.getLocalPort() : tcpServer.getLocalPort())
                            + "#127.0.0.1#" + wifiClientPort + "#" + wifiSsid + "#" + wifiPassword + "#");
                }
                break;
            case "filecmd":
                // Echoes the status field back.
                reply("*DEV#filecmd#" + f[2] + "#");
                break;
            default:
                break;
        }
    }

    private void sendFileListAnnouncement() {
        JSONArray list = new JSONArray();
        try {
            for (RecordFile file : files) {
                // The times are fixed offsets by sn, with start_time = 1750000000 + sn and
                // end_time = 1750000600 + sn, and frame_size is always 80.
                list.put(new JSONObject().put("sn", file.sn).put("name", file.name).put("size", file.data.length).put("scene", 0)
                        .put("start_time", 1750000000L + file.sn).put("end_time", 1750000600L + file.sn).put("frame_size", 80));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] data = bytes(list.toString());
        listPackets = new ArrayList<>();
        // Split into 200-byte pieces: a 450-byte list gives three packets of 200, 200 and 50
        // bytes.
        for (int start = 0; start < data.length; start += 200) {
            listPackets.add(Arrays.copyOfRange(data, start, Math.min(start + 200, data.length)));
        }
        reply("*DEV#flist#" + data.length + "#" + listPackets.size() + "#");
    }

    /**
     * The file packet a "*APP#<kind>#<status>#<sn>#<packet>#<delete>#<offset>#" request asks for, as
     * "*DEV#<kind>#<sn>#<packets>#<packet>#<length>#<check>#" + data; packet 0 ends the file (deleting it when asked).
     */
    private byte[] filePacket(String kind, String[] f, int packetSize) {
        // f[3] is the sn, f[4] the packet counting from 1, and f[5] the delete flag; the packet
        // must lie between 0 and the file's packet count.
        int sn = Integer.parseInt(f[3]);
        int packet = Integer.parseInt(f[4]);
        RecordFile file = file(sn);
        if (file == null) {
            return null;
        }
        if (packet == 0) {
            // The file is deleted only on packet 0 with the flag "1", after the phone has read the
            // file.
            if ("1".equals(f[5])) {
                files.remove(file);
            }
            return null;
        }
        // Rounds up: 2100 bytes at 480 give 5 packets, the last holding bytes 1920 to 2100, which
        // is 180 bytes.
        int total = (file.data.length + packetSize - 1) / packetSize;
        byte[] body = Arrays.copyOfRange(file.data, (packet - 1) * packetSize, Math.min(packet * packetSize, file.data.length));
        long check = check(body);
        // Raising the check by one makes the phone's check fail while the data stays correct, so a
        // repeated request still gets the right bytes.
        if (corruptPackets > 0) {
            corruptPackets--;
            check++;
        }
        return concat(bytes("*DEV#" + kind + "#" + sn + "#" + total + "#" + packet + "#" + body.length + "#" + check + "#"), body);
    }

    private RecordFile file(int sn) {
        for (RecordFile file : files) {
            if (file.sn == sn) {
                return file;
            }
        }
        return null;
    }

    private long check(byte[] data) {
        // The same check serves list packets, file packets and OTA packets; the flag passed to
        // CheckAlgorithm is set from protocol 18 onwards.
        return CheckAlgorithm.checkData(protocolVersion >= 18, data);
    }

    // ------------------------------------------------------------------ OTA

    private void onOta(byte[] value) {
        String text = string(value);
        String[] f = text.split("#");
        if (text.startsWith("*APP#upgrade#")) {
            commands.add("upgrade");
            // f[2] is the new version and f[5] the packet count; otaData starts empty for each
            // upgrade.
            otaVersion = f[2];
            otaPackets = Integer.parseInt(f[5]);
            otaData = new ByteArrayOutputStream();
            // Only a newer firmware is taken.
            notify(otaNotify, bytes(otaVersion.compareTo(firmwareVersion) > 0 ? "*DEV#otareq#0#1#" : "*DEV#otareq#2#0#"));
        } else if (text.startsWith("*APP#ota#")) {
            commands.add("ota");
            // The packet number, payload size and check follow the name, and the payload begins
            // right after the header's closing '#'.
            int packet = Integer.parseInt(f[2]);
            int size = Integer.parseInt(f[3]);
            // Under ISO-8859-1 the header's length in characters equals its length in bytes, so it
            // gives the payload's offset.
            int start = ("*APP#ota#" + f[2] + "#" + f[3] + "#" + f[4] + "#").length();
            byte[] body = Arrays.copyOfRange(value, start, Math.min(start + size, value.length));
            // A short body or a wrong check asks for the same packet again with status 1, and
            // nothing is stored.
            if (body.length != size || check(body) != Long.parseLong(f[4])) {
                notify(otaNotify, bytes("*DEV#otareq#1#" + packet + "#"));
                return;
            }
            // Bodies are appended in arrival order, so the phone must send packets in sequence.
            otaData.writeBytes(body);
            // The last announced packet commits both the payload and the new version.
            if (packet == otaPackets) {
                firmware = otaData.toByteArray();
                firmwareVersion = otaVersion;
                notify(otaNotify, bytes("*DEV#otareq#0#0#"));
            } else {
                // Asking for the next packet is what moves the phone on.
                notify(otaNotify, bytes("*DEV#otareq#0#" + (packet + 1) + "#"));
            }
        } else if (text.startsWith("*APP#otactrl#0#")) {
            // Only the control command with 0 is answered.
            notify(otaNotify, bytes("*DEV#otactrl#0#0#"));
        }
    }

    // ------------------------------------------------------------------ Wi-Fi

    private void openWifi() {
        // Any earlier server is closed first, so at most one is listening at a time.
        closeWifi();
        try {
            InetAddress loopback = InetAddress.getLoopbackAddress();
            if ((abilities & (1 << 22)) != 0) {
                // A backlog of 1: one phone connection at a time.
                tcpServer = new ServerSocket(0, 1, loopback);
                // The 200 ms timeout lets the serving loop wake up and see that the socket was
                // closed.
                tcpServer.setSoTimeout(200);
                start(this::serveTcp);
            } else {
                // A throwaway socket takes a free port and releases it, and that port is reported
                // as the phone's client port.
                try (DatagramSocket probe = new DatagramSocket(0, loopback)) {
                    wifiClientPort = probe.getLocalPort();
                }
                udpServer = new DatagramSocket(0, loopback);
                udpServer.setSoTimeout(200);
                start(this::serveUdp);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void start(Runnable task) {
        Thread thread = new Thread(task, "SimulatedRecorder-wifi");
        // Daemon, so a thread that is still blocked does not keep the test JVM alive; kept in
        // threads so that close can join it.
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    private void serveUdp() {
        // Held locally, so a later openWifi that replaces udpServer does not change the socket
        // this loop serves.
        DatagramSocket socket = udpServer;
        // The buffer is reused, so each datagram is turned into text before the next receive.
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.ISO_8859_1);
                String[] f = text.split("#");
                // Every datagram is logged with the "wifi:" prefix, whatever it asks for.
                commands.add("wifi:" + f[1]);
                if ("opusfile".equals(f[1])) {
                    byte[] packet = filePacket("opusfile", f, wifiPacketSize);
                    if (packet != null) {
                        // Replies go to the datagram's sender address, so the phone's port need
                        // not match wifiClientPort.
                        socket.send(new DatagramPacket(packet, packet.length, request.getSocketAddress()));
                    }
                } else if ("wifi".equals(f[1]) && "0".equals(f[2])) {
                    // Closing the socket ends the while loop at its next check.
                    socket.close();
                }
            } catch (SocketTimeoutException e) {
                // wait on
            } catch (Exception e) {
                // Any other error, such as closeWifi closing the socket during receive, ends the
                // thread.
                return;
            }
        }
    }

    private void serveTcp() {
        // As in serveUdp, the server this thread uses is fixed for its lifetime.
        ServerSocket server = tcpServer;
        while (!server.isClosed()) {
            // One phone connection at a time; when it ends, the socket is closed and the loop goes
            // back to accept.
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(200);
                OutputStream out = socket.getOutputStream();
                InputStream in = socket.getInputStream();
                // The device speaks first on each new connection.
                out.write(bytes("*DEV#filecmd#1#"));
                // TCP may split or join commands, so bytes collect here until takeCommand finds a
                // whole one.
                StringBuilder pending = new StringBuilder();
                byte[] buffer = new byte[2048];
                while (!server.isClosed()) {
                    int count;
                    try {
                        count = in.read(buffer);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // -1 means the phone closed its side, which ends this connection.
                    if (count < 0) {
                        break;
                    }
                    pending.append(new String(buffer, 0, count, StandardCharsets.ISO_8859_1));
                    String command;
                    while ((command = takeCommand(pending)) != null) {
                        onTcpCommand(command, out);
                    }
                }
            } catch (SocketTimeoutException e) {
                // wait on
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Takes one complete "*APP#...#" command out of the TCP byte stream. */
    private static String takeCommand(StringBuilder pending) {
        // Any text before the first "*APP#" is dropped together with the command once a complete
        // one is found.
        int start = pending.indexOf("*APP#");
        if (start < 0) {
            return null;
        }
        int nameEnd = pending.indexOf("#", start + 5);
        if (nameEnd < 0) {
            return null;
        }
        String name = pending.substring(start + 5, nameEnd);
        // This is the number of '#' signs to take, counting the one after "APP": filect and
        // opusfile carry seven, as in "*APP#filect#0#3#1#1#0#", and everything else carries three,
        // as in "*APP#filecmd#1#".
        int fields = "filect".equals(name) || "opusfile".equals(name) ? 7 : 3;
        int end = start;
        for (int i = 0; i < fields; i++) {
            end = pending.indexOf("#", end + 1);
            // The command is incomplete, so its bytes stay in pending for the next read.
            if (end < 0) {
                return null;
            }
        }
        String command = pending.substring(start, end + 1);
        pending.delete(0, end + 1);
        return command;
    }

    /** The Wi-Fi V2 form: "*APP#filect#<status>#<sn>#<packet>#<delete>#<offset>#" makes the device push the file from
     *  that packet on as "*DEV#filect#..." frames. */
    private void onTcpCommand(String command, OutputStream out) throws Exception {
        String[] f = command.split("#");
        commands.add("wifi:" + f[1]);
        if ("filect".equals(f[1])) {
            RecordFile file = file(Integer.parseInt(f[3]));
            if (file == null) {
                return;
            }
            int total = (file.data.length + wifiPacketSize - 1) / wifiPacketSize;
            // Pushes from the requested packet to the last, rewriting f[4] so that filePacket
            // builds each packet in turn; for example, 2100 bytes at 1200 give two frames of 1200
            // and 900 bytes.
            for (int packet = Integer.parseInt(f[4]); packet <= total; packet++) {
                f[4] = String.valueOf(packet);
                out.write(filePacket("filect", f, wifiPacketSize));
            }
            out.flush();
            // The file is removed once the whole push has been written, if the flag in f[5] is
            // "1".
            if ("1".equals(f[5])) {
                files.remove(file);
            }
        } else if ("filecmd".equals(f[1])) {
            out.write(bytes("*DEV#filecmd#" + f[2] + "#"));
        } else if ("wifi".equals(f[1]) && "0".equals(f[2])) {
            // Closing the server ends both loops in serveTcp at their next check.
            tcpServer.close();
        }
    }

    /** Answers the phone's request to join the device's Wi-Fi network (a Wi-Fi specifier request) with a network. */
    private void answerWifiRequests() {
        // Robolectric keeps registered network callbacks in a static map on
        // ShadowConnectivityManager, which is read here by reflection along with each entry's
        // request.
        Map<ConnectivityManager.NetworkCallback, Object> registrations =
                ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        // Copied, so that an onAvailable that registers or removes a callback does not disturb the
        // walk.
        for (Map.Entry<ConnectivityManager.NetworkCallback, Object> entry : new ArrayList<>(registrations.entrySet())) {
            NetworkRequest request = ReflectionHelpers.getField(entry.getValue(), "request");
            if (request != null && request.getNetworkSpecifier() instanceof WifiNetworkSpecifier
                    && answeredWifiRequests.add(entry.getKey())) {
                // Network ids count up from 101 with each answered request.
                Network network = ShadowNetwork.newInstance(100 + answeredWifiRequests.size());
                entry.getKey().onAvailable(network);
            }
        }
    }

    private void closeWifi() {
        try {
            // The fields are not cleared, so runUntil keeps answering network requests after Wi-Fi
            // is closed.
            if (udpServer != null) {
                udpServer.close();
            }
            if (tcpServer != null) {
                tcpServer.close();
            }
        } catch (Exception e) {
            // closing
        }
    }

    // ------------------------------------------------------------------ running

    /**
     * Runs the main looper (its clock in 5 ms steps) until done holds or timeoutMillis of real time pass, answering the
     * phone's Wi-Fi requests on the way. Returns whether done held.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) {
        // The limit is real time. The looper clock moves 5 ms per round and each round sleeps at
        // least 1 ms, so looper time can run up to five times faster than the wall clock, and SDK
        // timeouts counted in looper time pass sooner.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs every task due within the next 5 ms of looper time, including the notification
            // pieces that notify posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            if (udpServer != null || tcpServer != null) {
                answerWifiRequests();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                // The pause gives the Wi-Fi threads time to answer.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the wait ends as not done.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the time is up, so a condition that became true in the final round
        // still counts.
        return done.getAsBoolean();
    }

    @Override
    public void close() {
        closeWifi();
        // Each thread gets up to a second to notice its closed socket and end.
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Detached, so a later recorder for the same address receives the connections.
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    // ------------------------------------------------------------------ bytes

    private static BluetoothAdapter adapter() {
        // Taken from the BluetoothManager service of Robolectric's application.
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
        // Every characteristic gets both read and write permission.
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Only notifying characteristics get the configuration descriptor.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static byte[] bytes(String text) {
        // ISO-8859-1 maps every byte to one character and back, so binary parts survive being
        // handled as text, and string lengths equal byte counts.
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String string(byte[] data) {
        return new String(data, StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** Deterministic stand-in recording data of the given size. */
    public static byte[] recording(int size, long seed) {
        byte[] data = new byte[size];
        // The same size and seed always give the same bytes.
        new Random(seed).nextBytes(data);
        return data;
    }
}
