/*
 * Declares a Wi-Fi connect API built from a Context and a WifiConnectCallback, taking
 * connectWifi(SSID, password, WifiCapability) and disConnectWifi(SSID); the callback has
 * onSuccess(Network) and onFailure().
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.content.Context;
import android.net.Network;

public class EasyConnectWifi {
    /**
     * WIFI连接回调
     */
    public interface WifiConnectCallback {
        void onSuccess(Network network);
        void onFailure();
    }
    public static enum WifiCapability{
        WIFI_CIPHER_WEP,
        WIFI_CIPHER_WPA,
        WIFI_CIPHER_NO_PASS,
    }
    public EasyConnectWifi(Context context, WifiConnectCallback callback){
    }

    public void connectWifi(String ssid, String password, WifiCapability cap){

    }

    public void disConnectWifi(String ssid){

    }
}
