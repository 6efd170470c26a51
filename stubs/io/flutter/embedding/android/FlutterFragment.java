// Stand-in for the Flutter engine (a host program, not served): a Fragment that shows a cached engine with a plain
// view in place of the Dart side's drawing.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

public class FlutterFragment extends Fragment {
    private static final String ARG_CACHED_ENGINE_ID = "cached_engine_id";
    private static final String ARG_DESTROY_ENGINE = "destroy_engine_with_fragment";

    public static CachedEngineFragmentBuilder withCachedEngine(String engineId) {
        return new CachedEngineFragmentBuilder(engineId);
    }

    public static class CachedEngineFragmentBuilder {
        private final String engineId;
        private boolean destroyEngineWithFragment;

        CachedEngineFragmentBuilder(String engineId) {
            this.engineId = engineId;
        }

        /**
         * This and the next two setters ignore their argument here, while Flutter keeps them in
         * the fragment's arguments.
         */
        public CachedEngineFragmentBuilder renderMode(RenderMode renderMode) {
            return this;
        }

        public CachedEngineFragmentBuilder transparencyMode(TransparencyMode transparencyMode) {
            return this;
        }

        public CachedEngineFragmentBuilder shouldAttachEngineToActivity(boolean attach) {
            return this;
        }

        public CachedEngineFragmentBuilder destroyEngineWithFragment(boolean destroy) {
            destroyEngineWithFragment = destroy;
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T extends FlutterFragment> T build() {
            FlutterFragment fragment = new FlutterFragment();
            Bundle args = new Bundle();
            args.putString(ARG_CACHED_ENGINE_ID, engineId);
            args.putBoolean(ARG_DESTROY_ENGINE, destroyEngineWithFragment);
            fragment.setArguments(args);
            return (T) fragment;
        }
    }

    public String getCachedEngineId() {
        return getArguments() != null ? getArguments().getString(ARG_CACHED_ENGINE_ID) : null;
    }

    public FlutterEngine getFlutterEngine() {
        String id = getCachedEngineId();
        return id != null ? FlutterEngineCache.getInstance().get(id) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        // A missing cached engine leaves an empty route here, whereas Flutter throws when the
        // cached engine id is not found.
        FlutterEngine engine = getFlutterEngine();
        view.setContentDescription("FlutterView " + (engine != null ? engine.getNavigationChannel().getInitialRoute() : ""));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlutterEngine engine = getFlutterEngine();
        if (engine != null && getArguments() != null && getArguments().getBoolean(ARG_DESTROY_ENGINE)) {
            engine.destroy();
        }
    }
}
