/*
 * Handles the callbacks the WeChat SDK delivers to this activity, whether requests from WeChat or
 * responses to the app's own calls. onCreate builds the WeChat API from the app id in manifest
 * meta-data and passes it the launching intent; the API then calls onReq or onResp on this
 * handler. Each callback first goes to the in-process feature dispatcher. In multi-process mode it
 * is then sent on as a local broadcast; otherwise, chosen request and response types reopen the
 * app's launch activity with WeChat's extra data. Both callbacks end by finishing the activity.
 */
package com.bradarex.tingnaoai.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicVideoObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.ProcessMediator;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.adapter.util.AndroidResources;

public class AbsWXCallbackActivity extends Activity implements IWXAPIEventHandler {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app id comes from the manifest meta-data entry WX_APPID.
        String appid = AndroidResources.getMetaValue("WX_APPID");
        IWXAPI api;
        try {
            api = WXAPIFactory.createWXAPI(this, appid, false);
            // handleIntent parses the launching intent and reports it to onReq or onResp on this
            // handler.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            // A failure here is only printed.
            e.printStackTrace();
        }
    }


    @Override
    public void onReq(BaseReq req) {
        // Dispatch happens first and in both modes, so in-process listeners always see the
        // request.
        FeatureMessageDispatcher.dispatchMessage(req);
        if (ProcessMediator.isMultiProcess) {
            Intent intent = new Intent();
            String action = "mediator_process_result_action";
            if (!TextUtils.isEmpty(req.transaction)) {
                // Adding the transaction lets a listener get only replies to its own call:
                // transaction "abc" gives action "mediator_process_result_actionabc", while an
                // empty or null one keeps the base action.
                action += req.transaction;
            }
            intent.setAction(action);
            Bundle result = new Bundle();
            // The "style" key tells the receiver whether the bundle holds a BaseReq or a BaseResp.
            result.putString("style", "BaseReq");
            req.toBundle(result);
            intent.putExtra("result",
                    result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            // 4: show message from WeChat
            if (req.getType() == 4) {
                //用户点击消息，打开App后，通过这种方式返回消息的结构体
                goToMsg(req);
            }

        }
        // Finishing here, whatever the branch, keeps this callback activity off the back stack.
        finish();

    }

    private void goToMsg(BaseReq baseReq) {
        // The cast holds because onReq calls this only for type-4 requests.
        ShowMessageFromWX.Req req = (ShowMessageFromWX.Req) baseReq;
        //微信侧传递过来的extInfo字段包含的数据
        WXMediaMessage msg = req.message;


        if (msg.mediaObject instanceof WXMusicVideoObject) {
        } else {


            // Media other than a music-video object is read as an app-extend object, whose extInfo
            // goes to the app.
            WXAppExtendObject appdata = (WXAppExtendObject) msg.mediaObject;
            PackageManager localPackageManager = getPackageManager();
            // The app's own launch intent is reused, so the app's entry activity receives the
            // WeChat data as extras.
            Intent localIntent = localPackageManager.
                    getLaunchIntentForPackage(getPackageName());

            localIntent.putExtra("WX_SHOW_MESSAGE", appdata.extInfo);
            // The "__launcher__" extra marks this start as coming from a mini program.
            localIntent.putExtra("__launcher__", "miniProgram");
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(localIntent);


        }
    }

    private void goToMsg(BaseResp resp) {
        // The cast holds because onResp calls this only for type-19 responses.
        String extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
        // An empty or null extMsg starts nothing.
        if (!TextUtils.isEmpty(extMsg)) {
            PackageManager localPackageManager = getPackageManager();
            Intent localIntent = localPackageManager.
                    getLaunchIntentForPackage(getPackageName());
            //主进程
            localIntent.putExtra("WX_SHOW_MESSAGE", extMsg);
            localIntent.putExtra("__launcher__", "miniProgram");
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivity(localIntent);
        }

    }

    @Override
    public void onResp(BaseResp resp) {
        // As in onReq, the dispatcher sees every response before any relay or relaunch.
        FeatureMessageDispatcher.dispatchMessage(resp);
        if (ProcessMediator.isMultiProcess) {
            Intent intent = new Intent();
            String action = "mediator_process_result_action";
            if (!TextUtils.isEmpty(resp.transaction)) {
                action += resp.transaction;
            }
            intent.setAction(action);
            Bundle result = new Bundle();
            result.putString("style", "BaseResp");
            resp.toBundle(result);
            intent.putExtra("result",
                    result);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            int type = resp.getType();
            // 19: launch WeChat mini program
            if (type == 19) {
                goToMsg(resp);

            }
        }
        // Passing 0 and 0 drops the exit animation, so the closing callback screen isn't seen.
        overridePendingTransition(0, 0);
        finish();
    }


}
