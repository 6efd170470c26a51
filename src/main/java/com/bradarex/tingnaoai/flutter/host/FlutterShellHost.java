/*
 * Embeds the shared shell Flutter engine in a native activity and wires up its router channel.
 * install checks the host and container types, ensures the shell engine exists, adds a full-size
 * FrameLayout slot to the container, and commits a FlutterFragment on the cached engine into that
 * slot at once. It then calls attachShellRouter, so Dart requests to open uni pages reach the
 * given UniLauncher. The fragment is built not to destroy the engine, so the engine outlives the
 * page that hosts it.
 */
package com.bradarex.tingnaoai.flutter.host;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.router.ShellHostRouterHost;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

/**
 * 原生 Flutter 宿主：把壳 engine 装进宿主页面，并在壳 engine 上挂 {@link ShellHostRouterHost} 路由通道、登记为壳通道
 * （此前排队的壳事件随即按序重放）。Dart 侧请求打开 uni 时回调 {@link UniLauncher}。
 */
public final class FlutterShellHost {

    private static final String TAG = "FlutterShellHost";

    /** Dart 侧请求打开 uni 页面时的回调，由宿主实现。 */
    public interface UniLauncher {
        void openUniOnDemand(String method, Map<String, Object> args);

        void openUniRecord(boolean internal);
    }

    /**
     * 在壳 engine 上挂路由通道（宿主为 context）并登记为壳通道。
     *
     * @return 壳 engine 的 router 通道
     */
    public static MethodChannel attachShellRouter(Context context, FlutterEngine shellEngine, UniLauncher launcher) {
        MethodChannel channel = FlutterEngineManager.attachRouterChannel(shellEngine, new ShellHostRouterHost(context, launcher));
        FlutterEngineManager.registerShellRouterChannel(channel);
        return channel;
    }

    /**
     * 把壳 engine 以 FlutterFragment 装进 container（铺满），并挂上壳路由通道。
     */
    public void install(Activity activity, View container, UniLauncher launcher) {
        // A FragmentManager is needed to host the fragment, and a ViewGroup is needed to add the
        // slot to. If either is missing, the call only logs and installs nothing.
        if (!(activity instanceof FragmentActivity) || !(container instanceof ViewGroup)) {
            TnLogUtil.eDebug(TAG, "install skip: host is not FragmentActivity or container is not a ViewGroup");
            return;
        }
        String engineId = FlutterEngineManager.ensureShellEngine(activity, null);
        // The engine is looked up by the returned id and checked for null before any view is
        // added, so a failed engine leaves the container unchanged.
        FlutterEngine engine = FlutterEngineManager.getEngineById(engineId);
        if (engine == null) {
            TnLogUtil.eDebug(TAG, "install abort: shell engine null");
            return;
        }
        FrameLayout slot = new FrameLayout(activity);
        // A generated id gives the fragment transaction a container id that stays unique even if
        // several slots exist in one activity.
        slot.setId(View.generateViewId());
        ((ViewGroup) container).addView(slot, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // destroyEngineWithFragment(false) keeps the cached engine alive when this fragment is
        // removed. commitNowAllowingStateLoss attaches the fragment at once, even after the
        // activity has saved its state.
        FlutterFragment fragment = FlutterFragment.withCachedEngine(engineId)
                .renderMode(RenderMode.texture)
                .destroyEngineWithFragment(false)
                .build();
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(slot.getId(), fragment)
                .commitNowAllowingStateLoss();
        // The router is attached only after the fragment commit succeeds, with the activity as the
        // host context. Calling install again adds another slot and attaches another channel.
        attachShellRouter(activity, engine, launcher);
        TnLogUtil.debug(TAG, "shell installed into " + activity.getClass().getSimpleName());
    }
}
