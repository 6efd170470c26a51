/*
 * Turns a scanned Bluetooth LE device into a richer record by parsing its advertising bytes. It
 * extracts a device code, id mark, name, ability bits, state bits, protocol version, SKU and
 * color. One converter walks a full scan record. The other reads a bare payload and is used by
 * createChildDevice, which links a child to its parent through the parent's id mark. The query
 * methods test bits in abilities and stateBits against the constants here. The Parcel methods
 * carry every field, the child included, in one fixed order.
 */
package com.pelbedex.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelbedex.ble.utils.BleLog;

import java.util.Arrays;

public class PelbeDexBleDevice extends BleDevice {

    /**
     * getDeviceType maps device codes "601", "602" and "603" to these three values and any other
     * code to -1.
     */
    public static final int AI_BUDS = 0; // 耳机 601
    public static final int AI_NOTES = 1; // 眼镜 602
    public static final int AI_CASE = 2; // Case 603

    /**
     * ABILITY_ values are bit positions in abilities, tested by hasAbility. For example, 31 is the
     * top bit of the first of the four ability bytes, and 23 is the top bit of the second.
     */
    public static final byte ABILITY_BUDS_1V1 = 23; //1 bit 1v1智能耳麦
    public static final byte ABILITY_WIFI_V2 = 22; //1 bit wifiv2
    public static final byte ABILITY_CHILD_PARENT = 21; //1 bit 单耳检测式耳机
    public static final byte ABILITY_NETWORK = 20; //支持的电信网络类型

    public static final byte ABILITY_BLUETOOTH = 26; //1 bit
    public static final byte ABILITY_RTC = 25; //1 bit 0：不支持，1：支持
    public static final byte ABILITY_MEDIA_RECORD = 24; //1 bit 0：不支持，1：支持

    public static final byte ABILITY_MEETING_NC = 27; //1 bit 0：不支持，1：支持
    public static final byte ABILITY_CALL_RECORD = 28; //1 bit 0：不支持，1：支持

    public static final byte ABILITY_MEETING_RECORD = 29; //1 bit 0：不支持，1：支持

    public static final byte ABILITY_WIFI = 30; //1 bit 0：不支持，1：支持

    public static final byte ABILITY_STORAGE = 31; //1 bit 0：不支持，1：支持

    /**
     * These are bit positions in stateBits for hasState and requestState: 6 tests mask 0x40 and 7
     * tests mask 0x80.
     */
    public static final byte STATE_BOUND = 6; // 设备是否绑定

    public static final byte STATE_AI_MODE = 7; // 当前运行的AI模式

    /**
     * From version 21, both converters read the SKU, the "NV" marker and the color.
     * createChildDevice requires version 23 or later.
     */
    public static final int PROTOCOL_VERSION_16 = 16;
    public static final int PROTOCOL_VERSION_17 = 17;
    public static final int PROTOCOL_VERSION_18 = 18;
    public static final int PROTOCOL_VERSION_19 = 19;
    public static final int PROTOCOL_VERSION_20 = 20;
    public static final int PROTOCOL_VERSION_21 = 21;
    public static final int PROTOCOL_VERSION_22 = 22;
    public static final int PROTOCOL_VERSION_23 = 23;

    /**
     * state comes from a type 0x01 entry, or is 6 in the payload converter. stateBits stays -1
     * when no manufacturer data was parsed, so hasState is then true for every index.
     */
    public byte state;
    public byte stateBits;
    public int abilities;
    public int protocolVersion;

    public String idMark;
    public String localName; // 设备名称
    public String deviceCode; // 设备型号
    public String sku; // 设备SKU
    public byte deviceColor; //设备颜色

    /**
     * Set lazily by createChildDevice and carried through the Parcel.
     */
    public PelbeDexBleDevice childDevice;

    public PelbeDexBleDevice(BluetoothDevice bluetoothDevice) {
        super(bluetoothDevice);
    }

    public PelbeDexBleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanBytes, long timestampNanos) {
        super(bluetoothDevice, rssi, scanBytes, timestampNanos);
    }

    /**
     * Returns null when a record of 30 or more bytes lacks a device code, id mark or name, or
     * fails the "NV" check. A missing or shorter record skips parsing and yields defaults: state
     * and stateBits -1, abilities and protocolVersion 0, null strings and color 0.
     */
    public static PelbeDexBleDevice convertDevice(BleDevice device) {
        String dev = null, mark = null, name = null, sku = null;
        byte colorNV = 0x00;

        // 获取设备具体信息
        int abilities = 0;
        int protocolVersion = 0;
        byte state = -1;
        byte stateBits = -1;
        byte[] scanRecord = device.getScanRecord();
        if (scanRecord != null && scanRecord.length >= 30) {
            String spaceNV = null;
            int i = 0;
            // Entries are length-type-value, and the length byte counts the type byte plus the
            // data. The next entry therefore starts at i + len + 1.
            while (i < scanRecord.length) {
                // 单条数据的总长度
                int len = scanRecord[i];
                // Bytes are signed, so a length above 127 reads as negative and stops the walk
                // just like zero does. An entry reaching the array end also stops it.
                if (len <= 0x00 || i + len >= scanRecord.length) {
                    break;
                }
                int type = scanRecord[i + 1];
                //获取设备状态、名称和厂商信息
                if (type == 0x01) {
                    if (len >= 2) {
                        state = scanRecord[i + 2];
                    }
                    i += len + 1;
                } else if (type == 0x09) {
                    // The name is the len - 1 data bytes after the type byte, decoded with the
                    // platform charset.
                    name = new String(Arrays.copyOfRange(scanRecord, i + 2, i + len + 1));
                    i += len + 1;
                } else if ((type == -1) && len >= 17) {
                    dev = new String(Arrays.copyOfRange(scanRecord, i + 2, i + 5));
                    mark = new String(Arrays.copyOfRange(scanRecord, i + 11, i + 17));

                    stateBits = scanRecord[i + 17];
                    if (len >= 21) {
                        // The four bytes are read big-endian. For example, 0x80 0x20 0x00 0x01
                        // gives 0x80200001, which sets bits 31, 21 and 0.
                        abilities |= ((scanRecord[i + 18] & 0x0000000FF) << 24) | ((scanRecord[i + 19] & 0x0000000FF) << 16) | ((scanRecord[i + 20] & 0x0000000FF) << 8) | (scanRecord[i + 21] & 0x0000000FF);
                    }
                    if (len >= 22) {
                        protocolVersion = scanRecord[i + 22] & 0xFF;
                    }
                    // From version 21 the "NV" marker is mandatory. With len below 26, spaceNV
                    // stays null and the device is rejected.
                    if (protocolVersion >= PROTOCOL_VERSION_21) {
                        if (len >= 24) {
                            sku = new String(Arrays.copyOfRange(scanRecord, i + 23, i + 25));
                        }
                        if (len >= 26) {
                            spaceNV = new String(Arrays.copyOfRange(scanRecord, i + 25, i + 27));
                        }
                        if (!"NV".equals(spaceNV)) {
                            return null;
                        }
                        if (len >= 27) {
                            colorNV = scanRecord[i + 27];
                        }
                    }
                    i += len + 1;
                } else {
                    // 未知类型，停止解析
                    break;
                }
            }
            // The code and mark must both be non-empty and a name entry must have been found;
            // otherwise the device is rejected.
            if (TextUtils.isEmpty(dev) || TextUtils.isEmpty(mark)) {
                return null;
            }
            if(TextUtils.isEmpty(name)){
                return null;
            }
        }

        // The result reuses the source device, rssi, scan record and timestamp.
        PelbeDexBleDevice result = new PelbeDexBleDevice(device.getDevice(), device.getRssi(), device.getScanRecord(), device.getTimestampNanos());
        result.state = state;
        result.stateBits = stateBits;
        result.abilities = abilities;
        result.protocolVersion = protocolVersion;
        result.deviceCode = dev;
        result.idMark = mark;
        result.localName = name;
        result.sku = sku;
        result.deviceColor = colorNV;
        return result;
    }

    /**
     * Reads a bare payload laid out two bytes earlier than the scan-record form: code 0..2, mark
     * 9..14, stateBits 15, abilities 16..19, version 20, SKU 21..22, "NV" 23..24, color 25. It
     * returns null for a null payload, one under 16 bytes, a failed "NV" check, or a mark that
     * differs from secretToken. secretToken must be non-null.
     */
    public static PelbeDexBleDevice convertDevice(BluetoothDevice device, String secretToken, String localName, byte[] scanByte) {
        // The intermediate BleDevice gets rssi -1 and the current time in milliseconds; its
        // getters then fill the result.
        BleDevice bleDevice = new BleDevice(device, -1, scanByte, System.currentTimeMillis());
        String dev = null, mark = null, sku = null;

        byte colorNV = 0x00;

        // 获取设备具体信息
        int abilities = 0;
        int protocolVersion = 0;
        byte state = 6;
        byte stateBits = -1;
        if (scanByte != null && scanByte.length >= 16) {
            dev = new String(Arrays.copyOfRange(scanByte, 0, 3));
            mark = new String(Arrays.copyOfRange(scanByte, 9, 15));

            stateBits = scanByte[15];
            if (scanByte.length >= 20) {
                abilities |= ((scanByte[16] & 0x0000000FF) << 24) | ((scanByte[17] & 0x0000000FF) << 16) | ((scanByte[18] & 0x0000000FF) << 8) | (scanByte[19] & 0x0000000FF);
            }
            if (scanByte.length >= 21) {
                protocolVersion = scanByte[20] & 0xFF;
            }
            if (protocolVersion >= PROTOCOL_VERSION_21) {
                if (scanByte.length >= 23) {
                    sku = new String(Arrays.copyOfRange(scanByte, 21, 23));
                }
                // For example, a version-21 payload of 24 bytes has no room for "NV", so it
                // returns null.
                String spaceNV = scanByte.length >= 25 ? new String(Arrays.copyOfRange(scanByte, 23, 25)) : null;
                if (!"NV".equals(spaceNV)) {
                    return null;
                }
                if (scanByte.length >= 26) {
                    colorNV = scanByte[25];
                }
            }

            if (!secretToken.equals(mark)) {
                return null;
            }
        } else {
            return null;
        }

        PelbeDexBleDevice result = new PelbeDexBleDevice(bleDevice.getDevice(), bleDevice.getRssi(), bleDevice.getScanRecord(), bleDevice.getTimestampNanos());
        result.state = state;
        result.stateBits = stateBits;
        result.abilities = abilities;
        result.protocolVersion = protocolVersion;
        result.deviceCode = dev;
        result.idMark = mark;
        result.localName = localName;
        result.sku = sku;
        result.deviceColor = colorNV;
        return result;
    }

    /**=================================*/
    /**         设备类型            */
    /**=================================*/
    public int getDeviceType() {
        if ("601".equals(getDeviceCode())) {
            return AI_BUDS;
        } else if("602".equals(getDeviceCode())){
            return AI_NOTES;
        } else if("603".equals(getDeviceCode())){
            return AI_CASE;
        }
        return -1;
    }

    /**
     * Works only for a parent that has ABILITY_CHILD_PARENT and protocol version 23 or later. The
     * parent's id mark is the token the child payload must match, and the child's name is the
     * parent's name prefixed with "<CHILD>". The first success is cached, so later calls return it
     * whatever bytes they pass. A failure leaves the field null, so the next call tries again.
     */
    public PelbeDexBleDevice createChildDevice(BluetoothDevice bluetoothDevice, byte[] scanBytes) {
        if (!hasAbility(ABILITY_CHILD_PARENT) || getProtocolVersion() < PROTOCOL_VERSION_23) {
            BleLog.w("createChildDevice only supported by child-parent devices!");
            return null;
        }

        if (childDevice == null) {
            childDevice = convertDevice(bluetoothDevice, getIdMark(), "<CHILD>" + getLocalName(), scanBytes);
        }

        if (childDevice == null) {
            BleLog.w("createChildDevice failed!");
        }

        return childDevice;
    }

    public PelbeDexBleDevice getChildDevice() {
        return childDevice;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public byte getDeviceColor () {
        return deviceColor;
    }

    public String getIdMark() {
        return idMark;
    }

    @Override
    public String getKey() {
        // When a device and local name are present, the key is name plus MAC. Child-parent devices
        // also append the timestamp, so records with different timestamps get different keys.
        // Otherwise the base key is used.
        String key;
        if (getDevice() != null && !TextUtils.isEmpty(getLocalName())) {
            if (hasAbility(ABILITY_CHILD_PARENT)) {
                key = getLocalName() + getMac() + getTimestampNanos();
            } else {
                key = getLocalName() + getMac();
            }
        } else {
            key = super.getKey();
        }
        return key;
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public String getName() {
        // Falls back to the advertised local name when the base name is empty.
        String name = super.getName();
        if (TextUtils.isEmpty(name)) {
            name = getLocalName();
        }
        return name;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public String getSKU() {
        return sku;
    }

    public boolean hasAbility(int checkIndex) {
        // For index 31 the shift gives 0x80000000; any overlap with abilities returns true.
        int current = 0x01 << checkIndex;
        return (abilities & current) != 0;
    }

    public boolean hasState(int checkIndex) {
        int current = 0x01 << checkIndex;
        // stateBits widens to int before masking. For example, stateBits 0x40 with index 6 gives
        // true.
        return (stateBits & current) != 0;
    }

    public void requestState(int index, boolean enable) {
        int current = 0x01 << index;
        if (enable) {
            // The mask is narrowed to a byte. For example, index 6 with enable ORs in 0x40, and
            // with disable ANDs with 0xBF.
            stateBits |= (byte) current;
        } else {
            stateBits &= (byte) (~current);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields must be written in exactly the order the Parcel constructor reads them, so adding
        // a field means changing both together.
        super.writeToParcel(dest, flags);
        dest.writeByte(state);
        dest.writeByte(stateBits);
        dest.writeInt(abilities);
        dest.writeInt(protocolVersion);
        dest.writeString(this.idMark);
        dest.writeString(localName);
        dest.writeString(deviceCode);
        dest.writeString(sku);
        dest.writeByte(deviceColor);
        // The child is written as a nested Parcelable, which recursively includes its own child.
        dest.writeParcelable(childDevice, flags);
    }

    public PelbeDexBleDevice(Parcel in) {
        super(in);
        this.state = in.readByte();
        this.stateBits = in.readByte();
        this.abilities = in.readInt();
        this.protocolVersion = in.readInt();
        this.idMark = in.readString();
        this.localName = in.readString();
        this.deviceCode = in.readString();
        this.sku = in.readString();
        this.deviceColor = in.readByte();
        // Reading with this class's loader rebuilds the nested child through CREATOR.
        this.childDevice = in.readParcelable(PelbeDexBleDevice.class.getClassLoader());
    }

    /**
     * Required by Parcelable; it builds each instance through the Parcel constructor.
     */
    public static final Parcelable.Creator<PelbeDexBleDevice> CREATOR = new Parcelable.Creator<PelbeDexBleDevice>() {
        @Override
        public PelbeDexBleDevice createFromParcel(Parcel source) {
            return new PelbeDexBleDevice(source);
        }

        @Override
        public PelbeDexBleDevice[] newArray(int size) {
            return new PelbeDexBleDevice[size];
        }
    };
}
