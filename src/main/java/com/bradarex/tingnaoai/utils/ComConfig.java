/*
 * Holds app-wide constant keys and identifiers on top of BaseConfig, plus a helper that reads the
 * device's secure ANDROID_ID setting.
 */
package com.bradarex.tingnaoai.utils;

import android.content.Context;
import android.provider.Settings;

import com.bradarex.tingnaoai.common_sdk.base.BaseConfig;

public class ComConfig extends BaseConfig {

    public static final String NSV_APPKEY = "YOUR_NSV_APPKEY";
    public static final String NSV_APPID = "YOUR_NSV_APPID";

    public static final String TINGYUN_APPKEY = "YOUR_TINGYUN_APPKEY";
    public static final String TINGYUN_SCHEME = "tingyun.000000";
    public static final String TINGYUN_HOST = "wkrt";

    /**
     * 协议标志
     */
    public static final String PROTOCL = "protocl";

    /**
     * 小程序加载成功标志
     */
    public static final String UNIMP_LOAD_SUCCESS = "unimp_load_success";

    /**
     * Queries secure settings through the given Context's ContentResolver, so context must be
     * non-null.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
