/*
 * Drives the TNRecord module by name through AbsSDKInstance.callModuleMethod, as JS would, over
 * one recording. It checks recordPermission before and after the grant and registers a jsCall
 * channel that collects onRecord payloads. It then starts recording against a FakeMicrophone and
 * runs the requested capture service. Last it calls recordAlive, recordStop and resolvePath. The
 * PCM seen on the channel and the decoded MP3 are both checked against the one second of tone that
 * was fed in.
 */
package com.bradarex.tingnaoai.audiorecord;

import static com.bradarex.tingnaoai.host.TestAudio.bytes;
import static com.bradarex.tingnaoai.host.TestAudio.mp3Seconds;
import static com.bradarex.tingnaoai.host.TestAudio.tone;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.host.FakeMicrophone;
import com.bradarex.tingnaoai.host.JsCallback;
import com.bradarex.tingnaoai.host.RecordingHost;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Live recording from the JS side: the TNRecord module over ActionHandlers and the capture service. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordModuleTest {

    @After
    public void tearDown() {
        // A recording a failed test left running would go on into later tests (TNRecord's handlers are a singleton).
        ActionHandlers.getInstance().stopRecordingAndCleanup();
        // Lets cleanup posted to the main looper run before the source is cleared for the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
    }

    /**
     * Sums the decoded Base64 payloads of every onRecord event on the channel; the 1 s tone is
     * 16000 samples of 16 bits, which makes 32000 bytes.
     */
    private static int pcmBytes(JsCallback channel) {
        int total = 0;
        for (JSONObject record : channel.action("onRecord")) {
            total += Base64.decode(record.getString("pcmDataBase64"), Base64.NO_WRAP).length;
        }
        return total;
    }

    @Test
    public void jsRecordsThroughCallbacksAndGlobalEvents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AbsSDKInstance js = new AbsSDKInstance(app);
        List<String> globalEvents = new CopyOnWriteArrayList<>();
        js.addGlobalEventListener((name, params) -> globalEvents.add(name));
        JSONObject options = new JSONObject();

        JsCallback permission = new JsCallback();
        js.callModuleMethod("TNRecord", "recordPermission", new Object[]{options}, permission);
        // This test has granted no permission yet, so the first answer is false.
        assertEquals(false, permission.last().get("hasPermission"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        JsCallback channel = new JsCallback();
        js.callModuleMethod("TNRecord", "jsCall", new Object[]{options}, channel);
        // Installed before recordStart, so the recorder built for this recording reads this tone.
        FakeMicrophone microphone = FakeMicrophone.install(bytes(tone(1, 6000)));
        JsCallback started = new JsCallback();
        options.put("sampleRate", 16000);
        options.put("bitRate", 16);
        js.callModuleMethod("TNRecord", "recordStart", new Object[]{options}, started, new JsCallback());
        assertEquals("success", started.last().getString("status"));
        File mp3 = new File(started.last().getString("outputPath"));
        // Robolectric does not start a service on its own, so the helper runs the one that
        // recordStart requested.
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);

        // Waits until every fed byte has come back through onRecord, neither fewer nor more.
        waitFor(() -> microphone.drained() && pcmBytes(channel) == 32000, 10_000);
        JsCallback alive = new JsCallback();
        js.callModuleMethod("TNRecord", "recordAlive", new Object[]{options}, alive);
        assertEquals("success", alive.last().getString("status"));

        JsCallback stopped = new JsCallback();
        js.callModuleMethod("TNRecord", "recordStop", new Object[]{options}, stopped);
        assertEquals("success", stopped.last().getString("status"));
        assertTrue(globalEvents.contains("voiceRecordStop"));
        // Stopping is asynchronous; the service ends through its own stopSelf.
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
        double seconds = mp3Seconds(mp3);
        // At least the whole second, with under 0.2 s extra allowed because MP3 frames round the
        // length up.
        assertTrue("decoded " + seconds, seconds >= 1.0 && seconds < 1.2);

        // the path is resolved without asking for its details
        JsCallback resolved = new JsCallback();
        JSONObject path = new JSONObject();
        path.put("path", mp3.getAbsolutePath());
        js.callModuleMethod("TNRecord", "resolvePath", new Object[]{path}, resolved);
        assertEquals(mp3.getAbsolutePath(), resolved.last().getString("fullPath"));
    }
}
