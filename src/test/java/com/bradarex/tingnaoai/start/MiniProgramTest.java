/*
 * Moves between the Flutter shell and the uni-app mini-program, checking which activity is in
 * front, the cached Flutter engine, the stored uid and the lines each side receives. The shell's
 * openUniPage starts DCUniMPActivity cold, passing the request as tn_* values. While it runs,
 * later requests reuse its task and reach JS as tnOnDemandNav. The mini-program's modules push
 * events into the shell engine and routes into the engine behind SecondActivity, and its own
 * events finish it or send the app to the back.
 */
package com.bradarex.tingnaoai.start;

import static com.bradarex.tingnaoai.start.LaunchAndShellTest.SHELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.blankj.utilcode.util.SPUtils;
import com.bradarex.tingnaoai.SecondActivity;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;

import io.dcloud.feature.sdk.multi.DCUniMPActivity;

import org.junit.Test;

/** The uni-app mini-program: opened on demand from the shell, its events, and its modules that reach Flutter. */
public class MiniProgramTest extends StartedApp {

    @Test
    public void theShellOpensTheMiniProgramColdThenWarmAndItsEventsComeBack() {
        agree();
        run.play("flutter com.tingnaoai/router openUniPage {\"page\": \"detail\"}");
        assertTrue(top() instanceof DCUniMPActivity);
        // A cold start carries tn_on_demand 1, the method name, and its arguments as an escaped
        // JSON string.
        assertTrue(run.screen(), run.screen().contains("\"tn_on_demand\":\"1\",\"tn_method\":\"openUniPage\",\"tn_args\":\"{\\\"page\\\":\\\"detail\\\"}\""));

        // No engine is cached until the mini-program reports onLaunch; SendUIDToAppEvent then
        // stores its uid under "uuid".
        assertNull(FlutterEngineManager.getCachedEngine());
        run.play("uni event onLaunch {}", "uni event SendUIDToAppEvent {\"uid\": \"1001\"}");
        assertNotNull(FlutterEngineManager.getCachedEngine());
        assertEquals("1001", SPUtils.getInstance().getString("uuid"));

        // back on the shell, the running mini-program is reused: its task comes forward with the new page
        run.play("intent launch", "flutter com.tingnaoai/router dispatchUniPage {\"event\": \"openLiveRecordPage\"}");
        // A warm dispatch reaches JS as tnOnDemandNav and brings the existing task forward, so
        // DCUniMPActivity has still started only once.
        assertSaw("js <= tnOnDemandNav {\"args\":\"{\\\"event\\\":\\\"openLiveRecordPage\\\"}\",\"method\":\"dispatchUniPage\"}");
        assertSaw("system: the task of DCUniMPActivity comes to the front");
        assertEquals(1, run.lines.stream().filter(l -> l.contains("DCUniMPActivity starts")).count());

        // returnToFlutterShell finishes only DCUniMPActivity, while closeApp sends MainActivity's
        // task to the back.
        run.play("uni event returnToFlutterShell {}");
        assertSaw("system: DCUniMPActivity finished");
        run.play("uni event closeApp {}");
        assertSaw("system: MainActivity's task goes to the back");

        // closed, it opens cold again
        run.play("flutter com.tingnaoai/router openUniPage {\"page\": \"other\"}");
        // Once finished, the mini-program starts from scratch on the next openUniPage, which
        // brings the start count to 2.
        assertEquals(2, run.lines.stream().filter(l -> l.contains("DCUniMPActivity starts")).count());
    }

    @Test
    public void theMiniProgramsFlutterModuleReachesDartAndSecondActivityAnswersWithGlobalEvents() {
        agree();
        // The token and team_id given to syncData come back from getCachedSharedData.
        // uniSendEventToFlutter without an event and uniSendParamsToFlutter without a route each
        // answer success false with a message instead of reaching Dart.
        run.play("flutter com.tingnaoai/router openUniPage {}",
                "uni TNFlutterModule initFlutter {}",
                "uni TNFlutterModule syncData {\"token\": \"abc\", \"team_id\": \"9\"}",
                "uni TNFlutterModule getCachedSharedData {}",
                "uni TNFlutterModule uniSendEventToFlutter {\"event\": \"refresh\", \"params\": {\"a\": 1}}",
                "uni TNFlutterModule uniSendEventToFlutter {}",
                "uni TNFlutterModule uniSendParamsToFlutter {}");
        assertNotNull(FlutterEngineManager.getCachedEngine());
        assertSaw("uni => returned {\"team_id\":\"9\",\"token\":\"abc\"}");
        assertSaw(SHELL + "onUniEvent {\"event\":\"refresh\",\"params\":{\"a\":1}}");
        assertSaw("uni => {\"success\":false,\"message\":\"event is required\"}");
        assertSaw("uni => {\"success\":false,\"message\":\"route is required\"}");

        // A route with params opens SecondActivity and is pushed as navigate to
        // tingnaoai_flutter_engine, not to the shell engine.
        run.play("uni TNFlutterModule uniSendParamsToFlutter {\"route\": \"/detail\", \"params\": {\"id\": 5}}");
        assertTrue(top() instanceof SecondActivity);
        assertSaw("dart <= [tingnaoai_flutter_engine] com.tingnaoai/router navigate {\"route\":\"/detail\",\"params\":{\"id\":5}}");

        // the Flutter page asks for a mini-program page: the JS side gets it as a global event, and once that page is
        // ready the mini-program comes forward and the Flutter page stays until it is left
        run.play("flutter com.tingnaoai/router openAIQA {\"q\": \"hi\"}");
        assertSaw("js <= global openAIQA {\"q\":\"hi\"}");
        // After switchFromFlutterToUni and a 3500 ms wait, DCUniMPActivity is on top while
        // SecondActivity is still alive beneath it.
        run.play("uni TNFlutterModule switchFromFlutterToUni {}", "wait 3500");
        assertTrue(top() instanceof DCUniMPActivity);
        assertNotNull(run.system.find(SecondActivity.class));
    }

    @Test
    public void onceTheEmbeddedFlutterPageIsGoneRoutesReachTheEngineThatStays() {
        agree();
        // The embedded TNFlutterFragment runs on the same engine. After returnToFlutterShell
        // closes the mini-program, a route sent from the reopened one still reaches that engine.
        run.play("flutter com.tingnaoai/router openUniPage {}",
                "uni TNFlutterModule initFlutter {}",
                "uni component TNFlutterFragment {\"route\": \"/embedded\"}",
                "uni event returnToFlutterShell {}",
                "flutter com.tingnaoai/router openUniPage {}",
                "uni TNFlutterModule uniSendParamsToFlutter {\"route\": \"/detail\"}");
        // the hot push, then SecondActivity's own: both reach the engine that stays
        String navigate = "dart <= [tingnaoai_flutter_engine] com.tingnaoai/router navigate {\"route\":\"/detail\",\"params\":{}}";
        assertEquals(2, run.lines.stream().filter(l -> l.contains(navigate)).count());
    }

    @Test
    public void theShellAndTabBarModulesActOnTheShellAndTheEmbeddedPage() {
        agree();
        // Selecting index 1 with switchTab reports key folder to JS as a global event, and a
        // recording duration of 5 shows as 00:05.
        run.play("flutter com.tingnaoai/router openUniPage {}",
                "uni component TNFlutterFragment {\"route\": \"/embedded\"}",
                "uni TNSystemTabBarModule show {}",
                "uni TNSystemTabBarModule select {\"index\": 1, \"switchTab\": true}",
                "uni TNSystemTabBarModule updateRecordingState {\"isRecording\": true, \"duration\": 5}");
        assertSaw("js <= global tnSystemTabBarClick {\"index\":1,\"key\":\"folder\"}");
        assertTrue(run.screen(), run.screen().contains("00:05"));

        // the shell laid over the mini-program: its tabs switch the mini-program's, and it hides on request
        run.play("uni TNFlutterShellModule install {}");
        assertTrue(run.screen(), run.screen().contains("<FlutterView /tab-shell>"));
        run.play("flutter com.tingnaoai/flutter_shell onTabSelected {\"engine\": \"uni\", \"index\": 2, \"route\": \"pages/mine\"}",
                "flutter com.tingnaoai/flutter_shell openUniPage {\"route\": \"pages/detail\"}");
        assertSaw("js <= global tnFlutterShellTab {\"route\":\"pages/mine\",\"index\":2}");
        assertSaw("js <= global tnFlutterShellOpenUni {\"route\":\"pages/detail\"}");
        // setHidden with true removes the overlay view from the screen.
        run.play("uni TNFlutterShellModule setHidden {\"hidden\": true}");
        assertFalse(run.screen(), run.screen().contains("<FlutterView /tab-shell>"));

        // bringShellToFront brings ShellFlutterActivity forward from inside the mini-program.
        run.play("uni TNFlutterShellModule bringShellToFront {}");
        assertSaw("system: ShellFlutterActivity comes forward");
    }
}
