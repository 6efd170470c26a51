/*
 * Runs when a simultaneous-interpretation widget is placed, reads the widget id from the launching
 * intent, and records a CANCELED result before doing anything else. For a valid id it immediately
 * triggers the first refresh through TNTransWidgetProvider.updateAppWidget, changes the result to
 * OK and finishes, with no visible screen. The remaining overrides add NBS instrumentation
 * reporting around the superclass lifecycle, touch and key handling.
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
 * 同传小组件配置Activity
 */
@NBSInstrumented
public class TNTransWidgetConfigActivity extends Activity {

    private static final String TAG = "TNTransWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // 获取widgetId
        Bundle extras = getIntent().getExtras();
        // A null extras bundle or a missing id key both leave this at INVALID_APPWIDGET_ID and
        // lead to the early exit below.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // 设置返回结果为取消
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Storing CANCELED first means every path that does not reach the OK result tells the host
        // to drop the pending widget. Those paths are the invalid-id branch and an exception
        // thrown before the OK result.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // The end hook runs before the early return so that each begin call made above has a
            // matching end call.
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        TnLogUtil.debug(TAG, "小组件ID: " + appWidgetId);

        // 直接完成配置并触发小组件更新
        finishConfiguration(appWidgetId);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 完成小组件配置并更新UI
     */
    private void finishConfiguration(int appWidgetId) {
        try {
            TnLogUtil.debug(TAG, "完成小组件配置，触发初始化更新");

            // 更新小组件UI
            TNTransWidgetProvider.updateAppWidget(
                    this,
                    AppWidgetManager.getInstance(this),
                    appWidgetId
            );

            // 设置返回结果为成功
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK with the widget id overrides the CANCELED result, so the host keeps the
            // newly placed widget.
            setResult(RESULT_OK, resultValue);

            TnLogUtil.debug(TAG, "配置完成，小组件已添加");

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "配置异常: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // 关闭配置Activity
            finish();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch is reported before normal dispatch, and the superclass result is returned as
        // is.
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
