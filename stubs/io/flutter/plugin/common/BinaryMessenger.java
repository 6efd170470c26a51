// Stand-in for the Flutter engine (a host program, not served): the channel registry between the app and the
// Dart side. The app's MethodChannel and EventChannel register their handlers here, and the Dart side (a test or
// the start's call file) reaches them through the engine's DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    /** Dart side of the app's {@link MethodChannel#invokeMethod} calls. */
    interface DartSide {
        void onAppCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    /**
     * Flutter's BinaryMessenger has none of these methods; it sends and handles byte messages.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void invokeFromApp(String channel, MethodCall call, MethodChannel.Result result);
}
