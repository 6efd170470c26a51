/*
 * Tests the voice-input bridge over its legacy method channel: the permission check, start,
 * progress and completion events, cancel, and file deletion. A FakeMicrophone feeds PCM. The
 * finished file must be a 16 kHz, mono, 16-bit WAV whose data is exactly the fed PCM. Events are
 * looked up in DartEvents by their type field.
 */
package com.bradarex.tingnaoai.flutter;

import static com.bradarex.tingnaoai.host.TestAudio.bytes;
import static com.bradarex.tingnaoai.host.TestAudio.tone;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.bradarex.tingnaoai.host.CapturedResult;
import com.bradarex.tingnaoai.host.DartEvents;
import com.bradarex.tingnaoai.host.FakeMicrophone;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Voice input: the Dart side records a WAV through com.tingnaoai/flutter_record and listens on voice_input. */
@RunWith(RobolectricTestRunner.class)
public class FlutterRecordBridgeTest {
    private Application app;
    private FlutterEngine engine;
    private final DartEvents dartEvents = new DartEvents();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(app);
        FlutterRecordBridge.getInstance().attachToEngine(engine, app);
        engine.getDartExecutor().listen(FlutterRecordBridge.EVENT_CHANNEL, null, dartEvents);
    }

    @After
    public void tearDown() throws Exception {
        // A recording a failed test left running would go on into the next (one bridge, one AudioRecordManager).
        if (!"NOT_RECORDING".equals(call("cancelVoiceInput", null).errorCode)) {
            event("cancelled");
        }
        ShadowAudioRecord.clearSource();
    }

    private CapturedResult call(String method, Map<String, Object> args) throws Exception {
        CapturedResult result = new CapturedResult();
        engine.getDartExecutor().callApp(FlutterRecordBridge.LEGACY_METHOD_CHANNEL, method, args, result);
        // Answers may come from another thread, so the helper waits up to five seconds for one.
        waitFor(() -> result.answered, 5_000);
        return result;
    }

    private Map<String, Object> event(String type) throws Exception {
        waitFor(() -> !dartEvents.with("type", type).isEmpty(), 10_000);
        // Returns the first event of that type once one has arrived, waiting up to ten seconds.
        return dartEvents.with("type", type).get(0);
    }

    @Test
    public void startProgressStopGivesAWavOfThePcmFed() throws Exception {
        // Before RECORD_AUDIO is granted, the check reports false rather than failing.
        assertEquals(false, call("checkVoiceInputPermission", null).map().get("hasPermission"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(true, call("checkVoiceInputPermission", null).map().get("hasPermission"));

        byte[] pcm = bytes(tone(1.5, 6000));
        FakeMicrophone microphone = FakeMicrophone.install(pcm);
        assertEquals("ok", call("startVoiceInput", new HashMap<>()).map().get("status"));
        waitFor(microphone::drained, 10_000);
        // At least one progress event must report a volume above 0.1 for the fed tone.
        assertTrue((double) event("progress").get("volume") > 0.1);
        assertEquals("ok", call("stopVoiceInput", null).map().get("status"));

        Map<String, Object> completed = event("completed");
        // 1.5 s of PCM gives a duration of 1500 ms.
        assertEquals(1500L, ((Number) completed.get("duration")).longValue());
        byte[] wav = Files.readAllBytes(new File((String) completed.get("filePath")).toPath());
        // The standard 44-byte WAV header, little-endian. Offset 4 holds the RIFF size (file
        // length minus 8), 22 the channel count, 24 the sample rate, 34 the bits per sample, and
        // 40 the data size.
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(pcm.length, header.getInt(40));
        // After the header come the fed bytes, unchanged.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void cancelDeletesTheWavAndDeleteStaysInsideItsFolder() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FakeMicrophone microphone = FakeMicrophone.install(bytes(tone(0.5, 6000)));
        call("startVoiceInput", new HashMap<>());
        waitFor(microphone::drained, 10_000);
        call("cancelVoiceInput", null);
        event("cancelled");
        File folder = new File(app.getExternalFilesDir(null), "flutter_record");
        // Cancelling leaves no WAV in the flutter_record folder.
        assertEquals(0, folder.listFiles((dir, name) -> name.endsWith(".wav")).length);

        File outside = new File(app.getExternalFilesDir(null), "other.wav");
        assertTrue(outside.createNewFile());
        Map<String, Object> args = new HashMap<>();
        // The ../ leads out of flutter_record, so the bridge refuses the path and the file outside
        // survives.
        args.put("filePath", new File(folder, "../other.wav").getPath());
        assertEquals("INVALID_PATH", call("deleteVoiceInputFile", args).errorCode);
        assertTrue(outside.exists());

        File inside = new File(folder, "kept.wav");
        assertTrue(inside.createNewFile());
        args.put("filePath", inside.getPath());
        // A file inside the folder is deleted, and the reply says so.
        assertEquals(true, call("deleteVoiceInputFile", args).map().get("deleted"));
        assertFalse(inside.exists());
    }
}
