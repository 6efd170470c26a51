/*
 * Confirms placement of an internal widget without any user interaction. onCreate pulls the widget
 * id from the launch extras and sets RESULT_CANCELED. It then either finishes on a missing id or
 * calls finishConfiguration, which renders through TNInternalWidgetProvider.updateAppWidget,
 * reports RESULT_OK and finishes. The lifecycle, touch and key overrides add instrumentation calls
 * around the super calls and change no behaviour.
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
 * 内部小组件配置Activity
 * 负责处理小组件的配置流程
 */
@NBSInstrumented
public class TNInternalWidgetConfigActivity extends Activity {
    private static final String TAG = "TNInternalWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // The invalid id is the fallback both when the intent has no extras and when the id key is
        // absent.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Setting cancellation up front means any path that never reaches RESULT_OK, such as a
        // missing id or an exception, tells the host to discard the widget.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // Closes the instrumentation span opened at the start of onCreate, since this return
            // skips the one at the end.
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
        // finish in the finally block ends the activity whether or not rendering succeeds; an
        // exception leaves the earlier cancelled result as the outcome.
        try {
            TnLogUtil.debug(TAG, "完成小组件配置");

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            TNInternalWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // TNInternalWidgetProvider.updateAppWidget catches its own exceptions and returns
            // quietly on a missing config, so RESULT_OK is reported even when nothing was drawn.
            setResult(RESULT_OK, resultValue);

            TnLogUtil.debug(TAG, "配置完成");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "配置异常: " + e.getMessage());
            e.printStackTrace();
        } finally {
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
