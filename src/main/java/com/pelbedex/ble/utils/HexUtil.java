/*
 * Renders bytes as uppercase hex, two characters per byte and optionally space-separated; null or
 * empty input gives an empty string.
 */
package com.pelbedex.ble.utils;

/**
 * 字节数组转十六进制文本，用于日志
 */
public final class HexUtil {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null || data.length < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]).append(DIGITS[b & 0x0F]);
            if (addSpace) {
                sb.append(' ');
            }
        }
        // trim drops the space after the last byte, so {0x0A, 0xFF} with spaces gives "0A FF".
        return sb.toString().trim();
    }
}
