/*
 * Receives a deep-link intent, forwards a "tingnao" URI to Flutter as an event, then raises
 * MainActivity and closes itself without showing any UI. onCreate reads the intent data and passes
 * it to deliverSchemeToFlutter, which picks the event name and then calls dispatchQuickEntryClick.
 * buildBringToFrontIntent supplies the launch intent. Delivery runs before MainActivity is
 * started. Any exception during delivery is logged, so the launch still goes ahead.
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

@NBSInstrumented
public class SchemeHandlerActivity extends Activity {

    private static final String TAG = "SchemeHandlerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The begin and end instrumentation calls bracket the whole create body, so
        // activityCreateEndIns has to stay the last statement.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // A null intent or an intent without data yields a null URI, which deliverSchemeToFlutter
        // treats as non-matching and skips.
        Uri scheme = intent != null ? intent.getData() : null;
        TnLogUtil.debug(TAG, "onCreate scheme=" + (scheme != null ? scheme.toString() : "null"));

        deliverSchemeToFlutter(scheme);

        // finish follows at once so this trampoline never stays in the back stack, and
        // overridePendingTransition(0, 0) after finish suppresses its exit animation.
        startActivity(buildBringToFrontIntent());
        finish();
        overridePendingTransition(0, 0);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    private void deliverSchemeToFlutter(Uri scheme) {
        try {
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
            // The payload has a single key, "scheme", which holds the full URI string.
            FlutterEngineManager.dispatchUniEvent(eventName, map);
            TnLogUtil.debug(TAG, "deliverSchemeToFlutter event=" + eventName + " scheme=" + schemeStr);
            dispatchQuickEntryClick(scheme, schemeStr);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deliverSchemeToFlutter 失败: " + e.getMessage());
        }
    }

    private void dispatchQuickEntryClick(Uri scheme, String originalScheme) {
        // If source is absent or empty, no quick-entry event is sent. A missing type is passed on
        // as null.
        String source = scheme.getQueryParameter("source");
        if (TextUtils.isEmpty(source)) {
            return;
        }
        String type = scheme.getQueryParameter("type");
        FlutterEngineManager.dispatchQuickEntryClick(source, type, originalScheme);
        TnLogUtil.debug(TAG, "dispatchQuickEntryClick source=" + source + " type=" + type);
    }

    /** 构建拉起主进程前台的 Intent */
    private Intent buildBringToFrontIntent() {
        // ACTION_MAIN plus CATEGORY_LAUNCHER mirror a launcher tap. With SINGLE_TOP, a
        // MainActivity already at the top of its task is reused through onNewIntent instead of a
        // second instance being created.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch and key events are reported to instrumentation before normal handling, and the
        // framework's own result is returned unchanged.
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
