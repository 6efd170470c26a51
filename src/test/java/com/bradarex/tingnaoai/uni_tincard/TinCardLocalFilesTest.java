/*
 * Runs each TinCard file job through a host of the parameter's kind, uni-app or Flutter, then
 * checks the files on disk. Deletion goes through handleDeleteFile once for every path prefix.
 * Conversions go through convert(), which clears the host's recorded events, waits for the end
 * answer or event, and gathers the transProgress values into the shared progress list. The
 * remaining tests set their own state first: a stored downloaded-file list, or a download folder
 * replaced by a dangling link.
 */
package com.bradarex.tingnaoai.uni_tincard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.SPUtils;
import com.bradarex.tingnaoai.host.TestAudio;
import com.pelbedex.ble.SimulatedRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The TinCard jobs on files of the phone, on both hosts: deleting by each path form the hosts use, Opus to PCM and PCM
 * to MP3, and stopping a recording before any device is there.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TinCardLocalFilesTest {

    /**
     * The kinds come from TinCardDeviceTest.hosts(). The name pattern {0} puts the kind into each
     * test's name, so every test below runs once per host.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> hosts() {
        return TinCardDeviceTest.hosts();
    }

    /**
     * setUp() maps "uni" to the uni-app host and any other value to the Flutter host.
     */
    private final String kind;
    private final Context app = RuntimeEnvironment.getApplication();
    private TinCardHost host;
    /** The progress a conversion reported. */
    private final List<Object> progress = new ArrayList<>();

    public TinCardLocalFilesTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() {
        host = "uni".equals(kind) ? TinCardHost.uni() : TinCardHost.flutter();
    }

    /**
     * Missing parent folders are made first, because the sample files go into subfolders such as
     * audio/ and folder/. Files.write then replaces any earlier content.
     */
    private static File write(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * True only when the host answers status "success" and the file is really gone, so a success
     * answer that leaves the file behind still fails.
     */
    private boolean deleted(String path, File file) {
        Map<String, Object> answer = host.call("handleDeleteFile", Map.of("path", path)).last();
        return "success".equals(answer.get("status")) && !file.exists();
    }

    @Test
    public void deletesByEachPathForm() throws Exception {
        File external = app.getExternalFilesDir(null);
        File absolute = write(new File(app.getFilesDir(), "a.ogg"), new byte[] {1});
        File store = write(new File(external, "audio/b.ogg"), new byte[] {1});
        File cache = write(new File(app.getCacheDir(), "c.pcm"), new byte[] {1});
        File doc = write(new File(external, "d.mp3"), new byte[] {1});
        File file = write(new File(app.getFilesDir(), "e.raw"), new byte[] {1});
        File plain = write(new File(external, "f.raw"), new byte[] {1});

        assertTrue(deleted(absolute.getAbsolutePath(), absolute));
        assertTrue(deleted("store://audio/b.ogg", store));
        assertTrue(deleted("cache://c.pcm", cache));
        assertTrue(deleted("__doc://d.mp3", doc));
        assertTrue(deleted("file://" + file.getAbsolutePath(), file));
        assertTrue(deleted("f.raw", plain));

        // A folder goes only when the call says it is one.
        File folder = write(new File(external, "folder/g.raw"), new byte[] {1}).getParentFile();
        assertFalse(deleted("store://folder", folder));
        assertTrue(folder.exists());
        // With isDir set to 1, the same path removes the folder together with the file inside it.
        assertEquals("success", host.call("handleDeleteFile", Map.of("path", "store://folder", "isDir", 1)).last().get("status"));
        assertFalse(folder.exists());
    }

    /** Runs a conversion; returns its last answer (uni-app) or event (Flutter) once it has ended. */
    private Map<String, Object> convert(String method, Map<String, Object> args, String endEvent) throws Exception {
        // Clearing first means the wait, the progress gathering and host.last() see only this
        // conversion, not one made earlier in the same test.
        host.eventNames.clear();
        host.eventData.clear();
        TinCardHost.Reply reply = host.call(method, args);
        // uni-app answers through the reply itself and is done once an answer carries a success
        // key. Flutter is done once an event named endEvent has arrived. The wait gives up after
        // 10000 ms.
        TestAudio.waitFor(() -> host.isUni() ? reply.answers.stream().anyMatch(a -> a.containsKey("success")) : host.has(endEvent), 10000);
        progress.clear();
        reply.answers.stream().filter(a -> a.containsKey("transProgress")).forEach(a -> progress.add(a.get("transProgress")));
        // The progress event name is derived from the end event, e.g. onOpusToPcmFinished becomes
        // onOpusToPcmProgress. Both sources are read for either host, so whichever one the host
        // uses fills progress.
        host.all(endEvent.replace("Finished", "Progress")).forEach(e -> progress.add(e.get("transProgress")));
        // If the wait timed out on uni-app, findFirst() is empty and get() throws
        // NoSuchElementException, which fails the test here.
        return host.isUni() ? reply.answers.stream().filter(a -> a.containsKey("success")).findFirst().get() : host.last(endEvent);
    }

    @Test
    public void opusBecomesPcmByTheFramesOfItsChannelCount() throws Exception {
        File stereo = write(new File(app.getFilesDir(), "stereo.raw"), SimulatedRecorder.opus(100, 2, 440));
        File pcm = new File(app.getFilesDir(), "stereo.pcm");

        // The expected length below works out as 100 packets × 1280 stereo PCM bytes = 128000
        // bytes. That is 125 whole 1024-byte blocks, each giving 512 mono bytes: 64000.
        assertEquals(true, convert("opusToPcm", Map.of("opusFile", stereo.getPath(), "pcmFile", pcm.getPath()),
                "onOpusToPcmFinished").get("success"));
        // Two seconds of the pair, made one channel in whole 1024-byte blocks.
        assertEquals(100 * 1280 / 1024 * 512, pcm.length());

        // A later conversion reports its progress (at most once a second) before it ends.
        Thread.sleep(1100);
        // Only the collected progress is checked for this second run, not its answer.
        convert("opusToPcm", Map.of("opusFile", stereo.getPath(), "pcmFile", pcm.getPath()), "onOpusToPcmFinished");
        assertFalse(progress.isEmpty());

        // A downloaded file of 40-byte mono frames (a call, scene 1) is read frame by frame as mono.
        File mono = write(new File(app.getFilesDir(), "mono.raw"), SimulatedRecorder.opus(100, 1, 440));
        // The list is stored through SPUtils as JSON text under tinCardDownloadedFileList, the
        // same key read back below. It maps the key "9_mono.raw" to a record whose filePath is the
        // input passed to opusToPcm.
        SPUtils.getInstance().put("tinCardDownloadedFileList", JSON.toJSONString(Map.of("9_mono.raw",
                Map.of("sn", 9, "name", "mono.raw", "filePath", mono.getPath(), "frameSize", 40, "scene", 1))));
        File monoPcm = new File(app.getFilesDir(), "mono.pcm");
        convert("opusToPcm", Map.of("opusFile", mono.getPath(), "pcmFile", monoPcm.getPath()), "onOpusToPcmFinished");
        // Read as mono, each of the 100 frames gives 320 samples of 2 bytes, so the total is 100 ×
        // 640 = 64000 bytes with no block rounding.
        assertEquals(100 * 320 * 2, monoPcm.length());
        // The conversion writes the PCM path back into the stored list.
        assertTrue(SPUtils.getInstance().getString("tinCardDownloadedFileList").contains(monoPcm.getPath()));
    }

    @Test
    public void pcmBecomesAnMp3() throws Exception {
        File pcm = write(new File(app.getFilesDir(), "take.pcm"), TestAudio.bytes(TestAudio.tone(2, 8000)));
        File mp3 = new File(app.getFilesDir(), "take.mp3");
        // A missing input still produces the end answer or event, with success false, and no MP3
        // is created.
        assertEquals(false, convert("pcmToMp3", Map.of("pcmFile", new File(app.getFilesDir(), "none.pcm").getPath(),
                "mp3File", mp3.getPath()), "onPcmToMp3Finished").get("success"));
        assertFalse(mp3.exists());

        // Progress is reported at most once a second, so this one, a second after the first, reports it.
        Thread.sleep(1100);
        Map<String, Object> end = convert("pcmToMp3", Map.of("pcmFile", pcm.getPath(), "mp3File", mp3.getPath()),
                "onPcmToMp3Finished");

        assertEquals(true, end.get("success"));
        assertFalse(progress.isEmpty());
        // The written file must last between 2 and 2.15 seconds.
        double seconds = TestAudio.mp3Seconds(mp3);
        assertTrue(String.valueOf(seconds), seconds >= 2 && seconds < 2.15);
    }

    @Test
    public void stoppingWithoutADeviceClearsTheRecordingState() {
        // No device is connected in this class, so stopRecord runs with nothing to talk to and
        // must still succeed.
        Map<String, Object> answer = host.call("stopRecord", Map.of()).last();

        assertEquals(true, answer.get("success"));
        // Once no recording is active, handleRecordAlive answers success false.
        assertEquals(false, host.call("handleRecordAlive", Map.of()).last().get("success"));
    }

    @Test
    public void aDownloadFolderThatCannotBeMadeIsAnswered() throws Exception {
        // The folder's place holds a link to a folder that is not there, so it can be neither read nor made.
        File download = app.getExternalFilesDir("download");
        // delete() works only on an empty folder, so the freshly made download folder must still
        // be empty here.
        assertTrue(download.delete());
        // The link points to a path under cache/gone that does not exist, leaving a dangling link
        // where the folder was.
        Files.createSymbolicLink(download.toPath(), new File(app.getCacheDir(), "gone/download").toPath());

        Map<String, Object> answer = host.call("getDownloadedToDeviceFiles", Map.of()).last();

        assertNotNull("no answer", answer);
        // The two hosts report the same failure differently: uni-app with success false, Flutter
        // with an error code.
        if (host.isUni()) {
            assertEquals(false, answer.get("success"));
        } else {
            assertEquals("TINCARD_EXCEPTION", answer.get("error"));
        }
    }
}
