/*
 * Connects as a client to a local socket in the abstract namespace, on its own daemon thread. It
 * splits the stream into frames: a magic int, a sample-rate int, a length int and that many PCM
 * bytes. Each frame is handed to the Callback. A read error, a bad magic or an out-of-range length
 * drops the connection, and the thread reconnects after 100 ms until stop() clears running.
 */
package com.ht.uni_internalrecord;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * PCM 接收端：通过 abstract 命名空间的 LocalSocket 连接 PcmSocketServer，
 * 在内部线程循环读取当帧 PCM，调用 Callback 通知调用方；断开后自动重连。
 */
public class PcmSocketClient {

    private static final String TAG = "TNInternal PcmSockCli ";

    /**
     * 16 KiB read buffer; larger frames still arrive whole because readFully keeps reading until
     * the array is filled.
     */
    private static final int READ_BUF_SIZE = 16 * 1024;
    /** 帧最大长度上限，防御异常长度导致巨大分配 */
    private static final int MAX_FRAME_LEN = 1024 * 1024;

    /**
     * Called on the read thread, once per frame, with a newly allocated array that the callee may
     * keep.
     */
    public interface Callback {
        /**
         * 收到一帧 PCM
         *
         * @param pcm        PCM 数据
         * @param sampleRate 采样率（Hz）
         */
        void onPcmData(byte[] pcm, int sampleRate);
    }

    private final String socketName;
    private final Callback callback;

    private Thread readThread;
    private volatile boolean running = false;
    /**
     * Set by the read thread and cleared by closeSocket(); stop() closes it to end the current
     * connection.
     */
    private LocalSocket socket;

    public PcmSocketClient(String socketName, Callback callback) {
        this.socketName = socketName;
        this.callback = callback;
    }

    /**
     * Repeated calls do nothing while running. The method shares a lock with stop(), so the flag
     * and the thread reference change together.
     */
    public synchronized void start() {
        if (running) {
            TnLogUtil.debug(TAG, "已在运行，跳过重复 start");
            return;
        }
        running = true;

        readThread = new Thread(this::readLoop, "InternalPcmSocketClient-Read");
        readThread.setDaemon(true);
        readThread.start();

        TnLogUtil.debug(TAG, "启动 client, socketName=" + socketName);
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;

        closeSocket();
        // The interrupt makes the 100 ms reconnect sleep throw, so the thread exits without
        // another connect attempt.
        if (readThread != null) readThread.interrupt();
        readThread = null;

        TnLogUtil.debug(TAG, "已停止 client");
    }

    private void readLoop() {
        while (running) {
            DataInputStream in = null;
            try {
                LocalSocket s = new LocalSocket();
                // If no server is listening, connect throws IOException and the outer loop tries
                // again after the 100 ms pause.
                s.connect(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT));
                socket = s;
                in = new DataInputStream(new BufferedInputStream(s.getInputStream(), READ_BUF_SIZE));

                while (running) {
                    int magic = in.readInt();
                    if (magic != PcmSocketServer.MAGIC) {
                        TnLogUtil.eDebug(TAG, "magic 不匹配，断开重连: 0x" + Integer.toHexString(magic));
                        break;
                    }
                    int sampleRate = in.readInt();
                    int len = in.readInt();
                    // Lengths such as 0, -1 or 2,000,000 (over the 1 MiB cap) are rejected before
                    // any allocation. The client then reconnects and starts reading from a fresh
                    // stream.
                    if (len <= 0 || len > MAX_FRAME_LEN) {
                        TnLogUtil.eDebug(TAG, "异常 length=" + len + "，断开重连");
                        break;
                    }
                    byte[] pcm = new byte[len];
                    in.readFully(pcm);
                    try {
                        // A throwing callback is only logged, so the connection and the next frame
                        // are not affected.
                        callback.onPcmData(pcm, sampleRate);
                    } catch (Throwable t) {
                        TnLogUtil.eDebug(TAG, "callback 抛异常: " + t.getMessage());
                    }
                }
            } catch (IOException e) {
                // Once stop() has cleared running, the disconnect is not logged.
                if (running) {
                    TnLogUtil.debug(TAG, "read 断开: " + e.getMessage() + ", 准备重连");
                }
            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException ignored) {}
                }
                closeSocket();
            }

            if (!running) break;
            try { Thread.sleep(100); } catch (InterruptedException e) { break; }
        }
        TnLogUtil.debug(TAG, "read 线程退出");
    }

    private void closeSocket() {
        LocalSocket s = socket;
        socket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }
}
