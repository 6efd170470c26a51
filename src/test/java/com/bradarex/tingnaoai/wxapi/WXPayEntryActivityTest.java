/*
 * Routes a PayResp through WXPayEntryActivity, started from an intent built by WeChatPeer, and
 * records where it lands. dartCalls collects calls reaching the Flutter engine's Dart side, and
 * uniMessages collects objects dispatched to the uni-app listener. arm() asks the bridge over its
 * method channel to arm, as Dart would, and one armed response is let through to Dart. setUp() and
 * tearDown() attach and detach the shared bridge and listener, so no test sees another's state.
 */
package com.bradarex.tingnaoai.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.bradarex.tingnaoai.flutter.FlutterWxPayBridge;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** WeChat's pay response goes to the Dart side when the Dart side armed the payment, else to the uni-app chain. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

    private Application app;
    private FlutterEngine engine;
    private final List<MethodCall> dartCalls = new ArrayList<>();
    private final List<Object> uniMessages = new ArrayList<>();
    /**
     * Kept in a field so tearDown() can unregister the same listener instance.
     */
    private final FeatureMessageDispatcher.MessageListener uniSide = uniMessages::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(app);
        // Every call the app sends to Dart lands here, and nothing is answered back.
        engine.getDartExecutor().setDartSide((channel, call, result) -> dartCalls.add(call));
        FlutterWxPayBridge.getInstance().attachToEngine(engine, app);
        FeatureMessageDispatcher.registerListener(uniSide);
        // consumeArmed() is static; calling it here consumes any arming an earlier test left
        // behind.
        FlutterWxPayBridge.consumeArmed();
    }

    @After
    public void tearDown() {
        FlutterWxPayBridge.getInstance().detachFromEngine(engine);
        FeatureMessageDispatcher.unregisterListener(uniSide);
    }

    private void arm() {
        List<Object> replies = new ArrayList<>();
        // Each Result path adds a distinct value, so the assertion below shows whether the bridge
        // answered true, an error code or notImplemented.
        engine.getDartExecutor().callApp(FlutterWxPayBridge.METHOD_CHANNEL, "armWxPay", null, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                replies.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
                replies.add(code);
            }

            @Override
            public void notImplemented() {
                replies.add("notImplemented");
            }
        });
        assertEquals(List.of(true), replies);
    }

    private WXPayEntryActivity weChatAnswers(int errCode, String errStr) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        resp.errStr = errStr;
        // A fixed prepayId lets a test check that the whole response came through, not just its
        // code.
        resp.prepayId = "wx-prepay-1";
        WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class,
                WeChatPeer.response(app, WXPayEntryActivity.class, resp)).create().get();
        // Idling the main looper runs any work the activity posted during create().
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void armedPayResultReachesDartOnceThenGoesToUniApp() {
        arm();
        WXPayEntryActivity activity = weChatAnswers(BaseResp.ErrCode.ERR_OK, null);

        assertEquals(1, dartCalls.size());
        assertEquals("onWxPayResult", dartCalls.get(0).method);
        // A null errStr reaches Dart as an empty string.
        assertEquals(Map.of("errCode", 0, "errStr", ""), dartCalls.get(0).arguments);
        // uni-app gets the armed result too, so the Dart route adds to the uni-app chain rather
        // than replacing it.
        assertEquals(1, uniMessages.size());
        assertTrue(activity.isFinishing());

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, "cancel");

        // The first response used up the arming, so the second reaches uni-app only.
        assertEquals(1, dartCalls.size());
        assertEquals(2, uniMessages.size());
        PayResp second = (PayResp) uniMessages.get(1);
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, second.errCode);
        assertEquals("wx-prepay-1", second.prepayId);
    }

    @Test
    public void notArmedPayResultGoesToUniAppOnly() {
        weChatAnswers(BaseResp.ErrCode.ERR_COMM, "failed");

        assertTrue(dartCalls.isEmpty());
        assertEquals(1, uniMessages.size());
        assertEquals(BaseResp.ErrCode.ERR_COMM, ((PayResp) uniMessages.get(0)).errCode);
    }

    @Test
    public void armingLapsesAfterFiveMinutes() {
        arm();
        // Advancing by exactly five minutes is enough for the arming to lapse.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));

        weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, "cancel");

        assertTrue(dartCalls.isEmpty());
        assertEquals(1, uniMessages.size());
    }
}
