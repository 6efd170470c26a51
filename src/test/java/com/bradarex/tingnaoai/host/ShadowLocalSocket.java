// Robolectric shadow (host side): android.net.LocalSocket, which does nothing under Robolectric, backed by a real
// Unix-domain socket: connect() reaches the ShadowLocalServerSocket bound under the same name in this JVM.
package com.bradarex.tingnaoai.host;

import android.net.Credentials;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * Null until connect() or the server's setChannel(); volatile because it is set on one thread
     * and read by stream calls on others.
     */
    private volatile SocketChannel channel;
    private volatile boolean closed;

    /**
     * The constructors make no native socket: a new socket stays unconnected until connect() or
     * setChannel().
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int sockType) {
    }

    /**
     * Used by ShadowLocalServerSocket.accept() to hand over an accepted channel.
     */
    void setChannel(SocketChannel channel) {
        this.channel = channel;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // A closed socket cannot connect again.
        if (closed) {
            throw new IOException("socket closed");
        }
        SocketChannel c = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            // The name resolves through the server shadow's folder, reaching the file of the
            // server bound under that name; with no such server, connecting throws.
            c.connect(UnixDomainSocketAddress.of(ShadowLocalServerSocket.pathOf(endpoint.getName())));
        } catch (IOException e) {
            // Closes the unconnected channel before reporting the refusal.
            c.close();
            throw new IOException("Connection refused: " + endpoint.getName(), e);
        }
        channel = c;
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored; this blocks as the untimed connect does.
        connect(endpoint);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        // Each call wraps the same channel in a new stream; throws when not connected.
        return Channels.newInputStream(connected());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(connected());
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        connected();
        // The peer is always this process's pid and uid with gid 0, since both ends live in this
        // JVM.
        return new Credentials(Process.myPid(), Process.myUid(), 0);
    }

    @Implementation
    protected boolean isConnected() {
        SocketChannel c = channel;
        return c != null && c.isConnected();
    }

    @Implementation
    protected boolean isClosed() {
        return closed;
    }

    @Implementation
    protected void close() throws IOException {
        // Closed is set first, so a later connect fails even if closing the channel throws.
        closed = true;
        SocketChannel c = channel;
        if (c != null) {
            c.close();
        }
    }

    private SocketChannel connected() throws IOException {
        SocketChannel c = channel;
        // Fails before any connect and after the channel has closed.
        if (c == null || !c.isConnected()) {
            throw new IOException("not connected");
        }
        return c;
    }
}
