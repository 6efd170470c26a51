// Stand-in for the Flutter engine (a host program, not served): an Activity that shows one engine. It takes the
// cached engine getCachedEngineId names, else the one provideFlutterEngine gives, else makes its own (destroyed with
// it), hands it to configureFlutterEngine and shows a plain view in place of the Dart side's drawing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;
    private boolean ownsEngine;
    private FrameLayout flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedId = getCachedEngineId();
        if (cachedId != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedId);
            if (flutterEngine == null) {
                throw new IllegalStateException("no cached engine " + cachedId);
            }
        } else {
            flutterEngine = provideFlutterEngine(this);
        }
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            ownsEngine = true;
        }
        configureFlutterEngine(flutterEngine);
        flutterView = new FrameLayout(this);
        flutterView.setContentDescription("FlutterView " + flutterEngine.getNavigationChannel().getInitialRoute());
        setContentView(flutterView);
    }

    /** The plain view that stands where the Dart side draws. */
    public View getFlutterView() {
        return flutterView;
    }

    /**
     * This stub always returns null, unlike Flutter, where it reads the cached engine id from the
     * launching intent's extras, so only a subclass override reaches a cached engine.
     */
    public String getCachedEngineId() {
        return null;
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    /**
     * Empty in this stub, whereas Flutter's default registers the generated plug-ins on engines
     * that a host did not supply.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ownsEngine && flutterEngine != null) {
            flutterEngine.destroy();
        }
    }
}
