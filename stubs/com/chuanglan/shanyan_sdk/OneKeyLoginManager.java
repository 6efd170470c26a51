// Stand-in for the Shanyan one-key login SDK (not served). It answers as the service does: init and the
// pre-fetch succeed (1022) on this device, openLoginAuth opens the auth page (ShanYanOneKeyActivity, 1000), and a tap
// on its login button with the privacy box checked gives a login token (1000, {"token"}), unchecked only reports the
// action (type 3, action 0); back gives 1011. The token carries this device's number (system property
// tn.sim.number) for the app's server to exchange.
package com.chuanglan.shanyan_sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.chuanglan.shanyan_sdk.listener.ActionListener;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;
import com.chuanglan.shanyan_sdk.view.ShanYanOneKeyActivity;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OneKeyLoginManager {
    private static final OneKeyLoginManager INSTANCE = new OneKeyLoginManager();

    private Context appContext;
    private ActionListener actionListener;
    private ShanYanUIConfig uiConfig = new ShanYanUIConfig.Builder().build();
    private OneKeyLoginListener loginListener;
    private ShanYanOneKeyActivity authActivity;

    public static OneKeyLoginManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, InitListener listener) {
        appContext = context.getApplicationContext();
        // appId is ignored and the answer comes at once on the caller's thread; the SDK checks the
        // appId over the network first.
        listener.getInitStatus(1022, "初始化成功");
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public void getPhoneInfo(GetPhoneInfoListener listener) {
        if (appContext == null) {
            listener.getPhoneInfoStatus(1023, "未初始化");
        } else {
            // Succeeds whenever init ran, with no check of the SIM or mobile data that the real
            // pre-fetch needs.
            listener.getPhoneInfoStatus(1022, "预取号成功");
        }
    }

    public void setAuthThemeConfig(ShanYanUIConfig portrait, ShanYanUIConfig landscape) {
        // The landscape config is dropped, so the page always uses the portrait one.
        uiConfig = portrait;
    }

    public ShanYanUIConfig getAuthThemeConfig() {
        return uiConfig;
    }

    public void openLoginAuth(boolean autoFinish, OpenLoginAuthListener openListener, OneKeyLoginListener loginListener) {
        if (appContext == null) {
            openListener.getOpenLoginAuthStatus(1023, "未初始化");
            return;
        }
        this.loginListener = loginListener;
        // autoFinish is ignored: nothing here closes the page after a token, while the SDK closes
        // it when autoFinish is true.
        appContext.startActivity(new Intent(appContext, ShanYanOneKeyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        openListener.getOpenLoginAuthStatus(1000, "授权页拉起成功");
    }

    public void setCheckBoxValue(boolean checked) {
        if (authActivity != null) {
            authActivity.setPrivacyChecked(checked);
        }
    }

    public void performLoginClick() {
        if (authActivity != null) {
            authActivity.clickLogin();
        }
    }

    public void finishAuthActivity() {
        if (authActivity != null) {
            authActivity.finish();
            authActivity = null;
        }
    }

    // ---- the auth page ----

    public void onAuthPageShown(ShanYanOneKeyActivity activity) {
        authActivity = activity;
    }

    public void onLoginClicked(boolean privacyChecked) {
        if (!privacyChecked) {
            if (actionListener != null) {
                actionListener.ActionListner(3, 0, "");
            }
            return;
        }
        String number = System.getProperty("tn.sim.number", "13800138000");
        String token = Base64.encodeToString((number + ":" + UUID.randomUUID()).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP | Base64.URL_SAFE);
        try {
            loginListener.getOneKeyLoginStatus(1000, new JSONObject().put("token", token).toString());
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void onBackClicked() {
        if (loginListener != null) {
            loginListener.getOneKeyLoginStatus(1011, "点击返回");
        }
        authActivity = null;
    }
}
