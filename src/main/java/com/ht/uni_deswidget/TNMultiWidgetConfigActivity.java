/*
 * Handles placement of a multi-function widget with no visible screen. onCreate takes the widget
 * id from the intent and sets a cancelled result. It finishes immediately when the id is missing;
 * otherwise finishConfiguration asks TNMultiWidgetProvider.updateAppWidget to draw, switches to
 * RESULT_OK and finishes. The remaining overrides bracket the framework callbacks with
 * instrumentation calls and pass results through unchanged.
 */
package com.ht.uni_deswidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 多功能小组件配置Activity
 * 负责处理小组件的配置流程
 */
@NBSInstrumented
public class TNMultiWidgetConfigActivity extends Activity {
    private static final String TAG = "TNMultiWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // Defaults to INVALID_APPWIDGET_ID so a launch without the id extra is caught by the check
        // below.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Pre-setting the cancelled result covers every early exit; the host removes the widget
        // unless RESULT_OK is set later.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // Ends the instrumentation span here because the early return bypasses the matching
            // call at the bottom of onCreate.
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        TnLogUtil.debug(TAG, "小组件ID: " + appWidgetId);

        // 直接完成配置
        finishConfiguration(appWidgetId);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 完成配置
     */
    private void finishConfiguration(int appWidgetId) {
        // Called from onCreate, so the activity closes before it appears. If
        // TNMultiWidgetProvider.updateAppWidget throws, setResult(RESULT_OK) is skipped and the
        // cancelled result from onCreate stays.
        try {
            TnLogUtil.debug(TAG, "完成小组件配置");

            // 更新小组件
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            TNMultiWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);

            // 设置结果
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);

            TnLogUtil.debug(TAG, "配置完成");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "配置异常: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Finishing in finally guarantees the activity closes on both the success and the
            // exception path.
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        NBSGestureInstrument.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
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
