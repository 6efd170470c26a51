// Stand-in for the Flutter engine (a host program, not served): an engine without a Dart VM; its DartExecutor is
// the channel registry that the Dart side is played through.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();

    /**
     * The context is ignored here, whereas Flutter's constructor loads the engine and registers
     * the generated plug-ins.
     */
    public FlutterEngine(Context context) {
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    /** Nothing to release: no Dart VM runs here. */
    public void destroy() {
    }
}
