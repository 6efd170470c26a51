/*
 * Polls every two seconds on the main looper to decide whether any audio or media is playing, and
 * tells a listener only when that yes/no result flips. startMonitoring gets AudioManager and
 * MediaSessionManager from the application context and posts mCheckRunnable. Each run calls
 * performDetection, which combines AudioManager.isMusicActive with a scan of media sessions in
 * STATE_PLAYING, then re-posts itself while mIsMonitoring stays true. stopMonitoring clears the
 * flag, removes the pending post and resets the last state, so a later start reports the first
 * playing result again.
 */
package com.bradarex.tingnaoai.audiorecord;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.Looper;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioPlaybackMonitor {
    private static final String TAG = "TNPlaybackMonitor ";
    private static final long CHECK_INTERVAL = 2000;

    private Context mContext;
    private AudioManager mAudioManager;
    private MediaSessionManager mMediaSessionManager;
    /**
     * Volatile because the runnable reads it on the main looper thread, while start and stop may
     * be called from another thread.
     */
    private volatile boolean mIsMonitoring = false;
    private Handler mHandler;

    private OnPlaybackDetectedListener mListener;
    /**
     * Starts false, so a first detection of "not playing" fires no callback; only a change to
     * playing is reported.
     */
    private boolean mLastPlaybackState = false;

    public interface OnPlaybackDetectedListener {
        void onPlaybackStateChanged(PlaybackInfo info);
    }

    public static class PlaybackInfo {
        public boolean isPlaying;
        public List<String> playingApps;
        
        public PlaybackInfo(boolean isPlaying, List<String> playingApps) {
            this.isPlaying = isPlaying;
            // A null list becomes an empty one, so listeners can iterate playingApps without a
            // null check.
            this.playingApps = playingApps != null ? playingApps : new ArrayList<>();
        }
    }

    public void setOnPlaybackDetectedListener(OnPlaybackDetectedListener listener) {
        this.mListener = listener;
    }

    public void startMonitoring(Context context) {
        // Without this guard a second call would post mCheckRunnable again and start a second
        // polling chain.
        if (mIsMonitoring) {
            TnLogUtil.debug(TAG, "监听已在运行，跳过");
            return;
        }

        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
        // Returns before setting mIsMonitoring, so a later call can try again.
        if (mAudioManager == null) {
            TnLogUtil.eDebug(TAG, "AudioManager 获取失败");
            return;
        }

        initMediaSessionManager();
        mHandler = new Handler(Looper.getMainLooper());
        mIsMonitoring = true;
        mLastPlaybackState = false;
        // The first check runs after one interval, not at once.
        mHandler.postDelayed(mCheckRunnable, CHECK_INTERVAL);
        TnLogUtil.debug(TAG, "音视频播放监听已启动");
    }

    public void stopMonitoring() {
        if (!mIsMonitoring) {
            return;
        }
        
        mIsMonitoring = false;
        if (mHandler != null) {
            mHandler.removeCallbacks(mCheckRunnable);
        }
        mLastPlaybackState = false;
        // startMonitoring fetches the manager again, so a restart gets a fresh instance.
        mMediaSessionManager = null;
        TnLogUtil.debug(TAG, "音视频播放监听已停止");
    }

    private void initMediaSessionManager() {
        try {
            mMediaSessionManager = (MediaSessionManager) mContext.getSystemService(Context.MEDIA_SESSION_SERVICE);
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "MediaSessionManager 初始化失败（可能缺少权限）: " + e.getMessage());
            mMediaSessionManager = null;
        }
    }

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsMonitoring) {
                return;
            }

            try {
                PlaybackInfo info = performDetection();
                
                // Example: the last state is false and this run detects true, so the listener is
                // called; if the next run is still true, nothing is sent.
                if (info.isPlaying != mLastPlaybackState) {
                    mLastPlaybackState = info.isPlaying;
                    TnLogUtil.debug(TAG, "播放状态变化: " + info.isPlaying + ", 播放App: " + info.playingApps);
                    
                    if (mListener != null) {
                        mListener.onPlaybackStateChanged(info);
                    }
                }
            } catch (Exception e) {
                // A failed check is skipped, but the re-post below still runs, so polling goes on.
                TnLogUtil.eDebug(TAG, "检测异常: " + e.getMessage());
            }

            // Re-checked so that a stop during this run keeps the chain from posting again.
            if (mIsMonitoring) {
                mHandler.postDelayed(this, CHECK_INTERVAL);
            }
        }
    };

    private PlaybackInfo performDetection() {
        List<String> playingApps = checkViaMediaSession();
        // Sessions are scanned first so the package list is filled even when AudioManager already
        // reports music; active audio with no readable sessions still counts as playing, with an
        // empty list.
        boolean isPlaying = checkViaAudioManager() || !playingApps.isEmpty();
        return new PlaybackInfo(isPlaying, playingApps);
    }

    private boolean checkViaAudioManager() {
        try {
            return mAudioManager != null && mAudioManager.isMusicActive();
        } catch (Exception e) {
            return false;
        }
    }

    private List<String> checkViaMediaSession() {
        List<String> playingPackages = new ArrayList<>();
        
        try {
            if (mMediaSessionManager != null) {
                List<MediaController> controllers = mMediaSessionManager.getActiveSessions(
                    getNotificationListenerComponent()
                );
                
                if (controllers != null) {
                    for (MediaController controller : controllers) {
                        PlaybackState state = controller.getPlaybackState();
                        // Only STATE_PLAYING counts; paused or buffering sessions are left out,
                        // and a package with two playing sessions is added twice.
                        if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                            String packageName = controller.getPackageName();
                            playingPackages.add(packageName);
                            TnLogUtil.debug(TAG, "MediaSession 检测到播放中: " + packageName);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            // No permission to read media sessions; the AudioManager check still applies
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "MediaSession 检测异常: " + e.getMessage());
        }
        
        // Never null: this is empty when there is no manager, no playing session, or an exception.
        return playingPackages;
    }

    private ComponentName getNotificationListenerComponent() {
        return null;
    }

    public boolean isMonitoring() {
        return mIsMonitoring;
    }
}
