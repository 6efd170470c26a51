/*
 * Quick Settings tile that launches recording through a deep-link URI and shows whether recording
 * is in progress. When the system starts listening or the tile is added, applyState reads static
 * recording state from ShellFlutterActivity and sets the tile to active or inactive. Other code
 * calls requestUpdate to ask the system to bind the tile again, which leads back to
 * onStartListening and applyState. A click goes through unlockAndRun, so on a locked device the
 * launch waits for unlock; launchQuickRecord chooses the PendingIntent or Intent overload by API
 * level.
 */
package com.bradarex.tingnaoai.tile;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.SchemeHandlerActivity;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.TnApplicaion;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.Locale;

/**
 * 快捷设置瓷砖：单击投递 scheme 拉起录音。
 *
 * <p>录音中瓷砖显示为 {@link Tile#STATE_ACTIVE}，否则为 {@link Tile#STATE_INACTIVE}；
 * 标签与图标固定不变。录音状态变化时可调用 {@link #requestUpdate()} 刷新。
 */
public class TnQuickRecordTileService extends TileService {

    private static final String TAG = "TnQuickRecordTileService";
    private static final String QUICK_RECORD_SCHEME =
            "tingnao://home?type=startRecord&source=qs_tile";

    @Override
    public void onStartListening() {
        super.onStartListening();
        TnLogUtil.debug(TAG, "onStartListening");
        // The tile object can only be updated while listening, so state is pushed at the start of
        // each listening window.
        applyState();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        TnLogUtil.debug(TAG, "onStopListening");
    }

    /** 用户刚把瓷砖拖进快速设置 → 强刷一次状态。 */
    @Override
    public void onTileAdded() {
        super.onTileAdded();
        TnLogUtil.debug(TAG, "onTileAdded 用户已添加 Tile");
        applyState();
    }

    /** 用户把瓷砖从快速设置拖出去：仅打日志。 */
    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        TnLogUtil.debug(TAG, "onTileRemoved 用户已移除 Tile");
    }

    /**
     * 请求系统重新进入监听态以刷新本瓷砖；失败时只打日志。
     */
    public static void requestUpdate() {
        try {
            // A null application instance skips the request with a warning log.
            TnApplicaion app = TnApplicaion.getInstance();
            if (app == null) {
                TnLogUtil.wDebug(TAG, "requestUpdate 跳过: appContext 为空");
                return;
            }
            ComponentName component = new ComponentName(app, TnQuickRecordTileService.class);
            // The system responds by binding this service and calling onStartListening, which runs
            // applyState.
            TileService.requestListeningState(app, component);
            TnLogUtil.debug(TAG, "requestUpdate 已请求刷新监听态");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "requestUpdate 失败: " + e.getMessage());
        }
    }

    private void applyState() {
        // getQsTile is null outside a listening window, in which case nothing is changed.
        Tile tile = getQsTile();
        if (tile == null) {
            TnLogUtil.wDebug(TAG, "applyState 跳过: getQsTile 为空(Tile 未就绪)");
            return;
        }
        try {
            // Only recording decides the tile state; paused and seconds are read for the log line.
            boolean recording = ShellFlutterActivity.isShellRecording();
            boolean paused = ShellFlutterActivity.isShellRecordPaused();
            long seconds = ShellFlutterActivity.getShellRecordDurationSeconds();
            TnLogUtil.debug(TAG, "applyState recording=" + recording
                    + " paused=" + paused
                    + " seconds=" + seconds);

            String label = getString(R.string.tile_quick_record_label);
            tile.setLabel(label);
            tile.setContentDescription(label);
            // 录音中显示为激活态
            tile.setState(recording ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
            tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_record));

            // Setter calls have no visible effect until updateTile sends them to the system.
            tile.updateTile();
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "applyState 失败: " + e.getMessage());
        }
    }

    /**
     * Formats seconds as minutes:seconds; for example 125 becomes "02:05", and 3725 becomes
     * "62:05" because minutes are not split into hours.
     */
    private static String formatDuration(long seconds) {
        // Negative input is clamped, so -5 formats as "00:00".
        long s = Math.max(0L, seconds);
        long mm = s / 60L;
        long ss = s % 60L;
        return String.format(Locale.CHINA, "%02d:%02d", mm, ss);
    }

    @Override
    public void onClick() {
        super.onClick();
        // isLocked and isSecure are logged so the unlock path taken by unlockAndRun can be traced.
        TnLogUtil.debug(TAG, "onClick isLocked=" + isLocked() + " isSecure=" + isSecure());
        // 锁屏时先请求解锁，解锁后再拉起录音
        unlockAndRun(this::launchQuickRecord);
    }

    private void launchQuickRecord() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(QUICK_RECORD_SCHEME));
            intent.setClass(this, SchemeHandlerActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 the PendingIntent overload is used; the Intent overload is deprecated at
            // that level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                startActivityAndCollapse(pendingIntent);
            } else {
                startActivityAndCollapse(intent);
            }
            TnLogUtil.debug(TAG, "launchQuickRecord 已投递 scheme");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "launchQuickRecord 失败: " + e.getMessage());
        }
    }
}
