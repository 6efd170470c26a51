// Stand-in for the Getui push SDK (not served): the push service (the app declares it in its own process). It makes
// this device's client id once, keeps it, and hands it to the app's GTIntentService.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

public class PushService extends Service {
    public static final String ACTION_PUSH_SERVICE = "com.igexin.sdk.action.PUSH_SERVICE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences prefs = getSharedPreferences(PushManager.PREFS, Context.MODE_PRIVATE);
        String clientId = prefs.getString(PushManager.KEY_CLIENT_ID, null);
        if (clientId == null) {
            // A random id made on the device; the Getui service gets its client id from its
            // servers on registering.
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(PushManager.KEY_CLIENT_ID, clientId).apply();
        }
        PushManager.startDeclaredService(this, GTIntentService.ACTION_INTENT_SERVICE, clientId);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
