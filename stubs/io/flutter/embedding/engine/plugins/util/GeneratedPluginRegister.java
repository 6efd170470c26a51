// Stand-in for the Flutter engine: registers the Dart packages' native plug-ins; this app bundles none.
package io.flutter.embedding.engine.plugins.util;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegister {
    private GeneratedPluginRegister() {
    }

    public static void registerGeneratedPlugins(FlutterEngine engine) {
    }
}
