// Simulated system (host side): Robolectric records startService/startForegroundService calls but runs no service.
// deliver() hands each recorded start of one service class to its running instance as the system would (creating
// it first) and destroys the instance once it has stopped itself.
package com.bradarex.tingnaoai.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class StartedServices<T extends Service> {
    private final Class<T> type;
    /**
     * Controls the running instance; null when none is running.
     */
    private ServiceController<T> controller;
    /**
     * Start ids keep rising across instances (1, 2, 3, ...) and are never reset when an instance
     * is destroyed.
     */
    private int startId;

    public StartedServices(Class<T> type) {
        this.type = type;
    }

    private void destroyIfStopped() {
        // Destroyed only after the service stopped itself; a running one is left as is.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
    }

    /** The running instance, or null. */
    public T running() {
        return controller == null ? null : controller.get();
    }

    /** Delivers the recorded starts of this service; returns how many. Starts of other services are dropped. */
    public int deliver() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int delivered = 0;
        Intent intent;
        // Drains the whole queue, so starts of other services are consumed and lost.
        while ((intent = app.getNextStartedService()) != null) {
            // Intents without an explicit component are skipped as well.
            if (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
                continue;
            }
            if (controller == null) {
                // The intent that first creates the instance is also the one given to its create.
                controller = Robolectric.buildService(type, intent).create();
            }
            // Each start gets its own intent and the next id, e.g. three starts give ids 1, 2 and
            // 3.
            controller.withIntent(intent).startCommand(0, ++startId);
            delivered++;
            // Checked after every start, so a service that stops itself is created afresh for the
            // next start.
            destroyIfStopped();
        }
        // Checked again when nothing was delivered, e.g. for a service that stopped itself after
        // an earlier deliver().
        destroyIfStopped();
        return delivered;
    }
}
