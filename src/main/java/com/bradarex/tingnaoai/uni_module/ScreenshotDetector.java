/*
 * Detects screenshots and reports each one to a single listener as a ScreenshotInfo. start picks
 * one of two paths. On API 34+ with an Application, lifecycle callbacks move a
 * ScreenshotDetectorApi34Helper onto whichever Activity is resumed. Otherwise a MediaStore
 * ContentObserver on a private HandlerThread queries the newest image and filters it by age, then
 * by keywords or screen size. When isZhuoYiTong holds, FileObservers on screenshot folders feed
 * the same one-slot dedupe state. start and stop are synchronized and guarded by started, and stop
 * tears down whichever path useApi34 says is running.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 *  class ScreenshotDetector : 截屏检测
 * <p>
 *  1) API 34+：系统原生回调 registerScreenCaptureCallback，跟随前台 Activity 自动绑定；
 * <p>
 *  2) API ≤ 33（或未传入 Application）：兜底通道（需要相册访问权限）：
 *  2.1 ContentObserver（MediaStore）：查询最新图片，按时间、关键词、尺寸判定是否为截屏；
 *  2.2 FileObserver：仅卓易通环境启用，监听常见截屏目录；
 *  2.3 只放行最近 10 秒内加入图库的图片，同一条目 3 秒内去重。
 **/

public class ScreenshotDetector {
    /**
     * Log tag; ScreenshotDetectorApi34Helper logs under the same string.
     */
    private static final String TAG = "ScreenshotDetector";

    // ── 来源标识 ─────────────────────────────────────────────────
    public static final String SOURCE_API34 = "api34";
    /**
     * These values end up in ScreenshotInfo.source so a listener can tell which channel fired;
     * only media_store events carry a uri, and only media_store can carry a real width and height.
     */
    public static final String SOURCE_FILE_OBSERVER = "file_observer";
    public static final String SOURCE_MEDIA_STORE = "media_store";

    // ── 过滤阈值 ─────────────────────────────────────────────────
    /** 只接受最近 N 毫秒内的新图片（默认 10 秒） */
    private static final long MAX_DETECT_INTERVAL_MS = 10_000L;
    /** 同一张图的去重窗口（毫秒） */
    private static final long DEDUPE_WINDOW_MS = 3_000L;

    // ── 关键词防误判 ──────────────────────────────────────────────
    private static final String[] KEYWORDS = {
            "screenshot", "screen_shot", "screen-shot",
            "screencapture", "screen_capture", "screen-capture",
            "截屏", "截图"
    };

    // ── MediaStore 查询投影 ───────────────────────────────────────
    private static final String[] PROJECTION_API_29 = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
    };
    /**
     * Used below API 29, where RELATIVE_PATH is not available, so the absolute DATA path takes its
     * place; queryLatestImage picks the projection by SDK level.
     */
    private static final String[] PROJECTION_LEGACY = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
    };

    // ── 回调接口 ──────────────────────────────────────────────────
    public interface OnScreenshotListener {
        /**
         * 检测到截屏事件时回调。
         *
         * @param info 截屏信息
         */
        void onScreenshot(ScreenshotInfo info);
    }

    /** 截屏信息 */
    public static class ScreenshotInfo {
        /** 来源：api34 / media_store / file_observer */
        public final String source;
        /** MediaStore 条目 Uri（api34 / file_observer 来源为 null） */
        @Nullable public final Uri    uri;
        /** 图片文件名（api34 来源为 null） */
        public final String displayName;
        /** 图片路径（API 29+ 为 RELATIVE_PATH；≤28 为 DATA 绝对路径；file_observer 为文件完整路径；api34 来源为 null） */
        @Nullable public final String path;
        /** 加入图库的时间戳（Unix 秒） */
        public final long   dateAdded;
        /** 图片宽（px），无法获取时为 0 */
        public final int    width;
        /** 图片高（px），无法获取时为 0 */
        public final int    height;

        /**
         * Package-private, so instances are built only by the detector; values are stored as
         * given, with 0 width or height meaning unknown.
         */
        ScreenshotInfo(String source,
                       @Nullable Uri uri,
                       String displayName,
                       @Nullable String path,
                       long dateAdded,
                       int width,
                       int height) {
            this.source      = source;
            this.uri         = uri;
            this.displayName = displayName;
            this.path        = path;
            this.dateAdded   = dateAdded;
            this.width       = width;
            this.height      = height;
        }
    }

    // ── 成员变量 ──────────────────────────────────────────────────
    private final WeakReference<Activity> seedActivityRef;

    /**
     * Null only with the Context constructor, which makes start take the legacy path even on API
     * 34+.
     */
    @Nullable private final Application application;   // API 34 自动跟踪需要
    /**
     * Application context, so the detector keeps no strong reference to an Activity; the seed is
     * held only weakly.
     */
    private final Context appContext;                // 用于 getContentResolver()

    /**
     * Exist only between startLegacy and stopLegacy; the ContentObserver is bound to this handler,
     * so handleChange runs on this thread.
     */
    private HandlerThread workerThread;
    private Handler       workerHandler;
    private ContentObserver externalObserver;
    /**
     * Read at dispatch time; events that arrive while it is still null are dropped without being
     * queued.
     */
    private OnScreenshotListener listener;

    /**
     * One-slot dedupe memory shared by the MediaStore and FileObserver paths: only the last key
     * and its time are kept, so a different key always clears the previous one.
     */
    private long   lastNotifyTimeMs = 0;
    private String lastNotifyKey    = null;
    /**
     * Set by start and cleared by stop so repeated calls to either do nothing.
     */
    private boolean started         = false;

    // Android 14+ 自动跟踪 Activity 的生命周期
    @Nullable private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    // ════════════════════════════════════════════════════════════
    //                           构造
    // ════════════════════════════════════════════════════════════

    /** 构造函数一：传入 Activity
     *
     * override fun onCreate(savedInstanceState: Bundle?) {
     *          super.onCreate(savedInstanceState)
     *          setContentView(R.layout.activity_demo)
     *          detector = ScreenshotDetector(this).apply {
     *               setListener { onScreenshotDetected(it) }
     *               start()
     *          }
     *      }
     */
    public ScreenshotDetector(@NonNull Activity activity) {
        // Weak so the detector does not keep the Activity alive; it is read once in
        // startApi34AutoTrack to bind immediately.
        this.seedActivityRef = new WeakReference<>(activity);
        this.application     = activity.getApplication();
        this.appContext      = activity.getApplicationContext();
    }


    /** 构造函数二：传入 Application
     *  override fun onCreate() {
     *          ScreenshotDetector(this).apply {
     *              setListener {
     *                  Log.d("App", "有人截屏了：${it.displayName}")
     *              }
     *              start()
     *          }
     *      }
     * */
    public ScreenshotDetector(@NonNull Application application) {
        // No seed Activity: on API 34+ binding waits for the next onActivityResumed.
        this.seedActivityRef = new WeakReference<>(null);
        this.application     = application;
        this.appContext      = application.getApplicationContext();
    }

    /** 构造函数三：传入 Context（不跟踪 Activity，始终走兜底方案）
     *  val detector = ScreenshotDetector(this as Context).apply {
     *           setListener(object : ScreenshotDetector.OnScreenshotListener {
     *               override fun onScreenshot(info: ScreenshotInfo) {
     *                   Log.d("Demo", "Screenshot from=${info.source} name=${info.displayName} size=${info.width}x${info.height}")
     *               }
     *           })
     *           start()
     *       }
     * */ 
    public ScreenshotDetector(@NonNull Context context) {
        // With no Application, start cannot register lifecycle callbacks and uses the MediaStore
        // fallback on every SDK level.
        this.seedActivityRef = new WeakReference<>(null);
        this.application     = null;
        this.appContext      = context.getApplicationContext();
    }

    /**
     * 设置截屏回调。
     */
    public void setListener(@NonNull OnScreenshotListener listener) {
        // Can be set before or after start; each event reads the current value.
        this.listener = listener;
    }

    /**
     * 是否需要运行时"存储读取"权限。
     *
     * @return true=需要弹框授权; false=运行时无需权限
     */
    public static boolean requiresRuntimePermission() {
        // Depends only on SDK level, not on which constructor was used.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    /**
     * 判断当前系统是否为卓易通环境（华为 + Android 12 + DISPLAY 含 System）
     * @return 是否为卓易通环境
     */
    public static boolean isZhuoYiTong(){
        // Any Throwable while reading Build fields counts as a non-match.
        try {
            //手机制造商
            String manufacturer = Build.MANUFACTURER==null ? "" : Build.MANUFACTURER;
            //安卓版本
            String osVersion = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
            //系统版本
            String displayVersion = Build.DISPLAY == null ? "" : Build.DISPLAY;
            // All three checks must pass: manufacturer compared case-insensitively, release
            // exactly "12", and DISPLAY containing "System" with that exact case.
            if((!"HUAWEI".equalsIgnoreCase(manufacturer))){
                return false;
            }
            if(!"12".equals(osVersion)){
                return false;
            }
            if(!displayVersion.contains("System")){
                return false;
            }
        } catch (Throwable ignore) {
            return false;
        }
        return true;
    }

    /**
     * 检查当前是否已授予所需权限。
     *
     * @param context  上下文（用于权限检查）
     * @return true=已授权（不需要弹框）
     */
    public static boolean hasRuntimePermission(@NonNull Context context) {
        if (!requiresRuntimePermission()) {
            // API 34 及以上不需要弹框权限
            return true;
        }

        // API 33 uses the media-specific READ_MEDIA_IMAGES; API 32 and below use
        // READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33+：需要 READ_MEDIA_IMAGES
            return ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            // API ≤ 32：需要 READ_EXTERNAL_STORAGE
            return ContextCompat.checkSelfPermission(context,android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * @deprecated 使用 {@link #hasRuntimePermission(Context)} 替代，语义更准确
     */
    @Deprecated
    public static boolean hasPermission(@NonNull Context context) {
        // Plain alias kept for existing callers.
        return hasRuntimePermission(context);
    }

    // ════════════════════════════════════════════════════════════
    //                        启动 / 停止
    // ════════════════════════════════════════════════════════════

    public synchronized void start() {
        // A second start is a no-op until stop runs.
        if (started) return;

        // The Activity constructor also satisfies the Application condition through
        // getApplication, so only the Context constructor is excluded here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && application != null) {
            // Android 14+：自动跟踪模式，需要 Application 注册生命周期回调
            useApi34 = true;
            // On failure this falls back to startLegacy and resets useApi34 to false, so
            // afterwards the flag names the path that actually runs.
            startApi34AutoTrack();
        } else {
            useApi34 = false;
            startLegacy();
        }

        // Set even if startLegacy failed and cleaned up; stop then runs a teardown that
        // null-checks each resource.
        started = true;
    }

    /**
     * Must run on the same instance that was started; nothing else unregisters observers or quits
     * the worker thread.
     */
    public synchronized void stop() {
        if (!started) return;

        if (useApi34) {
            // Repeats the SDK condition from start so the API 34 helper is referenced only under
            // that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                stopApi34AutoTrack();
            }
        } else {
            stopLegacy();
        }

        started = false;
    }

    // ════════════════════════════════════════════════════════════
    //                      API 34+ 自动跟踪
    // ════════════════════════════════════════════════════════════

    private boolean useApi34;
    /**
     * Typed as Object and cast back with instanceof in stopApi34AutoTrack; null whenever
     * auto-tracking is not running.
     */
    private Object api34Helper; // 持有对 ScreenshotDetectorApi34Helper 的引用

    /**
     * The helper holds at most one bound Activity. Lifecycle callbacks rebind it on every resume,
     * and each capture goes through onApi34Captured to the listener.
     */
    private void startApi34AutoTrack() {
        try {
            // 创建辅助类，处理 API 34+ 特有的回调
            ScreenshotDetectorApi34Helper helper = new ScreenshotDetectorApi34Helper();

            // 保存引用，供后续使用
            api34Helper = helper;

            // 注册 Activity 生命周期回调，自动绑定新的 Activity
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

                // bindTo unbinds first, so resuming A and then B leaves the callback registered
                // only on B.
                @Override
                public void onActivityResumed(Activity activity) {
                    // Activity 进入前台时自动绑定
                    helper.bindTo(activity, captured -> onApi34Captured(captured));
                }

                // Unbinds only if the paused Activity is the bound one: if B was already bound
                // when A's pause arrives, isBoundTo(A) is false and B keeps its registration.
                @Override
                public void onActivityPaused(Activity activity) {
                    // Activity 进入后台时自动解绑
                    if (helper.isBoundTo(activity)) {
                        helper.unbind();
                    }
                }

                // Same identity check as pause, so destroying an Activity that is no longer bound
                // leaves the current binding alone.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Activity 销毁时自动解绑
                    if (helper.isBoundTo(activity)) {
                        helper.unbind();
                    }
                }

                // 以下方法不需要处理
                @Override public void onActivityCreated(Activity a, Bundle b) {}
                // Not needed for binding, which follows resume, pause and destroy only.
                @Override public void onActivityStarted(Activity a) {}
                @Override public void onActivityStopped(Activity a) {}
                @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            };

            // 向 Application 注册生命周期回调
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

            // 如果构造时传入了 Activity，立即绑定一次
            Activity seed = seedActivityRef.get();
            // Bound directly because an Activity that was already resumed gets no replayed
            // onActivityResumed after the callbacks are registered.
            if (seed != null) {
                helper.bindTo(seed, captured -> onApi34Captured(captured));
            }

            // Reached only when registration and the optional seed bind did not throw.
            TnLogUtil.debug(TAG, "ScreenshotDetector started (api34, auto-track)");
        } catch (Throwable e) {
            // 启动失败
            TnLogUtil.e(TAG, "start api34 auto-track failed, fallback to legacy: " + e.getMessage());

            // 回退到兜底方案
            useApi34 = false;
            // Any failure above switches to the MediaStore path, so start still leaves a detector
            // running.
            startLegacy();
        }
    }

    /**
     * API 34+ 自动跟踪：停止并清理资源。
     */
    private void stopApi34AutoTrack() {
        // Unbinds the helper first, then removes the lifecycle callbacks; a failure is logged and
        // the rest is skipped.
        try {
            // 解绑当前的 Helper
            if (api34Helper instanceof ScreenshotDetectorApi34Helper) {
                ((ScreenshotDetectorApi34Helper) api34Helper).unbind();
            }
            // Cleared so a later start creates a fresh helper.
            api34Helper = null;

            // 取消注册 Activity 生命周期回调
            if (application != null && lifecycleCallbacks != null) {
                application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                // Cleared so a repeated stop does not unregister again.
                lifecycleCallbacks = null;
            }

            TnLogUtil.debug(TAG, "ScreenshotDetector stopped (api34, auto-track)");
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "stop api34 auto-track failed: " + e.getMessage());
        }
    }

    /**
     * API 34+ 截屏回调处理。
     */
    private void onApi34Captured(Activity detectedActivity) {
        // 构造截屏信息
        ScreenshotInfo info = new ScreenshotInfo(
                SOURCE_API34,
                null,                           // uri
                null,          // displayName
                null,                           // path
                System.currentTimeMillis() / 1000L,
                0,                              // width（未知）
                0                               // height（未知）
        );

        // The platform callback gives no file, so the timestamp is the current clock in Unix
        // seconds and name, path, uri and size stay empty.
        TnLogUtil.debug(TAG, "screenshot detected (api34) on " + detectedActivity.getClass().getSimpleName());

        // 通知回调
        if (listener != null) {
            // The helper registers on the main executor, so on this path the listener runs on the
            // main thread; on the legacy paths it is called from other threads.
            listener.onScreenshot(info);
        }
    }

    // ════════════════════════════════════════════════════════════
    //                   API ≤ 33 兜底实现（ContentObserver）
    // ════════════════════════════════════════════════════════════

    private void startLegacy() {
        // Registers for the whole external images collection with descendants, so inserts and
        // updates of any image trigger handleChange on the worker thread.
        try {
            // 创建工作线程
            workerThread = new HandlerThread("ScreenshotDetector");
            // The thread must be started before getLooper returns its looper for the handler.
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());

            // 创建 ContentObserver，监听 MediaStore 变化
            externalObserver = new ContentObserver(workerHandler) {
                // Both onChange overloads forward to handleChange; the Uri is ignored because
                // handleChange always queries for the newest image.
                @Override
                public void onChange(boolean selfChange, @Nullable Uri uri) {
                    handleChange();
                }

                @Override
                public void onChange(boolean selfChange) {
                    handleChange();
                }
            };

            // 注册观察者，监听外部存储中图片的变化
            appContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    externalObserver
            );

            // FileObservers are added on top of the ContentObserver, not instead of it.
            if (isZhuoYiTong()){
                TnLogUtil.debug(TAG, "ScreenshotDetector detected zhuyitong env, enable FileObserver fallback");
                startFileObservers();
            }

            // isZhuoYiTong is evaluated again just for this log line.
            TnLogUtil.debug(TAG, "ScreenshotDetector started (legacy), zhuyitong=" + isZhuoYiTong());
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "start legacy failed: " + e.getMessage());
            // Rolls back whatever was created before the failure; start still marks the detector
            // as started.
            stopLegacy();
        }
    }

    /**
     * 兜底方案（API ≤ 33）：停止并清理资源。
     */
    private void stopLegacy() {
        // Every step null-checks and then clears its field, so this can run after a partial start
        // or a previous stop.
        try {
            // 取消注册内容观察者
            if (externalObserver != null) {
                appContext.getContentResolver().unregisterContentObserver(externalObserver);
                externalObserver = null;
            }

            // Runs before the thread quits; stopFileObservers returns at once when no observers
            // were created.
            stopFileObservers();
            
            // 停止工作线程
            if (workerThread != null) {
                // quitSafely lets messages already due on the looper finish before it exits, then
                // both fields are dropped.
                workerThread.quitSafely();
                workerThread = null;
                workerHandler = null;
            }

            TnLogUtil.debug(TAG, "ScreenshotDetector stopped (legacy)");
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "stop legacy failed: " + e.getMessage());
        }
    }

    /**
     * 处理 MediaStore 变化事件。
     */
    private void handleChange() {
        // Query the newest image, filter it, dedupe, record it, then notify; any failure is logged
        // and the event dropped.
        try {
            // 查询最新的图片
            ScreenshotInfo info = queryLatestImage();
            // Null when the collection is empty or the query failed.
            if (info == null) return;

            // 判断是否像截屏
            if (!isLikelyScreenshot(info)) return;

            // 去重
            String key = info.uri != null ? info.uri.toString() : null;
            // MediaStore items dedupe by content Uri, so several change notifications for one new
            // image within 3 seconds report it once.
            if (isDuplicateKey(key)) return;

            // 标记通知
            markNotified(key);

            TnLogUtil.debug(TAG, "screenshot detected (legacy): name=" + info.displayName
                    + ", path=" + info.path + ", " + info.width + "x" + info.height);

            // 通知回调
            if (listener != null) {
                listener.onScreenshot(info);
            }
        } catch (Throwable e) {
            // Errors are swallowed so one bad query does not stop later notifications on the
            // worker thread.
            TnLogUtil.e(TAG, "handleChange failed: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //                  FileObserver（卓易通环境）
    // ════════════════════════════════════════════════════════════

    // 文件监听兜底：常见截屏目录
    private static final String[] WATCH_DIR_CANDIDATES = {
            "/storage/emulated/0/Pictures/Screenshots",
            "/storage/emulated/0/DCIM/Screenshots",
            "/storage/emulated/0/Pictures/截屏",
            "/storage/emulated/0/Pictures/Screenshot",
    };

    /**
     * Matched against the lower-cased name's suffix, so "IMG.PNG" counts as an image.
     */
    private static final String[] IMAGE_EXTS = new String[]{
            ".png", ".jpg", ".jpeg", ".webp"
    };

    /**
     * Null while not watching; set in startFileObservers and cleared in stopFileObservers.
     */
    private List<FileObserver> fileObservers;

    private void startFileObservers() {
        try {
            // list collects started observers, dedupe removes repeated paths, dirs gathers the
            // candidates in order.
            List<FileObserver> list = new ArrayList<>();
            Set<String> dedupe = new HashSet<>();
            List<String> dirs = new ArrayList<>();

            // 添加候选目录
            for (String d : WATCH_DIR_CANDIDATES) dirs.add(d);

            // 补充标准相册目录
            try {
                // Adds the platform's standard Pictures and DCIM paths, which can repeat a
                // hard-coded candidate; failures here are ignored and the fixed candidates still
                // apply.
                File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (pictures != null) {
                    dirs.add(new File(pictures, "Screenshots").getAbsolutePath());
                    dirs.add(new File(pictures, "Screenshot").getAbsolutePath());
                }

                File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (dcim != null) {
                    dirs.add(new File(dcim, "Screenshots").getAbsolutePath());
                }
            } catch (Throwable ignore) {}

            // 为每个存在的目录创建 FileObserver
            for (String dir : dirs) {
                if (dir == null) continue;
                // Set.add returns false on a repeat, so a path such as Pictures/Screenshots,
                // produced both as a candidate and from Environment, gets one observer.
                if (!dedupe.add(dir)) continue;

                File f = new File(dir);
                // Only directories that exist at start are watched; a folder created later is not
                // picked up until the next start.
                if (!f.exists() || !f.isDirectory()) {
                    TnLogUtil.debug(TAG, "FileObserver skip (not exist): " + dir);
                    continue;
                }

                try {
                    // One saved file can raise both CREATE and CLOSE_WRITE; handleFileEvent
                    // collapses them through the path-based dedupe.
                    FileObserver obs = new FileObserver(dir,
                            FileObserver.CREATE | FileObserver.MOVED_TO | FileObserver.CLOSE_WRITE) {
                        @Override
                        public void onEvent(int event, @Nullable String path) {
                            // The event path is relative to the watched folder, so the directory
                            // is captured per observer to build the full path.
                            handleFileEvent(dir, event, path);
                        }
                    };
                    obs.startWatching();
                    list.add(obs);
                    TnLogUtil.debug(TAG, "FileObserver watching: " + dir);
                } catch (Throwable e) {
                    // A failure for one directory is logged and the loop moves on to the rest.
                    TnLogUtil.e(TAG, "FileObserver create failed for " + dir + ": " + e.getMessage());
                }
            }

            // Can be empty if no candidate directory exists; stopFileObservers handles that.
            fileObservers = list;
            TnLogUtil.debug(TAG, "FileObserver total watching=" + list.size());
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "startFileObservers failed: " + e.getMessage());
        }
    }

    /*
     * 停止文件观察者
     */
    private void stopFileObservers() {
        // Nothing to do if observers were never started or were already stopped.
        if (fileObservers == null) return;
        for (FileObserver o : fileObservers) {
            try { o.stopWatching(); } catch (Throwable ignore) {}
        }
        fileObservers.clear();
        fileObservers = null;
    }

    /**
     * 处理文件系统事件。
     */
    private void handleFileEvent(String dir, int event, @Nullable String name) {
        try {
            // Some events arrive with a null path; those are skipped.
            if (name == null || name.isEmpty()) return;
            // 只处理图片文件
            String lower = name.toLowerCase(Locale.ROOT);
            boolean isImage = false;
            for (String ext : IMAGE_EXTS) {
                if (lower.endsWith(ext)) { isImage = true; break; }
            }
            if (!isImage) return;

            // 构造文件完整路径
            String fullPath = dir + "/" + name;

            // 去重
            if (isDuplicateKey(fullPath)) return;

            // Example: CREATE for a.png at t=0 notifies and marks ".../Screenshots/a.png";
            // CLOSE_WRITE for it at t=0.4s matches that key within 3000 ms and is dropped.
            File file = new File(fullPath);
            // No age, keyword or size check is applied here: any image written into a watched
            // folder is reported, stamped with the current time.
            long dateAdded = (System.currentTimeMillis() / 1000L);

            // 构造截屏信息
            ScreenshotInfo info = new ScreenshotInfo(
                    SOURCE_FILE_OBSERVER,
                    null,
                    name,
                    fullPath,
                    dateAdded,
                    0,
                    0
            );

            // 标记通知
            markNotified(fullPath);

            // exists and length are logged for diagnosis only; they do not affect whether the
            // listener is called.
            TnLogUtil.debug(TAG, "screenshot detected (file_observer): " + fullPath
                    + ", event=" + event + ", exists=" + file.exists()
                    + ", size=" + file.length());

            // 通知回调
            if (listener != null) {
                // Called on the FileObserver's event thread, not the worker handler.
                listener.onScreenshot(info);
            }
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "handleFileEvent failed: " + e.getMessage());
        }
    }

    // ════════════════════════════════════════════════════════════
    //                       核心查询逻辑
    // ════════════════════════════════════════════════════════════

    /**
     * 查询 MediaStore 中最新的图片。
     * 在 worker 线程调用。
     */
    @Nullable
    private ScreenshotInfo queryLatestImage() {
        // Reads only the first row of a DATE_ADDED-descending query, i.e. the most recently added
        // image in the external collection.
        ContentResolver resolver = appContext.getContentResolver();
        // RELATIVE_PATH exists from API 29, which decides both the projection and the path column
        // read below.
        boolean api29Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        String[] projection = api29Plus ? PROJECTION_API_29 : PROJECTION_LEGACY;

        Cursor cursor;
        // From API 30 the row limit can go through query arguments, so the provider returns at
        // most one row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ 用 query(Uri, projection, Bundle, CancellationSignal)
            android.os.Bundle queryArgs = new android.os.Bundle();

            // sort
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MediaStore.Images.Media.DATE_ADDED + " DESC");
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

            cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    queryArgs,
                    null
            );
        } else {
            // API 29 及以下老接口
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";
            // Below API 30 no limit is passed; the whole set is sorted and only the first row is
            // read.
            cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    null,
                    null,
                    sortOrder
            );
        }

        try {
            // An empty collection or a null cursor yields null, and the finally block still closes
            // a non-null cursor.
            if (cursor == null || !cursor.moveToFirst()) return null;

            // _ID is required: a missing column throws, which the catch turns into null.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            String displayName = safeStr(cursor, MediaStore.Images.Media.DISPLAY_NAME);
            String path;
            if (api29Plus) {
                path = safeStr(cursor, MediaStore.Images.Media.RELATIVE_PATH);
            } else {
                @SuppressWarnings("deprecation")
                String dataCol = safeStr(cursor, MediaStore.Images.Media.DATA);
                path = dataCol;
            }
            long dateAdded = safeLong(cursor, MediaStore.Images.Media.DATE_ADDED);
            int width  = safeInt(cursor, MediaStore.Images.Media.WIDTH);
            int height = safeInt(cursor, MediaStore.Images.Media.HEIGHT);
            // Per-item content Uri built from the id; handleChange uses it as the dedupe key.
            Uri itemUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            return new ScreenshotInfo(SOURCE_MEDIA_STORE, itemUri, displayName, path, dateAdded, width, height);
        } catch (Throwable e) {
            TnLogUtil.e(TAG, "query failed: " + e.getMessage());
            return null;
        } finally {
            if (cursor != null) try { cursor.close(); } catch (Throwable ignore) {}
        }
    }

    // ════════════════════════════════════════════════════════════
    //                        判定逻辑
    // ════════════════════════════════════════════════════════════

    /**
     * 判断图片是否像截屏。
     * 逻辑：
     * 1. 图片加入图库的时间在 MAX_DETECT_INTERVAL_MS 内
     * 2. DISPLAY_NAME/RELATIVE_PATH 包含关键词（screenshot/截屏/截图 等）
     * 3. 或 WIDTH/HEIGHT 与屏幕尺寸匹配
     *
     * @param info 截屏信息
     * @return true=像截屏
     */
    private boolean isLikelyScreenshot(@NonNull ScreenshotInfo info) {
        // Applies the age window first, then accepts on a keyword match, and only falls back to
        // size matching when no keyword is found.
        long nowSec = System.currentTimeMillis() / 1000L;

        // 判定1：检查时间
        if (info.dateAdded <= 0) return false;
        // DATE_ADDED is in seconds, so it is scaled to ms: with now 1000 s and dateAdded 992 s the
        // age is 8000 ms and passes; at 989 s it is 11000 ms and is rejected.
        long ageMs = (nowSec - info.dateAdded) * 1000L;
        if (ageMs > MAX_DETECT_INTERVAL_MS) return false;

        // 判定2：检查文件名和路径关键词
        String dn   = (info.displayName != null) ? info.displayName : "";
        String path = (info.path        != null) ? info.path        : "";
        // Name and path are joined with a space and lower-cased, so "Screenshot_01.png" matches
        // "screenshot"; the Chinese keywords have no case to fold.
        String haystack = (dn + " " + path).toLowerCase();
        for (String kw : KEYWORDS) {
            if (haystack.contains(kw)) return true;
        }

        // 判定3：检查尺寸匹配屏幕（容错 5%）
        return matchesScreenSize(info.width, info.height);
    }

    /**
     * 判断图片尺寸是否与屏幕尺寸匹配（容错 5%）。
     *
     * @param w 图片宽度
     * @param h 图片高度
     * @return true=匹配
     */
    private boolean matchesScreenSize(int w, int h) {
        // Unknown sizes (0 from safeInt) never match.
        if (w <= 0 || h <= 0) return false;
        try {
            android.view.WindowManager wm = (android.view.WindowManager)
                    appContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) return false;

            android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
            // Real metrics include the system bars, matching the full-screen size of a screenshot.
            wm.getDefaultDisplay().getRealMetrics(dm);

            // Short and long sides are compared, so orientation does not matter: screen 1080x2400
            // and image 2400x1080 give 1080 vs 1080 and 2400 vs 2400, within tolerances of 54 and
            // 120 px.
            int sW = Math.min(dm.widthPixels, dm.heightPixels);
            int sH = Math.max(dm.widthPixels, dm.heightPixels);
            int iW = Math.min(w, h);
            int iH = Math.max(w, h);

            double tolerance = 0.05;
            return Math.abs(iW - sW) <= sW * tolerance
                    && Math.abs(iH - sH) <= sH * tolerance;
        } catch (Throwable e) {
            // Any failure reading the display counts as no match.
            return false;
        }
    }

    // ════════════════════════════════════════════════════════════
    //                        去重逻辑
    // ════════════════════════════════════════════════════════════

    /**
     * 判断是否为重复事件。
     * 在 DEDUPE_WINDOW_MS 内的同一个文件名/路径不重复回调。
     *
     * @param key 文件标识符（URI 或路径）
     * @return true=重复
     */
    private boolean isDuplicateKey(@Nullable String key) {
        // A null key is never a duplicate, so such events always pass.
        if (key == null) return false;
        long now = System.currentTimeMillis();
        // Duplicate only if it equals the last key and under 3000 ms have passed: same Uri at
        // +2500 ms is dropped, at +3000 ms it is reported again.
        return key.equals(lastNotifyKey)
                && (now - lastNotifyTimeMs) < DEDUPE_WINDOW_MS;
    }

    /**
     * 标记文件已通知。
     *
     * @param key 文件标识符（URI 或路径）
     */
    private void markNotified(@Nullable String key) {
        // Overwrites the single slot, so the window restarts from the latest notification.
        lastNotifyTimeMs = System.currentTimeMillis();
        lastNotifyKey    = key;
    }

    // ════════════════════════════════════════════════════════════
    //                        工具方法
    // ════════════════════════════════════════════════════════════

    /**
     * 安全获取 String 列值。
     */
    private static String safeStr(@NonNull Cursor c, @NonNull String col) {
        // A missing column or SQL NULL yields "" rather than null, so callers can concatenate
        // without checks.
        int idx = c.getColumnIndex(col);
        return (idx >= 0 && !c.isNull(idx)) ? c.getString(idx) : "";
    }

    /**
     * 安全获取 long 列值。
     */
    private static long safeLong(@NonNull Cursor c, @NonNull String col) {
        // A missing or NULL value yields 0, which isLikelyScreenshot treats as no usable date.
        int idx = c.getColumnIndex(col);
        return (idx >= 0 && !c.isNull(idx)) ? c.getLong(idx) : 0L;
    }

    /**
     * 安全获取 int 列值。
     */
    private static int safeInt(@NonNull Cursor c, @NonNull String col) {
        int idx = c.getColumnIndex(col);
        // A missing or NULL value yields 0, which matchesScreenSize treats as unknown size.
        return (idx >= 0 && !c.isNull(idx)) ? c.getInt(idx) : 0;
    }
}
