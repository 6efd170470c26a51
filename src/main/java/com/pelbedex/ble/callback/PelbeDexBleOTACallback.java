/*
 * Listener for OTA update progress: prepared, amount out of total, success, or an OTAException.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.OTAException;

public interface PelbeDexBleOTACallback {

    void onPrepared();

    void onProgress(int amount, int total);

    void onSuccess();

    void onFail(OTAException e);
}
