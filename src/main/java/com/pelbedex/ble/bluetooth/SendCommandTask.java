/*
 * Queued command task that, when run, writes its stored command bytes through
 * PelbeDexBleBluetooth.writeData to the device's write characteristic.
 */
package com.pelbedex.ble.bluetooth;

import com.pelbedex.ble.task.BleCommandTask;

class SendCommandTask extends BleCommandTask {

    private final PelbeDexBleBluetooth bluetooth;

    public SendCommandTask(PelbeDexBleBluetooth bluetooth, String operator, byte[] param, int retryTimes, int interval) {
        super(operator, param, retryTimes, interval);
        this.bluetooth = bluetooth;
    }

    @Override
    public void executeCommand() {
        bluetooth.writeData(getCommand());
    }
}
