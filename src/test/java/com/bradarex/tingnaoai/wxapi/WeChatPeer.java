// Simulated peer (tests and the start): the WeChat app, which answers the app by starting one of its callback
// activities. The intent is made by the real SDK's sender (MMessageActV2, with its checksum) plus the token that
// WeChat adds. A run delivers unpaid pay results only (cancelled or failed); a paid one comes from a test's own call.
package com.bradarex.tingnaoai.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Builds the intents a callback activity is started with, by sending through the SDK and taking
 * the started intent back from Robolectric.
 */
public final class WeChatPeer {

    private WeChatPeer() {
    }

    /** The intent WeChat starts the callback activity with, carrying a response. */
    public static Intent response(Application app, Class<?> callbackActivity, BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return deliver(app, callbackActivity, bundle);
    }

    /** The intent WeChat starts the callback activity with, carrying a request (e.g. a message shown from WeChat). */
    public static Intent request(Application app, Class<?> callbackActivity, BaseReq req) {
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return deliver(app, callbackActivity, bundle);
    }

    private static Intent deliver(Application app, Class<?> callbackActivity, Bundle message) {
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = callbackActivity.getName();
        args.content = "weixin://sendresp";
        args.bundle = message;
        // send() starts the activity through the application. false means the SDK would not build
        // the intent.
        if (!MMessageActV2.send(app, args)) {
            throw new IllegalStateException("the SDK refused to send");
        }
        // Robolectric records the started activity instead of launching it. Reading the intent
        // back lets the test launch the activity itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The token extra is added after sending, on top of what the SDK put in.
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        return intent;
    }
}
