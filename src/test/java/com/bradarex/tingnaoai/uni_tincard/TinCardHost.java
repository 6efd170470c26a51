/*
 * Gives the tests one way to drive either host: call returns a Reply at once, and the host's
 * callbacks fill it as answers arrive. Events go into two parallel lists, eventNames and
 * eventData, where index i of one belongs to index i of the other; has, last and all read them,
 * and tests poll these while the simulation runs. Uni calls the module's annotated methods on a
 * uni-app SDK instance, giving one callback per callback parameter. Flutter resets the bridge's
 * singleton, attaches it to a new engine and speaks through its method and event channels. The
 * constructor clears SPUtils so no test sees another's stored data.
 */
package com.bradarex.tingnaoai.uni_tincard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.blankj.utilcode.util.UtilsTransActivity;
import com.bradarex.tingnaoai.flutter.FlutterTinCardBridge;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: plays the host side of the TinCard classes, the JS side of the uni-app module TinCardModule (through
 * the uni-app runtime stand-in) or the Dart side of FlutterTinCardBridge's channels (through the Flutter engine
 * stand-in), and records in one form what the app hands back: the answers to a call, the events, the live PCM.
 */
abstract class TinCardHost {

    /** Every answer a call got, in order: a callback's or the Result's data, an error as {"error": code, "message"}. */
    static class Reply {
        /**
         * Copy-on-write, so a test can iterate or stream the answers while callbacks keep adding
         * more.
         */
        final List<Map<String, Object>> answers = new CopyOnWriteArrayList<>();

        Map<String, Object> last() {
            // Null until the first answer comes, so reading last() right after call() needs an
            // answer that arrived at once.
            return answers.isEmpty() ? null : answers.get(answers.size() - 1);
        }

        void add(Object data) {
            Map<String, Object> answer = new HashMap<>();
            // Keys become strings; anything other than a map (a Boolean, a string, null) is kept
            // under "value".
            if (data instanceof Map) {
                ((Map<?, ?>) data).forEach((k, v) -> answer.put(String.valueOf(k), v));
            } else {
                answer.put("value", data);
            }
            answers.add(answer);
        }
    }

    TinCardHost() {
        // utilcode's provider does this as the app starts (its manifest is not merged here): it follows this run's
        // application and activities.
        Utils.init(RuntimeEnvironment.getApplication());
        // The tests share one process: each starts from an app without stored data.
        SPUtils.getInstance().clear();
    }

    /**
     * Kept in step with eventData: entry i of each describes the same event.
     */
    final List<String> eventNames = new CopyOnWriteArrayList<>();
    final List<Map<String, Object>> eventData = new CopyOnWriteArrayList<>();
    /**
     * The live PCM chunks from onRecord, already as raw bytes on both hosts.
     */
    final List<byte[]> pcm = new CopyOnWriteArrayList<>();

    abstract boolean isUni();

    /** Calls the app's method with one argument object (the uni-app module's other parameters are its callbacks). */
    abstract Reply call(String method, Map<String, Object> args);

    /** Starts taking the app's live data: the module's long-lived JS callback, or the Dart side's event stream. */
    abstract void listen();

    /**
     * Plays the system's permission dialog for the permission screen the app started (utilcode's, which these tests
     * do not run as an activity): the user grants or denies all it asks for.
     */
    void answerPermissionScreen(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        // The intent the app started for utilcode's permission screen; a permission request must
        // have started it, or this is null.
        Intent screen = shadowOf(app).getNextStartedActivity();
        UtilsTransActivity.TransActivityDelegate delegate =
                (UtilsTransActivity.TransActivityDelegate) screen.getSerializableExtra("extra_delegate");
        // The permissions the pending request asked for, read by reflection from PermissionUtils's
        // instance.
        List<String> asked = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(PermissionUtils.class, "sInstance"),
                "mPermissionsRequest");
        String[] permissions = asked.toArray(new String[0]);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            // Granting on the shadow app makes later checks find the permissions held, so the next
            // request answers without a screen.
            shadowOf(app).grantPermissions(permissions);
        }
        // The activity is only built, not created, and serves as the delegate's context for the
        // result with request code 1.
        delegate.onRequestPermissionsResult(Robolectric.buildActivity(UtilsTransActivity.class, screen).get(), 1,
                permissions, results);
    }

    void event(String name, Map<?, ?> data) {
        // Null data records an empty map; keys become strings.
        Map<String, Object> copy = new HashMap<>();
        if (data != null) {
            data.forEach((k, v) -> copy.put(String.valueOf(k), v));
        }
        // The data goes in before the name, so a reader that finds a name at index i always finds
        // its data there too.
        eventData.add(copy);
        eventNames.add(name);
    }

    boolean has(String name) {
        return eventNames.contains(name);
    }

    /** The data of the last event of that name, or null. */
    Map<String, Object> last(String name) {
        // Searches from the newest event back.
        for (int i = eventNames.size() - 1; i >= 0; i--) {
            if (eventNames.get(i).equals(name)) {
                return eventData.get(i);
            }
        }
        return null;
    }

    List<Map<String, Object>> all(String name) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < eventNames.size(); i++) {
            if (eventNames.get(i).equals(name)) {
                out.add(eventData.get(i));
            }
        }
        return out;
    }

    static TinCardHost uni() {
        return new Uni();
    }

    static TinCardHost flutter() {
        return new Flutter();
    }

    private static final class Uni extends TinCardHost {
        final AbsSDKInstance instance = new AbsSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());

        Uni() {
            // Every global event the module fires is recorded under its name.
            instance.addGlobalEventListener(this::event);
        }

        @Override
        boolean isUni() {
            return true;
        }

        @Override
        Reply call(String method, Map<String, Object> args) {
            Reply reply = new Reply();
            int callbacks = 0;
            // Counts the UniJSCallback parameters of the annotated method of that name; a name
            // with none, or unknown, gets no callbacks.
            for (Method m : instance.getModule("TinCardModule").getClass().getMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(UniJSMethod.class)) {
                    for (Class<?> type : m.getParameterTypes()) {
                        callbacks += type == UniJSCallback.class ? 1 : 0;
                    }
                }
            }
            UniJSCallback[] all = new UniJSCallback[callbacks];
            for (int i = 0; i < callbacks; i++) {
                // Every callback feeds the same Reply, so answers from success and failure
                // callbacks land in one list in the order they came.
                all[i] = callback(reply::add);
            }
            // The argument map goes to the module as a fastjson JSONObject.
            instance.callModuleMethod("TinCardModule", method, new Object[] {new JSONObject(args)}, all);
            return reply;
        }

        @Override
        void listen() {
            // handleJsCall keeps its callback for live data: onRecord PCM arrives as Base64 and is
            // decoded, and everything else is recorded as an event named by its action.
            instance.callModuleMethod("TinCardModule", "handleJsCall", new Object[] {new JSONObject()}, callback(data -> {
                Map<?, ?> map = (Map<?, ?>) data;
                if ("onRecord".equals(map.get("action"))) {
                    pcm.add(Base64.decode((String) map.get("pcmDataBase64"), Base64.NO_WRAP));
                } else {
                    event(String.valueOf(map.get("action")), map);
                }
            }));
        }

        private static UniJSCallback callback(java.util.function.Consumer<Object> sink) {
            // invoke and invokeAndKeepAlive are treated alike, so one-shot and long-lived answers
            // both reach the sink.
            return new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    sink.accept(data);
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    sink.accept(data);
                }
            };
        }
    }

    private static final class Flutter extends TinCardHost {
        final FlutterEngine engine;

        Flutter() {
            // The bridge is one instance per process; each test starts from a new one, as a new process would.
            ReflectionHelpers.setStaticField(FlutterTinCardBridge.class, "sInstance", null);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            engine = new FlutterEngine(activity);
            // Every method the bridge invokes on the Dart side is recorded as an event named by
            // the method, with its arguments as the data.
            engine.getDartExecutor().setDartSide((channel, call, result) -> event(call.method, (Map<?, ?>) call.arguments));
            FlutterTinCardBridge.getInstance().attachToEngine(engine, activity);
        }

        @Override
        boolean isUni() {
            return false;
        }

        @Override
        Reply call(String method, Map<String, Object> args) {
            Reply reply = new Reply();
            engine.getDartExecutor().callApp(FlutterTinCardBridge.METHOD_CHANNEL, method, args, new MethodChannel.Result() {
                @Override
                public void success(Object result) {
                    reply.add(result);
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    // An error is kept as an answer, with its message turned to a string (null
                    // becomes "null").
                    reply.add(Map.of("error", errorCode, "message", String.valueOf(errorMessage)));
                }

                @Override
                public void notImplemented() {
                    reply.add(Map.of("error", "notImplemented"));
                }
            });
            return reply;
        }

        @Override
        void listen() {
            // Only onRecord is taken from the event stream, as raw bytes under "pcm"; the other
            // events reach this host through setDartSide.
            engine.getDartExecutor().listen(FlutterTinCardBridge.EVENT_CHANNEL, null, new EventChannel.EventSink() {
                @Override
                public void success(Object event) {
                    Map<?, ?> map = (Map<?, ?>) event;
                    if ("onRecord".equals(map.get("action"))) {
                        pcm.add((byte[]) map.get("pcm"));
                    }
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                }

                @Override
                public void endOfStream() {
                }
            });
        }
    }
}
