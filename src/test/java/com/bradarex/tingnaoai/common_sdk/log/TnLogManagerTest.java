/*
 * Checks that the process-wide TnLogManager adds common fields to a log map and hands the result
 * to the log producer. The test initializes it from TnLogConfig, waits for initialization and adds
 * one record_start log. It then finds that record under the LogProducerClient tag in the
 * Robolectric log, parses it as JSON and checks each field as text.
 */
package com.bradarex.tingnaoai.common_sdk.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TnLogManagerTest {

    @Test
    public void logIsHandedToTheProducerWithItsCommonFields() throws Exception {
        TnLogManager manager = TnLogManager.getInstance();
        manager.initializeWithConfig(TnLogConfig.TN_LOG_ENDPOINT, TnLogConfig.TN_LOG_PROJECT,
                TnLogConfig.TN_LOG_STORE, "id", "secret");
        waitFor(manager::isInitialized);

        Map<String, Object> log = new HashMap<>();
        log.put("event", "record_start");
        log.put("duration", 12);
        manager.addLog(log);
        // The manager is one per process: logs of modules that earlier tests called may still arrive.
        waitFor(() -> ShadowLog.getLogsForTag("LogProducerClient").stream()
                .anyMatch(item -> item.msg.contains("record_start")));

        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("LogProducerClient");
        JSONObject record = new JSONObject(sent.stream()
                .filter(item -> item.msg.contains("record_start")).findFirst().get().msg);
        assertEquals("record_start", record.getString("event"));
        // Fields are read back as text, so the int 12 must come out as "12".
        assertEquals("12", record.getString("duration"));
        // success was not in the added map, so it is supplied on the way to the producer.
        assertEquals("true", record.getString("success"));
        assertEquals(TnLogConfig.TN_LOG_PLATFORM, record.getString("platform"));
        assertEquals(TnLogConfig.TN_LOG_SOURCE, record.getString("__source__"));
        assertTrue(record.has("user_uid"));
        // user_uid only has to exist, while user_udid must also be non-empty.
        assertTrue(record.getString("user_udid").length() > 0);
    }

    /**
     * Polls up to 200 times at 20 ms, about 4 s, idling the main looper each round so posted work
     * runs, then fails if the condition still does not hold.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
