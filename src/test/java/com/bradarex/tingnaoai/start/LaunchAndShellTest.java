/*
 * Drives the started app through scripted steps on a shared run and checks what it leaves behind:
 * screen text, the ordered lines in run.lines, stored preferences, shortcuts and Robolectric logs.
 * Each test first sets up consent, either by tapping through the agreement (agree) or by storing
 * it (consentStored). It then plays taps, intents and method-channel calls and asserts on the
 * lines they produce. Every line the shell engine sends to Dart starts with SHELL, so expected
 * lines are built by appending a method name and its JSON arguments.
 */
package com.bradarex.tingnaoai.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutManager;

import com.blankj.utilcode.util.SPUtils;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.TnApplicaion;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

/** The program's start: consent, the Flutter shell, native logs and file picking on the Dart side. */
public class LaunchAndShellTest extends StartedApp {
    /**
     * MiniProgramTest imports this prefix statically; the trailing space separates the channel
     * name from the method name appended after it.
     */
    static final String SHELL = "dart <= [tingnaoai_flutter_shell_engine] com.tingnaoai/router ";

    @Test
    public void disagreeingTwiceClosesTheAppWithoutConsent() {
        run.launch();
        assertTrue(run.screen(), run.screen().contains("用户协议和隐私政策"));

        run.play("tap 不同意");
        assertTrue(run.screen(), run.screen().contains("温馨提示"));
        run.play("tap 不同意并退出");

        // Declining twice must finish MainActivity without ever starting the shell, and the
        // "protocl" preference must stay at its default of 0, so no consent is recorded.
        assertSaw("system: MainActivity finished");
        assertNull(run.system.find(ShellFlutterActivity.class));
        assertEquals(0, SPUtils.getInstance().getInt("protocl", 0));
    }

    @Test
    public void agreeingStoresConsentInitsThirdPartiesAndOpensTheShell() {
        agree();

        // After agreeing, "protocl" reads 1, the first dynamic shortcut is labelled 录音, and the
        // third-party init shows up in the LogProducerClient logs.
        assertEquals(1, SPUtils.getInstance().getInt("protocl", 0));
        assertTrue(top() instanceof ShellFlutterActivity);
        assertEquals("录音", shortcuts().getDynamicShortcuts().get(0).getShortLabel().toString());
        assertTrue(ShadowLog.getLogsForTag("LogProducerClient").stream().anyMatch(l -> l.msg.contains("third_sdk_init")));
        // The push client id is not sent at once, so this absence check must run before the wait;
        // after 3500 ms the shell sends an onUniEvent carrying the id that PushManager reports.
        assertNotSaw("setPushClientId");

        run.play("wait 3500");
        assertSaw(SHELL + "onUniEvent {\"event\":\"setPushClientId\",\"params\":{\"clientId\":\""
                + PushManager.getInstance().getClientid(run.app) + "\"}}");

        // the user leaves; a later launch goes straight to the shell
        run.system.finishAll();
        run.play("intent launch");
        assertTrue(top() instanceof ShellFlutterActivity);
        // With consent stored, a second launch skips the agreement screen.
        assertFalse(run.screen().contains("用户协议和隐私政策"));
    }

    @Test
    public void withConsentStoredTheApplicationInitsAsItStarts() {
        // Calling onCreate a second time stands for a fresh process start. With consent already
        // stored, it must leave exactly one dynamic shortcut, and TnApplicaion.getInstance must
        // return this app.
        consentStored();
        // the process starts again: the Application's init path for today's date runs
        run.app.onCreate();

        assertEquals(1, shortcuts().getDynamicShortcuts().size());
        run.launch();
        assertTrue(top() instanceof ShellFlutterActivity);
        run.play("wait 3500");
        assertSaw(SHELL + "onUniEvent {\"event\":\"setPushClientId\"");
        assertTrue(TnApplicaion.getInstance() == run.app);
    }

    @Test
    public void theCrashCatcherLogsAWorkersCrash() throws Exception {
        agree();
        // An uncaught exception on a plain worker thread must reach the app's crash catcher; the
        // join waits up to 5 s for the thread to die.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("worker broke");
        });
        worker.start();
        worker.join(5000);

        // The crash line may be written after the thread has ended, so this polls up to 250 times,
        // 20 ms apart (about 5 s), before the final assert.
        for (int i = 0; i < 250 && !crashLogged("worker broke"); i++) {
            Thread.sleep(20);
        }
        assertTrue(crashLogged("worker broke"));
    }

    /**
     * True only when a single LogProducerClient line carries both the app_error_crash_success
     * marker and the exact error_info field, e.g. "error_info":"worker broke".
     */
    private static boolean crashLogged(String error) {
        return ShadowLog.getLogsForTag("LogProducerClient").stream().anyMatch(l -> l.msg.contains("app_error_crash_success")
                && l.msg.contains("\"error_info\":\"" + error + "\""));
    }

    private ShortcutManager shortcuts() {
        return run.app.getSystemService(ShortcutManager.class);
    }

    @Test
    public void tabsAndRouterCallsActOnTheShell() throws Exception {
        agree();
        // The tap on the folder tab and the router's goHome each report an onTabClick to Dart,
        // with keys folder and home in that order.
        run.play("tap 文件夹", "flutter com.tingnaoai/router goHome {}");
        assertSaw(SHELL + "onTabClick {\"key\":\"folder\"}");
        assertSaw(SHELL + "onTabClick {\"key\":\"home\"}");

        // hideSystemTabBar removes the tab labels from the screen. A recording state of 65 seconds
        // then shows as 01:05 (1 × 60 + 5) and marks the shell as recording.
        run.play("flutter com.tingnaoai/router hideSystemTabBar {}");
        assertFalse(run.screen().contains("文件夹"));
        run.play("flutter com.tingnaoai/router showSystemTabBar {}",
                "flutter com.tingnaoai/router updateSystemTabBarRecordingState {\"isRecording\": true, \"durationSeconds\": 65}");
        assertTrue(run.screen(), run.screen().contains("01:05"));
        assertTrue(ShellFlutterActivity.isShellRecording());
        // the tile brings MainActivity forward, which clears the shell and brings it back a moment later
        run.play("intent tile", "wait 1000");
        assertSaw("quick settings: tile active");

        // Sending uid "0" after "42" leaves "42" stored, so a zero uid never overwrites a stored
        // one.
        run.play("flutter com.tingnaoai/router setUserUid {\"uid\": \"42\"}", "flutter com.tingnaoai/router setUserUid {\"uid\": \"0\"}");
        assertEquals("42", SPUtils.getInstance().getString("uuid"));

        // The token and team_id given to cacheUniAuth come back together from getSharedData with
        // key all, as one JSON object.
        run.play("flutter com.tingnaoai/router cacheUniAuth {\"token\": \"t1\", \"team_id\": \"7\"}",
                "flutter com.tingnaoai/router getSharedData {\"key\": \"all\"}");
        assertSaw("flutter => {\"team_id\":\"7\",\"token\":\"t1\"}");

        // installApk answers false for a path that does not exist, and true for a real file under
        // filesDir, which it hands to the package installer.
        File apk = new File(run.app.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        run.play("flutter com.tingnaoai/router installApk {\"path\": \"/missing.apk\"}");
        assertSaw("flutter => false");
        run.play("flutter com.tingnaoai/router installApk {\"path\": \"" + apk + "\"}");
        assertSaw("flutter => true");
        assertSaw("the package installer opens, reads update.apk");

        // dismiss followed by logout starts DCUniMPActivity with flutterDeviceLimitLogout as the
        // method it is asked to run.
        run.play("flutter com.tingnaoai/router dismiss {}", "flutter com.tingnaoai/router logout {}");
        assertSaw("DCUniMPActivity starts");
        assertTrue(run.screen(), run.screen().contains("\"tn_method\":\"flutterDeviceLimitLogout\""));
    }

    @Test
    public void aLinkBeforeTheShellRunsReachesDartInOrderOnceItDoes() {
        consentStored();
        // The link arrives before the shell is running. The test passes only if the shell's start,
        // then the widgetScheme event, then the onQuickEntryClick with the parsed type and source
        // appear in that order.
        run.play("intent link tingnao://home?type=startRecord&source=widget");

        int started = lineOf("ShellFlutterActivity starts");
        int link = lineOf(SHELL + "onUniEvent {\"event\":\"widgetScheme\"");
        int entry = lineOf(SHELL + "onQuickEntryClick {\"scheme\":\"tingnao://home?type=startRecord&source=widget\",\"source\":\"widget\",\"type\":\"startRecord\"}");
        // started must be non-negative, and the three positions must strictly increase; on failure
        // the whole log is shown.
        assertTrue(String.join("\n", run.lines), started >= 0 && started < link && link < entry);
    }

    @Test
    public void nativeAndMiniProgramLogsReachTheDartSide() {
        agree();
        // A warn log from the mini-program reaches Dart tagged UNI, with its level and message.
        run.play("uni TNFlutterModule forwardLog {\"level\": \"warn\", \"message\": \"from js\"}");
        assertSaw("dart <= log [tingnaoai_flutter_shell_engine] UNI warn UNI from js");

        // a debug build forwards the native debug logs as well
        ApplicationInfo info = shadowOf(run.app.getPackageManager()).getInternalMutablePackageInfo(run.app.getPackageName()).applicationInfo;
        // The flag is changed on the live ApplicationInfo with no relaunch, and the very next
        // router call is already forwarded as a NATIVE debug line.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        run.play("flutter com.tingnaoai/router setUserUid {\"uid\": \"42\"}");
        assertSaw("dart <= log [tingnaoai_flutter_shell_engine] NATIVE debug FlutterRouterDispatcher setUserUid 收到 uid=42");
    }

    @Test
    public void filePickersOpenOnTheShellAndAnswerWithTheCopies() {
        agree();
        // Two picked files must come back as a JSON list with two path entries, which is why
        // splitting on "path" yields three pieces.
        run.play("flutter com.tingnaoai/file_picker pickLocalFiles {\"allowedExtensions\": [\"pdf\"]}", "pick files a.pdf b.pdf");
        assertSaw("system: the file picker opens");
        String files = run.lines.get(run.lines.size() - 1);
        assertTrue(files, files.startsWith("flutter => [{\"path\":\"") && files.split("\"path\"").length == 3);

        // With count 1 the picker allows a single item, so of x.jpg and y.jpg only x.jpg comes
        // back, as a copy under cacheDir/other_app.
        run.play("flutter com.tingnaoai/file_picker pickAlbumData {\"count\": 1, \"mediaType\": \"image\"}", "pick media x.jpg y.jpg");
        assertSaw("user: picks 1 (the picker allows 1)");
        assertSaw("flutter => [{\"path\":\"" + new File(run.app.getCacheDir(), "other_app/x.jpg") + "\",\"name\":\"x.jpg\"}]");
    }

    @Test
    public void pickingWhenTheShellIsGoneAnswersAnError() {
        agree();
        // the app's screens are gone while its engines live on
        run.system.finishAll();
        // With no activity in front, both pickers answer the same NO_ACTIVITY error, so exactly
        // two such lines appear.
        run.play("flutter com.tingnaoai/file_picker pickLocalFiles {}", "flutter com.tingnaoai/file_picker pickAlbumData {}");
        assertEquals(2, run.lines.stream().filter(l -> l.equals("flutter => error NO_ACTIVITY Foreground shell activity is not available")).count());
    }
}
