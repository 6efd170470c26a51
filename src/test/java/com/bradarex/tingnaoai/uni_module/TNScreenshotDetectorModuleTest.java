/*
 * Checks under Robolectric that TNScreenshotDetectorModule turns a simulated screen capture into
 * exactly one global event while listening, even after two starts, and into none once stopped;
 * events are caught by a global listener on a uni-app SDK instance.
 */
package com.bradarex.tingnaoai.uni_module;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TNScreenshotDetectorModuleTest {

    @Test
    public void screenshotWhileListeningFiresTheGlobalEventOnceAndNotAfterStop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AbsSDKInstance js = new AbsSDKInstance(activity);
        List<String> events = new CopyOnWriteArrayList<>();
        js.addGlobalEventListener((name, params) -> events.add(name));

        js.callModuleMethod("TNScreenshotDetectorModule", "startListenScreenshot", null);
        // A second start (the page shown again) must not double the event.
        js.callModuleMethod("TNScreenshotDetectorModule", "startListenScreenshot", null);
        ShadowScreenCaptureCallbackHandler.captureScreen();
        // Idling the main looper runs the callbacks the capture posted, so the event is in the
        // list before the assertion reads it.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onUserDidTakeScreenshot"), events);

        js.callModuleMethod("TNScreenshotDetectorModule", "stopListenScreenshot", null);
        ShadowScreenCaptureCallbackHandler.captureScreen();
        ShadowLooper.idleMainLooper();
        // Still one: the capture after stopListenScreenshot added nothing.
        assertEquals(1, events.size());
    }
}
