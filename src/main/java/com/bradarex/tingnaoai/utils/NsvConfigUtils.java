/*
 * Builds the one-key login page config with the agreement box unchecked and adds a hidden
 * confirmation panel to it. setPrivacyAlertVisible later shows that panel through a static weak
 * reference, so it works only after getUIConfig has run and while the panel is still alive.
 */
package com.bradarex.tingnaoai.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.bradarex.tingnaoai.R;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig;

import java.lang.ref.WeakReference;

/**
 * 一键登录授权页配置：协议默认不勾选；未勾选就点登录时弹出自定义的协议确认面板
 * （同意 → 勾选并继续登录，取消 → 收起）。
 */
public final class NsvConfigUtils {

    /**
     * Held weakly so the static field does not keep the inflated panel, or the context it came
     * from, alive after the login page goes away. Each getUIConfig call replaces it.
     */
    private static WeakReference<View> sPrivacyAlert;

    private NsvConfigUtils() {
    }

    public static ShanYanUIConfig getUIConfig(Context context) {
        View alert = LayoutInflater.from(context).inflate(R.layout.view_fast_login_privacy_alert, null);
        alert.setVisibility(View.GONE);
        alert.findViewById(R.id.privacySheetCancel).setOnClickListener(v -> alert.setVisibility(View.GONE));
        alert.findViewById(R.id.privacySheetConfirm).setOnClickListener(v -> {
            alert.setVisibility(View.GONE);
            // Confirm ticks the box first and then repeats the login click, so login continues
            // without a second press.
            OneKeyLoginManager.getInstance().setCheckBoxValue(true);
            OneKeyLoginManager.getInstance().performLoginClick();
        });
        sPrivacyAlert = new WeakReference<>(alert);
        return new ShanYanUIConfig.Builder()
                .setNavText(context.getString(R.string.tn_first_name))
                .setLogBtnText("本机号码一键登录")
                .setPrivacyText("同意《用户协议》和《隐私政策》")
                .setPrivacyState(false)
                .addCustomView(alert)
                .build();
    }

    /** 显示协议确认面板（授权页上协议未勾选时）。 */
    public static void setPrivacyAlertVisible() {
        View alert = sPrivacyAlert != null ? sPrivacyAlert.get() : null;
        if (alert != null) {
            alert.setVisibility(View.VISIBLE);
        }
    }
}
