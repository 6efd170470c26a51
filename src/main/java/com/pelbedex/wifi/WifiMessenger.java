/*
 * Base for a device link that, after start(), runs a send thread writing queued commands through
 * the subclass's sendData and a receive thread feeding each receiveData chunk to onDataReceived.
 * The default onDataReceived reassembles one "*DEV#opusfile#" frame across chunks in buffer,
 * totalLength and receivedLength before handing it to the Listener. Deadlines are not timed here;
 * the Listener is asked to arm one after a send needing a reply and on every chunk.
 */
package com.pelbedex.wifi;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class WifiMessenger {

    public Thread sendThread;
    public Thread receiveThread;
    public final Listener listener;
    public final LinkedBlockingQueue<Command> commandQueue = new LinkedBlockingQueue<>();

    /**
     * buffer is null between frames; otherwise a head has been seen and receivedLength of
     * totalLength bytes are held.
     */
    public int totalLength;
    public int receivedLength;
    public byte[] buffer;

    /**
     * An interrupt re-sets the flag so the loop ends; other errors, such as a failed write, are
     * dropped so the thread keeps serving the queue.
     */
    public final Runnable sendTask = () -> {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Command command = commandQueue.take();
                BleLog.i("wifi send \uFF1A" + command.command);
                dispatchCommand(command);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                // ignore
            }
        }
    };

    public final Runnable receiveTask = () -> {
        // Reused for every read and shadowing the buffer field; the subclasses copy each read out
        // of it.
        byte[] buffer = new byte[30720];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Read errors, including the subclasses' 10 s read timeout, are ignored and the
                // interrupt flag re-checked, so the thread ends only after a read returns or
                // fails.
                try {
                    byte[] data = receiveData(buffer);
                    if (data != null) {
                        onDataReceived(data, data.length);
                    }
                } catch (Exception ex) {
                    // ignore
                }
            }
        } catch (Exception ex) {
            BleLog.e("wifi receive error", ex);
        }
    };

    public WifiMessenger(Listener listener) {
        this.listener = listener;
    }

    public abstract void sendData(String command) throws IOException;

    public abstract byte[] receiveData(byte[] buffer) throws IOException;

    public void closeWifi() {
        send("*APP#wifi#0#", false);
    }

    public void resetData() {
        totalLength = 0;
        receivedLength = 0;
        buffer = null;
    }

    public void send(String command, boolean needRespond) {
        try {
            commandQueue.put(new Command(command, needRespond));
        } catch (InterruptedException ex) {
            BleLog.e("wifi send error", ex);
        }
    }

    /**
     * Starts new threads on each call, so it belongs once per instance; true means the threads
     * started, not that the peer answered.
     */
    public boolean start() {
        try {
            BleLog.pi("wifi connect server success");
            sendThread = new Thread(sendTask);
            receiveThread = new Thread(receiveTask);
            sendThread.start();
            receiveThread.start();
            return true;
        } catch (Exception ex) {
            BleLog.e("wifi start error", ex);
            return false;
        }
    }

    public void stop() {
        try {
            if (sendThread != null) {
                sendThread.interrupt();
                sendThread = null;
            }
            if (receiveThread != null) {
                receiveThread.interrupt();
                receiveThread = null;
            }
            resetData();
        } catch (Exception ex) {
            BleLog.e("wifi stop error", ex);
        }
    }

    public void dispatchCommand(Command command) throws IOException {
        sendData(command.command);
        if (listener != null && command.needReply) {
            listener.receiveTimeout(500);
        }
    }

    public void onDataReceived(byte[] data, int length) {
        if (listener != null) {
            // Each chunk re-arms a 100 ms deadline, which the listener cancels when a whole frame
            // arrives.
            listener.receiveTimeout(100);
        }
        // With no frame in progress the chunk must begin with the opusfile head, or it is dropped.
        if (buffer == null) {
            String response = new String(data);
            if (response.startsWith("*DEV#opusfile#")) {
                String[] ss = response.split("#");
                if (ss.length >= 7) {
                    // header runs up to and including the '#' after the seventh field
                    int headerLen = 15 + ss[2].length() + ss[3].length() + 1 + ss[4].length() + 1 + ss[5].length() + 1 + ss[6].length() + 1;
                    int payloadLen = Integer.parseInt(ss[5]);
                    // The second test keeps headerLen + payloadLen from overflowing int.
                    if (payloadLen < 0 || payloadLen > Integer.MAX_VALUE - headerLen) {
                        BleLog.w("wifi data wrong!");
                        resetData();
                        return;
                    }

                    // Example: header 28 and payload 512 give 540; a 300-byte first chunk is held
                    // and a later 240-byte chunk completes it.
                    totalLength = headerLen + payloadLen;

                    // Extra bytes would belong to a next frame, which is not kept, so the chunk is
                    // dropped whole.
                    if (length > totalLength) {
                        BleLog.w("wifi data wrong!");
                        resetData();
                        return;
                    }

                    buffer = Arrays.copyOf(data, length);
                    receivedLength = length;

                    if (receivedLength == totalLength) {
                        if (listener != null) {
                            listener.receiveData(buffer);
                        }
                        BleLog.i("wifi data done = " + totalLength);
                        resetData();
                    }
                }
            } else {
                BleLog.w("wifi head data wrong!");
            }
        } else {
            if (receivedLength + length == totalLength) {
                appendToBuffer(data, length);
                if (listener != null) {
                    listener.receiveData(buffer);
                }
                BleLog.i("wifi data done = " + totalLength);
                resetData();
            } else if (receivedLength + length < totalLength) {
                appendToBuffer(data, length);
            } else {
                // Overshooting totalLength drops the frame; the next chunk must start a new head.
                BleLog.w("wifi data wrong!");
                resetData();
            }
        }
    }

    /**
     * Grows to the larger of double the length and the need, never past totalLength, computed in
     * long so doubling cannot overflow: 300 held plus 240 with total 540 gives min(540, max(600,
     * 540)) = 540.
     */
    private void appendToBuffer(byte[] data, int length) {
        int needed = receivedLength + length;
        if (buffer.length < needed) {
            int capacity = (int) Math.min(totalLength, Math.max(2L * buffer.length, needed));
            buffer = Arrays.copyOf(buffer, capacity);
        }
        System.arraycopy(data, 0, buffer, receivedLength, length);
        receivedLength = needed;
    }

    public static class Command {
        public final String command;
        public final boolean needReply;

        public Command(String command, boolean needReply) {
            this.command = command;
            this.needReply = needReply;
        }
    }

    public interface Listener {
        void receiveDataV2(byte[] headData, byte[] bodyData);

        void receiveData(byte[] data);

        void receiveTimeout(int timeout);

        void receiveTimeoutV2(String command, int timeout);
    }
}
