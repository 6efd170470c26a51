/*
 * Turns the delayed messages posted by OTAUpdate into actions on the given looper. what 1 is the
 * reply timeout that aborts the session, what 2 resends the current packet, and any other value is
 * ignored.
 */
package com.pelbedex.ble.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.pelbedex.ble.exception.OTAException;
import com.pelbedex.ble.utils.BleLog;

@NBSInstrumented
class OtaHandler extends Handler {

    /**
     * Session whose handler, abort and sendPacket this handler calls.
     */
    public final OTAUpdate owner;

    public OtaHandler(OTAUpdate owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                // request timed out: cancel the pending retry and fail
                owner.handler.removeMessages(2);
                // abort also removes any further what 1 message.
                owner.abort(OTAException.OTAExceptionType.REQUEST_TIMEOUT, "ota request timeout");
                break;
            }
            case 2: {
                // resend the current packet without restarting the timeout
                BleLog.i("OTAUpdate retry: " + owner.currentPacketNumber);
                // sendPacket re-arms what 2 unless this is the last packet, so resends repeat each
                // second until a notification or the timeout arrives.
                owner.sendPacket(owner.currentPacketNumber, true);
                break;
            }
        }
    }
}
