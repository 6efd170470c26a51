/*
 * Registers a WeChat-style ID-change listener under a key as a Runnable, so the change to
 * ListenerStore's key-to-list map happens on whatever thread runs the task. Failures are reported
 * through ErrorReporter rather than thrown, and NBS instrumentation brackets the run.
 */
package com.zx.sdk.internal;

import android.text.TextUtils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInspect;
import com.networkbench.agent.impl.instrumentation.NBSRunnableInstrumentation;
import com.zx.sdk.api.ZXIDChangedListener;

import java.util.LinkedList;

@NBSInstrumented
public class IdChangeListenerTask implements Runnable {
    public final String key;
    public final ZXIDChangedListener listener;
    public transient NBSRunnableInspect nbsHandler = new NBSRunnableInspect();
    public IdChangeListenerTask(ManagerLocator locator, String key, ZXIDChangedListener listener) {
        this.key = key;
        this.listener = listener;
    }

    @Override
    public void run() {
        NBSRunnableInstrumentation.preRunMethod(this);
        try {
            ZXManager manager = ManagerLocator.get();
            ListenerStore store = manager.listenerStore;
            // A null or empty key drops the listener without any report.
            if (!TextUtils.isEmpty(key)) {
                LinkedList<ZXIDChangedListener> list = store.listeners.get(key);
                // The first listener for a key gets a new list; put stores it, and for an existing
                // list it simply re-stores the same list. A duplicate listener is appended again.
                if (list == null) {
                    list = new LinkedList<>();
                }
                list.add(listener);
                store.listeners.put(key, list);
            }
        } catch (Throwable throwable) {
            ErrorReporter.report(throwable, MessageBuilder.build("ZXManager.allowPermissionDialog failed: "));
        }
        // Runs after the catch, so the end mark is recorded whether or not registration failed.
        NBSRunnableInstrumentation.sufRunMethod(this);
    }
}
