// Stand-in for the Tingyun APM agent: runnable timing hooks, no-ops.
package com.networkbench.agent.impl.instrumentation;

public final class NBSRunnableInstrumentation {
    private NBSRunnableInstrumentation() {
    }

    public static void preRunMethod(Object runnable) {
    }

    public static void sufRunMethod(Object runnable) {
    }
}
