/*
 * Invisible trampoline activity opened by a push notification tap. It makes its window transparent
 * and hands the incoming intent to PushNotificationHandler, which starts MainActivity with the
 * push extras. It then broadcasts the same data to receivers inside this package. onNewIntent
 * repeats this handling when the activity is reused with a new intent, and a finish is posted 500
 * ms later in both paths so the activity does not stay open. The remaining overrides only bracket
 * the framework callbacks with calls to the NBS instrumentation agent.
 */
package com.bradarex.tingnaoai.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.blankj.utilcode.util.GsonUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.bradarex.tingnaoai.MainActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 通用推送通知点击处理Activity
 * 点击推送通知后转发到主页面
 */
@NBSInstrumented
public class NotificationClickedActivity extends Activity {
    private static final String TAG = "pushNotificationClick";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This begin call is paired with activityCreateEndIns in the finally block, so it stays
        // balanced even on the early return or an exception.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        // 确保窗口透明化，防止黑屏
        try {
            // Window styling failures are caught separately, so they cannot stop the click from
            // being handled below.
            getWindow().setBackgroundDrawable(null);
            getWindow().setStatusBarColor(android.R.color.transparent);
            getWindow().setNavigationBarColor(android.R.color.transparent);
            getWindow().getDecorView().setBackgroundColor(android.R.color.transparent);
            // 设置过渡动画为无动画，避免黑屏过渡
            overridePendingTransition(0, 0);
            // 设置窗口标志，由窗口绘制系统栏背景
            getWindow().getAttributes().flags |= android.view.WindowManager.LayoutParams
                    .FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "设置窗口透明失败: " + e.getMessage());
        }
        try {
            Intent intent = getIntent();
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "Intent is null!");
                // Returning here still runs the finally block, so the delayed finish is still
                // scheduled.
                return;
            }

            // GsonUtils serializes the whole intent for the debug log; an exception thrown here
            // skips both steps below and goes to the fallback launch.
            TnLogUtil.debug(TAG, "push onCreate:" + GsonUtils.toJson(intent));

            // 使用 PushNotificationHandler 处理点击事件
            // 内部已经包含了紧急启动逻辑
            PushNotificationHandler.handleNotificationClick(this, intent);

            // 发送广播通知应用内其他组件推送数据已接收
            // 注意：发送广播不会启动新的Activity，不会遮挡主页面
            sendPushDataBroadcast(intent);

        } catch (Exception e) {
            // Both helpers above catch Exception themselves, so this branch is reached by failures
            // outside them, such as the logging step; it still launches MainActivity, with
            // pushError set.
            TnLogUtil.eDebug(TAG, "Error in NotificationClickedActivity: " + e.getMessage());
            e.printStackTrace();

            // 即使出错也要启动应用
            try {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setAction(Intent.ACTION_MAIN);
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // NEW_TASK with SINGLE_TOP reuses a MainActivity already on top of its task, which
                // then receives this intent through onNewIntent instead of being recreated.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mainIntent.putExtra("fromNotificationClick", true);
                mainIntent.putExtra("pushError", true);

                // The original extras are copied after the two flags, so a same-named key in the
                // push intent overrides them.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    mainIntent.putExtras(getIntent().getExtras());
                }

                startActivity(mainIntent);
            } catch (Exception ex) {
                TnLogUtil.eDebug(TAG, "Failed to start MainActivity: " + ex.getMessage());
            }
        } finally {
            // 该Activity只用于拉起页面承接数据，不显示UI
            // 延迟一点关闭，确保MainActivity已经完全启动
            new Handler().postDelayed(new Runnable() {
                public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

                @Override
                public void run() {
                    // The Handler was created on the main thread in onCreate, so finish runs there
                    // 500 ms later, wrapped by the NBS pre- and post-run calls.
                    NBSRunnableInstrumentation.preRunMethod(this);
                    finish();
                    NBSRunnableInstrumentation.sufRunMethod(this);
                }
            }, 500); // 给MainActivity时间来完全启动和显示
            // Runs while the finish is only scheduled, not yet executed, so the create measurement
            // covers onCreate alone.
            NBSAppInstrumentation.activityCreateEndIns();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent rather than the one the
        // activity was created with.
        setIntent(intent);

        try {
            TnLogUtil.debug(TAG, "push NotificationClick onNewIntent:" + GsonUtils.toJson(intent));

            // 处理新的 Intent
            PushNotificationHandler.handleNotificationClick(this, intent);

            // 发送广播通知
            sendPushDataBroadcast(intent);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "Error in onNewIntent: " + e.getMessage());
        }
        // 延迟一点关闭，确保处理完成
        new Handler().postDelayed(new Runnable() {
            public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();

            @Override
            public void run() {
                // Each new intent posts its own delayed finish; a finish already pending from
                // onCreate may close the activity before this one fires.
                NBSRunnableInstrumentation.preRunMethod(this);
                finish();
                NBSRunnableInstrumentation.sufRunMethod(this);
            }
        }, 500);
    }

    /**
     * 发送推送数据广播（通用，支持所有推送SDK）
     */
    private void sendPushDataBroadcast(Intent intent) {
        try {
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "sendPushDataBroadcast: Intent为空");
                return;
            }

            // 创建广播Intent
            Intent broadcastIntent = new Intent("com.bradarex.tingnaoai.ACTION_PUSH_NOTIFICATION_DATA");
            // setPackage limits delivery to receivers in this app, so the data does not go to
            // other packages.
            broadcastIntent.setPackage(getPackageName());

            // 提取通用推送数据
            String pushData = intent.getStringExtra("pushData");
            String taskId = intent.getStringExtra("taskId");
            String messageId = intent.getStringExtra("messageId");
            String pushType = intent.getStringExtra("pushType");

            // 设置广播数据
            if (!TextUtils.isEmpty(pushData)) {
                // Only non-empty string values are copied by name here; empty or non-string values
                // arrive only through the full copy below.
                broadcastIntent.putExtra("pushData", pushData);
            }

            if (!TextUtils.isEmpty(taskId)) {
                broadcastIntent.putExtra("taskId", taskId);
            }

            if (!TextUtils.isEmpty(messageId)) {
                broadcastIntent.putExtra("messageId", messageId);
            }

            if (!TextUtils.isEmpty(pushType)) {
                broadcastIntent.putExtra("pushType", pushType);
            }

            // 添加所有Intent Extras
            if (intent.getExtras() != null) {
                // putExtras copies every source extra after the named ones, so the receiver sees
                // the source value for any shared key.
                broadcastIntent.putExtras(intent.getExtras());
            }

            // 标记来源
            broadcastIntent.putExtra("fromNotificationClick", true);
            // These two markers are set last, so they override same-named keys from the source;
            // clickTime is wall-clock milliseconds.
            broadcastIntent.putExtra("clickTime", System.currentTimeMillis());

            // 发送广播
            sendBroadcast(broadcastIntent);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送推送数据广播失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * This and the lifecycle overrides below report to the NBS agent and then defer to the
     * framework; onStop reports before delegating and has no end call.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        NBSGestureInstrument.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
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
