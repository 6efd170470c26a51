/*
 * Concrete listener for network settings replies. Every method is an empty default, so subclasses
 * override only the replies they need. Each reply starts with a result flag.
 */
package com.pelbedex.ble.callback;

public class PelbeDexNetworkCallback {
    public void onSwitchNetwork(boolean result, boolean enabled){}
    public void onSwitchNetworkServer(boolean result, int param, int index){}
    public void onNetworkState(boolean result, boolean ready, int dataError, int wsError){}
    public void onNetworkServerInterval(boolean result, int interval){}
    /**
     * Reports wsError and dataError in the reverse order from onNetworkState.
     */
    public void onNetworkServerInfo(boolean result, int wsError, int dataError, int number, String sn){}
    public void onNetworkServerURL(boolean result, int param, int index, String url){}
    public void onNetworkInfo(boolean result, String iccid, String imei, String imsi, String localPort){}
}
