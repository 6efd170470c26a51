/*
 * Drives the live-record bridge from the Dart side in Robolectric. Method calls go over its method
 * channel and its events come back through an EventChannel listener. Each recording test installs
 * a FakeMicrophone with PCM and calls recordStart. It then lets RecordingHost start the capture
 * service the bridge requested and waits on background threads for onRecord events. It counts the
 * PCM bytes in those events. Finally it stops the recording and waits for the service to stop
 * itself. The bridge is a singleton, so setUp attaches it to a fresh engine and tearDown detaches
 * it.
 */
package com.bradarex.tingnaoai.flutter;

import static com.bradarex.tingnaoai.host.TestAudio.bytes;
import static com.bradarex.tingnaoai.host.TestAudio.mp3Seconds;
import static com.bradarex.tingnaoai.host.TestAudio.tone;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.bradarex.tingnaoai.audiorecord.AudioRecordCaptureService;
import com.bradarex.tingnaoai.audiorecord.PcmSocketServer;
import com.bradarex.tingnaoai.host.CapturedResult;
import com.bradarex.tingnaoai.host.DartEvents;
import com.bradarex.tingnaoai.host.FakeMicrophone;
import com.bradarex.tingnaoai.host.RecordingHost;
import com.bradarex.tingnaoai.host.ShadowLocalServerSocket;
import com.bradarex.tingnaoai.host.StalledSocketReader;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Live recording from the Dart side: com.tingnaoai/flutter_live_record over the foreground capture service. */
@RunWith(RobolectricTestRunner.class)
public class FlutterLiveRecordBridgeTest {
    private Application app;
    private FlutterEngine engine;
    /**
     * Collects every event the bridge sends on its event channel, so tests filter it by action.
     */
    private final DartEvents events = new DartEvents();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        engine = new FlutterEngine(app);
        // The same bridge instance serves every test, bound here to this test's new engine.
        FlutterLiveRecordBridge.getInstance().attachToEngine(engine, app);
        engine.getDartExecutor().listen(FlutterLiveRecordBridge.EVENT_CHANNEL, null, events);
    }

    @After
    public void tearDown() {
        // A recording a failed test left running would refuse the next start (one bridge for all tests).
        FlutterLiveRecordBridge.getInstance().detachFromEngine();
        // Runs the main-looper work that the detach posted before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the audio source the FakeMicrophone installed, so the next test starts with a
        // silent microphone.
        ShadowAudioRecord.clearSource();
    }

    private CapturedResult call(String method, Map<String, Object> args) throws Exception {
        CapturedResult result = new CapturedResult();
        engine.getDartExecutor().callApp(FlutterLiveRecordBridge.METHOD_CHANNEL, method, args, result);
        // The answer can come after callApp returns, so the result is polled for up to 5 s.
        waitFor(() -> result.answered, 5_000);
        return result;
    }

    private Map<String, Object> start(int sampleRate) throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("sampleRate", sampleRate);
        return call("recordStart", args).map();
    }

    /**
     * Sums the pcm byte arrays of all onRecord events so far. At 16-bit mono, 2 bytes make one
     * sample.
     */
    private int pcmBytesReceived() {
        int total = 0;
        for (Map<String, Object> event : events.with("action", "onRecord")) {
            total += ((byte[]) event.get("pcm")).length;
        }
        return total;
    }

    @Test
    public void pcmReachesDartByBroadcastAndTheMp3IsFinalizedOnStop() throws Exception {
        // 64000 bytes expected below are 32000 samples, two seconds at 16 kHz.
        FakeMicrophone microphone = FakeMicrophone.install(bytes(tone(2, 6000)));
        assertEquals("success", start(16000).get("status"));
        // The bridge only asks for the capture service; RecordingHost starts it as the system
        // would, so its notification can be read.
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("正在录音", notification.extras.getString(Notification.EXTRA_TITLE));

        waitFor(() -> microphone.drained() && pcmBytesReceived() == 64000, 10_000);
        for (Map<String, Object> event : events.with("action", "onRecord")) {
            assertEquals(16000, event.get("sampleRate"));
        }
        // recordAlive is the heartbeat; while recording it answers success.
        assertEquals("success", call("recordAlive", null).map().get("status"));

        Map<String, Object> stopped = call("recordStop", null).map();
        File mp3 = new File((String) stopped.get("filePath"));
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
        // The decoded MP3 must hold at least the 2 s fed and stay under 2.2 s.
        double seconds = mp3Seconds(mp3);
        assertTrue("decoded " + seconds, seconds >= 2.0 && seconds < 2.2);
    }

    @Test
    public void at48kHzThePcmComesOverTheSocketAt16kHz() throws Exception {
        String socket = PcmSocketServer.buildSocketName(app);
        // Clients taken before this test are counted first, so the wait below needs a new client,
        // not one from an earlier test.
        int taken = ShadowLocalServerSocket.clientsTaken(socket);
        FakeMicrophone microphone = FakeMicrophone.install(new byte[0]);
        start(48000);
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        // The socket server drops the frames it reads before Dart's client is taken: the microphone speaks after.
        waitFor(() -> ShadowLocalServerSocket.clientsTaken(socket) > taken, 10_000);
        // 48000 silent samples are one second at 48 kHz, 96000 bytes.
        microphone.feed(bytes(new short[48000]));
        // 15 reads of 6400 bytes, each decimated to 1066 samples
        waitFor(() -> microphone.drained() && pcmBytesReceived() == 15 * 2132, 10_000);
        for (Map<String, Object> event : events.with("action", "onRecord")) {
            assertEquals(16000, event.get("sampleRate"));
        }
        // At 48 kHz no PCM goes out as a broadcast; the onRecord events all came over the socket.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> AudioRecordCaptureService.ACTION_RECORDING_DATA.equals(i.getAction())));
        call("recordStop", null);
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
    }

    @Test
    public void stoppingTheSocketServerDoesNotWaitForAClientThatStoppedReading() throws Exception {
        // A standalone server under its own name, outside the bridge, so only the stop path is
        // measured.
        PcmSocketServer server = new PcmSocketServer("stalled_reader");
        server.start();
        StalledSocketReader.assertStopDoesNotWait("stalled_reader",
                frame -> server.send(frame, frame.length, 16000), server::stop);
    }

    @Test
    public void silenceResetsTheRecorderAtTheIntervalDartAsksFor() throws Exception {
        FakeMicrophone microphone = FakeMicrophone.install(bytes(new short[16000]));
        Map<String, Object> args = new HashMap<>();
        args.put("sampleRate", 16000);
        // One second instead of the default five, so the reset comes after 2 s of main-looper
        // time.
        args.put("resetRecordInterval", 1);
        call("recordStart", args);
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        waitFor(microphone::drained, 10_000);
        // The 2 s analysis finds silence; the recorder is then reset every 2 × 1 s (not 2 × 5 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> AudioRecordCaptureService.ACTION_RESET_RECORD.equals(i.getAction())), 5_000);
        call("recordStop", null);
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
    }

    @Test
    public void withoutAHeartbeatFor10SecondsTheRecordingStops() throws Exception {
        // Half a second of tone is enough to get the recording running; the test then only moves
        // the clock.
        FakeMicrophone.install(bytes(tone(0.5, 6000)));
        start(16000);
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        // Two 6 s gaps, each answered by a heartbeat, stay under the 10 s limit, so the recording
        // survives 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("success", call("recordAlive", null).map().get("status"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("success", call("recordAlive", null).map().get("status"));

        // 10 s with no heartbeat stop the service, and a later recordAlive answers error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals("error", call("recordAlive", null).map().get("status"));
    }

    @Test
    public void pauseHoldsBackThePcmAndNotifyRetitlesTheNotification() throws Exception {
        // 12800 bytes are 0.4 s at 16 kHz, 6400 samples.
        FakeMicrophone microphone = FakeMicrophone.install(bytes(tone(0.4, 6000)));
        start(16000);
        AudioRecordCaptureService service = RecordingHost.startRequestedService(app);
        waitFor(() -> microphone.drained() && pcmBytesReceived() == 12800, 10_000);

        assertEquals("success", call("recordPause", null).map().get("status"));
        // A second pause while paused is refused with the ALREADY_PAUSED error code.
        assertEquals("ALREADY_PAUSED", call("recordPause", null).errorCode);
        // Sound fed while paused is read but never sent, so the count stays at 12800.
        microphone.feed(bytes(tone(0.4, 6000)));
        waitFor(microphone::drained, 5_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(12800, pcmBytesReceived());

        assertEquals("success", call("recordResume", null).map().get("status"));
        microphone.feed(bytes(tone(0.4, 6000)));
        // After resume the next 0.4 s arrives, 12800 + 12800 = 25600 bytes.
        waitFor(() -> microphone.drained() && pcmBytesReceived() == 25600, 10_000);

        Map<String, Object> notify = new HashMap<>();
        notify.put("title", "会议记录中");
        call("androidNotifyService", notify);
        shadowOf(Looper.getMainLooper()).idle();
        // The capture service's notification is looked up under id 1 in the notification manager.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("会议记录中", shown.extras.getString(Notification.EXTRA_TITLE));

        call("recordStop", null);
        waitFor(() -> shadowOf(service).isStoppedBySelf(), 5_000);
    }

    @Test
    public void filesAreWrittenResolvedAndDeletedUnderTheAppFolders() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("path", "store://notes/a.bin");
        args.put("dataBase64", Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP));
        // Written under getExternalFilesDir: the first write creates notes/a.bin holding 1, 2, 3.
        call("writeFile", args);
        args.put("dataBase64", Base64.encodeToString(new byte[]{4}, Base64.NO_WRAP));
        // Append adds 4 at the end, giving 1, 2, 3, 4.
        args.put("append", true);
        call("writeFile", args);
        // With seekOffset 1 the byte 9 overwrites index 1 instead of appending, giving 1, 9, 3, 4.
        args.put("seekOffset", 1);
        args.put("dataBase64", Base64.encodeToString(new byte[]{9}, Base64.NO_WRAP));
        call("writeFile", args);
        File written = new File(app.getExternalFilesDir(null), "notes/a.bin");
        assertArrayEquals(new byte[]{1, 9, 3, 4}, Files.readAllBytes(written.toPath()));

        Map<String, Object> resolve = new HashMap<>();
        resolve.put("path", "store://notes/a.bin");
        resolve.put("pathInfo", true);
        Map<String, Object> resolved = call("resolvePath", resolve).map();
        assertEquals(written.getAbsolutePath(), resolved.get("fullPath"));
        assertEquals(4L, ((Map<?, ?>) resolved.get("pathInfo")).get("size"));

        Map<String, Object> delete = new HashMap<>();
        delete.put("path", "store://notes");
        // Deleting a directory without isDir is refused with IS_DIRECTORY; with it set, the folder
        // and its file go.
        assertEquals("IS_DIRECTORY", call("deleteFile", delete).errorCode);
        delete.put("isDir", 1);
        assertEquals("success", call("deleteFile", delete).map().get("status"));
        assertTrue(!written.getParentFile().exists());
    }
}
