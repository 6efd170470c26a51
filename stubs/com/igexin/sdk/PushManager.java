// Stand-in for the Getui push SDK (not served): initialize starts the app's PushService (the service the manifest
// declares for ACTION_PUSH_SERVICE), which hands out this device's client id to the app's GTIntentService;
// no messages arrive here, so turning push on or off changes nothing; getClientid answers the id once made.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    static final String PREFS = "getui_stand_in";
    static final String KEY_CLIENT_ID = "client_id";

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        startDeclaredService(context, PushService.ACTION_PUSH_SERVICE, null);
    }

    public void turnOnPush(Context context) {
    }

    public void turnOffPush(Context context) {
    }

    public String getClientid(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
    }

    /** Starts the app's service declared for action, explicitly; false when the manifest declares none. */
    static boolean startDeclaredService(Context context, String action, String clientId) {
        Intent query = new Intent(action).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(query, 0);
        if (found == null || found.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(action).setClassName(context, found.get(0).serviceInfo.name);
        if (clientId != null) {
            intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        }
        context.startService(intent);
        return true;
    }
}
