/*
 * Reports registration and purchase conversion events from JS to the convert-report SDK through
 * ConvertReportHelper, then adds a success entry to TnLogManager. Both methods run on the UI
 * thread and print the stack trace of any exception. Neither method invokes the callback it
 * receives, so JS gets no result on success or on failure.
 */
package com.bradarex.tingnaoai.uni_module;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 巨量转化上报模块
 */
public class TNBdConvertModule extends UniModule {
  private static final String TAG = "TNBdConvertModule ";

  /**
   * 巨量注册上报
   *
   * @param onCallBack 预留回调参数，当前不依赖 JS callback 完成上报
   */
  @UniJSMethod(uiThread = true)
  public void registration(UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "原生巨量注册方法 :");

      // The event type string is passed as it is, with true as the success flag; the log entry
      // below is added only if this call returns without throwing.
      ConvertReportHelper.onEventRegister("active", true);
      Map<String, String> dataMap = new HashMap<>();
      dataMap.put("event", "plugin_convert_register_success");
      dataMap.put("success", "true");
      dataMap.put("message", "巨量注册上报成功");
      TnLogManager.getInstance().addLog(dataMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 巨量付费上报
   *
   * @param data       付款参数
   * @param onCallBack 预留回调参数，当前不依赖 JS callback 完成上报
   */
  @UniJSMethod(uiThread = true)
  public void purchase(JSONObject data, UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "原生巨量付费方法 :" + GsonUtils.toJson(data));
      // These defaults are kept when data is null, so the SDK still receives a purchase event with
      // null-free empty strings, zero counts and false.
      double currencyAmount = 0;
      String contentType = "";
      String contentName = "";
      String contentId = "";
      String paymentChannel = "";
      String currency = "";
      int contentNumber = 0;
      boolean isSuccess = false;

      if (data != null) {

        contentType = data.getString("contentType");
        contentName = data.getString("contentName");
        contentId = data.getString("contentId");
        // Fastjson's getIntValue, getBooleanValue and getDoubleValue give 0, false and 0.0 for
        // absent keys, while getString gives null and replaces the empty-string defaults.
        contentNumber = data.getIntValue("contentNumber");
        paymentChannel = data.getString("paymentChannel");
        currency = data.getString("currency");
        isSuccess = data.getBooleanValue("isSuccess");
        currencyAmount = data.getDoubleValue("currencyAmount");
      }

      // The amount is cast to int, which drops the fraction: 12.9 is reported as 12.
      ConvertReportHelper.onEventPurchase(contentType, contentName, contentId, contentNumber, paymentChannel, currency, isSuccess,
          (int) currencyAmount);


      Map<String, String> dataMap = new HashMap<>();
      dataMap.put("event", "plugin_convert_purchase_success");
      dataMap.put("success", "true");
      dataMap.put("message", "巨量付费上报成功：" + GsonUtils.toJson(data));
      TnLogManager.getInstance().addLog(dataMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
