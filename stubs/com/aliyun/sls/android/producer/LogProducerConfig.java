// Stand-in for the Aliyun SLS log producer (not served by any registry): keeps the settings; nothing leaves the machine.
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final Map<String, String> tags = new LinkedHashMap<>();
    String topic = "";
    String source = "";

    /**
     * Endpoint, project, logstore and keys are dropped, as are the timeout and drop settings
     * below.
     */
    public LogProducerConfig(String endpoint, String project, String logstore, String accessKeyId,
                             String accessKeySecret) {
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void setConnectTimeoutSec(int seconds) {
    }

    public void setSendTimeoutSec(int seconds) {
    }

    public void setDropDelayLog(int drop) {
    }

    public void setDropUnauthorizedLog(int drop) {
    }
}
