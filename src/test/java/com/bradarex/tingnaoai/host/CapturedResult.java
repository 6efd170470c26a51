// Test helper (the Dart side): a MethodChannel.Result that keeps what the app answered.
package com.bradarex.tingnaoai.host;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * Fields are volatile so a test thread polling answered sees values written by whichever thread
 * answered.
 */
public class CapturedResult implements MethodChannel.Result {
    public volatile boolean answered;
    public volatile Object value;
    public volatile String errorCode;

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        answered = true;
    }

    /**
     * notImplemented is kept as an error with the code "notImplemented", so tests check it through
     * errorCode like any other error.
     */
    @Override
    public void notImplemented() {
        errorCode = "notImplemented";
        answered = true;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> map() {
        return (Map<String, Object>) value;
    }
}
