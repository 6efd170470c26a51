/*
 * Turns a launcher-shortcut URI into Flutter events, then brings MainActivity forward and finishes
 * at once. deliverSchemeToFlutter forwards only "tingnao" URIs as widgetScheme or appScheme, then
 * calls dispatchQuickEntryClick, which adds a quick-entry event when a source parameter is
 * present. bringAppToFront wraps the launch in a try, so a failed startActivity is logged and
 * finish still runs.
 */
package com.bradarex.tingnaoai;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 接收快捷方式的 scheme，转发给 Flutter 后拉起主界面到前台
 */
@NBSInstrumented
public class ShortcutHandlerActivity extends Activity {

    private static final String TAG = "ShortcutHandlerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A missing intent or missing data gives a null URI, which delivery skips before the app
        // is still brought forward.
        Uri scheme = intent != null ? intent.getData() : null;
        TnLogUtil.debug(TAG, "onCreate scheme=" + (scheme != null ? scheme.toString() : "null"));

        deliverSchemeToFlutter(scheme);

        // Flutter is notified before MainActivity is raised, and finish follows so no trace of
        // this activity remains in the back stack.
        bringAppToFront();
        finish();
        overridePendingTransition(0, 0);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void deliverSchemeToFlutter(Uri scheme) {
        try {
            // This is an exact, case-sensitive match on the scheme "tingnao"; anything else
            // produces no event.
            if (scheme == null || scheme.getScheme() == null
                    || !"tingnao".equals(scheme.getScheme())) {
                TnLogUtil.wDebug(TAG, "deliverSchemeToFlutter: 非 tingnao scheme，跳过");
                return;
            }

            String schemeStr = scheme.toString();
            String eventName;
            if (schemeStr.contains("tingnao://home?type=")) {
                eventName = "widgetScheme";
            } else {
                eventName = "appScheme";
            }

            Map<String, Object> map = new HashMap<>();
            map.put("scheme", schemeStr);
            // An exception here is logged and also skips the quick-entry dispatch that follows.
            FlutterEngineManager.dispatchUniEvent(eventName, map);
            TnLogUtil.debug(TAG, "deliverSchemeToFlutter event=" + eventName + " scheme=" + schemeStr);
            dispatchQuickEntryClick(scheme, schemeStr);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deliverSchemeToFlutter 失败: " + e.getMessage());
        }
    }

    private void dispatchQuickEntryClick(Uri scheme, String originalScheme) {
        // If source is empty or absent, no event is sent. A missing type is passed on as null.
        String source = scheme.getQueryParameter("source");
        if (TextUtils.isEmpty(source)) {
            return;
        }
        String type = scheme.getQueryParameter("type");
        FlutterEngineManager.dispatchQuickEntryClick(source, type, originalScheme);
        TnLogUtil.debug(TAG, "dispatchQuickEntryClick source=" + source + " type=" + type);
    }

    private void bringAppToFront() {
        try {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP reuses a MainActivity already on top through onNewIntent.
            // RESET_TASK_IF_NEEDED lets the system apply its task handling when an existing task
            // is brought to the front, as a launcher launch would.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "bringAppToFront 失败: " + e.getMessage());
        }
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
