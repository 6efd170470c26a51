package com.bradarex.tingnaoai.audiorecord;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * PCM 接收端：连接 {@link PcmSocketServer}（abstract 命名空间的 LocalSocket），在读线程里逐帧读取
 * [MAGIC][sampleRate][length][PCM] 并回调；连接断开或帧头异常时 100ms 后重连，直到 stop。
 */
public class PcmSocketClient {

    private static final String TAG = "TN PcmSocketClient ";

    /** 帧长度上限，防止异常长度导致巨大分配。 */
    private static final int MAX_FRAME_LEN = 1024 * 1024;

    public interface Callback {
        /**
         * @param pcm        一帧 PCM 数据
         * @param sampleRate 采样率 Hz
         */
        void onPcmData(byte[] pcm, int sampleRate);
    }

    private final String socketName;
    private final Callback callback;

    private volatile boolean running = false;
    private volatile LocalSocket socket;
    private Thread readThread;

    public PcmSocketClient(String socketName, Callback callback) {
        this.socketName = socketName;
        this.callback = callback;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        readThread = new Thread(this::readLoop, "PcmSocketClient-Read");
        readThread.setDaemon(true);
        readThread.start();
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        // 关闭 socket 才能唤醒阻塞中的读
        closeSocket();
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
    }

    private void readLoop() {
        while (running) {
            try {
                LocalSocket s = new LocalSocket();
                socket = s;
                s.connect(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT));
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream(), 16 * 1024));
                while (running) {
                    int magic = in.readInt();
                    int sampleRate = in.readInt();
                    int length = in.readInt();
                    if (magic != PcmSocketServer.MAGIC || length <= 0 || length > MAX_FRAME_LEN) {
                        TnLogUtil.eDebug(TAG, "帧头异常，断开重连: magic=0x" + Integer.toHexString(magic) + ", length=" + length);
                        break;
                    }
                    byte[] pcm = new byte[length];
                    in.readFully(pcm);
                    try {
                        callback.onPcmData(pcm, sampleRate);
                    } catch (Exception e) {
                        TnLogUtil.eDebug(TAG, "回调异常: " + e.getMessage());
                    }
                }
            } catch (IOException e) {
                if (running) {
                    TnLogUtil.debug(TAG, "连接断开: " + e.getMessage() + "，准备重连");
                }
            } finally {
                closeSocket();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void closeSocket() {
        LocalSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
