/*
 * Each test builds a SimulatedRecorder, drives the app through a TinCardHost by method name and
 * map arguments, then runs the simulation with runUntil until the expected event or answer appears
 * or the wait runs out. The static connect, info and data helpers are shared with
 * TinCardFilesTest, which connects the same way before working on files. setUp picks the host by
 * the parameter and turns the shadow Bluetooth adapter on; tearDown closes any recorder a test
 * made.
 */
package com.bradarex.tingnaoai.uni_tincard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;

import com.pelbedex.ble.SimulatedRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * The recorder's device jobs on both hosts (the uni-app module and the Flutter channel), against the simulated
 * device: initialising, scanning, connecting, the device's information, its settings and binding.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TinCardDeviceTest {

    /**
     * The simulated recorder's address, checked back in the scan event and in the device info.
     */
    static final String MAC = "C0:FF:EE:00:00:07";
    /** The id mark the hosts scan for. */
    static final String ID_MARK = "TnCard";

    /**
     * Every test runs twice, once per host name; TinCardFilesTest reuses this list so both classes
     * cover the same hosts.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> hosts() {
        return List.of(new Object[] {"uni"}, new Object[] {"flutter"});
    }

    /**
     * "uni" or "flutter"; setUp chooses the host from it.
     */
    private final String kind;
    private TinCardHost host;
    private SimulatedRecorder recorder;

    public TinCardDeviceTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void setUp() {
        host = "uni".equals(kind) ? TinCardHost.uni() : TinCardHost.flutter();
        // Enables the shadow adapter so the app finds Bluetooth on; isBlueEnable then answers
        // true.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The permissions test makes no recorder, so the field can still be null here.
        if (recorder != null) {
            recorder.close();
        }
    }

    /** Initialises the host's TinCard part, scans for the recorder and connects to it, up to its first answers. */
    static void connect(TinCardHost host, SimulatedRecorder recorder) {
        // initTinCard answers its status as the string "true", while stopScan below answers a
        // Boolean success.
        assertEquals("true", host.call("initTinCard", Map.of()).last().get("status"));
        host.call("startScan", Map.of());
        // Advertising starts only after the scan has begun, and runUntil waits up to 5000 for
        // onScanning, failing the test if it never comes.
        recorder.startAdvertising();
        assertTrue(recorder.runUntil(() -> host.has("onScanning"), 5000));
        assertEquals(true, host.call("stopScan", Map.of()).last().get("success"));
        host.call("connectToDevice", Map.of("connectedDeviceMac", recorder.mac));
        // The connection counts as done only once the app has reported onConnectSuccess and the
        // recorder has received "ostype".
        assertTrue(recorder.runUntil(() -> host.has("onConnectSuccess") && recorder.commands.contains("ostype"), 5000));
        // getDeviceInfo is asked again on each check until its battery (a boxed Integer) equals
        // the recorder's level, so the first answers have been read.
        assertTrue(recorder.runUntil(() -> Integer.valueOf(recorder.batteryLevel).equals(info(host).get("battery")), 5000));
    }

    static Map<String, Object> info(TinCardHost host) {
        // The "data" map of the last answer getDeviceInfo gave; a call with no answer yet makes
        // this throw.
        return data(host.call("getDeviceInfo", Map.of()).last());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> data(Map<String, Object> answer) {
        // Unchecked cast: a missing "data" entry gives null.
        return (Map<String, Object>) answer.get("data");
    }

    @Test
    public void scansConnectsReadsTheDeviceAndDisconnects() {
        // The third argument is read back below as protocolVersion 20.
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        connect(host, recorder);
        assertEquals(true, host.call("isBlueEnable", Map.of()).last().get("status"));

        // The scan event nests the device under "deviceData", whose deviceMac must be this
        // recorder's.
        assertEquals(MAC, data(host.last("onScanning"), "deviceData").get("deviceMac"));
        Map<String, Object> info = info(host);
        assertEquals(MAC, info.get("deviceMac"));
        assertEquals("1.0.0", info.get("softwareVersion"));
        assertEquals("1.0", info.get("hardwareVersion"));
        // "SN" followed by the id mark is the serial the simulator reports.
        assertEquals("SN" + ID_MARK, info.get("authSN"));
        assertEquals(300, info.get("offTime"));
        assertEquals(20, info.get("protocolVersion"));
        // The commands the app sent while connecting, in any order.
        assertTrue(recorder.commands.containsAll(List.of("sdkkey", "battery", "version", "mem", "authsn", "cofftime")));
        assertEquals(true, host.call("isConnected", Map.of()).last().get("status"));

        assertEquals(true, host.call("disconnect", Map.of()).last().get("success"));
        assertTrue(recorder.runUntil(() -> host.has("onDisConnected"), 5000));
        assertEquals(false, host.call("isConnected", Map.of()).last().get("status"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(Map<String, Object> event, String key) {
        return (Map<String, Object>) event.get(key);
    }

    @Test
    public void aRecorderThatAsksForTheAppKeyIsRefused() {
        // A recorder with protocol 21 asks for the app key during connection.
        recorder = new SimulatedRecorder(MAC, ID_MARK, 21);
        host.call("initTinCard", Map.of());
        host.call("startScan", Map.of());
        recorder.startAdvertising();
        assertTrue(recorder.runUntil(() -> host.has("onScanning"), 5000));
        // No stopScan here: the connect still goes ahead while scanning.
        host.call("connectToDevice", Map.of("connectedDeviceMac", MAC));

        // The app key stays hidden, so the app has none to offer and ends the connection itself.
        assertTrue(recorder.runUntil(() -> host.has("onDisConnected"), 5000));
        assertEquals("APP_KEY", host.last("onBleFailed").get("errorType"));
        assertFalse(recorder.commands.contains("appkey"));
        assertFalse(recorder.isConnected());
        assertEquals(false, host.call("isConnected", Map.of()).last().get("status"));
    }

    @Test
    public void settingsAndBindingReachTheRecorder() {
        recorder = new SimulatedRecorder(MAC, ID_MARK, 20);
        connect(host, recorder);

        host.call("boundDevice", Map.of());
        assertTrue(recorder.runUntil(() -> host.has("onBound"), 5000));
        assertEquals(true, data(host.call("isDeviceBounded", Map.of()).last()).get("bound"));
        // Unbinding with cleanPara and formatFlash both false answers success at once; onUnBound
        // follows from the device.
        assertEquals(true, host.call("unboundDevice", Map.of("cleanPara", false, "formatFlash", false)).last().get("success"));
        assertTrue(recorder.runUntil(() -> host.has("onUnBound"), 5000));
        assertEquals(false, data(host.call("isDeviceBounded", Map.of()).last()).get("bound"));

        host.call("setOffTime", Map.of("offTime", 600));
        host.call("setBleName", Map.of("bleName", "MyCard"));
        // Mode 1 with gains 15 and 16; the recorder stores them as micGain[mode][mic], so
        // micGain[1][0] becomes 15.
        assertEquals(true, host.call("setMicGain", Map.of("mode", 1, "mic1Gain", 15, "mic2Gain", 16)).last().get("success"));
        assertTrue(recorder.runUntil(() -> host.has("onOffTime") && host.has("onBleName") && host.has("onMicGain"), 5000));
        // Clearing the recorded events lets the next has("onMicGain") wait for the query's answer,
        // not the one from setMicGain.
        host.eventNames.clear();
        host.eventData.clear();
        assertEquals(true, host.call("queryMicGain", Map.of("mode", 1)).last().get("success"));
        assertTrue(recorder.runUntil(() -> host.has("onMicGain"), 5000));

        assertEquals(600, recorder.offTime);
        assertEquals("MyCard", recorder.bleName);
        assertEquals(15, recorder.micGain[1][0]);
        // mic2Gain 16 comes from the query's onMicGain, read back from the device.
        assertEquals(16, data(host.last("onMicGain")).get("mic2Gain"));
        assertFalse(recorder.bound);
        assertEquals(600, info(host).get("offTime"));
        assertEquals("MyCard", info(host).get("bleName"));
    }

    @Test
    public void permissionsAreAskedForAndTheAnswerComesBack() {
        // The reply fills in only after the permission screen is answered, so the same Reply is
        // read after answerPermissionScreen.
        TinCardHost.Reply asked = host.call("requestPermissionsOnly", Map.of());
        host.answerPermissionScreen(false);
        assertEquals(false, asked.last().get("hasPermission"));
        // A refusal answers hasPermission as a Boolean and status as the string "false".
        assertEquals("false", asked.last().get("status"));

        asked = host.call("requestPermissionsOnly", Map.of());
        host.answerPermissionScreen(true);
        assertEquals(true, asked.last().get("hasPermission"));

        // Once granted, the answer comes at once, without the screen.
        assertEquals("true", host.call("requestPermissionsOnly", Map.of()).last().get("status"));
    }
}
