/*
 * Tests `DocumentReceiveModule.openURL`, which answers the mini program with files another process
 * stored through `CrossProcessShareDataManager`. The first test saves a JSON list, calls the
 * module and checks that the list comes back parsed and that the store is emptied. The second
 * calls it with nothing stored and expects no answer at all.
 */
package com.bradarex.tingnaoai.uni_file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bradarex.tingnaoai.uni_module.JsCallbackRecorder;
import com.bradarex.tingnaoai.utils.CrossProcessShareDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DocumentReceiveModuleTest {

    @Test
    public void sharedFilesAreAnsweredOnceThenCleared() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores the share list as JSON text, the form the sharing side writes, so the module has
        // to parse it.
        CrossProcessShareDataManager.saveShareData(app,
                "[{\"name\": \"minutes.docx\", \"path\": \"/data/shared/minutes.docx\"}]");
        AbsSDKInstance js = new AbsSDKInstance(app);
        JsCallbackRecorder callback = new JsCallbackRecorder();

        // `openURL` takes no arguments, so null is passed, and the answer goes to the recorder.
        js.callModuleMethod("DocumentReceiveModule", "openURL", null, callback);

        assertEquals(1, callback.answers.size());
        List<?> shared = (List<?>) callback.answers.get(0);
        assertEquals("minutes.docx", ((Map<?, ?>) shared.get(0)).get("name"));
        // The store is cleared after answering, so the same files are never answered twice.
        assertEquals("", CrossProcessShareDataManager.getShareData(app));
    }

    @Test
    public void nothingSharedAnswersNothing() {
        AbsSDKInstance js = new AbsSDKInstance(RuntimeEnvironment.getApplication());
        JsCallbackRecorder callback = new JsCallbackRecorder();

        js.callModuleMethod("DocumentReceiveModule", "openURL", null, callback);

        // With nothing stored the callback is never invoked, rather than being answered with an
        // empty list.
        assertTrue(callback.answers.isEmpty());
    }
}
