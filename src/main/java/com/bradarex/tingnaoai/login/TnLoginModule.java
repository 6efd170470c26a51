/*
 * Bridges uni-app JavaScript calls to the native login flow through in-app broadcasts. preLogin
 * and login each store the JS callback in the shared loginCallback field, register not-exported
 * receivers for the matching reply actions, then broadcast a request. Replies become JSON objects
 * passed to the callback with invokeAndKeepAlive, so one callback can receive several results. A
 * phone-number reply ends the cycle: one second later the receivers are unregistered and the
 * callback is cleared. Because loginCallback is a single field, a later preLogin or login call
 * sends all pending replies to the newest callback.
 */
package com.bradarex.tingnaoai.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class TnLoginModule extends UniModule {

    private static final String TAG = "TnLoginModule ";
    /**
     * Reply actions; TnLoginActivity sends ACTION_PHONE_NUM and ACTION_ERROR_DATA with its own
     * package set.
     */
    public static final String ACTION_PHONE_NUM = "com.ht.action.ACTION_PHONE_NUM";
    public static final String ACTION_PRE_LOGIN_DATA = "com.ht.action.ACTION_PRE_LOGIN_DATA";
    public static final String ACTION_ERROR_DATA = "com.ht.action.ACTION_ERROR_DATA";
    private UniJSCallback loginCallback;
    @UniJSMethod(uiThread = true)
    public void preLogin(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "触发原生预登陆");
            loginCallback = callback;
            // 注册广播
            IntentFilter filter = new IntentFilter(ACTION_PRE_LOGIN_DATA);
            // The receiver is registered before the request is sent, so a reply cannot arrive
            // before something listens for it.
            registerAppReceiver(preLoginDataReceiver, filter);

            // 发送预登录广播请求
            Intent intent = new Intent("com.bradarex.tingnaoai.ACTION_PRE_LOGIN");
            // Unlike the replies, this request broadcast is sent without a package restriction.
            mUniSDKInstance.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @UniJSMethod(uiThread = true)
    public void login(JSONObject options, UniJSCallback callback) {
        try {
            TnLogUtil.debug(TAG, "触发原生登陆");
            loginCallback = callback;
            // 注册广播
            IntentFilter filter = new IntentFilter(ACTION_PHONE_NUM);
            registerAppReceiver(phoneNumReceiver, filter);
            // 注册错误广播
            IntentFilter errorFilter = new IntentFilter(ACTION_ERROR_DATA);
            // The error receiver is registered alongside the phone receiver, so failures from the
            // activity reach the same callback.
            registerAppReceiver(errorDataReceiver, errorFilter);

            // 发送登录广播请求
            Intent intent = new Intent("com.bradarex.tingnaoai.ACTION_LOGIN");
            mUniSDKInstance.getContext().sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 33 and above the platform call takes the not-exported flag directly; below that
     * ContextCompat applies it. In both branches these receivers take only broadcasts from this
     * app.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = mUniSDKInstance.getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private final BroadcastReceiver phoneNumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "接收到广播 phoneNumReceiver : " + intent.getAction() + ",  " + intent.getExtras());
                String phoneNum = intent.getStringExtra("phoneNum");
                JSONObject result = new JSONObject();
                result.put("success", true);
                result.put("phoneNum", phoneNum);
                if (loginCallback != null) {
                    // Keeping the callback alive lets a preLogin result and a later login result
                    // both pass through the same JS callback.
                    loginCallback.invokeAndKeepAlive(result);
                }
                // Cleanup waits 1000 ms; the Handler binds to the main looper because onReceive
                // runs there for receivers registered without a handler. The phone and error
                // receivers are unregistered unguarded. The preLogin receiver is wrapped because
                // unregistering one that was never registered throws IllegalArgumentException.
                new Handler().postDelayed(new Runnable() {
                    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                    @Override
                    public void run() {
                        NBSRunnableInstrumentation.preRunMethod(this);
                        mUniSDKInstance.getContext().unregisterReceiver(phoneNumReceiver);
                        mUniSDKInstance.getContext().unregisterReceiver(errorDataReceiver);
                        // Once cleared, later replies are dropped, since every receiver checks
                        // loginCallback for null.
                        loginCallback = null;
                        try {
                            mUniSDKInstance.getContext().unregisterReceiver(preLoginDataReceiver);
                        } catch (IllegalArgumentException e) {
                            // only preLogin registers it
                        }
                        NBSRunnableInstrumentation.sufRunMethod(this);
                    }
                }, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    private final BroadcastReceiver preLoginDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "接收到广播 preLoginDataReceiver : " + intent.getAction() + ",  " + intent.getExtras());
                // Replies without extras are ignored. A missing "success" reads as false, and
                // missing strings are put as null.
                if (intent.getExtras() != null) {
                    boolean isSuccess = intent.getBooleanExtra("success", false);
                    String message = intent.getStringExtra("message");
                    String gyuid = intent.getStringExtra("gyuid");

                    JSONObject result = new JSONObject();
                    result.put("success", isSuccess);
                    result.put("message", message);
                    result.put("gyuid", gyuid);

                    if (loginCallback != null) {
                        loginCallback.invokeAndKeepAlive(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final BroadcastReceiver errorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "接收到广播 errorDataReceiver : " + intent.getAction() + ",  " + intent.getExtras());
                // The result always carries success false, and echoes the activity's message and
                // action, e.g. "oneKeyLogin". This receiver unregisters nothing; cleanup happens
                // only on the phone-number path.
                if (intent.getExtras() != null) {
                    String message = intent.getStringExtra("errorMessage");
                    String action = intent.getStringExtra("action");

                    JSONObject result = new JSONObject();
                    result.put("success", false);
                    result.put("message", message);
                    result.put("action", action);

                    if (loginCallback != null) {
                        loginCallback.invokeAndKeepAlive(result);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
