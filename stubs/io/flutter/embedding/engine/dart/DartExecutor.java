// Stand-in for the Flutter engine: runs no Dart. It keeps the handlers that the app sets on each channel and lets
// the Dart side (a test or the start's call file) call them, listen to event channels and answer the app's calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    public static class DartEntrypoint {
        public final String dartEntrypointFunctionName;

        /**
         * pathToBundle is dropped here, whereas Flutter keeps it in a public field.
         */
        public DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private volatile DartSide dartSide;
    private volatile boolean executingDart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /**
     * This stub only marks the engine as running Dart, whereas Flutter starts the entry point and
     * ignores a second call with a warning.
     */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        executingDart = true;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeFromApp(String channel, MethodCall call, MethodChannel.Result result) {
        DartSide side = dartSide;
        DartProgram running = program;
        if (side == null && running != null && executingDart) {
            side = dartSide = running.sideOf(this);
        }
        if (side != null) {
            side.onAppCall(channel, call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    // ---- the Dart side ----

    /** The Dart program that every engine runs (the start's call file plays it): it gives each engine its side. */
    public interface DartProgram {
        DartSide sideOf(DartExecutor executor);
    }

    private static volatile DartProgram program;

    /** Who answers for an engine running Dart whose side no one set (null: nobody). */
    public static void setDartProgram(DartProgram dartProgram) {
        program = dartProgram;
    }

    /** Who answers the app's invokeMethod calls on this engine (null: nobody, they are not implemented). */
    public void setDartSide(DartSide side) {
        dartSide = side;
    }

    /** The Dart side calls the app's handler on a channel; no handler answers notImplemented. */
    public void callApp(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side listens on an event channel; false when the app set no stream handler there. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onListen(arguments, sink);
        return true;
    }
}
