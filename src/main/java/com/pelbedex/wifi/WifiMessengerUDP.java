/*
 * UDP transport: a datagram socket on local clientPort, bound to the given Network, sends each
 * command as one datagram to ip and port, and each datagram received is one chunk for the base
 * class to reassemble.
 */
package com.pelbedex.wifi;

import android.net.Network;

import com.pelbedex.ble.utils.BleLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WifiMessengerUDP extends WifiMessenger {

    public DatagramSocket socket;
    public final InetAddress address;
    public final int port;

    public WifiMessengerUDP(Network network, String ip, int port,int clientPort, Listener listener) throws IOException {
        super(listener);
        socket = new DatagramSocket(clientPort);
        // Closing on failure frees clientPort for the next attempt in connectServer.
        try {
            network.bindSocket(socket);
            this.address = InetAddress.getByName(ip);
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
        this.port = port;
    }

    @Override
    public void sendData(String command) throws IOException {
        DatagramPacket datagramPacket = new DatagramPacket(command.getBytes(), command.length(), address, port);
        socket.send(datagramPacket);
    }

    @Override
    public byte[] receiveData(byte[] buffer) throws IOException {
        // A datagram longer than the buffer is cut to it; the copy holds only the bytes received.
        DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
        socket.receive(datagramPacket);
        int len = datagramPacket.getLength();
        byte[] dst = new byte[len];
        System.arraycopy(datagramPacket.getData(), 0, dst, 0, len);
        return dst;
    }

    @Override
    public boolean start() {
        try {
            // The timeout lets a blocked receive throw so the loop sees an interrupt.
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
            // Closing first makes a blocked receive fail before the threads are interrupted.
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
