/*
 * Listener for an MTU change: it gets either the new MTU or a BleException.
 */
package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

public interface PelbeDexBleMtuCallback {

    /**
     * 设置mtu成功
     *
     * @param mtu mtu
     */
    void onMtuChanged(int mtu);

    void onFailure(BleException exception);

}
