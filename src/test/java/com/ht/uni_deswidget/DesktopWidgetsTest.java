/*
 * Exercises the home-screen widget providers through Robolectric's AppWidgetManager shadow, which
 * plays the launcher: it creates widgets, returns their views for clicks and records pin requests.
 * The JS side is driven through an AbsSDKInstance calling WidgetModule, and its answers land in
 * the shared answers list. The Dart side goes through FlutterDesktopWidgetBridge on a
 * FlutterEngine, with dart() returning its reply. A click's result is read back as the next
 * started activity. LiveEventBus posts and broadcasts are delivered by idling the main looper.
 */
package com.ht.uni_deswidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.entity.AudioRecordWidgetData;
import com.bradarex.tingnaoai.flutter.FlutterDesktopWidgetBridge;
import com.bradarex.tingnaoai.host.CapturedResult;
import com.jeremyliao.liveeventbus.LiveEventBus;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The home-screen widgets as the launcher adds and clicks them, set up and pinned from the JS and Dart sides. */
@RunWith(RobolectricTestRunner.class)
public class DesktopWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager launcher = shadowOf(manager);
    private final AbsSDKInstance js = new AbsSDKInstance(app);
    /**
     * Every JS answer, in arrival order. Tests read it by index, so answers pile up across one
     * test's calls.
     */
    private final List<Object> answers = new ArrayList<>();
    /**
     * invoke and invokeAndKeepAlive feed the same list, so tests do not tell one-shot answers from
     * kept-alive ones.
     */
    private final UniJSCallback callback = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }
    };

    @Test
    public void eachWidgetShowsItsLayoutAndOpensTheLinkItsPrefsConfigure() {
        // Columns: the provider class, its layout, the WidgetModule init method, the clickable
        // view's id, and the widget type. The type is used both in the link and as the expected
        // startFrom extra.
        Object[][] widgets = {
                {TNAudioWidgetProvider.class, R.layout.tn_audio_widget_layout, "initAudioWidget", R.id.openAppWidget, "audioWidget"},
                {TNUploadWidgetProvider.class, R.layout.tn_upload_widget_layout, "initUploadWidget", R.id.openAppWidget, "uploadWidget"},
                {TNInternalWidgetProvider.class, R.layout.tn_internal_widget_layout, "initInternalWidget", R.id.openAppInternalWidget, "internalWidget"},
                {TNNetworkWidgetProvider.class, R.layout.tn_network_widget_layout, "initNetworkWidget", R.id.openAppNetworkWidget, "networkWidget"},
                {TNTransWidgetProvider.class, R.layout.tn_trans_widget_layout, "initTransWidget", R.id.openAppTransWidget, "transWidget"},
                {TNMultiWidgetProvider.class, R.layout.tn_multi_widget_layout, "initMultiSearchWidget", R.id.imgMultiSearch, "multiSearchWidget"},
        };
        for (Object[] w : widgets) {
            @SuppressWarnings("unchecked")
            int id = launcher.createWidget((Class<? extends AppWidgetProvider>) w[0], (int) w[1]);
            View clickable = launcher.getViewFor(id).findViewById((int) w[3]);
            assertEquals(View.VISIBLE, clickable.getVisibility());

            String link = "tingnao://home?type=" + w[4];
            JSONObject prefs = new JSONObject();
            prefs.put("schemeUri", link);
            // Init stores the schemeUri that the widget's click later opens.
            js.callModuleMethod("WidgetModule", (String) w[2], new Object[]{prefs}, callback);
            // remove(0) keeps the list empty for the next row, so each row reads its own answer.
            assertEquals(true, ((Map<?, ?>) answers.remove(0)).get("success"));

            launcher.getViewFor(id).findViewById((int) w[3]).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull(w[4] + " opened nothing", opened);
            assertEquals(link, opened.getDataString());
            // The opened intent is addressed to the app's own package and names its widget through
            // the startFrom extra.
            assertEquals("com.bradarex.tingnaoai", opened.getPackage());
            assertEquals(w[4], opened.getStringExtra("startFrom"));
        }
    }

    @Test
    public void legacyWidgetsShowTheirPreviewAndOpenTheConfiguredLink() {
        JSONObject prefs = new JSONObject();
        prefs.put("schemeUri", "tingnao://home?type=uploadFile&from=legacy");
        // The prefs are set before the legacy widgets exist, and the upload widget still opens
        // this link when clicked.
        js.callModuleMethod("WidgetModule", "initUploadWidget", new Object[]{prefs}, callback);

        int audio = launcher.createWidget(AudioWidgetProvider.class, R.layout.audio_widget_layout);
        int upload = launcher.createWidget(UploadWidgetProvider.class, R.layout.upload_widget_layout);
        ImageView preview = launcher.getViewFor(audio).findViewById(R.id.ivAudioApp);
        // getCreatedFromResId tells which drawable resource the preview image was built from.
        assertEquals(R.mipmap.des_record_preview, shadowOf(preview.getDrawable()).getCreatedFromResId());
        preview = launcher.getViewFor(upload).findViewById(R.id.ivUploadApp);
        assertEquals(R.mipmap.des_upload_preview, shadowOf(preview.getDrawable()).getCreatedFromResId());

        launcher.getViewFor(upload).findViewById(R.id.openAppWidget).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("tingnao://home?type=uploadFile&from=legacy", opened.getDataString());
        // Besides the link, the legacy upload widget sets an action extra of uploadFile.
        assertEquals("uploadFile", opened.getStringExtra("action"));
    }

    @Test
    public void configureActivitiesAnswerOkForAValidIdAndCanceledWithout() {
        // Pairs each configure activity with the provider and layout of the widget it configures.
        Object[][] pairs = {
                {TNAudioWidgetConfigActivity.class, TNAudioWidgetProvider.class, R.layout.tn_audio_widget_layout},
                {TNUploadWidgetConfigActivity.class, TNUploadWidgetProvider.class, R.layout.tn_upload_widget_layout},
                {TNInternalWidgetConfigActivity.class, TNInternalWidgetProvider.class, R.layout.tn_internal_widget_layout},
                {TNNetworkWidgetConfigActivity.class, TNNetworkWidgetProvider.class, R.layout.tn_network_widget_layout},
                {TNTransWidgetConfigActivity.class, TNTransWidgetProvider.class, R.layout.tn_trans_widget_layout},
                {TNMultiWidgetConfigActivity.class, TNMultiWidgetProvider.class, R.layout.tn_multi_widget_layout},
        };
        for (Object[] p : pairs) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> configure = (Class<? extends Activity>) p[0];
            @SuppressWarnings("unchecked")
            int id = launcher.createWidget((Class<? extends AppWidgetProvider>) p[1], (int) p[2]);

            // Started the way the launcher does, with ACTION_APPWIDGET_CONFIGURE and the widget
            // id. It must finish at once with RESULT_OK.
            Activity ok = Robolectric.buildActivity(configure,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                    .create().get();
            assertTrue(ok.isFinishing());
            assertEquals(configure.getSimpleName(), Activity.RESULT_OK, shadowOf(ok).getResultCode());
            // The result intent must carry the same id. The default -1 makes a missing extra fail
            // instead of matching.
            assertEquals(id, shadowOf(ok).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

            // Without an id the activity still finishes, but with RESULT_CANCELED.
            Activity canceled = Robolectric.buildActivity(configure,
                    new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create().get();
            assertTrue(canceled.isFinishing());
            assertEquals(configure.getSimpleName(), Activity.RESULT_CANCELED, shadowOf(canceled).getResultCode());
        }
    }

    @Test
    public void audioWidgetFollowsTheRecordingStateAndKeepsItAcrossUpdates() {
        int id = launcher.createWidget(TNAudioWidgetProvider.class, R.layout.tn_audio_widget_layout);
        // Empty prefs are enough, since only the recording state is checked here.
        js.callModuleMethod("WidgetModule", "initAudioWidget", new Object[]{new JSONObject()}, callback);

        LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class)
                .post(new AudioRecordWidgetData(true, "正在录音 00:00", "开始录音", 0));
        // The post reaches the widget only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // While recording, the status checked is 录音中 rather than the posted text. The stopped
        // state below shows the posted text unchanged.
        assertRecordingLook(id, true, "录音中");

        // the system's update (Robolectric hands a broadcast to every provider, so it goes to this one directly)
        // and a refresh from the JS side keep what was posted
        new TNAudioWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // Neither the system's update nor a second init brings back the idle look.
        assertRecordingLook(id, true, "录音中");
        js.callModuleMethod("WidgetModule", "initAudioWidget", new Object[]{new JSONObject()}, callback);
        assertRecordingLook(id, true, "录音中");

        LiveEventBus.get("audioRecordWidgetData", AudioRecordWidgetData.class)
                .post(new AudioRecordWidgetData(false, "实时录音", "停止录音", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertRecordingLook(id, false, "实时录音");
    }

    private void assertRecordingLook(int id, boolean recording, String status) {
        View widget = launcher.getViewFor(id);
        // Recording shows imgRecording and rlRed and hides imgUnRecord; idle is the exact reverse.
        assertEquals(recording ? View.VISIBLE : View.GONE, widget.findViewById(R.id.imgRecording).getVisibility());
        assertEquals(recording ? View.VISIBLE : View.GONE, widget.findViewById(R.id.rlRed).getVisibility());
        assertEquals(recording ? View.GONE : View.VISIBLE, widget.findViewById(R.id.imgUnRecord).getVisibility());
        assertEquals(status, ((TextView) widget.findViewById(R.id.tvStatus)).getText().toString());
    }

    @Test
    public void pinningFromJsAndDartAsksForTheRightProvider() {
        // With pin support on, every add call must lead to one pinned widget of its own provider.
        launcher.setRequestPinAppWidgetSupported(true);
        Object[][] adds = {
                {"addAudioWidget", TNAudioWidgetProvider.class},
                {"addUploadWidget", TNUploadWidgetProvider.class},
                {"addInternalWidget", TNInternalWidgetProvider.class},
                {"addNetworkWidget", TNNetworkWidgetProvider.class},
                {"addTransWidget", TNTransWidgetProvider.class},
                {"addMultiWidget", TNMultiWidgetProvider.class},
        };
        for (Object[] add : adds) {
            js.callModuleMethod("WidgetModule", (String) add[0], null, callback);
            // The method name is the failure message, so a failing row names itself.
            assertEquals((String) add[0], 1, pinned((Class<?>) add[1]));
        }

        FlutterEngine engine = new FlutterEngine(app);
        FlutterDesktopWidgetBridge.getInstance().attachToEngine(engine, app);
        // The Dart bridge pins through the same providers. Upload and audio reach two pins each,
        // while trans stays at its single JS pin.
        dart(engine, "addUploadWidget");
        dart(engine, "addAudioWidget");
        assertEquals(2, pinned(TNUploadWidgetProvider.class));
        assertEquals(2, pinned(TNAudioWidgetProvider.class));
        assertEquals(1, pinned(TNTransWidgetProvider.class));
        // A granted pin answers nothing to the JS side, so the list stays empty.
        assertTrue(answers.isEmpty());
    }

    @Test
    public void pinningWhereTheLauncherCannotAnswersTheJsSideWithAnError() {
        // Unlike a granted pin, the refusal is answered through the callback.
        launcher.setRequestPinAppWidgetSupported(false);
        js.callModuleMethod("WidgetModule", "addNetworkWidget", null, callback);
        assertEquals(0, pinned(TNNetworkWidgetProvider.class));
        Map<?, ?> answer = (Map<?, ?>) answers.get(0);
        assertEquals(false, answer.get("success"));
        assertEquals("系统不支持固定小组件", answer.get("error"));
    }

    private int pinned(Class<?> provider) {
        // Counts the ids the manager holds for the provider, so each granted pin request shows as
        // one more id.
        return manager.getAppWidgetIds(new ComponentName(app, provider)).length;
    }

    private Object dart(FlutterEngine engine, String method) {
        // The value is read straight after callApp returns, so only a reply given during the call
        // is seen.
        CapturedResult reply = new CapturedResult();
        engine.getDartExecutor().callApp(FlutterDesktopWidgetBridge.METHOD_CHANNEL, method, null, reply);
        return reply.value;
    }

    @Test
    public void desktopPermissionCheckAnswersBothSides() {
        FlutterEngine engine = new FlutterEngine(app);
        FlutterDesktopWidgetBridge.getInstance().attachToEngine(engine, app);
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);

        // App op 10017 is set for this app's uid and package. MODE_ALLOWED must make both sides
        // answer success.
        shadowOf(ops).setMode(10017, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        js.callModuleMethod("WidgetModule", "checkXmDesktopEnable", null, callback);
        assertEquals(true, ((Map<?, ?>) answers.get(0)).get("success"));
        assertEquals(true, ((Map<?, ?>) dart(engine, "checkXmDesktopEnable")).get("success"));

        shadowOf(ops).setMode(10017, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        js.callModuleMethod("WidgetModule", "checkXmDesktopEnable", null, callback);
        // The first check's answer is still in the list, so this one is at index 1.
        assertEquals("桌面快捷方式权限异常", ((Map<?, ?>) answers.get(1)).get("message"));
        Map<?, ?> dartAnswer = (Map<?, ?>) dart(engine, "checkXmDesktopEnable");
        assertEquals(false, dartAnswer.get("success"));
        assertEquals("桌面快捷方式权限异常", dartAnswer.get("message"));
    }

    @Test
    public void aWidgetLinkHandedToTheAppReachesTheJsSide() {
        List<Object> events = new ArrayList<>();
        // Each global event is recorded as its name plus its scheme parameter.
        js.addGlobalEventListener((name, params) -> events.add(name + " " + params.get("scheme")));
        js.callModuleMethod("WidgetModule", "initNetworkWidget", new Object[]{new JSONObject()}, callback);

        app.sendBroadcast(new Intent(WidgetModule.ACTION_SCHEME_DATA).setPackage(app.getPackageName())
                .putExtra("scheme", "tingnao://home?type=networkSummary"));
        // A broadcast without a scheme extra must raise no event, so only the first one appears
        // below.
        app.sendBroadcast(new Intent(WidgetModule.ACTION_SCHEME_DATA).setPackage(app.getPackageName()));
        // Both broadcasts are delivered when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("schemeData tingnao://home?type=networkSummary"), events);
    }
}
