/*
 * Drives TNChooseFileModule's chooseFile through an AbsSDKInstance, which wraps a Robolectric
 * activity, the way JS would call it. Each test calls the module, takes the picker intent it
 * started for a result, and hands a result back through js.onActivityResult. It then waits on the
 * callback for the module's answer. One test checks a picked file that is copied and described in
 * tempFiles, and the other checks that a cancelled pick gives an empty list.
 */
package com.bradarex.tingnaoai.uni_module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSONArray;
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
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TNChooseFileModuleTest {
    private Activity activity;
    private AbsSDKInstance js;

    @Before
    public void setUp() {
        // FileProvider keeps its roots per authority across tests, and each test has its own data folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // setup() runs the activity through create, start and resume, so it can start the picker
        // for a result.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js = new AbsSDKInstance(activity);
        // A document picker is installed.
        Intent picker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.documents";
        info.activityInfo.name = "com.example.documents.PickerActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(picker, info);
    }

    @Test
    public void pickedFileIsCopiedAndDescribed() throws Exception {
        // The source must sit under a root of the provider for this authority, or getUriForFile
        // throws IllegalArgumentException; the cleared cache makes it re-read the roots for this
        // test's data folder.
        File source = new File(activity.getFilesDir(), "picked/notes.txt");
        source.getParentFile().mkdirs();
        Files.write(source.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Uri picked = FileProvider.getUriForFile(activity, "com.bradarex.tingnaoai.provider", source);
        // A one-element array lets the anonymous callback store the answering thread, since a
        // captured local must be effectively final.
        Thread[] answeredOn = new Thread[1];
        JsCallbackRecorder callback = new JsCallbackRecorder() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                answeredOn[0] = Thread.currentThread();
                super.invokeAndKeepAlive(data);
            }
        };

        js.callModuleMethod("TNChooseFileModule", "chooseFile", new Object[]{new JSONObject()}, callback);
        // The module's requestCode has to be passed back unchanged so that the result reaches this
        // call.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        js.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(picked));

        // The answer arrives on another thread, so the test blocks until one answer is recorded
        // before it reads the list.
        callback.awaitAnswers(1);
        assertNotSame("the copy runs off the main thread", Looper.getMainLooper().getThread(), answeredOn[0]);
        assertEquals(1, callback.answers.size());
        JSONArray files = ((JSONObject) callback.answers.get(0)).getJSONArray("tempFiles");
        assertEquals(1, files.size());
        JSONObject file = files.getJSONObject(0);
        assertEquals("notes.txt", file.getString("name"));
        // "hello" is 5 bytes in UTF-8, so byteSize is the size of the copy, not of the name or the
        // URI.
        assertEquals(5L, file.getLongValue("byteSize"));
        assertEquals("txt", file.getString("extension"));
        File copy = new File(file.getString("tempFilePath"));
        // The copy sits under the external cache dir, and it keeps the source content.
        assertTrue(copy.getPath().startsWith(activity.getExternalCacheDir().getPath()));
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelledPickerAnswersAnEmptyList() throws Exception {
        JsCallbackRecorder callback = new JsCallbackRecorder();

        js.callModuleMethod("TNChooseFileModule", "chooseFile", new Object[]{new JSONObject()}, callback);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result has no data Intent, yet the module must still answer exactly once.
        js.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);

        callback.awaitAnswers(1);
        assertEquals(1, callback.answers.size());
        assertTrue(((JSONObject) callback.answers.get(0)).getJSONArray("tempFiles").isEmpty());
    }
}
