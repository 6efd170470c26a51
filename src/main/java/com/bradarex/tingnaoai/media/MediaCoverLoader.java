/*
 * Loads a cover image from an http(s) URL or a local file path on one background thread,
 * downscales it and delivers it to a callback on the main thread. Each load call records its
 * source in pendingSource, and a background result is delivered only if it still matches, so the
 * newest request wins. The last delivered result is kept in loadedSource and loadedBitmap so that
 * repeating the same source answers synchronously. shutdown clears this state and stops the
 * executor.
 */
package com.bradarex.tingnaoai.media;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 封面异步加载。
 *
 * 远程解码走 HttpURLConnection + BitmapFactory，都是阻塞型调用，这里用单线程 executor
 * 在后台做，回调投到主线程落图。请求粘性：
 *   - 同一 source 已经加载成功 => 直接同步返回
 *   - 新的 source 来了 => 旧的异步结果直接丢弃（比对 pendingSource）
 */
@NBSInstrumented
final class MediaCoverLoader {

    private static final String TAG = "TN_MEDIA/Cover ";

    /**
     * Used as both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 10_000;
    /**
     * Limit on the longest side, so 1024x768 becomes 512x384 and 400x300 is kept as is.
     */
    private static final int MAX_COVER_PX = 512;

    interface Callback {
        void onLoaded(@NonNull String source, @Nullable Bitmap bitmap);
    }

    /**
     * One thread decodes requests in submission order, so a stale request still runs to the end
     * before a newer one starts.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Written by load and read later in the main-thread post, so the check there sees the latest
     * request.
     */
    private volatile String pendingSource;
    private String loadedSource;
    private Bitmap loadedBitmap;

    void load(String rawSource, @NonNull Callback callback) {
        // A null or whitespace-only source becomes empty and takes the empty path.
        String source = rawSource == null ? "" : rawSource.trim();
        if (TextUtils.isEmpty(source)) {
            // With pendingSource null, any in-flight result fails the match and is dropped.
            pendingSource = null;
            // 空源：直接回空
            callback.onLoaded("", null);
            return;
        }
        // A failed decode stores the source with a null bitmap, so asking for that source again
        // fetches it again.
        if (source.equals(loadedSource) && loadedBitmap != null) {
            // 让仍在进行中的旧请求结果作废
            pendingSource = source;
            callback.onLoaded(source, loadedBitmap);
            return;
        }
        pendingSource = source;
        executor.execute(() -> {
            Bitmap bitmap = decode(source);
            mainHandler.post(() -> {
                // Checked when the result is delivered, not when the request was submitted.
                if (!source.equals(pendingSource)) {
                    TnLogUtil.debug(TAG, "封面结果已过期，丢弃 source=" + source);
                    return;
                }
                // Cache fields are written only here, on the main thread, after the match
                // succeeds.
                loadedSource = source;
                loadedBitmap = bitmap;
                callback.onLoaded(source, bitmap);
            });
        });
    }

    @Nullable
    private Bitmap decode(@NonNull String source) {
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                return decodeRemote(source);
            }
            File file = new File(source);
            if (!file.exists()) {
                TnLogUtil.eDebug(TAG, "本地封面不存在 path=" + source);
                return null;
            }
            return scale(NBSBitmapFactoryInstrumentation.decodeFile(source));
        } catch (Throwable throwable) {
            TnLogUtil.eDebug(TAG, "封面加载失败 source=" + source + " err=" + throwable.getMessage());
            return null;
        }
    }

    @Nullable
    private Bitmap decodeRemote(@NonNull String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) NBSInstrumentation.openConnection(new URL(url).openConnection());
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        try (InputStream inputStream = connection.getInputStream()) {
            return scale(NBSBitmapFactoryInstrumentation.decodeStream(inputStream));
        } finally {
            // Runs after try-with-resources has closed the stream.
            connection.disconnect();
        }
    }

    @Nullable
    private Bitmap scale(@Nullable Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_COVER_PX) {
            return bitmap;
        }
        // For a 2000x1000 image the ratio is 0.256, giving 512x256.
        float ratio = (float) MAX_COVER_PX / longest;
        Bitmap scaled = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * ratio),
                Math.round(bitmap.getHeight() * ratio),
                true
        );
        // createScaledBitmap can return the same instance, so the source bitmap is recycled only
        // when a new one was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    void shutdown() {
        pendingSource = null;
        loadedSource = null;
        loadedBitmap = null;
        // A result already posted to the main thread still runs its check, but with pendingSource
        // null it is dropped.
        executor.shutdownNow();
    }
}
