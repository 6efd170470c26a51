/*
 * Drives the SDK's file features end to end. Each test builds a simulated recorder holding three
 * recordings, then connects and fetches the list through connectAndListFiles. It then downloads or
 * deletes through PelbeDexBleManager and checks what SdkEvents collected against the bytes the
 * recorder holds. Every wait goes through runUntil, which runs the main looper until a condition
 * holds or a real-time limit passes, so an assertTrue on it fails rather than hangs. The
 * recorder's commands log shows which transport carried each request.
 */
package com.pelbedex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelbedex.ble.data.PelbeDexBleDevice;
import com.pelbedex.ble.data.PelbeDexDownloadFile;
import com.pelbedex.ble.data.PelbeDexFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The recorder's files through PelbeDexBleManager: the list, downloads over BLE and over the device's Wi-Fi (its UDP
 * form and its TCP form), and deleting, against the simulated device.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderFilesTest {

    /**
     * Seeded, so each run gets the same bytes. At the recorder's 480-byte BLE packets these sizes
     * give 5, 7 and 2 packets (2100 = 4 × 480 + 180, 3000 = 6 × 480 + 120).
     */
    private static final byte[] FIRST = SimulatedRecorder.recording(2100, 1);
    private static final byte[] SECOND = SimulatedRecorder.recording(3000, 2);
    private static final byte[] THIRD = SimulatedRecorder.recording(700, 3);

    /**
     * The manager is a shared instance, so init and enableBluetooth run again before every test.
     */
    private final PelbeDexBleManager manager = PelbeDexBleManager.getInstance();
    private final SdkEvents events = new SdkEvents();
    private SimulatedRecorder recorder;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication(), "TingNao");
        manager.enableBluetooth();
    }

    @After
    public void tearDown() {
        // Null when a test fails before connectAndListFiles has built the recorder.
        if (recorder != null) {
            recorder.close();
        }
    }

    /**
     * abilities are bit numbers, passed on to the recorder, which uses protocol version 20. The
     * files callback is set before the list request so that the list reaches events.
     */
    private PelbeDexBleDevice connectAndListFiles(int... abilities) {
        recorder = new SimulatedRecorder(RecorderConnectionTest.MAC, RecorderConnectionTest.ID_MARK, 20, abilities)
                .addFile(1, "20250601_100000", FIRST)
                .addFile(2, "20250601_110000", SECOND)
                .addFile(3, "20250601_120000", THIRD);
        PelbeDexBleDevice device = RecorderConnectionTest.scanAndConnect(manager, recorder, events);
        manager.setFilesCallback(device, events);
        manager.getFilesList(device);
        // fileList is set only by onFilesList, so this waits for the whole list to arrive.
        assertTrue(recorder.runUntil(() -> events.fileList != null, 5000));
        return device;
    }

    /**
     * Only the sn is set; the recorder looks the file up by sn alone.
     */
    private static List<PelbeDexDownloadFile> download(int sn) {
        PelbeDexDownloadFile file = new PelbeDexDownloadFile();
        file.setSn(sn);
        return List.of(file);
    }

    @Test
    public void listsDownloadsAndDeletesFilesOverBle() {
        PelbeDexBleDevice device = connectAndListFiles();

        assertEquals(3, events.fileList.size());
        PelbeDexFile second = events.fileList.get(1);
        assertEquals(2, second.getSn());
        assertEquals("20250601_110000", second.getName());
        // These values come from the recorder's JSON list: start_time is 1750000000 plus the sn,
        // so file 2 gives 1750000002, and frame_size is always 80.
        assertEquals(SECOND.length, second.getSize());
        assertEquals(80, second.getFrameSize());
        assertEquals(1750000002L, second.getStartTime());

        manager.downloadRecordFiles(device, download(2), false, false);
        assertTrue(recorder.runUntil(() -> events.has("finished 2"), 5000));
        assertArrayEquals(SECOND, events.fileData.toByteArray());
        // 3000 bytes at 480 per packet give 7 packets, the last one of 120 bytes, so the final
        // fileStream event reads 7/7.
        assertTrue(events.has("fileStream 2 7/7"));

        manager.deleteRecordFile(device, 1, "20250601_100000");
        assertTrue(recorder.runUntil(() -> events.has("deleted true 1 20250601_100000"), 5000));
        // The recorder removes a file only when both the sn and the name match the request.
        assertNull(recorder.files.stream().filter(f -> f.sn == 1).findFirst().orElse(null));
        assertFalse(events.hasPrefix("filesException"));
    }

    @Test
    public void aPacketThatFailsItsCheckIsAskedForAgain() {
        PelbeDexBleDevice device = connectAndListFiles();
        // The next file packet the recorder sends goes out with its check value one higher than it
        // should be.
        recorder.corruptPackets = 1;

        manager.downloadRecordFiles(device, download(1), false, false);

        assertTrue(recorder.runUntil(() -> events.has("finished 1"), 5000));
        assertArrayEquals(FIRST, events.fileData.toByteArray());
        // Packets 1 to 5, packet 1 again, then the closing request for packet 0.
        assertEquals(7, recorder.commands.stream().filter("opusfile"::equals).count());
    }

    @Test
    public void aDeviceThatStopsAnsweringIsAskedAgainEachTimeout() {
        PelbeDexBleDevice device = connectAndListFiles();
        // the request and its three resends, twice: two request timeouts in a row
        recorder.unansweredRequests = 8;

        manager.downloadRecordFiles(device, download(1), false, false);

        // The longer limit leaves room for two request timeouts, which count looper time, before
        // the download goes through.
        assertTrue(recorder.runUntil(() -> events.has("finished 1"), 10000));
        assertArrayEquals(FIRST, events.fileData.toByteArray());
        // The timeouts are reported through onException, yet the download still completes with the
        // right bytes.
        assertTrue(events.hasPrefix("filesException"));
    }

    /** Opens the device's Wi-Fi, downloads a file over it (deleting it on the device), then closes the Wi-Fi. */
    private void downloadOverWifi(PelbeDexBleDevice device) {
        // runUntil answers the phone's request to join the network only once the recorder's Wi-Fi
        // server exists, so this status sequence depends on runUntil being driven here.
        manager.switchWifi(device, true, true);
        assertTrue(recorder.runUntil(() -> events.has("wifi CONNECTED"), 10000));
        // The sublist from OPENING to CONNECTED checks both the order and that no other event came
        // in between.
        assertEquals(List.of("wifi OPENING", "wifi OPENED", "wifi CONNECTING", "wifi CONNECTED"), events.events.subList(
                events.events.indexOf("wifi OPENING"), events.events.indexOf("wifi CONNECTED") + 1));

        manager.downloadRecordFiles(device, download(1), true, true);
        assertTrue(recorder.runUntil(() -> events.has("finished 1"), 10000));
        assertArrayEquals(FIRST, events.fileData.toByteArray());
        // The recorder removes the file on its own side, on its Wi-Fi thread for the TCP push, so
        // the test waits for that instead of checking at once.
        assertTrue(recorder.runUntil(() -> recorder.files.size() == 2, 5000));

        manager.switchWifi(device, false, true);
        assertTrue(recorder.runUntil(() -> events.has("wifi STOPPED"), 5000));
        // The close request is handled on the recorder's server thread, so this waits for it to
        // arrive and be logged as "wifi:wifi".
        assertTrue(recorder.runUntil(() -> recorder.commands.contains("wifi:wifi"), 5000));
        assertFalse(events.hasPrefix("filesException"));
    }

    @Test
    public void downloadsOverTheRecordersUdpWifi() {
        PelbeDexBleDevice device = connectAndListFiles();

        downloadOverWifi(device);

        // UDP form: each packet is requested as a "wifi:opusfile" datagram, and no BLE opusfile
        // request is made at all.
        assertTrue(recorder.commands.contains("wifi:opusfile"));
        assertFalse(recorder.commands.contains("opusfile"));
    }

    @Test
    public void downloadsOverTheRecordersTcpWifi() {
        // This ability bit makes the recorder open a TCP server instead of a UDP one.
        PelbeDexBleDevice device = connectAndListFiles(PelbeDexBleDevice.ABILITY_WIFI_V2);

        downloadOverWifi(device);

        // TCP form: one "filect" request makes the recorder push the whole file.
        assertTrue(recorder.commands.contains("wifi:filect"));
        assertFalse(recorder.commands.contains("opusfile"));
    }
}
