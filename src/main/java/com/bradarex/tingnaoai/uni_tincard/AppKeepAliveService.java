/*
 * Runs a foreground service with one low-importance, ongoing notification, keeping the app alive
 * while it is in the background. onCreate creates the notification channel and enters the
 * foreground with the default text, and each onStartCommand registers two receivers and refreshes
 * the text from the start intent. Broadcasts with the update action change the title or content,
 * the stop action makes the service stop itself, and onDestroy removes the notification and
 * unregisters both receivers. startService is the static entry point and adds only the extras that
 * are non-empty.
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * @描述：APP 保活的前台服务 确保应用在后台时不会被系统杀死
 */

public class AppKeepAliveService extends Service {
    private static final String TAG = "TinCard AppKeepAliveService";

    /**
     * The same id is used by startForeground, by every update and by the cancel in onDestroy, so
     * all of them act on one notification.
     */
    private static final int NOTIFICATION_ID = 10001;
    private static final String CHANNEL_ID   = "app_keep_alive_channel";
    private static final String CHANNEL_NAME = "应用保活服务";
    /**
     * The actions carry title and content extras or request a stop; because the receivers are
     * registered as not exported, other apps cannot deliver them.
     */
    public static final String ACTION_UPDATE_ALIVE = "com.ht.action.ACTION_UPDATE_ALIVE";
    public static final String ACTION_STOP_ALIVE = "com.ht.action.ACTION_STOP_ALIVE";

    private NotificationManager notificationManager;

    private long lastNotificationUpdateTime = 0;
    /**
     * Bound clients receive this binder and reach the running instance through getService, for
     * example to call updateNotification directly.
     */
    private final IBinder binder = new LocalBinder();

    // 当前通知信息
    private String currentTitle = "正在录音";
    /**
     * Title and content persist across updates; an empty value keeps the previous one, so these
     * defaults show until a non-empty value arrives.
     */
    private String currentContent = "正在录音中，请勿关闭App运行";

    // 本地Binder类，用于服务与Activity通信
    public class LocalBinder extends Binder {
        public AppKeepAliveService getService() {
            return AppKeepAliveService.this;
        }
    }


    /**
     * 接收通知栏数据广播
     */
    private BroadcastReceiver notificationDataReceiver = new BroadcastReceiver() {
        // Either extra may be absent; updateNotification keeps the current text for whichever one
        // is null or empty.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String title = intent.getStringExtra("title");
                String content = intent.getStringExtra("content");
                updateNotification(title,content);
            }catch (Exception E){
                TnLogUtil.eDebug(TAG,"处理通知栏数据广播失败"+E);
            }
        }
    };

    /**
     * 接收前端停止录制广播
     */
    private BroadcastReceiver stopAliveReceiver = new BroadcastReceiver() {
        // stopSelf leads to onDestroy, which removes the notification and unregisters both
        // receivers; while a client is still bound, destruction waits until it unbinds.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                TnLogUtil.debug(TAG, "收到停止录制广播，准备停止服务");
                stopSelf();
            }catch (Exception E){
                TnLogUtil.eDebug(TAG,"处理通知栏数据广播失败"+E);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        TnLogUtil.debug(TAG, "AppKeepAliveService onCreate - 服务创建");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before startForeground posts a notification on it, so it is
        // created first.
        createNotificationChannel();
        // Entering the foreground here in onCreate meets the requirement that a service started
        // with startForegroundService promptly call startForeground.
        startForegroundService();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TnLogUtil.debug(TAG, "AppKeepAliveService onStartCommand - 服务启动");
        // Registration runs on every start command, so each call to startService registers the
        // same receivers again.
        initBroadcastReceiver();
        // A title or content passed to startService replaces the current one; when it is missing
        // (or the intent is null on a sticky restart) the last values or the defaults are shown.
        updateNotification(intent != null ? intent.getStringExtra("title") : null,
                intent != null ? intent.getStringExtra("content") : null);
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    private void initBroadcastReceiver(){
        IntentFilter filter = new IntentFilter(ACTION_UPDATE_ALIVE);
        this.registerReceiver(notificationDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter stopFilter = new IntentFilter(ACTION_STOP_ALIVE);
        this.registerReceiver(stopAliveReceiver, stopFilter, Context.RECEIVER_NOT_EXPORTED);
    }


    @Override
    public IBinder onBind(Intent intent) {
        TnLogUtil.debug(TAG, "AppKeepAliveService onBind - 服务绑定");
        return binder;
    }


    @Override
    public boolean onUnbind(Intent intent) {
        TnLogUtil.debug(TAG, "AppKeepAliveService onUnbind - 服务解绑");
        return super.onUnbind(intent);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            TnLogUtil.debug(TAG, "AppKeepAliveService onDestroy - 服务销毁");
            // 停止前台服务并移除通知
            stopForeground(true);
            // 清理通知管理器中的通知
            if (notificationManager != null) {
                // stopForeground(true) already removes the notification; this explicit cancel also
                // clears one that updateNotification posted if the service never reached the
                // foreground.
                try {
                    notificationManager.cancel(NOTIFICATION_ID);
                    TnLogUtil.debug(TAG, "通知已取消 - ID: " + NOTIFICATION_ID);
                } catch (Exception e) {
                    TnLogUtil.eDebug(TAG, "取消通知失败: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // After a failed unregister, any receiver that follows it in unregisterReceivers is
            // left registered, because both calls share one try block.
            unregisterReceivers();
        }catch (Exception e){
        }
    }

    /**
     * 取消注册广播
     */
    private void unregisterReceivers() {
        // Each field is nulled only after its own unregister succeeds.
        try {
            unregisterReceiver(notificationDataReceiver);
            notificationDataReceiver = null;
            unregisterReceiver(stopAliveReceiver);
            stopAliveReceiver = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 创建通知渠道（Android O+需要）
    private void createNotificationChannel() {
        try {
            // Once a channel with this id exists, creating it again does not change its importance
            // or sound, so edits to these settings only take effect on a fresh install or under a
            // new CHANNEL_ID.
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("保持应用在后台运行");
            // 设置通知渠道属性
            channel.setSound(null, null); // 无声音
            channel.enableLights(false);  // 无灯光
            channel.enableVibration(false); // 无震动
            channel.setShowBadge(false);  // 不显示角标
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); // 锁屏显示

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "创建通知渠道失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // 启动前台服务
    private void startForegroundService() {
        try {
            // Builds the notification from the fields, which still hold the defaults here because
            // onCreate runs before the first onStartCommand.
            Notification notification = buildNotification(currentTitle, currentContent);
            startForeground(NOTIFICATION_ID, notification);
            TnLogUtil.debug(TAG, "前台服务已启动 - 通知ID: " + NOTIFICATION_ID);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动前台服务失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 更新通知内容
     * @param title 通知标题
     * @param content 通知内容
     */
    public void updateNotification(String title, String content) {
        // Called by the update receiver, by onStartCommand and by bound clients; the manager field
        // is only set in onCreate.
        if (notificationManager == null) {
            TnLogUtil.eDebug(TAG, "NotificationManager为空，无法更新通知");
            return;
        }
        try {
            // 更新当前通知信息
            if (!TextUtils.isEmpty(title)) {
                // Null or empty values keep the stored text; for example,
                // updateNotification("Paused", null) changes only the title.
                currentTitle = title;
            }
            if (!TextUtils.isEmpty(content)) {
                currentContent = content;
            }
            // 构建新通知
            Notification notification = buildNotification(currentTitle, currentContent);
            // 更新通知
            notificationManager.notify(NOTIFICATION_ID, notification);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "更新通知失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 构建通知对象
     */
    private Notification buildNotification(String title, String content) {
        // Every build asks for the PendingIntent again, and FLAG_UPDATE_CURRENT reuses one
        // PendingIntent carrying the latest intent. A null result leaves the notification without
        // a tap action.
        PendingIntent pendingIntent = createLaunchAppPendingIntent();
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now) // 使用系统录音图标
                .setContentIntent(pendingIntent)
                .setOngoing(true)  // 设置为持续通知（不可手动清除）
                .setAutoCancel(false) // 点击通知不自动取消
                .setVisibility(Notification.VISIBILITY_PUBLIC) // 锁屏可见
                .setShowWhen(true); // 显示时间
        return builder.build();
    }


    /**
     * 创建启动应用的PendingIntent
     * 确保点击通知能打开指定页面
     */
    private PendingIntent createLaunchAppPendingIntent() {
        try {
            // setClassName replaces the service class given here, so the intent targets the
            // launcher activity named by its full class name in this package.
            Intent launchIntent = new Intent(this, AppKeepAliveService.class);
            // 设置目标Activity类名
            launchIntent.setClassName(getPackageName(), "com.bradarex.tingnaoai.MainActivity");
            launchIntent.setAction(Intent.ACTION_MAIN);
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP reuses the activity when it is already on top instead of stacking another
            // copy.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // PendingIntent标志位
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            return PendingIntent.getActivity(this, 0, launchIntent, flags);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "创建PendingIntent失败: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 启动服务的静态方法，方便外部调用
     * @param context 上下文
     */
    public static void startService(Context context, String title, String content) {
        if (context == null) {
            TnLogUtil.eDebug(TAG, "启动服务失败：Context为空");
            return;
        }
        try {
            Intent intent = new Intent(context, AppKeepAliveService.class);
            // Extras are added only when non-empty, so for any missing extra the running service
            // keeps its current text.
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra("title",title);
            }
            if (!TextUtils.isEmpty(content)) {
                intent.putExtra("content", content);
            }
            // If the service is not yet running, onCreate enters the foreground as
            // startForegroundService requires; if it is already running, only onStartCommand runs
            // again.
            context.startForegroundService(intent);
            TnLogUtil.debug(TAG, "服务启动请求已发送");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "启动服务异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
