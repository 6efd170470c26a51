/*
 * uni-app component that shows a Flutter detail engine above a hidden native tab bar.
 * initComponentHostView builds the layout, spawns a detail engine for the route attribute,
 * attaches an EmbeddedRouterHost whose delegate callbacks become global JS events, and mounts a
 * FlutterFragment on the cached engine. The newest component is held in a weak static reference.
 * Static methods post tab bar changes to the main thread and forward activity and permission
 * results to that component. onActivityDestroy clears the reference if it is still current and
 * destroys the engine.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.router.EmbeddedRouterHost;
import com.bradarex.tingnaoai.flutter.router.EmbeddedRouterHostDelegate;
import com.bradarex.tingnaoai.view.SystemTabBarView;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.engine.FlutterEngine;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * uni 页面内嵌 Flutter 的组件：按属性 route 在共享 engine group 里起 detail engine，以 FlutterFragment 显示，
 * 路由通道由 {@link EmbeddedRouterHost} 承接；Flutter → uni 的请求都作为同名全局事件发给 JS。
 * 组件下方是原生 Tab 栏（默认隐藏，TNSystemTabBarModule 控制），点击发全局事件 tnSystemTabBarClick。
 * 最近创建的组件为活动宿主，静态入口作用于它。
 */
public class TNFlutterFragmentComponent extends UniComponent<LinearLayout> implements EmbeddedRouterHostDelegate {

    private static final String TAG = "TNFlutterFragmentComponent";
    public static final String EVENT_TAB_CLICK = "tnSystemTabBarClick";

    /**
     * Weak, so the static reference does not keep a destroyed component alive. Volatile, so static
     * entry points on any thread see the latest component.
     */
    private static volatile WeakReference<TNFlutterFragmentComponent> sActive;
    /**
     * Tab bar changes from static entry points are posted to this main-thread handler, so views
     * are only touched on the main thread, whichever thread calls.
     */
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    /**
     * onActivityDestroy passes mEngineId back to destroy the engine. mFragment stays null when the
     * engine failed or the context is not a FragmentActivity, and result dispatch then returns
     * false.
     */
    private String mEngineId;
    private FlutterFragment mFragment;
    private SystemTabBarView mTabBar;

    public TNFlutterFragmentComponent(AbsSDKInstance instance, Map<String, Object> attrs) {
        super(instance, attrs);
    }

    @Override
    protected LinearLayout initComponentHostView(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout slot = new FrameLayout(context);
        slot.setId(View.generateViewId());
        // A height of 0 with weight 1 gives the Flutter slot all the vertical space the tab bar
        // leaves. While the bar is GONE, the slot fills the whole component.
        root.addView(slot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mTabBar = new SystemTabBarView(context);
        mTabBar.setVisibility(View.GONE);
        // A click reaches JS as EVENT_TAB_CLICK, with the tapped position under "index" and the
        // tab key under "key".
        mTabBar.setOnTabClickListener((position, key) -> {
            Map<String, Object> params = new HashMap<>();
            params.put("index", position);
            params.put("key", key);
            fireToUni(EVENT_TAB_CLICK, params);
        });
        root.addView(mTabBar);

        Object route = getAttrs() != null ? getAttrs().get("route") : null;
        // A missing route attribute is passed as null, and any other value is passed through
        // toString.
        mEngineId = FlutterEngineManager.spawnDetailEngine(context, route != null ? route.toString() : null);
        FlutterEngine engine = FlutterEngineManager.getEngineById(mEngineId);
        if (engine != null) {
            // The router channel is attached before the fragment is created and committed.
            FlutterEngineManager.attachRouterChannel(engine, new EmbeddedRouterHost(this));
            if (context instanceof FragmentActivity) {
                // 页面里的组件视图先放进 Activity 内容区，FlutterFragment 才能按 id 找到容器
                ((ViewGroup) ((Activity) context).findViewById(android.R.id.content)).addView(root);
                // The transaction is committed at once while root sits in the content view, so the
                // slot id can be found. Root is then removed, so the uni framework can place the
                // host view itself.
                mFragment = FlutterFragment.withCachedEngine(mEngineId).renderMode(RenderMode.texture)
                        .destroyEngineWithFragment(false).build();
                ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                        .replace(slot.getId(), mFragment).commitNowAllowingStateLoss();
                ((ViewGroup) root.getParent()).removeView(root);
            }
        } else {
            TnLogUtil.eDebug(TAG, "detail engine not created, route=" + route);
        }
        // Set even when engine creation failed, so the tab bar still answers static calls. Any
        // component created later replaces this one as the active host.
        sActive = new WeakReference<>(this);
        return root;
    }

    private void fireToUni(String event, Map<String, Object> params) {
        // Every Flutter-to-uni request goes out as a global event on this component's SDK
        // instance, under the given name.
        getInstance().fireGlobalEventCallback(event, params);
    }

    @Override
    public void onActivityDestroy() {
        // Clears the static slot only if it still points here, so destroying an older component
        // does not unhook a newer one. The engine is destroyed either way.
        if (active() == this) {
            sActive = null;
        }
        FlutterEngineManager.destroyDetailEngine(mEngineId);
    }

    // ---- EmbeddedRouterHostDelegate ----

    @Override
    public void onSetLandscape(boolean isLandscape) {
        // Orientation requests are ignored when the context is not an activity.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).setRequestedOrientation(isLandscape
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onFontSizeChanged(Map<String, Object> params) {
        fireToUni(FlutterEngineManager.EVENT_FLUTTER_FONT_SIZE_CHANGED, params);
    }

    @Override
    public void onDismiss() {
        fireToUni("dismiss", new HashMap<>());
    }

    @Override
    public void onBackToUniHome() {
        fireToUni("backToUniHome", new HashMap<>());
    }

    @Override
    public void onCanPopChanged(boolean canPop) {
        // 组件不处理返回键，用不到 Flutter 能否 pop
    }

    @Override
    public void onFlutterToUniEvent(String method, Map<String, Object> params) {
        fireToUni(method, params);
    }

    @Override
    public void onDetailFirstFrameReady(Map<String, Object> args) {
        fireToUni("detailFirstFrameReady", args);
    }

    // ---- 静态入口：路由、TNSystemTabBarModule、TNFlutterModule 调用 ----

    private static TNFlutterFragmentComponent active() {
        WeakReference<TNFlutterFragmentComponent> ref = sActive;
        return ref != null ? ref.get() : null;
    }

    private interface TabBarAction {
        void run(SystemTabBarView tabBar);
    }

    private static void onTabBar(TabBarAction action) {
        // The active component is looked up inside the posted task. A call made just before a new
        // component appears acts on the newer one, and on none if the component has gone.
        sMain.post(() -> {
            TNFlutterFragmentComponent component = active();
            if (component != null && component.mTabBar != null) {
                action.run(component.mTabBar);
            }
        });
    }

    public static void setSystemTabBarVisible(boolean visible) {
        // Hiding uses GONE, so the Flutter slot takes back the bar's space.
        onTabBar(tabBar -> tabBar.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public static void selectSystemTabBar(int index) {
        onTabBar(tabBar -> tabBar.select(index));
    }

    public static void selectAndSwitchSystemTabBar(int index) {
        onTabBar(tabBar -> tabBar.selectAndSwitch(index));
    }

    public static void updateSystemTabBarRecordingState(boolean isRecording, boolean isPaused, long durationSeconds) {
        onTabBar(tabBar -> tabBar.setRecordingState(isRecording, isPaused, durationSeconds));
    }

    public static void setSystemTabBarMaskVisible(boolean visible) {
        onTabBar(tabBar -> tabBar.setMaskVisible(visible));
    }

    /** 把宿主 Activity 的结果交给活动组件里的 Flutter；没有活动组件时返回 false。 */
    public static boolean dispatchActivityResultToActiveHost(int requestCode, int resultCode, Intent data) {
        // Returns false when there is no active component or it has no fragment, leaving the
        // caller to handle the result.
        TNFlutterFragmentComponent component = active();
        if (component == null || component.mFragment == null) {
            return false;
        }
        component.mFragment.onActivityResult(requestCode, resultCode, data);
        return true;
    }

    public static boolean dispatchRequestPermissionsResultToActiveHost(int requestCode, String[] permissions, int[] grantResults) {
        // Follows the same rule as activity results: without an active component that has a
        // fragment, nothing is forwarded and false is returned.
        TNFlutterFragmentComponent component = active();
        if (component == null || component.mFragment == null) {
            return false;
        }
        component.mFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        return true;
    }
}
