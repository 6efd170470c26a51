/*
 * Tests MP3 conversion by the CommonPcmTransModule singleton in three ways: Dart calls through
 * FlutterPcmToOtherBridge while recording, JS calls through TNPcmTrans while TNRecord records, and
 * JS appending PCM itself. In the two recording cases the test appends no PCM, so the MP3's one
 * second comes from the 1 s tone the FakeMicrophone feeds. Each case ends once the converter is no
 * longer initialized and the MP3 decodes to at least its expected length.
 */
package com.bradarex.tingnaoai.common_sdk.mp3;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.audiorecord.ActionHandlers;
import com.bradarex.tingnaoai.audiorecord.AudioRecordCaptureService;
import com.bradarex.tingnaoai.flutter.FlutterLiveRecordBridge;
import com.bradarex.tingnaoai.flutter.FlutterPcmToOtherBridge;
import com.bradarex.tingnaoai.host.CapturedResult;
import com.bradarex.tingnaoai.host.DartEvents;
import com.bradarex.tingnaoai.host.FakeMicrophone;
import com.bradarex.tingnaoai.host.JsCallback;
import com.bradarex.tingnaoai.host.RecordingHost;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** PCM→MP3 (CommonPcmTransModule) as the Dart side and the JS side drive it while recording. */
@RunWith(RobolectricTestRunner.class)
public class PcmToMp3Test {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted for every test, since two of them start recording.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        // A failed test must leave no recording or conversion running: the bridge, TNRecord's handlers and the
        // converter are singletons that every later test shares.
        FlutterLiveRecordBridge.getInstance().detachFromEngine();
        ActionHandlers.getInstance().stopRecordingAndCleanup();
        CommonPcmTransModule.getInstance().stopConvert();
        // Lets work posted by these stops run before the microphone source is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
    }

    private static void assertMp3Of(File mp3, double seconds) throws Exception {
        double decoded = mp3Seconds(mp3);
        // Half-open range: for 1.0 s it accepts 1.0 up to, but not including, 1.2.
        assertTrue("decoded " + decoded, decoded >= seconds && decoded < seconds + 0.2);
    }

    @Test
    public void dartInitGivesThePathAndTheStopBroadcastFinalizesTheMp3() throws Exception {
        FlutterEngine engine = new FlutterEngine(app);
        FlutterPcmToOtherBridge.getInstance().attachToEngine(engine, app);
        // Both bridges are attached to the same engine, so one DartExecutor reaches both method
        // channels.
        FlutterLiveRecordBridge.getInstance().attachToEngine(engine, app);
        DartEvents events = new DartEvents();
        // DartEvents collects what the live record bridge emits on its event channel, including
        // the onRecord actions.
        engine.getDartExecutor().listen(FlutterLiveRecordBridge.EVENT_CHANNEL, null, events);

        Map<String, Object> args = new HashMap<>();
        args.put("outputFileName", "talk");
        CapturedResult init = new CapturedResult();
        engine.getDartExecutor().callApp(FlutterPcmToOtherBridge.METHOD_CHANNEL, "initConvert", args, init);
        // outputFileName talk becomes talk.mp3 in the app's external files folder, as the three
        // asserts check.
        File mp3 = new File(app.getExternalFilesDir(null), "talk.mp3");
        assertEquals("success", init.map().get("status"));
        assertEquals(mp3.getAbsolutePath(), init.map().get("filePath"));
        assertEquals("talk.mp3", init.map().get("fileName"));

        FakeMicrophone.install(bytes(tone(1, 6000)));
        Map<String, Object> start = new HashMap<>();
        start.put("sampleRate", 16000);
        engine.getDartExecutor().callApp(FlutterLiveRecordBridge.METHOD_CHANNEL, "recordStart", start, new CapturedResult());
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        // Five onRecord events carry the whole 1 s tone.
        waitFor(() -> events.with("action", "onRecord").size() == 5, 10_000);

        CapturedResult stop = new CapturedResult();
        // stopConvert answers right away; the MP3 is complete only once isInitialized turns false,
        // so the check waits for that.
        engine.getDartExecutor().callApp(FlutterPcmToOtherBridge.METHOD_CHANNEL, "stopConvert", null, stop);
        assertEquals("success", stop.map().get("status"));
        waitFor(() -> !CommonPcmTransModule.getInstance().isInitialized(), 5_000);
        assertMp3Of(mp3, 1.0);

        // Recording stops only after the MP3 check, so stopConvert alone must have completed the
        // file.
        engine.getDartExecutor().callApp(FlutterLiveRecordBridge.METHOD_CHANNEL, "recordStop", null, new CapturedResult());
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
    }

    @Test
    public void jsHearsThePathAnd15SecondsWithoutDataFinalizeTheMp3() throws Exception {
        AbsSDKInstance js = new AbsSDKInstance(app);
        JSONObject options = new JSONObject();
        JsCallback converted = new JsCallback();
        // initConvert gets no path here; its callback later reports the path of the recording's
        // output.
        js.callModuleMethod("TNPcmTrans", "initConvert", new Object[]{options}, converted);
        JsCallback channel = new JsCallback();
        js.callModuleMethod("TNRecord", "jsCall", new Object[]{options}, channel);

        FakeMicrophone.install(bytes(tone(1, 6000)));
        options.put("sampleRate", 16000);
        options.put("bitRate", 16);
        JsCallback started = new JsCallback();
        js.callModuleMethod("TNRecord", "recordStart", new Object[]{options}, started, new JsCallback());
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        waitFor(() -> channel.action("onRecord").size() == 5, 10_000);
        File mp3 = new File(started.last().getString("outputPath"));
        // The path the converter reports equals the outputPath that recordStart returned.
        assertEquals(mp3.getAbsolutePath(), converted.last().getString("filePath"));

        // After 14 s of main-looper time with no new PCM the converter is still open; one more
        // second reaches 15 s and closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(CommonPcmTransModule.getInstance().isInitialized());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!CommonPcmTransModule.getInstance().isInitialized());
        assertMp3Of(mp3, 1.0);

        // Recording stops last, after the idle timeout alone has closed the MP3.
        js.callModuleMethod("TNRecord", "recordStop", new Object[]{options}, new JsCallback());
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
    }

    @Test
    public void jsPcmAppendedBetweenInitAndStopBecomesTheMp3() throws Exception {
        AbsSDKInstance js = new AbsSDKInstance(app);
        File mp3 = new File(app.getExternalFilesDir(null), "js.mp3");
        JSONObject options = new JSONObject();
        options.put("mp3FilePath", mp3.getAbsolutePath());
        options.put("sampleRate", 16000);
        // Mono at 16 kHz, so 16000 samples make the expected 1 s.
        options.put("channels", 1);
        JsCallback converted = new JsCallback();
        js.callModuleMethod("TNPcmTrans", "initConvert", new Object[]{options}, converted);

        short[] tone = tone(1, 6000);
        // Two halves of 8000 samples, [0, 8000) and [8000, 16000), so a 1 s MP3 shows that the
        // appends join without loss.
        for (short[] half : new short[][]{Arrays.copyOf(tone, 8000), Arrays.copyOfRange(tone, 8000, 16000)}) {
            // Each half goes as a JSON number array under pcmData, with no callback.
            js.callModuleMethod("TNPcmTrans", "appendPCMDataToOther",
                    new Object[]{JSON.parseObject("{\"pcmData\": " + JSON.toJSONString(half) + "}")});
        }
        JsCallback stopped = new JsCallback();
        // stopConvert takes no arguments; idling the main looper then runs the work it posted
        // before the asserts.
        js.callModuleMethod("TNPcmTrans", "stopConvert", new Object[0], stopped);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(mp3.getAbsolutePath(), converted.last().getString("filePath"));
        // initConvert and stopConvert both report the path given in mp3FilePath.
        assertEquals(mp3.getAbsolutePath(), stopped.last().getString("filePath"));
        assertMp3Of(mp3, 1.0);
    }
}
