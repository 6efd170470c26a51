// Robolectric shadow (host side): android.net.LocalServerSocket, which does nothing under Robolectric, backed by a
// real Unix-domain server socket. A name of the abstract namespace becomes a socket file in one temporary folder of
// this JVM (ShadowLocalSocket connects there); binding a name that is taken fails as on a device. clientsTaken(name)
// tells a test when a server has taken its client.
package com.bradarex.tingnaoai.host;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    /**
     * Created once, on first use, and shared by every server and client, so the same name always
     * resolves to the same socket file.
     */
    private static Path folder;
    /**
     * Per name, summed over every server ever bound under it; never reset.
     */
    private static final Map<String, AtomicInteger> taken = new ConcurrentHashMap<>();

    private ServerSocketChannel channel;
    private Path path;
    private LocalSocketAddress address;
    /**
     * True from the moment accept() hands out a socket until the next accept() call counts it.
     */
    private boolean handingOver;

    /**
     * Synchronized so two first callers cannot make two folders. The name is used as the file name
     * as it stands.
     */
    static synchronized Path pathOf(String name) throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("lsock");
            // deleteOnExit removes the folder only if it is empty when the JVM exits.
            folder.toFile().deleteOnExit();
        }
        return folder.resolve(name);
    }

    /** How many clients the servers bound under this name have taken: a server asking for its next client is done
     *  taking the last one. */
    public static int clientsTaken(String name) {
        // 0 for a name no server has taken a client under.
        AtomicInteger count = taken.get(name);
        return count == null ? 0 : count.get();
    }

    @Implementation
    protected void __constructor__(String name) throws IOException {
        path = pathOf(name);
        address = new LocalSocketAddress(name);
        channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            // Binding fails while the socket file exists, which is how a taken name fails; close()
            // deletes the file so the name can be bound again.
            channel.bind(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            // Closes the channel so a failed constructor leaves nothing open.
            channel.close();
            throw new IOException("Address already in use: " + name, e);
        }
    }

    @Implementation
    protected LocalSocket accept() throws IOException {
        // A client is counted only when the server comes back for the next one. E.g. after the
        // first accept returns the count is still 0; the second accept call raises it to 1 before
        // it blocks.
        if (handingOver) {
            taken.computeIfAbsent(address.getName(), name -> new AtomicInteger()).incrementAndGet();
            handingOver = false;
        }
        LocalSocket socket = new LocalSocket();
        ShadowLocalSocket shadow = Shadow.extract(socket);
        // Blocks until a client connects, then gives the real channel to the new LocalSocket's
        // shadow.
        shadow.setChannel(channel.accept());
        handingOver = true;
        return socket;
    }

    @Implementation
    protected LocalSocketAddress getLocalSocketAddress() {
        return address;
    }

    @Implementation
    protected void close() throws IOException {
        channel.close();
        // The socket file is removed after the channel closes, freeing the name.
        Files.deleteIfExists(path);
    }
}
