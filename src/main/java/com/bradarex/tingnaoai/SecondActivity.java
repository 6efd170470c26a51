/*
 * Hosts Flutter pages, reusing a cached engine when one exists, and registers itself in
 * FlutterEngineManager as the current second activity. Routes arrive as intent extras built by
 * buildIntent. They are pushed to Flutter from configureFlutterEngine on first creation, or from
 * onNewIntent when the activity is reused. The router host receives
 * scheduleFlutterToUniAssistRunnables as a callback. Each call arms a 3000 ms timeout that
 * finishes the activity unless the FINISH_SECOND_FOR_UNI broadcast or
 * cancelPendingForceFinishTimeout cancels it first. onDestroy unregisters the receiver, cancels
 * the timer, and clears the manager's reference only if it still points here.
 */
package com.bradarex.tingnaoai;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.router.SecondActivityRouterHost;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;

@NBSInstrumented
public class SecondActivity extends FlutterActivity {

    private static final String TAG = "flutter SecondActivity";
    /**
     * Extra keys shared by buildIntent (writer) and pushRouteFromIntent (reader); changing one
     * side alone breaks route delivery.
     */
    public static final String EXTRA_ROUTE = "flutter_route";
    public static final String EXTRA_PARAMS = "flutter_params";
    /**
     * The receiver is registered as not exported, so broadcasts from other apps do not reach it.
     */
    private static final String ACTION_FINISH_FOR_UNI =
            "com.bradarex.tingnaoai.action.FINISH_SECOND_FOR_UNI";

    @SuppressWarnings("FieldCanBeLocal")
    private Runnable mForceFinishTimeoutRunnable;
    /**
     * Bound to the main looper so the timeout runs on the UI thread, where finish() is called.
     */
    private final Handler mFlutterToUniHandler = new Handler(Looper.getMainLooper());

    /**
     * 取消当前 SecondActivity 上挂起的强制 finish 兜底超时。
     */
    public static void cancelPendingForceFinishTimeout() {
        // Looks up whichever instance the manager currently holds and does nothing if there is
        // none. It only cancels the timer and never finishes the activity.
        Activity sa = FlutterEngineManager.getSecondActivity();
        if (sa instanceof SecondActivity) {
            ((SecondActivity) sa).cancelForceFinishTimeoutOnly();
        }
    }

    private void cancelForceFinishTimeoutOnly() {
        if (mForceFinishTimeoutRunnable != null) {
            mFlutterToUniHandler.removeCallbacks(mForceFinishTimeoutRunnable);
            mForceFinishTimeoutRunnable = null;
        }
    }

    /**
     * [AIQA] 清理所有定时兜底任务。
     */
    private void cancelAllFlutterToUniRunnables() {
        cancelForceFinishTimeoutOnly();
    }

    /**
     * [AIQA] 等待 Uni AI 页面就绪回调；超过 3000ms 仍未收到则强制 finish 兜底。
     */
    private void scheduleFlutterToUniAssistRunnables() {
        // Clearing first leaves at most one pending timeout, and each call restarts the window.
        // For example, calls at 0 ms and 2000 ms with no cancel finish the activity at 5000 ms.
        cancelAllFlutterToUniRunnables();
        mForceFinishTimeoutRunnable = () -> {
            // The isFinishing guard avoids a second finish when the activity is already closing.
            if (!isFinishing()) {
                TnLogUtil.debug(TAG, "[AIQA][T_TIMEOUT] ai page ready callback timeout, force finish SecondActivity");
                finish();
            }
            mForceFinishTimeoutRunnable = null;
        };
        TnLogUtil.debug(TAG, "[AIQA][T0a] wait Uni ai page ready callback, fallback finish in 1500ms");
        mFlutterToUniHandler.postDelayed(mForceFinishTimeoutRunnable, 3000);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * [AIQA] 收到关闭广播后取消兜底并关闭本 Activity
     */
    private final BroadcastReceiver mFinishForUniReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored even though the filter only names this one.
            if (intent == null || !ACTION_FINISH_FOR_UNI.equals(intent.getAction())) {
                return;
            }
            TnLogUtil.debug(TAG, "[AIQA][T10] FINISH_SECOND_FOR_UNI received, cancel timeout + finish");
            // The timer is cancelled before finishing so it cannot fire later against this
            // instance.
            cancelAllFlutterToUniRunnables();
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * [AIQA] 关闭进入窗口动画，设置状态栏样式并注册关闭广播。
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        Window w = getWindow();
        // Sets a transparent status bar colour and keeps content laid out inside the system bars.
        // The light-status-bar appearance gives dark status icons.
        w.setStatusBarColor(0);
        WindowCompat.setDecorFitsSystemWindows(w, true);
        WindowInsetsControllerCompat c = new WindowInsetsControllerCompat(w, w.getDecorView());
        c.setAppearanceLightStatusBars(true);
        // This overwrites any previously registered instance. onDestroy relies on that when it
        // checks identity.
        FlutterEngineManager.setSecondActivity(this);
        IntentFilter filter = new IntentFilter(ACTION_FINISH_FOR_UNI);
        // API 33+ uses the platform overload that takes receiver flags, and older versions get the
        // same flag through ContextCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mFinishForUniReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mFinishForUniReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. Swallowing it lets the rest of the teardown run.
            unregisterReceiver(mFinishForUniReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        cancelAllFlutterToUniRunnables();
        // Clears only its own entry, because a newer instance may already have replaced the
        // reference in its onCreate before this one is destroyed.
        if (FlutterEngineManager.getSecondActivity() == this) {
            FlutterEngineManager.setSecondActivity(null);
        }
        // 恢复竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onDestroy();
    }

    /**
     * Helper method to build an intent for launching a route on SecondActivity.
     *
     * @param context The context used to start the activity.
     * @param route The route name.
     * @param params Optional parameters to pass along with the route.
     * @return Intent to launch SecondActivity with the specified route.
     */
    public static Intent buildIntent(Context context, String route, Map<String, Object> params) {
        // With SINGLE_TOP, an instance already on top receives the route through onNewIntent.
        // NEW_TASK is added only for non-Activity contexts, which cannot start an activity without
        // it.
        Intent intent = new Intent(context, SecondActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (route != null) {
            intent.putExtra(EXTRA_ROUTE, route);
        }

        // String, Integer, Long, Double and Boolean keep their types, other non-null values are
        // stored as toString(), and null values are dropped. For example, {"id": 5, "ratio": 1.5f,
        // "x": null} stores int id=5 and String ratio="1.5", and omits x.
        if (params != null) {
            Bundle paramsBundle = new Bundle();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof String) {
                    paramsBundle.putString(entry.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    paramsBundle.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    paramsBundle.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Double) {
                    paramsBundle.putDouble(entry.getKey(), (Double) value);
                } else if (value instanceof Boolean) {
                    paramsBundle.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value != null) {
                    paramsBundle.putString(entry.getKey(), value.toString());
                }
            }
            intent.putExtra(EXTRA_PARAMS, paramsBundle);
        }

        return intent;
    }

    @Override
    public FlutterEngine provideFlutterEngine(@NonNull Context context) {
        // Returning the cached engine lets pages share its state. Without one, FlutterActivity
        // creates its own engine.
        FlutterEngine engine = FlutterEngineManager.getCachedEngine();
        if (engine != null) {
            return engine;
        }
        return super.provideFlutterEngine(context);
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        // The router channel is attached before any route is pushed, so the callback is in place
        // when Flutter starts navigating.
        FlutterEngineManager.attachRouterChannel(
                flutterEngine,
                new SecondActivityRouterHost(this, this::scheduleFlutterToUniAssistRunnables));
        TnLogUtil.debug(TAG, "routerChannel registered");

        String route = getIntent().getStringExtra(EXTRA_ROUTE);
        // The route is pushed here only when the manager reports ready; otherwise this method
        // leaves the route unpushed.
        if (route != null && FlutterEngineManager.isReady()) {
            TnLogUtil.debug(TAG, "configureFlutterEngine fallback pushRoute: " + route);
            pushRouteFromIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        overridePendingTransition(0, 0);
        String route = intent.getStringExtra(EXTRA_ROUTE);
        // Intents without a route extra, such as a plain relaunch, push nothing.
        if (route != null) {
            TnLogUtil.debug(TAG, "onNewIntent pushRoute: " + route);
            pushRouteFromIntent(intent);
        }
    }

    private void pushRouteFromIntent(Intent intent) {
        String route = intent.getStringExtra(EXTRA_ROUTE);
        if (route == null) return;

        // This reverses buildIntent, so values come back with their Bundle types, and any value
        // that was converted with toString() arrives as a String.
        Bundle paramsBundle = intent.getBundleExtra(EXTRA_PARAMS);
        Map<String, Object> params = new HashMap<>();
        if (paramsBundle != null) {
            for (String key : paramsBundle.keySet()) {
                params.put(key, paramsBundle.get(key));
            }
        }

        FlutterEngineManager.pushRoute(route, params);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch and key events go to instrumentation first, and the framework's result is returned
        // unchanged.
        NBSGestureInstrument.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, e);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSAppInstrumentation.activityStartBeginIns(this);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }
}
