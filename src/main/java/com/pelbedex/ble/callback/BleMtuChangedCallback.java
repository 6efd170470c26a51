package com.pelbedex.ble.callback;

import com.pelbedex.ble.exception.BleException;

//设置mtu
public abstract class BleMtuChangedCallback extends BleBaseCallback {

    /**
     * 设置mtu成功
     *
     * @param mtu mtu
     */
    public abstract void onMtuChanged(int mtu);

    /**
     * 设置mtu失败
     *
     * @param exception exception
     */
    public abstract void onSetMTUFailure(BleException exception);

}
