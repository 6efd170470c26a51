/*
 * Main-looper handler for one PelbeDexBleBluetooth; message 1 disconnects that session's device
 * and reports ErrorType.SDK to its connection callback.
 */
package com.pelbedex.ble.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pelbedex.ble.data.ErrorType;

@NBSInstrumented
class MainHandler extends Handler {
    private final PelbeDexBleBluetooth bluetooth;

    public MainHandler(PelbeDexBleBluetooth bluetooth, Looper looper) {
        super(looper);
        this.bluetooth = bluetooth;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Message 1 is posted 10000 ms after the sdkkey command fails (see
            // handleCommandFailure), so this disconnect and failure report run on the main thread.
            case 1:
                bluetooth.bleManager.disconnect(bluetooth.device);
                bluetooth.bleCallback.onBleFailed(ErrorType.SDK);
                break;
        }
    }
}
