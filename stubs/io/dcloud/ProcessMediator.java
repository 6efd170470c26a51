// Stand-in for the uni-app SDK (a host program, not served): the main-process side of a WeChat share made from the
// mini-program when it runs in its own process (isMultiProcess). The requester starts it for a result with the share
// request (extra "req", a SendMessageToWX.Req bundle); it sends that request to WeChat with the real SDK, waits for
// WeChat's answer relayed by local broadcast ("mediator_process_result_action" + the request's transaction) and
// hands it back as its activity result (extra "result").
package io.dcloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.adapter.util.AndroidResources;

public class ProcessMediator extends Activity {

    public static final String RESULT_ACTION = "mediator_process_result_action";
    public static final String EXTRA_REQ = "req";
    public static final String EXTRA_RESULT = "result";

    /** Set by the runtime when the mini-program runs in a process of its own. */
    public static boolean isMultiProcess = false;

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onResult(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle reqBundle = getIntent().getBundleExtra(EXTRA_REQ);
        SendMessageToWX.Req req = reqBundle == null ? null : new SendMessageToWX.Req(reqBundle);
        String action = RESULT_ACTION;
        if (req != null && !TextUtils.isEmpty(req.transaction)) {
            action += req.transaction;
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter(action));
        if (req != null) {
            try {
                WXAPIFactory.createWXAPI(this, AndroidResources.getMetaValue("WX_APPID"), false).sendReq(req);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** WeChat's answer arrived: it becomes this activity's result for the requester. */
    public void onResult(Intent intent) {
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_RESULT, intent.getBundleExtra(EXTRA_RESULT)));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
        super.onDestroy();
    }
}
