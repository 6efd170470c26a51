/*
 * Tests `ShareFileModule.render`, which hands a file to the system share sheet and answers the
 * mini program with the outcome. `render` builds the call's JSON arguments, checks that exactly
 * one answer came back and returns it. The tests then check the answer and the next activity
 * started on the bare activity: a chooser wrapping a SEND intent when the file exists, and nothing
 * at all when it does not.
 */
package com.bradarex.tingnaoai.uni_file.share_file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.alibaba.fastjson.JSON;
import com.bradarex.tingnaoai.uni_module.JsCallbackRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareFileModuleTest {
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
     * Calls the module with a type and a path and requires exactly one answer, so a call that
     * answers twice or never fails here.
     */
    private Map<?, ?> render(String type, File file) {
        JsCallbackRecorder callback = new JsCallbackRecorder();
        // The path is spliced into the JSON text as it is, which works for the plain cache paths
        // used in these tests.
        js.callModuleMethod("ShareFileModule", "render", new Object[]{JSON.parseObject("{\"type\": \"" + type
                + "\", \"filePath\": \"" + file.getPath() + "\"}")}, callback);
        assertEquals(1, callback.answers.size());
        return (Map<?, ?>) callback.answers.get(0);
    }

    @Test
    public void fileIsOfferedToTheSystemShareChooser() throws Exception {
        File recording = new File(activity.getCacheDir(), "meeting.m4a");
        Files.write(recording.toPath(), new byte[]{1, 2, 3});

        Map<?, ?> answer = render("audio", recording);

        assertEquals(true, answer.get("success"));
        assertEquals("audio", answer.get("type"));
        // The answer echoes the requested type and path back to the mini program.
        assertEquals(recording.getPath(), answer.get("filePath"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The file is shared through the app's provider: the cache folder is exposed under the
        // "cache" root, so meeting.m4a maps to this Uri.
        assertEquals(Uri.parse("content://com.bradarex.tingnaoai.provider/cache/meeting.m4a"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant lets the receiving app open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void missingFileAnswersAFailureAndSharesNothing() {
        File missing = new File(activity.getCacheDir(), "gone.pdf");

        Map<?, ?> answer = render("file", missing);

        // A missing file still gets one answer, with success false and the path it was given.
        assertEquals(false, answer.get("success"));
        assertEquals(missing.getPath(), answer.get("filePath"));
        // No chooser is started for a missing file.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
