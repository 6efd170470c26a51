package com.pelbedex.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelbedex.audio.Opus;
import com.pelbedex.ble.data.PelbeDexBleDevice;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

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

        manager.otaUpdate(device, firmware("1.0.1", payload), false, events);

        assertTrue(recorder.runUntil(() -> events.has("otaSuccess") || events.hasPrefix("otaFail"), 10000));
        assertEquals(List.of("otaPrepared", "otaProgress 33", "otaProgress 66", "otaProgress 100", "otaSuccess"),
                events.events.subList(events.events.indexOf("otaPrepared"), events.events.size()));
        assertArrayEquals(payload, recorder.firmware);
        assertEquals("1.0.1", recorder.firmwareVersion);
    }

    @Test
    public void theRecorderRefusesFirmwareThatIsNotNewer() throws Exception {
        manager.otaUpdate(device, firmware("1.0.0", SimulatedRecorder.recording(1000, 7)), false, events);

        assertTrue(recorder.runUntil(() -> events.hasPrefix("otaFail"), 10000));
        assertTrue(events.has("otaFail VERIFICATION_VERSION_ERROR"));
        assertFalse(recorder.commands.contains("ota"));
        assertEquals("1.0.0", recorder.firmwareVersion);
    }

    @Test
    public void liveStreamFramesArriveWholeAsOpusPackets() throws Exception {
        // The device's Opus: 16 kHz stereo, 20 ms per packet at a constant 32 kbit/s, so 80 bytes a packet.
        OpusEncoder encoder = new OpusEncoder(16000, 2, OpusApplication.OPUS_APPLICATION_AUDIO);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        short[] pcm = new short[320 * 2];
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int packet = 0; packet < 20; packet++) {
            for (int i = 0; i < 320; i++) {
                short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (packet * 320 + i) / 16000.0));
                pcm[2 * i] = sample;
                pcm[2 * i + 1] = sample;
            }
            byte[] out = new byte[80];
            assertEquals(80, encoder.encode(pcm, 0, 320, out, 0, out.length));
            frames.writeBytes(out);
        }
        byte[] stream = frames.toByteArray();

        manager.record(device, 1, 0);
        assertTrue(recorder.runUntil(() -> events.has("record 1"), 5000));
        recorder.sendStream(Arrays.copyOfRange(stream, 0, 800), 80);
        recorder.sendStream(Arrays.copyOfRange(stream, 800, 1600), 80);
        assertTrue(recorder.runUntil(() -> events.streamFrames.size() == 2, 5000));

        assertEquals(2, events.events.stream().filter("stream 80 800"::equals).count());
        assertArrayEquals(stream, concat(events.streamFrames));
        Opus.decoderInit(16000, 2);
        byte[] decoded = null;
        for (int i = 0; i < 20; i++) {
            decoded = Opus.decode(Arrays.copyOfRange(events.streamFrames.get(i / 10), (i % 10) * 80, (i % 10 + 1) * 80), 320);
            assertNotNull(decoded);
            assertEquals(320 * 2 * 2, decoded.length);
        }
        assertTrue(peak(decoded) > 2000);
        Opus.decoderRelease();
        // As the app takes it on: the recorder's two channels made one with the key the handshake brought.
        assertTrue(NoiseCancellation.hasCipherKey());
        NoiseCancellation.processBegin();
        byte[] mono = NoiseCancellation.processData(decoded);
        NoiseCancellation.processEnd();
        assertEquals(NoiseCancellation.OUTPUT_SIZE, mono.length);
        assertEquals((sample(decoded, 10) + sample(decoded, 11)) / 2, sample(mono, 5));
    }

    private static byte[] concat(List<byte[]> parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        parts.forEach(out::writeBytes);
        return out.toByteArray();
    }

    private static int sample(byte[] pcm, int index) {
        return (short) ((pcm[2 * index] & 0xFF) | (pcm[2 * index + 1] << 8));
    }

    private static int peak(byte[] pcm) {
        int peak = 0;
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            peak = Math.max(peak, Math.abs(sample(pcm, i / 2)));
        }
        return peak;
    }
}
