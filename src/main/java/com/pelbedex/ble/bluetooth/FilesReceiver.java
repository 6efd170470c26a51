/*
 * Fetches a device's file list and downloads chosen files from it, packet by packet, over BLE or
 * over a Wi-Fi link. It also deletes files and reports how the Wi-Fi link is doing. Requests go
 * out as "*APP#...#" text commands through mBleBluetooth or mWifiClient. Incoming packets reach
 * onFileListPacket and onFileData, which check the packet number, size and check value and answer
 * with status 0, 1 or 2. A main-looper Handler runs the callbacks and carries the timeouts and the
 * delayed step to the next file. downloadFiles relies on mFileList being loaded first, because
 * only files whose sn appears there are downloaded.
 */
package com.pelbedex.ble.bluetooth;

import android.annotation.SuppressLint;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.PelbeDexBleFilesCallback;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;
import com.pelbedex.ble.exception.FilesReceiverException;
import com.pelbedex.ble.utils.BleLog;
import com.pelbedex.ble.utils.CheckAlgorithm;
import com.pelbedex.wifi.WifiClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesReceiver {
    /**
     * Runs on the main looper, so listener callbacks posted here, timeouts and delayed steps all
     * run on one thread and share the download fields without locking.
     */
    @SuppressLint("HandlerLeak")
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Raised 5 s after a request or a push-mode packet with no reply. notifyException
                // clears MSG_BLE_TIMEOUT first, so the resend below can arm a new one. Over Wi-Fi
                // only the error is reported; retries there come from the transmit-timeout
                // messages.
                case MSG_BLE_TIMEOUT: {
                    notifyException(mUseWifi ? FilesReceiverException.FilesExceptionType.WIFI_REQUEST_TIMEOUT : FilesReceiverException.FilesExceptionType.BLE_REQUEST_TIMEOUT, "files request timeout");
                    if (!mUseWifi && !mStopped) {
                        if (isValidDownloadIndex(mDownloadIndex)) {
                            // Status 2 asks for the same packet again. mDownloadPacket is normally
                            // non-zero here, so the resend rearms the 5 s timeout.
                            sendOpusFileRequest(2, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                        }
                    }
                    break;
                }
                // Posted 500 ms after a file's last packet when more files remain. Example: with
                // files [A, B, C] where B is not in mFileList and A just finished, the index goes
                // to 1, findNextDownloadIndex moves it to 2, and C is requested from packet 1.
                case MSG_OPUS_REQUEST: {
                    mDownloadIndex++;
                    mDownloadPacket = 1;
                    mDownloadIndex = findNextDownloadIndex(mDownloadIndex);
                    if (!isValidDownloadIndex(mDownloadIndex)) {
                        finishReceiving();
                        break;
                    }
                    // Wi-Fi with ability 22 uses the "filect" command; every other case uses
                    // "opusfile" with status 0.
                    if (mUseWifi && mBleBluetooth.hasAbility(22)) {
                        sendFileCommand(false, 0, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                        break;
                    } else {
                        sendOpusFileRequest(0, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                        break;
                    }
                }
                // Armed for 15 s by startWifi. It is cleared by handleWifiOpened, stopWifi,
                // onStopped and finishReceiving.
                case MSG_WIFI_OPERATE_TIMEOUT: {
                    notifyException(FilesReceiverException.FilesExceptionType.WIFI_OPERATION_TIMEOUT, "wifi operation timeout");
                    break;
                }
                case MSG_WIFI_TRANSMIT_TIMEOUT: {
                    // Only a running Wi-Fi download is retried; in any other state the message is
                    // dropped.
                    if (!mUseWifi || mStopped) {
                        break;
                    }
                    if (isValidDownloadIndex(mDownloadIndex)) {
                        // Resend the current packet request with status 2, without rearming the request timeout
                        int sn = mDownloadFiles.get(mDownloadIndex).getSn();
                        int currentPacket = mDownloadPacket;
                        int offset = mDownloadFiles.get(mDownloadIndex).getOffset();
                        // Same field order as sendOpusFileRequest: status, sn, packet, delete
                        // flag, offset.
                        String command = "*APP#opusfile#2#" + sn + "#" + currentPacket + "#" + (mDelete ? 1 : 0) + "#" + offset + "#";
                        if (mUseWifi) {
                            mWifiClient.sendCommand(command, currentPacket != 0);
                        } else {
                            mBleBluetooth.sendCommand("opusfile", command.getBytes(), currentPacket != 0, 1000);
                        }
                        BleLog.pi("resend: isWifi = " + mUseWifi + ", status = 2, sn = " + sn + ", currentPacket = " + currentPacket + ", isDelete = " + mDelete + ", offset = " + offset);
                    }
                    break;
                }
                // Armed by getFilesList and by each list request for a non-zero packet; removed as
                // soon as a list packet arrives.
                case MSG_FILE_LIST_TIMEOUT: {
                    notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "files list request timeout");
                    break;
                }
                // isRetry is true, so the filect resend does not reset the MSG_BLE_TIMEOUT already
                // pending.
                case MSG_WIFI_V2_TRANSMIT_TIMEOUT: {
                    if (!mUseWifi || mStopped) {
                        break;
                    }
                    if (isValidDownloadIndex(mDownloadIndex)) {
                        sendFileCommand(true, 0, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                    }
                    break;
                }
                case MSG_WIFI_V2_CMD_TIMEOUT: {
                    // msg.obj must hold the full command string; it is sent again unchanged.
                    if (!mUseWifi || !isValidDownloadIndex(mDownloadIndex)) {
                        break;
                    }
                    String cmd = (String) msg.obj;
                    mWifiClient.sendCommand(cmd, true);
                    break;
                }
                default:
                    break;
            }
        }
    };
    /**
     * Serves as the BLE command channel, and is also where protocol version and abilities are
     * read.
     */
    public final PelbeDexBleBluetooth mBleBluetooth;
    public final WifiClient mWifiClient;
    /**
     * May be null; every use is guarded, so with no callback all results are dropped.
     */
    public PelbeDexBleFilesCallback mFilesCallback;

    /**
     * WifiClient gets the same handler, and every listener method posts its work to it.
     * onConnected does so only when the status is reported.
     */
    public FilesReceiver(PelbeDexBleBluetooth bleBluetooth) {
        mBleBluetooth = bleBluetooth;
        mWifiClient = new WifiClient(BleManager.getInstance().getContext(), bleBluetooth, handler, new WifiClient.ActionListener() {

            @Override
            public void onConnecting() {
                handler.post(() -> {
                    if (mFilesCallback != null) {
                        mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTING);
                    }
                });
            }

            @Override
            public void onFailure(String errMsg) {
                handler.post(() -> notifyException(FilesReceiverException.FilesExceptionType.WIFI_CONNECT_ERROR, errMsg));
            }

            @Override
            public void onCancelled() {
                handler.post(() -> {
                    if (mFilesCallback != null) {
                        mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CANCELLED);
                    }
                });
            }

            @Override
            public void onConnected(){
                // With ability 22, CONNECTED is held back until the device answers READY (see
                // onResponse).
                if (!mBleBluetooth.hasAbility(22)) {
                    handler.post(() -> {
                        if (mFilesCallback != null) {
                            mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                        }
                    });
                }
            }

            @Override
            public void onDisconnected() {
                handler.post(this::onStopped);
            }

            @Override
            public void onOpusFile(boolean isPushMode, int sn, int totalPacket, int currentPacket, int currentPacketSize, long checkData, byte[] data) {
                // Wi-Fi packets enter the shared download path with isBle false; onFileData drops
                // them unless mUseWifi is set.
                handler.post(() -> onFileData(isPushMode, false, sn, totalPacket, currentPacket, currentPacketSize, checkData, data));
            }

            @Override
            public void onResponse(ResponseCmd cmd) {
                switch (cmd) {
                    case STOP_DOWNLOAD:
                        BleLog.pi("wifi stopped download");
                        break;
                    // READY is the V2 signal that the Wi-Fi link can carry downloads; it triggers
                    // the CONNECTED status.
                    case READY:
                        BleLog.pi("wifi is ready");
                        handler.post(()->{
                            if (mFilesCallback != null) {
                                mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.CONNECTED);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }

            // Cancels the request and Wi-Fi operation timeouts so they cannot report errors once
            // the link has stopped.
            public final void onStopped() {
                handler.removeMessages(MSG_BLE_TIMEOUT);
                handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
                if (mFilesCallback != null) {
                    mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPED);
                }
            }
        });
    }

    /**
     * Takes the total byte size and packet count of the list as announced by the device. Zero or a
     * negative value for either reports a null list. Otherwise a buffer of exactly fileListSize
     * bytes is allocated and packet 1 is requested with status 0. Example: size 1000 with 4
     * packets gives a 1000-byte buffer and "*APP#listreq#0#1#".
     */
    public final void requestFileList(int fileListSize, int fileListPacketCount) {
        handler.removeMessages(MSG_FILE_LIST_TIMEOUT);
        mFileListSize = fileListSize;
        mFileListPacketCount = fileListPacketCount;
        if (mFileListSize <= 0 || mFileListPacketCount <= 0) {
            if (mFilesCallback != null) {
                mFilesCallback.onFilesList(null);
            }
            return;
        }
        mFileListBuffer = new byte[mFileListSize];
        mFileList.clear();
        mFileListPacketIndex = 1;
        mFileListSizeCurrent = 0;
        sendListRequest(0, 1);
    }

    /**
     * Packet index 0 tells the device the list has been received. No timeout is armed for it, and
     * any list timeout still pending is cancelled.
     */
    public final void sendListRequest(final int errCode, final int packetIndex) {
        String cmd = "*APP#listreq#" + errCode + "#" + packetIndex + "#";
        mBleBluetooth.sendCommand("listreq", cmd.getBytes(), packetIndex != 0, 250);
        handler.removeMessages(MSG_FILE_LIST_TIMEOUT);
        if (packetIndex != 0) {
            handler.sendEmptyMessageDelayed(MSG_FILE_LIST_TIMEOUT, 5000L);
        }
    }

    /**
     * Setting mStopped makes onFileData ignore packets still in flight. The device is told to stop
     * only over Wi-Fi with ability 22, or over BLE with protocol version 22 or later. The BLE path
     * also gives up the high connection priority requested in downloadFiles.
     */
    public final void stop() {
        mStopped = true;
        handler.removeMessages(MSG_BLE_TIMEOUT);
        handler.removeMessages(MSG_OPUS_REQUEST);
        handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
        handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);

        if (mUseWifi) {
            if (mBleBluetooth.hasAbility(22)) {
                String cmd = "*APP#filecmd#" +
                        ResponseCmd.STOP_DOWNLOAD.cmd() + "#";
                mWifiClient.sendCommand(cmd, true);
            }
        } else {
            final int protocolVersion = mBleBluetooth.getProtocolVersion();
            if (protocolVersion >= 22) {
                ResponseCmd responseCmd = ResponseCmd.STOP_DOWNLOAD;
                String command = "*APP#filecmd#" + responseCmd.cmd() + "#";
                mBleBluetooth.sendCommand("filecmd#" + responseCmd.cmd(), command.getBytes(), true, 250);
            }
            mBleBluetooth.requestConnectionPriority(false);
        }

        mDownloadFiles.clear();
        // Files fully received before the stop are still delivered, as a copy, before the list is
        // cleared.
        if (mFilesCallback != null && !mFinishedFiles.isEmpty()) {
            mFilesCallback.onFinished(new ArrayList<>(mFinishedFiles));
        }
        mFinishedFiles.clear();
    }

    public void setFilesCallback(PelbeDexBleFilesCallback callback) {
        mFilesCallback = callback;
    }

    /**
     * Asks the device for its file list. The device acks with "*DEV#getlist#", then announces the
     * list with "*DEV#flist#<size>#<packets>#" (requestFileList). No announcement within 5 s is a
     * FILES_LIST_ERROR.
     */
    public final void getFilesList() {
        mBleBluetooth.sendCommand("getlist", "*APP#getlist#".getBytes(), true, 250);
        handler.removeMessages(MSG_FILE_LIST_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_FILE_LIST_TIMEOUT, 5000L);
    }

    /**
     * The device answers "*DEV#delfile#<code>#<sn>#<name>#" (notifyDeleteFile).
     */
    public final void deleteFile(int sn, String name) {
        String command = "*APP#delfile#" + sn + "#" + name + "#";
        mBleBluetooth.sendCommand("delfile", command.getBytes(), true, 250);
    }

    /**
     * Starts downloading the given files of the list, in order, over BLE or over the opened Wi-Fi
     * link; each is then deleted on the device when isDelete is set. Files not in the list are
     * skipped, and FILE_NOT_EXIST is reported when none is left.
     */
    public final void downloadFiles(List<PelbeDexDownloadFile> files, boolean useWifi, boolean isDelete) {
        // Resets all download state for a new run. mFileList is not touched, so it must already
        // hold the device's list for any file to be found.
        mDownloadFiles.clear();
        mDownloadFiles.addAll(files);
        mFinishedFiles.clear();
        mUseWifi = useWifi;
        mDelete = isDelete;
        mStopped = false;
        mDownloadPacket = 1;
        // Any leading entries whose sn is not in mFileList are skipped; -1 means none is left.
        mDownloadIndex = findNextDownloadIndex(0);
        if (!isValidDownloadIndex(mDownloadIndex)) {
            mDownloadFiles.clear();
            notifyException(FilesReceiverException.FilesExceptionType.FILE_NOT_EXIST, "download files are not exist");
            return;
        }
        PelbeDexDownloadFile file = mDownloadFiles.get(mDownloadIndex);
        if (useWifi && mBleBluetooth.hasAbility(22)) {
            sendFileCommand(false, 0, file.getSn(), mDownloadPacket, file.getOffset());
        } else {
            if (!useWifi) {
                // BLE downloads ask for high connection priority; stop() drops it again.
                mBleBluetooth.requestConnectionPriority(true);
            }
            sendOpusFileRequest(0, file.getSn(), mDownloadPacket, file.getOffset());
        }
    }

    public final void stopDownloadFiles() {
        stop();
    }

    /**
     * Called before "*APP#wifi#1#" is sent. With delayOpen the SDK joins the device's Wi-Fi
     * itself once it is opened; otherwise the caller joins it and calls onConnectedWifi.
     */
    public final void startWifi(boolean delayOpen) {
        // Arms a 15 s timeout that handleWifiOpened clears when the device reports its Wi-Fi open.
        mWifiOpenDelayed = delayOpen;
        if (mFilesCallback != null) {
            mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.OPENING);
        }
        handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_WIFI_OPERATE_TIMEOUT, 15000L);
    }

    /**
     * The device closed its Wi-Fi ("*DEV#wifi#0#").
     */
    public final void stopWifi() {
        stopWifi(true);
    }

    /**
     * Closes the Wi-Fi link: the device is told over it to close its Wi-Fi, then the link ends
     * and, with disconnectWifi, the phone leaves the device's network.
     */
    public final void stopWifi(boolean disconnectWifi) {
        // A pending open timeout would otherwise report an error after the caller chose to stop.
        handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
        if (mFilesCallback != null) {
            mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.STOPPING);
        }
        mWifiClient.stop(disconnectWifi);
    }

    /**
     * The caller joined the device's Wi-Fi network itself; the SDK connects to the device's server.
     */
    public final boolean onConnectedWifi(Network network, String serverIp, int serverPort, String clientIp, int clientPort) {
        return mWifiClient.onConnected(network, serverIp, serverPort, clientIp, clientPort);
    }

    public final boolean reconnectWifi() {
        return mWifiClient.reconnect();
    }

    /**
     * Called when the last file is done or no next file exists. It cancels every download timer
     * and empties mDownloadFiles, so onFileData's index check drops any later packet even though
     * mStopped stays false.
     */
    public final void finishReceiving() {
        handler.removeMessages(MSG_BLE_TIMEOUT);
        handler.removeMessages(MSG_OPUS_REQUEST);
        handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
        handler.removeMessages(MSG_WIFI_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_TRANSMIT_TIMEOUT);
        handler.removeMessages(MSG_WIFI_V2_CMD_TIMEOUT);
        mDownloadFiles.clear();
        if (mFilesCallback != null && !mFinishedFiles.isEmpty()) {
            mFilesCallback.onFinished(new ArrayList<>(mFinishedFiles));
        }
        mFinishedFiles.clear();
    }

    /**
     * State for reassembling the file list: expected bytes, packet count, next expected packet
     * (1-based, 0 once done or failed), bytes stored so far, and the target buffer.
     */
    public int mFileListSize;
    public int mFileListPacketCount;
    public int mFileListPacketIndex;
    public int mFileListSizeCurrent;
    public byte[] mFileListBuffer;

    /**
     * A packet is stored only if its number is the expected one, its declared size equals
     * data.length and its check value matches. A failing packet is not stored, and the same index
     * is requested again. Packets older than expected are dropped with no reply. Packets ahead of
     * it get status 2.
     */
    public final void onFileListPacket(int currentPacket, int currentPacketSize, long checkData, byte[] data) {
        handler.removeMessages(MSG_FILE_LIST_TIMEOUT);
        int errorCode = 0;
        if (currentPacket != mFileListPacketIndex) {
            BleLog.i("file list packet not match:" + currentPacket + ", " + mFileListPacketIndex);
            if (currentPacket <= mFileListPacketIndex) {
                return;
            }
            errorCode = 2;
            sendListRequest(errorCode, mFileListPacketIndex);
            return;
        }
        if (currentPacketSize != data.length) {
            BleLog.i("file list packet size not match:" + currentPacketSize + ", " + data.length);
            errorCode = 2;
            sendListRequest(errorCode, mFileListPacketIndex);
            return;
        }

        // The check algorithm variant depends on protocol version 18 or later, and the device must
        // use the same one.
        final long fileListDataCheckData = CheckAlgorithm.checkData(mBleBluetooth.getProtocolVersion() >= 18, data);
        if (checkData != fileListDataCheckData) {
            BleLog.i("file list packet check not match:" + checkData + ", " + fileListDataCheckData);
            errorCode = 1;
            sendListRequest(errorCode, mFileListPacketIndex);
            return;
        }

        // Guards against overrunning the buffer allocated from the announced size. Setting the
        // index to 0 also makes any later packet count as out of order.
        if (mFileListBuffer == null || currentPacketSize > mFileListBuffer.length - mFileListSizeCurrent) {
            mFileListPacketIndex = 0;
            notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list size is not equal");
            return;
        }
        System.arraycopy(data, 0, mFileListBuffer, mFileListSizeCurrent, currentPacketSize);
        mFileListSizeCurrent += currentPacketSize;
        // On the last packet the index is set to 0, so the final sendListRequest acknowledges
        // completion with no timeout. Example: with 3 packets, packets 1 and 2 move the index to 2
        // and 3, and packet 3 sends "*APP#listreq#0#0#".
        if (mFileListPacketIndex == mFileListPacketCount) {
            mFileListPacketIndex = 0;
            // Returns without the final acknowledgement. The list timeout was already removed on
            // entry, so nothing further fires.
            if (mFileListSizeCurrent != mFileListSize) {
                notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list size is not equal");
                return;
            }

            String fileListData;
            try {
                // Decodes with the platform default charset. The whole buffer must be one JSON
                // array of file objects.
                fileListData = new String(mFileListBuffer);
                JSONArray fileArray = new JSONArray(fileListData);
                mFileList.clear();
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject fileObject = fileArray.getJSONObject(i);
                    PelbeDexFile pelbeDexFile = new PelbeDexFile();
                    pelbeDexFile.setSn(fileObject.getInt("sn"));
                    pelbeDexFile.setName(fileObject.getString("name"));
                    pelbeDexFile.setSize(fileObject.getInt("size"));
                    pelbeDexFile.setScene(fileObject.getInt("scene"));
                    pelbeDexFile.setStartTime(fileObject.getLong("start_time"));
                    pelbeDexFile.setEndTime(fileObject.getLong("end_time"));
                    // crc is optional. frame_size defaults to 80 and xfer_status to -1 when
                    // absent.
                    if (fileObject.has("crc")) {
                        pelbeDexFile.setCrc(fileObject.getLong("crc"));
                    }
                    if (fileObject.has("frame_size")) {
                        pelbeDexFile.setFrameSize(fileObject.getInt("frame_size"));
                    } else {
                        pelbeDexFile.setFrameSize(80);
                    }
                    if (fileObject.has("xfer_status")) {
                        pelbeDexFile.setTransferStatus(fileObject.getInt("xfer_status"));
                    } else {
                        pelbeDexFile.setTransferStatus(-1);
                    }
                    mFileList.add(pelbeDexFile);
                }
            } catch (JSONException e) {
                notifyException(FilesReceiverException.FilesExceptionType.FILES_LIST_ERROR, "file list format is wrong");
                return;
            }
            BleLog.i("file list data : " + fileListData);
            if (mFilesCallback != null) {
                mFilesCallback.onFilesList(mFileList);
            }
        } else {
            mFileListPacketIndex++;
        }
        // Acknowledges with status 0, asking for the next packet or, at the end, packet 0.
        sendListRequest(errorCode, mFileListPacketIndex);
    }

    /**
     * With mWifiOpenDelayed set, the SDK connects itself after 500 ms using the reported addresses
     * and credentials. Otherwise they are passed to the callback so the caller can join and then
     * call onConnectedWifi.
     */
    public final void handleWifiOpened(final String serverIp, final int serverPort, final String clientIp, final int clientPort, final String ssid, final String password) {
        handler.removeMessages(MSG_WIFI_OPERATE_TIMEOUT);
        if (mFilesCallback != null) {
            mFilesCallback.onWifiStatus(PelbeDexBleFilesCallback.WifiStatus.OPENED);
        }
        if (mWifiOpenDelayed) {
            handler.postDelayed(() -> mWifiClient.connect(serverIp, serverPort, clientIp, clientPort, ssid, password), 500);
        } else {
            if (mFilesCallback != null) {
                mFilesCallback.onWifiOpened(serverIp, serverPort, clientIp, clientPort, ssid, password);
            }
        }
    }

    /**
     * The what codes handled by the handler above.
     */
    private static final int MSG_BLE_TIMEOUT = 1;
    private static final int MSG_OPUS_REQUEST = 2;
    private static final int MSG_WIFI_OPERATE_TIMEOUT = 3;
    public static final int MSG_WIFI_TRANSMIT_TIMEOUT = 4;
    private static final int MSG_FILE_LIST_TIMEOUT = 5;
    public static final int MSG_WIFI_V2_TRANSMIT_TIMEOUT = 6;
    public static final int MSG_WIFI_V2_CMD_TIMEOUT = 7;

    /**
     * mStopped starts true, so no file data is accepted before the first downloadFiles call.
     */
    public boolean mUseWifi = false;
    public boolean mStopped = true;
    public boolean mDelete = false;
    public boolean mWifiOpenDelayed = false;
    /**
     * Index into mDownloadFiles of the file being received, or -1 when none is left.
     */
    public int mDownloadIndex;
    /**
     * Next expected packet of the current file, 1-based; it is set to 0 once the file's last
     * packet is accepted.
     */
    public int mDownloadPacket;
    /**
     * The last parsed list, which decides which download entries exist and supplies the entries
     * added to mFinishedFiles.
     */
    public final ArrayList<PelbeDexFile> mFileList = new ArrayList<>();
    public final ArrayList<PelbeDexDownloadFile> mDownloadFiles = new ArrayList<>();
    public final ArrayList<PelbeDexFile> mFinishedFiles = new ArrayList<>();

    public final boolean isValidDownloadIndex(int index) {
        return index >= 0 && mDownloadFiles.size() > index;
    }

    /**
     * Packets are dropped when stopped, when they come over the transport not in use, or when no
     * file is current. Otherwise a status is worked out and the packet is either passed on or
     * answered. In pull mode every packet gets an opusfile reply with the status and the next
     * packet. In push mode only errors are answered, and the 5 s timeout is rearmed after each
     * packet.
     */
    public final void onFileData(boolean isPushMode, boolean isBle, int sn, int totalPacket, int currentPacket, int currentPacketSize, long checkData, byte[] data) {
        if (mStopped) {
            BleLog.pi("ignore data because stopped");
            return;
        }

        if (isBle == mUseWifi) {
            BleLog.pi("ignore data : isBle = " + isBle + ", mUseWifi = " + mUseWifi);
            return;
        }

        if (!isValidDownloadIndex(mDownloadIndex)) {
            BleLog.pi("ignore data : mDownloadOpusIndex = " + mDownloadIndex + ", size = " + mDownloadFiles.size());
            return;
        }

        handler.removeMessages(MSG_BLE_TIMEOUT);
        // 0: packet accepted, 1: check data mismatch, 2: sn/packet/size mismatch
        int errorCode = 0;
        if (sn != mDownloadFiles.get(mDownloadIndex).getSn()) {
            errorCode = 2;
            BleLog.i("opus file sn not match:" + sn + ", " + mDownloadFiles.get(mDownloadIndex).getSn());
        } else if (currentPacket != mDownloadPacket) {
            errorCode = 2;
            BleLog.i("opus file packet not match:" + currentPacket + ", " + mDownloadPacket);
            // A packet older than expected, such as a duplicate, is dropped with no reply. One
            // ahead of expected keeps status 2 and asks for the expected one again.
            if (currentPacket <= mDownloadPacket) {
                return;
            }
        } else if (currentPacketSize != data.length) {
            errorCode = 2;
            BleLog.i("opus file packet size not match:" + currentPacketSize + ", " + data.length);
        } else {
            final int protocolVersion = mBleBluetooth.getProtocolVersion();
            final long fileDataCheckData = CheckAlgorithm.checkData(protocolVersion >= 18, data);
            if (checkData != fileDataCheckData) {
                errorCode = 1;
                BleLog.i("opus file packet check not match:" + checkData + ", " + fileDataCheckData);
            }
        }

        if (0 == errorCode) {
            if (mFilesCallback != null) {
                mFilesCallback.onFileStream(isBle, sn, totalPacket, currentPacket, data);
            }
            BleLog.pi("download: isWifi = " + mUseWifi + ", sn = " + sn + ", currentPacket = " + currentPacket + ", totalPackets = " + totalPacket);
            // The last packet of a file: it is added to mFinishedFiles if its sn is in mFileList.
            // For the last file, pull mode sends a packet-0 completion and the run finishes.
            // Otherwise the next file is requested 500 ms later, while pull mode still sends the
            // packet-0 reply below.
            if (totalPacket == currentPacket) {
                BleLog.pi("sn : " + mDownloadFiles.get(mDownloadIndex).getSn() + " is downloaded");
                mDownloadPacket = 0;
                for (PelbeDexFile entry : mFileList) {
                    if (sn == entry.getSn()) {
                        mFinishedFiles.add(entry);
                        break;
                    }
                }
                if (mDownloadFiles.size() - 1 == mDownloadIndex) {
                    BleLog.pi("download files is done");
                    if (!isPushMode) {
                        sendOpusFileRequest(errorCode, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                    }
                    finishReceiving();
                    return;
                } else {
                    handler.sendEmptyMessageDelayed(MSG_OPUS_REQUEST, 500);
                }
            } else {
                // Example: expecting packet 3 and receiving a valid packet 3 sets it to 4, and
                // pull mode replies "*APP#opusfile#0#<sn>#4#...".
                mDownloadPacket++;
            }
        }
        if (isPushMode) {
            if (0 != errorCode) {
                // mDownloadPacket is not advanced on an error. So a packet with the expected
                // number but a bad sn, size or check value is asked for again through filect with
                // its status.
                if (currentPacket == mDownloadPacket) {
                    BleLog.pi("opus file retry packet:status = " + errorCode + ", sn = " + sn + ", currentPacket = " + currentPacket +
                            ", totalPackets = " + totalPacket + ", currentPacketSize = " + currentPacketSize +
                            ", checkData = " + checkData + ", packetData.length = " + data.length);
                    sendFileCommand(false, errorCode, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
                } else if (currentPacket > mDownloadPacket) {
                    BleLog.i("opus file ignore packet:status = " + errorCode + ", sn = " + sn + ", currentPacket = " + currentPacket + ", mDownloadOpusPacket = " + mDownloadPacket);
                } else {
                    BleLog.w("opus file wrong packet:status = " + errorCode + ", sn = " + sn + ", currentPacket = " + currentPacket +
                            ", totalPackets = " + totalPacket + ", currentPacketSize = " + currentPacketSize +
                            ", checkData = " + checkData + ", packetData.length = " + data.length + ", mDownloadOpusPacket = " + mDownloadPacket + ", download sn = " + mDownloadFiles.get(mDownloadIndex).getSn());
                }
            }
            handler.sendEmptyMessageDelayed(MSG_BLE_TIMEOUT, 5000L);
        } else {
            sendOpusFileRequest(errorCode, mDownloadFiles.get(mDownloadIndex).getSn(), mDownloadPacket, mDownloadFiles.get(mDownloadIndex).getOffset());
        }
    }

    /**
     * Packet 0 marks a file as done, so no 5 s timeout is armed for it. Example: status 0, sn 7,
     * packet 3, delete on, offset 0 gives "*APP#opusfile#0#7#3#1#0#".
     */
    public final void sendOpusFileRequest(final int errCode, final int sn, final int currentPacket, int offset) {
        String command = "*APP#opusfile#" + errCode + "#" + sn +
                "#" + currentPacket + "#" + (mDelete ? 1 : 0) +
                "#" + offset + "#";
        if (mUseWifi) {
            mWifiClient.sendCommand(command, currentPacket != 0);
        } else {
            mBleBluetooth.sendCommand("opusfile", command.getBytes(), currentPacket != 0, 1000);
        }
        handler.removeMessages(MSG_BLE_TIMEOUT);
        if (currentPacket != 0) {
            handler.sendEmptyMessageDelayed(MSG_BLE_TIMEOUT, 5000L);
        }
        BleLog.pi("send: isWifi = " + mUseWifi + ", status = " + errCode + ", sn = " + sn + ", currentPacket = " + currentPacket + ", isDelete = " + mDelete + ", offset = " + offset);
    }

    /**
     * The V2 "filect" form has the same fields. Retries leave MSG_BLE_TIMEOUT as it is, so a run
     * of retries does not keep pushing the request timeout back.
     */
    public final void sendFileCommand(boolean isRetry, final int errCode, final int sn, final int currentPacket, int offset) {
        String command = "*APP#filect#" + errCode +
                "#" + sn + "#" + currentPacket +
                "#" + (mDelete ? 1 : 0) + "#" + offset + "#";

        if (mUseWifi) {
            mWifiClient.sendCommand(command, true);
        } else {
            mBleBluetooth.sendCommand("filect", command.getBytes(), true, 1000);
        }
        if (!isRetry) {
            handler.removeMessages(MSG_BLE_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_BLE_TIMEOUT, 5000L);
        }
        BleLog.pi("send V2: isWifi = " + mUseWifi + ", sn = " + sn + ", isDelete = " + mDelete + ", offset = " + offset);
    }

    /**
     * Clearing MSG_BLE_TIMEOUT stops a pending request timeout from adding a second report after
     * this one.
     */
    public final void notifyException(final FilesReceiverException.FilesExceptionType exceptionType, final String message) {
        handler.removeMessages(MSG_BLE_TIMEOUT);
        FilesReceiverException exception = new FilesReceiverException(exceptionType, message);
        if (mFilesCallback != null) {
            mFilesCallback.onException(exception);
        }
        BleLog.w("FilesReceiverException" + ": type = " + exceptionType + ", message = " + message);
    }

    public final void notifyDeleteFile(final boolean success, final int sn, final String name) {
        if (mFilesCallback != null) {
            mFilesCallback.onDeleteFile(success, sn, name);
        }
    }

    /**
     * Only logs; the BLE stop answer changes no state.
     */
    public static void handleStopCmd(ResponseCmd cmd) {
        if (cmd == ResponseCmd.STOP_DOWNLOAD) {
            BleLog.pi("ble stopped download");
        }
    }

    /**
     * Both lists must be non-empty; it does not check that the requested sns appear in the list.
     */
    public final boolean hasFilesToDownload() {
        return !mFileList.isEmpty() && !mDownloadFiles.isEmpty();
    }

    /**
     * Linear scan from index. It returns the first position whose sn appears in mFileList and logs
     * each entry it skips. It returns -1 when none is found, or when index is already at or past
     * the end.
     */
    public final int findNextDownloadIndex(int index) {
        for(; index < mDownloadFiles.size(); ++index) {
            PelbeDexDownloadFile download = mDownloadFiles.get(index);
            boolean fileFound = false;
            for (PelbeDexFile file : mFileList) {
                if (download.getSn() == file.getSn()) {
                    fileFound = true;
                    break;
                }
            }
            if (fileFound) {
                return index;
            } else {
                BleLog.w("file(sn:" + download.getSn() + ") is not exist");
            }
        }
        return -1;
    }

    /**
     * The codes carried in "*APP#filecmd#<code>#" and in the device's answers. fromCmd throws
     * IllegalArgumentException for any other code.
     */
    public enum ResponseCmd {
        STOP_DOWNLOAD(0),
        READY(1);

        public final int cmd;

        ResponseCmd(int cmd) {
            this.cmd = cmd;
        }

        public int cmd() {
            return cmd;
        }

        public static ResponseCmd fromCmd(int cmd) {
            for (ResponseCmd value : ResponseCmd.values()) {
                if (value.cmd == cmd) {
                    return value;
                }
            }
            throw new IllegalArgumentException("No constant with cmd " + cmd);
        }
    }
}
