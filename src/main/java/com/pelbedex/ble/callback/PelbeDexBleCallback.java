/*
 * Receiver for device events and command replies. Only onStream and the three status methods at
 * the end are abstract. Every other method has an empty default body, so a subclass overrides just
 * the events it handles. Several events come in overloads that carry more or fewer fields, and a
 * sender may call either form.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.data.ErrorType;

public abstract class PelbeDexBleCallback {

    /**
     * Delivers one chunk of data with its frameId and the total count.
     */
    public abstract void onStream(byte[] data, int frameId, int total);

    public void onUpdateBattery(int lEar, int rEar, int box){}

    public void onSetVolume(int param){}

    public void onPlay(int play){}

    public void onRecord(int action, int year, int month, int day, int hour, int amount){}

    /**
     * Same as onRecord, but carries minute and second instead of amount, plus an sn string.
     */
    public void onRecordWithSN(int action, int year, int month, int day, int hour, int minute, int second, String sn){}

    public void onSwitch(int param){}

    public void onEQ(int mode){}

    public void onDeviceRecord(int device, int year, int month){}

    public void onDeviceStorage(long freeSpace, long totalSpace){}

    /**
     * The four-value overload reports card and meeting storage separately. The two-value overload
     * above reports a single free/total pair.
     */
    public void onDeviceStorage(long cardSpace, long cardAvailable, long meetingSpace, long meetingAvailable){}

    /**
     * The three-value form carries card figures only. The six-value form adds a meeting flag and
     * meeting space figures.
     */
    public void onFormatStorage(boolean success, long cardSpace, long cardAvailable){}

    public void onFormatStorage(boolean success, long cardSpace, long cardAvailable, boolean meeting, long meetingSpace, long meetingAvailable){}

    public void onBluetoothName(boolean success, String name){}

    /**
     * Carries a result flag and a status flag. onUnbound carries only a result.
     */
    public void onBound(boolean result, boolean status){}

    public void onUnbound(boolean result){}

    public void onReadDeviceInfo(String esn, String hardwareVersion, String softwareVersion, String deviceMac, String modelName, String modelEAR, String deviceId){}

    public void onANC(int level){}

    public void onBleName(boolean success, String name){}

    public void onQueryVersion(String bluetoothVersion, String volControlVersion){}

    public void onEDR(int state, String name, String mac){}

    public void onOffTime(boolean success, int offTime){}

    public void onMicGain(boolean success, int type, int atuoMicGain, int manuMicGain){}

    public void onCall(int dir, String number){}

    public void onFactory(boolean param){}

    public void onCustom(String customName, String info){}

    public void onAuthSN(String esn, String deviceId, String earEsn, String earDeviceId){}

    public void onPair(boolean pair){}

    public void onUnpair(boolean param){}

    public void onButton(int ear, int event){}

    /**
     * onBlePrepared reports readiness. onBleFailed gives an ErrorType. onCommandFailed names the
     * command that failed.
     */
    public abstract void onBlePrepared();

    public abstract void onBleFailed(ErrorType errorType);

    public abstract void onCommandFailed(String command);
}
