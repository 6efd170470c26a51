// Test helper: each test plays the app from its start (AppRun, as the README's start command does) and ends the run
// afterwards, so no test leaves screens, engines or stored data to the next.
package com.bradarex.tingnaoai.start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.blankj.utilcode.util.SPUtils;
import com.bradarex.tingnaoai.TnApplicaion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TnApplicaion.class)
public abstract class StartedApp {
    /**
     * A new AppRun is made before each test and closed after it; subclasses drive the app through
     * this field.
     */
    protected AppRun run;

    @Before
    public void boot() {
        // Nothing is printed to the console; the assertions read run.lines instead.
        run = new AppRun(line -> { });
    }

    @After
    public void end() {
        run.close();
    }

    /** The first launch, the user agrees to the protocol: the shell shows. */
    protected void agree() {
        // run.launch runs first so the consent screen is up when the tap is played.
        run.launch();
        run.play("tap 同意");
    }

    /** Consent given on an earlier launch. */
    protected void consentStored() {
        // Stores 1 under the key "protocl", as an earlier agreement would; it only affects a
        // launch that comes after it.
        SPUtils.getInstance().put("protocl", 1);
    }

    protected Activity top() {
        return run.system.top();
    }

    protected void assertSaw(String text) {
        // The failure message lists every printed line, so the maintainer can see what did show.
        assertTrue("not seen: " + text + "\n" + String.join("\n", run.lines), run.saw(text));
    }

    protected void assertNotSaw(String text) {
        assertTrue("seen: " + text + "\n" + String.join("\n", run.lines), !run.saw(text));
    }

    /** The index of the first printed line containing text, -1 if none. */
    protected int lineOf(String text) {
        // Scans from the first line. Comparing the indexes of two texts tells which one printed
        // first.
        for (int i = 0; i < run.lines.size(); i++) {
            if (run.lines.get(i).contains(text)) {
                return i;
            }
        }
        return -1;
    }
}
