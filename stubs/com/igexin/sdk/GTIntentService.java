// Stand-in for the Getui push SDK (not served): the base of the app's service that receives what the push service
// hands out (the manifest declares the app's subclass for ACTION_INTENT_SERVICE).
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GTIntentService extends Service {
    public static final String ACTION_INTENT_SERVICE = "com.igexin.sdk.action.INTENT_SERVICE";
    static final String EXTRA_CLIENT_ID = "clientid";

    /**
     * Only the client-id callback exists; Getui's base also delivers messages, online state and
     * command results.
     */
    public abstract void onReceiveClientId(Context context, String clientid);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String clientId = intent != null ? intent.getStringExtra(EXTRA_CLIENT_ID) : null;
        if (clientId != null) {
            onReceiveClientId(this, clientId);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
