package com.bradarex.tingnaoai.uni_tincard;

import android.content.Context;
import android.net.Network;

import com.pelbedex.wifi.WifiConnector;

public class EasyConnectWifi {
    /**
     * WIFI连接回调
     */
    public interface WifiConnectCallback {
        /**
         * Delivers the Network object that was joined, so the caller can bind traffic to it.
         */
        void onSuccess(Network network);
        void onFailure();
    }
    /**
     * Selects the cipher used by connectWifi. WIFI_CIPHER_NO_PASS is for open networks.
     */
    public static enum WifiCapability{
        WIFI_CIPHER_WEP,
        WIFI_CIPHER_WPA,
        WIFI_CIPHER_NO_PASS,
    }
    // The work is done by the SDK's WifiConnector, of which this class is the app-side copy.
    private final WifiConnector connector;

    public EasyConnectWifi(Context context, WifiConnectCallback callback){
        connector = new WifiConnector(context, new WifiConnector.WifiConnectCallback() {
            @Override
            public void onSuccess(Network network) {
                callback.onSuccess(network);
            }

            @Override
            public void onBroadCastSuccess() {
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public void connectWifi(String ssid, String password, WifiCapability cap){
        connector.connectWifi(ssid, password, WifiConnector.WifiCapability.valueOf(cap.name()), false);
    }

    public void disConnectWifi(String ssid){
        connector.disConnectWifi(ssid);
    }
}
