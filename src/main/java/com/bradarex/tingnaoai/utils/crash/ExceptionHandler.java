package com.bradarex.tingnaoai.utils.crash;

/**
 * Cockroach 的回调：子线程未捕获异常、安全模式下主线程被兜住的异常、进入安全模式、可能的黑屏。
 */
public abstract class ExceptionHandler {

    /** 子线程（或进入安全模式之前的主线程）抛出、本会导致崩溃的异常。 */
    protected abstract void onUncaughtExceptionHappened(Thread thread, Throwable throwable);

    /** 安全模式下主线程抛出、已被兜住不会崩溃的异常。 */
    protected abstract void onBandageExceptionHappened(Throwable throwable);

    /** 主线程第一次崩溃后进入安全模式。 */
    protected abstract void onEnterSafeMode();

    /** 绘制（Choreographer）中的异常被兜住，页面可能黑屏。 */
    protected void onMayBeBlackScreen(Throwable e) {
    }
}
