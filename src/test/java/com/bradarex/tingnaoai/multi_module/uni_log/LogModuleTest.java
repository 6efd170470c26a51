/*
 * Drives the LogModule uni module through an AbsSDKInstance, the way the JS side would.
 * consoleModel answers through its callback: a map of the device's model and manufacturer, or an
 * error map when its argument is null. consoleE takes no callback, so its effect is checked in
 * what the log service prints under the LogProducerClient tag. The log manager has to finish
 * initializing before consoleE is called, and the first test waits for that.
 */
package com.bradarex.tingnaoai.multi_module.uni_log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.log.TnLogConfig;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.uni_module.JsCallbackRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogModuleTest {

    @Test
    public void consoleModelAnswersTheDeviceAndConsoleEHandsTheErrorToTheLogService() throws Exception {
        // The test polls isInitialized until it turns true before any module call, so consoleE
        // never runs against a manager that has not finished initializing.
        TnLogManager.getInstance().initializeWithConfig(TnLogConfig.TN_LOG_ENDPOINT, TnLogConfig.TN_LOG_PROJECT,
                TnLogConfig.TN_LOG_STORE, "id", "secret");
        JsCallbackRecorder.waitFor(TnLogManager.getInstance()::isInitialized);
        AbsSDKInstance js = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        JsCallbackRecorder callback = new JsCallbackRecorder();

        js.callModuleMethod("LogModule", "consoleModel", new Object[]{new JSONObject()}, callback);
        @SuppressWarnings("unchecked")
        Map<String, Object> device = (Map<String, Object>) callback.answers.get(0);
        assertEquals(Build.MODEL, device.get("model"));
        assertEquals(Build.MANUFACTURER, device.get("MANUFACTURER"));

        js.callModuleMethod("LogModule", "consoleE", new Object[]{JSON.parseObject("{\"page\": \"home\"}")});
        // The record shows up in the captured logs only later. The test polls until a line
        // containing unimp_error appears, then reads the first such line.
        JsCallbackRecorder.waitFor(() -> ShadowLog.getLogsForTag("LogProducerClient").stream()
                .anyMatch(log -> log.msg.contains("unimp_error")));
        String sent = ShadowLog.getLogsForTag("LogProducerClient").stream()
                .filter(log -> log.msg.contains("unimp_error")).findFirst().get().msg;
        // That log line is itself a JSON object. Its success field is the string true, and its
        // message embeds the page value passed in, here home.
        org.json.JSONObject record = new org.json.JSONObject(sent);
        assertEquals("true", record.getString("success"));
        assertTrue(record.getString("message").contains("home"));
    }

    @Test
    public void consoleModelWithoutArgumentsAnswersAnError() {
        AbsSDKInstance js = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        JsCallbackRecorder callback = new JsCallbackRecorder();

        // A single null argument, not an empty array, so the module method is reached with nothing
        // it can read.
        js.callModuleMethod("LogModule", "consoleModel", new Object[]{null}, callback);

        // Exactly one answer comes back, and it is a map carrying an error key.
        assertEquals(1, callback.answers.size());
        assertTrue(((Map<?, ?>) callback.answers.get(0)).containsKey("error"));
    }
}
