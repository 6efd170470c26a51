package com.ht.uni_internalrecord;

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
import com.bradarex.tingnaoai.host.ShadowLocalServerSocket;
import com.bradarex.tingnaoai.host.ShadowLocalSocket;
import com.bradarex.tingnaoai.host.ShadowPlaybackCapture;
import com.bradarex.tingnaoai.host.StartedServices;
import com.bradarex.tingnaoai.host.SystemAudio;
import com.bradarex.tingnaoai.host.SystemMediaProjection;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalServerSocket.class, ShadowLocalSocket.class, ShadowPlaybackCapture.class})
public class AudioModuleTest {
    private static final String MODULE = "AudioModule";

    private final StartedServices<AudioCaptureService> system = new StartedServices<>(AudioCaptureService.class);
    private final List<Map<String, Object>> actions = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private Activity activity;
    private AbsSDKInstance js;

    @Before
    public void setUp() {
        // As on Android 14 for an app that targets it: a receiver registered without an export flag is refused.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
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
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    @Test
    public void recordsWhatThePhonePlaysWithPauseAndResumeUntilStopped() throws Exception {
        String mp3 = start(new SystemMediaProjection());
        String pcm = (String) data(action("onStart", 1)).get("filePath");

        byte[] a = sound(4800, 1000);
        SystemAudio.play(a);
        waitFor(() -> voiced(heard.toByteArray()).length == a.length);

        call("pauseRecording");
        SystemAudio.awaitNotRead();
        SystemAudio.play(sound(4800, 5000));
        SystemAudio.awaitPlayedOut();
        call("resumeRecording");
        byte[] c = sound(4800, 9000);
        SystemAudio.play(c);
        byte[] both = concat(a, c);
        waitFor(() -> voiced(heard.toByteArray()).length == both.length);
        assertArrayEquals(both, voiced(heard.toByteArray()));

        call("stopRecording");
        waitFor(() -> action("onEnd", 0) != null);
        assertEquals(pcm, data(action("onEnd", 0)).get("filePath"));
        waitFor(() -> voiced(read(pcm)).length == both.length);
        assertArrayEquals(both, voiced(read(pcm)));
        assertFalse(CommonPcmTransModule.getInstance().isInitialized());
        long samples = new File(pcm).length() / 2;
        long decoded = mp3Samples(new File(mp3));
        assertTrue("mp3 " + decoded + " samples, pcm " + samples, Math.abs(decoded - samples) < 1600 + 3 * 1152);
        assertNull(system.running());
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        start(new SystemMediaProjection());
        String pcm = (String) data(action("onStart", 1)).get("filePath");
        SystemAudio.play(sound(3200, 1000));
        waitFor(() -> new File(pcm).length() > 0);

        call("cancelRecording");
        assertNotNull(action("onCancel", 0));
        waitFor(() -> system.running() == null && !new File(pcm).exists());
        assertFalse(new File(pcm).exists());
    }

    @Test
    public void deniedConsentIsAnErrorAndStartsNothing() {
        js.callModuleMethod(MODULE, "startRecording", new Object[]{JSON.parseObject("{}")}, callback(new CopyOnWriteArrayList<>()));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        js.onActivityResult(consent.requestCode, Activity.RESULT_CANCELED, null);
        idle();

        assertEquals(false, action("onError", 0).get("success"));
        assertEquals(0, system.deliver());
    }

    @Test
    public void projectionEndedByTheSystemEndsTheRecordingAndAllowsAnother() throws Exception {
        SystemMediaProjection projection = new SystemMediaProjection();
        start(projection);
        projection.stopBySystem();
        waitFor(() -> {
            system.deliver();
            return system.running() == null && action("onEnd", 1) != null;
        });

        start(new SystemMediaProjection());
        assertNull(action("onError", 0));
        call("stopRecording");
        waitFor(() -> system.running() == null);
    }

    /** JS starts a recording, the user allows capture; returns the MP3 path the start callback reported. */
    private String start(SystemMediaProjection projection) {
        List<Object> replies = new CopyOnWriteArrayList<>();
        js.callModuleMethod(MODULE, "startRecording", new Object[]{JSON.parseObject("{\"bufferInterval\":0}")},
                callback(replies));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        js.onActivityResult(consent.requestCode, Activity.RESULT_OK, projection.consent());
        assertEquals(1, system.deliver());
        idle();
        return ((com.alibaba.fastjson.JSONObject) replies.get(0)).getString("outputPath");
    }

    private void call(String method) {
        js.callModuleMethod(MODULE, method, null, callback(new CopyOnWriteArrayList<>()));
        system.deliver();
        idle();
    }

    private static UniJSCallback callback(List<Object> replies) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                replies.add(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                replies.add(data);
            }
        };
    }

    /** The index-th clickInternalAction of this type, or null. */
    private Map<String, Object> action(String type, int index) {
        int seen = 0;
        for (Map<String, Object> a : actions) {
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** 16-bit mono PCM, never silent: base, base+1, ... */
    static byte[] sound(int samples, int base) {
        byte[] pcm = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            int v = base + i % 700;
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        return pcm;
    }

    /** The samples that are not silence. */
    static byte[] voiced(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            if (pcm[i] != 0 || pcm[i + 1] != 0) {
                out.write(pcm[i]);
                out.write(pcm[i + 1]);
            }
        }
        return out.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] ab = new byte[a.length + b.length];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return new byte[0];
        }
    }

    static long mp3Samples(File mp3) throws Exception {
        long samples = 0;
        try (InputStream in = new FileInputStream(mp3)) {
            Bitstream stream = new Bitstream(in);
            Decoder decoder = new Decoder();
            Header header;
            while ((header = stream.readFrame()) != null) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(header, stream);
                samples += out.getBufferLength() / out.getChannelCount();
                stream.closeFrame();
            }
        }
        return samples;
    }
}
