/*
 * Computes a packet check value in one of two modes chosen by the caller; null and empty input
 * both give 0 in either mode.
 */
package com.pelbedex.ble.utils;

import java.util.zip.CRC32;

/**
 * 数据包校验值，设备对同一份数据用同样的算法。
 * 新模式（协议版本18及以上）：CRC-32（IEEE 802.3，与java.util.zip.CRC32相同）；
 * 旧模式：所有字节按无符号数相加之和。
 */
public final class CheckAlgorithm {

    private CheckAlgorithm() {
    }

    public static long checkData(boolean newMode, byte[] data) {
        if (data == null) {
            return 0;
        }
        if (newMode) {
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            return crc.getValue();
        }
        long sum = 0;
        for (byte b : data) {
            // The mask keeps each byte unsigned, so 0xFF adds 255 rather than -1.
            sum += b & 0xFF;
        }
        return sum;
    }
}
