/*
 * Checks the now-playing bridge end to end in Robolectric. Dart calls update or clear on the
 * bridge's method channel, and the bridge starts or stops MediaPlaybackService. The test then
 * starts that service itself from the recorded intent and reads the published session through its
 * notification's session token. Session callbacks fired by the test must come back to the Dart
 * side as remote* method calls, captured by the stub set in setUp.
 */
package com.bradarex.tingnaoai.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import com.bradarex.tingnaoai.media.MediaPlaybackService;
import com.bradarex.tingnaoai.media.ShadowSystemMediaSession;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Dart side's now_playing state shows in the media session; the session's commands come back to Dart. */
@RunWith(RobolectricTestRunner.class)
public class FlutterNowPlayingBridgeTest {

    private Application app;
    private ServiceController<MediaPlaybackService> serviceController;
    private FlutterEngine engine;
    /**
     * Every call the app makes to the Dart side, in order, for the remote-command checks.
     */
    private final List<MethodCall> dartCalls = new ArrayList<>();
    /**
     * One entry per answered Dart call: "success", an error code or "notImplemented".
     */
    private final List<Object> replies = new ArrayList<>();
    private final MethodChannel.Result reply = new MethodChannel.Result() {
        @Override
        public void success(Object result) {
            replies.add("success");
        }

        @Override
        public void error(String code, String message, Object details) {
            replies.add(code);
        }

        @Override
        public void notImplemented() {
            replies.add("notImplemented");
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        engine = new FlutterEngine(app);
        // Stands in for the Dart side: app-to-Dart calls are only recorded and never answered.
        engine.getDartExecutor().setDartSide((channel, call, result) -> dartCalls.add(call));
        FlutterNowPlayingBridge.getInstance().attachToEngine(engine, app);
    }

    @After
    public void tearDown() {
        FlutterNowPlayingBridge.getInstance().detachFromEngine(engine);
    }

    private void dart(String method, Object args) {
        engine.getDartExecutor().callApp(FlutterNowPlayingBridge.METHOD_CHANNEL, method, args, reply);
    }

    /** The system starts the service that the bridge asked for. */
    private MediaPlaybackService systemStartsService() {
        // Takes the intent the bridge's startService or startForegroundService left, then creates
        // and starts the service with it. onStartCommand then reads the bridge's snapshot.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlaybackService.class.getName(), started.getComponent().getClassName());
        serviceController = Robolectric.buildService(MediaPlaybackService.class, started).create().startCommand(0, 1);
        return serviceController.get();
    }

    private static ShadowSystemMediaSession sessionOf(Notification notification) {
        // The token in the notification's extras leads to the shadow session that recorded
        // metadata, state and callback.
        return ShadowSystemMediaSession.forToken(
                notification.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void updateShowsInTheSessionAndItsCommandsReachDart() throws Exception {
        File cover = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Map<String, Object> state = new HashMap<>();
        state.put("title", "周会录音");
        state.put("positionMs", 42_000);
        state.put("durationMs", 600_000L);
        state.put("rate", 1.5);
        state.put("isPlaying", true);
        state.put("cover", cover.getAbsolutePath());
        // 42_000 goes in as an int and 600_000 as a long; the session must still hold both as long
        // values.
        dart("update", state);
        assertEquals(List.of("success"), replies);

        MediaPlaybackService service = systemStartsService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("周会录音", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three buttons: back, pause while playing, forward.
        assertEquals(3, notification.actions.length);
        ShadowSystemMediaSession session = sessionOf(notification);
        assertTrue(session.isActive());
        assertEquals("周会录音", session.getMetadata().getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals(600_000L, session.getMetadata().getLong(MediaMetadata.METADATA_KEY_DURATION));
        PlaybackState playback = session.getPlaybackState();
        assertEquals(PlaybackState.STATE_PLAYING, playback.getState());
        assertEquals(42_000L, playback.getPosition());
        assertEquals(1.5f, playback.getPlaybackSpeed(), 0f);

        // The cover loads off the main thread and is published later, so poll up to 5 s, running
        // the main looper between tries.
        long deadline = System.currentTimeMillis() + 5_000;
        while (session.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            idleMain();
        }
        assertNotNull(session.getMetadata().getBitmap(MediaMetadata.METADATA_KEY_ART));
        assertNotNull(shadowOf(service).getLastForegroundNotification().getLargeIcon());

        MediaSession.Callback system = session.getCallback();
        system.onPause();
        system.onPlay();
        // Pause and play each become one call; the seek passes its position, and fast forward and
        // rewind each pass 15 seconds.
        system.onSeekTo(90_000);
        system.onFastForward();
        system.onRewind();
        idleMain();
        List<String> methods = new ArrayList<>();
        for (MethodCall call : dartCalls) {
            methods.add(call.method);
        }
        assertEquals(List.of("remotePause", "remotePlay", "remoteSeekTo", "remoteSkipForward", "remoteSkipBackward"),
                methods);
        assertEquals(Map.of("positionMs", 90_000L), dartCalls.get(2).arguments);
        assertEquals(Map.of("seconds", 15), dartCalls.get(3).arguments);
    }

    @Test
    public void waitingShowsBufferingAndClearStopsTheSession() {
        Map<String, Object> state = new HashMap<>();
        state.put("title", "采访");
        state.put("isPlaying", true);
        // Waiting outranks playing, so the state is BUFFERING even with isPlaying true.
        state.put("isWaiting", true);
        dart("update", state);
        MediaPlaybackService service = systemStartsService();
        ShadowSystemMediaSession session = sessionOf(shadowOf(service).getLastForegroundNotification());
        assertEquals(PlaybackState.STATE_BUFFERING, session.getPlaybackState().getState());

        // clear clears the bridge's snapshot and asks the system to stop the service; destroy
        // plays the system's part.
        dart("clear", null);

        assertEquals(List.of("success", "success"), replies);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(new ComponentName(app, MediaPlaybackService.class), stopped.getComponent());
        serviceController.destroy();
        assertTrue(session.isReleased());
        // Destroying the service released the session and removed its foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void tappingTheNotificationOpensTheAppForTheDetail() throws Exception {
        dart("update", Map.of("title", "笔记"));
        MediaPlaybackService service = systemStartsService();

        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        // The system starts no activity from a service that a notification tap started: the tap opens the app itself.
        assertTrue(shadowOf(tap).isActivity());
        tap.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue(opened.getBooleanExtra(MediaPlaybackService.EXTRA_OPEN_DETAIL, false));
    }
}
