// Test helper (the JS side): a UniJSCallback that keeps every answer a module gives it.
package com.bradarex.tingnaoai.host;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class JsCallback implements UniJSCallback {
    /**
     * A thread-safe list, since modules may answer from other threads while the test reads the
     * answers.
     */
    public final List<JSONObject> answers = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        // Both invoke forms are kept alike; data that is not a JSONObject throws
        // ClassCastException.
        answers.add((JSONObject) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        answers.add((JSONObject) data);
    }

    public JSONObject last() {
        // Null when nothing has answered yet, rather than throwing.
        return answers.isEmpty() ? null : answers.get(answers.size() - 1);
    }

    /** The answers whose "action" is the given one. */
    public List<JSONObject> action(String action) {
        // Answers without an "action" never match.
        return answers.stream().filter(a -> action.equals(a.getString("action"))).collect(Collectors.toList());
    }
}
