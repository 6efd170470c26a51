/*
 * Streams captured PCM frames to at most one connected local-socket client. Capture code calls
 * send, which copies each frame into a bounded queue. A write thread takes frames from that queue
 * and writes each one, with a 12-byte header, to the output stream that the accept thread stores
 * in currentOut. The running flag, the queue and the current client and output are shared by the
 * calling thread and both background threads. start must succeed before send has any effect, and
 * stop discards pending frames, the client and the server socket.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Debug 用本地 socket 服务：把每帧 PCM 转发给连接端。
 *
 * <p>设计要点：
 * <ul>
 *   <li>独立线程：写线程不阻塞 PCM 采集线程；没有 client 时短暂等待后丢弃数据，避免内存累计。</li>
 *   <li>BlockingDeque 容量硬上限：满即丢最旧，避免 client 慢时 OOM。</li>
 *   <li>每帧写完主动 flush。</li>
 *   <li>单 client 模型：只保留一个连接；新连接进来直接踢掉旧的。</li>
 * </ul>
 *
 * <p>线程模型：accept 线程 + write 线程。PCM 采集线程只做 {@link #send(byte[], int, int)}。
 */
public class PcmSocketServer {

    private static final String TAG = "TN PcmSocketServer ";

    /** 队列容量上限，满即丢最旧帧。 */
    private static final int QUEUE_CAPACITY = 60;

    /** 包头魔数（ASCII "TNAD"，DataOutputStream 按大端写入）。 */
    static final int MAGIC = 0x544E4144;

    /** 输出流缓冲大小：DataOutputStream(BufferedOutputStream(...)) 合并一帧的多次写入。 */
    private static final int WRITE_BUF_SIZE = 16 * 1024;

    private final String socketName;
    /**
     * Read without locking by send and by both loops; start and stop change it under the object
     * lock, and clearing it is how the loops are told to exit.
     */
    private volatile boolean running = false;

    private LocalServerSocket serverSocket;
    private Thread acceptThread;
    private Thread writeThread;

    /** 当前唯一 client；新连接进来时替换旧的。 */
    private volatile LocalSocket currentClient;
    /** 当前 client 的输出流，由 accept 线程准备、写线程使用，client 关闭时一并关闭。 */
    private volatile DataOutputStream currentOut;

    /**
     * The same deque serves both sides: send adds at the tail and evicts from the head, and the
     * write thread takes from the head, so frames go out in FIFO order.
     */
    private final LinkedBlockingDeque<Frame> queue = new LinkedBlockingDeque<>(QUEUE_CAPACITY);

    /**
     * 用包名拼接 socket 名称作为命名空间，避免跟其他 App 抢同名 socket。
     */
    public static String buildSocketName(Context context) {
        return "tn_audio_pcm_v1_" + context.getPackageName();
    }

    /**
     * @param socketName 本地 socket 名称，一般由 {@link #buildSocketName(Context)} 生成。
     */
    public PcmSocketServer(String socketName) {
        this.socketName = socketName;
    }

    /** 当前 socket 服务是否在运行。 */
    public boolean isRunning() {
        return running;
    }

    /**
     * 启动 socket server 与两条后台线程。重复调用无副作用（已运行直接返回）。
     * bind 失败会重试 5 次，每次间隔 50ms。
     */
    public synchronized void start() {
        if (running) {
            TnLogUtil.debug(TAG, "已在运行，跳过重复 start");
            return;
        }
        IOException lastError = null;
        for (int i = 1; i <= 5; i++) {
            try {
                serverSocket = new LocalServerSocket(socketName);
                // Set before the threads start so that their while (running) checks don't end at
                // once; both threads are daemons, so they don't keep the process alive on their
                // own.
                running = true;
                acceptThread = new Thread(this::acceptLoop, "PcmSocketServer-Accept");
                acceptThread.setDaemon(true);
                acceptThread.start();
                writeThread = new Thread(this::writeLoop, "PcmSocketServer-Write");
                writeThread.setDaemon(true);
                writeThread.start();
                return;
            } catch (IOException e) {
                lastError = e;
                TnLogUtil.eDebug(TAG, "bind 失败 attempt=" + i + ": " + e.getMessage());
                // Clears and closes whatever serverSocket holds, so the next attempt starts from
                // null.
                closeServerSocket();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    // An interrupt during the back-off gives up on further attempts and falls
                    // through to the failure path with running false.
                    break;
                }
            }
        }
        running = false;
        TnLogUtil.eDebug(TAG, "启动失败（已重试 5 次）: " + (lastError == null ? "unknown" : lastError.getMessage()));
    }

    /**
     * 停止 server、关掉当前 client 并中断两条线程。
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        // Cleared first so both loops stop at their next check and send drops new frames straight
        // away.
        running = false;
        // 先清空队列，丢弃尚未发送的帧。
        queue.clear();
        closeClient();
        closeServerSocket();
        if (acceptThread != null) {
            acceptThread.interrupt();
        }
        // The interrupt wakes the write thread from takeFirst or from its 20 ms wait sleeps, and
        // its loop then ends because running is false.
        if (writeThread != null) {
            writeThread.interrupt();
        }
        acceptThread = null;
        writeThread = null;
        TnLogUtil.debug(TAG, "已停止");
    }

    /**
     * 生产接口：PCM 采集回调调用，不阻塞。
     * 队列满时丢最旧一帧腾位，避免 client 慢时 OOM。
     *
     * @param data       PCM 字节数组
     * @param length     data 中实际写入长度
     * @param sampleRate 当前采集环节使用的采样率 Hz
     */
    public void send(byte[] data, int length, int sampleRate) {
        if (!running) {
            return;
        }
        if (data == null || length <= 0) {
            return;
        }
        // length must not exceed data.length, otherwise arraycopy throws; the copy lets the caller
        // reuse its buffer once send returns.
        byte[] copy = new byte[length];
        System.arraycopy(data, 0, copy, 0, length);
        Frame frame = new Frame(copy, length, sampleRate);
        // Example: with 60 frames queued, offerLast returns false, pollFirst drops the oldest
        // frame, and the second offerLast adds the new frame at the tail.
        if (!queue.offerLast(frame)) {
            queue.pollFirst();
            queue.offerLast(frame);
        }
    }

    private void acceptLoop() {
        while (running) {
            // Taken into a local because stop or a failed start can set the field to null at any
            // time; a null server ends the loop.
            LocalServerSocket server = serverSocket;
            if (server == null) {
                break;
            }
            try {
                LocalSocket client = server.accept();
                if (client == null) {
                    continue;
                }
                // 新连接替换旧 client
                closeClient();
                try {
                    DataOutputStream out = new DataOutputStream(
                            new BufferedOutputStream(client.getOutputStream(), WRITE_BUF_SIZE));
                    currentOut = out;
                    currentClient = client;
                    // 新 client 上线，丢弃历史队列避免一上来就写一堆旧帧
                    queue.clear();
                } catch (IOException e) {
                    TnLogUtil.eDebug(TAG, "包装 client 输出流失败: " + e.getMessage());
                    safeClose(client);
                }
            } catch (IOException e) {
                // Errors after stop come from the closed socket and end the loop quietly; while
                // running, a 200 ms pause keeps a failing accept from spinning.
                if (running) {
                    TnLogUtil.eDebug(TAG, "accept 异常: " + e.getMessage());
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        break;
                    }
                }
            }
        }
        TnLogUtil.debug(TAG, "accept 线程退出");
    }

    private void writeLoop() {
        while (running) {
            Frame frame;
            try {
                // Blocks until a frame arrives; an interrupt from stop ends the thread here.
                frame = queue.takeFirst();
            } catch (InterruptedException ie) {
                break;
            }
            DataOutputStream out = currentOut;
            // 暂无 client 时最多等待约 1 秒，仍无连接则丢弃该帧
            for (int waited = 0; out == null && running && waited < 1000; waited += 20, out = currentOut) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag so that the next takeFirst throws and the loop
                    // exits.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (out == null) {
                continue;
            }
            try {
                // Frame layout is three big-endian ints (magic, sample rate, byte count) followed
                // by the PCM bytes, so a 640-byte frame goes out as 652 bytes; flush pushes the
                // buffered frame to the socket in one go.
                out.writeInt(MAGIC);
                out.writeInt(frame.sampleRate);
                out.writeInt(frame.length);
                out.write(frame.data, 0, frame.length);
                out.flush();
            } catch (IOException e) {
                TnLogUtil.wDebug(TAG, "write 失败，关闭当前 client: " + e.getMessage());
                // The failed frame is lost; later frames wait for the next client that the accept
                // thread installs.
                closeClient();
            }
        }
        TnLogUtil.debug(TAG, "write 线程退出");
    }

    private void closeClient() {
        // 先关 socket：client 不再读取时阻塞中的写会随之结束，它持有的流锁正是关流要等的
        LocalSocket client = currentClient;
        // Fields are cleared before anything is closed, so the write thread reads null on its next
        // frame instead of picking up a closed stream.
        currentClient = null;
        safeClose(client);
        DataOutputStream out = currentOut;
        currentOut = null;
        if (out != null) {
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void closeServerSocket() {
        LocalServerSocket socket = serverSocket;
        // Clearing the field first means a second call finds null and does nothing.
        serverSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void safeClose(LocalSocket client) {
        if (client == null) {
            return;
        }
        try {
            client.close();
        } catch (IOException ignored) {
        }
    }

    /** 单帧数据载体：data 为独立深拷贝，length 是数据有效长度，sampleRate 协议字段。 */
    private static final class Frame {
        final byte[] data;
        final int length;
        final int sampleRate;

        Frame(byte[] data, int length, int sampleRate) {
            this.data = data;
            this.length = length;
            this.sampleRate = sampleRate;
        }
    }
}
