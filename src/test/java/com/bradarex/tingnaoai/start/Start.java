// The README's start command runs this: the app boots under Robolectric from its manifest (TnApplicaion), the
// launcher starts MainActivity, what shows prints (PNGs go to target/start), then the call file named by the
// system property "calls" plays (see AppRun for its lines). The app's server is a local replacement on loopback.
package com.bradarex.tingnaoai.start;

import com.bradarex.tingnaoai.TnApplicaion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TnApplicaion.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // close() ends the run; a failure in it is added to one that ended the run early, not put in its place
        try (AppRun run = new AppRun(System.out::println)) {
            run.drawTo(new File("target/start"));
            run.launch();
            run.show();
            String calls = System.getProperty("calls");
            List<String> lines = calls == null || calls.isEmpty() ? Collections.emptyList()
                    : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8);
            run.play(lines);
            run.show();
        }
    }
}
