// Stand-in for the Aliyun SLS log producer: instead of sending, it writes each log with the config's
// topic, source and tags to logcat (tag "LogProducerClient") and reports it sent.
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerClient {
    private static final String TAG = "LogProducerClient";
    private final LogProducerConfig config;
    private final LogProducerCallback callback;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) {
        this.config = config;
        this.callback = callback;
    }

    public LogProducerResult addLog(Log log) {
        Map<String, String> record = new LinkedHashMap<>(config.tags);
        record.put("__topic__", config.topic);
        record.put("__source__", config.source);
        record.putAll(log.getContent());
        String json = new org.json.JSONObject(record).toString();
        android.util.Log.i(TAG, json);
        if (callback != null) {
            // Runs at once on the caller's thread, before addLog returns; the SDK reports only
            // after sending in the background.
            callback.onCall(LogProducerResult.LOG_PRODUCER_OK.ordinal(), "local", "", json.length(), json.length());
        }
        return LogProducerResult.LOG_PRODUCER_OK;
    }
}
