/*
 * Plays one audio file at a time with a single MediaPlayer and tracks its state in two flags,
 * isPlaying and isPaused, which the listeners and the public methods update together. play checks
 * the path, stops any current playback, builds a fresh player and prepares it asynchronously, and
 * the prepared listener then starts the sound. On a playback error the player is reset and the
 * same file is prepared again after one second, up to MAX_RETRY_COUNT times. Retries are posted to
 * a main-thread Handler, and stop cancels them.
 */
package com.ht.uni_internalrecord;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WavPlayer {
    
    private static final String TAG = "WavPlayer";
    private static final int MAX_RETRY_COUNT = 3;
    
    private final Context context;
    private MediaPlayer mediaPlayer;
    private final AtomicBoolean isPlaying = new AtomicBoolean(false);
    private final AtomicBoolean isPaused = new AtomicBoolean(false);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String currentFilePath;
    /**
     * Counts the errors already retried for the current file and is compared against
     * MAX_RETRY_COUNT in the error listener; play, completion and release set it back to zero.
     */
    private int retryCount = 0;

    public WavPlayer(Context context) {
        this.context = context;
        initMediaPlayer();
    }

    /**
     * Any existing player is released first, so only one native MediaPlayer is held at a time;
     * release also clears both flags and retryCount.
     */
    private void initMediaPlayer() {
        // 确保已经释放了旧的实例
        if (mediaPlayer != null) {
            release();
        }
        mediaPlayer = new MediaPlayer();
        setupMediaPlayerListeners();
    }
    
    private void setupMediaPlayerListeners() {
        if (mediaPlayer == null) return;
        
        // Playback starts only here, once prepareAsync has finished, so play returns true before
        // any sound begins.
        mediaPlayer.setOnPreparedListener(mp -> {
            mp.start();
            isPlaying.set(true);
            isPaused.set(false);
            Log.d(TAG, "开始播放WAV文件: " + currentFilePath);
        });

        mediaPlayer.setOnCompletionListener(mp -> {
            isPlaying.set(false);
            isPaused.set(false);
            Log.d(TAG, "WAV文件播放完成");
            retryCount = 0; // 重置重试计数
        });

        // Returning true marks the error as handled; returning false lets MediaPlayer go on to
        // call the completion listener.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, "播放出错: what=" + what + ", extra=" + extra);
            
            // 如果还有重试次数，尝试重新播放
            if (retryCount < MAX_RETRY_COUNT && currentFilePath != null) {
                retryCount++;
                Log.d(TAG, "尝试重新播放, 重试次数: " + retryCount);
                mainHandler.postDelayed(() -> {
                    try {
                        // reset returns the player to the idle state, which setDataSource
                        // requires.
                        mp.reset();
                        setupMediaPlayerListeners(); // 重新设置监听器
                        mp.setDataSource(context, Uri.fromFile(new File(currentFilePath)));
                        mp.prepareAsync();
                    } catch (Exception e) {
                        Log.e(TAG, "重试播放出错", e);
                    }
                    // On the last allowed attempt, both flags are cleared right after the new
                    // prepare is issued.
                    if (retryCount >= MAX_RETRY_COUNT) {
                        showToast("播放失败，请检查文件是否有效");
                        isPlaying.set(false);
                        isPaused.set(false);
                    }
                }, 1000); // 延迟1秒重试
                return true;
            } else {
                isPlaying.set(false);
                isPaused.set(false);
                showToast("播放出错");
                return false;
            }
        });
    }

    /**
     * 播放音频文件
     * @param filePath 文件路径
     * @return 是否开始播放
     */
    public synchronized boolean play(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            Log.e(TAG, "文件路径为空");
            showToast("文件路径无效");
            return false;
        }

        File file = new File(filePath);
        // A missing path or a directory is rejected without a log entry or toast.
        if (!file.exists() || !file.isFile()) {
            return false;
        }

        // stop also removes retries still pending for the previous file, so a delayed retry cannot
        // run against the new player.
        stop(); // 停止当前播放

        currentFilePath = filePath;
        retryCount = 0; // 重置重试计数

        try {
            initMediaPlayer(); // 确保使用新的MediaPlayer实例
            mediaPlayer.setDataSource(context, Uri.fromFile(file));
            // Here true means only that preparation has started; later failures arrive through the
            // error listener.
            mediaPlayer.prepareAsync();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "设置数据源出错", e);
            showToast("播放失败: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e(TAG, "播放出错", e);
            showToast("播放失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 停止播放
     */
    public synchronized void stop() {
        // Passing null removes every pending callback on this handler, and the handler only
        // carries retry tasks.
        mainHandler.removeCallbacksAndMessages(null); // 取消待执行的重试
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // After reset the player is idle and needs a new data source before it can play
                // again.
                mediaPlayer.reset(); // 重置MediaPlayer以便复用
                isPlaying.set(false);
                isPaused.set(false);
                Log.d(TAG, "停止播放");
            } catch (Exception e) {
                Log.e(TAG, "停止播放出错", e);
            }
        }
    }

    /**
     * 暂停播放
     */
    public synchronized void pause() {
        // Pausing sets isPaused and clears isPlaying, so these methods never leave both flags
        // true.
        if (mediaPlayer != null && isPlaying.get() && !isPaused.get()) {
            try {
                mediaPlayer.pause();
                isPaused.set(true);
                isPlaying.set(false);
                Log.d(TAG, "暂停播放");
            } catch (Exception e) {
                Log.e(TAG, "暂停播放出错", e);
            }
        }
    }

    /**
     * 恢复播放
     */
    public synchronized void resume() {
        // Only a paused player can resume; a stopped or completed one must go through play again.
        if (mediaPlayer != null && isPaused.get()) {
            try {
                mediaPlayer.start();
                isPlaying.set(true);
                isPaused.set(false);
                Log.d(TAG, "恢复播放");
            } catch (Exception e) {
                Log.e(TAG, "恢复播放出错", e);
                // 如果恢复失败，尝试重新播放
                if (currentFilePath != null) {
                    // Falling back to play restarts the file from the beginning, not from the
                    // paused position.
                    play(currentFilePath);
                }
            }
        }
    }

    /**
     * 释放MediaPlayer资源
     */
    public synchronized void release() {
        // stop runs first so that pending retries are removed before the native player is freed,
        // and the finally block clears the state even if release throws.
        try {
            stop();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
                Log.d(TAG, "释放MediaPlayer资源");
            }
        } catch (Exception e) {
            Log.e(TAG, "释放资源出错", e);
        } finally {
            isPlaying.set(false);
            isPaused.set(false);
            retryCount = 0;
        }
    }

    /**
     * 检查是否正在播放
     * @return 是否正在播放
     */
    public boolean isPlaying() {
        return isPlaying.get();
    }

    /**
     * 检查是否已暂停
     * @return 是否已暂停
     */
    public boolean isPaused() {
        return isPaused.get();
    }

    private void showToast(String message) {}
}
