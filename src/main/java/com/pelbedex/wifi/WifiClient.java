/*
 * Runs a Wi-Fi session with a device: connect() stores the endpoints and credentials and asks
 * WifiConnector to join the network, and the join callback opens a messenger over that Network.
 * Replies come back through tcpListener or udpListener, which parse "*DEV#" headers into file
 * packets and command codes for the ActionListener. Reply deadlines are delayed messages on the
 * shared Handler, using what codes from FilesReceiver. stop() tears the link down and clears the
 * stored values.
 */
package com.pelbedex.wifi;

import android.content.Context;
import android.net.Network;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.pelbedex.ble.bluetooth.FilesReceiver;
import com.pelbedex.ble.bluetooth.PelbeDexBleBluetooth;
import com.pelbedex.ble.utils.BleLog;

public class WifiClient {

    public final PelbeDexBleBluetooth bluetooth;
    public final Handler handler;
    public final WifiConnector wifiConnector;
    public final ActionListener listener;

    /**
     * Set by connect(), read later by the connector callback and by reconnect(), and reset to null
     * or -1 by stop().
     */
    public String serverIp;
    public int serverPort;
    public String clientIp;
    public int clientPort;
    public String ssid;
    public String password;
    /**
     * Null until connectServer succeeds and again after stop's delayed cleanup; sendCommand and
     * stop branch on it.
     */
    public WifiMessenger messenger;

    public WifiClient(Context context, PelbeDexBleBluetooth bluetooth, Handler handler, ActionListener listener) {

        // The callback reads the endpoint fields when it fires, so connect() must store them
        // before the join is requested.
        wifiConnector = new WifiConnector(context, new WifiConnector.WifiConnectCallback() {
            @Override
            public void onSuccess(Network network) {
                if (connectServer(network, serverIp, serverPort, clientIp, clientPort)) {
                    listener.onConnected();
                } else {
                    // The Wi-Fi is disconnected and the receiver unregistered before the failure
                    // is reported; a failed join, handled below, is reported as onCancelled
                    // instead.
                    wifiConnector.disConnectWifi(ssid);
                    wifiConnector.unregisterReceiver();
                    listener.onFailure("wifi connect server fail");
                }
            }

            @Override
            public void onBroadCastSuccess() {

            }

            @Override
            public void onFailure() {
                wifiConnector.disConnectWifi(ssid);
                wifiConnector.unregisterReceiver();
                listener.onCancelled();
            }
        });

        this.bluetooth = bluetooth;
        this.handler = handler;
        this.listener = listener;
    }

    public void start() {
    }

    public void connect(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.clientIp = clientIp;
        this.clientPort = clientPort;
        this.ssid = ssid;
        this.password = password;

        listener.onConnecting();
        wifiConnector.connectWifi(ssid, password, WifiConnector.WifiCapability.WIFI_CIPHER_WPA, true);
    }

    /**
     * Connects over a Network the caller already holds, skipping WifiConnector; on failure it
     * returns false with no listener call and no teardown.
     */
    public boolean onConnected(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        if (connectServer(network, serverIp, serverPort, clientIp, clientPort)) {
            listener.onConnected();
            return true;
        }
        return false;
    }

    /**
     * Refuses while any value is missing: null strings before the first connect, and -1 ports with
     * null strings after stop(). Otherwise it rejoins with the saved values, and its connectWifi
     * call differs from connect()'s only in the last flag.
     */
    public boolean reconnect() {
        if (TextUtils.isEmpty(serverIp) ||
                TextUtils.isEmpty(clientIp) ||
                TextUtils.isEmpty(ssid) ||
                TextUtils.isEmpty(password) ||
                serverPort == -1 ||
                clientPort == -1) {
            BleLog.w("wifi is not opened");
            return false;
        }

        listener.onConnecting();
        wifiConnector.connectWifi(ssid, password, WifiConnector.WifiCapability.WIFI_CIPHER_WPA, false);
        return true;
    }

    /**
     * The command is only queued for the send thread; resetData drops any half-built reply so the
     * next one is parsed from its head.
     */
    public void sendCommand(String command, boolean needReply) {
        if (messenger == null) {
            BleLog.i("wifi is not connected");
            return;
        }

        messenger.send(command, needReply);
        messenger.resetData();
    }

    /**
     * Makes up to three attempts, each first stopping the old messenger; a throwing constructor,
     * such as a failed TCP connect, or start() returning false counts as a failure. 50 ms pass
     * between attempts but not after the last, and an interrupt in that pause re-sets the flag and
     * gives up.
     */
    public final boolean connectServer(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        final int maxAttempts = 3;
        int attempts = 0;

        while (attempts < maxAttempts) {
            attempts++;
            BleLog.pi("Attempt " + attempts + " - network = " + network + ", wifiServerIp = " + serverIp + ", wifiServerPort = " + serverPort + ", wifiClientIp = " + clientIp + ", wifiClientPort = " + clientPort);
            if (messenger != null) {
                messenger.stop();
                messenger = null;
            }
            try {
                // Ability 22 selects the framed TCP messenger with tcpListener; otherwise UDP from
                // clientPort with udpListener.
                if (bluetooth.hasAbility(22)) {
                    messenger = new WifiMessengerContinueTCP(network, serverIp, serverPort, tcpListener);
                } else {
                    messenger = new WifiMessengerUDP(network, serverIp, serverPort, clientPort, udpListener);
                }
                if (messenger.start()) {
                    return true;
                } else {
                    BleLog.w("wifi start() returned false, attempt " + attempts + "/" + maxAttempts);
                }
            } catch (Exception ex) {
                BleLog.e("wifi connect server failed on attempt " + attempts + "/" + maxAttempts, ex);
            }

            if (attempts < maxAttempts) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    BleLog.e("wifi retry interrupted", e);
                    break;
                }
            }
        }

        BleLog.e("failed to connect WiFi after " + maxAttempts + " attempts.");
        return false;
    }

    /**
     * Without a messenger the teardown is immediate. Otherwise the close command is only queued,
     * so the rest waits 200 ms on the handler to let the send thread write it first.
     */
    public void stop(boolean disconnectWiFi) {
        if (messenger == null) {
            if (disconnectWiFi) {
                wifiConnector.disConnectWifi(ssid);
                wifiConnector.unregisterReceiver();
            }
            listener.onDisconnected();
        } else {
            messenger.closeWifi();
            // Copied because the fields are cleared below before the delayed task runs.
            final String disconnectSsid = ssid;
            handler.postDelayed(() -> {
                if (disconnectWiFi) {
                    wifiConnector.disConnectWifi(disconnectSsid);
                    wifiConnector.unregisterReceiver();
                }
                listener.onDisconnected();
                if (messenger != null) {
                    messenger.stop();
                    messenger = null;
                }
            }, 200);
        }
        ssid = null;
        password = null;
        serverIp = null;
        // The -1 ports make reconnect() refuse until connect() runs again.
        serverPort = -1;
        clientIp = null;
        clientPort = -1;
    }

    public final WifiMessenger.Listener udpListener = new WifiMessenger.Listener() {
        @Override
        public void receiveDataV2(byte[] headData, byte[] bodyData) {

        }

        @Override
        public void receiveData(byte[] data) {
            // A whole frame cancels the 100 ms deadline that onDataReceived re-armed just before
            // delivering it.
            handler.removeMessages(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT);
            String response = new String(data);
            String[] ss = response.split("#");
            if (response.startsWith("*DEV#opusfile#")) {
                // ss[2] to ss[6] are the five header numbers, with ss[5] the payload length; a
                // parse error here reaches the receive loop, which ignores it.
                if (ss.length >= 7) {
                    int recordFileLen = Integer.parseInt(ss[5]);
                    // The 14-char prefix plus each field and its '#':
                    // "*DEV#opusfile#3#10#2#512#99#" gives 15 + 1 + 2 + 1 + 1 + 1 + 3 + 1 + 2 + 1
                    // = 28, so the 512 payload bytes start at index 28.
                    int recordFileStart = 15 + ss[2].length() + ss[3].length() + 1 + ss[4].length() + 1 + ss[5].length() + 1 + ss[6].length() + 1;
                    byte[] recordFileData = new byte[recordFileLen];
                    System.arraycopy(data, recordFileStart, recordFileData, 0, recordFileLen);
                    listener.onOpusFile(false,
                            Integer.parseInt(ss[2]),
                            Integer.parseInt(ss[3]),
                            Integer.parseInt(ss[4]),
                            recordFileLen,
                            Long.parseLong(ss[6]),
                            recordFileData);
                }
            } else {
                BleLog.w("wifi receive data format error");
            }
        }

        @Override
        public void receiveTimeout(int timeout) {
            // Replacing the pending message keeps only the latest deadline.
            handler.removeMessages(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT);
            handler.sendEmptyMessageDelayed(FilesReceiver.MSG_WIFI_TRANSMIT_TIMEOUT, timeout);
        }

        @Override
        public void receiveTimeoutV2(String command, int timeout) {

        }
    };

    public final WifiMessenger.Listener tcpListener = new WifiMessenger.Listener() {
        @Override
        public void receiveDataV2(byte[] headData, byte[] bodyData) {
            String response = new String(headData);
            String[] cmds = response.split("#");
            if (response.startsWith("*DEV#filect#")) {
                // The header ends with '#' and split drops the trailing empty part, so
                // "*DEV#filect#a#b#c#d#e#" gives exactly seven; bodyData was already cut to
                // cmds[5] bytes.
                if (cmds.length == 7) {
                    handler.removeMessages(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT);
                    listener.onOpusFile(true,
                            Integer.parseInt(cmds[2]),
                            Integer.parseInt(cmds[3]),
                            Integer.parseInt(cmds[4]),
                            Integer.parseInt(cmds[5]),
                            Long.parseLong(cmds[6]),
                            bodyData);
                }
            } else if (response.startsWith("*DEV#filecmd#")) {
                // For "*DEV#filecmd#5#" the parser passes the third field as the body, so bodyData
                // is "5" and cmdCode is 5.
                if (cmds.length == 3) {
                    int cmdCode = Integer.parseInt(new String(bodyData));
                    handler.removeMessages(FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT);
                    listener.onResponse(FilesReceiver.ResponseCmd.fromCmd(cmdCode));
                }
            } else {
                BleLog.w("wifi receive data format error");
            }
        }

        @Override
        public void receiveData(byte[] data) {

        }


        @Override
        public void receiveTimeout(int timeout) {
            handler.removeMessages(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT);
            handler.sendEmptyMessageDelayed(FilesReceiver.MSG_WIFI_V2_TRANSMIT_TIMEOUT, timeout);
        }

        @Override
        public void receiveTimeoutV2(String command, int timeout) {
            handler.removeMessages(FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT);
            Message message = handler.obtainMessage();
            message.what = FilesReceiver.MSG_WIFI_V2_CMD_TIMEOUT;
            // Unlike receiveTimeout, this message carries the unanswered command in obj.
            message.obj = command;
            handler.sendMessageDelayed(message, timeout);
        }
    };

    /**
     * onOpusFile gets isPushMode true from tcpListener and false from udpListener.
     */
    public interface ActionListener {
        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onFailure(String message);

        void onCancelled();

        void onOpusFile(boolean isPushMode, int sn, int totalPacket, int currentPacket, int currentPacketSize, long checkData, byte[] data);

        void onResponse(FilesReceiver.ResponseCmd responseCmd);
    }
}
