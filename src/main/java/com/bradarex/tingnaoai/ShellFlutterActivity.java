package com.bradarex.tingnaoai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.FlutterFilePickerBridge;
import com.bradarex.tingnaoai.flutter.host.FlutterShellHost;
import com.bradarex.tingnaoai.tile.TnQuickRecordTileService;
import com.bradarex.tingnaoai.view.SystemTabBarView;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Flutter 壳：在壳 engine 上显示 tab-shell，底部是原生 Tab 栏（点击经壳通道发给 Dart 的 onTabClick），
 * 带遮罩与录音指示；Dart 侧的 uni 打开请求交给 MainActivity 按需打开小程序。返回键先问 Dart 能否 pop，
 * 不能则退到后台。文件/相册选择的结果交给 FlutterFilePickerBridge。
 */
public class ShellFlutterActivity extends FlutterActivity {

    private static final String TAG = "ShellFlutterActivity";

    private static volatile WeakReference<ShellFlutterActivity> sAlive;
    private static volatile boolean sRecording;
    private static volatile boolean sRecordPaused;
    private static volatile long sRecordDurationSeconds;
    private static final Handler sMain = new Handler(Looper.getMainLooper());

    private SystemTabBarView mTabBar;
    private View mLoading;
    private TextView mLoadingText;

    private final FlutterShellHost.UniLauncher mUniLauncher = new FlutterShellHost.UniLauncher() {
        @Override
        public void openUniOnDemand(String method, Map<String, Object> args) {
            MainActivity.launchUniOnDemandFromShell(method, args);
        }

        @Override
        public void openUniRecord(boolean internal) {
            MainActivity.launchUniRecordFromShell(internal);
        }
    };

    @Override
    public String getCachedEngineId() {
        return FlutterEngineManager.ensureShellEngine(this, null);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        FlutterShellHost.attachShellRouter(this, flutterEngine, mUniLauncher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sAlive = new WeakReference<>(this);
        View flutterView = getFlutterView();
        ((ViewGroup) flutterView.getParent()).removeView(flutterView);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout page = new FrameLayout(this);
        page.addView(flutterView);
        mLoading = buildLoading();
        page.addView(mLoading, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        mTabBar = new SystemTabBarView(this);
        mTabBar.setOnTabClickListener(FlutterEngineManager::dispatchTabClick);
        mTabBar.setRecordingState(sRecording, sRecordPaused, sRecordDurationSeconds);
        root.addView(mTabBar);
        setContentView(root);
    }

    private View buildLoading() {
        LinearLayout loading = new LinearLayout(this);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.setBackgroundColor(Color.WHITE);
        loading.setClickable(true);
        loading.addView(new ProgressBar(this));
        mLoadingText = new TextView(this);
        loading.addView(mLoadingText);
        loading.setVisibility(View.GONE);
        return loading;
    }

    @Override
    public void onBackPressed() {
        FlutterEngineManager.invokeShellMaybePop(new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (!Boolean.TRUE.equals(result)) {
                    moveTaskToBack(true);
                }
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                moveTaskToBack(true);
            }

            @Override
            public void notImplemented() {
                moveTaskToBack(true);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FlutterFilePickerBridge.REQUEST_GET_CONTENT) {
            FlutterFilePickerBridge.getInstance().handleFileResult(resultCode, data);
        } else if (requestCode == FlutterFilePickerBridge.REQUEST_ALBUM_DATA) {
            FlutterFilePickerBridge.getInstance().handleAlbumResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (alive() == this) {
            sAlive = null;
        }
        super.onDestroy();
    }

    // ---- 静态入口：MainActivity、Tile、路由、文件选择调用 ----

    private static ShellFlutterActivity alive() {
        WeakReference<ShellFlutterActivity> ref = sAlive;
        ShellFlutterActivity activity = ref != null ? ref.get() : null;
        return activity != null && !activity.isFinishing() && !activity.isDestroyed() ? activity : null;
    }

    private static void onShell(ShellAction action) {
        sMain.post(() -> {
            ShellFlutterActivity activity = alive();
            if (activity != null) {
                action.run(activity);
            }
        });
    }

    private interface ShellAction {
        void run(ShellFlutterActivity activity);
    }

    public static boolean isShellHostAlive() {
        return alive() != null;
    }

    public static Activity getAliveHostActivity() {
        return alive();
    }

    /** 按需冷启动 uni 时在壳上盖一层 loading。 */
    public static void showOnDemandUniLoading(String method) {
        onShell(activity -> {
            activity.mLoadingText.setText("正在打开 " + method);
            activity.mLoading.setVisibility(View.VISIBLE);
        });
    }

    public static void hideOnDemandUniLoading() {
        onShell(activity -> activity.mLoading.setVisibility(View.GONE));
    }

    public static boolean isShellRecording() {
        return sRecording;
    }

    public static boolean isShellRecordPaused() {
        return sRecordPaused;
    }

    public static long getShellRecordDurationSeconds() {
        return sRecordDurationSeconds;
    }

    /** 选中第 index 个 Tab 并切换（Dart 侧收到 onTabClick）。 */
    public static void selectAndSwitchSystemTabBar(int index) {
        onShell(activity -> activity.mTabBar.selectAndSwitch(index));
    }

    /** 录音状态变化：Tab 栏录音指示刷新，快捷设置瓷砖随之刷新。 */
    public static void updateSystemTabBarRecordingState(boolean isRecording, boolean isPaused, long durationSeconds) {
        boolean changed = sRecording != isRecording;
        sRecording = isRecording;
        sRecordPaused = isPaused;
        sRecordDurationSeconds = durationSeconds;
        onShell(activity -> activity.mTabBar.setRecordingState(isRecording, isPaused, durationSeconds));
        if (changed) {
            TnQuickRecordTileService.requestUpdate();
        }
    }

    public static void setSystemTabBarVisible(boolean visible) {
        onShell(activity -> activity.mTabBar.setVisibility(visible ? View.VISIBLE : View.GONE));
    }

    public static void setSystemTabBarMaskVisible(boolean visible) {
        onShell(activity -> activity.mTabBar.setMaskVisible(visible));
    }
}
