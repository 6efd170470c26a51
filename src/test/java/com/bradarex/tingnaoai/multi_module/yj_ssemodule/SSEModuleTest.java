/*
 * Tests SSEModule's open method against a MockWebServer on the loopback interface. Each test
 * queues one response and calls open through an AbsSDKInstance with a JSON options object. It then
 * waits on the recorder for a set number of answers and checks each answer map's event and result,
 * along with what the server received. A fresh server starts before every test and shuts down
 * after it.
 */
package com.bradarex.tingnaoai.multi_module.yj_ssemodule;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.bradarex.tingnaoai.uni_module.JsCallbackRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class SSEModuleTest {
    private final MockWebServer server = new MockWebServer();
    private AbsSDKInstance js;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. server.url later builds URLs against whatever
        // port was bound.
        server.start(InetAddress.getLoopbackAddress(), 0);
        js = new AbsSDKInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void openStreamsTheServerEventsToJsWithTheRequestedMethod() throws Exception {
        // Three events, each ended by a blank line. Traced through the assertions: answer 0 is
        // onOpen and hello arrives as a plain result. The data starting with "error: " becomes an
        // onError whose result has that prefix stripped. done#=# passes through unchanged, and
        // answer 4 is onClose, five answers in all.
        server.enqueue(new MockResponse()
                .setHeader("Content-Type", "text/event-stream")
                .setBody("data: hello\n\ndata: error: 余额不足\n\ndata: done#=#\n\n"));
        JsCallbackRecorder callback = new JsCallbackRecorder();

        // The method is given in lower case and reaches the server as POST. The token header is
        // forwarded, and the module adds Accept: text/event-stream itself.
        js.callModuleMethod("SSEModule", "open", new Object[]{JSON.parseObject("{\"url\": \""
                + server.url("/chat") + "\", \"method\": \"post\", \"headers\": {\"token\": \"t1\"}}")}, callback);
        callback.awaitAnswers(5);

        assertEquals("onOpen", event(callback, 0).get("event"));
        assertEquals("hello", event(callback, 1).get("result"));
        assertEquals("onError", event(callback, 2).get("event"));
        assertEquals("余额不足", event(callback, 2).get("result"));
        assertEquals("done#=#", event(callback, 3).get("result"));
        assertEquals("onClose", event(callback, 4).get("event"));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("t1", request.getHeader("token"));
        assertEquals("text/event-stream", request.getHeader("Accept"));
    }

    @Test
    public void anHttpErrorAnswerReachesJsAsItsCodeAndMessage() throws Exception {
        // A bare 401 with no body. MockResponse's status line for a 4xx code carries the reason
        // Client Error, which the onError result repeats after the code.
        server.enqueue(new MockResponse().setResponseCode(401));
        JsCallbackRecorder callback = new JsCallbackRecorder();

        js.callModuleMethod("SSEModule", "open", new Object[]{JSON.parseObject("{\"url\": \""
                + server.url("/chat") + "\"}")}, callback);
        callback.awaitAnswers(1);

        assertEquals("onError", event(callback, 0).get("event"));
        assertEquals("HTTP 401: Client Error", event(callback, 0).get("result"));
    }

    @Test
    public void openWithoutUrlAnswersAnErrorAndSendsNothing() throws Exception {
        JsCallbackRecorder callback = new JsCallbackRecorder();

        // An empty url is rejected before any request is made, hence the server's request count of
        // zero.
        js.callModuleMethod("SSEModule", "open", new Object[]{JSON.parseObject("{\"url\": \"\"}")}, callback);
        callback.awaitAnswers(1);

        assertEquals("onError", event(callback, 0).get("event"));
        assertEquals("URL不能为空", event(callback, 0).get("result"));
        assertEquals(0, server.getRequestCount());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> event(JsCallbackRecorder callback, int index) {
        return (Map<String, Object>) callback.answers.get(index);
    }
}
