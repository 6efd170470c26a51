// Stand-in for Weex: a JS callback handed to a Weex module method; invoke answers once, invokeAndKeepAlive may answer
// again.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
