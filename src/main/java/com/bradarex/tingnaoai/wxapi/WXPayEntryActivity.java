/*
 * Receives WeChat payment callbacks and decides in onCreate whether the result goes to Flutter or
 * to the inherited DCloud payment handling. When FlutterWxPayBridge.consumeArmed() returns true,
 * the intent is decoded with the WeChat open SDK and a pay-type response is sent to
 * FlutterWxPayBridge.pushResult. super.onCreate then runs on both paths. The other overrides only
 * wrap their superclass calls in NBS instrumentation.
 */
package com.bradarex.tingnaoai.wxapi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.blankj.utilcode.util.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterWxPayBridge;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/**
 * 微信支付回调 Activity。
 */
@NBSInstrumented
public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

    private static final String TAG = "WXPayEntryActivity ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        // Read once, before any handling, so that this value alone picks the path for this intent.
        boolean armed = FlutterWxPayBridge.consumeArmed();
        TnLogUtil.debug(TAG, "WXPayEntryActivity onCreate: armed=" + armed + ", intent=" +
                (getIntent() != null ? getIntent().getExtras() : "null"));
        if (armed) {
            try {
                // The app id comes from the meta value keyed WX_APPID, and the final false turns
                // off the SDK's signature check.
                IWXAPI api = WXAPIFactory.createWXAPI(this, AndroidResources.getMetaValue("WX_APPID"), false);
                // handleIntent calls the handler synchronously; its boolean result is only logged
                // and never changes control flow.
                boolean ret = api.handleIntent(getIntent(), new IWXAPIEventHandler() {
                    // 第三方向微信终端发出请求时，微信客户端调用第三方应用时的回调
                    @Override
                    public void onReq(BaseReq baseReq) {
                    }

                    // 第三方应用发送消息至微信，处理微信返回结果
                    @Override
                    public void onResp(BaseResp baseResp) {
                        TnLogUtil.debug(TAG, "Flutter 微信支付回调 =" + GsonUtils.toJson(baseResp));
                        // Only a pay response is forwarded; a null response or one of another type
                        // is logged as an error and nothing is pushed, so the Flutter side gets no
                        // result for it.
                        if (baseResp != null && baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                            TnLogUtil.debug(TAG, "Flutter 微信支付回调 errCode=" + baseResp.errCode);
                            // errCode and errStr are passed to Flutter unchanged, without any
                            // mapping here.
                            FlutterWxPayBridge.pushResult(baseResp.errCode, baseResp.errStr);
                        } else {
                            TnLogUtil.eDebug(TAG, "Flutter 微信支付回调 type 非支付: " +
                                    (baseResp != null ? baseResp.getType() : "null"));
                        }
                    }
                });
                TnLogUtil.debug(TAG, "WXPayEntryActivity handleIntent 返回=" + ret);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "解析 Flutter 微信支付回调失败: " + e.getMessage());
            }
        } else {
            TnLogUtil.debug(TAG, "WXPayEntryActivity 未 arm → 交 DCloud(uni) 链路处理");
        }
        // Called on both paths and after the Flutter handling, so the superclass always gets the
        // same intent and the end mark follows it.
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        NBSGestureInstrument.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSAppInstrumentation.activityStartBeginIns(this);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }
}
