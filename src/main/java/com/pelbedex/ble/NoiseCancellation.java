/*
 * Turns 16-bit little-endian audio bytes into half-size processed blocks through a native routine,
 * either one 1024-byte block at a time or as a stream. The stream path keeps shared static state:
 * processData copies incoming bytes into buffer at bufferPos, hands each filled block to process,
 * and carries the remainder over to the next call. Callers set a 16-byte key first, then call
 * processBegin, any number of processData calls, and processEnd.
 */
package com.pelbedex.ble;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NoiseCancellation {
    public static native byte[] init();
    public static native int process(short[] src, short[] dst, byte[] key);

    /**
     * Bytes already held in buffer; stays below INPUT_SIZE between processData calls.
     */
    public static int bufferPos;
    public static byte[] buffer;
    public static final int INPUT_SIZE = 1024;
    public static final int OUTPUT_SIZE = INPUT_SIZE/2;
    public static final int KEY_SIZE = 16;
    public static byte[] cipherKey;

    public static void setCipherKey(byte[] key) {
        NoiseCancellation.cipherKey = key;
    }

    public static boolean hasCipherKey() {
        return NoiseCancellation.cipherKey != null && NoiseCancellation.cipherKey.length == KEY_SIZE;
    }

    /**
     * Checks the key and input length, unpacks 512 samples, runs the native call, and repacks its
     * 256 output samples into 512 bytes; any failure yields null.
     */
    public static byte[] process(byte[] data) {
        if (cipherKey == null || cipherKey.length != KEY_SIZE) {
            Log.w("NoiseCancellation", "key is wrong!");
            return null;
        }
        if (data == null || data.length != INPUT_SIZE) {
            Log.w("NoiseCancellation", "input data is wrong! must be " + INPUT_SIZE);
            return null;
        }
        short[] outputSamples = new short[OUTPUT_SIZE/2];
        short[] inputSamples = new short[INPUT_SIZE/2];
        ByteBuffer buf = ByteBuffer.wrap(data);
        buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(inputSamples);
        int rtn = process(inputSamples, outputSamples, cipherKey);
        // A nonzero native result counts as success; zero means failure.
        if (rtn != 0) {
            ByteBuffer buffer = ByteBuffer.allocate(OUTPUT_SIZE);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            for (short sh : outputSamples) {
                buffer.putShort(sh);
            }
            return buffer.array();
        } else {
            Log.w("NoiseCancellation", "process data error!");
            return null;
        }
    }

    public static void processBegin() {
        bufferPos = 0;
        buffer = new byte[INPUT_SIZE];
    }

    // Feeds data into the pending buffer; every full INPUT_SIZE block yields OUTPUT_SIZE bytes of output.
    public static byte[] processData(byte[] data) {
        if (data == null) {
            Log.w("NoiseCancellation", "input data is null!");
            return null;
        }
        if (buffer == null) {
            Log.w("NoiseCancellation", "must call processBegin()!");
            return null;
        }
        byte[] result = null;
        // Example: bufferPos 1000 plus 100 new bytes gives count 1; 24 bytes complete the block,
        // and the other 76 start the next one.
        int count = (bufferPos + data.length) / INPUT_SIZE;
        int length = data.length;
        if (count > 0) {
            result = new byte[count * OUTPUT_SIZE];
            for (int k = 0; k < count; k++) {
                int copyLen = INPUT_SIZE - bufferPos;
                System.arraycopy(data, data.length - length, buffer, bufferPos, copyLen);
                byte[] rtn = process(buffer);
                // A failed block leaves its slot in result zero-filled, so result length still
                // equals count * OUTPUT_SIZE.
                if (rtn != null && rtn.length == OUTPUT_SIZE) {
                    System.arraycopy(rtn, 0, result, k * OUTPUT_SIZE, OUTPUT_SIZE);
                }
                bufferPos = 0;
                length -= copyLen;
            }
        }
        if (length > 0) {
            System.arraycopy(data, data.length - length, buffer, bufferPos, length);
            bufferPos += length;
        }
        // Null when no block was completed.
        return result;
    }

    public static void processEnd() {
        bufferPos = 0;
        buffer = null;
    }

    static {
        System.loadLibrary("nveasysdk");
    }

}
