// Stand-in for the Tingyun APM agent: the per-runnable inspection handle; it records nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSRunnableInspect {
}
