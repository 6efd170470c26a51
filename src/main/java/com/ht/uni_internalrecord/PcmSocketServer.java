/*
 * Accepts local-socket clients in the abstract namespace and streams PCM frames to one connection
 * at a time, taken only from this app's own uid. send() copies each buffer into a bounded queue
 * and may be called from any thread. A write thread takes frames in order and writes the 12-byte
 * header plus body to the stream the accept thread last put in currentOut. start() must succeed
 * before send() does anything. stop() clears running, empties the queue, closes the sockets and
 * interrupts both threads.
 */
package com.ht.uni_internalrecord;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Process;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * PCM 发送端：基于 abstract 命名空间的 LocalServerSocket 输出当帧 PCM，
 * 供 PcmSocketClient 读取。
 * <p>
 * 帧格式（定长头 12B + 变长 PCM body）：
 * [u32magic='TNAD'][u32sampleRate][u32length][pcm bytes]
 * <p>
 * 设计要点：
 * - 单 client：新 client 连入时断开旧的
 * - 独立 writer 线程：避免调用方线程被 accept/写阻塞
 * - 有界队列（丢最老帧）：慢连接下发送方不被反压
 * - client 断开：仅关闭该 client，accept 线程继续接可能的重连
 */
public class PcmSocketServer {

    private static final String TAG = "TNInternal PcmSockSrv ";
    /**
     * Written as the first int of every frame; PcmSocketClient drops the connection when the value
     * it reads differs.
     */
    static final int MAGIC = 0x544E4144; // 'TNAD'

    private static final int WRITE_BUF_SIZE = 16 * 1024;
    /** 队列容量：下游 write 堵塞时最多缓存的帧数 */
    private static final int QUEUE_CAPACITY = 60;

    private static final class Frame {
        final byte[] data;
        final int length;
        final int sampleRate;

        Frame(byte[] d, int l, int sr) {
            data = d;
            length = l;
            sampleRate = sr;
        }
    }

    private final String socketName;

    private LocalServerSocket serverSocket;
    private Thread acceptThread;
    private Thread writeThread;

    /**
     * Bounded to 60 frames. send() adds at the tail and evicts from the head when the queue is
     * full; the write thread blocks on the head.
     */
    private final LinkedBlockingDeque<Frame> queue = new LinkedBlockingDeque<>(QUEUE_CAPACITY);

    private volatile boolean running = false;
    /**
     * Set by the accept thread and cleared by closeClient(), read by the write thread; volatile so
     * that a new or closed client is seen without locking.
     */
    private volatile LocalSocket currentClient;
    private volatile DataOutputStream currentOut;

    public PcmSocketServer(String socketName) {
        this.socketName = socketName;
    }

    /** 生成按包名隔离的 socket name */
    public static String buildSocketName(Context context) {
        // The client must connect with this same string. Adding the package name gives each app
        // its own name.
        return "tn_internal_pcm_v1_" + context.getPackageName();
    }

    public boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) {
            TnLogUtil.debug(TAG, "已在运行，跳过重复 start");
            return;
        }
        // Up to 5 binds are tried 50 ms apart, so a failing start() can hold the caller and this
        // object's lock for about 250 ms. After the last failure running stays false and send()
        // does nothing.
        final int maxAttempts = 5;
        final long retryDelayMs = 50;

        IOException lastError = null;
        for (int i = 0; i < maxAttempts; i++) {
            try {
                serverSocket = new LocalServerSocket(socketName);
                // Set before the threads start, because both loops exit as soon as they see
                // running as false.
                running = true;

                acceptThread = new Thread(this::acceptLoop, "InternalPcmSocketServer-Accept");
                acceptThread.setDaemon(true);
                acceptThread.start();

                writeThread = new Thread(this::writeLoop, "InternalPcmSocketServer-Write");
                writeThread.setDaemon(true);
                writeThread.start();
                return;
            } catch (IOException e) {
                lastError = e;
                TnLogUtil.eDebug(TAG, "bind 失败 attempt=" + (i + 1) + ": " + e.getMessage());
                // 清理本次尝试可能的残留状态，确保下一轮 bind 干净
                closeServerSocket();
                // An interrupt abandons the remaining attempts and falls through to the failure
                // log.
                try { Thread.sleep(retryDelayMs); }
                catch (InterruptedException ie) { break; }
            }
        }
        running = false;
        TnLogUtil.eDebug(TAG, "启动失败（已重试 " + maxAttempts + " 次）: "
                + (lastError == null ? "unknown" : lastError.getMessage()));
    }

    public synchronized void stop() {
        if (!running) return;
        running = false;

        // The queue is cleared so no stale frame is written later, and the interrupt below ends
        // the write thread's takeFirst wait.
        queue.clear();
        closeClient();
        closeServerSocket();

        if (acceptThread != null) acceptThread.interrupt();
        if (writeThread != null) writeThread.interrupt();
        acceptThread = null;
        writeThread = null;

        TnLogUtil.debug(TAG, "已停止");
    }

    /**
     * 把当帧 PCM 拷贝后入队供 writeThread 输出。
     * 队列满时丢弃最老帧。
     *
     * @param pcm        待输出的 PCM 数据（内部会拷贝）
     * @param length     有效字节数
     * @param sampleRate 采样率（Hz），随每帧上报给 client
     */
    public void send(byte[] pcm, int length, int sampleRate) {
        if (!running) return;
        if (pcm == null || length <= 0) return;
        // The copy lets the caller reuse its buffer right after the call. A length larger than pcm
        // makes arraycopy throw IndexOutOfBoundsException.
        byte[] copy = new byte[length];
        System.arraycopy(pcm, 0, copy, 0, length);
        Frame frame = new Frame(copy, length, sampleRate);
        // With 60 frames already queued, the oldest is dropped and the new one appended, so the
        // newest 60 are kept while a client stalls.
        if (!queue.offerLast(frame)) {
            queue.pollFirst();
            queue.offerLast(frame);
        }
    }

    private void acceptLoop() {
        while (running) {
            // Read into a local because closeServerSocket() may set the field to null from another
            // thread; a null here ends the loop.
            LocalServerSocket server = serverSocket;
            if (server == null) break;
            try {
                LocalSocket client = server.accept();
                if (client == null) continue;
                // Peers from another uid, or whose credentials cannot be read, are closed and the
                // current client is left in place.
                if (!isSameUid(client)) {
                    TnLogUtil.eDebug(TAG, "拒绝非本应用 uid 的 client 连接");
                    safeClose(client);
                    continue;
                }
                // 新 client 到来时，断开旧的
                closeClient();
                try {
                    DataOutputStream out = new DataOutputStream(
                            new BufferedOutputStream(client.getOutputStream(), WRITE_BUF_SIZE));
                    // The writer looks only at currentOut, so the new stream is used from the next
                    // frame it takes.
                    currentOut = out;
                    currentClient = client;
                    // 清掉积攒的历史帧，避免新 client 一上来就收到几条旧帧
                    queue.clear();
                } catch (IOException e) {
                    TnLogUtil.eDebug(TAG, "包装 client 输出流失败: " + e.getMessage());
                    safeClose(client);
                }
            } catch (IOException e) {
                // Errors while running are retried after 200 ms; once running is false, the thread
                // exits.
                if (running) {
                    TnLogUtil.eDebug(TAG, "accept 异常: " + e.getMessage());
                    try { Thread.sleep(200); } catch (InterruptedException ignored) { break; }
                } else {
                    break;
                }
            }
        }
        TnLogUtil.debug(TAG, "accept 线程退出");
    }

    private void writeLoop() {
        while (running) {
            Frame frame;
            try {
                frame = queue.takeFirst();
            } catch (InterruptedException e) {
                break;
            }
            DataOutputStream out = currentOut;
            // 无 client 时：最多等待约 1s，仍无 client 则丢弃该帧
            int waitedMs = 0;
            // Polls every 20 ms, so at most 50 checks. A frame taken when no client is connected,
            // and none arrives in that time, is dropped by the continue below.
            while (out == null && running && waitedMs < 1000) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restoring the interrupt flag makes the next takeFirst throw at once, so the
                    // loop ends.
                    Thread.currentThread().interrupt();
                    out = null;
                    break;
                }
                out = currentOut;
                waitedMs += 20;
            }
            if (out == null) continue;

            try {
                // The header order and widths must match PcmSocketClient's three readInt calls.
                // Flushing after each frame keeps the 16 KiB buffer from holding audio back.
                out.writeInt(MAGIC);
                out.writeInt(frame.sampleRate);
                out.writeInt(frame.length);
                out.write(frame.data, 0, frame.length);
                out.flush();
            } catch (IOException e) {
                TnLogUtil.wDebug(TAG, "write 失败，关闭当前 client: " + e.getMessage());
                // Only the client is dropped. The accept thread keeps waiting for a reconnect, and
                // later frames wait up to 1 s for it.
                closeClient();
            }
        }
        TnLogUtil.debug(TAG, "write 线程退出");
    }

    private void closeClient() {
        // The socket is closed first: that ends a write blocked on a client that stopped reading,
        // which holds the stream's lock that closing the stream waits for.
        LocalSocket c = currentClient;
        currentClient = null;
        safeClose(c);
        DataOutputStream o = currentOut;
        currentOut = null;
        if (o != null) {
            try { o.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * The field is set to null before closing, so acceptLoop reads null on its next pass and
     * stops.
     */
    private void closeServerSocket() {
        LocalServerSocket s = serverSocket;
        serverSocket = null;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) {}
        }
    }

    private static boolean isSameUid(LocalSocket socket) {
        try {
            return socket.getPeerCredentials().getUid() == Process.myUid();
        } catch (IOException e) {
            return false;
        }
    }

    private static void safeClose(LocalSocket socket) {
        if (socket == null) return;
        try { socket.close(); } catch (IOException ignored) {}
    }
}
