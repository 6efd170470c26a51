/*
 * Drives WXEntryActivity with intents that WeChatPeer builds the way the WeChat app would deliver
 * a request or a response. Each test checks what reaches the uni side through
 * FeatureMessageDispatcher, whether MainActivity is relaunched with the message's data, and
 * whether the entry activity finishes. The multi-process test also runs the share mediator. The
 * mediator is started with a serialized share request and waits showing a loading text. After
 * WeChat's response it holds a result intent for its caller and finishes on its next resume.
 * ProcessMediator.isMultiProcess is a static flag, reset after each test.
 */
package com.bradarex.tingnaoai.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.wxapi.WXEntryActivity;
import com.bradarex.tingnaoai.wxapi.WeChatPeer;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;

import io.dcloud.ProcessMediator;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** WeChat's requests and responses through WXEntryActivity, in one process and in the multi-process share. */
@RunWith(RobolectricTestRunner.class)
public class WXCallbackActivityTest {

    private Application app;
    private final List<Object> uniMessages = new ArrayList<>();
    /**
     * Records every message the dispatcher hands out. It is registered per test and removed in
     * tearDown, so one test's messages never reach another test's list.
     */
    private final FeatureMessageDispatcher.MessageListener uniSide = uniMessages::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FeatureMessageDispatcher.registerListener(uniSide);
    }

    @After
    public void tearDown() {
        FeatureMessageDispatcher.unregisterListener(uniSide);
        ProcessMediator.isMultiProcess = false;
    }

    private WXEntryActivity weChatStarts(Intent intent) {
        // Only create runs. The main looper is then idled, so work the activity posts, such as the
        // relaunch or finishing, happens before the assertions.
        WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void messageShownFromWeChatRelaunchesTheAppWithItsExtInfo() {
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        WXAppExtendObject appData = new WXAppExtendObject();
        appData.extInfo = "page=/pages/record?id=7";
        req.message = new WXMediaMessage(appData);

        WXEntryActivity activity = weChatStarts(WeChatPeer.request(app, WXEntryActivity.class, req));

        assertEquals(1, uniMessages.size());
        assertTrue(uniMessages.get(0) instanceof ShowMessageFromWX.Req);
        // The relaunch carries the extInfo as WX_SHOW_MESSAGE and marks miniProgram as the
        // launcher.
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.bradarex.tingnaoai.MainActivity", relaunch.getComponent().getClassName());
        assertEquals("page=/pages/record?id=7", relaunch.getStringExtra("WX_SHOW_MESSAGE"));
        assertEquals("miniProgram", relaunch.getStringExtra("__launcher__"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void miniProgramResponseRelaunchesOnlyWithData() {
        WXLaunchMiniProgram.Resp resp = new WXLaunchMiniProgram.Resp();
        resp.extMsg = "{\"from\":\"mini\"}";
        weChatStarts(WeChatPeer.response(app, WXEntryActivity.class, resp));

        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals("{\"from\":\"mini\"}", relaunch.getStringExtra("WX_SHOW_MESSAGE"));

        // A response with no extMsg still reaches the uni side, which makes two messages in all,
        // but it starts no activity.
        WXLaunchMiniProgram.Resp empty = new WXLaunchMiniProgram.Resp();
        WXEntryActivity activity = weChatStarts(WeChatPeer.response(app, WXEntryActivity.class, empty));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(2, uniMessages.size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void multiProcessShareWaitsOnTheMediatorForWeChatsAnswer() {
        ProcessMediator.isMultiProcess = true;
        // The request is written into a Bundle under req, the form in which the runtime hands it
        // to the mediator.
        SendMessageToWX.Req share = new SendMessageToWX.Req();
        share.transaction = "share-1";
        share.message = new WXMediaMessage(new WXTextObject("meeting notes"));
        Bundle req = new Bundle();
        share.toBundle(req);
        // setup takes the mediator through to resumed. It shows the loading text and stays open
        // while it waits for WeChat.
        ActivityController<WXShareProcessMeadiatorActivity> mediator = Robolectric.buildActivity(
                WXShareProcessMeadiatorActivity.class,
                new Intent(app, WXShareProcessMeadiatorActivity.class).putExtra("req", req)).setup();
        TextView loading = mediator.get().findViewById(R.id.dcloud_wxpay_tv_loading);
        assertEquals(app.getString(R.string.dcloud_feature_wxshare_loading), loading.getText().toString());
        assertFalse(mediator.get().isFinishing());
        // Drops whatever the setup started, so the later assertNull sees only what the response
        // starts.
        shadowOf(app).clearNextStartedActivities();

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.transaction = "share-1";
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        weChatStarts(WeChatPeer.response(app, WXEntryActivity.class, resp));

        // The uni side gets exactly a SendMessageToWX.Resp, and in multi-process mode no
        // MainActivity relaunch follows.
        assertSame(SendMessageToWX.Resp.class, uniMessages.get(0).getClass());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The mediator's result is a Bundle under result whose style is BaseResp. The Resp, with
        // its cancel code, can be rebuilt from that Bundle. The result code is RESULT_OK even
        // though the user cancelled.
        Intent result = shadowOf(mediator.get()).getResultIntent();
        Bundle answer = result.getBundleExtra("result");
        assertEquals("BaseResp", answer.getString("style"));
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, new SendMessageToWX.Resp(answer).errCode);
        assertEquals(Activity.RESULT_OK, shadowOf(mediator.get()).getResultCode());

        // Resuming again, as when focus comes back from WeChat, is what finishes the mediator.
        mediator.resume();
        assertTrue(mediator.get().isFinishing());
    }

    @Test
    public void mediatorClosesWhenTheUserComesBackFromWeChat() {
        // Built with no request intent at all.
        ActivityController<WXShareProcessMeadiatorActivity> mediator =
                Robolectric.buildActivity(WXShareProcessMeadiatorActivity.class).setup();
        assertFalse(mediator.get().isFinishing());

        // A full cycle from pause back to resume, as when the user leaves for WeChat and returns,
        // is enough to finish it.
        mediator.pause().stop().restart().start().resume();

        assertTrue(mediator.get().isFinishing());
    }
}
