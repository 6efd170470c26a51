/*
 * Shows a now-playing entry on the lock screen and in the notification shade for audio that plays
 * elsewhere, in Flutter. pushState stores a snapshot in a static field and starts the service.
 * onStartCommand reads that snapshot and publishes it to a MediaSession and a foreground
 * notification. Commands from the session or from the notification buttons come back through
 * onStartCommand or the session callback. They go to remote(), which hands them to the registered
 * Controls. The cover is published first without its new bitmap, then again when MediaCoverLoader
 * delivers it, unless the shown cover changed or the service was destroyed meanwhile.
 */
package com.bradarex.tingnaoai.media;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 锁屏 / 通知栏“正在播放”：前台服务持有一个媒体会话，按 Flutter 上报的 {@link MediaPlaybackSnapshot} 展示
 * 标题、进度、封面与播放状态；会话与通知按钮上的播放/暂停/跳转/快进/后退经 {@link Controls} 回传给 Flutter，
 * 点开通知则启动界面，由界面交 Flutter 打开详情。播放本身在 Flutter 侧，这里不出声。
 */
public class MediaPlaybackService extends Service {

    /** 远程命令的接收方（FlutterNowPlayingBridge）。 */
    public interface Controls {
        void onRemotePlay();

        void onRemotePause();

        /**
         * Reached only from the session's onSeekTo with the position in milliseconds. No
         * notification button carries a seek, so remote() has no case for it.
         */
        void onRemoteSeekTo(long positionMs);

        /**
         * Within this class the value is always SKIP_SECONDS, for both fast forward and
         * skip-to-next.
         */
        void onRemoteSkipForward(int seconds);

        void onRemoteSkipBackward(int seconds);

        void onRemoteOpenDetail();
    }

    private static final String TAG = "TN_MEDIA/Service ";

    /**
     * ACTION_UPDATE carries no data: the state travels in sSnapshot. The other actions double as
     * the notification buttons' PendingIntent actions and arrive back in onStartCommand.
     */
    static final String ACTION_UPDATE = "com.bradarex.tingnaoai.media.action.UPDATE";
    static final String ACTION_PLAY = "com.bradarex.tingnaoai.media.action.PLAY";
    static final String ACTION_PAUSE = "com.bradarex.tingnaoai.media.action.PAUSE";
    static final String ACTION_SKIP_FORWARD = "com.bradarex.tingnaoai.media.action.SKIP_FORWARD";
    static final String ACTION_SKIP_BACKWARD = "com.bradarex.tingnaoai.media.action.SKIP_BACKWARD";
    /** 点开通知时启动界面所带的标记：界面据此经 FlutterNowPlayingBridge 交 Flutter 打开详情。 */
    public static final String EXTRA_OPEN_DETAIL = "com.bradarex.tingnaoai.media.extra.OPEN_DETAIL";

    /**
     * The channel is created in onCreate on API 26 and above; below that the builder takes no
     * channel.
     */
    private static final String CHANNEL_ID = "tn_now_playing";
    /**
     * Every publish passes the same id to startForeground, so each update replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 0x4E50;
    /** 快进 / 后退一次的秒数。 */
    static final int SKIP_SECONDS = 15;

    /**
     * Read into a local before each use, so a concurrent setControls(null) cannot null it between
     * the check and the call.
     */
    private static volatile Controls sControls;
    /** 最近一次 update 的状态，服务每次启动命令时取用；stopSession 清空。 */
    private static volatile MediaPlaybackSnapshot sSnapshot;

    /**
     * Created in onCreate and released in onDestroy; publish assumes it exists.
     */
    private MediaSession session;
    private MediaCoverLoader coverLoader;
    /**
     * The snapshot currently published; onDestroy nulls it so a late cover callback publishes
     * nothing.
     */
    private MediaPlaybackSnapshot shown;
    /**
     * The trimmed cover string that cover belongs to; starts empty so the first non-empty cover
     * counts as a change.
     */
    private String coverSource = "";
    private Bitmap cover;

    public static void setControls(Controls controls) {
        sControls = controls;
    }

    /**
     * The snapshot is stored before the start intent is sent, so the command always finds the
     * latest one. Several quick pushes may all show the newest snapshot. A null snapshot makes the
     * service stop itself.
     */
    public static void pushState(Context context, MediaPlaybackSnapshot snapshot) {
        sSnapshot = snapshot;
        Intent intent = new Intent(context, MediaPlaybackService.class).setAction(ACTION_UPDATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Clearing the snapshot first means an UPDATE command still queued finds null and calls
     * stopSelf instead of showing stale state.
     */
    public static void stopSession(Context context) {
        sSnapshot = null;
        context.stopService(new Intent(context, MediaPlaybackService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        coverLoader = new MediaCoverLoader();
        session = new MediaSession(this, "TnNowPlaying");
        // The session exposes no track list, so next and previous are mapped onto the same
        // 15-second skips as fast forward and rewind.
        session.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                remote(ACTION_PLAY);
            }

            @Override
            public void onPause() {
                remote(ACTION_PAUSE);
            }

            @Override
            public void onSeekTo(long pos) {
                // Seek goes straight to Controls and bypasses remote(), because a position cannot
                // travel in an action string.
                Controls c = sControls;
                if (c != null) c.onRemoteSeekTo(pos);
            }

            @Override
            public void onFastForward() {
                remote(ACTION_SKIP_FORWARD);
            }

            @Override
            public void onSkipToNext() {
                remote(ACTION_SKIP_FORWARD);
            }

            @Override
            public void onRewind() {
                remote(ACTION_SKIP_BACKWARD);
            }

            @Override
            public void onSkipToPrevious() {
                remote(ACTION_SKIP_BACKWARD);
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW keeps the entry silent; recreating an existing channel is harmless.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "正在播放", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action is ignored.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_UPDATE.equals(action)) {
            MediaPlaybackSnapshot snapshot = sSnapshot;
            // A stopSession between pushState and this command leaves null here, so the service
            // stops rather than showing nothing.
            if (snapshot == null) {
                stopSelf();
            } else {
                show(snapshot);
            }
        } else if (action != null) {
            // 通知栏按钮
            remote(action);
        }
        // The service is not recreated after its process dies; Flutter has to push state again.
        return START_NOT_STICKY;
    }

    /** 会话回调与通知按钮的远程命令，交给 Controls。 */
    private static void remote(String action) {
        Controls c = sControls;
        if (c == null) {
            TnLogUtil.eDebug(TAG, "无 Controls，丢弃远程命令 " + action);
        } else if (ACTION_PLAY.equals(action)) {
            c.onRemotePlay();
        } else if (ACTION_PAUSE.equals(action)) {
            c.onRemotePause();
        } else if (ACTION_SKIP_FORWARD.equals(action)) {
            c.onRemoteSkipForward(SKIP_SECONDS);
        } else if (ACTION_SKIP_BACKWARD.equals(action)) {
            c.onRemoteSkipBackward(SKIP_SECONDS);
        }
    }

    private void show(MediaPlaybackSnapshot snapshot) {
        shown = snapshot;
        // The source is trimmed before comparing, so "a.png" and " a.png " count as the same cover
        // and keep the loaded bitmap.
        String source = snapshot.cover.trim();
        // A new source drops the old bitmap, so the new title never shows with the previous item's
        // art.
        if (!source.equals(coverSource)) {
            coverSource = source;
            cover = null;
        }
        // Publishing before the load starts shows title and state at once; the art follows when it
        // arrives.
        publish();
        coverLoader.load(source, (loaded, bitmap) -> {
            // 封面异步到达时会话可能已换了封面或已停止
            if (shown != null && loaded.equals(coverSource) && bitmap != cover) {
                cover = bitmap;
                publish();
            }
        });
    }

    /**
     * Requires shown to be non-null: show sets it first, and the cover callback checks it.
     */
    private void publish() {
        MediaPlaybackSnapshot s = shown;
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, s.title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, s.durationMs);
        if (cover != null) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, cover);
        }
        session.setMetadata(metadata.build());
        // Waiting wins over playing, so a snapshot with both flags shows STATE_BUFFERING;
        // otherwise isPlaying chooses PLAYING or PAUSED.
        int state = s.isWaiting ? PlaybackState.STATE_BUFFERING
                : s.isPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // The advertised actions match what the callback handles, including next and previous,
        // which map to skips.
        session.setPlaybackState(new PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                        | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD
                        | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_NEXT
                        | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                .setState(state, s.positionMs, s.rate, SystemClock.elapsedRealtime())
                .build());
        session.setActive(true);
        // Called on every publish so the service stays foreground after startForegroundService and
        // the notification follows each change.
        startForeground(NOTIFICATION_ID, notification(s));
        TnLogUtil.debug(TAG, "会话已更新 title=" + s.title + " state=" + state + " cover=" + (cover != null));
    }

    private Notification notification(MediaPlaybackSnapshot s) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        // Button order is back, play or pause, forward, so compact indices 0, 1 and 2 show all
        // three. The notification is ongoing only while playing, so a paused entry can be
        // dismissed. The large icon is null until a cover loads.
        builder.setSmallIcon(R.mipmap.icon_playing)
                .setContentTitle(s.title)
                .setLargeIcon(cover)
                .setContentIntent(openDetailIntent())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOngoing(s.isPlaying)
                .addAction(action(R.mipmap.icon_fallback, "后退", ACTION_SKIP_BACKWARD))
                .addAction(s.isPlaying ? action(R.mipmap.icon_pause, "暂停", ACTION_PAUSE)
                        : action(R.mipmap.icon_playing, "播放", ACTION_PLAY))
                .addAction(action(R.mipmap.icon_forward, "快进", ACTION_SKIP_FORWARD))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2));
        return builder.build();
    }

    private Notification.Action action(int icon, String title, String action) {
        // Each button is a PendingIntent that restarts this service with its action, landing in
        // onStartCommand and then remote().
        return new Notification.Action.Builder(Icon.createWithResource(this, icon), title, serviceIntent(action))
                .build();
    }

    /** 点开通知直接启动界面（系统不允许经服务跳板启动界面）。 */
    private PendingIntent openDetailIntent() {
        // With no launch intent there is no content intent, and tapping the notification does
        // nothing.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return launch == null ? null : PendingIntent.getActivity(this, 0, launch.putExtra(EXTRA_OPEN_DETAIL, true),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(this, MediaPlaybackService.class).setAction(action);
        // Using the action's hash as request code gives each button its own PendingIntent, so
        // FLAG_UPDATE_CURRENT on one cannot overwrite another.
        return PendingIntent.getService(this, action.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        // Cleared before release so a cover callback after this point fails its shown != null
        // check.
        shown = null;
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(STOP_FOREGROUND_REMOVE);
        session.setActive(false);
        session.release();
        coverLoader.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
