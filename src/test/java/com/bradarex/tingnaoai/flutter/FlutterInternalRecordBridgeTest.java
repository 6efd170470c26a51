/*
 * Drives the internal-audio recording bridge through its Dart method and event channels under
 * Robolectric, with the test playing the system's part. It passes the bridge's consent relay
 * intent to InternalProjectionRequestActivity, answers its consent screen, then delivers the
 * requested AudioCaptureService start through StartedServices. Audio played with SystemAudio must
 * then appear in two places: the PCM file named by the relay intent and the onRecord events Dart
 * receives. The start reply names the MP3 path. One bridge singleton serves every test, so each
 * test must leave no recording running, and tearDown makes sure of that by cancelling.
 */
package com.bradarex.tingnaoai.flutter;

import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static com.ht.uni_internalrecord.Pcm.read;
import static com.ht.uni_internalrecord.Pcm.sound;
import static com.ht.uni_internalrecord.Pcm.voiced;
import static com.ht.uni_internalrecord.Pcm.within;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bradarex.tingnaoai.common_sdk.mp3.CommonPcmTransModule;
import com.bradarex.tingnaoai.host.DartEvents;
import com.bradarex.tingnaoai.host.StartedServices;
import com.bradarex.tingnaoai.host.SystemAudio;
import com.bradarex.tingnaoai.host.SystemMediaProjection;
import com.ht.uni_internalrecord.AudioCaptureService;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FlutterInternalRecordBridgeTest {
    /**
     * Stands in for the system's service starts: tests deliver what the bridge requested and check
     * how many starts went through and whether a capture service is still running.
     */
    private final StartedServices<AudioCaptureService> system = new StartedServices<>(AudioCaptureService.class);
    /**
     * Collects every event the bridge sends on its event channel; heard() reads the onRecord ones
     * back.
     */
    private final DartEvents events = new DartEvents();
    private Application app;
    /**
     * Kept so the tests and tearDown can call the bridge's method channel as Dart would.
     */
    private DartExecutor dart;

    @Before
    public void setUp() {
        // As on Android 14 for an app that targets it: a receiver registered without an export flag is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SystemAudio.install(16000, 1);
        FlutterEngine engine = new FlutterEngine(app);
        FlutterInternalRecordBridge.getInstance().attachToEngine(engine, app);
        dart = engine.getDartExecutor();
        dart.listen(FlutterInternalRecordBridge.EVENT_CHANNEL, null, events);
    }

    @After
    public void tearDown() {
        // A recording a failed test left running would refuse the next start (one bridge for all tests).
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "cancelRecording", null, new Reply());
        // Delivers whatever stop request the cancel produced, then idle runs the posted
        // main-thread work so the service can wind down before the next test.
        system.deliver();
        idle();
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void dartRecordsWhatThePhonePlaysUntilStopped() throws Exception {
        Reply start = new Reply();
        // The bridge first launches the consent relay activity. Its intent carries the PCM path
        // the service writes to and the MP3 path that the reply will later name.
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "startRecording", args("bufferInterval", 0), start);
        Intent relay = shadowOf(app).getNextStartedActivity();
        String pcm = relay.getStringExtra("outputFilePath");
        consent(relay, Activity.RESULT_OK, new SystemMediaProjection().consent());
        // Exactly one service start must be pending once consent is granted.
        assertEquals(1, system.deliver());
        // Runs the main-looper work the started service posts. After this the start reply must
        // hold exactly one success map.
        idle();
        String mp3 = (String) start.value().get("outputPath");
        // The MP3 path reported to Dart is the same one handed to the relay, so Dart reads the
        // file the service encodes.
        assertEquals(relay.getStringExtra("mp3FilePath"), mp3);

        byte[] a = sound(4800, 1000);
        SystemAudio.play(a);
        // Two waits, because the file and the event stream fill independently. First the whole
        // played clip must appear voiced in the PCM file, then at least some voiced PCM must have
        // reached Dart.
        waitFor(() -> voiced(read(pcm)).length == a.length, 10_000);
        waitFor(() -> voiced(heard()).length > 0, 10_000);
        // The events only have to satisfy within against the clip; the exact byte match is
        // asserted on the file after stop.
        assertTrue(within(voiced(heard()), a));

        Reply stop = new Reply();
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "stopRecording", null, stop);
        // The stop reply is a map whose action is "stop"; the service itself is stopped only by
        // the delivery that follows.
        assertEquals("stop", stop.value().get("action"));
        system.deliver();
        // running() returning null means no capture service is left. The file must still hold the
        // full clip.
        waitFor(() -> system.running() == null && voiced(read(pcm)).length == a.length, 10_000);
        assertArrayEquals(a, voiced(read(pcm)));
        // After stop, the shared MP3 transcoder must no longer report itself initialized, and the
        // MP3 file must hold data.
        assertFalse(CommonPcmTransModule.getInstance().isInitialized());
        assertTrue(new File(mp3).length() > 0);
    }

    @Test
    public void deniedConsentFailsTheStart() {
        Reply start = new Reply();
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "startRecording", null, start);
        // Cancelling the consent screen, with no data intent, must fail the pending start with
        // PROJECTION_DENIED.
        consent(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();

        assertEquals("PROJECTION_DENIED", start.error);
        // No service start was requested, so there is nothing to deliver.
        assertEquals(0, system.deliver());
    }

    @Test
    public void notifyInternalServiceUpdatesTheRecordingNotification() throws Exception {
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "startRecording", null, new Reply());
        consent(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new SystemMediaProjection().consent());
        system.deliver();
        idle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the recording notification; its title starts as the service's
        // default until Dart sends new texts.
        assertEquals("正在手机内录", text(shadowOf(nm).getNotification(1), Notification.EXTRA_TITLE));

        Reply notify = new Reply();
        Map<String, Object> texts = args("title", "会议内录");
        texts.put("content", "已录制 3 分钟");
        // Title and content go in one call. The idle that follows runs the posted main-thread work
        // before the notification is read back.
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "notifyInternalService", texts, notify);
        idle();

        assertEquals("success", notify.value().get("status"));
        Notification shown = shadowOf(nm).getNotification(1);
        assertEquals("会议内录", text(shown, Notification.EXTRA_TITLE));
        assertEquals("已录制 3 分钟", text(shown, Notification.EXTRA_TEXT));

        // Stops the recording so that tearDown's cancel finds nothing running.
        dart.callApp(FlutterInternalRecordBridge.METHOD_CHANNEL, "stopRecording", null, new Reply());
        system.deliver();
        waitFor(() -> system.running() == null, 10_000);
    }

    /** The system launches the consent relay, shows its consent screen and returns the user's answer. */
    private static void consent(Intent relay, int resultCode, Intent data) {
        // setup() drives the activity through create, start and resume. During that it launches
        // the consent screen for a result.
        Activity activity = Robolectric.buildActivity(InternalProjectionRequestActivity.class, relay).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Feeds the answer back as if the user had chosen; for RESULT_OK the data intent comes
        // from SystemMediaProjection.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    /** The PCM of the onRecord events, in the order they came. */
    private byte[] heard() {
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        // Concatenates each onRecord event's pcm bytes in arrival order; events with other actions
        // are skipped.
        events.with("action", "onRecord").forEach(e -> pcm.writeBytes((byte[]) e.get("pcm")));
        return pcm.toByteArray();
    }

    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the Dart side's future completes with. */
    private static final class Reply implements MethodChannel.Result {
        final List<Object> values = new CopyOnWriteArrayList<>();
        volatile String error;

        @Override
        public void success(Object result) {
            values.add(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            error = errorCode;
        }

        @Override
        public void notImplemented() {
            error = "notImplemented";
        }

        Map<?, ?> value() {
            // Fails the test unless the bridge answered with exactly one success, and expects that
            // answer to be a map.
            assertEquals(1, values.size());
            return (Map<?, ?>) values.get(0);
        }
    }
}
