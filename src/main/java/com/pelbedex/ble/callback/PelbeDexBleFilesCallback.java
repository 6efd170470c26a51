/*
 * Listener for file transfers: listing, per-packet stream data over BLE or another path,
 * completion, deletion results, errors, and Wi-Fi setup with its state changes.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;

import java.util.List;

public interface PelbeDexBleFilesCallback {

    /**
     * Wi-Fi link states passed to onWifiStatus, which has seven values from OPENING to CANCELLED.
     */
    enum WifiStatus {
        OPENING,
        OPENED,
        CONNECTING,
        CONNECTED,
        STOPPING,
        STOPPED,
        CANCELLED,
    }

    //获取录音列表
    void onFilesList(List<PelbeDexFile> list);

    //流传输中
    void onFileStream(boolean isBle, int sn, int totalPacket, int currentPacket, byte[] data);

    //流传输完成
    void onFinished(List<PelbeDexFile> list);

    //删除录音指令执行完毕
    void onDeleteFile(boolean success, int sn, String name);

    //异常
    void onException(FilesReceiverException e);

    //开启Wi-Fi和WI-FI状态切换
    void onWifiOpened(String serverIp, int serverPort, String clientIp, int clientPort, String ssid, String password);

    /**
     * Called on each state change, separately from the one-time onWifiOpened that carries
     * addresses, ports and credentials.
     */
    void onWifiStatus(WifiStatus status);

}
