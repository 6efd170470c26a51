// Test helper: the JS side of one callback that a module method is handed; it keeps every answer in order.
package com.bradarex.tingnaoai.uni_module;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class JsCallbackRecorder implements UniJSCallback {
    /**
     * Thread-safe list, because module methods may answer from worker threads while the test reads
     * the list.
     */
    public final List<Object> answers = new CopyOnWriteArrayList<>();

    @Override
    public void invoke(Object data) {
        answers.add(data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        // Keep-alive answers are recorded the same way as one-shot answers, so a test sees every
        // message in the order it came.
        answers.add(data);
    }

    /** Runs the main looper until count answers came (10 s at most). */
    public void awaitAnswers(int count) throws InterruptedException {
        waitFor(() -> answers.size() >= count);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all,
        // stopping as soon as the condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle, so work posted during the final sleep still counts before the check.
        ShadowLooper.idleMainLooper();
        // Fails the test when the condition still does not hold after the last idle.
        assertTrue(condition.getAsBoolean());
    }
}
