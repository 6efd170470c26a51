package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class WifiMessengerContinueTCP extends WifiMessengerTCP {
    public static final byte[] PREFIX = "*DEV#".getBytes();
    public ByteBuffer buffer2;
    public final Object lock = new Object();

    public WifiMessengerContinueTCP(Network network, String ip, int port, Listener listener) throws IOException {
        super(network, ip, port, listener);
        buffer2 = ByteBuffer.allocate(51200);
    }

    @Override
    public final void dispatchCommand(Command command) throws IOException {
        sendData(command.command);
        if (listener != null && command.needReply) {
            if (command.command.contains("filecmd")) {
                listener.receiveTimeoutV2(command.command, 500);
            } else {
                listener.receiveTimeout(1000);
            }
        }
    }

    // Takes every complete "*DEV#" frame out of the buffer and hands its head and body to the listener
    public final void parseFrames() {
        while (true) {
            Integer headPos = null;
            final int bufferLimit = buffer2.limit();
            int startPos = buffer2.position();
            ParseResult result = null;
            outer:
            for (int i = startPos; i < bufferLimit - PREFIX.length; i++) {
                for (int j = 0; j < PREFIX.length; j++) {
                    if (buffer2.get(i + j) != PREFIX[j]) {
                        continue outer;
                    }
                }
                headPos = i;
                break;
            }
            if (headPos == null) {
                buffer2.position(0);
                break;
            }
            try {
                int pos = headPos;
                final int[] p = new int[7];
                int count = 0;
                while (pos < buffer2.limit() && pos - headPos < 100) {
                    if (buffer2.get(pos) == '#') {
                        p[count++] = pos;
                        if (count == 7) {
                            break;
                        }
                    }
                    pos++;
                }
                parse:
                if (count >= 3) {
                    byte[] ruleBytes = new byte[p[1] - (p[0] + 1)];
                    buffer2.position(p[0] + 1);
                    buffer2.get(ruleBytes);
                    String ruleName = new String(ruleBytes);
                    if ("filecmd".equals(ruleName)) {
                        int headLen = p[2] - headPos + 1;
                        int bodyLen = p[2] - (p[1] + 1);
                        if (buffer2.limit() >= headPos + headLen) {
                            result = new ParseResult(headPos, headLen, p[1] + 1, bodyLen, headPos + headLen);
                        }
                    } else if ("filect".equals(ruleName)) {
                        if (count >= 7) {
                            final int bodyLen2;
                            try {
                                byte[] recordLen = new byte[p[5] - (p[4] + 1)];
                                buffer2.position(p[4] + 1);
                                buffer2.get(recordLen);
                                bodyLen2 = Integer.parseInt(new String(recordLen));
                            } catch (NumberFormatException e) {
                                break parse;
                            }
                            int headLen2 = p[6] - headPos + 1;
                            if (bodyLen2 < 0 || buffer2.limit() - (headPos + headLen2) < bodyLen2) break parse;
                            int totalNeed = headLen2 + bodyLen2;
                            result = new ParseResult(headPos, headLen2, headPos + headLen2, bodyLen2, headPos + totalNeed);
                        }
                    }
                }
            } catch (Exception ex) {
                BleLog.e("wifi parse error", ex);
            }

            if (result == null) {
                buffer2.position(0);
                break;
            }
            byte[] headData = new byte[result.headerLength];
            buffer2.position(result.start);
            buffer2.get(headData);

            byte[] recordFileData = new byte[result.bodyLength];
            buffer2.position(result.bodyStart);
            buffer2.get(recordFileData);

            if (listener != null) {
                listener.receiveDataV2(headData, recordFileData);
            }

            buffer2.position(result.end);
            buffer2.compact();
            buffer2.flip();
        }
        buffer2.compact();
    }

    public void clear() {
        buffer2.clear();
    }

    @Override
    public void stop() {
        clear();
        super.stop();
    }

    @Override
    public final void onDataReceived(byte[] data, int length) {
        synchronized (lock) {
            ensureCapacity(length);
            buffer2.put(data, 0, length);
            buffer2.flip();

            parseFrames();
        }
    }

    public final void ensureCapacity(int additionalLength) {
        int remaining = buffer2.remaining();
        if (remaining < additionalLength) {
            int newCapacity = Math.min(buffer2.capacity() * 2, buffer2.position() + additionalLength);
            ByteBuffer newBuffer = ByteBuffer.allocate(newCapacity);
            buffer2.flip();
            newBuffer.put(buffer2);
            buffer2 = newBuffer;
            BleLog.pi("tcp buffer: " + buffer2.capacity());
        }
    }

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
