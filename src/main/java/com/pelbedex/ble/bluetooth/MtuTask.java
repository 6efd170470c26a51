/*
 * Queued command task that asks the BLE manager for BleManager.MAX_MTU on the session's device and
 * passes the result or failure on to a PelbeDexBleMtuCallback.
 */
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.BleManager;
import com.pelbedex.ble.callback.BleMtuChangedCallback;
import com.pelbedex.ble.callback.PelbeDexBleMtuCallback;
import com.pelbedex.ble.exception.BleException;
import com.pelbedex.ble.task.BleCommandTask;
import com.pelbedex.ble.utils.BleLog;

class MtuTask extends BleCommandTask {
    private final PelbeDexBleBluetooth bluetooth;
    private final PelbeDexBleMtuCallback callback;

    public MtuTask(PelbeDexBleBluetooth bluetooth, PelbeDexBleMtuCallback callback) {
        // Following the base constructor's (operator, param, retryTimes, interval) order: key
        // "MTU", no payload, zero retries and an interval of 250.
        super("MTU", null, 0, 250);
        this.bluetooth = bluetooth;
        this.callback = callback;
    }

    @Override
    public void executeCommand() {
        bluetooth.bleManager.setMtu(bluetooth.device, BleManager.MAX_MTU, new BleMtuChangedCallback() {

            @Override
            public void onMtuChanged(int mtu) {
                // Both outcomes report "MTU" to the task manager before the caller's callback
                // runs, so the queued task is answered whether the MTU request succeeds or fails.
                bluetooth.commandTaskManager.onNotificationReceived("MTU");
                callback.onMtuChanged(mtu);
            }

            @Override
            public void onSetMTUFailure(BleException exception) {
                BleLog.w("onSetMTUFailure : " + exception);
                bluetooth.commandTaskManager.onNotificationReceived("MTU");
                callback.onFailure(exception);
            }
        });
    }
}
