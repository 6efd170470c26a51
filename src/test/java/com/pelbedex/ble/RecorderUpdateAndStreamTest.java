/*
 * Exercises a firmware update and the live stream against a fresh simulated recorder (protocol 20,
 * no ability bits) that setUp connects. The update tests write a firmware file whose head is built
 * from the recorder's own fields, call otaUpdate, and read the outcome from both SdkEvents and the
 * recorder. The stream test starts recording, pushes frames from the recorder side and checks the
 * frames SdkEvents received.
 */
package com.pelbedex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbedex.ble.data.PelbeDexBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * A firmware update and the live stream through PelbeDexBleManager, against the simulated device.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderUpdateAndStreamTest {

    /**
     * Firmware files are written here and removed after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final PelbeDexBleManager manager = PelbeDexBleManager.getInstance();
    private final SdkEvents events = new SdkEvents();
    private SimulatedRecorder recorder;
    private PelbeDexBleDevice device;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication(), "TingNao");
        manager.enableBluetooth();
        recorder = new SimulatedRecorder(RecorderConnectionTest.MAC, RecorderConnectionTest.ID_MARK, 20);
        device = RecorderConnectionTest.scanAndConnect(manager, recorder, events);
    }

    @After
    public void tearDown() {
        recorder.close();
    }

    /** A firmware file: the 20-byte head ("<<", device code, id mark, SKU, version, ">>"), then the payload. */
    private File firmware(String version, byte[] payload) throws Exception {
        // The head fields are taken from the recorder itself, so they always match it.
        File file = folder.newFile("firmware-" + version + ".bin");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(("<<" + recorder.deviceCode + recorder.idMark + recorder.sku + version + ">>").getBytes());
        out.writeBytes(payload);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void updatesTheFirmwarePacketByPacket() throws Exception {
        byte[] payload = SimulatedRecorder.recording(1000, 7);

        // The payload is random bytes; the recorder checks only each packet's length and check
        // value, not its content.
        manager.otaUpdate(device, firmware("1.0.1", payload), false, events);

        assertTrue(recorder.runUntil(() -> events.has("otaSuccess") || events.hasPrefix("otaFail"), 10000));
        // Taking everything from otaPrepared to the end checks the order, and that nothing
        // followed otaSuccess.
        assertEquals(List.of("otaPrepared", "otaProgress 33", "otaProgress 66", "otaProgress 100", "otaSuccess"),
                events.events.subList(events.events.indexOf("otaPrepared"), events.events.size()));
        assertArrayEquals(payload, recorder.firmware);
        assertEquals("1.0.1", recorder.firmwareVersion);
    }

    @Test
    public void theRecorderRefusesFirmwareThatIsNotNewer() throws Exception {
        // "1.0.0" equals the recorder's version, and the recorder accepts only a version greater
        // as a string, so it answers the upgrade request with status 2.
        manager.otaUpdate(device, firmware("1.0.0", SimulatedRecorder.recording(1000, 7)), false, events);

        assertTrue(recorder.runUntil(() -> events.hasPrefix("otaFail"), 10000));
        assertTrue(events.has("otaFail VERIFICATION_VERSION_ERROR"));
        // No "ota" packet command was logged, so the SDK sent no packet after the refusal.
        assertFalse(recorder.commands.contains("ota"));
        assertEquals("1.0.0", recorder.firmwareVersion);
    }

    @Test
    public void liveStreamFramesArriveWholeAsOpusPackets() {
        // Two frames of ten 80-byte packets, each longer than one notification even at the 512-byte MTU.
        byte[] stream = SimulatedRecorder.recording(1600, 5);

        // The recorder echoes the action back, which SdkEvents logs as "record 1".
        manager.record(device, 1, 0);
        assertTrue(recorder.runUntil(() -> events.has("record 1"), 5000));
        // The recorder splits each header-plus-800-byte frame into notifications of MTU minus 3
        // bytes, 509 at 512, so every frame spans two notifications that the SDK must join.
        recorder.sendStream(Arrays.copyOfRange(stream, 0, 800), 80);
        recorder.sendStream(Arrays.copyOfRange(stream, 800, 1600), 80);
        assertTrue(recorder.runUntil(() -> events.streamFrames.size() == 2, 5000));

        // onStream logs the packet size and the frame length, so two whole frames give two "stream
        // 80 800" events.
        assertEquals(2, events.events.stream().filter("stream 80 800"::equals).count());
        assertArrayEquals(stream, concat(events.streamFrames));
        // The key the handshake brought, with which the app makes the recorder's two channels one.
        assertTrue(NoiseCancellation.hasCipherKey());
    }

    /**
     * Joins the frames in arrival order, for comparison with the bytes that were sent.
     */
    private static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }
}
