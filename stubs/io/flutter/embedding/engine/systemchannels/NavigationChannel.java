// Stand-in for the Flutter engine: the navigation channel; it keeps the initial route the Dart side starts on.
package io.flutter.embedding.engine.systemchannels;

public class NavigationChannel {
    private volatile String initialRoute = "/";

    public void setInitialRoute(String initialRoute) {
        this.initialRoute = initialRoute;
    }

    public String getInitialRoute() {
        return initialRoute;
    }
}
