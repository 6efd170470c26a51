/*
 * Bridges logging and device queries from the uni-app JavaScript side to native code. Debug text
 * goes to TnLogUtil, error reports become 'unimp_error' records in TnLogManager, and consoleModel
 * answers with a JSON object of android.os.Build values. Each method catches its own exceptions,
 * so a bad argument does not travel back across the bridge as an exception; consoleModel reports
 * its failure through the callback instead. The module keeps no state between calls.
 */
package com.bradarex.tingnaoai.multi_module.uni_log;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class LogModule extends UniModule {
    private static final String TAG = "LogModule ";

    /**
     * Accepts a plain string from JavaScript, while the JSONObject overload below takes object
     * arguments; the uiThread flag asks the bridge to run both on the UI thread.
     */
    @UniJSMethod(uiThread = true)
    public void consoleD(String message) {
        try {
            TnLogUtil.debug(TAG, message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void consoleD(JSONObject message) {
        try {
            // A null message throws here, and the exception is only printed, so nothing is logged
            // for that call.
            TnLogUtil.debug(TAG, message.toJSONString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    // 接受jsAPP发送过来的错误信息
    @UniJSMethod(uiThread = true)
    public void consoleE(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        try {
            // The record always carries event 'unimp_error'. Message and success are added only
            // for a non-null json, so a null report is logged with the event key alone.
            map.put("event", "unimp_error");
            if (json != null){
                map.put("message", GsonUtils.toJson(json));
                map.put("success", "true");
            }
            TnLogManager.getInstance().addLog(map);
        } catch (Exception e) {
            // On failure the same map is reused: message is overwritten with the exception text
            // and success is set to 'false' before logging again.
            map.put("message", e.getMessage());
            map.put("success", "false");
            TnLogManager.getInstance().addLog(map);
        }

    }

    // 获取设备信息
    @UniJSMethod(uiThread = true)
    public void consoleModel(JSONObject options, UniJSCallback callback) {
        try {
            // A null options argument throws here, so the callback receives the error object instead
            // of device info.
            TnLogUtil.debug(TAG, options.toJSONString());
            // 获取设备详细信息
            String model = Build.MODEL;
            // SOC_MODEL, ODM_SKU, SKU and SOC_MANUFACTURER exist only from Android 12 (API 31). On
            // older devices reading them can throw NoSuchFieldError, which the catch below also
            // handles.
            String SOC_MODEL = Build.SOC_MODEL;
            // Build.getRadioVersion() can return null when the radio version is unknown, and that
            // null is stored under its key as is.
            String RadioVersion = Build.getRadioVersion();
            String BOARD = Build.BOARD;
            String BOOTLOADER = Build.BOOTLOADER;
            String BRAND = Build.BRAND;
            String DEVICE = Build.DEVICE;
            String DISPLAY = Build.DISPLAY;
            String HARDWARE = Build.HARDWARE;
            String HOST = Build.HOST;
            String ID = Build.ID;
            String MANUFACTURER = Build.MANUFACTURER;
            String ODM_SKU = Build.ODM_SKU;
            String PRODUCT = Build.PRODUCT;
            String SKU = Build.SKU;
            String SOC_MANUFACTURER = Build.SOC_MANUFACTURER;
            String TYPE = Build.TYPE;
            String USER = Build.USER;

            JSONObject deviceInfo = new JSONObject();

            deviceInfo.put("model", model);
            deviceInfo.put("SOC_MODEL", SOC_MODEL);
            deviceInfo.put("getRadioVersion", RadioVersion);
            deviceInfo.put("BOARD", BOARD);
            deviceInfo.put("BOOTLOADER", BOOTLOADER);
            deviceInfo.put("BRAND", BRAND);
            deviceInfo.put("DEVICE", DEVICE);
            deviceInfo.put("DISPLAY", DISPLAY);
            deviceInfo.put("HARDWARE", HARDWARE);
            deviceInfo.put("HOST", HOST);
            deviceInfo.put("ID", ID);
            deviceInfo.put("MANUFACTURER", MANUFACTURER);
            deviceInfo.put("ODM_SKU", ODM_SKU);
            deviceInfo.put("PRODUCT", PRODUCT);
            deviceInfo.put("SKU", SKU);
            deviceInfo.put("SOC_MANUFACTURER", SOC_MANUFACTURER);
            deviceInfo.put("TYPE", TYPE);
            deviceInfo.put("USER", USER);

            if (callback != null) {
                // invokeAndKeepAlive leaves the JS callback registered rather than releasing it
                // after a single call.
                callback.invokeAndKeepAlive(deviceInfo);
            }

        } catch (Exception | NoSuchFieldError e) {
            e.printStackTrace();
            JSONObject errorInfo = new JSONObject();
            // getMessage() can be null, which gives an error object whose 'error' value is null.
            errorInfo.put("error", e.getMessage());
            if (callback != null) {
                callback.invokeAndKeepAlive(errorInfo);
            }
        }
    }

}
