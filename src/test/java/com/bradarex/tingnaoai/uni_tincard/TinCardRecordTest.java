/*
 * Drives a live recording end to end on each host kind. setUp() enables the Bluetooth adapter,
 * connects a SimulatedRecorder and starts the host listening. start() then issues startRecord and
 * waits for the MP3 path in the reply. stream() feeds Opus packets through the recorder, and the
 * host's decoded PCM frames collect in host.pcm, which pcmBytes() sums. Every wait goes through
 * recorder.runUntil, which keeps the device running until a condition holds or the time is up.
 * tearDown() stops any recording and closes the recorder.
 */
package com.bradarex.tingnaoai.uni_tincard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.Intent;

import com.bradarex.tingnaoai.host.TestAudio;
import com.pelbedex.ble.SimulatedRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Live recording from the recorder on both hosts, against the simulated device: the device streams Opus, the host
 * gets PCM and an MP3 is written; pause, resume, stop, the heartbeat's timeout and the keep-alive service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TinCardRecordTest {

    /**
     * Same host kinds as TinCardDeviceTest, so each test runs once per host.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> hosts() {
        return TinCardDeviceTest.hosts();
    }

    /** One second of the device's stream: 50 stereo Opus packets of 80 bytes (20 ms each). */
    private static final byte[] SECOND = SimulatedRecorder.opus(50, 2, 440);
    /** PCM bytes the host gets for a second: the two channels made one, in whole 1024-byte blocks of the pair. */
    private static final int MONO_PER_SECOND = 50 * 320 * 2 * 2 / 1024 * 512;

    /**
     * setUp() maps "uni" to the uni-app host and any other value to the Flutter host.
     */
    private final String kind;
    private TinCardHost host;
    /**
     * A new recorder for every test: connected in setUp() and closed in tearDown().
     */
    private SimulatedRecorder recorder;

    public TinCardRecordTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() {
        host = "uni".equals(kind) ? TinCardHost.uni() : TinCardHost.flutter();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        recorder = new SimulatedRecorder(TinCardDeviceTest.MAC, TinCardDeviceTest.ID_MARK, 20);
        TinCardDeviceTest.connect(host, recorder);
        host.listen();
    }

    @After
    public void tearDown() {
        // A recording left running would time out later, in another test.
        host.call("stopRecord", Map.of());
        // With a condition that never holds, runUntil runs the device for the full 200 ms, giving
        // it time to handle the stop before close().
        recorder.runUntil(() -> false, 200);
        recorder.close();
    }

    /** Starts recording and waits for the device's confirmation; returns the MP3's path. */
    private String start() {
        TinCardHost.Reply started = host.call("startRecord", Map.of());
        // runUntil reports whether the condition held within 5000 ms. The path is read again
        // afterwards because the reply keeps collecting answers.
        assertTrue(recorder.runUntil(() -> mp3Path(started) != null, 5000));
        return mp3Path(started);
    }

    /**
     * Answers come in two shapes: filePath nested in a data map, or filePath at the top level. The
     * first answer carrying one wins, and null means no answer has given a path yet.
     */
    private static String mp3Path(TinCardHost.Reply reply) {
        for (Map<String, Object> answer : reply.answers) {
            Object data = answer.get("data");
            Object path = data instanceof Map ? ((Map<?, ?>) data).get("filePath") : answer.get("filePath");
            if (path != null) {
                return (String) path;
            }
        }
        return null;
    }

    /** Streams the audio in chunks of ten packets and waits until the host has taken it all in. */
    private void stream(byte[] audio) {
        // 800 bytes is ten 80-byte packets. copyOfRange pads with zeros when the audio length is
        // not a multiple of 800; SECOND's 4000 bytes split into exactly five chunks.
        for (int start = 0; start < audio.length; start += 800) {
            recorder.sendStream(Arrays.copyOfRange(audio, start, start + 800), 80);
        }
        // There is no condition that says every chunk was taken, so the device simply runs a fixed
        // 300 ms.
        recorder.runUntil(() -> false, 300);
    }

    private int pcmBytes() {
        // Sums the lengths of every PCM frame the host has received since setUp().
        return host.pcm.stream().mapToInt(frame -> frame.length).sum();
    }

    @Test
    public void theStreamArrivesAsPcmAndIsWrittenToAnMp3() throws Exception {
        String mp3 = start();
        // The device must have received the record command.
        assertTrue(recorder.commands.contains("record"));

        stream(SECOND);
        // MONO_PER_SECOND evaluates left to right: 50 × 320 × 2 × 2 = 64000 stereo bytes, / 1024 =
        // 62 whole blocks (62.5 truncated), × 512 = 31744. The half block at the end of the second
        // is therefore not counted.
        assertTrue(recorder.runUntil(() -> pcmBytes() == MONO_PER_SECOND, 5000));
        int peak = 0;
        for (byte[] frame : host.pcm) {
            for (int i = 0; i + 1 < frame.length; i += 2) {
                // Samples are 16-bit little endian. The low byte is masked to 0–255, the high byte
                // keeps its sign through the shift, and the short cast gives the signed value. A
                // peak above 2000 shows decoded sound, not silence.
                peak = Math.max(peak, Math.abs((short) ((frame[i] & 0xFF) | (frame[i + 1] << 8))));
            }
        }
        assertTrue(peak > 2000);

        // Paused, the frames are dropped; resumed, they arrive again.
        assertEquals(true, host.call("pauseRecord", Map.of()).last().get("success"));
        stream(SECOND);
        assertEquals(MONO_PER_SECOND, pcmBytes());
        assertEquals(true, host.call("resumeRecord", Map.of()).last().get("success"));
        stream(SECOND);
        // The wait is for more than 31744 × 19 / 10 = 60313 bytes, just under two seconds' worth,
        // rather than for an exact count.
        assertTrue(recorder.runUntil(() -> pcmBytes() > MONO_PER_SECOND * 19 / 10, 5000));
        // taken is the total at the stop. Both the MP3's length and the final check after the stop
        // are measured against it.
        int taken = pcmBytes();

        assertEquals(true, host.call("stopRecord", Map.of()).last().get("success"));
        // The stop is complete once the device sends an onDeviceExtra event whose data has
        // recordStatus 0. Calling equals on Integer.valueOf(0) tolerates a missing field.
        assertTrue(recorder.runUntil(() -> host.all("onDeviceExtra").stream()
                .anyMatch(e -> Integer.valueOf(0).equals(((Map<?, ?>) e.get("data")).get("recordStatus"))), 5000));
        recorder.runUntil(() -> false, 100);

        // The MP3 is closed and holds the audio the host took, give or take LAME's delay and frame padding (576-sample frames).
        double seconds = TestAudio.mp3Seconds(new File(mp3));
        // Bytes become seconds at 2 bytes per 16-bit sample and 16000 samples a second, e.g. 63488
        // bytes give 1.984 s. The upper bound adds 4 × 576 / 16000 = 0.144 s.
        double expected = taken / 2.0 / 16000;
        assertTrue(seconds + " for " + expected, seconds >= expected && seconds < expected + 4 * 576 / 16000.0);
        // After the stop no more audio is taken.
        stream(SECOND);
        assertEquals(taken, pcmBytes());
    }

    @Test
    public void withoutHeartbeatTheRecordingStopsAfterTenSeconds() throws Exception {
        String mp3 = start();
        stream(SECOND);
        assertTrue(recorder.runUntil(() -> pcmBytes() == MONO_PER_SECOND, 5000));
        // handleRecordAlive counts heartbeats, and the first call reports heartbeatCount 1.
        Map<String, Object> alive = host.call("handleRecordAlive", Map.of()).last();
        assertEquals(true, alive.get("success"));
        assertEquals(1, ((Map<?, ?>) alive.get("data")).get("heartbeatCount"));

        // The heartbeat timer runs on real time: 10 s, bounded at 30.
        long deadline = System.currentTimeMillis() + 30000;
        // Polls in 200 ms slices, each ending early once the timeout log appears.
        while (!timedOut() && System.currentTimeMillis() < deadline) {
            recorder.runUntil(this::timedOut, 200);
        }

        assertTrue(timedOut());
        assertEquals(false, host.call("handleRecordAlive", Map.of()).last().get("success"));
        // the MP3 is closed with the audio taken before the stop
        assertTrue(TestAudio.mp3Seconds(new File(mp3)) >= 1.0);
        stream(SECOND);
        // After the timeout no audio is taken, so the total stays at one second's 31744 bytes.
        assertEquals(MONO_PER_SECOND, pcmBytes());
    }

    private boolean timedOut() {
        // The timeout shows only as an onLog event tagged RecordTimeout.
        return host.all("onLog").stream().anyMatch(log -> "RecordTimeout".equals(log.get("tag")));
    }

    @Test
    public void theKeepAliveServiceStartsUpdatesItsNotificationAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        start();
        // start() must have asked for AppKeepAliveService. The recorded intent is reused to build
        // the service, so it runs with the same extras.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(AppKeepAliveService.class.getName(), started.getComponent().getClassName());
        // startCommand passes flags 0 and start id 1.
        ServiceController<AppKeepAliveService> service = Robolectric.buildService(AppKeepAliveService.class, started)
                .create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals("听脑AI正在运行", title(notifications));

        host.call("handleNotifyService", Map.of("title", "会议录音", "content", "已录制 5 分钟"));
        // The title is polled for up to 2000 ms rather than read once.
        recorder.runUntil(() -> "会议录音".equals(title(notifications)), 2000);
        assertEquals("会议录音", title(notifications));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        host.call("stopKeepAliveService", Map.of());
        // Polled the same way, until the service has stopped itself or 2000 ms pass.
        recorder.runUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 2000);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static String title(NotificationManager notifications) {
        // Reads the notification with id 10001 from the shadow manager. It gives null while none
        // is posted, so the polls above can run before one exists.
        Notification notification = shadowOf(notifications).getNotification(10001);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }
}
