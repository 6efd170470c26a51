/*
 * Drives the file-manager and file-picker modules through a UTSJSBridge on a Robolectric activity,
 * checking each answer by reading back the copies the modules make. chooseFile starts a picker for
 * a result and calls back only when the test passes that result to bridge.onActivityResult.
 * Directory listing can likewise stop to ask for storage permission, then resume through
 * bridge.onRequestPermissionsResult. Test files are written into app or external storage
 * beforehand, and content URIs for them are served through PickedFilesProvider.
 */
package uts.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;

import com.bradarex.tingnaoai.host.PickedFilesProvider;

import io.dcloud.uts.UTSJSBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** hanmakerFileManager and hanmakerFilePicker as the JS side calls them. */
@RunWith(RobolectricTestRunner.class)
public class UtsFileModulesTest {

    private Activity activity;
    private UTSJSBridge bridge;
    private final List<String> callbacks = new ArrayList<>();
    /**
     * Each entry is the whole argument list of one callback, matched by index to callbacks.
     */
    private final List<List<?>> callbackArgs = new ArrayList<>();

    @Before
    public void setUp() {
        // The provider is registered before the activity and bridge exist, so the URIs served
        // below resolve during the call.
        Robolectric.setupContentProvider(PickedFilesProvider.class, PickedFilesProvider.AUTHORITY);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bridge = new UTSJSBridge(activity);
    }

    @After
    public void tearDown() {
        bridge.destroy();
    }

    private Object js(String function, String args) {
        return bridge.call(function, args, (name, values) -> {
            callbacks.add(name);
            callbackArgs.add(values);
        });
    }

    /**
     * Creates missing parent folders, writes UTF-8 and returns the same File, so it can be passed
     * straight to serve.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void chooseFileOpensThePickerAndAnswersLocalCopiesOfThePickedFiles() throws Exception {
        // Registers a picker that handles GET_CONTENT, openable, default and any type, so the
        // intent chooseFile starts has a handler.
        ComponentName picker = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_GET_CONTENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
        File docs = new File(activity.getFilesDir(), "picked");
        Uri first = PickedFilesProvider.serve(activity.getContentResolver(), write(new File(docs, "minutes.txt"), "first"));
        Uri second = PickedFilesProvider.serve(activity.getContentResolver(), write(new File(docs, "todo.md"), "second"));

        js("hanmakerFileManager.FileManager.chooseFile", "{\"complete\":1}");

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, opened.intent.getAction());
        assertTrue(opened.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Nothing is called back yet, because the module waits for the activity result.
        assertTrue(callbacks.isEmpty());

        Intent picked = new Intent();
        // Both picks arrive as a two-item ClipData, the multiple-selection form, not as a single
        // data URI.
        ClipData clip = ClipData.newUri(activity.getContentResolver(), "files", first);
        clip.addItem(new ClipData.Item(second));
        picked.setClipData(clip);
        // Must reuse the request code the module started with, taken from the recorded start.
        bridge.onActivityResult(opened.requestCode, Activity.RESULT_OK, picked);

        assertEquals(List.of("complete"), callbacks);
        @SuppressWarnings("unchecked")
        List<String> paths = (List<String>) callbackArgs.get(0).get(0);
        // One list of local paths in pick order, where the first copy keeps the name minutes.txt
        // and each copy keeps its content.
        assertEquals(2, paths.size());
        assertEquals("minutes.txt", new File(paths.get(0)).getName());
        assertEquals("first", read(paths.get(0)));
        assertEquals("second", read(paths.get(1)));

        js("hanmakerFileManager.FileManager.chooseFile", "{\"complete\":1}");
        // A cancelled pick with null data still fires complete, with an empty list as the second
        // recorded callback's argument.
        bridge.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode,
                Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), callbackArgs.get(1).get(0));
    }

    @Test
    public void contentUrlsBecomeCopiedFilePathsAndOthersStay() throws Exception {
        Uri shared = PickedFilesProvider.serve(activity.getContentResolver(), write(new File(activity.getFilesDir(), "voice.txt"), "hello"));

        // The URL is passed as a JSON string, so it is wrapped in quotes.
        String local = (String) js("hanmakerFileManager.fileLocalFileSystemURL", "\"" + shared + "\"");

        assertTrue(local, local.startsWith("file://"));
        String path = local.substring("file://".length());
        assertTrue(new File(path).getName().startsWith("voice_"));
        assertEquals("hello", read(path));
        assertEquals("file:///sdcard/a.txt",
                js("hanmakerFileManager.fileLocalFileSystemURL", "\"file:///sdcard/a.txt\""));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> filesOf(Object result) {
        // Unwraps result.data.files, so it assumes a success answer with a data map.
        return (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) result).get("data")).get("files");
    }

    private static List<String> names(List<Map<String, Object>> files) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> file : files) {
            names.add((String) file.get("name"));
        }
        // Sorted in natural order because the module's listing order is not asserted.
        names.sort(null);
        return names;
    }

    @Test
    public void fileListOfAFolderPlainAndRecursiveAndItsErrors() throws Exception {
        // Granting the permission first lets the listing answer synchronously instead of asking.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = Environment.getExternalStorageDirectory();
        write(new File(root, "Recorder/meeting.mp3"), "12345");
        write(new File(root, "Recorder/notes/summary.txt"), "summary");

        // The folder is resolved against external storage, and a plain listing returns both the
        // file and the notes subfolder.
        Object plain = js("hanmakerFilePicker.getFileListInTargetDir", "{\"directory\":\"/Recorder\",\"recursion\":false}");
        assertEquals(200, ((Map<?, ?>) plain).get("code"));
        List<Map<String, Object>> files = filesOf(plain);
        assertEquals(List.of("meeting.mp3", "notes"), names(files));
        for (Map<String, Object> file : files) {
            if (file.get("name").equals("meeting.mp3")) {
                assertEquals("mp3", file.get("type"));
                // The file holds five bytes of text, so the alias is "5 B".
                assertEquals("5 B", file.get("size_alias"));
                assertEquals(true, file.get("file"));
            } else {
                assertEquals("directory", file.get("type"));
            }
        }

        Object deep = js("hanmakerFilePicker.getFileListInTargetDir", "{\"directory\":\"/Recorder\",\"recursion\":true}");
        List<Map<String, Object>> all = filesOf(deep);
        // A recursive listing returns files only, so summary.txt from notes appears but the notes
        // folder does not.
        assertEquals(List.of("meeting.mp3", "summary.txt"), names(all));

        // without a folder, the storage root
        assertTrue(names(filesOf(js("hanmakerFilePicker.getFileListInTargetDir", "{}"))).contains("Recorder"));

        Object missing = js("hanmakerFilePicker.getFileListInTargetDir", "{\"directory\":\"/Nothing\"}");
        // A missing folder answers code 404 with the fixed error message and null data.
        assertEquals(404, ((Map<?, ?>) missing).get("code"));
        assertEquals("目录不存在", ((Map<?, ?>) missing).get("errMsg"));
        assertNull(((Map<?, ?>) missing).get("data"));

        // The id of meeting.mp3 comes from the plain listing, and getFilePath turns it into a copy
        // named temp_<id>_meeting.mp3.
        String id = null;
        for (Map<String, Object> file : files) {
            if (file.get("name").equals("meeting.mp3")) {
                id = (String) file.get("id");
            }
        }
        String copy = (String) js("hanmakerFilePicker.getFilePath", "\"" + id + "\"");
        assertEquals("12345", read(copy));
        assertEquals("temp_" + id + "_meeting.mp3", new File(copy).getName());
    }

    @Test
    public void fileListWaitsForThePermissionAndAnswersARefusal() {
        Object pending = js("hanmakerFilePicker.getFileListInTargetDir", "{\"directory\":\"/Recorder\"}");
        // Without the permission the call returns null and asks for READ_EXTERNAL_STORAGE instead
        // of listing.
        assertNull(pending);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.READ_EXTERNAL_STORAGE), List.of(asked.requestedPermissions));

        // Only the request code is passed and nothing is granted, so the refusal arrives through
        // the resolve callback with code 403.
        bridge.onRequestPermissionsResult(asked.requestCode);

        assertEquals(List.of("resolve"), callbacks);
        assertEquals(403, ((Map<?, ?>) callbackArgs.get(0).get(0)).get("code"));
    }
}
