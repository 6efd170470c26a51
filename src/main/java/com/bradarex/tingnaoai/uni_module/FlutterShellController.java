/*
 * Singleton that hosts a cached Flutter shell engine as a transparent FlutterFragment inside a
 * container laid over the host Activity's content view, and switches it between full-screen,
 * shrunk-to-bar and hidden forms. install must run first, because it creates the container,
 * fragment and method channel; until then every form switch returns early since mContainer is
 * null. Dart drives the forms through the shell channel: onShellCall shrinks to the bar and asks
 * the injected UniBridge to switch tabs for the uni engine, expands otherwise, and stores the
 * reported bar height. Form changes run on the main thread through runOnMain, and the controller's
 * mPassThrough is copied into the container in the same step.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;

/**
 * Flutter tab-shell 显示控制器 —— 单例。
 *
 * <p>职责：把缓存的 shell FlutterEngine 作为一个 {@link FlutterFragment} 托管进宿主 Activity，
 * 并提供「全屏/收缩到按钮条/隐藏」三种形态切换。收缩态下容器对按钮条以上区域的触摸透传
 * （dispatchTouchEvent），事件交给下方视图处理。
 *
 * <p>shell engine 的获取/维护走 {@link FlutterEngineManager}，
 * 本类不直接 run Dart，也不直持 shell engine 引用。
 */
public final class FlutterShellController {

    private static final String TAG = "FlutterShellController";

    /** shell engine 的初始路由 */
    private static final String SHELL_ROUTE = "/tab-shell";

    /** 与 Dart 侧通信的 shell channel */
    private static final String SHELL_CHANNEL = "com.tingnaoai/flutter_shell";

    /** FlutterFragment 托管用的固定 fragment tag */
    private static final String FRAGMENT_TAG = "tn_flutter_shell";

    /** 按钮条高度缺省值（dp），Dart 侧上报实际高度前用于透传区域计算 */
    private static final int DEFAULT_BAR_DP = 56;

    // ==================== 单例 ====================

    private static final FlutterShellController INSTANCE = new FlutterShellController();

    public static FlutterShellController shared() {
        return INSTANCE;
    }

    /**
     * Private so shared() is the only way to reach the controller.
     */
    private FlutterShellController() {}

    // ==================== 主线程 Handler ====================

    private final Handler mMain = new Handler(Looper.getMainLooper());

    // ==================== 回调接口 —— 由 UniBridge 注入 ====================

    /**
     * Flutter shell 事件回调接口 —— 由外部实现并注入，
     * Controller 用它驱动 Weex tab 切换（onTabSelected(engine=uni) 时）和打开 uni 页面。
     */
    public interface UniBridge {
        /**
         * onShellCall passes -1 when Dart sent no index, and route is null when absent.
         */
        void switchUniTab(int index, String route);
        void openUniPage(String route);
    }

    /**
     * Volatile because the bridge can be set from any thread; readers copy it to a local before
     * the null check so the value checked is the value called.
     */
    private volatile UniBridge mUniBridge;

    public void setUniBridge(UniBridge uniBridge) {
        this.mUniBridge = uniBridge;
    }

    // ==================== 安装状态 ====================

    /** 宿主 Activity（弱引用避免内存泄露） */
    private WeakReference<FragmentActivity> mHostRef;

    /** 托管 FlutterFragment 的容器视图 id */
    private int mContainerId;

    /** 托管 FlutterFragment 实例 */
    private FlutterFragment mFragment;

    /** 容器视图 —— 收缩态下对触摸透传 */
    private PassThroughFrameLayout mContainer;

    /** shell channel */
    private MethodChannel mShellChannel;

    /**
     * Together with the container's parent and the stored host, this lets install tell a repeat
     * install on the same Activity from a fresh one.
     */
    private boolean mInstalled = false;

    // ==================== 收缩/隐藏态 ====================

    /**
     * 收缩态：true 表示已收缩到底部按钮条，容器把按钮条以上区域的触摸透传给下方视图。
     * false 表示全屏态。
     */
    private volatile boolean mPassThrough = false;

    /**
     * 隐藏态：隐藏时容器 GONE，不参与触摸拦截。
     */
    private volatile boolean mHidden = false;

    // ==================== PassThroughFrameLayout ====================

    /**
     * 容器视图 —— 全屏态正常承接 Flutter 渲染；收缩到按钮条时，
     * 按钮条以上区域的触摸事件透传到下方视图，
     * 仅当落点落在按钮条高度内才由容器自己分发。
     *
     * 实现细节：仅覆盖 dispatchTouchEvent —— 若 Y 落在（容器高 - barHeight, 容器高）区间
     * 才交给 super（即 FrameLayout 默认分发给 Flutter），否则返回 false 让事件
     * 交给下方视图。
     */
    static final class PassThroughFrameLayout extends FrameLayout {
        /**
         * Written by the controller together with its own mPassThrough flag in each form switch.
         */
        private volatile boolean mPassThrough = false;
        /** 底部按钮条高度（px），透传时只关心该区域。 */
        private volatile int mBarHeightPx = 0;

        PassThroughFrameLayout(Context context) {
            super(context);
        }

        void setPassThrough(boolean passThrough) {
            this.mPassThrough = passThrough;
        }

        void setBarHeightPx(int barHeightPx) {
            this.mBarHeightPx = barHeightPx;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (mPassThrough) {
                // Example: a 2000 px tall container with a 168 px bar gives barTop 1832, so a
                // touch at y=1500 returns false and goes to views below, while y=1900 reaches
                // Flutter.
                int barTop = getHeight() - mBarHeightPx;
                if (ev.getY() < barTop) {
                    // 按钮条以上区域透传 —— 让底下视图处理点击
                    return false;
                }
            }
            // Not shrunk, or inside the bar: normal FrameLayout dispatch to the Flutter view.
            return super.dispatchTouchEvent(ev);
        }
    }

    // ==================== install —— 把 FlutterFragment 托管进宿主 Activity ====================

    /**
     * 安装 shell 容器视图并把 FlutterFragment 托管到宿主 Activity 的根视图上。
     * 已安装到同一宿主时只切回全屏并置顶。
     *
     * @param activity 宿主 Activity，必须是 FragmentActivity
     */
    public void install(Activity activity) {
        // The fragment needs the support FragmentManager, so other Activities are skipped with
        // only a log.
        if (!(activity instanceof FragmentActivity)) {
            TnLogUtil.eDebug(TAG, "install skip: host is not FragmentActivity");
            return;
        }
        final FragmentActivity host = (FragmentActivity) activity;
        // Same live host with the container still attached only restores full screen; a different
        // or collected host, or a detached container, falls through to a full install.
        if (mInstalled && mContainer != null && mContainer.getParent() != null &&
                (mHostRef != null ? mHostRef.get() : null) == host) {
            expandFull();
            mContainer.bringToFront();
            return;
        }

        // 1. 拿到缓存的 shell engine（由 FlutterEngineManager 负责创建/复用）
        String shellEngineId = FlutterEngineManager.ensureShellEngine(host.getApplicationContext(),
                SHELL_ROUTE);
        if (shellEngineId == null) {
            TnLogUtil.eDebug(TAG, "install abort: shell engine null");
            return;
        }
        // The id alone is not enough; the engine must still be in the cache for the channel and
        // fragment below.
        FlutterEngine shellEngine = FlutterEngineManager.getEngineById(shellEngineId);
        if (shellEngine == null) {
            TnLogUtil.eDebug(TAG, "install abort: shell engine missing from cache");
            return;
        }

        // 2. 装好 shell channel（Dart → Native 事件入口）
        mShellChannel = new MethodChannel(shellEngine.getDartExecutor().getBinaryMessenger(),
                SHELL_CHANNEL);
        // Registered before the content view check, so an abort below still leaves this handler on
        // the engine.
        mShellChannel.setMethodCallHandler(this::onShellCall);

        // 3. 创建容器视图，加到宿主根视图
        ViewGroup rootView = host.findViewById(android.R.id.content);
        if (rootView == null) {
            TnLogUtil.eDebug(TAG, "install abort: content view null");
            return;
        }
        mContainer = new PassThroughFrameLayout(host);
        mContainerId = View.generateViewId();
        mContainer.setId(mContainerId);
        // Used until Dart calls reportBarHeight; for example 56 dp at density 2.75 gives 154 px.
        mContainer.setBarHeightPx(dp2px(host, DEFAULT_BAR_DP));
        // 覆盖整屏
        rootView.addView(mContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // 4. 托管 FlutterFragment 到容器里
        mFragment = FlutterFragment.withCachedEngine(shellEngineId)
                .renderMode(RenderMode.texture)
                .transparencyMode(TransparencyMode.transparent)
                .shouldAttachEngineToActivity(true)
                .destroyEngineWithFragment(false)
                .build();
        // The fragment was built with destroyEngineWithFragment(false), so removing it keeps the
        // cached engine alive for reuse, and texture rendering with transparency lets views
        // beneath show through.
        FragmentManager fm = host.getSupportFragmentManager();
        // commitNow attaches the fragment before the form switch below; if it throws
        // IllegalStateException the same replace is queued asynchronously instead.
        try {
            fm.beginTransaction()
                    .replace(mContainerId, mFragment, FRAGMENT_TAG)
                    .commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // commitNow 失败时回退到异步提交
            fm.beginTransaction()
                    .replace(mContainerId, mFragment, FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }

        mHostRef = new WeakReference<>(host);
        mInstalled = true;
        // 默认全屏
        expandFull();
        // expandFull only reorders views when a flag changed, so the new container is raised here
        // explicitly.
        mContainer.bringToFront();
        TnLogUtil.debug(TAG, "Flutter shell installed");
    }

    // ==================== 形态切换 ====================

    /** 全屏形态：容器正常承接触摸，整块区域画 Flutter。 */
    public void expandFull() {
        runOnMain(() -> {
            if (mContainer == null) return;
            // Example: coming from the shrunk form mPassThrough is true, so changed is true and
            // the container is raised; an already full-screen container is left in place.
            boolean changed = mPassThrough || mHidden;
            mPassThrough = false;
            mHidden = false;
            mContainer.setPassThrough(false);
            if (mContainer.getVisibility() != View.VISIBLE) {
                mContainer.setVisibility(View.VISIBLE);
            }
            if (changed) mContainer.bringToFront();
        });
    }

    /**
     * 隐藏形态 —— 容器 GONE，不参与触摸拦截；取消隐藏时恢复可见并置顶。
     */
    public void setHidden(boolean hidden) {
        runOnMain(() -> {
            if (mContainer == null) return;
            // Repeating the current value returns early, so showing again does not reorder views.
            if (mHidden == hidden) return;
            mHidden = hidden;
            // mPassThrough is left as is, so unhiding restores the shrunk or full form that was
            // active before.
            mContainer.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if (!hidden) mContainer.bringToFront();
        });
    }

    /** 收缩到底部按钮条 —— 容器对按钮条以上区域的触摸透传，下方视图得以接收点击。 */
    public void shrinkToBar() {
        runOnMain(() -> {
            if (mContainer == null) return;
            // True when leaving full screen or the hidden form, so only a real change raises the
            // container.
            boolean changed = !mPassThrough || mHidden;
            mPassThrough = true;
            mHidden = false;
            mContainer.setPassThrough(true);
            if (mContainer.getVisibility() != View.VISIBLE) {
                mContainer.setVisibility(View.VISIBLE);
            }
            if (changed) mContainer.bringToFront();
        });
    }

    // ==================== shell channel 入站事件 ====================

    private boolean onShellCall(MethodCall call, MethodChannel.Result result) {
        // The boolean return is dropped by the handler interface; Dart learns the outcome only
        // through result.
        try {
            switch (call.method) {
                case "onTabSelected": {
                    String engine = call.argument("engine");
                    Integer index = call.argument("index");
                    String route = call.argument("route");
                    // Only the exact string uni selects Weex; a missing or different engine value
                    // expands to full screen.
                    if ("uni".equals(engine)) {
                        // uni tab → 收缩到按钮条，触摸透传，调 Weex 切到 uni 对应 tab
                        shrinkToBar();
                        UniBridge bridge = mUniBridge;
                        if (bridge != null) {
                            bridge.switchUniTab(index != null ? index : -1, route);
                        } else {
                            TnLogUtil.eDebug(TAG, "onTabSelected uni but uniBridge null");
                        }
                    } else {
                        // 其他 engine —— 全屏，Flutter 接管
                        expandFull();
                    }
                    // Answers success even when no bridge is set, since the form switch above has
                    // already been made.
                    result.success(true);
                    return true;
                }
                case "openUniPage": {
                    String route = call.argument("route");
                    UniBridge bridge = mUniBridge;
                    if (bridge != null) {
                        bridge.openUniPage(route);
                    } else {
                        TnLogUtil.eDebug(TAG, "openUniPage but uniBridge null");
                    }
                    result.success(true);
                    return true;
                }
                case "reportBarHeight": {
                    Integer px = call.argument("px");
                    // Zero, negative or missing heights are ignored, and before install there is
                    // no container; the new height takes effect on the next touch because
                    // dispatchTouchEvent reads it each time.
                    if (px != null && px > 0 && mContainer != null) {
                        mContainer.setBarHeightPx(px);
                    }
                    result.success(true);
                    return true;
                }
                default:
                    // Unknown method names tell Dart the call is not implemented.
                    result.notImplemented();
                    return false;
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "onShellCall failed: " + e.getMessage());
            result.error("shell_error", e.getMessage(), null);
            return false;
        }
    }

    // ==================== 内部 ====================

    private void runOnMain(Runnable action) {
        // On the main thread the action runs at once, keeping its order with the caller's code;
        // from other threads it is posted to the main Looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mMain.post(action);
        }
    }

    private static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel, for example 56 dp at density 1.5 gives 84 px.
        return Math.round(dp * density);
    }
}
