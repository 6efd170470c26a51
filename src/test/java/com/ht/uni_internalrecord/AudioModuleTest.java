/*
 * Runs AudioModule through an AbsSDKInstance to check recording of what the phone plays, with a
 * Robolectric activity, emulated system audio and a media projection. start() asks for a
 * recording, grants consent with a projection, and takes the started AudioCaptureService through
 * StartedServices. Module events arrive as global events: clickInternalAction maps are kept in
 * order in actions, and onRecordingBuffer bytes are appended to heard. Tests then call module
 * methods through call(), which also delivers pending service starts and idles the main looper.
 * They poll with waitFor, checking the PCM file, the MP3, the events and whether a service is
 * still running.
 */
package com.ht.uni_internalrecord;

import static com.bradarex.tingnaoai.host.TestAudio.RATE;
import static com.bradarex.tingnaoai.host.TestAudio.mp3Seconds;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static com.ht.uni_internalrecord.Pcm.concat;
import static com.ht.uni_internalrecord.Pcm.read;
import static com.ht.uni_internalrecord.Pcm.sound;
import static com.ht.uni_internalrecord.Pcm.voiced;
import static com.ht.uni_internalrecord.Pcm.within;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;
import com.bradarex.tingnaoai.host.JsCallback;
import com.bradarex.tingnaoai.host.StalledSocketReader;
import com.bradarex.tingnaoai.host.StartedServices;
import com.bradarex.tingnaoai.host.SystemAudio;
import com.bradarex.tingnaoai.host.SystemMediaProjection;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioModuleTest {
    private static final String MODULE = "AudioModule";

    /**
     * Records AudioCaptureService starts; deliver() hands them over and returns how many, and
     * running() returns null once none is running.
     */
    private final StartedServices<AudioCaptureService> system = new StartedServices<>(AudioCaptureService.class);
    /**
     * Copy-on-write, so action() can iterate while events are still being added from other
     * threads.
     */
    private final List<Map<String, Object>> actions = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private Activity activity;
    private AbsSDKInstance js;

    @Before
    public void setUp() {
        // As on Android 14 for an app that targets it: a receiver registered without an export flag is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        // The module needs RECORD_AUDIO, and the test grants it before any call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SystemAudio.install(16000, 1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new AbsSDKInstance(activity);
        js.addGlobalEventListener((event, params) -> {
            if ("clickInternalAction".equals(event)) {
                actions.add(params);
            } else if ("onRecordingBuffer".equals(event)) {
                heard.writeBytes(((com.alibaba.fastjson.JSONObject) params.get("data")).getBytes("buffer"));
            }
        });
    }

    @After
    public void tearDown() {
        // Destroys the module's activity state so no recording continues into the next test, and
        // clears the flag so other test classes aren't affected.
        js.onActivityDestroy();
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void recordsWhatThePhonePlaysWithPauseAndResumeUntilStopped() throws Exception {
        String mp3 = start(new SystemMediaProjection());
        String pcm = (String) data(action("onStart", 1)).get("filePath");

        // Each wait compares voiced bytes only, so silence written around the sound doesn't count.
        byte[] a = sound(4800, 1000);
        SystemAudio.play(a);
        waitFor(() -> voiced(read(pcm)).length == a.length, 10_000);

        call("pauseRecording");
        // Playing only after capture has stopped reading ensures this middle sound is played fully
        // while paused, so it must not appear in the file.
        SystemAudio.awaitNotRead();
        SystemAudio.play(sound(4800, 10000));
        SystemAudio.awaitPlayedOut();
        call("resumeRecording");
        byte[] c = sound(4800, 20000);
        SystemAudio.play(c);
        byte[] both = concat(a, c);
        waitFor(() -> voiced(read(pcm)).length == both.length, 10_000);

        call("stopRecording");
        waitFor(() -> action("onEnd", 0) != null, 10_000);
        assertEquals(pcm, data(action("onEnd", 0)).get("filePath"));
        waitFor(() -> system.running() == null, 10_000);
        // The final file holds a and c back to back, which shows that nothing from the paused
        // stretch was written.
        assertArrayEquals(both, voiced(read(pcm)));
        // JS is sent the buffers as they are read (one read may be skipped when two end in the same millisecond)
        byte[] js = voiced(heard.toByteArray());
        // JS needs at least half the bytes, in an order matching the recording, and must end with
        // the last byte of c.
        assertTrue(js.length >= both.length / 2 && within(js, both) && js[js.length - 1] == c[c.length - 1]);
        assertFalse(CommonPcmTransModule.getInstance().isInitialized());
        // Two bytes per sample, so a 19200-byte PCM file gives 9600 samples; the MP3 duration
        // times RATE has to land within the stated sample tolerance.
        long samples = new File(pcm).length() / 2;
        long decoded = Math.round(mp3Seconds(new File(mp3)) * RATE);
        assertTrue("mp3 " + decoded + " samples, pcm " + samples, Math.abs(decoded - samples) < 1600 + 3 * 1152);
    }

    @Test
    public void stoppingTheSocketServerDoesNotWaitForAClientThatStoppedReading() throws Exception {
        PcmSocketServer server = new PcmSocketServer("stalled_internal_reader");
        server.start();
        // Sends frames to a client that stops reading, and asserts that server.stop returns
        // without blocking on that client.
        StalledSocketReader.assertStopDoesNotWait("stalled_internal_reader",
                frame -> server.send(frame, frame.length, RATE), server::stop);
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        start(new SystemMediaProjection());
        String pcm = (String) data(action("onStart", 1)).get("filePath");
        SystemAudio.play(sound(3200, 1000));
        // Cancelling only after some data is written shows that the deletion removes a real file.
        waitFor(() -> new File(pcm).length() > 0, 10_000);

        call("cancelRecording");
        assertNotNull(action("onCancel", 0));
        waitFor(() -> system.running() == null && !new File(pcm).exists(), 10_000);
        assertFalse(new File(pcm).exists());
    }

    @Test
    public void deniedConsentIsAnErrorAndStartsNothing() {
        js.callModuleMethod(MODULE, "startRecording", new Object[]{JSON.parseObject("{}")}, new JsCallback());
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        js.onActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(false, action("onError", 0).get("success"));
        // A refused consent starts no capture service, so deliver() finds nothing to hand over.
        assertEquals(0, system.deliver());
    }

    @Test
    public void projectionEndedByTheSystemEndsTheRecordingAndAllowsAnother() throws Exception {
        SystemMediaProjection projection = new SystemMediaProjection();
        start(projection);
        projection.stopBySystem();
        // A system stop arrives asynchronously, so each poll delivers pending service commands
        // before checking that the service is gone and the onEnd action with index 1 exists.
        waitFor(() -> {
            system.deliver();
            return system.running() == null && action("onEnd", 1) != null;
        }, 10_000);

        start(new SystemMediaProjection());
        // A second start after a system-ended recording must not report an error.
        assertNull(action("onError", 0));
        call("stopRecording");
        waitFor(() -> system.running() == null, 10_000);
    }

    /** JS starts a recording, the user allows capture; returns the MP3 path the start callback reported. */
    private String start(SystemMediaProjection projection) {
        JsCallback replies = new JsCallback();
        // bufferInterval 0 is passed for each recording these tests start.
        js.callModuleMethod(MODULE, "startRecording", new Object[]{JSON.parseObject("{\"bufferInterval\":0}")},
                replies);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        js.onActivityResult(consent.requestCode, Activity.RESULT_OK, projection.consent());
        // Exactly one service start must follow consent; idle() then runs the main-thread work
        // that answers the callback.
        assertEquals(1, system.deliver());
        idle();
        return replies.answers.get(0).getString("outputPath");
    }

    private void call(String method) {
        // Control methods take no arguments; a pending service command is delivered and the main
        // looper drained, so their effects take place before the test checks.
        js.callModuleMethod(MODULE, method, null, new JsCallback());
        system.deliver();
        idle();
    }

    /** The index-th clickInternalAction of this type, or null. */
    private Map<String, Object> action(String type, int index) {
        int seen = 0;
        for (Map<String, Object> a : actions) {
            // seen grows only on matching types, so index 1 skips the first match: seen goes 0 to
            // 1 on it and returns on the second.
            if (type.equals(a.get("type")) && seen++ == index) {
                return a;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> action) {
        return (Map<String, Object>) action.get("data");
    }

    private static void idle() {
        // Runs every task queued on the main looper now, instead of waiting for it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
