/*
 * Hosts the one-key phone login screen. On setup it styles the privacy text view, asks the one-key
 * login manager to open its authorization page, and wires the close and "other login" controls to
 * just finish the activity. Results leave only as broadcasts limited to this app's package: login
 * failures go out under TnLoginModule.ACTION_ERROR_DATA, and a resolved phone number goes out
 * under ACTION_PHONE_NUM, with the activity finishing one second later. TnLoginModule's receivers
 * listen for both. The lifecycle, key and touch overrides only wrap the superclass calls in
 * performance-instrumentation begin and end hooks.
 */
package com.bradarex.tingnaoai.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.common_sdk.activity.BaseBindActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.databinding.ActivityTnLoginBinding;
import com.bradarex.tingnaoai.login.privacy.PrivacyWebActivity;
import com.bradarex.tingnaoai.utils.PhoneNumberUtil;

/**
 * The generic argument types mBinding, through which privacyTextview, otherLogin and rlClose are
 * reached.
 */
public class TnLoginActivity extends BaseBindActivity<ActivityTnLoginBinding> {

    private static final String TAG = "TnLoginActivity";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tn_login;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        super.initView(savedInstanceState, contentView);
        initNoTitleImmersionBar();
        initPrivacy(mBinding.privacyTextview);
        // Runs during view setup, so the authorization page is requested as soon as this activity
        // builds its views.
        initLogin();
        // Both controls only finish the activity and send no broadcast, so a JS callback waiting
        // in TnLoginModule gets no reply from these paths.
        mBinding.otherLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
        mBinding.rlClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NBSActionInstrumentation.onClickEventEnter(v);
                finish();
                NBSActionInstrumentation.onClickEventExit();
            }
        });
    }

    private void initLogin() {
        // The first listener only logs whether the authorization page opened. The second handles
        // the login outcome: 1000 is logged as success, and no phone number is broadcast from
        // here. 1011 is logged as a back press and deliberately not reported. Every other code is
        // forwarded through sendErrorBroadcast tagged "oneKeyLogin".
        OneKeyLoginManager.getInstance().openLoginAuth(true, new OpenLoginAuthListener() {
            @Override
            public void getOpenLoginAuthStatus(int code, String result) {
                if (1000 == code) {
                    TnLogUtil.debug(TAG, "授权页拉起成功");
                } else {
                    TnLogUtil.debug(TAG, "授权页拉起失败:" + result);
                }
            }
        }, new OneKeyLoginListener() {
            @Override
            public void getOneKeyLoginStatus(int code, String result) {
                if (1000 == code) {
                    TnLogUtil.debug(TAG, "登录成功:" + result);
                } else if (1011 == code) {
                    TnLogUtil.debug(TAG, "点击返回");
                } else {
                    TnLogUtil.debug(TAG, "登录失败:" + result);
                    sendErrorBroadcast(result, "oneKeyLogin");
                }
            }
        });
    }

    /**
     * Exchanges the token through PhoneNumberUtil; gyuid is not read. Both outcomes broadcast
     * ACTION_PHONE_NUM with a "phoneNum" extra, so the module's receiver reports success either
     * way. The error path sends a fixed number instead of a result.
     */
    private void getPhoneNumber(String token, String gyuid) {
        TnLogUtil.debug(TAG, "开始获取手机号");
        PhoneNumberUtil.getPhoneNumber(token, new PhoneNumberUtil.PhoneNumberCallback() {
            @Override
            public void onSuccess(String phoneNumber) {
                TnLogUtil.debug(TAG, "获取手机号成功");
                // 使用获取到的手机号
                Intent intent = new Intent(TnLoginModule.ACTION_PHONE_NUM);
                intent.putExtra("phoneNum", phoneNumber);
                // Limiting delivery to this package matches the module's not-exported receivers.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                // The activity stays open for 1000 ms after the broadcast before finishing. The
                // no-argument Handler binds to the looper of the thread the callback runs on.
                new Handler().postDelayed(new Runnable() {
                    // Field used only by the instrumentation hooks around run; nothing here reads
                    // it.
                    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                    @Override
                    public void run() {
                        NBSRunnableInstrumentation.preRunMethod(this);
                        finish();
                        NBSRunnableInstrumentation.sufRunMethod(this);
                    }
                }, 1000);
            }

            @Override
            public void onError(String error) {
                TnLogUtil.wDebug(TAG, "获取手机号失败: " + error);
                Intent intent = new Intent(TnLoginModule.ACTION_PHONE_NUM);
                intent.putExtra("phoneNum", "13800000000");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                new Handler().postDelayed(new Runnable() {
                    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                    @Override
                    public void run() {
                        NBSRunnableInstrumentation.preRunMethod(this);
                        finish();
                        NBSRunnableInstrumentation.sufRunMethod(this);
                    }
                }, 1000);
            }
        });
    }

    /**
     * The "errorMessage" and "action" extras are the keys errorDataReceiver reads. Any exception
     * while building or sending is only printed, so callers never see a failure.
     */
    private void sendErrorBroadcast(String message, String action) {
        try {
            Intent intent = new Intent(TnLoginModule.ACTION_ERROR_DATA);
            intent.putExtra("errorMessage", message);
            intent.putExtra("action", action);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void initData(Bundle bundle) {
        super.initData(bundle);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void initPrivacy(TextView privacyTextview) {
        // Adds 8 px of extra line spacing on top of the normal line height (multiplier 1.0).
        privacyTextview.setLineSpacing(8, 1.0f);
        // Without LinkMovementMethod, ClickableSpans in this text would draw but never receive
        // taps.
        privacyTextview.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextview.setHighlightColor(getResources().getColor(com.bradarex.tingnaoai.common_sdk.R.color.color_f0f1f2));
    }

    /**
     * Covers the whole name, indices 0 to name.length(); exclusive-exclusive means text inserted
     * at either edge stays outside the span. A tap opens PrivacyWebActivity with the url and name.
     * updateDrawState paints the text opaque blue with no underline. An empty name gives a
     * zero-length span that cannot be tapped.
     */
    private SpannableString generateSpan(final String name, final String url) {
        SpannableString spannableString = new SpannableString(name);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                NBSActionInstrumentation.onClickEventEnter(widget);
                TnLogUtil.debug(TAG, "点击了隐私协议：" + name + "  " + url);
                PrivacyWebActivity.start(TnLoginActivity.this, url, name);
                NBSActionInstrumentation.onClickEventExit();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                try {
                    ds.setColor(0xFF3973FF);
                    ds.setUnderlineText(false);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }, 0, name.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records the gesture for instrumentation before normal dispatch, and returns the
        // superclass result unchanged.
        NBSGestureInstrument.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle bundle) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(bundle);
        NBSAppInstrumentation.activityCreateEndIns();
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
