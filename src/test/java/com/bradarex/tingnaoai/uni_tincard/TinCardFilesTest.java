/*
 * Each test connects a simulated recorder holding three files, reads the list with getFileList,
 * picks entries with only and hands them back as JSON to downloadFile, then waits for the download
 * events and checks the phone's copies. assertArrived compares the raw copy byte for byte with
 * what the device held and decodes the Ogg copy to count its samples. The device side is checked
 * through the recorder's commands and files, and the app's caches through SPUtils. tearDown always
 * closes the recorder, so every test must call connect first.
 */
package com.bradarex.tingnaoai.uni_tincard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.blankj.utilcode.util.SPUtils;
import com.pelbedex.ble.SimulatedRecorder;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The recorder's files on both hosts, against the simulated device and its loopback Wi-Fi server: the list, downloads
 * over BLE and over Wi-Fi (each file kept raw and as Ogg Opus), cancelling, deleting on the device and the caches
 * that follow.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TinCardFilesTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> hosts() {
        return TinCardDeviceTest.hosts();
    }

    /** Three recordings of stereo Opus (80-byte packets): 3 s, 1 s and 0.4 s. */
    static final byte[] FIRST = SimulatedRecorder.opus(150, 2, 440);
    static final byte[] SECOND = SimulatedRecorder.opus(50, 2, 440);
    static final byte[] THIRD = SimulatedRecorder.opus(20, 2, 440);

    private final String kind;
    private TinCardHost host;
    private SimulatedRecorder recorder;

    public TinCardFilesTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() {
        host = "uni".equals(kind) ? TinCardHost.uni() : TinCardHost.flutter();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // recorder is set only by connect; a test that never connects fails here on null.
        recorder.close();
    }

    /**
     * The abilities go straight to the recorder; the files get sn 1 to 3 in list order.
     */
    private void connect(int... abilities) {
        recorder = new SimulatedRecorder(TinCardDeviceTest.MAC, TinCardDeviceTest.ID_MARK, 20, abilities)
                .addFile(1, "REC0001.raw", FIRST)
                .addFile(2, "REC0002.raw", SECOND)
                .addFile(3, "REC0003.raw", THIRD);
        TinCardDeviceTest.connect(host, recorder);
    }

    /** The device's list as the host got it (onFilesList), in the JSON form the host side hands back. */
    private JSONArray fileList() {
        host.call("getFileList", Map.of());
        assertTrue(recorder.runUntil(() -> host.has("onFilesList"), 5000));
        // JSON.toJSON turns the event's list into a JSONArray, the form downloadFile and
        // deleteFiles take back as a string.
        return (JSONArray) JSON.toJSON(((Map<?, ?>) host.last("onFilesList").get("data")).get("fileList"));
    }

    /**
     * Keeps the entries whose sn is asked, ordered as the sns are given; an sn not in the list is
     * skipped.
     */
    private JSONArray only(JSONArray files, int... sns) {
        JSONArray out = new JSONArray();
        for (int sn : sns) {
            for (int i = 0; i < files.size(); i++) {
                if (files.getJSONObject(i).getIntValue("sn") == sn) {
                    out.add(files.getJSONObject(i));
                }
            }
        }
        return out;
    }

    private void download(JSONArray files, boolean delete, boolean wifi) {
        // The chosen list goes as a JSON string, with isDelete and useWifi as Booleans.
        host.call("downloadFile", Map.of("downloadFileList", files.toJSONString(), "isDelete", delete, "useWifi", wifi));
        // has looks at all events so far, so a second download in one test would not wait unless
        // the events were cleared.
        assertTrue(recorder.runUntil(() -> host.has("onDownLoadFinished"), 15000));
    }

    /** Each file arrived: its Ogg Opus file (the path the host was told) beside the raw stream the device sent. */
    private void assertArrived(int sn, byte[] data) throws Exception {
        Map<String, Object> finished = null;
        // If one sn finished more than once, the last event wins.
        for (Map<String, Object> event : host.all("onOneFinished")) {
            if (Integer.valueOf(sn).equals(event.get("fileSn"))) {
                finished = event;
            }
        }
        assertNotNull("file " + sn, finished);
        String ogg = (String) finished.get("oggFilePath");
        // filePath and oggFilePath must be the same path, the Ogg copy.
        assertEquals(ogg, finished.get("filePath"));
        assertTrue(ogg.endsWith(".ogg"));
        // The raw copy sits beside the Ogg file under the same name with ".raw".
        assertArrayEquals(data, Files.readAllBytes(new File(ogg.replace(".ogg", ".raw")).toPath()));
        // Each 80-byte packet decodes to 320 samples per channel: FIRST is 150 × 80 = 12000 bytes,
        // so 12000 / 80 × 320 = 48000 samples, 3 s at 16 kHz.
        assertEquals(data.length / 80 * 320, decodedSamples(Files.readAllBytes(new File(ogg).toPath())));
    }

    /**
     * Reads an Ogg Opus file page by page (capture pattern, sequence, CRC), checks its OpusHead and OpusTags and its
     * last page's end flag, and decodes its audio packets; returns the samples per channel at 16 kHz.
     */
    private static int decodedSamples(byte[] ogg) throws Exception {
        List<byte[]> packets = new ArrayList<>();
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        // pos walks page by page; flags ends up holding the last page's header flags.
        int pos = 0;
        int flags = 0;
        for (int page = 0; pos < ogg.length; page++) {
            // Every page must begin with the Ogg capture pattern.
            assertEquals("OggS", new String(ogg, pos, 4, "ISO-8859-1"));
            // A little-endian view of the header; getInt takes indexes into the whole array, so
            // header fields are read at pos plus their offset.
            ByteBuffer header = ByteBuffer.wrap(ogg, pos, 27).order(ByteOrder.LITTLE_ENDIAN);
            flags = ogg[pos + 5];
            // Offset 18 holds the page sequence number, which must count 0, 1, 2 … with no gap.
            assertEquals(page, header.getInt(pos + 18));
            // Offset 26 is the segment count; the page length is the 27-byte header plus the
            // lacing table plus the sum of the lacing values.
            int segments = ogg[pos + 26] & 0xFF;
            int length = 27 + segments;
            for (int i = 0; i < segments; i++) {
                length += ogg[pos + 27 + i] & 0xFF;
            }
            byte[] bytes = Arrays.copyOfRange(ogg, pos, pos + length);
            int crc = header.getInt(pos + 22);
            // The checksum is computed over the page with its own field (offsets 22–25) set to
            // zero, so those bytes are cleared in the copy before comparing.
            bytes[22] = bytes[23] = bytes[24] = bytes[25] = 0;
            assertEquals("page " + page + " checksum", crc, oggCrc(bytes));
            int data = pos + 27 + segments;
            for (int i = 0; i < segments; i++) {
                // Lacing values are appended to the current packet; a value under 255 ends it,
                // while 255 carries the packet on, even across pages.
                int lace = ogg[pos + 27 + i] & 0xFF;
                packet.write(ogg, data, lace);
                data += lace;
                if (lace < 255) {
                    packets.add(packet.toByteArray());
                    packet.reset();
                }
            }
            pos += length;
        }
        // Flag bit 4 on the last page marks the end of the stream.
        assertEquals(4, flags & 4);
        assertEquals("OpusHead", new String(packets.get(0), 0, 8, "ISO-8859-1"));
        // Byte 9 of OpusHead is the channel count, 2 for this stereo audio.
        assertEquals(2, packets.get(0)[9]);
        assertEquals("OpusTags", new String(packets.get(1), 0, 8, "ISO-8859-1"));
        // Decodes at 16 kHz stereo; packets 0 and 1 are the headers, and every later packet is
        // audio, with decode returning samples per channel, up to 320 each.
        OpusDecoder decoder = new OpusDecoder(16000, 2);
        short[] pcm = new short[320 * 2];
        int samples = 0;
        for (byte[] audio : packets.subList(2, packets.size())) {
            samples += decoder.decode(audio, 0, audio.length, pcm, 0, 320, false);
        }
        return samples;
    }

    private static int oggCrc(byte[] data) {
        // The Ogg page CRC: CRC-32 with polynomial 0x04C11DB7, shifted most significant bit first,
        // starting at 0 with no final inversion.
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    @SuppressWarnings("unchecked")
    private List<String> downloadedToDevice() {
        // The paths of the app's downloaded files, as getDownloadedToDeviceFiles answers them.
        return (List<String>) host.call("getDownloadedToDeviceFiles", Map.of()).last().get("fileList");
    }

    private static Map<?, ?> spMap(String key) {
        String json = SPUtils.getInstance().getString(key);
        // A key that is unset or stored as an empty string reads as an empty map.
        return json.isEmpty() ? Map.of() : JSON.parseObject(json);
    }

    @Test
    public void listsTheFilesAndDownloadsThemOverBleDeletingThemOnTheDevice() throws Exception {
        connect();
        JSONArray files = fileList();
        assertEquals(3, files.size());
        // The list keeps the device's order, so index 1 is the second recording.
        assertEquals("REC0002.raw", files.getJSONObject(1).getString("name"));
        assertEquals(SECOND.length, files.getJSONObject(1).getIntValue("size"));

        // Files 1 and 2 over BLE with deletion, so only file 3 stays on the device.
        download(only(files, 1, 2), true, false);

        assertEquals(2, host.all("onOneFinished").size());
        assertArrived(1, FIRST);
        assertArrived(2, SECOND);
        // BLE downloads ask for "opusfile"; the Wi-Fi ones below must not.
        assertTrue(recorder.commands.contains("opusfile"));
        assertEquals(1, recorder.files.size());
        assertEquals(3, recorder.files.get(0).sn);
        List<String> downloaded = downloadedToDevice();
        assertEquals(2, downloaded.size());
        assertTrue(downloaded.contains(host.all("onOneFinished").get(0).get("filePath")));
    }

    @Test
    public void aFileTheDeviceNoLongerHoldsIsSkippedAndTheRestFollow() throws Exception {
        connect();
        JSONArray files = fileList();
        // The device drops file 1 after the app read the list; the second getFileList and the 500
        // idle run let the app learn the new list.
        recorder.files.removeIf(file -> file.sn == 1);
        host.call("getFileList", Map.of());
        recorder.runUntil(() -> false, 500);

        // The old list still names file 1, which the app reports as FILE_NOT_EXIST and skips, then
        // goes on with file 2.
        download(only(files, 1, 2), false, false);

        assertEquals("FILE_NOT_EXIST", host.last("onDownLoadException").get("status"));
        assertEquals(1, host.all("onOneFinished").size());
        assertArrived(2, SECOND);
    }

    private void downloadOverWifi(String request) throws Exception {
        JSONArray files = fileList();
        download(only(files, 1, 2), false, true);

        List<Object> statuses = new ArrayList<>();
        host.all("onWifiStatus").forEach(status -> statuses.add(status.get("status")));
        // The first five Wi-Fi statuses arrive in this order before any file; later statuses are
        // not checked here.
        assertEquals(List.of("OPENING", "OPENED", "CONNECTING", "CONNECTED", "START_DOWNLOAD"), statuses.subList(0, 5));
        assertArrived(1, FIRST);
        assertArrived(2, SECOND);
        assertFalse(host.all("onDownloadSpeed").isEmpty());
        // request is the command the app must send over Wi-Fi for the device's mode.
        assertTrue(recorder.commands.contains(request));
        assertFalse(recorder.commands.contains("opusfile"));
        // Then the device's Wi-Fi is shut down.
        assertTrue(recorder.runUntil(() -> recorder.commands.contains("wifi:wifi") && statuses(host).contains("STOPPED"), 5000));
        // isDelete was false, so all three files stay on the device.
        assertEquals(3, recorder.files.size());
    }

    /**
     * The status of every onWifiStatus event so far, in order.
     */
    private static List<Object> statuses(TinCardHost host) {
        List<Object> out = new ArrayList<>();
        host.all("onWifiStatus").forEach(status -> out.add(status.get("status")));
        return out;
    }

    @Test
    public void downloadsOverTheDevicesUdpWifi() throws Exception {
        connect();
        downloadOverWifi("wifi:opusfile");
    }

    @Test
    public void downloadsOverTheDevicesTcpWifi() throws Exception {
        // With ability 22 the app asks for the file with "wifi:filect", the case named TCP here.
        connect(22);
        downloadOverWifi("wifi:filect");
    }

    @Test
    public void cancellingStopsTheDownloadAndTurnsWifiOff() {
        connect();
        JSONArray files = fileList();
        host.call("downloadFile", Map.of("downloadFileList", only(files, 1, 2).toJSONString(), "isDelete", true, "useWifi", true));
        // Cancel only once START_DOWNLOAD is reported, so the transfer is under way.
        assertTrue(recorder.runUntil(() -> statuses(host).contains("START_DOWNLOAD"), 10000));

        host.call("cancelDownloadFile", Map.of());

        assertTrue(recorder.runUntil(() -> recorder.commands.contains("wifi:wifi"), 5000));
        // The extra 1000 run gives any late finish event time to show up before checking that none
        // came.
        recorder.runUntil(() -> false, 1000);
        assertFalse(host.has("onOneFinished"));
        assertFalse(host.has("onDownLoadFinished"));
        // isDelete was true, yet the cancelled download deleted nothing.
        assertEquals(3, recorder.files.size());
    }

    @Test
    public void deletingOnTheDeviceKeepsTheCachesInStep() {
        connect();
        JSONArray files = fileList();
        download(files, false, false);
        // A download without deletion records each file in tinCardDeleteFileList, one entry per
        // file.
        assertEquals(3, spMap("tinCardDeleteFileList").size());

        host.call("deleteFiles", Map.of("deleteFileList", only(files, 1).toJSONString()));
        assertTrue(recorder.runUntil(() -> recorder.files.size() == 2, 5000));
        // Deletes by the downloaded Ogg file's name, which here maps back to the device's REC0002.
        host.call("handleDeleteOneFile", Map.of("fileName", "1750000002_REC0002.ogg"));
        assertTrue(recorder.runUntil(() -> recorder.files.size() == 1, 5000));
        assertEquals(3, recorder.files.get(0).sn);
        // The entries are keyed "sn_name", and only the file still on the device is left.
        assertEquals(List.of("3_REC0003.raw"), new ArrayList<>(spMap("tinCardDeleteFileList").keySet()));

        host.call("handleDeleteTinCardFile", Map.of());
        assertTrue(recorder.runUntil(() -> recorder.files.isEmpty(), 5000));
        // Deleting everything left stores the list as an empty string.
        assertEquals("", SPUtils.getInstance().getString("tinCardDeleteFileList"));
        assertEquals(3, spMap("tinCardDownloadedFileList").size());
        // the downloads stay on the phone once the device no longer holds them
        assertEquals(3, downloadedToDevice().size());
    }

    /** The OTA answers in order: the uni-app callback's, or the Flutter "onOtaUpdate" events. */
    private List<Map<String, Object>> otaUpdate(String version) throws Exception {
        // The firmware file is the recorder's device code, id mark, sku and the version between
        // "<<" and ">>", then a body from SimulatedRecorder.recording.
        File firmware = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware-" + version + ".bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("<<" + recorder.deviceCode + recorder.idMark + recorder.sku + version + ">>").getBytes());
        out.writeBytes(SimulatedRecorder.recording(1000, 7));
        Files.write(firmware.toPath(), out.toByteArray());
        TinCardHost.Reply reply = host.call("otaUpdate", Map.of("filePath", firmware.getPath(), "otaVersion", version));
        // The uni-app module answers through the call's callback and the Flutter bridge through
        // events, so the answers are read from whichever the host uses.
        Supplier<List<Map<String, Object>>> answers = () -> host.isUni() ? reply.answers : host.all("onOtaUpdate");
        // Waits up to 10000 for onSuccess or onFail; the message carries the host, its events and
        // the commands to show where it stopped.
        assertTrue(kind + host.eventNames + recorder.commands, recorder.runUntil(() -> answers.get().stream()
                .anyMatch(a -> List.of("onSuccess", "onFail").contains(a.get("status"))), 10000));
        return answers.get();
    }

    @Test
    public void updatesTheFirmwareOrAnswersTheRefusal() throws Exception {
        connect();

        List<Object> progress = new ArrayList<>();
        List<Map<String, Object>> answers = otaUpdate("1.0.1");
        answers.stream().filter(a -> "onProgress".equals(a.get("status"))).forEach(a -> progress.add(a.get("progress")));
        assertEquals("onStartUpgrade", answers.get(0).get("status"));
        assertEquals("onSuccess", answers.get(answers.size() - 1).get("status"));
        // Progress runs as a fraction: the first value lies strictly between 0 and 1 and the last
        // is 1.0.
        assertEquals(1.0, (Double) progress.get(progress.size() - 1), 1e-9);
        assertTrue((Double) progress.get(0) > 0 && (Double) progress.get(0) < 1);
        assertEquals("1.0.1", recorder.firmwareVersion);

        // Clearing the events keeps the first update's answers out of the second's list.
        host.eventNames.clear();
        host.eventData.clear();
        // 1.0.0 is below the 1.0.1 just installed; the update ends in onFail naming the version,
        // and the device keeps 1.0.1.
        answers = otaUpdate("1.0.0");
        Map<String, Object> failed = answers.get(answers.size() - 1);
        assertEquals("onFail", failed.get("status"));
        assertTrue(String.valueOf(failed.get("message")).contains("version"));
        assertEquals("1.0.1", recorder.firmwareVersion);
    }
}
