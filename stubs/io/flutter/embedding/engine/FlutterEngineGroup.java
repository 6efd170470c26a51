// Stand-in for the Flutter engine: a group that makes engines already running their Dart entry point on a route.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {

    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint, String initialRoute) {
        // Engines here stand alone, whereas Flutter spawns later ones from the group's first
        // engine.
        FlutterEngine engine = new FlutterEngine(context);
        engine.getNavigationChannel().setInitialRoute(initialRoute);
        engine.getDartExecutor().executeDartEntrypoint(entrypoint);
        return engine;
    }
}
