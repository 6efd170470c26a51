/*
 * Runs the BLE manager singleton against SimulatedRecorder devices under Robolectric and covers
 * scan filtering, the connect handshakes, queries, command retries, settings and binding.
 * SdkEvents receives every callback and writes it as a string line into events, so tests compare
 * lines; scanFinished holds the devices a finished scan returned. Recorder replies are awaited
 * with runUntil, which polls a condition for up to the given milliseconds, while SDK timeouts are
 * advanced by idling the main looper for a duration. scanAndConnect is static so that other tests
 * can reuse the same path up to the prepared event.
 */
package com.pelbedex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.pelbedex.ble.data.PelbeDexBleDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finding, connecting and talking to the recorder through PelbeDexBleManager, against the simulated device.
 */
@RunWith(RobolectricTestRunner.class)
public class RecorderConnectionTest {

    /**
     * Package-private so that other tests in this package can reuse the same address and mark.
     */
    static final String MAC = "C0:FF:EE:00:00:01";
    static final String ID_MARK = "A1B2C3";

    /**
     * One shared instance for all tests, so setUp initialises it again before each test, and a
     * test may re-init it with another key.
     */
    private final PelbeDexBleManager manager = PelbeDexBleManager.getInstance();
    private final SdkEvents events = new SdkEvents();
    /**
     * Closed in tearDown, so a test that fails midway still releases its simulated device.
     */
    private SimulatedRecorder recorder;

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication(), "TingNao");
        manager.enableBluetooth();
    }

    @After
    public void tearDown() {
        if (recorder != null) {
            recorder.close();
        }
    }

    /** Scans for the recorder by its id mark and connects to it, up to onBlePrepared. */
    static PelbeDexBleDevice scanAndConnect(PelbeDexBleManager manager, SimulatedRecorder recorder, SdkEvents events) {
        recorder.startAdvertising();
        // Scans for 1000 ms, filtering on this recorder's id mark, and reports into events.
        manager.scan(recorder.idMark, 1000, events);
        assertTrue(recorder.runUntil(() -> events.scanFinished != null, 5000));
        PelbeDexBleDevice device = events.scanFinished.get(0);
        // events serves as both of the listeners connect takes.
        manager.connect(device, events, events);
        assertTrue(recorder.runUntil(() -> events.has("prepared"), 5000));
        return device;
    }

    @Test
    public void scanFindsTheRecorderByItsIdMarkAndSkipsForeignDevices() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        SimulatedRecorder otherRecorder = new SimulatedRecorder("C0:FF:EE:00:00:02", "ZZ9999", 20);
        manager.scan(ID_MARK, 1000, events);
        BluetoothManager bluetooth = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        // A short record, and a foreign one whose first structure is not a flags, name or manufacturer one.
        SimulatedRecorder.advertise(bluetooth.getAdapter().getRemoteDevice("11:22:33:44:55:66"), new byte[] {2, 0x01, 0x06, 3, 0x09, 'a', 'b'});
        SimulatedRecorder.advertise(bluetooth.getAdapter().getRemoteDevice("11:22:33:44:55:77"),
                Arrays.copyOf(new byte[] {3, 0x03, 0x0F, 0x18, 5, 0x09, 'a', 'b', 'c', 'd'}, 40));
        otherRecorder.startAdvertising();
        recorder.startAdvertising();

        // Exactly one scanning line must appear: the two malformed records and the other
        // recorder's mark produce none.
        assertTrue(recorder.runUntil(() -> events.scanFinished != null, 5000));

        assertEquals(List.of("scanStarted true", "scanning " + MAC, "scanFinished 1"), events.events);
        PelbeDexBleDevice found = events.scanFinished.get(0);
        assertEquals(ID_MARK, found.getIdMark());
        // These values come from the advertised data; checkDevice below expects a different local
        // name for the same recorder.
        assertEquals("602", found.getDeviceCode());
        assertEquals("TinCard", found.getLocalName());
        assertEquals(20, found.getProtocolVersion());
        otherRecorder.close();
    }

    @Test
    public void checkDeviceBuildsTheRecorderFromItsManufacturerData() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);

        // Builds a device from address, mark and raw manufacturer bytes alone, with no scan.
        PelbeDexBleDevice device = manager.checkDevice(MAC, ID_MARK, recorder.manufacturerData());

        assertNotNull(device);
        assertEquals(ID_MARK, device.getIdMark());
        assertEquals("PelbeDex", device.getLocalName());
    }

    @Test
    public void connectsWithTheSdkKeyHandshakeAndAnswersQueries() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        PelbeDexBleDevice device = scanAndConnect(manager, recorder, events);

        manager.queryBattery(device);
        manager.queryVersion(device);
        manager.queryDeviceStorage(device);
        manager.queryAuthSN(device);
        manager.queryOffTime(device);
        List<String> expected = List.of("battery 0 1 87", "version 1.0.0 1.0", "storage " + recorder.storageTotal + " " + recorder.storageTotal,
                "authsn SN" + ID_MARK + " ID" + ID_MARK, "offtime true 300");
        // containsAll ignores order, because the replies may arrive in any order; each line must
        // match the format SdkEvents writes.
        assertTrue(recorder.runUntil(() -> events.events.containsAll(expected), 5000));

        // The device's handshake reply was taken: no SDK failure once the SDK's wait for it is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The connect sequence must have sent the key challenge, the clock and the OS type
        // commands.
        assertTrue(recorder.commands.containsAll(List.of("sdkkey", "rtc", "ostype")));
        assertFalse(events.hasPrefix("failed"));
        assertFalse(events.hasPrefix("commandFailed"));
        assertTrue(manager.isConnected(device));
        assertTrue(events.has("connected"));
    }

    @Test
    public void anUnansweredCommandIsSentAgainThenReportedFailed() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        PelbeDexBleDevice device = scanAndConnect(manager, recorder, events);

        manager.custom(device, "light", "1");
        // Two seconds of looper time cover the retries: four custom commands are sent in all, then
        // one commandFailed line names the command and its key, and the link stays up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(4, recorder.commands.stream().filter("custom"::equals).count());
        assertEquals(List.of("commandFailed custom#light"), lines("commandFailed"));
        assertTrue(manager.isConnected(device));
    }

    @Test
    public void aWrongHandshakeReplyFailsTheConnection() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        // The recorder answers the SDK key challenge wrongly, so the connection fails only after
        // the SDK's wait runs out.
        recorder.wrongSdkKeyReply = true;
        PelbeDexBleDevice device = scanAndConnect(manager, recorder, events);

        // The SDK sends its challenge again, then gives the device 10 s before it fails the connection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));

        assertTrue(recorder.commands.contains("sdkkey"));
        assertTrue(events.has("failed SDK"));
        assertTrue(events.has("disconnected true"));
        assertFalse(manager.isConnected(device));
    }

    @Test
    public void aRecorderThatChecksTheAppKeyRefusesIt() {
        // A key of the length protocol 21 asks for; the device has none registered, so it refuses any.
        manager.init(RuntimeEnvironment.getApplication(), "tingnao-app-0001");
        // Protocol 21 makes the recorder check the app key instead of the SDK key, so sdkkey is
        // never sent.
        recorder = new SimulatedRecorder(MAC, ID_MARK, 21);
        PelbeDexBleDevice device = scanAndConnect(manager, recorder, events);

        assertTrue(recorder.runUntil(() -> events.has("disconnected true"), 5000));
        assertTrue(recorder.commands.contains("appkey"));
        assertFalse(recorder.commands.contains("sdkkey"));
        assertTrue(events.has("failed APP_KEY"));
        assertFalse(manager.isConnected(device));
    }

    @Test
    public void settingsAndBindingReachTheRecorder() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        PelbeDexBleDevice device = scanAndConnect(manager, recorder, events);

        // Each value is set and then read back by a query, so each prefix ends up with two
        // identical lines, one after the set and one after the query.
        manager.setOffTime(device, 600);
        manager.setBleName(device, "MyCard");
        manager.setMicGain(device, 1, 15, 16);
        manager.boundDevice(device, false);
        assertTrue(recorder.runUntil(() -> events.has("bound true true"), 5000));
        assertTrue(device.hasState(PelbeDexBleDevice.STATE_BOUND));
        manager.queryOffTime(device);
        manager.queryBleName(device);
        manager.queryMicGain(device, 1);
        manager.unboundDevice(device, false, false);
        assertTrue(recorder.runUntil(() -> events.has("unbound true"), 5000));

        assertEquals(List.of("offtime true 600", "offtime true 600"), lines("offtime"));
        assertEquals(List.of("blename true MyCard", "blename true MyCard"), lines("blename"));
        assertEquals(List.of("micgain true 1 15 16", "micgain true 1 15 16"), lines("micgain"));
        assertEquals(600, recorder.offTime);
        assertEquals("MyCard", recorder.bleName);
        // After unbinding, both the recorder's flag and the device's bound state must be clear.
        assertFalse(recorder.bound);
        assertFalse(device.hasState(PelbeDexBleDevice.STATE_BOUND));
    }

    /**
     * Events starting with prefix, kept in the order they were received.
     */
    private List<String> lines(String prefix) {
        List<String> out = new ArrayList<>();
        for (String event : events.events) {
            if (event.startsWith(prefix)) {
                out.add(event);
            }
        }
        return out;
    }
}
