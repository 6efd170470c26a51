/*
 * TCP transport: the constructor connects a socket bound to the given Network to ip and port,
 * throwing IOException on failure, and sendData and receiveData use its streams for the base
 * class's threads.
 */
package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class WifiMessengerTCP extends WifiMessenger {

    public Socket socket;
    public OutputStream output;
    public InputStream input;

    public WifiMessengerTCP(Network network, String ip, int port, Listener listener) throws IOException {
        super(listener);
        socket = new Socket();
        // Binding before connect routes the socket over that network.
        network.bindSocket(socket);
        socket.connect(new InetSocketAddress(ip, port));
        output = socket.getOutputStream();
        input = socket.getInputStream();
    }

    @Override
    public void sendData(String command) throws IOException {
        output.write(command.getBytes());
        output.flush();
    }

    @Override
    public byte[] receiveData(byte[] buffer) throws IOException {
        int count = input.read(buffer);
        if (count < 0) {
            BleLog.w("wifi is disconnected");
            stop();
            return null;
        }
        byte[] dst = new byte[count];
        System.arraycopy(buffer, 0, dst, 0, count);
        return dst;
    }

    @Override
    public boolean start() {
        try {
            // The read timeout lets a blocked read throw so the loop sees an interrupt.
            socket.setSoTimeout(10000);
            socket.setReceiveBufferSize(30720);
            return super.start();
        } catch (Exception ex) {
            BleLog.e("wifi start error", ex);
            return false;
        }
    }

    @Override
    public void stop() {
        try {
            if (output != null) {
                output.close();
                output = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            super.stop();
        } catch (Exception ex) {
            BleLog.e("wifi stop error", ex);
        }
    }
}
