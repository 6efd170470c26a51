// Stand-in for the uni-app SDK: the JS side's callback handed on with an event it sent to the app.
package io.dcloud.feature.unimp;

public interface DCUniMPJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
