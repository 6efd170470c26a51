/*
 * Keeps the app running after exceptions that would otherwise end it. install replaces the default
 * uncaught handler and wraps the callback of ActivityThread's mH handler, and both routes report
 * to one ExceptionHandler. The first main-thread failure switches on safe mode, where safeMode
 * runs Looper.loop forever inside a try/catch, so each later main-thread exception is reported and
 * message handling resumes. A lifecycle message that throws inside the wrapped handler first asks
 * the system to finish the affected activity.
 */
package com.bradarex.tingnaoai.utils.crash;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 崩溃兜底：子线程的未捕获异常交给 {@link ExceptionHandler} 后不再杀进程；主线程第一次崩溃时进入安全模式，
 * 在 try/catch 里重新 Looper.loop()，之后主线程的异常都被兜住。生命周期消息（启动、恢复、暂停、停止）中抛出的异常
 * 由 {@link IActivityKiller} 关掉出错的 Activity，避免停在黑屏。
 */
public final class Cockroach {

    /**
     * Codes matched against msg.what in the wrapped callback; a throw under any other code is
     * still reported, but no activity is finished.
     */
    private static final int LAUNCH_ACTIVITY = 100;
    private static final int PAUSE_ACTIVITY = 101;
    private static final int STOP_ACTIVITY_HIDE = 104;
    private static final int RESUME_ACTIVITY = 107;
    private static final int EXECUTE_TRANSACTION = 159;

    private static ExceptionHandler sExceptionHandler;
    private static IActivityKiller sActivityKiller;
    private static boolean sInstalled = false;
    /**
     * Set once and never cleared; it decides whether a caught exception is reported as bandaged or
     * as the first uncaught one.
     */
    private static boolean sIsSafeMode = false;

    private Cockroach() {
    }

    /**
     * Guarded by sInstalled and synchronized, so any later call, even with another handler,
     * changes nothing.
     */
    public static synchronized void install(ExceptionHandler exceptionHandler) {
        if (sInstalled) {
            return;
        }
        sInstalled = true;
        sExceptionHandler = exceptionHandler;
        initActivityKiller();
        // The previous default handler is not called, so a failing worker thread just ends instead
        // of taking the process down.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (sExceptionHandler != null) {
                sExceptionHandler.onUncaughtExceptionHappened(thread, throwable);
            }
            // The handler runs on the failing thread, so for the main thread safeMode restarts
            // message processing right here and never returns.
            if (thread == Looper.getMainLooper().getThread()) {
                notifyIfChoreographerException(throwable);
                safeMode();
            }
        });
    }

    public static boolean isSafeMode() {
        return sIsSafeMode;
    }

    /** 替换 ActivityThread 的 mH 回调：生命周期消息抛异常时关掉对应 Activity。取不到时只是不装。 */
    private static void initActivityKiller() {
        sActivityKiller = new TransactionActivityKiller();
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getDeclaredMethod("currentActivityThread").invoke(null);
            Field mhField = activityThreadClass.getDeclaredField("mH");
            mhField.setAccessible(true);
            final Handler mh = (Handler) mhField.get(activityThread);
            Field callbackField = Handler.class.getDeclaredField("mCallback");
            callbackField.setAccessible(true);
            final Handler.Callback previous = (Handler.Callback) callbackField.get(mh);
            // Runs the previous callback first. If it did not consume the message, handleMessage
            // is called directly and true is returned, so Handler.dispatchMessage does not run
            // handleMessage a second time.
            callbackField.set(mh, (Handler.Callback) msg -> {
                try {
                    if (previous != null && previous.handleMessage(msg)) {
                        return true;
                    }
                    mh.handleMessage(msg);
                } catch (Throwable throwable) {
                    switch (msg.what) {
                        case EXECUTE_TRANSACTION:
                        case LAUNCH_ACTIVITY:
                            sActivityKiller.finishLaunchActivity(msg);
                            break;
                        case RESUME_ACTIVITY:
                            sActivityKiller.finishResumeActivity(msg);
                            break;
                        case PAUSE_ACTIVITY:
                            sActivityKiller.finishPauseActivity(msg);
                            break;
                        case STOP_ACTIVITY_HIDE:
                            sActivityKiller.finishStopActivity(msg);
                            break;
                        default:
                            break;
                    }
                    // Reported after the finish attempt, so the activity is already being closed
                    // when the handler hears of it.
                    notifyException(throwable);
                }
                return true;
            });
        } catch (Throwable ignored) {
            // 取不到 ActivityThread 时不兜生命周期异常
        }
    }

    private static void notifyException(Throwable throwable) {
        if (sExceptionHandler == null) {
            return;
        }
        // Before safe mode the failure counts as the first uncaught one, and safeMode nests a new
        // loop inside this callback; after that it is only a bandaged exception.
        if (isSafeMode()) {
            sExceptionHandler.onBandageExceptionHappened(throwable);
        } else {
            sExceptionHandler.onUncaughtExceptionHappened(Looper.getMainLooper().getThread(), throwable);
            safeMode();
        }
    }

    private static void safeMode() {
        sIsSafeMode = true;
        if (sExceptionHandler != null) {
            sExceptionHandler.onEnterSafeMode();
        }
        // Each throw ends one Looper.loop call and the while starts a new one, so this method
        // never returns.
        while (true) {
            try {
                Looper.loop();
            } catch (Throwable e) {
                notifyIfChoreographerException(e);
                if (sExceptionHandler != null) {
                    sExceptionHandler.onBandageExceptionHappened(e);
                }
            }
        }
    }

    /** 异常栈里有 Choreographer.doFrame 时，说明出在绘制中，页面可能黑屏。 */
    private static void notifyIfChoreographerException(Throwable e) {
        if (e == null || sExceptionHandler == null) {
            return;
        }
        StackTraceElement[] elements = e.getStackTrace();
        if (elements == null) {
            return;
        }
        // Walks from the outermost frame inward and checks at most the last 20 frames. With 50
        // frames it looks at indices 49 down to 30 and stops at 29.
        for (int i = elements.length - 1; i > -1; i--) {
            if (elements.length - i > 20) {
                return;
            }
            StackTraceElement element = elements[i];
            if ("android.view.Choreographer".equals(element.getClassName())
                    && "Choreographer.java".equals(element.getFileName())
                    && "doFrame".equals(element.getMethodName())) {
                sExceptionHandler.onMayBeBlackScreen(e);
                return;
            }
        }
    }

    /**
     * 按消息里的 Activity token 让系统关掉该 Activity。API 28 起生命周期都走 EXECUTE_TRANSACTION，
     * token 由 ClientTransaction.getActivityToken 给出（可能为 null，此时不处理）。
     */
    private static final class TransactionActivityKiller implements IActivityKiller {

        @Override
        public void finishLaunchActivity(Message msg) {
            finishByToken(tokenOf(msg));
        }

        @Override
        public void finishResumeActivity(Message msg) {
            finishByToken(tokenOf(msg));
        }

        @Override
        public void finishPauseActivity(Message msg) {
            finishByToken(tokenOf(msg));
        }

        @Override
        public void finishStopActivity(Message msg) {
            finishByToken(tokenOf(msg));
        }

        /**
         * msg.obj gives the activity token in one of three ways: a ClientTransaction hands it over
         * directly, other objects on API 28 and up are asked through a reflective
         * getActivityToken, and older objects through their token field. Any failure yields null,
         * and finishByToken then does nothing.
         */
        private Object tokenOf(Message msg) {
            Object obj = msg.obj;
            if (obj == null) {
                return null;
            }
            try {
                if (obj instanceof ClientTransaction) {
                    return ((ClientTransaction) obj).getActivityToken();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Method getToken = obj.getClass().getDeclaredMethod("getActivityToken");
                    getToken.setAccessible(true);
                    return getToken.invoke(obj);
                }
                Field tokenField = obj.getClass().getDeclaredField("token");
                tokenField.setAccessible(true);
                return tokenField.get(obj);
            } catch (Throwable e) {
                return null;
            }
        }

        private void finishByToken(Object token) {
            if (token == null) {
                return;
            }
            try {
                Class<?> activityManagerClass = Class.forName("android.app.ActivityManager");
                Object service = activityManagerClass.getDeclaredMethod("getService").invoke(null);
                Method finish = service.getClass().getDeclaredMethod("finishActivity",
                        android.os.IBinder.class, int.class, android.content.Intent.class, int.class);
                // Reflective call to the activity manager service's finishActivity, with a
                // cancelled result and no data. If any step throws, the activity stays and safe
                // mode carries on.
                finish.invoke(service, token, Activity.RESULT_CANCELED, null, 0);
            } catch (Throwable ignored) {
                // 关不掉时由安全模式继续兜底
            }
        }
    }
}
