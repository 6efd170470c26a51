// Test helper (host side): a client of a PCM socket server that connects and then reads nothing, as a reader that
// stalls does; the server's writes fill the socket's buffers and block.
package com.bradarex.tingnaoai.host;

import static org.junit.Assert.assertFalse;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.blankj.utilcode.util.Utils;

import org.robolectric.RuntimeEnvironment;

import java.util.function.Consumer;

public final class StalledSocketReader {
    private StalledSocketReader() {
    }

    /** Connects to the server bound under name, has it send until its write blocks, then checks that stop returns. */
    public static void assertStopDoesNotWait(String name, Consumer<byte[]> send, Runnable stop) throws Exception {
        // as the app's Application does: the server's threads log through utilcode
        Utils.init(RuntimeEnvironment.getApplication());
        LocalSocket reader = new LocalSocket();
        reader.connect(new LocalSocketAddress(name));
        TestAudio.waitFor(() -> ShadowLocalServerSocket.clientsTaken(name) > 0, 5_000);
        Thread.sleep(100);
        byte[] frame = new byte[64 * 1024];
        for (int i = 0; i < 60; i++) {
            send.accept(frame);
        }
        Thread.sleep(500);
        Thread stopping = new Thread(stop);
        stopping.setDaemon(true);
        stopping.start();
        stopping.join(5_000);
        assertFalse("stop() waits for the blocked write", stopping.isAlive());
        reader.close();
    }
}
