/*
 * Runs when an upload widget is placed, takes the widget id from the launching intent, and records
 * a CANCELED result first. For a valid id it immediately refreshes the widget through
 * TNUploadWidgetProvider.updateAppWidget, changes the result to OK and finishes, without any user
 * interaction. The other overrides add NBS instrumentation calls around the superclass lifecycle,
 * touch and key handling.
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
 * 上传文件小组件配置Activity
 */
@NBSInstrumented
public class TNUploadWidgetConfigActivity extends Activity {

    private static final String TAG = "TNUploadWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // 获取widgetId
        Bundle extras = getIntent().getExtras();
        // The invalid default covers both a null extras bundle and a bundle without the id key.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // 设置返回结果为取消
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // CANCELED is recorded before any work, so the host drops the widget unless
        // finishConfiguration reaches the OK result.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // The end hook is called before the early return so that the begin hook above stays
            // paired.
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        TnLogUtil.debug(TAG, "小组件ID: " + appWidgetId);

        // 完成配置
        finishConfiguration(appWidgetId);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * Refreshes the newly placed widget and only then sets RESULT_OK. If updateAppWidget throws,
     * the OK result is skipped and the host receives the CANCELED result stored in onCreate. The
     * finally block ends the activity on both paths.
     */
    private void finishConfiguration(int appWidgetId) {
        try {
            TnLogUtil.debug(TAG, "完成小组件配置");

            TNUploadWidgetProvider.updateAppWidget(
                    this,
                    AppWidgetManager.getInstance(this),
                    appWidgetId
            );

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The OK result carries the same widget id as the CANCELED one it replaces, so the
            // host knows which placement was accepted.
            setResult(RESULT_OK, resultValue);
            TnLogUtil.debug(TAG, "配置完成");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "配置异常: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Placed in finally so the activity closes even after an exception; without it the
            // invisible activity would stay open.
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch is reported before normal dispatch, and the superclass return value is kept.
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
