/*
 * Runs AudioRecordCaptureService through Robolectric's service lifecycle, with every AudioRecord
 * reading from one FakeMicrophone. setUp grants the recording permission, installs a source
 * provider that adds each new AudioRecord to recorders, and starts the service with a sample rate
 * and an MP3 path; tearDown stops it by broadcast. A recorder reset shows up as a second entry in
 * recorders, and playback changes show up as broadcasts collected from the application.
 */
package com.bradarex.tingnaoai.audiorecord;

import static com.bradarex.tingnaoai.host.TestAudio.bytes;
import static com.bradarex.tingnaoai.host.TestAudio.silence;
import static com.bradarex.tingnaoai.host.TestAudio.tone;
import static com.bradarex.tingnaoai.host.TestAudio.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.Looper;

import com.bradarex.tingnaoai.host.FakeMicrophone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** The capture service's watchdogs, as the system runs the service: silence resets the recorder, playback is reported. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecordCaptureServiceTest {
    private Application app;
    private final FakeMicrophone microphone = new FakeMicrophone();
    /**
     * A concurrent set, since the source provider adds to it from whichever thread builds an
     * AudioRecord while the test polls its size.
     */
    private final Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            return microphone;
        });
        Intent intent = new Intent(app, AudioRecordCaptureService.class);
        intent.putExtra("sampleRate", 16000);
        intent.putExtra("mp3FilePath", new File(app.getCacheDir(), "watchdog.mp3").getAbsolutePath());
        // create() then startCommand(0, 1) calls onCreate and then onStartCommand with no flags
        // and start id 1, as the system would.
        Robolectric.buildService(AudioRecordCaptureService.class, intent).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        app.sendBroadcast(new Intent(AudioRecordCaptureService.ACTION_STOP_RECORD));
        // Runs the stop receiver and any work it posts before the microphone source is cleared.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void silenceForLongEnoughResetsTheRecorderAndCaptureGoesOn() throws Exception {
        microphone.feed(bytes(silence(2)));
        waitFor(microphone::drained, 5_000);
        // Only the first recorder exists before the silent window is judged.
        assertEquals(1, recorders.size());
        // the 2 s analysis finds the window silent; the reset scheduler fires 10 s later (of real time: bounded at 30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> recorders.size() == 2, 30_000);

        // The new recorder reads the same FakeMicrophone, so draining it shows that capture
        // resumed after the reset.
        microphone.feed(bytes(tone(1, 6000)));
        waitFor(microphone::drained, 5_000);
    }

    @Test
    public void otherAppsPlaybackIsReportedWhenItStartsAndStops() throws Exception {
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audioManager).setIsMusicActive(true);
        // Two seconds of main-looper time let the service observe each music state before it
        // changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(audioManager).setIsMusicActive(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        List<Boolean> reported = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> AudioRecordCaptureService.ACTION_PLAYBACK_STATE_CHANGED.equals(i.getAction()))
                .map(i -> i.getBooleanExtra("isPlaying", false))
                .collect(Collectors.toList());
        // Exactly one report per change: the two states in order, with no repeats while a state
        // holds.
        assertEquals(List.of(true, false), reported);
    }
}
