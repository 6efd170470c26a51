/*
 * TCP messenger for a stream that may split or merge "*DEV#" frames. Each read is appended to
 * frameBuffer under lock, and parseFrames hands every complete frame's header and body to
 * Listener.receiveDataV2 while keeping a partial one for later. frameBuffer stays in write mode
 * between calls: onDataReceived flips it for parsing and parseFrames compacts it back.
 */
package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WifiMessengerContinueTCP extends WifiMessengerTCP {
    public static final byte[] PREFIX = "*DEV#".getBytes();
    public ByteBuffer frameBuffer;
    public final Object lock = new Object();

    public WifiMessengerContinueTCP(Network network, String ip, int port, Listener listener) throws IOException {
        super(network, ip, port, listener);
        frameBuffer = ByteBuffer.allocate(51200);
    }

    @Override
    public final void dispatchCommand(Command command) throws IOException {
        sendData(command.command);
        if (listener != null && command.needReply) {
            // filecmd commands get a 500 ms deadline tagged with the command; others a plain 1000
            // ms one.
            if (command.command.contains("filecmd")) {
                listener.receiveTimeoutV2(command.command, 500);
            } else {
                listener.receiveTimeout(1000);
            }
        }
    }

    // Takes every complete "*DEV#" frame out of the buffer and hands its head and body to the listener
    public final void parseFrames() {
        // Each pass starts at position 0, since the previous one ended with compact then flip.
        while (true) {
            Integer headPos = null;
            final int bufferLimit = frameBuffer.limit();
            int startPos = frameBuffer.position();
            ParseResult result = null;
            outer:
            for (int i = startPos; i < bufferLimit - PREFIX.length; i++) {
                for (int j = 0; j < PREFIX.length; j++) {
                    if (frameBuffer.get(i + j) != PREFIX[j]) {
                        continue outer;
                    }
                }
                headPos = i;
                break;
            }
            if (headPos == null) {
                frameBuffer.position(0);
                break;
            }
            try {
                int pos = headPos;
                final int[] separatorPositions = new int[7];
                int count = 0;
                // Collects up to seven '#' positions within 100 bytes of the head; the first is
                // the one in "*DEV#", and the rule name lies between the first two.
                while (pos < frameBuffer.limit() && pos - headPos < 100) {
                    if (frameBuffer.get(pos) == '#') {
                        separatorPositions[count++] = pos;
                        if (count == 7) {
                            break;
                        }
                    }
                    pos++;
                }
                parse:
                if (count >= 3) {
                    byte[] ruleBytes = new byte[separatorPositions[1] - (separatorPositions[0] + 1)];
                    frameBuffer.position(separatorPositions[0] + 1);
                    frameBuffer.get(ruleBytes);
                    String ruleName = new String(ruleBytes);
                    if ("filecmd".equals(ruleName)) {
                        // The header runs through the third '#' and the body is the field before
                        // it, inside the header: "*DEV#filecmd#5#" at 0 gives headLen 15 and body
                        // "5" at 13.
                        int headLen = separatorPositions[2] - headPos + 1;
                        int bodyLen = separatorPositions[2] - (separatorPositions[1] + 1);
                        if (frameBuffer.limit() >= headPos + headLen) {
                            result = new ParseResult(headPos, headLen, separatorPositions[1] + 1, bodyLen, headPos + headLen);
                        }
                    } else if ("filect".equals(ruleName)) {
                        if (count >= 7) {
                            final int bodyLen;
                            try {
                                // The length is the field between the fifth and sixth '#'.
                                byte[] recordLen = new byte[separatorPositions[5] - (separatorPositions[4] + 1)];
                                frameBuffer.position(separatorPositions[4] + 1);
                                frameBuffer.get(recordLen);
                                bodyLen = Integer.parseInt(new String(recordLen));
                            } catch (NumberFormatException e) {
                                break parse;
                            }
                            int headLen = separatorPositions[6] - headPos + 1;
                            // A negative length or a body not yet fully received leaves result
                            // null.
                            if (bodyLen < 0 || frameBuffer.limit() - (headPos + headLen) < bodyLen) break parse;
                            int totalNeed = headLen + bodyLen;
                            // Example: "*DEV#filect#1#4#2#512#77#" at 0 has its seventh '#' at 24,
                            // so headLen 25, 512 body bytes from 25, end 537.
                            result = new ParseResult(headPos, headLen, headPos + headLen, bodyLen, headPos + totalNeed);
                        }
                    }
                }
            } catch (Exception ex) {
                BleLog.e("wifi parse error", ex);
            }

            // Also reached when the separators the rule needs are not yet in the 100-byte window;
            // all bytes are kept for the next read.
            if (result == null) {
                frameBuffer.position(0);
                break;
            }
            byte[] headData = new byte[result.headerLength];
            frameBuffer.position(result.start);
            frameBuffer.get(headData);

            byte[] recordFileData = new byte[result.bodyLength];
            frameBuffer.position(result.bodyStart);
            frameBuffer.get(recordFileData);

            if (listener != null) {
                listener.receiveDataV2(headData, recordFileData);
            }

            // Discards through the frame's end, moves the rest to the front and flips so the next
            // pass scans from 0.
            frameBuffer.position(result.end);
            frameBuffer.compact();
            frameBuffer.flip();
        }
        // Back to write mode with the unparsed bytes at the start, ready for the next put.
        frameBuffer.compact();
    }

    public void clear() {
        frameBuffer.clear();
    }

    @Override
    public void stop() {
        clear();
        super.stop();
    }

    @Override
    public final void onDataReceived(byte[] data, int length) {
        // The lock serializes append and parse; listener calls run on the reading thread before
        // this returns.
        synchronized (lock) {
            ensureCapacity(length);
            frameBuffer.put(data, 0, length);
            frameBuffer.flip();

            parseFrames();
        }
    }

    /**
     * Called in write mode, where remaining is free space; a new buffer of stored plus incoming
     * bytes, capped at twice the old capacity, receives the stored data. Example: 51200 capacity,
     * 40000 stored, 20000 arriving gives min(102400, 60000) = 60000.
     */
    public final void ensureCapacity(int additionalLength) {
        int remaining = frameBuffer.remaining();
        if (remaining < additionalLength) {
            int newCapacity = Math.min(frameBuffer.capacity() * 2, frameBuffer.position() + additionalLength);
            ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
            frameBuffer.flip();
            newBuffer.put(frameBuffer);
            frameBuffer = newBuffer;
            BleLog.pi("tcp buffer: " + frameBuffer.capacity());
        }
    }

    /**
     * Absolute indices into frameBuffer in read mode; end is the first byte after the frame.
     */
    public static class ParseResult {
        public final int start;
        public final int headerLength;
        public final int bodyStart;
        public final int bodyLength;
        public final int end;

        public ParseResult(int start, int headerLength, int bodyStart, int bodyLength, int end) {
            this.start = start;
            this.headerLength = headerLength;
            this.bodyStart = bodyStart;
            this.bodyLength = bodyLength;
            this.end = end;
        }
    }
}
