// The README's start command runs this: the app boots under Robolectric from its manifest (TnApplicaion), the
// launcher starts MainActivity, what shows prints (PNGs go to target/start), then the call file named by the
// system property "calls" plays (see AppRun for its lines). The app's server is a local replacement on loopback.
// -Ddebuggable=true runs the app as a debug build: the application's debuggable flag is set before the launcher starts it.
package com.bradarex.tingnaoai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.bradarex.tingnaoai.TnApplicaion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * NATIVE graphics mode makes Robolectric draw with real native graphics, which the PNGs written to
 * target/start need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TnApplicaion.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean reads a system property, not a string: only the value "true", in any
        // case, turns this on.
        if (Boolean.getBoolean("debuggable")) {
            Application app = RuntimeEnvironment.getApplication();
            // Both the live ApplicationInfo and the package manager's stored record get the flag,
            // so code that reads either one sees a debug build. This must happen before
            // run.launch, because the launcher starts the app's first activity there.
            app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
                    |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        // close() ends the run; a failure in it is added to one that ended the run early, not put in its place
        try (AppRun run = new AppRun(System.out::println)) {
            run.drawTo(new File("target/start"));
            run.launch();
            run.show();
            String calls = System.getProperty("calls");
            // A missing or empty property plays an empty list. Otherwise the file is read as UTF-8
            // lines, and an unreadable file throws here, which ends the run through close().
            List<String> lines = calls == null || calls.isEmpty() ? Collections.emptyList()
                    : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8);
            run.play(lines);
            // Shown a second time so the screen left after the calls is printed too.
            run.show();
        }
    }
}
