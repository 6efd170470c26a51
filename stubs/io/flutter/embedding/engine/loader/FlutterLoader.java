// Stand-in for the Flutter engine: the loader of the Dart code; there is no Dart code here, so it only
// remembers that initialization ran.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private volatile boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    /**
     * Does nothing here, whereas Flutter starts loading native resources.
     */
    public void startInitialization(Context context) {
    }

    public void ensureInitializationComplete(Context context, String[] args) {
        initialized = true;
    }
}
