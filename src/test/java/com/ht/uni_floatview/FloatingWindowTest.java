/*
 * Drives the floating overlay end to end under Robolectric: each test sends method calls on the
 * bridge's channel the way Dart would, starts the service from the intent the bridge queued, and
 * inspects the views that the shadow window manager holds. Replies come back through
 * CapturedResult. Calls the bridge makes toward Dart are collected in toDart in arrival order, so
 * tests index them from 0. The main looper must be idled after every call or click, because
 * replies and calls toward Dart are only seen once it has run. show must run first in a test,
 * since it sets the service field that later assertions read.
 */
package com.ht.uni_floatview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.bradarex.tingnaoai.flutter.FlutterFloatViewBridge;
import com.bradarex.tingnaoai.host.CapturedResult;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The floating window over other apps, driven from the Dart side through the flutter_floatview channel. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the test application; the bridge is attached to this engine, so all channel traffic
     * in a test goes through it.
     */
    private final FlutterEngine engine = new FlutterEngine(app);
    /**
     * JUnit makes a fresh test instance for each method, so this list starts empty in every test
     * and indexes 0 and 1 refer to that test's own calls.
     */
    private final List<MethodCall> toDart = new ArrayList<>();
    /**
     * Set by show and null until then; tests that check isStoppedBySelf rely on show having run.
     */
    private ServiceController<FloatingWinService> service;

    @Before
    public void attach() {
        // The bridge is a singleton, so it is attached to this test's engine before each test and
        // detached after it.
        FlutterFloatViewBridge.getInstance().attachToEngine(engine, app);
        // Every call the bridge makes toward Dart lands here and is only recorded; the result
        // handler is never answered.
        engine.getDartExecutor().setDartSide((channel, call, result) -> toDart.add(call));
    }

    @After
    public void detach() {
        FlutterFloatViewBridge.getInstance().detachFromEngine();
    }

    @Test
    public void showFloatingStartsBothWindowsWithTheSmallOneHidden() {
        // Index 0 is the big window and index 1 the small one, in the order the service added them
        // to the window manager.
        List<View> windows = show(Map.of("initialTime", 90, "needTransView", 1));

        assertEquals(2, windows.size());
        assertEquals(View.VISIBLE, windows.get(0).getVisibility());
        assertNotNull(windows.get(0).findViewById(R.id.tvContent));
        assertEquals(View.GONE, windows.get(1).getVisibility());
        // Showing also puts the service in the foreground, so a foreground notification must
        // exist.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        // the fold button of a translating recording swaps to the small window
        windows.get(0).findViewById(R.id.ivIconApp).performClick();
        assertEquals(View.GONE, windows.get(0).getVisibility());
        assertEquals(View.VISIBLE, windows.get(1).getVisibility());
    }

    @Test
    public void contentAndContentTypeBroadcastsChangeWhatItShows() {
        // The window starts with contentType 1, and each setContentType below switches panes on
        // the already shown view.
        View window = show(Map.of("recordType", 1, "contentType", 1)).get(0);

        // Mode 0 hides the single pane and shows the two stacked panes, and the mode button gets
        // the double icon.
        dart("setContentType", Map.of("contentType", 0));
        assertEquals(View.GONE, window.findViewById(R.id.svContent).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.svDoubleTopContent).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(R.id.svDoubleBottomContent).getVisibility());
        assertEquals(R.mipmap.icon_float_double, modeIcon(window));
        // In mode 0 the source text goes to the top pane and the translation to the bottom pane.
        dart("setContentData", Map.of("contentData", "你好", "transAfterContentData", "hello", "recordType", 1));
        assertEquals("你好", text(window, R.id.tvDoubleTopContent));
        assertEquals("hello", text(window, R.id.tvDoubleBottomContent));

        // mode 2 shows the translation in the single pane, with the icon the mode button gives mode 2
        dart("setContentType", Map.of("contentType", 2));
        assertEquals(View.VISIBLE, window.findViewById(R.id.svContent).getVisibility());
        assertEquals(View.GONE, window.findViewById(R.id.svDoubleTopContent).getVisibility());
        assertEquals(R.mipmap.icon_float_after, modeIcon(window));
        dart("setContentData", Map.of("contentData", "再见", "transAfterContentData", "goodbye", "recordType", 1));
        assertEquals("goodbye", text(window, R.id.tvContent));

        // Returning to mode 1 restores the normal icon; with recordType 0 the mode button is
        // hidden even though a mode is set.
        dart("setContentType", Map.of("contentType", 1));
        assertEquals(R.mipmap.icon_float_normal, modeIcon(window));
        dart("setContentData", Map.of("contentData", "原文", "transAfterContentData", "source", "recordType", 0));
        assertEquals("原文", text(window, R.id.tvContent));
        assertEquals(View.GONE, window.findViewById(R.id.imgChangeMode).getVisibility());
    }

    @Test
    public void itsButtonsTellTheDartSideWhichWasClicked() {
        View window = show(Map.of("recordType", 1)).get(0);

        // The bigger button does two things: it reports clickType bigger to Dart and enlarges the
        // text locally, to exactly 24 sp after one click.
        window.findViewById(R.id.rlBigger).performClick();
        // The call toward Dart is only recorded after the main looper runs, so it is idled before
        // toDart is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onFloatClick", toDart.get(0).method);
        assertEquals("bigger", toDart.get(0).<String>argument("clickType"));
        TextView content = window.findViewById(R.id.tvContent);
        // The text size is converted with the app's display metrics so that it matches the pixel
        // size TextView reports; the tolerance is 0.01 px.
        float sp24 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, app.getResources().getDisplayMetrics());
        assertEquals(sp24, content.getTextSize(), 0.01f);

        // without translation the fold button closes the window
        window.findViewById(R.id.ivIconApp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("iconApp", toDart.get(1).<String>argument("clickType"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theSmallWindowsPauseAndResumeReachTheDartSide() throws Exception {
        // Folding first makes the small window visible; its setButton then toggles between pause
        // and resume.
        List<View> windows = show(Map.of("needTransView", 1));
        windows.get(0).findViewById(R.id.ivIconApp).performClick();
        View pauseResume = windows.get(1).findViewById(R.id.setButton);

        pauseResume.performClick();
        Thread.sleep(600); // a second tap within 500 ms (the clock's time) is ignored
        pauseResume.performClick();
        // Both taps are reported in order, pause first and then resume, which shows the toggle
        // flipped between them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onFloatClick", toDart.get(0).method);
        assertEquals("pause", toDart.get(0).<String>argument("clickType"));
        assertEquals("resume", toDart.get(1).<String>argument("clickType"));
    }

    @Test
    public void theExitButtonOpensTheAppAndClosesTheWindow() {
        // Even with no arguments the window shows; the exit button reports to Dart, opens the main
        // activity and stops the service.
        show(Map.of()).get(0).findViewById(R.id.rlExit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("exit", toDart.get(0).<String>argument("clickType"));
        // getNextStartedActivity takes the oldest activity start Robolectric recorded, so this
        // must be the first activity started in the test.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(".MainActivity", opened.getComponent().getShortClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void playbackWarningShowsAndHidesItself() {
        show(Map.of());
        // setPackage limits the broadcast to this app's package.
        app.sendBroadcast(new Intent("com.ht.action.PLAYBACK_STATE_CHANGED").setPackage(app.getPackageName())
                .putExtra("isPlaying", true));
        shadowOf(Looper.getMainLooper()).idle();
        // The warning is added as a third window on top of the two windows from show.
        List<View> windows = windows();
        assertEquals(3, windows.size());
        // Only the fixed ending is compared, because the text begins with a count that changes as
        // time passes.
        assertTrue(text(windows.get(2), R.id.tvWarningCountdown).endsWith("s后提示消失"));

        // Six seconds of looper time let the warning remove itself, which leaves the two original
        // windows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(2, windows().size());
    }

    @Test
    public void overlayPermissionIsAskedInSettingsAndThenAnsweredAsAvailable() {
        // Robolectric reports overlay drawing as not allowed by default, so the first check
        // answers success false.
        assertEquals(false, ((Map<?, ?>) dart("checkOverlayEnable", null)).get("success"));

        // The request answers true at once and opens the system overlay settings screen for this
        // package's URI.
        assertEquals(true, dart("setOverlayPermission", null));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Granting the permission through the shadow changes the answer of the next check without
        // reopening settings.
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("悬浮窗权限可用", ((Map<?, ?>) dart("checkOverlayEnable", null)).get("message"));
    }

    @Test
    public void closeFloatingRemovesIt() {
        show(Map.of());
        // closeFloating removes nothing itself; it starts the service again with the close action,
        // and the test delivers that as start id 2.
        assertEquals(true, dart("closeFloating", null));

        Intent close = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWinService.ACTION_CLOSE_FLOATING, close.getAction());
        service.withIntent(close).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Robolectric does not destroy a service on stopSelf, so it is destroyed explicitly before
        // the windows are checked.
        service.destroy();
        assertTrue(windows().isEmpty());
    }

    /** Dart asks for the window; the system starts the service the bridge asked for. */
    private List<View> show(Map<String, Object> args) {
        // showFloating must answer true before the queued service start is read.
        assertEquals(true, dart("showFloating", new HashMap<>(args)));
        Intent start = shadowOf(app).getNextStartedService();
        // Robolectric starts no service by itself, so the intent the bridge queued is built into a
        // controller that runs onCreate and then onStartCommand with start id 1.
        service = Robolectric.buildService(FloatingWinService.class, start).create().startCommand(0, 1);
        // Idling lets posted window work finish before the views are collected.
        shadowOf(Looper.getMainLooper()).idle();
        return windows();
    }

    private List<View> windows() {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // These are the views in the order they were added, including ones that are GONE, so
        // indexes stay stable while visibility changes.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private Object dart(String method, Object args) {
        CapturedResult reply = new CapturedResult();
        // callApp delivers the call as if Dart had invoked the channel; the reply is filled in
        // only after the looper runs, which is why it is idled before value is read.
        engine.getDartExecutor().callApp(FlutterFloatViewBridge.METHOD_CHANNEL, method, args, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.value;
    }

    private static int modeIcon(View window) {
        // Identifies the icon by the resource id the shadow recorded for the background drawable,
        // because drawables themselves cannot be compared.
        return shadowOf(window.findViewById(R.id.imgChangeMode).getBackground()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
