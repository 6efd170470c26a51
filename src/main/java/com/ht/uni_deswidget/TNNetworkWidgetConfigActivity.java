/*
 * Runs when a network widget is placed, reads the widget id from the launching intent, and first
 * records a CANCELED result. For a valid id it refreshes the widget through
 * TNNetworkWidgetProvider.updateAppWidget, changes the result to OK and finishes, without showing
 * any interface. The other overrides add NBS instrumentation calls around the superclass
 * lifecycle, touch and key handling.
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
 * 网络小组件配置Activity
 */
@NBSInstrumented
public class TNNetworkWidgetConfigActivity extends Activity {

    private static final String TAG = "TNNetworkWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // 获取widgetId
        Bundle extras = getIntent().getExtras();
        // Starting from INVALID_APPWIDGET_ID means that a missing extras bundle and a bundle
        // without the id key both lead to the invalid branch below.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // 设置返回结果为取消
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The CANCELED result is stored before any work. Finishing early, or an exception in
        // finishConfiguration before the OK result, therefore returns CANCELED, and the host then
        // drops the widget it was placing.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // The end hook is called before returning, so the begin hook above is paired on this
            // early exit as well.
            NBSAppInstrumentation.activityCreateEndIns();
            return;
        }

        TnLogUtil.debug(TAG, "小组件ID: " + appWidgetId);

        // Configuration completes inside onCreate with no user input, and finish has already been
        // requested by the time the end hook runs.
        finishConfiguration(appWidgetId);
        NBSAppInstrumentation.activityCreateEndIns();
    }


    /**
     * 完成小组件配置并更新UI
     */
    private void finishConfiguration(int appWidgetId) {
        try {
            TnLogUtil.debug(TAG, "完成小组件配置");
            // updateAppWidget catches its own exceptions and returns when no network config is
            // found. The OK result below is therefore still set when the widget received no click
            // action.
            TNNetworkWidgetProvider.updateAppWidget(
                    this,
                    AppWidgetManager.getInstance(this),
                    appWidgetId
            );
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // RESULT_OK with the same id replaces the CANCELED result, so the host keeps the
            // widget.
            setResult(RESULT_OK, resultValue);
            TnLogUtil.debug(TAG, "配置完成");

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
        // The touch is reported to instrumentation before normal dispatch, and the superclass
        // return value is passed through unchanged.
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
