/*
 * Drives the started app through scripted steps with run.play and checks the transcript lines it
 * records, through assertSaw, assertNotSaw and run.lines, for login, permissions, media, packages,
 * push, quick entries and shares. All tests but the privacy one call agree() first, then replay
 * channel calls, taps, intents and waits against the run, its server and its system that
 * StartedApp provides. The find helper walks a view tree depth-first so the privacy test can reach
 * the page's WebView and inspect it through its Robolectric shadow.
 */
package com.bradarex.tingnaoai.start;

import static com.bradarex.tingnaoai.start.LaunchAndShellTest.SHELL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bradarex.tingnaoai.MainActivity;
import com.bradarex.tingnaoai.login.privacy.PrivacyWebActivity;
import com.igexin.sdk.PushManager;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.config.SelectorProviders;

import io.dcloud.feature.sdk.DCUniMPSDK;

import org.junit.Test;

import java.io.File;

/** What crosses MainActivity or comes from the system: login, permissions, media, packages, push, quick entries, shares. */
public class SystemEntriesTest extends StartedApp {
    /**
     * Script steps shared by the login tests; each taps the on-screen text it names, the first
     * opening the login page and the second accepting its terms.
     */
    private static final String LOGIN_PAGE = "tap 本机号码一键登录";
    private static final String ACCEPT_TERMS = "tap 同意并继续";

    @Test
    public void oneTapLoginAnswersThePhoneNumberToDartAndToTheMiniProgram() {
        agree();
        run.play("flutter com.tingnaoai/flutter_login preLogin {}");
        assertSaw("flutter => {\"success\":true");

        // The login call answers only after both taps, and the wait lets the login screen finish
        // before its finished line is checked.
        run.play("flutter com.tingnaoai/flutter_login login {}", LOGIN_PAGE, ACCEPT_TERMS, "wait 2000");
        assertSaw("flutter => {\"success\":true,\"phoneNum\":\"13800138000\"}");
        assertSaw("system: ShanYanOneKeyActivity finished");

        // The same login is replayed from the mini-program side, so both the Dart and the uni
        // answers must carry the same number and no error line may appear.
        run.play("flutter com.tingnaoai/router openUniPage {}", "uni TnLoginModule login {}", LOGIN_PAGE, ACCEPT_TERMS, "wait 2000");
        assertSaw("uni => {\"success\":true,\"phoneNum\":\"13800138000\"}");
        assertNotSaw("error:");
    }

    @Test
    public void aPermissionAskedThroughUtilcodeOpensItsScreenWhereTheUserGrantsIt() {
        agree();
        // Starting voice input before any grant must fail with NO_PERMISSION; the second call then
        // asks for the permission, which the next lines expect to pass through the transitional
        // screen and be granted.
        run.play("flutter com.tingnaoai/router startVoiceInput {}", "flutter com.tingnaoai/router requestVoiceInputPermission {}");
        assertSaw("flutter => error NO_PERMISSION");
        assertSaw("system: UtilsTransActivity starts");
        assertSaw("user: answers [android.permission.RECORD_AUDIO] → granted [android.permission.RECORD_AUDIO]");
        assertSaw("\"hasPermission\":true");
        assertSaw("system: UtilsTransActivity finished");
        assertNotSaw("error:");
    }

    @Test
    public void aFailingServerStillAnswersTheLogin() {
        agree();
        // With the server set to fail, the login must still answer, with success false and the
        // action name, rather than leave the caller waiting.
        AppRun.server().fail(true);
        run.play("flutter com.tingnaoai/flutter_login login {}", LOGIN_PAGE, ACCEPT_TERMS);
        assertSaw("flutter => {\"success\":false,");
        assertSaw("\"action\":\"login\"");
    }

    @Test
    public void theProtocolsLinkOpensThePrivacyPageWhichClosesOnItsBackLinks() {
        // launch() is used instead of agree(), so the first screen still shows the agreement whose
        // link is tapped here; after the page closes, the screen must still show it.
        run.launch();
        run.play("tap 《用户协议》");
        PrivacyWebActivity page = (PrivacyWebActivity) top();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertNotNull("the X5 view runs over Android's WebView", web);
        assertEquals("https://img.app.example/assets/about/user.html", shadowOf(web).getLastLoadedUrl());

        // A true result means the client consumed the back scheme itself; settle lets the
        // resulting finish run before the transcript is checked.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tnprivacy://back"));
        run.settle();
        assertSaw("system: PrivacyWebActivity finished");
        assertTrue(run.screen(), top() instanceof MainActivity && run.screen().contains("用户协议和隐私政策"));

        run.play("tap 《隐私政策》", "tap 返回");
        // Two finished lines are expected, one from the back link above and one from the back tap
        // on the privacy policy page.
        assertEquals(2, run.lines.stream().filter(l -> l.equals("system: PrivacyWebActivity finished")).count());
    }

    /**
     * Depth-first, pre-order search that returns the view itself if it matches, else the first
     * match among its children in index order, else null; a view that is not a ViewGroup ends that
     * branch.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void chooseMediaOpensThePickerForTheCountAndTypeAsked() {
        agree();
        run.play("flutter com.tingnaoai/router openUniPage {}",
                "uni TNChooseMediaModule chooseMedia {\"count\": 2, \"mediaType\": \"image\", \"sourceType\": \"album\"}");
        // The picker's mode must already follow mediaType before anything is picked.
        assertEquals(SelectMimeType.ofImage(), SelectorProviders.getInstance().getSelectorConfig().chooseMode);

        // Three files are offered but count 2 caps the pick, so only two reach the answer.
        run.play("pick media a.jpg b.jpg c.jpg");
        assertSaw("user: picks 2 (the picker allows 2)");
        String answer = run.lines.get(run.lines.size() - 1);
        // Splitting on tempFilePath yields 3 pieces for 2 occurrences, which is how exactly two
        // returned files are checked.
        assertTrue(answer, answer.startsWith("uni => {\"tempFiles\":[") && answer.split("tempFilePath").length == 3);
        // The second picked file must be returned under the cache's other_app folder.
        assertTrue(answer, answer.contains(new File(run.app.getCacheDir(), "other_app/b.jpg").getPath()));
        assertTrue(answer, answer.contains("\"fileType\":\"image\"") && answer.endsWith("\"type\":\"image\"}"));
    }

    @Test
    public void aCheckedPackageIsReleasedToTheRunPath() throws Exception {
        agree();
        run.play("flutter com.tingnaoai/router openUniPage {}");
        // The package must be absent first, so the version read after the install shows the
        // install released it.
        assertFalse(DCUniMPSDK.getInstance().isExistsApp("__UNI__EC57CCB"));

        // The wait gives the install time to finish before the version info is read.
        run.play("download app.wgt 2.1.0", "uni TNInstallApkModule installApk {\"path\": \"${files}/download/app.wgt\"}", "wait 500");
        assertEquals("2.1.0", DCUniMPSDK.getInstance().getAppVersionInfo("__UNI__EC57CCB").getString("name"));
    }

    @Test
    public void pushClientIdAndNotificationClicksReachDartAndTheMiniProgram() {
        agree();
        // The wait lets the push service start and obtain a client id before it is read and
        // matched in both events.
        run.play("flutter com.tingnaoai/router openUniPage {}", "wait 3500");
        String clientId = PushManager.getInstance().getClientid(run.app);
        assertSaw("system: service GTPushService starts");
        assertSaw(SHELL + "onUniEvent {\"event\":\"setPushClientId\",\"params\":{\"clientId\":\"" + clientId + "\"}}");
        assertSaw("js <= setClientId {\"clientId\":\"" + clientId + "\"}");

        // pushData is JSON inside JSON, and the expected event wraps it once more, so each level
        // adds a layer of escaping.
        run.play("intent push {\"fromNotificationClick\": true, \"pushData\": \"{\\\"page\\\":\\\"inbox\\\"}\", \"taskId\": \"t1\"}", "wait 600");
        assertSaw("system: MainActivity comes forward with");
        assertSaw(SHELL + "onUniEvent {\"event\":\"pushNotification\",\"params\":{\"pushNotification\":\"{\\\"pushData\\\":\\\"{\\\\\\\"page\\\\\\\":\\\\\\\"inbox\\\\\\\"}\\\"}\"}}");

        // the unipush:// form reaches the same screen
        run.play("intent push-uri unipush://open?payload=x", "wait 600");
        assertSaw("system: NotificationClickedActivity starts with unipush://open?payload=x");
        // MainActivity came forward with it (the shell it cleared is back on top by now)
        assertTrue(run.system.find(MainActivity.class).getIntent().getBooleanExtra("fromNotificationClick", false));
    }

    @Test
    public void linksShortcutAndTileReachDartAndBringTheAppForward() {
        agree();
        // The link carries type and source in its query; the quick-entry event must echo both
        // beside the full scheme.
        run.play("intent link tingnao://home?type=uploadFile&source=widget");
        assertSaw(SHELL + "onUniEvent {\"event\":\"widgetScheme\",\"params\":{\"scheme\":\"tingnao://home?type=uploadFile&source=widget\"}}");
        assertSaw(SHELL + "onQuickEntryClick {\"scheme\":\"tingnao://home?type=uploadFile&source=widget\",\"source\":\"widget\",\"type\":\"uploadFile\"}");
        assertTrue(top() instanceof MainActivity);

        run.play("intent shortcut", "intent tile");
        assertSaw(SHELL + "onQuickEntryClick {\"scheme\":\"tingnao://home?type=startRecord&source=app_shortcut\",\"source\":\"app_shortcut\",\"type\":\"startRecord\"}");
        assertSaw("quick settings: tile inactive, tapped");
        assertSaw(SHELL + "onQuickEntryClick {\"scheme\":\"tingnao://home?type=startRecord&source=qs_tile\",\"source\":\"qs_tile\",\"type\":\"startRecord\"}");
        // Three come-forward lines are expected, one each for the link, the shortcut and the tile.
        assertEquals(3, run.lines.stream().filter(l -> l.equals("system: MainActivity comes forward with no data")).count());
    }

    @Test
    public void tappingTheNowPlayingNotificationBringsTheAppForwardAndDartOpensTheDetail() {
        agree();
        // media open stands for tapping the now-playing notification; the wait lets the app come
        // forward before Dart is told to open the detail.
        run.play("flutter com.tingnaoai/now_playing update {\"title\": \"周会录音\", \"isPlaying\": true}", "media open", "wait 600");
        assertSaw("system: MainActivity comes forward");
        assertSaw("com.tingnaoai/now_playing remoteOpenDetail");
    }

    @Test
    public void sharedFilesAreCopiedForTheMiniProgramToRead() {
        agree();
        run.play("intent share note.txt");
        // Receiving a share triggers a grant of the image and camera permissions.
        assertSaw("granted [android.permission.READ_MEDIA_IMAGES, android.permission.CAMERA]");
        assertTrue(top() instanceof MainActivity && top().getIntent().getBooleanExtra("fromShare", false));
        assertEquals("android.intent.action.SEND", top().getIntent().getStringExtra("shareAction"));

        // Two files are shared, and openURL must list their copies under files/share with name,
        // size and a wildcard type.
        run.play("intent share a.txt b.txt", "flutter com.tingnaoai/router openUniPage {}", "uni DocumentReceiveModule openURL");
        File share = new File(run.app.getFilesDir(), "share");
        assertSaw("uni => [{\"path\":\"" + new File(share, "a.txt") + "\",\"size\":16.0,\"name\":\"a.txt\",\"mimeType\":\"*/*\"},{\"path\":\""
                + new File(share, "b.txt") + "\",\"size\":16.0,\"name\":\"b.txt\",\"mimeType\":\"*/*\"}]");
        // The file from the earlier single share stays in the share folder beside the later
        // copies.
        assertTrue(new File(share, "note.txt").isFile());
    }
}
