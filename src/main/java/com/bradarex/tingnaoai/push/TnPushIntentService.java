/*
 * Receives push SDK callbacks. When a client id arrives, it is logged and rebroadcast inside the
 * app as ACTION_SET_CLIENT_ID, with the id in the "clientId" extra.
 */
package com.bradarex.tingnaoai.push;

import android.content.Context;
import android.content.Intent;

import com.bradarex.tingnaoai.MainActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.igexin.sdk.GTIntentService;

/**
 * 个推的消息接收服务：拿到 clientId 后广播 ACTION_SET_CLIENT_ID，由 MainActivity 交给 Flutter 与小程序。
 */
public class TnPushIntentService extends GTIntentService {

    private static final String TAG = "TnPushIntentService";

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        TnLogUtil.debug(TAG, "onReceiveClientId clientId=" + clientid);
        Intent intent = new Intent(MainActivity.ACTION_SET_CLIENT_ID);
        // setPackage limits delivery to receivers in this app, so other apps do not get the
        // broadcast.
        intent.setPackage(context.getPackageName());
        intent.putExtra("clientId", clientid);
        context.sendBroadcast(intent);
    }
}
