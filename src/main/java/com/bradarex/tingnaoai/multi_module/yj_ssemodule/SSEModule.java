/*
 * Exposes opening and closing of server-sent-event streams to uni-app JavaScript. open validates
 * options, builds an SSEConnection.Config, stores the connection in activeConnections and starts
 * it. close and onActivityDestroy cancel every stored connection and empty the map. Events for a
 * stream reach the callback given to open, and the map is the only state shared between calls.
 */
package com.bradarex.tingnaoai.multi_module.yj_ssemodule;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public class SSEModule extends UniModule {
    /**
     * Keys are 'sse_' plus the open time in milliseconds. Entries stay until close or activity
     * destroy and are not removed when a stream ends on its own.
     */
    private final Map<String, SSEConnection> activeConnections = new HashMap<>();

    /**
     * uiThread false lets the bridge run this off the UI thread; the network work itself happens
     * on OkHttp's threads.
     */
    @UniJSMethod(uiThread = false)
    public void open(JSONObject options, UniJSCallback callback) {
        try {
            // A null options throws here and is reported as an onError event by the catch below.
            String url = options.getString("url");
            String method = options.getString("method");
            JSONObject headers = options.getJSONObject("headers");

            if (url == null || url.isEmpty()) {
                if (callback != null) {
                    SSEEventHandler.sendErrorEvent("URL不能为空", callback);
                }
                Map<String, Object> errorMap = new HashMap<>();
                errorMap.put("event", "sse_open_params");
                errorMap.put("success", "false");
                errorMap.put("message", "SSE参数缺少url");
                TnLogManager.getInstance().addLog(errorMap);
                return;
            }

            if (method == null || method.isEmpty()) {
                method = "GET";
            }

            SSEConnection.Config config = new SSEConnection.Config();
            config.url = url;
            // The method is put into upper case before OkHttp sees it, so 'post' becomes 'POST'.
            config.method = method.toUpperCase();
            config.headers = headers;
            config.callback = callback;

            SSEConnection connection = new SSEConnection(config);
            String connectionId = "sse_" + System.currentTimeMillis();
            // Stored before start() so that a close arriving while the stream is still connecting
            // can cancel it.
            activeConnections.put(connectionId, connection);

            connection.start();

            // start() catches its own exceptions, so this success record is written whenever the
            // URL check passes, even if start reported a failure through the callback.
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("event", "sse_open");
            logMap.put("success", "true");
            logMap.put("message", "打开SSE");
            TnLogManager.getInstance().addLog(logMap);

        } catch (Exception e) {
            if (callback != null) {
                SSEEventHandler.sendErrorEvent("开启SSE连接失败: " + e.getMessage(), callback);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void close(JSONObject options, UniJSCallback callback) {
        try {
            for (SSEConnection connection : activeConnections.values()) {
                connection.close();
            }
            activeConnections.clear();

            if (callback != null) {
                // The close event is sent to the callback passed here, while each connection's own
                // callback gets no close event for cancelled streams.
                SSEEventHandler.sendCloseEvent(callback);
            }

        } catch (Exception e) {
            if (callback != null) {
                SSEEventHandler.sendErrorEvent("关闭SSE连接失败: " + e.getMessage(), callback);
            }
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Cancels the streams without sending any events, so none of them outlive the destroyed
        // activity.
        for (SSEConnection connection : activeConnections.values()) {
            connection.close();
        }
        activeConnections.clear();
    }
}
