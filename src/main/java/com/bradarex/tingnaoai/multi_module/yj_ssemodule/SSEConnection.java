/*
 * Runs one server-sent-events request with OkHttp and relays its lifecycle to a uni-app callback.
 * The constructor builds the client. start() builds the request from Config and opens an
 * EventSource whose listener runs on OkHttp threads; the listener updates two flags and hands each
 * event to SSEEventHandler, which posts it to the main thread. Data payloads pass through
 * handleMessage, failures through handleError, and close() cancels the stream. The isConnected and
 * hasErrorOccurred flags are shared by the listener, close() and isConnected(). Together they let
 * at most one connection-failure report reach the callback until onOpen clears the guard.
 */
package com.bradarex.tingnaoai.multi_module.yj_ssemodule;

import com.alibaba.fastjson.JSONObject;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSOkHttp3Instrumentation;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.http.HttpMethod;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

@NBSInstrumented
public class SSEConnection {
    private final OkHttpClient client;
    private final Config config;
    private EventSource eventSource;

    /**
     * True only between onOpen and the first of onClosed, onFailure or close().
     */
    private boolean isConnected = false;
    /**
     * Guards handleError. The first onFailure sets it and reports, and later failures are only
     * logged. close() sets it too, so the failure caused by cancel() stays silent, and onOpen
     * resets it.
     */
    private boolean hasErrorOccurred = false;

    /**
     * Plain holder filled by SSEModule.
     */
    public static class Config {
        public String url;
        public String method;
        public JSONObject headers;
        public UniJSCallback callback;
    }

    public SSEConnection(Config config) {
        this.config = config;
        // A read timeout of 0 turns off OkHttp's read timeout, so a stream can stay open with long
        // gaps between events; connect and write still give up after 30 seconds.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true);
        if (!(builder instanceof OkHttpClient.Builder)) {
            this.client = builder.build();
        } else {
            OkHttpClient.Builder okBuilder = builder;
            // The client is built from this builder by the NBS instrumentation library's
            // builderInit.
            this.client = NBSOkHttp3Instrumentation.builderInit(okBuilder);
        }

    }

    public void start() {
        try {
            // permitsRequestBody is false for GET and HEAD, so those requests get no body. Other
            // methods such as POST get an empty body with no media type, because OkHttp rejects a
            // null body for methods that require one.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(config.url)
                    .method(config.method, HttpMethod.permitsRequestBody(config.method)
                            ? RequestBody.create(new byte[0], null) : null)
                    .header("Accept", "text/event-stream")
                    .header("Cache-Control", "no-cache");

            if (config.headers != null) {
                for (Map.Entry<String, Object> entry : config.headers.entrySet()) {
                    if (entry.getValue() != null) {
                        // header() replaces any earlier value, so a caller header named Accept or
                        // Cache-Control overrides the defaults above. Entries with null values are
                        // skipped, and the rest are sent via toString().
                        requestBuilder.header(entry.getKey(), entry.getValue().toString());
                    }
                }
            }

            Request request = requestBuilder.build();
            EventSourceListener listener = new EventSourceListener() {
                @Override
                public void onOpen(EventSource eventSource, Response response) {
                    isConnected = true;
                    hasErrorOccurred = false;
                    SSEEventHandler.sendOpenEvent(config.callback);
                }

                @Override
                public void onEvent(EventSource eventSource, String id, String type, String data) {
                    SSEConnection.this.handleMessage(data);
                }

                @Override
                public void onClosed(EventSource eventSource) {
                    // Any failure here is swallowed so that a logging or callback problem cannot
                    // escape into OkHttp's thread.
                    try {
                        isConnected = false;
                        TnLogUtil.debug("SSEConnection", "SSE连接已关闭");

                        Map<String, Object> logMap = new HashMap<>();
                        logMap.put("event", "sse_close");
                        logMap.put("success", "true");
                        logMap.put("message", "关闭SSE");
                        TnLogManager.getInstance().addLog(logMap);

                        SSEEventHandler.sendCloseEvent(config.callback);
                    } catch (Exception ignored) {}
                }

                @Override
                public void onFailure(EventSource eventSource, Throwable t, Response response) {
                    try {
                        isConnected = false;
                        Map<String, Object> errorMap = new HashMap<>();
                        errorMap.put("event", "sse_request_network_fail");
                        errorMap.put("success", "false");
                        // When t is null the HTTP status is used instead, for example 'HTTP 500'.
                        errorMap.put("message", "网络请求报错:" + (t != null ? t.getMessage() : "HTTP " + response.code()));
                        TnLogManager.getInstance().addLog(errorMap);

                        if (!hasErrorOccurred) {
                            hasErrorOccurred = true;
                            handleError(t, response);
                        }
                    } catch (Exception ignored) {}
                }
            };

            // newEventSource starts connecting in the background and returns at once; results
            // arrive only through the listener.
            eventSource = EventSources.createFactory(client).newEventSource(request, listener);

        } catch (Exception e) {
            // Errors raised while building the request, such as a malformed URL, land here and
            // become a single onError event.
            if (config.callback != null) {
                SSEEventHandler.sendErrorEvent("启动SSE连接失败: " + e.getMessage(), config.callback);
            }
        }
    }

    public void close() {
        if (eventSource != null) {
            isConnected = false;
            // Setting the guard before cancel() keeps the failure that cancellation triggers away
            // from handleError. A second close() does nothing, because eventSource has already
            // been cleared.
            hasErrorOccurred = true;
            eventSource.cancel();
            eventSource = null;
        }
    }

    /**
     * Empty payloads are dropped. Data starting with 'error:' or containing one of the quota or
     * rate-limit phrases becomes an onError with the prefix stripped, for example 'error: 余额不足'
     * gives '余额不足'. Everything else, including payloads with the '#=#' end marker, is forwarded
     * raw as onMessage.
     */
    private void handleMessage(String data) {
        if (data == null || data.isEmpty()) return;
        if (config.callback == null) return;

        if (SSEEventHandler.isBusinessError(data)) {
            String errorMessage = SSEEventHandler.processBusinessError(data);
            SSEEventHandler.sendErrorEvent(errorMessage, config.callback);
        } else if (SSEEventHandler.isEndMarker(data)) {
            SSEEventHandler.sendMessageEvent(data, config.callback);
        } else {
            SSEEventHandler.sendMessageEvent(data, config.callback);
        }
    }

    private void handleError(Throwable throwable, Response response) {
        if (config.callback == null) return;
        String errorMessage;

        // The HTTP response takes priority over the throwable. For example, a 401 with an empty
        // reason phrase gives 'HTTP 401: 未知HTTP错误'.
        if (response != null) {
            String responseMessage = response.message();
            if (responseMessage == null || responseMessage.isEmpty()) {
                responseMessage = "未知HTTP错误";
            }
            errorMessage = "HTTP " + response.code() + ": " + responseMessage;
        } else if (throwable != null) {
            // IO messages are matched by case-sensitive substring, and any message that matches
            // none of them falls back to the generic text.
            if (throwable instanceof IOException) {
                String ioErrorMsg = throwable.getMessage();
                if (ioErrorMsg != null) {
                    // A message containing 'Canceled' means the call was cancelled, so no error
                    // event is sent.
                    if (ioErrorMsg.contains("Canceled")) {
                        return;
                    } else if (ioErrorMsg.contains("timeout")) {
                        errorMessage = "连接超时";
                    } else if (ioErrorMsg.contains("Network is unreachable")) {
                        errorMessage = "网络不可达";
                    } else if (ioErrorMsg.contains("Connection refused")) {
                        errorMessage = "连接被拒绝";
                    } else {
                        errorMessage = "网络连接异常";
                    }
                } else {
                    errorMessage = "网络连接异常";
                }
            } else {
                String throwableMessage = throwable.getMessage();
                errorMessage = "未知错误: " + (throwableMessage == null || throwableMessage.isEmpty()
                        ? "无详细信息" : throwableMessage);
            }
        } else {
            errorMessage = "未知连接错误";
        }

        SSEEventHandler.sendErrorEvent(errorMessage, config.callback);
    }

    public boolean isConnected() {
        return isConnected;
    }
}
