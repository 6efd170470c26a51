/*
 * Tests `TNBdConvertModule`, which passes mini-program registration and purchase calls on to a
 * conversion-reporting helper. The reports are checked through what the helper logs under the
 * "ConvertReportHelper" tag, read back with Robolectric's `ShadowLog`, one log line per report in
 * call order. One test covers a full purchase together with a registration, and the other a
 * purchase called with no data at all.
 */
package com.bradarex.tingnaoai.uni_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TNBdConvertModuleTest {

    @Test
    public void registrationAndPurchaseAreHandedToTheConversionSdk() {
        // Bound to the application rather than an activity, because reporting needs no screen.
        AbsSDKInstance js = new AbsSDKInstance(RuntimeEnvironment.getApplication());

        // Registration takes no arguments; it is reported with method "active" and success true.
        js.callModuleMethod("TNBdConvertModule", "registration", null, new JsCallbackRecorder());
        // The purchase fields are passed as one JSON object, and each field appears under its own
        // name in the report.
        js.callModuleMethod("TNBdConvertModule", "purchase", new Object[]{JSON.parseObject("{\"contentType\": \"vip\","
                + " \"contentName\": \"month\", \"contentId\": \"m1\", \"contentNumber\": 1, \"paymentChannel\":"
                + " \"wechat\", \"currency\": \"CNY\", \"isSuccess\": true, \"currencyAmount\": 30.5}")},
                new JsCallbackRecorder());

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ConvertReportHelper");
        // Exactly one report per call, in call order: the registration, then the purchase.
        assertEquals(2, reports.size());
        assertEquals("register method=active success=true", reports.get(0).msg);
        // The amount 30.5 is reported as 30, so the fractional part is dropped before reporting.
        assertEquals("purchase contentType=vip contentName=month contentId=m1 contentNumber=1 paymentChannel=wechat"
                + " currency=CNY success=true amount=30", reports.get(1).msg);
    }

    @Test
    public void purchaseWithoutDataStillReportsWithEmptyFields() {
        AbsSDKInstance js = new AbsSDKInstance(RuntimeEnvironment.getApplication());

        // A null data object must not stop the report.
        js.callModuleMethod("TNBdConvertModule", "purchase", new Object[]{null}, new JsCallbackRecorder());

        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("ConvertReportHelper");
        assertEquals(1, reports.size());
        // With no data, success falls to false and the amount to 0, while a report is still made.
        assertTrue(reports.get(0).msg.endsWith("success=false amount=0"));
    }
}
