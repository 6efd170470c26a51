/*
 * Tests the file-picking module that answers through a global event rather than a callback. Each
 * test calls `openFileBrowse` through a mini-program instance bound to a bare activity. It then
 * finds the intent the module started for a result and feeds a picked or cancelled result back
 * with the same request code. Every "FileChooseResult" event is collected in `results`, so each
 * test can check that exactly one event was sent and what it holds.
 */
package com.bradarex.tingnaoai.uni_file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChooseFileModuleTest {
    private Activity activity;
    private AbsSDKInstance js;
    /**
     * Thread-safe list, because the global event may be delivered from a thread other than the
     * test's.
     */
    private final List<Map<String, Object>> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // FileProvider keeps its roots per authority across tests, and each test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new AbsSDKInstance(activity);
        // Only FileChooseResult events are kept; any other global event the module sends is
        // ignored.
        js.addGlobalEventListener((name, params) -> {
            if ("FileChooseResult".equals(name)) {
                results.add(params);
            }
        });
    }

    @Test
    public void pickedFileIsCopiedAndSentAsGlobalEvent() throws Exception {
        File source = new File(activity.getCacheDir(), "report.pdf");
        Files.write(source.toPath(), "%PDF-1".getBytes(StandardCharsets.UTF_8));
        // A content Uri from the app's own provider stands for what a document picker would
        // return.
        Uri picked = FileProvider.getUriForFile(activity, "com.bradarex.tingnaoai.provider", source);

        js.callModuleMethod("ChooseFileModule", "openFileBrowse", new Object[]{new JSONObject()});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The module starts a chooser, and the actual GET_CONTENT intent is wrapped inside it as
        // the chooser's extra.
        Intent picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result must carry the request code the module started with, or the module would not
        // treat it as its own.
        js.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        assertEquals(1, results.size());
        Map<String, Object> result = results.get(0);
        assertEquals("report.pdf", result.get("fileName"));
        assertEquals("application/pdf", result.get("fileType"));
        // "%PDF-1" is 6 bytes in UTF-8, so the size describes the copied content.
        assertEquals(6L, ((Number) result.get("fileSize")).longValue());
        File copy = new File((String) result.get("filePath"));
        // The picked file is copied into the files folder's selected_files directory under its
        // original name, and the event gives the copy's path.
        assertEquals(new File(activity.getFilesDir(), "selected_files/report.pdf"), copy);
        assertEquals("%PDF-1", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelledPickerSendsAnError() {
        js.callModuleMethod("ChooseFileModule", "openFileBrowse", new Object[]{new JSONObject()});
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancel carries no data; the module must still send exactly one event, marked with an
        // error key.
        js.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);

        assertEquals(1, results.size());
        assertTrue(results.get(0).containsKey("error"));
    }
}
