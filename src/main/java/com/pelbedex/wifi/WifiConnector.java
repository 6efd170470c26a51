/*
 * Joins a device's Wi-Fi hotspot and hands the resulting Network to the caller through
 * WifiConnectCallback. connectWifi drops any earlier request, then builds a Wi-Fi request that may
 * lack internet access and narrows it with a WifiNetworkSpecifier from Android 10 or an added,
 * enabled WifiConfiguration before that. The registered networkCallback forwards onAvailable and
 * onUnavailable to onSuccess and onFailure. The optional broadcast receiver runs alongside and is
 * removed only by unregisterReceiver, while disConnectWifi releases the request and removes any
 * configuration this instance added.
 */
package com.pelbedex.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.pelbedex.ble.utils.BleLog;

/**
 * 连接设备开启的WIFI热点：Android 10起用WifiNetworkSpecifier申请该网络，更早的系统添加并启用该网络配置，
 * 然后申请WIFI网络。得到网络后onSuccess交出Network，供socket绑定；申请失败onFailure。
 * listenBroadcast为true时另外监听WIFI连接广播，连上该热点时onBroadCastSuccess。
 */
public class WifiConnector {

    /**
     * WIFI连接回调
     */
    public interface WifiConnectCallback {
        void onSuccess(Network network);

        void onBroadCastSuccess();

        void onFailure();
    }

    /**
     * 热点的加密方式
     */
    public enum WifiCapability {
        WIFI_CIPHER_WEP,
        WIFI_CIPHER_WPA,
        WIFI_CIPHER_NO_PASS,
    }

    public final Context context;
    public final WifiConnectCallback callback;
    public final ConnectivityManager connectivityManager;
    public final WifiManager wifiManager;
    /**
     * Non-null while a request is registered; releaseNetwork clears it so the same callback is
     * never unregistered twice.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    public BroadcastReceiver wifiReceiver;
    /**
     * -1 means this instance has added no configuration; only the pre-Android 10 path sets it.
     */
    public int legacyNetworkId = -1;

    public WifiConnector(Context context, WifiConnectCallback callback) {
        // The application context is kept, so the receiver and the system services are not tied to
        // the caller's component.
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public void connectWifi(String ssid, String password, WifiCapability capability, boolean listenBroadcast) {
        if (listenBroadcast) {
            registerReceiver(ssid);
        }
        // Drops the previous request first; calling connectWifi twice would otherwise leave two
        // callbacks reporting.
        releaseNetwork();
        // Without removing the internet capability the request would match only networks with
        // internet access, which a device hotspot may lack.
        NetworkRequest.Builder request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // With WEP or no password only the SSID is set, so the specifier describes an open
            // network.
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            if (capability == WifiCapability.WIFI_CIPHER_WPA) {
                specifier.setWpa2Passphrase(password);
            }
            request.setNetworkSpecifier(specifier.build());
        } else {
            WifiConfiguration config = new WifiConfiguration();
            // WifiConfiguration expects the SSID and keys in double quotes, e.g. abc becomes
            // "abc".
            config.SSID = "\"" + ssid + "\"";
            if (capability == WifiCapability.WIFI_CIPHER_WPA) {
                config.preSharedKey = "\"" + password + "\"";
            } else if (capability == WifiCapability.WIFI_CIPHER_WEP) {
                config.wepKeys[0] = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // addNetwork returns the new configuration's id, or -1 when the system rejects it.
            legacyNetworkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(legacyNetworkId, true);
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                BleLog.pi("wifi " + ssid + " available: " + network);
                callback.onSuccess(network);
            }

            @Override
            public void onUnavailable() {
                BleLog.w("wifi " + ssid + " unavailable");
                callback.onFailure();
            }
        };
        // The request stays active until releaseNetwork unregisters the callback.
        connectivityManager.requestNetwork(request.build(), networkCallback);
    }

    /**
     * 离开设备的热点：释放申请的网络（旧系统上移除添加的网络配置）
     */
    @SuppressWarnings("deprecation")
    public void disConnectWifi(String ssid) {
        releaseNetwork();
        // Only a configuration that this instance added is disabled and removed.
        if (legacyNetworkId != -1) {
            wifiManager.disableNetwork(legacyNetworkId);
            wifiManager.removeNetwork(legacyNetworkId);
            legacyNetworkId = -1;
        }
    }

    /**
     * Separate from disConnectWifi: the receiver stays registered until this is called.
     */
    public void unregisterReceiver() {
        if (wifiReceiver != null) {
            context.unregisterReceiver(wifiReceiver);
            wifiReceiver = null;
        }
    }

    private void releaseNetwork() {
        if (networkCallback != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
    }

    @SuppressWarnings("deprecation")
    private void registerReceiver(String ssid) {
        // Removes any earlier receiver, so repeated calls keep a single one.
        unregisterReceiver();
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // getSSID reports the SSID in quotes, so the quoted form is compared; both the
                // broadcast's network state and the current connection must match.
                if (info != null && info.isConnected() && wifiInfo != null && ("\"" + ssid + "\"").equals(wifiInfo.getSSID())) {
                    callback.onBroadCastSuccess();
                }
            }
        };
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // From Android 13 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(wifiReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(wifiReceiver, filter);
        }
    }
}
