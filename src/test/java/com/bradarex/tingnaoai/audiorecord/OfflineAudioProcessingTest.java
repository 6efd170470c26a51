/*
 * Processes a recorded MP3 offline through two entry points: the live record bridge's Flutter
 * method channel and TNRecord on the JS side. setUp attaches the bridge singleton to a new
 * FlutterEngine and writes a 10 s input. dart and js each send one call and wait up to 30 s of
 * real time for its answer. The tests check the output's duration, folder and level, the cleanup
 * of old temp files, and how each side answers a missing input.
 */
package com.bradarex.tingnaoai.audiorecord;

import static com.bradarex.tingnaoai.host.TestAudio.concat;
import static com.bradarex.tingnaoai.host.TestAudio.mp3Level;
import static com.bradarex.tingnaoai.host.TestAudio.mp3Seconds;
import static com.bradarex.tingnaoai.host.TestAudio.noise;
import static com.bradarex.tingnaoai.host.TestAudio.silence;
import static com.bradarex.tingnaoai.host.TestAudio.tone;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static com.bradarex.tingnaoai.host.TestAudio.writeMp3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.flutter.FlutterLiveRecordBridge;
import com.bradarex.tingnaoai.host.CapturedResult;
import com.bradarex.tingnaoai.host.JsCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Denoise and skip-silence of a recorded MP3, through the Dart side's and the JS side's facades. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAudioProcessingTest {
    private static final String CHANNEL = FlutterLiveRecordBridge.METHOD_CHANNEL;

    private Application app;
    private FlutterEngine engine;
    private File input;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(app);
        FlutterLiveRecordBridge.getInstance().attachToEngine(engine, app);
        // 2 s tone, 2 s noise, 5 s silence, 1 s tone
        input = writeMp3(new File(app.getFilesDir(), "meeting.mp3"),
                concat(tone(2, 8000), noise(2, 3000), silence(5), tone(1, 8000)));
    }

    /**
     * Returns once the CapturedResult is answered, whether with a value or with an error.
     */
    private CapturedResult dart(String method, Map<String, Object> args) throws Exception {
        CapturedResult result = new CapturedResult();
        engine.getDartExecutor().callApp(CHANNEL, method, args, result);
        waitFor(() -> result.answered, 30_000);
        return result;
    }

    private JSONObject js(String method, JSONObject options) throws Exception {
        JsCallback callback = new JsCallback();
        // Waits for the first non-null payload and returns the last one delivered to the callback.
        new AbsSDKInstance(app).callModuleMethod("TNRecord", method, new Object[]{options}, callback);
        waitFor(() -> callback.last() != null, 30_000);
        return callback.last();
    }

    @Test
    public void denoiseReturnsAnMp3OfTheSameDurationInTheTempFolder() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", input.getAbsolutePath());
        CapturedResult result = dart("processLocalAudioWithDenoise", args);

        assertEquals(true, result.map().get("success"));
        File out = new File((String) result.map().get("filePath"));
        // The output lands in the cache's audio_denoise_temp folder, not beside the input.
        assertEquals(new File(app.getCacheDir(), "audio_denoise_temp"), out.getParentFile());
        // Denoising keeps the length: the output must decode to within 0.15 s of the 10 s input.
        assertEquals(mp3Seconds(input), mp3Seconds(out), 0.15);

        // With enableDenoise false the same call still returns an MP3 of the input's length; args
        // keeps its filePath.
        args.put("enableDenoise", false);
        File plain = new File((String) dart("processLocalAudioWithDenoise", args).map().get("filePath"));
        assertEquals(mp3Seconds(input), mp3Seconds(plain), 0.15);
    }

    @Test
    public void aDenoisedQuietRecordingKeepsItsLevel() throws Exception {
        // a -30 dBFS tone in the voice band (the low-frequency reduction leaves it be)
        File quiet = writeMp3(new File(app.getFilesDir(), "quiet.mp3"), tone(2, 1036, 1000));
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", quiet.getAbsolutePath());
        File out = new File((String) dart("processLocalAudioWithDenoise", args).map().get("filePath"));
        // The output's level must stay within 2.0 of the input's, as mp3Level measures it.
        assertEquals(mp3Level(quiet), mp3Level(out), 2.0);
    }

    @Test
    public void skipSilenceDropsTheSilentStretchAndCleansOldTempFiles() throws Exception {
        File tempDir = new File(app.getCacheDir(), "audio_skip_silence_temp");
        tempDir.mkdirs();
        File old = new File(tempDir, "old.mp3");
        File recent = new File(tempDir, "recent.mp3");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Back-dated by 2 × 24 × 3600 × 1000 = 172,800,000 ms; the 1000L makes the last
        // multiplication long.
        old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);

        JSONObject options = new JSONObject();
        options.put("filePath", input.getAbsolutePath());
        JSONObject result = js("processLocalAudioWithSkipSilence", options);

        assertEquals(true, result.get("success"));
        File out = new File(result.getString("filePath"));
        // 5 s of silence go, less the 1.5 s kept around the speech on either side
        assertEquals(mp3Seconds(input) - 3.5, mp3Seconds(out), 0.3);
        // Cleanup may finish after the answer, so the test waits for it; the file dated now must
        // survive it.
        waitFor(() -> !old.exists(), 5_000);
        assertTrue(recent.exists());
    }

    @Test
    public void aMissingInputIsAnsweredAsAFailure() throws Exception {
        JSONObject options = new JSONObject();
        options.put("filePath", new File(app.getFilesDir(), "gone.mp3").getAbsolutePath());
        // On the JS side a missing file is answered with success false, not with an error.
        assertEquals(false, js("processLocalAudioWithDenoise", options).get("success"));

        Map<String, Object> args = new HashMap<>();
        args.put("filePath", new File(app.getFilesDir(), "gone.mp3").getAbsolutePath());
        CapturedResult result = dart("processLocalAudioWithSkipSilence", args);
        // On the Dart side the same case is a channel error with code FILE_NOT_FOUND and no value.
        assertEquals("FILE_NOT_FOUND", result.errorCode);
        assertFalse(result.value != null);
    }
}
