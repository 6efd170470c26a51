// Stand-in for the uni-app SDK (a host program, not served): the runtime's message dispatcher, through which native
// callbacks (e.g. WeChat requests and responses) reach the runtime's features. The features (here: a test or the
// start) register listeners; each dispatched message is handed to every listener in order.
package io.dcloud.common.DHInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FeatureMessageDispatcher {

    /** A feature of the runtime that takes native messages. */
    public interface MessageListener {
        void onReceiver(Object message);
    }

    private static final List<MessageListener> LISTENERS = new CopyOnWriteArrayList<>();

    private FeatureMessageDispatcher() {
    }

    public static void registerListener(MessageListener listener) {
        LISTENERS.add(listener);
    }

    public static void unregisterListener(MessageListener listener) {
        LISTENERS.remove(listener);
    }

    public static void dispatchMessage(Object message) {
        for (MessageListener listener : LISTENERS) {
            listener.onReceiver(message);
        }
    }
}
