// The program's start under Robolectric: the Application from the manifest, MainActivity launched, the main looper
// run and what shows printed (and drawn to a PNG). It then plays calls, one a line, each delivered by the host that
// would deliver it, printing what came back:
//   flutter CHANNEL METHOD {json}     the Dart side calls the app's handler (of the Flutter view on screen: the top
//                                     FlutterActivity's or the top-most FlutterFragment's in the top activity, else
//                                     the shell's engine)
//   uni MODULE METHOD {json}          the JS side calls a registered module (callbacks and global events print)
//   uni event NAME {json}             the JS side sends the app an event; uni component NAME {attrs} embeds one
//   uni share TEXT                    the mini-program, running in its own process, shares a text to WeChat: the
//                                     runtime starts the app's mediator (its ProcessMediator) for a result with the
//                                     request, and prints the answer the mediator hands back
//   uni read PATH                     the JS side reads a file it was handed (its size and text print)
//   intent link URI | intent shortcut | intent tile | intent push {extras} | intent push-uri URI
//   intent share FILE... | intent launch   what another app, the launcher or the system does
//   broadcast ACTION {extras}         a broadcast from elsewhere in the app or the system
//   tap TEXT | back                   the user taps what shows TEXT (the floating window over other apps first, then
//                                     the dialog, then the screen) or presses back
//   pick media FILE... | pick files FILE...   the user picks in the picker the app opened (no more than it allows);
//                                     the document picker answers content:// URIs (PickedFilesProvider), and
//                                     `pick files` with no file backs out of it
//   uts MODULE.FUNCTION VALUE         the JS side calls a UTS plug-in's export with a JSON value (an array holds the
//                                     arguments; an object, string or number is the one argument); callbacks and
//                                     promises print
//   screenshot                        the user takes a screenshot (the system calls the screen-capture callbacks)
//   wechat pay CODE | wechat message EXTINFO | wechat share CODE   the WeChat app answers (WeChatPeer): a pay result
//                                     (unpaid only: -2 cancelled, -1 failed), a message opened there, a share's answer
//                                     (to the last request WeChat got, with its transaction)
//   media play|pause|next|previous|seek MS|open   the user presses the media controls of the session that shows them
//                                     (open: taps its notification)
//   widget PROVIDER [VIEW]            the launcher adds that home-screen widget and the user taps it (its VIEW, else
//                                     the first view that opens something); a widget whose info names a configure
//                                     activity is kept only if that activity answers RESULT_OK
//   device appear {mac, idMark, protocol} | device file {sn, name, size}   the recorder shows up near the phone
//                                     (it advertises, answers the SDK, holds files: SimulatedRecorder)
//   download NAME [VERSION]           the mini-program downloads an update package to ${files}/download/NAME (the run
//                                     makes a minimal one: its core files, the manifest with that version)
//   wait MILLIS                       time passes, in real time too (the app's threads and the recorder's Wi-Fi run)
//   grant PERMISSION...               the user turns the permissions on in the system's Settings (SYSTEM_ALERT_WINDOW:
//                                     overlays, in Settings' overlay screen)
//   storage PATH...                   the phone's shared storage holds those files (relative paths; the run makes them)
//   mic tone HZ SECONDS [DBFS] | mic FILE   the microphone hears a tone (default -20 dBFS) or a WAV (16-bit) or raw
//                                     PCM file (16-bit mono at the record's rate), made at the rate the app records at
//   play tone HZ SECONDS [DBFS] | play FILE   the phone plays it (in real time) for the system-audio capture to hear
//   device stream SECONDS [HZ]        the connected recorder streams live audio (a tone, 440 Hz unless given)
//   flutter listen CHANNEL            the Dart side listens to that EventChannel; its events print as "dart <= event"
// The app's calls to the Dart side print as "dart <=" and are answered (maybePop: false, else null); native logs it
// forwards on debug_log print as "dart <= log"; the app's events to the mini-program print as "js <=", what the uni
// runtime's features get from WeChat as "uni runtime <=". Byte arrays print as their length, long strings (Base64
// audio) too. The system's screen-capture consent is answered as the user taps start (SystemMediaProjection). After
// each line what changed outside the app's screens prints (and is drawn): the launcher's widgets (it supports
// pinning), the floating window, the media notification.
// ${files} in a line stands for the app's files folder, ${path} for the last audio file path printed, ${id:NAME} for
// the id of the file NAME in the last listing printed. close() ends the run as uninstalling the app would: screens, services, engines and what the process held go.
package com.bradarex.tingnaoai.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.MediaSession;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.bradarex.tingnaoai.MainActivity;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.host.FakeMicrophone;
import com.bradarex.tingnaoai.host.SystemAudio;
import com.bradarex.tingnaoai.host.SystemMediaProjection;
import com.bradarex.tingnaoai.host.TestAudio;
import com.bradarex.tingnaoai.host.PickedFilesProvider;
import com.bradarex.tingnaoai.media.ShadowSystemMediaSession;
import com.bradarex.tingnaoai.tile.TnQuickRecordTileService;
import com.bradarex.tingnaoai.uni_module.ShadowScreenCaptureCallbackHandler;
import com.bradarex.tingnaoai.uni_module.TNFlutterModule;
import com.bradarex.tingnaoai.wxapi.WXEntryActivity;
import com.bradarex.tingnaoai.wxapi.WXPayEntryActivity;
import com.bradarex.tingnaoai.wxapi.WeChatPeer;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.config.SelectorConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.pelbedex.ble.SimulatedRecorder;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayResp;

import io.dcloud.ProcessMediator;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.multi.DCUniMPActivity;
import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.dcloud.uts.UTSJSBridge;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

public final class AppRun implements AutoCloseable {
    public final Application app;
    public final SystemDriver system;
    private final Consumer<String> out;
    private final Set<AbsSDKInstance> listened = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Everything printed, for tests to read. */
    public final List<String> lines = new ArrayList<>();
    private AbsSDKInstance fallbackInstance;
    private final Map<Activity, UTSJSBridge> utsBridges = new IdentityHashMap<>();
    private SimulatedRecorder recorder;
    private final FakeMicrophone microphone = new FakeMicrophone();
    private File pngDir;
    private int pngCount;
    private static PhoneServer server;
    private static final String WECHAT = "com.tencent.mm";
    /** What showed outside the app's screens after the last line, by name. */
    private final Map<String, String> outside = new LinkedHashMap<>();
    /** The uni runtime's features: they get WeChat's requests and responses. */
    private final FeatureMessageDispatcher.MessageListener uniRuntime;
    /** The mini-program's share that waits on the app's mediator: its activity, the request and the mediator. */
    private Activity shareRequester;
    private Intent shareRequest;
    private Activity shareMediator;

    /**
     * The app server's local replacement, one for the JVM: the app reads its base URL once, so it is started and
     * pointed at before the app's network code first runs, and answers normally until a test makes it fail.
     */
    public static synchronized PhoneServer server() {
        if (server == null) {
            try {
                server = new PhoneServer();
                System.setProperty("tn.api.base_url", server.start());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    public AppRun(Consumer<String> sink) {
        this.app = RuntimeEnvironment.getApplication();
        this.out = line -> {
            lines.add(line);
            sink.accept(line);
        };
        server().fail(false);
        // utilcode's provider does this as the app starts (its manifest is not merged here)
        Utils.init(app);
        this.system = new SystemDriver(app, out, (activity, requestCode) -> {
            UTSJSBridge bridge = utsBridges.get(activity);
            if (bridge != null) {
                bridge.onRequestPermissionsResult(requestCode);
            }
        });
        DCUniMPSDK.getInstance().setJSSide((appid, event, data) -> out.accept("js <= " + event + " " + data));
        uniRuntime = message -> out.accept("uni runtime <= "
                + message.getClass().getName().substring(message.getClass().getName().lastIndexOf('.') + 1)
                + (message instanceof BaseResp ? " errCode " + ((BaseResp) message).errCode : ""));
        FeatureMessageDispatcher.registerListener(uniRuntime);
        // the launcher lets apps pin widgets (the user accepts)
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true);
        DartExecutor.setDartProgram(this::dartSideOf);
        // what the phone plays at the rate its system-audio capture records at by default; other records hear the microphone
        SystemAudio.install(16000, 1, microphone::source);
        freshProcess();
    }

    /**
     * A run starts in a new process: what the JVM kept from an earlier run (the statics that register a channel, a
     * receiver or a callback once per process) starts empty, as it does when the app's process starts.
     */
    private static void freshProcess() {
        ReflectionHelpers.setStaticField(FlutterEngineManager.class, "sShellRouterChannel", null);
        ReflectionHelpers.setStaticField(FlutterEngineManager.class, "sRouterChannel", null);
        ReflectionHelpers.setStaticField(FlutterEngineManager.class, "sReplayInFlight", false);
        ReflectionHelpers.<List<?>>getStaticField(FlutterEngineManager.class, "sPendingShellEvents").clear();
        ReflectionHelpers.setStaticField(TNFlutterModule.class, "sReceiver", null);
        ReflectionHelpers.setStaticField(TNFlutterModule.class, "sActiveModule", null);
        ShellFlutterActivity.updateSystemTabBarRecordingState(false, false, 0);
        DCUniMPSDK.getInstance().setOnUniMPEventCallBack(null);
        DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(null);
        SelectorProviders.getInstance().destroy();
        // PictureSelector's guard against double taps has seen no tap yet
        ReflectionHelpers.setStaticField(com.luck.picture.lib.utils.DoubleUtils.class, "lastClickTime", -1000L);
    }

    /** Whether a printed line contains text. */
    public boolean saw(String text) {
        return lines.stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Ends the run as uninstalling the app would, so that the next run starts afresh: the screens, services,
     * engines and the recorder go, and what the app stored is dropped.
     */
    @Override
    public void close() {
        system.finishAll();
        for (String id : engineIds()) {
            FlutterEngineManager.destroyDetailEngine(id);
        }
        SPUtils.getInstance().clear(true);
        for (UTSJSBridge bridge : utsBridges.values()) {
            bridge.destroy();
        }
        if (recorder != null) {
            recorder.close();
        }
        DartExecutor.setDartProgram(null);
        ShadowAudioRecord.clearSource();
        FeatureMessageDispatcher.unregisterListener(uniRuntime);
        ProcessMediator.isMultiProcess = false;
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> engineIds() {
        List<String> ids = new ArrayList<>(Arrays.asList(FlutterEngineManager.SHELL_ENGINE_ID, FlutterEngineManager.ENGINE_ID));
        for (int i = 1; i <= 20; i++) {
            ids.add(FlutterEngineManager.ENGINE_ID + "_" + i);
        }
        return ids;
    }

    public void drawTo(File dir) {
        pngDir = dir;
        dir.mkdirs();
    }

    /** The launcher starts the app. */
    public void launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        system.launch(intent);
        settle();
    }

    public void settle() {
        system.settle();
        // The app's server calls run on OkHttp's threads: wait (bounded) until none is in flight.
        okhttp3.Dispatcher network = com.bradarex.tingnaoai.common_sdk.net.ApiService.mClient.dispatcher();
        for (int i = 0; i < 500 && network.runningCallsCount() + network.queuedCallsCount() > 0; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        system.settle();
        listen();
        for (Intent consent : new ArrayList<>(system.played)) {
            if (consent.getComponent() != null && consent.getComponent().getClassName().endsWith(".MediaProjectionPermissionActivity")) {
                system.played.remove(consent);
                out.accept("user: taps start on the screen-capture consent");
                deliverResult(consent, new SystemMediaProjection().consent());
            }
        }
        system.settle();
        if (shareMediator != null && !system.activities().contains(shareMediator)) {
            // the mediator finished: its result goes back to the mini-program's activity, and the runtime reads it
            int code = shadowOf(shareMediator).getResultCode();
            Intent data = shadowOf(shareMediator).getResultIntent();
            shadowOf(shareRequester).receiveResult(shareRequest, code, data);
            Bundle answer = data != null ? data.getBundleExtra(ProcessMediator.EXTRA_RESULT) : null;
            out.accept("uni runtime <= the mediator's result " + (code == Activity.RESULT_OK ? "OK" : "cancelled")
                    + (answer != null ? ": " + answer.getString("style") + " errCode " + new SendMessageToWX.Resp(answer).errCode : ""));
            shareMediator = null;
        }
    }

    /** The Dart side of every engine that runs: it prints what the app sends it and answers. */
    private io.flutter.plugin.common.BinaryMessenger.DartSide dartSideOf(DartExecutor executor) {
        return (channel, call, result) -> {
            String id = "?";
            for (String engineId : engineIds()) {
                FlutterEngine engine = FlutterEngineCache.getInstance().get(engineId);
                if (engine != null && engine.getDartExecutor() == executor) {
                    id = engineId;
                }
            }
            if (channel.endsWith("/debug_log")) {
                Map<?, ?> log = (Map<?, ?>) call.arguments;
                out.accept("dart <= log [" + id + "] " + log.get("source") + " " + log.get("level") + " " + log.get("message"));
            } else {
                out.accept("dart <= [" + id + "] " + channel + " " + call.method + " " + shown(call.arguments));
            }
            if (result != null) {
                result.success("maybePop".equals(call.method) ? Boolean.FALSE : null);
            }
        };
    }

    /** The JS side of each mini-program starts listening to its global events. */
    private void listen() {
        for (Activity activity : system.activities()) {
            if (activity instanceof DCUniMPActivity) {
                listenTo(((DCUniMPActivity) activity).getSDKInstance());
            }
        }
    }

    private void listenTo(AbsSDKInstance instance) {
        if (instance != null && listened.add(instance)) {
            instance.addGlobalEventListener((event, params) -> out.accept("js <= global " + event + " " + shown(params)));
        }
    }

    // ---- what shows ----

    /** The dialog showing over the top screen, or null. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        android.content.Context owner = dialog.getContext();
        while (!(owner instanceof Activity) && owner instanceof android.content.ContextWrapper) {
            owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        return !(owner instanceof Activity) || owner == system.top() ? dialog : null;
    }

    public String screen() {
        StringBuilder s = new StringBuilder();
        Activity top = system.top();
        s.append("screen: ").append(top != null ? top.getClass().getSimpleName() : "(none)");
        if (top != null) {
            texts(top.getWindow().getDecorView(), s);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            s.append("\n  dialog:");
            texts(dialog.getWindow().getDecorView(), s);
        }
        return s.toString();
    }

    private static void texts(View view, StringBuilder s) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            s.append("\n    ").append(view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "")
                    .append(((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            s.append("\n    <").append(view.getContentDescription()).append('>');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), s);
            }
        }
    }

    public void show() {
        out.accept(screen());
        if (pngDir != null && system.top() != null) {
            View decor = system.top().getWindow().getDecorView();
            int w = Math.max(decor.getWidth(), 1);
            int h = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = dialog();
            if (dialog != null) {
                View window = dialog.getWindow().getDecorView();
                canvas.drawColor(0x99000000);
                canvas.translate((w - window.getWidth()) / 2f, (h - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            writePng(bitmap, "screen");
        }
    }

    private void writePng(Bitmap bitmap, String name) {
        File file = new File(pngDir, String.format("%s-%02d.png", name, ++pngCount));
        try (FileOutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            out.accept("png: " + file);
        } catch (Exception e) {
            out.accept("png: not written (" + e + ")");
        }
    }

    // ---- what shows outside the app's screens ----

    /**
     * Prints (and draws) what changed outside the app's screens since the last line: the widgets the launcher holds
     * (a pinned one is placed: the system asks its provider for its views), the floating window, the media notification.
     */
    private void showOutside() throws Exception {
        Map<String, View> views = new LinkedHashMap<>();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS);
        for (ActivityInfo receiver : info.receivers) {
            ComponentName provider = new ComponentName(app, receiver.name);
            String name = provider.getClassName().substring(provider.getClassName().lastIndexOf('.') + 1);
            for (int id : manager.getAppWidgetIds(provider)) {
                if (shadowOf(manager).getViewFor(id) == null) {
                    out.accept("launcher: pins " + name + " #" + id);
                    ((android.appwidget.AppWidgetProvider) Class.forName(receiver.name).getDeclaredConstructor().newInstance())
                            .onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
                }
                if (shadowOf(manager).getViewFor(id) != null) {
                    views.put("widget " + name + " #" + id, shadowOf(manager).getViewFor(id));
                }
            }
        }
        int window = 0;
        for (View floating : floatingWindows()) {
            views.put("floating window " + ++window, floating);
        }
        Map<String, String> now = new LinkedHashMap<>();
        for (Map.Entry<String, View> e : views.entrySet()) {
            StringBuilder s = new StringBuilder(e.getKey() + ":");
            texts(e.getValue(), s);
            now.put(e.getKey(), s.toString());
        }
        Notification media = mediaNotification();
        if (media != null) {
            List<CharSequence> buttons = new ArrayList<>();
            for (Notification.Action action : media.actions != null ? media.actions : new Notification.Action[0]) {
                buttons.add(action.title);
            }
            CharSequence text = media.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put("media notification", "media notification: " + media.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + (text != null ? " | " + text : "") + " " + buttons);
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            if (!e.getValue().equals(outside.get(e.getKey()))) {
                out.accept(e.getValue());
                try {
                    View view = views.get(e.getKey());
                    draw(view != null ? view : Notification.Builder.recoverBuilder(app, media).createContentView().apply(app, null), e.getKey());
                } catch (RuntimeException ex) {
                    out.accept("png: not drawn (" + ex + ")");
                }
            }
        }
        for (String gone : outside.keySet()) {
            if (!now.containsKey(gone)) {
                out.accept(gone + ": gone");
            }
        }
        outside.clear();
        outside.putAll(now);
    }

    /** The app's windows over other apps that show (the floating window), as the window manager holds them. */
    private List<View> floatingWindows() {
        List<View> windows = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.getLayoutParams() instanceof WindowManager.LayoutParams && view.getVisibility() == View.VISIBLE
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                windows.add(view);
            }
        }
        return windows;
    }

    private Notification mediaNotification() {
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notification.extras.containsKey(Notification.EXTRA_MEDIA_SESSION)) {
                return notification;
            }
        }
        return null;
    }

    /** Draws a view that shows by itself (laid out at its own size within the screen's if nothing laid it out). */
    private void draw(View view, String name) {
        if (pngDir == null) {
            return;
        }
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            android.util.DisplayMetrics screen = app.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        writePng(bitmap, name.replaceAll("[^A-Za-z0-9]+", "-"));
    }

    // ---- the calls ----

    public void play(String... calls) {
        play(Arrays.asList(calls));
    }

    public void play(List<String> calls) {
        for (String raw : calls) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.accept("> " + line);
            try {
                call(line);
                settle();
                showOutside();
            } catch (Exception | Error e) {
                out.accept("error: " + e);
                e.printStackTrace();
            }
        }
    }

    public void call(String line) throws Exception {
        line = line.replace("${files}", app.getFilesDir().getPath()).replace("${path}", lastPath());
        java.util.regex.Matcher id = java.util.regex.Pattern.compile("\\$\\{id:([^}]+)\\}").matcher(line);
        while (id.find()) {
            line = line.replace(id.group(), listedId(id.group(1)));
        }
        String[] head = line.split("\\s+", 4);
        String json = line.contains("{") ? line.substring(line.indexOf('{')) : null;
        switch (head[0]) {
            case "flutter":
                if ("listen".equals(head[1])) {
                    dartListens(head[2]);
                } else {
                    flutter(head[1], head[2], json);
                }
                break;
            case "uni":
                String rest = line.substring(line.indexOf(head[1]) + head[1].length()).trim();
                if ("share".equals(head[1])) {
                    uniShare(rest);
                } else if ("read".equals(head[1])) {
                    byte[] content = Files.readAllBytes(new File(rest).toPath());
                    String text = new String(content, java.nio.charset.StandardCharsets.UTF_8);
                    out.accept("js: reads " + rest + ": " + content.length + " bytes \"" + (text.length() > 80 ? text.substring(0, 80) + "…" : text) + "\"");
                } else {
                    uni(head[1], head[2], json);
                }
                break;
            case "intent":
                intent(head[1], line.substring(line.indexOf(head[1]) + head[1].length()).trim(), json);
                break;
            case "broadcast":
                Intent broadcast = new Intent(head[1]);
                putExtras(broadcast, json);
                app.sendBroadcast(broadcast);
                break;
            case "tap":
                tap(line.substring(4).trim());
                break;
            case "back":
                system.top().onBackPressed();
                break;
            case "pick":
                pick(head[1], line.split("\\s+"));
                break;
            case "uts":
                uts(head[1], line.substring(line.indexOf(head[1]) + head[1].length()).trim());
                break;
            case "screenshot":
                out.accept("user: takes a screenshot");
                ShadowScreenCaptureCallbackHandler.captureScreen();
                break;
            case "wechat":
                wechat(head[1], line.substring(line.indexOf(head[1]) + head[1].length()).trim());
                break;
            case "media":
                media(head[1], head.length > 2 ? head[2] : null);
                break;
            case "widget":
                widget(head[1], head.length > 2 ? head[2] : null);
                break;
            case "device":
                device(head[1], json != null ? JSON.parseObject(json) : new JSONObject(), line.split("\\s+"));
                break;
            case "grant": {
                String[] permissions = line.substring(5).trim().split("\\s+");
                shadowOf(app).grantPermissions(permissions);
                if (Arrays.asList(permissions).contains(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                    ShadowSettings.setCanDrawOverlays(true);
                }
                out.accept("user: turns on " + Arrays.toString(permissions) + " in Settings");
                break;
            }
            case "storage": {
                String[] paths = line.substring(7).trim().split("\\s+");
                for (String path : paths) {
                    madeFile(android.os.Environment.getExternalStorageDirectory(), path);
                }
                out.accept("phone: its shared storage holds " + Arrays.toString(paths));
                break;
            }
            case "mic":
                microphone.hear(sound(line.split("\\s+")));
                out.accept("microphone: hears " + line.substring(4));
                break;
            case "play": {
                short[] pcm = sound(line.split("\\s+")).apply(16000);
                SystemAudio.play(TestAudio.bytes(pcm));
                out.accept("phone: plays " + line.substring(5));
                // the user waits while it plays: the app's capture hears it meanwhile
                system.advance(Duration.ofMillis(pcm.length / 16 + 300));
                break;
            }
            case "download":
                download(head[1], head.length > 2 ? head[2] : "1.0.0");
                break;
            case "wait":
                if (recorder != null) {
                    recorder.runUntil(() -> false, Long.parseLong(head[1]));
                } else {
                    system.advance(Duration.ofMillis(Long.parseLong(head[1])));
                }
                listen();
                break;
            case "show":
                show();
                break;
            default:
                out.accept("unknown call: " + head[0]);
        }
    }

    /** The id of the file named NAME in the last listing printed (a JSON object with its id and name), "" if none. */
    private String listedId(String name) {
        java.util.regex.Pattern object = java.util.regex.Pattern.compile("\\{[^{}]*\"name\":\"" + java.util.regex.Pattern.quote(name) + "\"[^{}]*\\}");
        for (int i = lines.size() - 1; i >= 0; i--) {
            java.util.regex.Matcher m = object.matcher(lines.get(i));
            if (m.find()) {
                return JSON.parseObject(m.group()).getString("id");
            }
        }
        return "";
    }

    /** The last audio file path an answer or event printed ("" if none). */
    private String lastPath() {
        for (int i = lines.size() - 1; i >= 0; i--) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"(/[^\"]+\\.(mp3|wav|pcm))\"").matcher(lines.get(i));
            String found = null;
            while (m.find()) {
                found = m.group(1);
            }
            if (found != null) {
                return found;
            }
        }
        return "";
    }

    private static Object args(String json) {
        return json == null ? null : JSON.parse(json);
    }

    /** The engine of the Flutter screen on top; else the shell's, else the prewarmed one, else null. */
    private FlutterEngine dartEngine() {
        FlutterEngine engine = system.top() instanceof io.flutter.embedding.android.FlutterActivity
                ? ((io.flutter.embedding.android.FlutterActivity) system.top()).getFlutterEngine() : null;
        if (engine == null) {
            engine = shownFragmentEngine();
        }
        if (engine == null) {
            engine = FlutterEngineCache.getInstance().get(FlutterEngineManager.SHELL_ENGINE_ID);
        }
        if (engine == null) {
            engine = FlutterEngineManager.getCachedEngine();
        }
        if (engine == null) {
            out.accept("flutter: no engine runs");
        }
        return engine;
    }

    /** The Dart side of that engine listens to an EventChannel: each event prints. */
    private void dartListens(String channel) {
        FlutterEngine engine = dartEngine();
        if (engine != null && !engine.getDartExecutor().listen(channel, null, new io.flutter.plugin.common.EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                out.accept("dart <= event " + channel + " " + shown(event));
            }

            @Override
            public void error(String code, String message, Object details) {
                out.accept("dart <= event " + channel + " error " + code + " " + message);
            }

            @Override
            public void endOfStream() {
                out.accept("dart <= event " + channel + " end");
            }
        })) {
            out.accept("flutter: the app has no stream on " + channel);
        }
    }

    /** As JSON, with byte arrays and strings over 200 characters (Base64 audio) given as their length. */
    private static String shown(Object value) {
        if (value instanceof byte[]) {
            return "<" + ((byte[]) value).length + " bytes>";
        }
        return JSON.toJSONString(value, (com.alibaba.fastjson.serializer.ValueFilter) (object, name, v) ->
                v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>"
                        : v instanceof String && ((String) v).length() > 200 ? "<" + ((String) v).length() + " chars>" : v);
    }

    /**
     * What "mic"/"play" name, made at a sample rate: "tone HZ SECONDS [DBFS]", or a file: a WAV's first channel
     * (resampled), or raw 16-bit mono PCM taken as at that rate.
     */
    private static java.util.function.IntFunction<short[]> sound(String[] words) throws Exception {
        if ("tone".equals(words[1])) {
            int hz = Integer.parseInt(words[2]);
            double seconds = Double.parseDouble(words[3]);
            double amplitude = 32767 * Math.pow(10, (words.length > 4 ? Double.parseDouble(words[4]) : -20) / 20);
            return rate -> {
                short[] pcm = new short[(int) (seconds * rate)];
                for (int i = 0; i < pcm.length; i++) {
                    pcm[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * hz * i / rate));
                }
                return pcm;
            };
        }
        short[] samples;
        int fileRate = 0;
        int channels = 1;
        if (words[1].endsWith(".wav")) {
            TestAudio.Wav wav = TestAudio.readWav(new File(words[1]));
            samples = wav.samples;
            fileRate = wav.rate;
            channels = wav.channels;
        } else {
            ByteBuffer pcm = ByteBuffer.wrap(Files.readAllBytes(new File(words[1]).toPath()));
            samples = new short[pcm.remaining() / 2];
            pcm.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        }
        int stride = channels;
        int from = fileRate;
        return rate -> {
            int source = from == 0 ? rate : from;
            short[] pcm = new short[(int) ((long) samples.length / stride * rate / source)];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = samples[(int) ((long) i * source / rate) * stride];
            }
            return pcm;
        };
    }

    /** The Dart side of the Flutter screen on top calls; else the shell's, else the prewarmed engine's. */
    private void flutter(String channel, String method, String json) {
        FlutterEngine engine = dartEngine();
        if (engine == null) {
            return;
        }
        engine.getDartExecutor().callApp(channel, method, args(json), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                out.accept("flutter => " + shown(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                out.accept("flutter => error " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                out.accept("flutter => notImplemented");
            }
        });
    }

    /** The engine of the top-most FlutterFragment that shows in the top activity, or null. */
    private FlutterEngine shownFragmentEngine() {
        if (!(system.top() instanceof androidx.fragment.app.FragmentActivity)) {
            return null;
        }
        List<androidx.fragment.app.Fragment> fragments =
                ((androidx.fragment.app.FragmentActivity) system.top()).getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof io.flutter.embedding.android.FlutterFragment
                    && fragments.get(i).getView() != null && fragments.get(i).getView().isShown()) {
                return ((io.flutter.embedding.android.FlutterFragment) fragments.get(i)).getFlutterEngine();
            }
        }
        return null;
    }

    /** The JS side of the open mini-program, else of the top activity. */
    public AbsSDKInstance jsInstance() {
        IUniMP open = DCUniMPSDK.getInstance().getCurrentUniMP();
        DCUniMPActivity running = open != null ? DCUniMPActivity.getRunning(open.getAppid()) : null;
        if (running != null) {
            return running.getSDKInstance();
        }
        if (fallbackInstance == null || fallbackInstance.getContext() != system.top()) {
            fallbackInstance = new AbsSDKInstance(system.top());
            listenTo(fallbackInstance);
        }
        return fallbackInstance;
    }

    private void uni(String module, String method, String json) {
        if ("event".equals(module)) {
            IUniMP open = DCUniMPSDK.getInstance().getCurrentUniMP();
            DCUniMPSDK.getInstance().sendEventToApp(open != null ? open.getAppid() : "", method,
                    json != null ? JSON.parseObject(json) : new JSONObject(), new DCUniMPJSCallback() {
                        @Override
                        public void invoke(Object data) {
                            out.accept("uni => " + shown(data));
                        }

                        @Override
                        public void invokeAndKeepAlive(Object data) {
                            invoke(data);
                        }
                    });
            return;
        }
        AbsSDKInstance instance = jsInstance();
        if ("component".equals(module)) {
            instance.createComponent(method, json != null ? JSON.parseObject(json) : new JSONObject());
            out.accept("uni => component " + method + " embedded");
            return;
        }
        Object[] arguments = json != null ? new Object[]{JSON.parseObject(json)} : new Object[0];
        UniJSCallback printed = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                out.accept("uni => " + shown(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
        // a method's every callback parameter (a result and a long-lived one, say) prints
        Object returned = instance.callModuleMethod(module, method, arguments, printed, printed);
        if (returned != null) {
            out.accept("uni => returned " + shown(returned));
        }
    }

    private static void putExtras(Intent intent, String json) {
        if (json == null) {
            return;
        }
        for (Map.Entry<String, Object> e : JSON.parseObject(json).entrySet()) {
            Object v = e.getValue();
            if (v instanceof Boolean) {
                intent.putExtra(e.getKey(), (Boolean) v);
            } else if (v instanceof Integer) {
                intent.putExtra(e.getKey(), (Integer) v);
            } else {
                intent.putExtra(e.getKey(), String.valueOf(v));
            }
        }
    }

    private void intent(String kind, String rest, String json) throws Exception {
        switch (kind) {
            case "link":
                system.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "launch":
                system.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClass(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "shortcut": {
                List<ShortcutInfo> shortcuts = app.getSystemService(ShortcutManager.class).getDynamicShortcuts();
                if (shortcuts.isEmpty()) {
                    out.accept("launcher: no shortcut published");
                    return;
                }
                out.accept("launcher: taps shortcut " + shortcuts.get(0).getShortLabel());
                system.launch(new Intent(shortcuts.get(0).getIntent()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            }
            case "tile": {
                TnQuickRecordTileService tile = Robolectric.setupService(TnQuickRecordTileService.class);
                tile.onStartListening();
                out.accept("quick settings: tile " + (tile.getQsTile().getState() == android.service.quicksettings.Tile.STATE_ACTIVE
                        ? "active" : "inactive") + ", tapped");
                tile.onClick();
                break;
            }
            case "push": {
                Intent push = new Intent().setClassName(app, "com.bradarex.tingnaoai.push.NotificationClickedActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                putExtras(push, json);
                system.launch(push);
                break;
            }
            case "push-uri":
                system.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case "share": {
                String[] files = rest.split("\\s+");
                ArrayList<Uri> uris = new ArrayList<>();
                for (String name : files) {
                    uris.add(Uri.fromFile(sharedFile(name)));
                }
                Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE)
                        .setType("*/*").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (uris.size() == 1) {
                    share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                out.accept("another app: shares " + uris);
                system.launch(share);
                break;
            }
            default:
                out.accept("unknown intent: " + kind);
        }
    }

    /** A file another app holds, made by the run: its name is its content. */
    private File sharedFile(String name) throws Exception {
        return madeFile(new File(app.getCacheDir(), "other_app"), name);
    }

    /** A file the run makes at a path under dir: its content is "content of PATH". */
    private static File madeFile(File dir, String path) throws Exception {
        File file = new File(dir, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(("content of " + path).getBytes("UTF-8"));
        }
        return file;
    }

    private void tap(String text) {
        for (View floating : floatingWindows()) {
            if (tapIn(floating, text)) {
                return;
            }
        }
        Dialog dialog = dialog();
        View root = dialog != null ? dialog.getWindow().getDecorView() : system.top().getWindow().getDecorView();
        if (!tapIn(root, text)) {
            out.accept("tap: nothing shows " + text);
        }
    }

    private boolean tapIn(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown instanceof Spanned) {
                Spanned spanned = (Spanned) shown;
                int at = shown.toString().indexOf(text);
                if (at >= 0) {
                    ClickableSpan[] spans = spanned.getSpans(at, at + text.length(), ClickableSpan.class);
                    if (spans.length > 0) {
                        spans[0].onClick(view);
                        return true;
                    }
                }
            }
            if (text.contentEquals(shown)) {
                View clickable = view;
                while (!clickable.isClickable() && clickable.getParent() instanceof View) {
                    clickable = (View) clickable.getParent();
                }
                clickable.performClick();
                return true;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                if (tapIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void pick(String what, String[] words) throws Exception {
        ArrayList<LocalMedia> media = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        boolean files = !"media".equals(what);
        for (int i = 2; i < words.length; i++) {
            File file = sharedFile(words[i]);
            media.add(LocalMedia.generateLocalMedia(app, file.getAbsolutePath()));
            uris.add(files ? PickedFilesProvider.serve(app.getContentResolver(), file) : Uri.fromFile(file));
        }
        Intent picker = null;
        for (Intent played : system.played) {
            if (files == (played.getComponent() == null)) {
                picker = played;
            }
        }
        if (picker == null || uris.isEmpty() && !files) {
            out.accept("pick: no " + (files ? "file " : "") + "picker is open");
            return;
        }
        system.played.remove(picker);
        if (files) {
            Intent asked = Intent.ACTION_CHOOSER.equals(picker.getAction())
                    ? picker.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class) : picker;
            while (uris.size() > 1 && !asked.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
                uris.remove(uris.size() - 1);
            }
            out.accept(uris.isEmpty() ? "user: backs out of the file picker" : "user: picks " + uris);
            // as DocumentsUI answers: one file as the data, several as clip data; nothing picked is a cancel
            Intent data = uris.isEmpty() ? null : new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (uris.size() == 1) {
                data.setData(uris.get(0));
            } else if (uris.size() > 1) {
                ClipData clip = ClipData.newRawUri("files", uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clip.addItem(new ClipData.Item(uris.get(i)));
                }
                data.setClipData(clip);
            }
            int printed = lines.size();
            deliverResult(picker, data);
            // the app copies picked files on a worker thread: wait (bounded) until it answers (its logs are no answer)
            for (int i = 0; i < 250 && !answeredSince(printed); i++) {
                Thread.sleep(20);
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
            return;
        }
        SelectorConfig config = SelectorProviders.getInstance().getSelectorConfig();
        while (media.size() > config.maxSelectNum) {
            media.remove(media.size() - 1);
        }
        out.accept("user: picks " + media.size() + " (the picker allows " + config.maxSelectNum + ")");
        if (config.onResultCallListener != null) {
            config.onResultCallListener.onResult(media);
        } else {
            deliverResult(picker, PictureSelector.putIntentResult(media));
        }
    }

    private boolean answeredSince(int printed) {
        for (int i = printed; i < lines.size(); i++) {
            if (lines.get(i).matches("(flutter =>|uni =>|uts =>|js <=) .*")) {
                return true;
            }
        }
        return false;
    }

    /** The picker's result goes back to the activity that asked for it (the top-most one that started one); null data: cancelled. */
    private void deliverResult(Intent picker, Intent data) {
        Activity requester = system.top();
        for (Activity activity : system.activities()) {
            if (ReflectionHelpers.<Boolean>getField(activity, "mStartedActivity")) {
                requester = activity;
            }
        }
        ReflectionHelpers.setField(requester, "mStartedActivity", false);
        int requestCode = -1;
        org.robolectric.shadows.ShadowActivity.IntentForResult asked;
        while ((asked = shadowOf(requester).getNextStartedActivityForResult()) != null) {
            if (asked.intent.filterEquals(picker)) {
                requestCode = asked.requestCode;
            }
        }
        int resultCode = data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(requester).receiveResult(picker, resultCode, data);
        if (utsBridges.containsKey(requester)) {
            utsBridges.get(requester).onActivityResult(requestCode, resultCode, data);
        }
    }

    private void uts(String function, String json) {
        IUniMP open = DCUniMPSDK.getInstance().getCurrentUniMP();
        Activity activity = open != null && DCUniMPActivity.getRunning(open.getAppid()) != null
                ? DCUniMPActivity.getRunning(open.getAppid()) : system.top();
        UTSJSBridge bridge = utsBridges.computeIfAbsent(activity, UTSJSBridge::new);
        Object returned = bridge.call(function, json, (name, args) -> out.accept("uts => " + name + " " + JSON.toJSONString(args)));
        if (returned != null) {
            out.accept("uts => returned " + JSON.toJSONString(returned));
        }
    }

    /** The WeChat app answers (WeChatPeer): a pay result (a run's is unpaid), a message opened there, a share's answer. */
    private void wechat(String kind, String arg) {
        Intent answer;
        if ("pay".equals(kind)) {
            PayResp resp = new PayResp();
            resp.errCode = Integer.parseInt(arg);
            if (resp.errCode != BaseResp.ErrCode.ERR_USER_CANCEL && resp.errCode != BaseResp.ErrCode.ERR_COMM) {
                out.accept("wechat: a run's pay result is unpaid: -2 (cancelled) or -1 (failed)");
                return;
            }
            answer = WeChatPeer.response(app, WXPayEntryActivity.class, resp);
        } else if ("message".equals(kind)) {
            ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
            WXAppExtendObject extend = new WXAppExtendObject();
            extend.extInfo = arg;
            req.message = new WXMediaMessage(extend);
            answer = WeChatPeer.request(app, WXEntryActivity.class, req);
        } else if ("share".equals(kind)) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = Integer.parseInt(arg);
            for (Intent asked : new ArrayList<>(system.played)) {
                if (asked.getComponent() != null && WECHAT.equals(asked.getComponent().getPackageName())) {
                    // WeChat answers the last request it got, under that request's transaction
                    system.played.remove(asked);
                    resp.transaction = new SendMessageToWX.Req(asked.getExtras()).transaction;
                }
            }
            answer = WeChatPeer.response(app, WXEntryActivity.class, resp);
        } else {
            out.accept("wechat: no answer " + kind);
            return;
        }
        out.accept("wechat: answers " + kind + " " + arg);
        system.launch(answer);
    }

    /**
     * The mini-program, running in a process of its own, shares a text to WeChat: the uni runtime starts the
     * mediator that the manifest declares (the app's ProcessMediator) for a result, with the request.
     */
    private void uniShare(String text) throws Exception {
        IUniMP open = DCUniMPSDK.getInstance().getCurrentUniMP();
        Activity requester = open != null ? DCUniMPActivity.getRunning(open.getAppid()) : null;
        Class<? extends Activity> mediator = null;
        for (ActivityInfo declared : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            try {
                Class<?> type = Class.forName(declared.name, false, getClass().getClassLoader());
                if (ProcessMediator.class.isAssignableFrom(type)) {
                    mediator = type.asSubclass(Activity.class);
                }
            } catch (ClassNotFoundException e) {
                // declared by a library the build does not hold
            }
        }
        if (requester == null || mediator == null) {
            out.accept("uni share: " + (requester == null ? "no mini-program runs" : "the manifest declares no mediator"));
            return;
        }
        ProcessMediator.isMultiProcess = true;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "share" + System.currentTimeMillis();
        req.message = new WXMediaMessage(new WXTextObject(text));
        req.message.description = text;
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        shareRequester = requester;
        shareRequest = new Intent(app, mediator).putExtra(ProcessMediator.EXTRA_REQ, bundle);
        out.accept("js: shares \"" + text + "\" to WeChat from the mini-program's own process");
        requester.startActivityForResult(shareRequest, 0x5a);
        system.settle();
        shareMediator = system.find(mediator);
    }

    /** The user presses the media controls (lock screen, notification) of the session the media notification shows. */
    private void media(String button, String position) throws Exception {
        Notification shown = mediaNotification();
        if (shown == null) {
            out.accept("media: no session shows controls");
            return;
        }
        MediaSession.Callback controls = ShadowSystemMediaSession.forToken(
                shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class)).getCallback();
        out.accept("user: presses " + button + (position != null ? " " + position : ""));
        switch (button) {
            case "play":
                controls.onPlay();
                break;
            case "pause":
                controls.onPause();
                break;
            case "next":
                controls.onSkipToNext();
                break;
            case "previous":
                controls.onSkipToPrevious();
                break;
            case "seek":
                controls.onSeekTo(Long.parseLong(position));
                break;
            case "open":
                shown.contentIntent.send();
                break;
            default:
                out.accept("media: no control " + button);
        }
    }

    /** The launcher adds the provider's widget (its layout from the provider's info) and the user taps it. */
    private void widget(String provider, String viewName) throws Exception {
        ComponentName component = new ComponentName(app, provider.contains(".") ? provider : "com.ht.uni_deswidget." + provider);
        ActivityInfo info = app.getPackageManager().getReceiverInfo(component, PackageManager.GET_META_DATA);
        int layout = 0;
        String configure = null;
        try (XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (xml.next() != XmlResourceParser.END_DOCUMENT && layout == 0) {
                if (xml.getEventType() == XmlResourceParser.START_TAG) {
                    layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                    configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends android.appwidget.AppWidgetProvider> type =
                (Class<? extends android.appwidget.AppWidgetProvider>) Class.forName(component.getClassName());
        org.robolectric.shadows.ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(app));
        View widget;
        if (configure != null) {
            // the launcher binds a new widget id and starts the configure activity for a result (no update is sent)
            int id = ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowAppWidgetManager.class, "nextWidgetId");
            ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowAppWidgetManager.class, "nextWidgetId", id + 1);
            launcher.bindAppWidgetId(id, component);
            Activity config = system.launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                    .setComponent(new ComponentName(app, configure)).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            system.settle();
            boolean ok = config != null && shadowOf(config).getResultCode() == Activity.RESULT_OK;
            out.accept("launcher: " + configure.substring(configure.lastIndexOf('.') + 1) + " answers "
                    + (ok ? "RESULT_OK" : "RESULT_CANCELED"));
            if (!ok) {
                ReflectionHelpers.<Map<Integer, ?>>getField(launcher, "widgetInfos").remove(id);
                out.accept("launcher: " + type.getSimpleName() + " #" + id + " dropped");
                return;
            }
            widget = launcher.getViewFor(id);
        } else {
            widget = launcher.getViewFor(launcher.createWidget(type, layout));
        }
        View target = widget == null ? null : viewName != null ? widget.findViewById(app.getResources().getIdentifier(viewName, "id", app.getPackageName()))
                : firstClickable(widget);
        if (target == null) {
            out.accept("widget: nothing to tap in " + provider);
            return;
        }
        out.accept("launcher: " + type.getSimpleName() + " added, tapped");
        target.performClick();
    }

    private static View firstClickable(View view) {
        if (view.hasOnClickListeners()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void device(String what, JSONObject args, String[] words) {
        if ("appear".equals(what)) {
            shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
            if (recorder != null) {
                recorder.close();
            }
            recorder = new SimulatedRecorder(args.getString("mac") != null ? args.getString("mac") : "C0:FF:EE:00:00:07",
                    args.getString("idMark") != null ? args.getString("idMark") : "TnCard",
                    args.containsKey("protocol") ? args.getIntValue("protocol") : 20);
            recorder.startAdvertising();
            out.accept("device: recorder " + recorder.mac + " advertises");
        } else if ("stream".equals(what) && recorder != null) {
            out.accept("device: streams " + words[2] + " s of " + (words.length > 3 ? words[3] : "440") + " Hz");
            recorder.stream(Double.parseDouble(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 440);
        } else if ("file".equals(what) && recorder != null) {
            int sn = args.getIntValue("sn");
            recorder.addFile(sn, args.getString("name"), SimulatedRecorder.recording(args.getIntValue("size"), sn));
            out.accept("device: holds " + args.getString("name"));
        } else {
            out.accept("device: no recorder for " + what);
        }
    }

    private void download(String name, String version) throws Exception {
        File wgt = new File(app.getFilesDir(), "download/" + name);
        wgt.getParentFile().mkdirs();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(wgt))) {
            for (String entry : com.bradarex.tingnaoai.utils.WgtValidator.getMinimalCoreFiles()) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry));
                String content = "manifest.json".equals(entry)
                        ? "{\"version\": {\"name\": \"" + version + "\", \"code\": " + version.replace(".", "") + "}}" : "{}";
                zip.write(content.getBytes("UTF-8"));
                zip.closeEntry();
            }
        }
        out.accept("js: downloaded " + wgt);
    }
}
