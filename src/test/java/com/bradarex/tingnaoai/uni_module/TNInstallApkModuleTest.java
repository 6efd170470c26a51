/*
 * Tests `TNInstallApkModule.installApk` for both kinds of file it accepts: an APK is handed to the
 * system installer, and a .wgt package is checked and then announced by broadcast. `install` calls
 * the module with a path and returns the callback recorder. `wgtBroadcasts` picks out the
 * broadcasts the module sent to announce a checked package. APK handling is synchronous, but the
 * wgt check runs in the background, so those assertions wait for the broadcast or for the answers
 * first.
 */
package com.bradarex.tingnaoai.uni_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.utils.WgtValidator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class TNInstallApkModuleTest {
    /**
     * Action of the application broadcast that carries a checked package's path in its "filePath"
     * extra.
     */
    private static final String INSTALL_WGT_ACTION = "com.bradarex.tingnaoai.INSTALL_WGT_ACTION";
    private Activity activity;
    private AbsSDKInstance js;

    @Before
    public void setUp() {
        // FileProvider keeps its roots per authority across tests, and each test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new AbsSDKInstance(activity);
    }

    /**
     * Passes the path as the module's "path" argument; whether an APK or a package is handled is
     * left to the module.
     */
    private JsCallbackRecorder install(File file) {
        JsCallbackRecorder callback = new JsCallbackRecorder();
        JSONObject args = new JSONObject();
        args.put("path", file.getPath());
        js.callModuleMethod("TNInstallApkModule", "installApk", new Object[]{args}, callback);
        return callback;
    }

    private List<Intent> wgtBroadcasts() {
        // Reads every broadcast the application sent and keeps only the package ones, in the order
        // they were sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> INSTALL_WGT_ACTION.equals(intent.getAction())).toList();
    }

    @Test
    public void apkStartsTheSystemInstallerThroughTheFileProvider() throws Exception {
        File apk = new File(activity.getFilesDir(), "update/tn-2.0.apk");
        apk.getParentFile().mkdirs();
        // Only the file's presence matters here; the two bytes are not a real APK.
        Files.write(apk.toPath(), new byte[]{'P', 'K'});

        JsCallbackRecorder callback = install(apk);

        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The provider exposes the files folder under the "files" root, so update/tn-2.0.apk maps
        // to this Uri.
        assertEquals(Uri.parse("content://com.bradarex.tingnaoai.provider/files/update/tn-2.0.apk"), installer.getData());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Starting the installer sends no answer to the mini program.
        assertTrue(callback.answers.isEmpty());
    }

    @Test
    public void missingApkAnswersThatThePackageIsBroken() {
        JsCallbackRecorder callback = install(new File(activity.getFilesDir(), "update/gone.apk"));

        // A missing APK is answered with one message saying the install package is damaged, and no
        // installer is started.
        assertEquals(List.of("安装包已损坏，请稍后重试!"), callback.answers);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkedWgtIsBroadcastAndABrokenOneAnswersAnError() throws Exception {
        File wgt = new File(activity.getFilesDir(), "update/app.wgt");
        wgt.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wgt))) {
            // A zip holding exactly the entries `WgtValidator` requires, each with "{}" as its
            // content, is enough to pass the check.
            for (String entry : WgtValidator.getMinimalCoreFiles()) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("{}".getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        JsCallbackRecorder callback = install(wgt);
        // The check runs in the background, so the test idles the main looper until the broadcast
        // appears.
        JsCallbackRecorder.waitFor(() -> !wgtBroadcasts().isEmpty());
        // A checked package gets only the verifying-resources progress message; the broadcast
        // takes the place of a final answer.
        assertEquals(List.of("正在验证更新资源..."), callback.answers);
        assertEquals(wgt.getPath(), wgtBroadcasts().get(0).getStringExtra("filePath"));

        File broken = new File(activity.getFilesDir(), "update/broken.wgt");
        // Plain text is not a zip, so the check must fail.
        Files.write(broken.toPath(), "not a package".getBytes(StandardCharsets.UTF_8));
        JsCallbackRecorder brokenCallback = install(broken);
        // The progress message comes first and the failure second, so both are awaited before the
        // check.
        brokenCallback.awaitAnswers(2);
        assertEquals(List.of("正在验证更新资源...", "小程序资源不完整!"), brokenCallback.answers);
        // The broken package adds no broadcast; only the first, checked one was announced.
        assertEquals(1, wgtBroadcasts().size());
    }
}
