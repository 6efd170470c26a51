// Test helper (the Dart side): an EventSink that keeps the events the app sends on an event channel.
package com.bradarex.tingnaoai.host;

import io.flutter.plugin.common.EventChannel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DartEvents implements EventChannel.EventSink {
    /**
     * CopyOnWriteArrayList lets the app add events from its own threads while a test iterates or
     * streams the list.
     */
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public void success(Object event) {
        // Every event must be a map; any other type throws ClassCastException inside the app's own
        // send call.
        events.add((Map<String, Object>) event);
    }

    /**
     * Errors and end-of-stream are dropped, so events holds only successful events.
     */
    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
    }

    @Override
    public void endOfStream() {
    }

    /** The events whose key has the given value (e.g. "action" = "onRecord"). */
    public List<Map<String, Object>> with(String key, String value) {
        // Events lacking the key never match, since value.equals(null) is false; value itself must
        // not be null.
        return events.stream().filter(e -> value.equals(e.get(key))).collect(Collectors.toList());
    }
}
