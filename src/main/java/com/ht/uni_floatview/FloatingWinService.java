/*
 * Runs as a foreground service that keeps overlay windows above other apps: a wide window showing
 * text from contentData and transAfterContentData in a single pane or two stacked panes, a compact
 * window with a running chronometer and a pause/resume button, and a short-lived warning banner
 * shown after a playback broadcast. Start intents carry the time offset, display mode and text,
 * and in-package broadcasts update text and mode afterwards. Taps and drags are reported back as
 * package-scoped broadcasts. The chronometer base is elapsedRealtime minus the offset, and a
 * one-second handler loop turns it red near a fixed limit. onDestroy removes the windows,
 * unregisters the receivers and clears the static text state that appendContent shares.
 */
package com.ht.uni_floatview;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * Both main windows stay attached for the whole life of the service, and switching between them
 * only changes visibility, while the banner is added and removed on demand. Touch state, counters
 * and timer fields are plain instance fields used by click and touch listeners, receivers and
 * timeCheckHandler posts, which Android delivers on the main thread. The text and scroll views are
 * static so that the static appendContent and autoScrollToBottom can reach them.
 */
@NBSInstrumented
public class FloatingWinService extends Service {

    // 广播动作常量
    public static final String ACTION_FLOAT_CLICK = "com.ht.ACTION_FLOAT_CLICK";
    /**
     * Sent once per move event while the large window is being dragged vertically past the touch
     * slop.
     */
    public static final String ACTION_FLOAT_DRAG = "com.ht.ACTION_FLOAT_DRAG";
    /**
     * Values of the clickType extra on ACTION_FLOAT_CLICK, one for each tappable area of the large
     * window; the small window's button sends the plain strings pause and resume in the same
     * extra.
     */
    public static final String CLICK_TYPE_ICON_APP = "iconApp";
    public static final String CLICK_TYPE_EXIT = "exit";
    public static final String CLICK_TYPE_BIGGER = "bigger";
    public static final String CLICK_TYPE_CHANGE_MODE = "changeMode";
    public static final String CLICK_TYPE_FLOATING_VIEW = "floatingView";
    public static final String DRAG_TYPE_START = "dragStart";
    public static final String DRAG_TYPE_MOVE = "dragMove";
    public static final String DRAG_TYPE_END = "dragEnd";

    private static final String TAG = "FloatingWinService ";

    /**
     * Lives in the small window; its base is set to elapsedRealtime minus initialTimeMillis, so it
     * shows time already recorded before this service started.
     */
    private Chronometer chronometer;
    private RelativeLayout llFloatingTop;
    private View ivIconApp;
    /**
     * Root of the large window; its touch listener handles dragging and toolbar toggling, and it
     * is hidden, not removed, when the small window takes over.
     */
    private View floatingView;
    private View rlBigger;
    private View rlExit;
    private View rlChangeMode;
    private View rlContentView;
    private View imgChangeMode;
    private WindowManager windowManager;
    /**
     * Layout of the large window, edited in place on each drag move and handed back to
     * updateViewLayout; x is restored to the value captured on touch down.
     */
    private WindowManager.LayoutParams params;

    // 小悬浮窗相关变量
    private View smallFloatingView;
    private View setButton;
    /**
     * Layout of the small window, handled the same way as params but anchored to the right edge.
     */
    private WindowManager.LayoutParams smallParams;
    /**
     * A single lastClickTime is shared by the large window's exit, size and mode buttons and the
     * small window's pause button, so a tap on any of them within 500 ms of an accepted tap on
     * another is ignored as well.
     */
    private static final long CLICK_INTERVAL = 500;// 设置点击间隔为500毫秒
    private static final long LONG_PRESS_TIMEOUT = 500;// 设置长按超时为500毫秒

    /**
     * Compared against vertical travel only: a touch that ends 10 px above or below its start is
     * still a tap, while 11 px or more of vertical movement starts a drag.
     */
    private static final float TOUCH_SLOP = 10; // 触摸滑动阈值（像素）

    /**
     * Window position and raw touch point captured on ACTION_DOWN; each move computes the new
     * position from these rather than from the previous move, so small rounding errors do not add
     * up during a drag.
     */
    private float initialX, initialY, initialTouchX, initialTouchY;
    private float smallInitialX, smallInitialY, smallInitialTouchX, smallInitialTouchY;
    private long touchDownTime = 0;
    private long smallTouchDownTime = 0;
    /**
     * Milliseconds already recorded when the timer starts; for example 65,000 makes the
     * chronometer begin at 01:05. It is changed by the start intent and by resetTimer.
     */
    private long initialTimeMillis = 0;
    /**
     * Chronometer base: elapsedRealtime at the moment of computing minus initialTimeMillis;
     * getCurrentRecordingTime subtracts it from the current elapsedRealtime.
     */
    private long baseTime = 0;
    private boolean isTimerRunning = false;
    /**
     * When 1, tapping the app icon and tapping the small window swap between the two windows; any
     * other value makes the icon broadcast a click and close the service, and makes both switch
     * methods do nothing.
     */
    private int needTransView = 0;
    private long lastClickTime = 0;
    private boolean isLongPressing = false;
    private boolean isDragging = false;
    /**
     * Text size step 0, 1 or 2, advanced by the size button and wrapped back to 0 after 2;
     * pullScrollViewHeight maps it to 17, 24 or 32 sp.
     */
    private int biggerClickNum = 0;
    /**
     * Display mode 0, 1 or 2. For recordType other than 0, mode 0 shows two panes with contentData
     * above and transAfterContentData below, 1 shows contentData in the single pane, 2 shows
     * transAfterContentData there. Set by the mode button, the contentType extra and
     * contentTypeReceiver.
     */
    private int changeModeClickNum = 0;
    /**
     * Taken from the last start intent or content broadcast; 0 hides the mode button and puts only
     * contentData in the single pane.
     */
    private int recordType = 0;
    /**
     * True while the toolbar row is shown; flipped by every toggleTopViewWithoutShake call and
     * read by countDownTimer before hiding.
     */
    private boolean showTopView = true;
    private boolean isSmallFloatingViewVisible = false;
    private boolean isFloatingViewVisible = true;
    /**
     * Local pause flag of the small window's button; it flips on every accepted tap and no
     * incoming broadcast sets it.
     */
    private boolean isRecordingPaused = false;
    private boolean isSmallFloatingViewDragging = false;
    private boolean isSmallFloatingViewLongPressing = false;

    /**
     * Auto-hide for the toolbar: three seconds after start it hides the toolbar if it is still
     * shown. The one-second ticks do nothing. It is started when the windows are built and each
     * time the toolbar is shown again, and cancelled when the toolbar is hidden.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            if (showTopView)
                toggleTopViewWithoutShake();
        }
    };

    /**
     * Promotes the service to the foreground first, then registers the recording-state receiver
     * and builds the windows. Any exception is printed and swallowed, so a failed setup leaves the
     * service running with whatever part of the setup had finished.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            TnLogUtil.debug(TAG, "悬浮窗服务创建 - onCreate");
            // Created without a Looper argument, so it posts to the thread running onCreate, the
            // main thread, and the limit check therefore runs there.
            timeCheckHandler = new Handler();
            createNotificationChannel();
            Notification notification = createNotification();
            // startForeground has to follow a startForegroundService call promptly, and on newer
            // Android versions the channel created just above must already exist.
            startForeground(NOTIFICATION_ID, notification);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.ht.ACTION_RECORDING_STATE_CHANGED");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, matching
            // requestRecordingState, which addresses its own package.
            ContextCompat.registerReceiver(this, recordingStateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            TnLogUtil.debug(TAG, "已注册广播接收器");

            // Guarded so a second initialization cannot add another pair of windows;
            // onStartCommand runs the same check and builds the windows there only if both fields
            // are still null.
            if (floatingView == null && windowManager == null) {
                initializeFloatingWindows();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles each start request. A close action shuts down and returns START_NOT_STICKY, so the
     * system does not recreate the service for it. Any other start registers the content
     * receivers, applies the extras, starts the timer, asks for the recording state and returns
     * START_STICKY, even after an exception.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // 处理关闭悬浮窗的意图
            if (intent != null && ACTION_CLOSE_FLOATING.equals(intent.getAction())) {
                // With no large window there is nothing to close, and the service is left running.
                if (floatingView != null) {
                    closeFloatingWindow();
                }
                return START_NOT_STICKY;
            }

            // Registers the content, content-type and playback receivers; onDestroy undoes this
            // through unregisterReceivers.
            initBroadcastReceiver();
            TnLogUtil.debug(TAG, "悬浮窗服务 onStartCommand 被调用");

            if (floatingView == null && windowManager == null) {
                initializeFloatingWindows();
            }

            // 解析传递过来的时间参数
            if (intent != null) {
                // If neither time extra is present, the current start offset is kept, so a running
                // timer's base is left alone.
                long newInitialTime = initialTimeMillis;
                // Both time extras are optional. When both are present, the seconds extra is read
                // second and wins: initialTimeMillis 1,500 together with initialTime 3 gives 3,000
                // ms.
                if (intent.hasExtra("initialTimeMillis")) {
                    newInitialTime = intent.getLongExtra("initialTimeMillis", 0);
                    TnLogUtil.debug(TAG, "接收到初始时间参数(毫秒): " + newInitialTime + "ms");
                }
                if (intent.hasExtra("initialTime")) {
                    // 传入的是秒
                    int initialTimeSeconds = intent.getIntExtra("initialTime", 0);
                    // The multiplication is done in long, so a large count of seconds cannot
                    // overflow int.
                    newInitialTime = initialTimeSeconds * 1000L; // 转换为毫秒
                    TnLogUtil.debug(TAG, "接收到初始时间参数(秒): " + initialTimeSeconds + "s，转换为毫秒: " + newInitialTime + "ms");
                }

                if (intent.hasExtra("needTransView")) {
                    needTransView = intent.getIntExtra("needTransView", 0);
                }
                
                // Same mapping as contentTypeReceiver: 0 picks the two-pane layout and the double
                // icon, 1 and 2 the single pane with their own icons. Any other value keeps the
                // current icon but still selects the single pane, and the pane heights are not
                // recomputed here.
                if (intent.hasExtra("contentType")) {
                    int contentType = intent.getIntExtra("contentType", 1);
                    changeModeClickNum = contentType;
                    if (contentType == 0)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_double);
                    else if (1 == contentType)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_normal);
                    else if (2 == contentType)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_after);
                    if (changeModeClickNum == 0) {
                        svContent.setVisibility(View.GONE);
                        TnLogUtil.debug(TAG, "切换到双行模式");
                        svDoubleTopContent.setVisibility(View.VISIBLE);
                        lineV.setVisibility(View.GONE);
                        svDoubleBottomContent.setVisibility(View.VISIBLE);
                    } else {
                        TnLogUtil.debug(TAG, "切换到单行模式");
                        svContent.setVisibility(View.VISIBLE);
                        svDoubleTopContent.setVisibility(View.GONE);
                        lineV.setVisibility(View.GONE);
                        svDoubleBottomContent.setVisibility(View.GONE);
                    }
                }
                // These strings are only stored here; the text views are filled when
                // contentDataReceiver gets its next broadcast.
                if(intent.hasExtra("contentData")){
                    contentData = intent.getStringExtra("contentData");
                }
                if(intent.hasExtra("transAfterContentData")){
                    transAfterContentData = intent.getStringExtra("transAfterContentData");
                }
                if(intent.hasExtra("recordType")){
                    recordType = intent.getIntExtra("recordType", 0);
                }
                
                // The base moves only when the offset actually changed, so a repeated start with
                // the same extras leaves a running chronometer alone. Example: offset 65,000 at
                // elapsedRealtime 1,000,000 gives base 935,000, and the chronometer shows 01:05.
                if (newInitialTime != initialTimeMillis) {
                    initialTimeMillis = newInitialTime;
                    // 使用相对时间
                    baseTime = SystemClock.elapsedRealtime() - initialTimeMillis;
                    TnLogUtil.debug(TAG, "更新计时器状态 - 初始时间: " + initialTimeMillis + "ms，基准时间: " + baseTime);

                    if (chronometer != null) {
                        chronometer.setBase(baseTime);
                        TnLogUtil.debug(TAG, "已设置Chronometer基准时间: " + baseTime);
                    }
                }
            }

            // startTimer returns at once if the chronometer is already running, so repeated starts
            // do not reset the count; a new base set above still takes effect because setBase
            // works on a running chronometer.
            if (chronometer != null) {
                startTimer();
            }
            
            // 请求当前录音状态
            requestRecordingState();

            return START_STICKY;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception; the service still asks to be restarted.
        return START_STICKY;
    }
    
    /**
     * Sends a request broadcast limited to this package by setPackage. recordingStateReceiver,
     * registered for the state-changed action, only logs whatever it receives.
     */
    private void requestRecordingState() {
        try {
            // 发送广播请求当前录音状态
            Intent requestState = new Intent("com.ht.ACTION_REQUEST_RECORDING_STATE");
            requestState.setPackage(getPackageName());
            sendBroadcast(requestState);
            TnLogUtil.debug(TAG, "已请求当前录音状态");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by createNotificationChannel, createNotification and the startForeground call in
     * onCreate.
     */
    private static final String CHANNEL_ID = "float_window_channel";
    private static final int NOTIFICATION_ID = 2;

    /**
     * Creates the low-importance channel that the foreground notification posts to. Creating a
     * channel whose id already exists does not change its importance, so a recreated service
     * leaves the user's settings for it in place.
     */
    private void createNotificationChannel() {
        try {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "悬浮窗控制",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("用于保持悬浮窗控制服务运行");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the ongoing notification used by startForeground; the PendingIntent is marked
     * immutable, a mutability flag that newer Android versions require.
     */
    private Notification createNotification() {
        NotificationCompat.Builder builder = null;
        try {
            Intent notificationIntent = new Intent(this, FloatingWinService.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("录音控制")
                    .setContentText("悬浮窗录音控制正在运行")
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationCompat.PRIORITY_LOW);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.build();
    }

    /**
     * Binding is not supported: returning null gives bindService callers no interface, so the
     * service is driven only by start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        TnLogUtil.debug(TAG, "悬浮窗服务 onBind 被调用");
        return null;
    }
    /**
     * Static text state shared with appendContent; the builder collects appended pieces and is
     * reset in onDestroy.
     */
    private static StringBuilder stringBuilder = new StringBuilder();
    /**
     * Assigned when the large window is inflated and null until then, which autoScrollToBottom
     * checks before touching them.
     */
    private static TextView tvContent, tvDoubleTopContent, tvDoubleBottomContent;
    private static ScrollView svContent,  svDoubleTopContent, svDoubleBottomContent;
    private static View lineV;
    /**
     * Runs the delayed scroll-to-bottom posts from appendContent, adjustScrollViewHeight and
     * contentDataReceiver; it is created when the class loads.
     */
    private static Handler scrollHandler = new Handler();
    /**
     * The piece added by the previous appendContent call, already stripped of the marker, so a
     * following replace: call knows how many trailing characters to overwrite.
     */
    private static String lastContent = "";
    /**
     * Appends a text piece, or replaces the previous piece when the text contains the marker.
     * Example: the builder holds Hello wor and lastContent is wor; appendContent with
     * replace:world strips the marker, replaces the last 3 characters to give Hello world, and
     * world becomes lastContent.
     */
    public static void appendContent(String content) {
        try {
            if(!TextUtils.isEmpty(content) && content.contains("replace:")){
                content = content.replace("replace:", "");
                // 使用 replace 方法，将末尾上一段字符串替换为新的字符串
                stringBuilder = stringBuilder.replace(stringBuilder.length() - lastContent.length(), stringBuilder.length(),  content);
            }else{
                stringBuilder.append(content);
            }
            stringBuilder.toString();
            lastContent = content;

            // 延迟滚动到底部，确保内容已更新
            scrollHandler.postDelayed(new Runnable() {
                // Runs 100 ms later on scrollHandler and scrolls whatever the views hold by then,
                // since this method does not set any view text itself.
                @Override
                public void run() {
                    autoScrollToBottom();
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls all three panes, shown or hidden, to their end. For each pair it measures the
     * TextView at its current width with unbounded height to get the full text height, then
     * scrolls by that height minus the ScrollView's height. Example: 300 px of text in a 120 px
     * view gives offset 180; the target 230 is clamped by ScrollView to its 180 px range. When the
     * text fits, it scrolls back to the top.
     */
    private static void autoScrollToBottom() {
        try {
            // 滚动到底部
            if (svContent != null && tvContent != null) {
                // 测量 TextView 的内容高度
                tvContent.measure(
                        View.MeasureSpec.makeMeasureSpec(tvContent.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int totalHeight = tvContent.getMeasuredHeight();
                int scrollViewHeight = svContent.getHeight();
                int offset = totalHeight - scrollViewHeight;

                if (offset > 0) {
                    // 如果内容高度大于 ScrollView 的高度，则滚动到底部
                    svContent.smoothScrollTo(0, offset+50); // 多加 50 像素以确保完全滚动到底部
                } else {
                    // 如果内容高度小于或等于 ScrollView 的高度，则滚动到顶部
                    svContent.smoothScrollTo(0, 0);
                }
            }

            // 滚动双行顶部内容到底部
            if (svDoubleTopContent != null && tvDoubleTopContent != null) {
                // Same measure-and-scroll steps for the upper pane of the two-pane layout, which
                // contentDataReceiver fills with contentData.
                tvDoubleTopContent.measure(
                        View.MeasureSpec.makeMeasureSpec(tvDoubleTopContent.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int totalHeight = tvDoubleTopContent.getMeasuredHeight();
                int scrollViewHeight = svDoubleTopContent.getHeight();
                int offset = totalHeight - scrollViewHeight;

                if (offset > 0) {
                    svDoubleTopContent.smoothScrollTo(0, offset+50);
                } else {
                    svDoubleTopContent.smoothScrollTo(0, 0);
                }
            }

            // 滚动双行底部内容到底部
            if (svDoubleBottomContent != null && tvDoubleBottomContent != null) {
                // Same steps for the lower pane, which contentDataReceiver fills with
                // transAfterContentData.
                tvDoubleBottomContent.measure(
                        View.MeasureSpec.makeMeasureSpec(tvDoubleBottomContent.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                );
                int totalHeight = tvDoubleBottomContent.getMeasuredHeight();
                int scrollViewHeight = svDoubleBottomContent.getHeight();
                int offset = totalHeight - scrollViewHeight;

                if (offset > 0) {
                    svDoubleBottomContent.smoothScrollTo(0, offset + 50);
                } else {
                    svDoubleBottomContent.smoothScrollTo(0, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds both overlay windows once: the large window sized to the screen width minus side
     * margins, and the small window, which is added right away but set GONE so later switches only
     * change visibility. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; if
     * anything throws, the empty catch keeps whatever fields were set before the failure.
     */
    private void initializeFloatingWindows() {
        try {
            TnLogUtil.debug(TAG, "初始化悬浮窗 - initializeFloatingWindows");
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            // 获取屏幕尺寸
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            int screenPadding = 12;  // 左右边距
            // Width is the screen width minus twice what FloatModule.dp2px returns for 12; if that
            // is 36 on a 1,080 px wide screen, the window is 1,008 px wide.
            int windowWidth = screenWidth - FloatModule.dp2px(getApplicationContext(), screenPadding) * 2;

            // 设置大悬浮窗参数 - 使用不可获取焦点标志，确保不影响其他应用的键盘输入
            params = new WindowManager.LayoutParams(
                    windowWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With CENTER_VERTICAL, y is an offset from the screen's vertical centre, which is why
            // both drag handlers clamp y to half the screen height in either direction.
            params.gravity = Gravity.CENTER_VERTICAL;
            params.x = 0;
            // Adds the dp2px result for 22 to a fixed 52 px; positive y places the window below
            // the centre line.
            params.y = FloatModule.dp2px(getApplicationContext(), 22) + 52;

            // 初始化大悬浮窗视图
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent drops the root's XML layout size, so the window size
            // comes from params instead.
            floatingView = inflater.inflate(R.layout.layout_float, null);
            llFloatingTop = floatingView.findViewById(R.id.llFloatingTop);
            rlContentView = floatingView.findViewById(R.id.rlContentView);

            ivIconApp = floatingView.findViewById(R.id.ivIconApp);
            imgChangeMode = floatingView.findViewById(R.id.imgChangeMode);
            rlBigger = floatingView.findViewById(R.id.rlBigger);
            rlChangeMode = floatingView.findViewById(R.id.rlChangeMode);
            rlExit = floatingView.findViewById(R.id.rlExit);
            tvContent = floatingView.findViewById(R.id.tvContent);
            tvDoubleTopContent = floatingView.findViewById(R.id.tvDoubleTopContent);
            tvDoubleBottomContent = floatingView.findViewById(R.id.tvDoubleBottomContent);
            svContent = floatingView.findViewById(R.id.svContent);
            lineV = floatingView.findViewById(R.id.lineV);
            svDoubleTopContent = floatingView.findViewById(R.id.svDoubleTopContent);
            svDoubleBottomContent = floatingView.findViewById(R.id.svDoubleBottomContent);

            // Starts with the toolbar fully shown, matching the initial true value of showTopView.
            if (llFloatingTop != null) {
                llFloatingTop.setVisibility(View.VISIBLE);
                llFloatingTop.setAlpha(1.0f);
            }

            // 初始化大悬浮窗点击事件
            initFloatingViewClick();

            // 初始化小悬浮窗视图
            smallFloatingView = inflater.inflate(R.layout.layout_float_small, null);
            // The chronometer sits in the small window, so it keeps counting while only the large
            // window is visible.
            chronometer = smallFloatingView.findViewById(R.id.chronometer);
            setButton = smallFloatingView.findViewById(R.id.setButton);

            // 设置小悬浮窗参数 - 使用不可获取焦点标志，确保不影响其他应用的键盘输入
            smallParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With RIGHT gravity, x is measured inward from the right edge, so x 24 keeps the
            // small window 24 px from it; y 52 puts it below the centre line like the large
            // window.
            smallParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            smallParams.x = 24;
            smallParams.y = 52;

            // 添加悬浮窗到窗口
            windowManager.addView(floatingView, params);
            isFloatingViewVisible = true;
            windowManager.addView(smallFloatingView, smallParams);
            smallFloatingView.setVisibility(View.GONE);
            isSmallFloatingViewVisible = false;

            // 初始化小悬浮窗点击事件
            initSmallFloatingViewClick();

            // First start of the three-second toolbar auto-hide.
            if (countDownTimer != null)
                countDownTimer.start();
        } catch (Exception e) {
        }
    }

    /**
     * Starts the chronometer from the stored offset and begins the once-a-second limit check. The
     * early return keeps a running timer's base intact; a null chronometer ends in the swallowed
     * exception.
     */
    private void startTimer() {
        try {
            if (isTimerRunning) {
                TnLogUtil.debug(TAG, "计时器已在运行，跳过启动");
                return;
            }
            stopTimer();
            // 使用相对时间，减去初始化时间
            baseTime = SystemClock.elapsedRealtime() - initialTimeMillis;
            chronometer.setBase(baseTime);
            TnLogUtil.debug(TAG, "启动计时器 - 初始时间: " + initialTimeMillis + "ms，基准时间: " + baseTime + "，当前系统时间: " + SystemClock.elapsedRealtime());
            chronometer.start();
            isTimerRunning = true; // 标记为已启动
            startTimeChecking();
        } catch (Exception e) {
        }
    }

    /**
     * Stops the chronometer and the limit check only when the timer is marked running and the
     * chronometer exists; otherwise it changes nothing.
     */
    private void stopTimer() {
        if (isTimerRunning && chronometer != null) {
            chronometer.stop();
            isTimerRunning = false;
            stopTimeChecking();
            TnLogUtil.debug(TAG, "计时器已停止");
        }
    }

    /**
     * Start-intent action that onStartCommand treats as a close request.
     */
    public static final String ACTION_CLOSE_FLOATING = "com.ht.ACTION_CLOSE_FLOATING";

    /**
     * Stops the timer and the limit check and detaches touch handling before stopSelf; the windows
     * stay on screen until onDestroy removes them.
     */
    private void closeFloatingWindow() {
        try {
            TnLogUtil.debug(TAG, "关闭悬浮窗 - closeFloatingWindow");
            // 停止时间检测
            stopTimeChecking();

            // 停止并重置计时器
            if (chronometer != null) {
                chronometer.stop();
                chronometer.setOnTouchListener(null);
                isTimerRunning = false;
            }

            // 清理触摸事件监听器
            if (floatingView != null) {
                // With the listener gone, touches on the large window are not handled during the
                // time before onDestroy removes it.
                floatingView.setOnTouchListener(null);
            }

            // 停止服务，系统会自动调用onDestroy清理视图
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer, clears the offset and base, then sets the base to now, so the display reads
     * 00:00 and a later start counts from zero; it also restores the white colour.
     */
    private void resetTimer() {
        try {
            stopTimer();
            initialTimeMillis = 0;
            baseTime = 0;
            isTimerRunning = false; // 重置运行状态
            if (chronometer != null) {
                chronometer.setBase(SystemClock.elapsedRealtime());
                resetTimerColor();
            }
            TnLogUtil.debug(TAG, "计时器已重置");
        } catch (Exception e) {
        }
    }

    /**
     * Adds the finger's travel to the start coordinate, except for an x coordinate when params'
     * gravity has all Gravity.END bits, where it subtracts because x then grows away from the end
     * edge. Both callers pass false and get initial plus delta: start y 100 and travel -40 give
     * 60.
     */
    private int calculateCoordinate(float initial, float delta, boolean isX) {
        return (int) ((isX && (params.gravity & Gravity.END) == Gravity.END) ? initial - delta
                : initial + delta);
    }

    /**
     * Tears down in order: stops the limit loop and the warning banner, stops the chronometer,
     * removes both windows, clears the static text, drops pending handler work and unregisters
     * receivers. The whole body is wrapped, so an exception in it is printed rather than thrown.
     */
    @Override
    public void onDestroy() {
        try {
            TnLogUtil.debug(TAG, "悬浮窗服务即将销毁 - onDestroy");

            // 停止时间检测
            stopTimeChecking();

            // 清理播放提醒悬浮窗
            forceRemoveWarningView();

            // 停止并清理计时器
            if (chronometer != null) {
                chronometer.stop();
                chronometer.setOnTouchListener(null);
                isTimerRunning = false;
            }

            // 清理所有悬浮窗
            if (windowManager != null) {
                // removeView throws if the view is not attached, so each removal has its own catch
                // and the field is nulled either way.
                if (floatingView != null) {
                    try {
                        floatingView.setOnTouchListener(null);
                        windowManager.removeView(floatingView);
                        TnLogUtil.debug(TAG, "大悬浮窗已移除");
                    } catch (Exception e) {
                    }
                    floatingView = null;
                }
                if (smallFloatingView != null) {
                    try {
                        smallFloatingView.setOnTouchListener(null);
                        if (setButton != null) {
                            setButton.setOnClickListener(null);
                        }
                        windowManager.removeView(smallFloatingView);
                        TnLogUtil.debug(TAG, "小悬浮窗已移除");
                    } catch (Exception e) {
                    }
                    smallFloatingView = null;
                }

                // 清理其他引用
                chronometer = null;

                // Resets the static text so a later service instance starts with an empty builder;
                // this happens only inside the windowManager check.
                stringBuilder = new StringBuilder();
                lastContent = "";
            }
            windowManager = null;

            // 清理时间检测回调
            if (timeCheckHandler != null) {
                // Removes every pending post on this handler, including the next limit check;
                // nulling it also stops the runnable from posting itself again, since run checks
                // for null.
                timeCheckHandler.removeCallbacksAndMessages(null);
                timeCheckHandler = null;
            }
            // 清理广播接收器
            try {
                // unregisterReceiver throws for a receiver that is not registered, and this try
                // keeps such a failure from skipping super.onDestroy. If recordingStateReceiver
                // fails here, unregisterReceivers is not reached.
                unregisterReceiver(recordingStateReceiver);
                unregisterReceivers();
                TnLogUtil.debug(TAG, "已注销广播接收器");
            } catch (Exception e) {
            }

            super.onDestroy();
            TnLogUtil.debug(TAG, "悬浮窗服务已销毁");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the limit check on the main thread; created in onCreate and set to null in onDestroy.
     */
    private Handler timeCheckHandler;
    private Runnable timeCheckRunnable;
    /**
     * A limit of 21,600,000 ms is 6 hours; with the 10,000 ms warning window below, the timer
     * turns red from 5:59:50.
     */
    private static final long MAX_RECORDING_TIME_MILLIS = 21600000;
    private static final long WARNING_TIME_MILLIS = 10000;
    /**
     * True while the timer text is red; it keeps checkRecordingTime from repainting every second
     * and is cleared by resetTimerColor.
     */
    private boolean isInWarningTime = false;

    /**
     * Starts a check that repeats every second. The runnable is built once and reused, and any
     * pending run is removed before posting, so calling this twice still leaves a single loop.
     */
    private void startTimeChecking() {
        try {
            if (timeCheckRunnable == null) {
                timeCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The check runs first and the next run is scheduled after it, so a slow
                        // check delays later ones rather than stacking them.
                        checkRecordingTime();
                        if (timeCheckHandler != null) {
                            timeCheckHandler.postDelayed(this, 1000);
                        }
                    }
                };
            }
            if (timeCheckHandler != null) {
                timeCheckHandler.removeCallbacks(timeCheckRunnable);
                timeCheckHandler.postDelayed(timeCheckRunnable, 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the pending check and resets the colour, which also clears isInWarningTime, so a
     * restarted timer begins white.
     */
    private void stopTimeChecking() {
        try {
            if (timeCheckHandler != null && timeCheckRunnable != null) {
                timeCheckHandler.removeCallbacks(timeCheckRunnable);
            }
            resetTimerColor();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the timer red in the last 10 seconds before the limit and white again if the count
     * moves back out of that window. Example: at 21,595,000 ms, 5,000 ms remain, so it turns red;
     * once the remaining time is zero or below, neither branch runs and the colour stays as it
     * was.
     */
    private void checkRecordingTime() {
        try {
            if (chronometer == null || !isTimerRunning)
                return;
            long currentTime = getCurrentRecordingTime();
            long timeRemaining = MAX_RECORDING_TIME_MILLIS - currentTime;

            if (timeRemaining <= WARNING_TIME_MILLIS && timeRemaining > 0) {
                if (!isInWarningTime) {
                    isInWarningTime = true;
                    setTimerColorRed();
                    TnLogUtil.debug(TAG, "进入警告时间，计时器文本颜色改为红色");
                }
            } else if (isInWarningTime && timeRemaining > WARNING_TIME_MILLIS) {
                // Reached when the count has moved back before the warning window, for example
                // after a start intent set a smaller offset and the base moved.
                isInWarningTime = false;
                resetTimerColor();
                TnLogUtil.debug(TAG, "离开警告时间，计时器文本颜色恢复正常");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * While running, elapsed time is now minus the base; otherwise it falls back to the stored
     * offset, which is 0 after resetTimer.
     */
    private long getCurrentRecordingTime() {
        if (chronometer != null && isTimerRunning) {
            return SystemClock.elapsedRealtime() - baseTime;
        } else {
            return initialTimeMillis;
        }
    }

    private void setTimerColorRed() {
        try {
            if (chronometer != null) {
                chronometer.setTextColor(Color.RED);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears isInWarningTime only when a chronometer exists, so the flag and the colour change
     * together.
     */
    private void resetTimerColor() {
        try {
            if (chronometer != null) {
                chronometer.setTextColor(Color.WHITE);
                isInWarningTime = false;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits milliseconds into hh:mm:ss, truncating to whole seconds: 3,725,400 ms is 3,725 s,
     * giving 01:02:05. Hours are not capped at 24, so 90,000,000 ms gives 25:00:00.
     */
    private String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * Wires the large window. The icon, exit, size and mode buttons each send a click broadcast
     * first and then act, and the root's touch listener separates taps from vertical drags. Button
     * click listeners consume touches on their own areas, so the root listener handles touches
     * elsewhere in the window.
     */
    private void initFloatingViewClick() {
        try {
            ivIconApp.setOnClickListener(v -> {
                TnLogUtil.debug(TAG, "ivIconApp按钮被点击:" + needTransView);

                // needTransView == 1 时切换到小悬浮窗模式；
                // 否则发送点击广播并关闭悬浮窗。
                if (needTransView == 1) {
                    switchToSmallFloatingView();
                } else {
                    // The broadcast goes out before the service stops, so listeners hear the click
                    // even though the window then closes.
                    sendFloatClickBroadcast(CLICK_TYPE_ICON_APP, "关闭悬浮窗");
                    closeFloatingWindow();
                }
            });
            // The broadcast is sent before the debounce check in handleSingleClick, so a quick
            // double tap sends two broadcasts but opens the app once.
            rlExit.setOnClickListener(v -> {
                TnLogUtil.debug(TAG, "关闭悬浮窗按钮被点击");
                sendFloatClickBroadcast(CLICK_TYPE_EXIT, "唤起App按钮被点击");
                handleSingleClick(0);
            });
            // Size taps cycle biggerClickNum and resize the panes; mode taps cycle
            // changeModeClickNum, swap the icon and panes, then resize.
            rlBigger.setOnClickListener(v -> {
                TnLogUtil.debug(TAG, "字体大小按钮被点击");
                sendFloatClickBroadcast(CLICK_TYPE_BIGGER, "字体大小按钮被点击");
                handleSingleClick(1);
            });
            rlChangeMode.setOnClickListener(v -> {
                sendFloatClickBroadcast(CLICK_TYPE_CHANGE_MODE, "样式显示按钮被点击");
                handleSingleClick(2);
            });

            // Returning true on ACTION_DOWN is what lets the window receive the following move and
            // up events; actions not listed return false.
            floatingView.setOnTouchListener((v, event) -> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchDownTime = System.currentTimeMillis();
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        isLongPressing = false;
                        isDragging = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // 计算从触摸开始到现在的移动距离
                        float deltaX = Math.abs(event.getRawX() - initialTouchX);
                        float deltaY = Math.abs(event.getRawY() - initialTouchY);

                        // 只有在垂直移动超过阈值且当前未处于拖动状态时才触发拖动
                        // 仅支持纵向移动，横向移动无效
                        if (!isDragging && deltaY > TOUCH_SLOP) {
                            // Once set, the drag stays active until up or cancel, even if the
                            // finger comes back within the slop.
                            isDragging = true;
                            TnLogUtil.debug(TAG, "悬浮窗开始纵向拖动");
                        }

                        // 如果正在拖动，更新悬浮窗位置（仅纵向，忽略横向）
                        if (isDragging) {
                            // 忽略横向移动，只保留纵向
                            float dy = event.getRawY() - initialTouchY;
                            int newX = (int) initialX; // 保持初始X坐标，即完全不考虑横向移动
                            // Travel is added to the y captured on touch down: a start y of 150
                            // with the finger 60 px higher gives 90.
                            int newY = calculateCoordinate(initialY, dy, false);

                            // 获取屏幕高度
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            // Read on every move event, so the clamp uses the display height
                            // current at that moment.
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                            // The clamp that follows keeps y within half the screen height of the
                            // centre line: on a 2,400 px tall screen, y stays between -1,200 and
                            // 1,200.
                            int screenHeight = displayMetrics.heightPixels;

                            // 限制Y坐标在屏幕范围内
                            newY = Math.max(-screenHeight / 2, Math.min(screenHeight / 2, newY));

                            // 纵向移动悬浮窗（X坐标保持不变）
                            params.x = newX;
                            params.y = newY;
                            // The same params object is passed back each time; updateViewLayout
                            // moves the already attached window.
                            windowManager.updateViewLayout(floatingView, params);

                            // 发送拖动移动广播（纵向）
                            sendFloatDragBroadcast(DRAG_TYPE_MOVE, newX, newY, "悬浮窗拖动");
                        }
                        return true;

                    // A tap needs no drag and vertical travel within TOUCH_SLOP; any amount of
                    // horizontal travel still counts as a tap.
                    case MotionEvent.ACTION_UP:
                        long pressDuration = System.currentTimeMillis() - touchDownTime;
                        float dx = Math.abs(event.getRawX() - initialTouchX);
                        float dyClick = Math.abs(event.getRawY() - initialTouchY);

                        // 只有在没有拖动且纵向移动距离很小时才识别为点击
                        // 注意：不检查dx（横向移动），只检查dy（纵向移动）
                        if (!isDragging && dyClick <= TOUCH_SLOP) {
                            sendFloatClickBroadcast(CLICK_TYPE_FLOATING_VIEW, "悬浮窗主体区域被点击");
                            // A tap outside the buttons shows or hides the toolbar and restarts or
                            // cancels its auto-hide.
                            toggleTopViewWithoutShake();
                        }

                        // Flags are cleared on every up and cancel, so the next touch starts
                        // fresh.
                        isLongPressing = false;
                        isDragging = false;
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        isLongPressing = false;
                        isDragging = false;
                        TnLogUtil.debug(TAG, "FloatingView ACTION_CANCEL");
                        return true;
                }
                return false;
            });
        } catch (Exception e) {
        }
    }

    /**
     * Runs a button's action after the shared 500 ms debounce: 0 opens the app and closes the
     * service, 1 advances the size step, 2 advances the display mode, and any other value toggles
     * the toolbar.
     */
    private void handleSingleClick(int position) {
        try {
            long currentTime = System.currentTimeMillis();

            // 防抖处理
            if (currentTime - lastClickTime < CLICK_INTERVAL) {
                TnLogUtil.debug(TAG, "点击过于频繁，忽略此次点击");
                return;
            }
            lastClickTime = currentTime;

            if (position == 0) {
                // 关闭按钮 - 打开APP
                openAppByPackageName("com.bradarex.tingnaoai");
            } else if (1 == position) {
                // Cycles 0, 1, 2 and back to 0; at 2 a tap sets 0, so the text returns to 17 sp.
                if (2 > biggerClickNum)
                    biggerClickNum += 1;
                else
                    biggerClickNum = 0;
                pullScrollViewHeight();
            } else if (2 == position) {
                // Cycles 0, 1, 2 and back to 0, then picks the icon and panes for the new mode:
                // modes 1 and 2 use the single pane, mode 0 the two panes with the divider kept
                // hidden.
                if (2 > changeModeClickNum)
                    changeModeClickNum += 1;
                else
                    changeModeClickNum = 0;
                if (1 == changeModeClickNum)
                    imgChangeMode.setBackgroundResource(R.mipmap.icon_float_normal);
                else if (2 == changeModeClickNum)
                    imgChangeMode.setBackgroundResource(R.mipmap.icon_float_after);
                else
                    imgChangeMode.setBackgroundResource(R.mipmap.icon_float_double);
                TnLogUtil.debug(TAG, "切换模式为: " + changeModeClickNum);
                if (changeModeClickNum == 0) {
                    svContent.setVisibility(View.GONE);
                    TnLogUtil.debug(TAG, "切换到双行模式");
                    svDoubleTopContent.setVisibility(View.VISIBLE);
                    lineV.setVisibility(View.GONE);
                    svDoubleBottomContent.setVisibility(View.VISIBLE);
                } else {
                    svContent.setVisibility(View.VISIBLE);
                    svDoubleTopContent.setVisibility(View.GONE);
                    lineV.setVisibility(View.GONE);
                    svDoubleBottomContent.setVisibility(View.GONE);
                }
                // Heights depend on the mode, so they are recomputed after every mode change.
                pullScrollViewHeight();
            } else {
                toggleTopViewWithoutShake();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Chooses text size and pane height from the size step and the mode: steps 0, 1, 2 give 17, 24
     * and 32 sp, with heights 92, 120 and 160 in single-pane mode and half that, 46, 60 and 80,
     * per pane in two-pane mode. The height goes through FloatModule.dp2px before
     * adjustScrollViewHeight. Example: step 1 in mode 2 gives 24 sp and dp2px(120).
     */
    private void pullScrollViewHeight() {
        try {
            int textSize;
            int textH;
            if (2 == biggerClickNum) {
                if (changeModeClickNum != 0) {
                    textSize = 32;
                    textH = 160;
                } else {
                    textSize = 32;
                    textH = 80;
                }
            } else if (1 == biggerClickNum) {
                if (changeModeClickNum != 0) {
                    textSize = 24;
                    textH = 120;
                } else {
                    textSize = 24;
                    textH = 60;
                }
            } else {
                if (changeModeClickNum != 0) {
                    textSize = 17;
                    textH = 92;
                } else {
                    textSize = 17;
                    textH = 46;
                }
            }
            int scrollViewHeight = FloatModule.dp2px(getApplicationContext(), textH);
            // TextView.setTextSize with a plain number uses scaled pixels, so the size also
            // follows the user's font scale setting.
            tvContent.setTextSize(textSize);
            tvDoubleTopContent.setTextSize(textSize);
            tvDoubleBottomContent.setTextSize(textSize);

            // 调整ScrollView的高度
            adjustScrollViewHeight(scrollViewHeight, textH);

            TnLogUtil.debug(TAG, "字体大小改变为: " + textSize + "sp, ScrollView高度调整为: " + scrollViewHeight + "px");
        } catch (Exception e) {
        }
    }

    /**
     * 调整所有ScrollView的高度
     * 
     * @param height   目标高度(像素)
     * @param heightDp 目标高度(dp)，仅用于日志
     */
    private void adjustScrollViewHeight(int height, int heightDp) {
        // In two-pane mode the hidden single pane gets twice the per-pane height, dp2px(46)
        // doubled against dp2px(92) in single-pane mode, so it keeps about the same size in both
        // modes. The two lower panes always get the height as given. Up to three scrolls are
        // posted, and each one scrolls all three panes.
        try {
            // 处理单行模式的ScrollView
            if (svContent != null) {
                ViewGroup.LayoutParams contentParams = svContent.getLayoutParams();
                if (changeModeClickNum == 0) {
                    // 双行模式下，单行ScrollView使用两倍高度
                    contentParams.height = height * 2;
                } else {
                    // 单行模式下，ScrollView使用调整后的高度
                    contentParams.height = height;
                }

                svContent.setLayoutParams(contentParams);
                // 延迟滚动到底部，确保布局已更新
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrollToBottom();
                    }
                }, 200);

                TnLogUtil.debug(TAG, "普通录音 ScrollView高度已调整为: " + height + "px " + heightDp);
            }

            // 处理双行模式的顶部ScrollView（原文）
            if (svDoubleTopContent != null) {
                ViewGroup.LayoutParams topParams = svDoubleTopContent.getLayoutParams();
                topParams.height = height;
                svDoubleTopContent.setLayoutParams(topParams);
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrollToBottom();
                    }
                }, 200);
                TnLogUtil.debug(TAG, "原文 ScrollView高度已调整为: " + height + "px " + heightDp);
            }

            // 处理双行模式的底部ScrollView（译文）
            if (svDoubleBottomContent != null) {
                ViewGroup.LayoutParams bottomParams = svDoubleBottomContent
                        .getLayoutParams();
                bottomParams.height = height;
                svDoubleBottomContent.setLayoutParams(bottomParams);
                scrollHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoScrollToBottom();
                    }
                }, 200);
                TnLogUtil.debug(TAG, "译文 ScrollView高度已调整为: " + height + "px " + heightDp);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fades the toolbar out or in over 300 ms and swaps the content background: the hidden-state
     * background is set when the fade-out ends, the shown-state background at once. INVISIBLE
     * rather than GONE keeps the bar's space in the layout. showTopView flips before the animation
     * finishes, so a second call during a fade starts the opposite one.
     */
    private void toggleTopViewWithoutShake() {
        try {
            if (llFloatingTop != null) {
                if (showTopView) {
                    llFloatingTop.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    rlContentView.setBackground(getResources().getDrawable(R.drawable.float_view_background));
                                    llFloatingTop.setVisibility(View.INVISIBLE);
                                }
                            })
                            .start();
                } else {
                    llFloatingTop.setVisibility(View.VISIBLE);
                    llFloatingTop.setAlpha(0f);
                    llFloatingTop.animate()
                            .alpha(1f)
                            .setDuration(300)
                            .start();
                    rlContentView.setBackground(getResources().getDrawable(R.drawable.float_br_background));
                }

                // Showing restarts the three-second auto-hide; hiding cancels it.
                showTopView = !showTopView;
                if (!showTopView) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                } else {
                    if (countDownTimer != null) {
                        countDownTimer.start();
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Launches the app's main activity with NEW_TASK, which starting an activity from a service
     * context requires, plus SINGLE_TOP; the floating service is closed only after the start call
     * returns. With no launch intent for the package, nothing happens.
     */
    private void openAppByPackageName(String packageName) {
        try {
            TnLogUtil.debug(TAG, "尝试打开应用: " + packageName);
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(launchIntent);
                closeFloatingWindow();
                TnLogUtil.debug(TAG, "成功启动应用: " + packageName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the store listing through the market scheme when some activity can handle it,
     * otherwise the same package id as a web store page.
     */
    private void openAppInStore(String packageName) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(Uri.parse("market://details?id=" + packageName));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PackageManager pm = getPackageManager();
            if (pm.resolveActivity(marketIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                startActivity(marketIntent);
                TnLogUtil.debug(TAG, "已在应用商店中打开: " + packageName);
            } else {
                // 如果没有应用商店，使用浏览器打开
                marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(marketIntent);
                TnLogUtil.debug(TAG, "已在浏览器中打开应用商店页面: " + packageName);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True when the package manager knows the package; a missing package raises
     * NameNotFoundException, which maps to false.
     */
    private boolean isAppInstalled(String packageName) {
        try {
            PackageManager pm = getPackageManager();
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hides the large window and shows the small one, only when needTransView is 1 and the small
     * window exists; both stay attached, and the chronometer keeps counting.
     */
    private void switchToSmallFloatingView() {
        try {
            if (needTransView == 1 && smallFloatingView != null) {
                floatingView.setVisibility(View.GONE);
                isFloatingViewVisible = false;
                smallFloatingView.setVisibility(View.VISIBLE);
                isSmallFloatingViewVisible = true;
                TnLogUtil.debug(TAG, "已切换到小悬浮窗显示模式");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reverse of switchToSmallFloatingView, likewise gated on needTransView being 1.
     */
    private void switchToFloatingView() {
        try {
            if (needTransView == 1) {
                if (smallFloatingView != null) {
                    smallFloatingView.setVisibility(View.GONE);
                    isSmallFloatingViewVisible = false;
                }
                floatingView.setVisibility(View.VISIBLE);
                isFloatingViewVisible = true;
                TnLogUtil.debug(TAG, "已切换到大悬浮窗显示模式");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wires the small window: the button toggles a local paused state, swaps its icon and
     * broadcasts pause or resume, and the root's touch listener drags the window vertically or, on
     * a tap, brings back the large window. Drags here send no broadcast.
     */
    private void initSmallFloatingViewClick() {
        try {
            setButton.setOnClickListener(v -> {
                TnLogUtil.debug(TAG, "setButton被点击");

                long currentTime = System.currentTimeMillis();

                // 防抖处理
                if (currentTime - lastClickTime < CLICK_INTERVAL) {
                    TnLogUtil.debug(TAG, "点击过于频繁，忽略此次点击");
                    return;
                }
                // Shares lastClickTime with the large window's buttons, so both windows debounce
                // together.
                lastClickTime = currentTime;

                // 切换暂停/录制状态
                isRecordingPaused = !isRecordingPaused;
                
                // 更新按钮图标
                if (isRecordingPaused) {
                    // 暂停状态：显示播放图标
                    setButton.setBackgroundResource(R.mipmap.ic_float_play);
                    // The icon changes before the broadcast and no reply confirms it, so it shows
                    // the requested state.
                    sendRecordingBroadcast("pause");
                } else {
                    // 录制状态：显示暂停图标
                    setButton.setBackgroundResource(R.mipmap.ic_float_pause);
                    sendRecordingBroadcast("resume");
                }

                TnLogUtil.debug(TAG, "录制状态切换为: " + (isRecordingPaused ? "暂停" : "录制"));
            });

            // 设置小悬浮窗触摸监听
            smallFloatingView.setOnTouchListener((v, event) -> {
                // Same tap and drag rules as the large window: down captures the position,
                // vertical moves beyond TOUCH_SLOP drag the window with x held fixed, and an up
                // without a drag is a tap.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        smallTouchDownTime = System.currentTimeMillis();
                        smallInitialX = smallParams.x;
                        smallInitialY = smallParams.y;
                        smallInitialTouchX = event.getRawX();
                        smallInitialTouchY = event.getRawY();
                        isSmallFloatingViewLongPressing = false;
                        isSmallFloatingViewDragging = false;
                        TnLogUtil.debug(TAG, "小悬浮窗 ACTION_DOWN - 开始触摸");
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float deltaX = Math.abs(event.getRawX() - smallInitialTouchX);
                        float deltaY = Math.abs(event.getRawY() - smallInitialTouchY);

                        // 只有在垂直移动超过阈值且当前未处于拖动状态时才触发拖动
                        // 仅支持纵向移动，横向移动无效
                        if (!isSmallFloatingViewDragging && deltaY > TOUCH_SLOP) {
                            isSmallFloatingViewDragging = true;
                            TnLogUtil.debug(TAG, "小悬浮窗开始纵向拖动");
                        }

                        // 如果正在拖动，更新悬浮窗位置（仅纵向，忽略横向）
                        if (isSmallFloatingViewDragging) {
                            // 忽略横向移动，只保留纵向
                            float dy = event.getRawY() - smallInitialTouchY;
                            int newX = (int) smallInitialX; // 保持初始X坐标，即完全不考虑横向移动
                            // isX is false, so the gravity that calculateCoordinate reads from the
                            // large window's params has no effect here.
                            int newY = calculateCoordinate(smallInitialY, dy, false);

                            // 获取屏幕高度
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            // Clamped to half the screen height around the centre line, as for the
                            // large window.
                            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                            int screenHeight = displayMetrics.heightPixels;

                            // 限制Y坐标在屏幕范围内
                            newY = Math.max(-screenHeight / 2, Math.min(screenHeight / 2, newY));

                            // 纵向移动悬浮窗（X坐标保持不变）
                            smallParams.x = newX;
                            smallParams.y = newY;
                            windowManager.updateViewLayout(smallFloatingView, smallParams);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Press duration and horizontal distance feed only the log line below.
                        long pressDuration = System.currentTimeMillis() - smallTouchDownTime;
                        float dx = Math.abs(event.getRawX() - smallInitialTouchX);
                        float dyUp = Math.abs(event.getRawY() - smallInitialTouchY);

                        TnLogUtil.debug(TAG,
                                "小悬浮窗 ACTION_UP - 按压时长: " + pressDuration + "ms, 移动距离: " + Math.max(dx, dyUp) + "px");

                        // 只有在没有拖动且纵向移动距离很小时才识别为点击
                        // 注意：不检查dx（横向移动），只检查dyUp（纵向移动）
                        if (!isSmallFloatingViewDragging && dyUp <= TOUCH_SLOP) {
                            // 点击切换到大悬浮窗模式
                            switchToFloatingView();
                        } else if (isSmallFloatingViewDragging) {
                            // 纵向拖动结束
                            TnLogUtil.debug(TAG, "小悬浮窗纵向拖动结束");
                        }

                        isSmallFloatingViewLongPressing = false;
                        isSmallFloatingViewDragging = false;
                        return true;

                    case MotionEvent.ACTION_CANCEL:
                        isSmallFloatingViewLongPressing = false;
                        isSmallFloatingViewDragging = false;
                        TnLogUtil.debug(TAG, "小悬浮窗 ACTION_CANCEL");
                        return true;
                }
                return false;
            });
        } catch (Exception e) {
        }
    }

    // 悬浮窗内容广播动作
    public static final String ACTION_CONTENT_DATA = "com.ht.action.ACTION_CONTENT_DATA";
    /**
     * Actions for contentDataReceiver and contentTypeReceiver; both receivers are not exported, so
     * only senders in this app reach them.
     */
    public static final String ACTION_CONTENT_TYPE = "com.ht.action.ACTION_CONTENT_TYPE";
    
    /**
     * Each click broadcast carries clickType, a readable message and the send time in
     * milliseconds, and setPackage limits delivery to this app.
     */
    private void sendFloatClickBroadcast(String clickType, String description) {
        try {
            Intent intent = new Intent(ACTION_FLOAT_CLICK);
            intent.putExtra("clickType", clickType);
            intent.putExtra("message", description);
            intent.putExtra("timestamp", System.currentTimeMillis());
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    private void sendFloatDragBroadcast(String dragType, int x, int y, String description) {
        try {
            Intent intent = new Intent(ACTION_FLOAT_DRAG);
            intent.putExtra("message", description);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Registers the content, content-type and playback receivers as not exported. It runs from
     * onStartCommand for every start that is not a close request.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_CONTENT_DATA);
        ContextCompat.registerReceiver(this, contentDataReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        IntentFilter contentTypeFilter = new IntentFilter(ACTION_CONTENT_TYPE);
        ContextCompat.registerReceiver(this, contentTypeReceiver, contentTypeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // 注册播放状态广播接收器
        IntentFilter playbackFilter = new IntentFilter("com.ht.action.PLAYBACK_STATE_CHANGED");
        ContextCompat.registerReceiver(this, playbackStateReceiver, playbackFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Latest original and translated text from a start intent or content broadcast.
     */
    private String contentData = "";
    private String transAfterContentData = "";
    /**
     * Applies a content broadcast to the panes. Both strings and recordType are replaced from the
     * extras every time, so a missing string extra becomes null. Nothing is shown when contentData
     * is null or empty, even if translated text arrived; otherwise recordType 0 shows only
     * contentData in the single pane, and other types show the text picked by the display mode.
     */
    private final BroadcastReceiver contentDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    contentData = intent.getStringExtra("contentData");
                    transAfterContentData = intent.getStringExtra("transAfterContentData");
                    recordType = intent.getIntExtra("recordType", 0);
                    if (!TextUtils.isEmpty(contentData)) {
                        if (recordType == 0) {
                            tvContent.setText(contentData);
                            imgChangeMode.setVisibility(View.GONE);
                        } else {
                            imgChangeMode.setVisibility(View.VISIBLE);
                            if (1 == changeModeClickNum)
                                tvContent.setText(contentData);
                            else if (2 == changeModeClickNum)
                                tvContent.setText(transAfterContentData);
                            else {
                                // In two-pane mode the single pane is filled too, so switching to
                                // mode 1 shows current text before the next broadcast.
                                tvContent.setText(contentData);
                                tvDoubleTopContent.setText(contentData);
                                tvDoubleBottomContent.setText(transAfterContentData);
                            }
                        }

                        // Scrolls to the newest text 100 ms later.
                        scrollHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                autoScrollToBottom();
                            }
                        }, 100);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Applies a display-mode broadcast and falls back to mode 1 when the extra is missing; icon
     * and pane choice follow the same mapping as the contentType start extra.
     */
    private final BroadcastReceiver contentTypeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    int contentType = intent.getIntExtra("contentType", 1);
                    TnLogUtil.debug(TAG, "接收到内容类型: " + contentType);
                    changeModeClickNum = contentType;
                    if (contentType == 0)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_double);
                    else if (1 == contentType)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_normal);
                    else if (2 == contentType)
                        imgChangeMode.setBackgroundResource(R.mipmap.icon_float_after);
                    if (changeModeClickNum == 0) {
                        svContent.setVisibility(View.GONE);
                        TnLogUtil.debug(TAG, "切换到双行模式");
                        svDoubleTopContent.setVisibility(View.VISIBLE);
                        lineV.setVisibility(View.GONE);
                        svDoubleBottomContent.setVisibility(View.VISIBLE);
                    } else {
                        TnLogUtil.debug(TAG, "切换到单行模式");
                        svContent.setVisibility(View.VISIBLE);
                        svDoubleTopContent.setVisibility(View.GONE);
                        lineV.setVisibility(View.GONE);
                        svDoubleBottomContent.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * Unregisters the content and content-type receivers together; if either call throws, it
     * returns before reaching the playback receiver, which otherwise has its own catch.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(contentDataReceiver);
            unregisterReceiver(contentTypeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            unregisterReceiver(playbackStateReceiver);
        } catch (Exception e2) {
        }
    }
    
    // 播放状态监听器
    private BroadcastReceiver playbackStateReceiver = new BroadcastReceiver() {
        // Each broadcast with isPlaying true shows the banner or restarts its countdown; false
        // does nothing, so the banner goes away when its countdown ends or the service is
        // destroyed.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                boolean isPlaying = intent.getBooleanExtra("isPlaying", false);
                TnLogUtil.debug(TAG, "收到播放状态: isPlaying=" + isPlaying);
                
                if (isPlaying) {
                    // 检测到播放状态，显示提醒
                    showPlaybackWarning();
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理播放状态广播失败: " + e);
            }
        }
    };
    
    // ==================== 播放提醒悬浮窗相关 ====================
    private View mPlaybackWarningView;
    /**
     * The banner view is inflated lazily, set to null after it is hidden and inflated again on the
     * next show; mIsWarningVisible is true from addView until the hide animation ends.
     */
    private WindowManager.LayoutParams mWarningParams;
    private CountDownTimer mWarningCountdownTimer;
    /**
     * Banner lifetime of 5,000 ms, counted down in one-second ticks.
     */
    private static final long WARNING_DISPLAY_DURATION = 5000; // 显示5秒
    private boolean mIsWarningVisible = false;
    private TextView tvWarningCountdown;
    
    /**
     * 初始化播放提醒悬浮窗（延迟初始化）
     */
    private void initPlaybackWarningView() {
        // Inflates the banner and computes its layout, returning early while a view exists. It
        // reads the screen through windowManager, so the windows must have been set up first;
        // tapping the banner opens the app.
        try {
            if (mPlaybackWarningView != null) {
                return;
            }
            
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPlaybackWarningView = inflater.inflate(R.layout.layout_float_playback_warning, null);
            
            // 获取倒计时文本视图
            tvWarningCountdown = mPlaybackWarningView.findViewById(R.id.tvWarningCountdown);
            
            // 添加点击事件监听器
            mPlaybackWarningView.setOnClickListener(v -> {
                // 点击打开App
                openAppByPackageName("com.bradarex.tingnaoai");
            });
            
            // Banner width is the screen width minus twice dp2px(24): with a 1,080 px screen and
            // dp2px returning 72, it is 936 px.
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            int warningWidth = screenWidth - FloatModule.dp2px(getApplicationContext(), 24) * 2; // 屏幕宽度减去左右边距
            
            mWarningParams = new WindowManager.LayoutParams(
                    warningWidth,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // TOP gravity makes y a distance from the top edge, not from the centre as in the
            // other two windows.
            mWarningParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            mWarningParams.y = FloatModule.dp2px(getApplicationContext(), 60); // 距离顶部60dp
            
            TnLogUtil.debug(TAG, "播放提醒悬浮窗初始化完成");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "初始化播放提醒失败: " + e.getMessage());
        }
    }
    
    /**
     * 显示播放提醒（带滑入动画和倒计时）
     */
    private void showPlaybackWarning() {
        // A show while the banner is up only restarts the five-second countdown; otherwise the
        // banner is added, slid down from dp2px(40) above while fading in over 300 ms, and the
        // countdown starts. Failures are logged, not thrown.
        try {
            if (mIsWarningVisible) {
                TnLogUtil.debug(TAG, "播放提醒已在显示中，重置倒计时");
                resetWarningCountdown();
                return;
            }
            
            if (mPlaybackWarningView == null) {
                initPlaybackWarningView();
            }
            
            if (windowManager != null && mPlaybackWarningView != null) {
                // addView throws for a view that is already attached; the visible flag checked
                // above keeps this from running twice.
                windowManager.addView(mPlaybackWarningView, mWarningParams);
                mIsWarningVisible = true;
                
                // 播放滑入动画（从上方滑下）
                mPlaybackWarningView.setTranslationY(-FloatModule.dp2px(getApplicationContext(), 40));
                mPlaybackWarningView.setAlpha(0f);
                mPlaybackWarningView.animate()
                        .translationY(0)
                        .alpha(1f)
                        .setDuration(300)
                        .start();
                
                // 启动倒计时
                startWarningCountdown();
                
                TnLogUtil.debug(TAG, "播放提醒已显示");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "显示播放提醒失败: " + e.getMessage());
        }
    }
    
    /**
     * 隐藏播放提醒（带滑出动画）
     */
    private void hidePlaybackWarning() {
        // Cancels the countdown, then slides the banner up while fading it over 250 ms; only when
        // the animation ends is the view removed and released, so a later show inflates a new one.
        try {
            if (!mIsWarningVisible || mPlaybackWarningView == null) {
                return;
            }
            
            // 取消倒计时
            cancelWarningCountdown();
            
            // 播放滑出动画（向上滑出）
            mPlaybackWarningView.animate()
                    .translationY(-FloatModule.dp2px(getApplicationContext(), 40))
                    .alpha(0f)
                    .setDuration(250)
                    .withEndAction(() -> {
                        try {
                            if (windowManager != null && mPlaybackWarningView != null) {
                                windowManager.removeView(mPlaybackWarningView);
                            }
                        } catch (Exception e) {
                            // 忽略视图未添加的异常
                        }
                        mIsWarningVisible = false;
                        mPlaybackWarningView = null; // 释放资源
                    })
                    .start();
            
            TnLogUtil.debug(TAG, "播放提醒已隐藏");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "隐藏播放提醒失败: " + e.getMessage());
            // 强制隐藏
            forceRemoveWarningView();
        }
    }
    
    /**
     * 启动倒计时（5秒后自动隐藏）
     */
    private void startWarningCountdown() {
        // Cancelling first keeps at most one countdown active, so every show or reset restarts the
        // full five seconds.
        cancelWarningCountdown();
        
        mWarningCountdownTimer = new CountDownTimer(WARNING_DISPLAY_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 4,999 ms left reads as 4; the label set right
                // after start covers the first moment with 5.
                int seconds = (int) (millisUntilFinished / 1000);
                if (tvWarningCountdown != null) {
                    tvWarningCountdown.setText(seconds + "s后提示消失");
                }
            }
            
            @Override
            public void onFinish() {
                // When the countdown ends, the banner is hidden with its slide-out animation.
                hidePlaybackWarning();
            }
        };
        mWarningCountdownTimer.start();
        
        if (tvWarningCountdown != null) {
            tvWarningCountdown.setText("5s后提示消失");
        }
    }
    
    /**
     * 重置倒计时（每次收到播放状态时调用）
     */
    private void resetWarningCountdown() {
        // Restarting is the same as starting, because startWarningCountdown cancels the old timer
        // first.
        startWarningCountdown();
    }
    
    /**
     * 取消倒计时
     */
    private void cancelWarningCountdown() {
        // Nulls the field after cancelling, so the next start creates a fresh timer.
        if (mWarningCountdownTimer != null) {
            mWarningCountdownTimer.cancel();
            mWarningCountdownTimer = null;
        }
    }
    
    /**
     * 强制移除警告视图（异常情况下使用）
     */
    private void forceRemoveWarningView() {
        // Removes the banner with no animation and resets all banner state; used by onDestroy and
        // when the animated hide fails. removeView throws for a view that is not attached, and the
        // empty catch absorbs that.
        try {
            if (windowManager != null && mPlaybackWarningView != null) {
                windowManager.removeView(mPlaybackWarningView);
            }
        } catch (Exception e) {
            // 忽略
        }
        mIsWarningVisible = false;
        mPlaybackWarningView = null;
        cancelWarningCountdown();
    }

    /**
     * The action string becomes the clickType extra, so listeners receive pause or resume as the
     * click type.
     */
    private void sendRecordingBroadcast(String action) {
        // The recording is driven from the Dart side, which hears the floating window's clicks.
        sendFloatClickBroadcast(action, "暂停/继续按钮被点击");
    }
    
    /**
     * Registered in onCreate and unregistered in onDestroy; it only logs the action of each state
     * broadcast and does not change the button icon.
     */
    private final BroadcastReceiver recordingStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                TnLogUtil.debug(TAG, "收到广播：" + intent.getAction());
            }
        }
    };
}
