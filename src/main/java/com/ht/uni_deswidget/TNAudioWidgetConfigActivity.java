/*
 * Finishes widget placement without showing any screen. onCreate reads the widget id from the
 * launching intent and sets a cancelled result first. A missing id ends the activity at once;
 * otherwise finishConfiguration has TNAudioWidgetProvider draw the widget, switches the result to
 * RESULT_OK and always finishes. The other overrides only wrap the framework callbacks in the NBS
 * instrumentation calls and return what super returns.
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
 * 音频小组件配置Activity
 * 负责处理小组件的配置流程
 */
@NBSInstrumented
public class TNAudioWidgetConfigActivity extends Activity {
    private static final String TAG = "TNAudioWidgetConfigActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        TnLogUtil.debug(TAG, "配置Activity启动");

        // Starts as INVALID_APPWIDGET_ID, so an intent with no extras, or extras without the id
        // key, takes the early exit below.
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The cancelled result is set before any work, so every exit that misses the RESULT_OK
        // line reports cancellation to the widget host, which then drops the pending widget.
        setResult(RESULT_CANCELED, resultValue);

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            TnLogUtil.eDebug(TAG, "无效的小组件ID");
            finish();
            // Repeated on this path so the end call still pairs with activityCreateBeginIns
            // despite the early return.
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
        // Runs inside onCreate, so the activity finishes before it is shown. If anything throws
        // before setResult(RESULT_OK), the RESULT_CANCELED from onCreate stands; finish runs in
        // finally on both paths.
        try {
            TnLogUtil.debug(TAG, "完成小组件配置");

            // 更新小组件
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // The three-argument overload renders the last saved recording state.
            TNAudioWidgetProvider.updateAppWidget(this, appWidgetManager, appWidgetId);

            // 设置结果
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The provider catches rendering exceptions itself, so reaching this line does not
            // prove the widget was drawn. Only a failure outside its try block, such as loading
            // the saved state, skips it.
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
