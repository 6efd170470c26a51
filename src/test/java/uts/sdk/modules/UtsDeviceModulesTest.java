/*
 * Drives the vibration and OS-info modules through a UTSJSBridge bound to a Robolectric activity.
 * Each call passes a module.method name and a JSON argument string, as the JS side does, and
 * records any callbacks the module fires. Every test gets a fresh activity and bridge, and the
 * bridge is destroyed afterwards.
 */
package uts.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import io.dcloud.uts.UTSJSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** hanmakerVibrate and hanmakerGetOs as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtsDeviceModulesTest {

    private Activity activity;
    private UTSJSBridge bridge;
    /**
     * Parallel lists: entry i holds the name and the first argument of the i-th callback. They are
     * shared across calls, so a test that makes several calls clears them first.
     */
    private final List<String> callbacks = new ArrayList<>();
    private final List<Object> callbackArgs = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new UTSJSBridge(activity);
    }

    @After
    public void tearDown() {
        bridge.destroy();
    }

    /**
     * Returns the module's synchronous answer, which may be null, and records callbacks in the
     * order they fire.
     */
    private Object js(String function, String args) {
        return bridge.call(function, args, (name, values) -> {
            callbacks.add(name);
            callbackArgs.add(values.get(0));
        });
    }

    /**
     * The shadow vibrator keeps only the most recent duration, so each check sees the last vibrate
     * call.
     */
    private long vibratedMs() {
        return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    @Test
    public void vibrateRunsForEachTypesLengthAndCallsSuccessThenComplete() {
        String[] types = {"light", "medium", "heavy", "system", "other"};
        // Paired with types by index, for example "heavy" gives 100 ms, and an unknown type such
        // as "other" gives 30 ms.
        long[] lengths = {10, 50, 100, 200, 30};
        for (int i = 0; i < types.length; i++) {
            callbacks.clear();
            callbackArgs.clear();
            js("hanmakerVibrate.vibrate",
                    "{\"type\":\"" + types[i] + "\",\"success\":1,\"fail\":1,\"complete\":1}");

            assertEquals(types[i], lengths[i], vibratedMs());
            assertEquals(List.of("success", "complete"), callbacks);
            Map<String, Object> ok = Map.of("success", true, "message", "震动执行成功");
            assertEquals(List.of(ok, ok), callbackArgs);
        }

        // Without a type the duration falls back to 10 ms, the same as "light".
        js("hanmakerVibrate.vibrate", "{\"complete\":1}");
        assertEquals(10, vibratedMs());
    }

    @Test
    public void vibrateSyncAnswersItsResult() {
        // Takes the type as a bare JSON string instead of an options object, and answers directly
        // rather than through callbacks.
        Object result = js("hanmakerVibrate.vibrateSync", "\"heavy\"");

        assertEquals(Map.of("success", true, "message", "震动执行成功"), result);
        assertEquals(100, vibratedMs());
    }

    @Test
    public void osInfoAnswersFromTheBuildValues() {
        ShadowBuild.setModel("TN-R1");
        ShadowBuild.setManufacturer("Bradarex");
        ShadowBuild.setBrand("TingNao");
        ShadowBuild.setVersionRelease("15");
        ShadowBuild.setFingerprint("TingNao/tn_r1/r1:15/AP3A/1:user/release-keys");

        assertEquals("TN-R1", js("hanmakerGetOs.getDeviceModel", null));
        assertEquals("15", js("hanmakerGetOs.getAndroidVersion", null));
        // Compared as a number against the runtime's own SDK level, because the test never sets
        // it.
        assertEquals(Build.VERSION.SDK_INT, js("hanmakerGetOs.getSdkVersion", null));
        assertEquals("Bradarex", js("hanmakerGetOs.getManufacturer", null));
        assertEquals("TingNao", js("hanmakerGetOs.getBrand", null));
        assertEquals(false, js("hanmakerGetOs.isHarmonyOS", null));

        // Only the fingerprint changes here, so the flip to true shows the check reads the
        // fingerprint while the host stays unmarked.
        ShadowBuild.setFingerprint("HUAWEI/ALN-AL00/HWALN:12/HUAWEIALN-AL00/104:user/release-keys HarmonyOS");
        assertEquals(true, js("hanmakerGetOs.isHarmonyOS", null));
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) js("hanmakerGetOs.getHarmonyOSInfo", null);
        assertEquals(true, info.get("isHarmonyOS"));
        assertEquals(true, info.get("buildFingerprintContainsHarmony"));
        assertEquals(false, info.get("buildHostContainsHarmony"));
        assertTrue(info.containsKey("emuiVersion"));
        // The info map holds the SDK level as a string, unlike the integer from getSdkVersion.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.get("buildVersionSdk"));
    }
}
