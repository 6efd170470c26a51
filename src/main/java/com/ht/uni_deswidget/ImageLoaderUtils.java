/*
 * Fetches a bitmap for a URL and hands it to a callback. It checks a process-wide in-memory LRU
 * cache first, then a file in the app cache directory, and only then downloads on an AsyncTask.
 * Both caches are keyed by the MD5 hex of the URL, and a downloaded bitmap is stored in both
 * before the callback runs. Cache hits call back synchronously on the caller's thread. A download
 * reads the image size first, then fetches again to decode a downsampled RGB_565 bitmap.
 */
package com.ht.uni_deswidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;

import com.networkbench.agent.impl.instrumentation.NBSInstrumentation;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 图片加载工具类，用于为小组件从网络加载图片
 */
public class ImageLoaderUtils {
    private static final String TAG = "ImageLoaderUtils";
    private static final int CONNECT_TIMEOUT = 5000; // 连接超时时间(毫秒)
    private static final int READ_TIMEOUT = 10000; // 读取超时时间(毫秒)
    /**
     * Target edge in pixels for calculateInSampleSize, used for both width and height; decoded
     * images can still exceed it because the sample size only grows in powers of two.
     */
    private static final int MAX_IMAGE_SIZE = 512; // 最大图片尺寸，避免内存问题
    /**
     * Measured in bytes, because sizeOf reports each bitmap's byte count; once the total passes
     * 10,485,760 bytes, the least recently used entries are evicted.
     */
    private static final int MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10MB缓存大小
    
    // 内存缓存
    private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(MAX_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    
    /**
     * 图片加载回调接口
     */
    public interface ImageLoadCallback {
        void onSuccess(Bitmap bitmap);
        void onError(Exception e);
    }
    
    /**
     * 从URL加载图片，结果通过回调返回
     * @param context 上下文
     * @param imageUrl 图片URL
     * @param callback 回调接口
     */
    public static void loadImage(Context context, String imageUrl, ImageLoadCallback callback) {

        try {
            if (TextUtils.isEmpty(imageUrl)) {
                // An empty or null URL is reported through onError rather than thrown.
                callback.onError(new IllegalArgumentException("图片URL为空"));
                return;
            }
            
            final String cacheKey = generateCacheKey(imageUrl);
            
            // 1. 检查内存缓存
            Bitmap cachedBitmap = memoryCache.get(cacheKey);
            // A recycled bitmap cannot be drawn, so it counts as a miss and the lookup falls
            // through to disk.
            if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                callback.onSuccess(cachedBitmap);
                return;
            }
            
            // 2. 检查磁盘缓存
            File diskCacheFile = getDiskCacheFile(context, cacheKey);
            if (diskCacheFile.exists()) {
                try {
                    Bitmap diskBitmap = loadBitmapFromFile(diskCacheFile.getAbsolutePath());
                    // A file that fails to decode gives null and falls through to the network
                    // download, which rewrites it.
                    if (diskBitmap != null) {
                        // 将磁盘缓存的图片也放入内存缓存
                        memoryCache.put(cacheKey, diskBitmap);
                        callback.onSuccess(diskBitmap);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 3. 从网络下载
            new ImageLoadTask(context, imageUrl, cacheKey, callback).execute();
        } catch (Exception e) {
            e.getMessage();
        }
    }
    
    /**
     * 图片加载任务
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private Context context;
        private String imageUrl;
        private String cacheKey;
        private ImageLoadCallback callback;
        /**
         * Set by doInBackground when the download throws, so onPostExecute can pass the real cause
         * to onError instead of the generic message.
         */
        private Exception error;
        
        public ImageLoadTask(Context context, String imageUrl, String cacheKey, ImageLoadCallback callback) {
            // The application context is kept because the task outlives this call and only needs a
            // context for the cache directory.
            this.context = context.getApplicationContext();
            this.imageUrl = imageUrl;
            this.cacheKey = cacheKey;
            this.callback = callback;
        }
        
        /**
         * Runs on a worker thread; onPostExecute, which calls back, then runs on the main thread.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                return downloadImage(imageUrl);
            } catch (Exception e) {
                error = e;
                return null;
            }
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            try {
                if (bitmap != null) {
                    // 保存到内存缓存和磁盘缓存
                    memoryCache.put(cacheKey, bitmap);
                    // The disk write happens on the main thread, before the callback is told.
                    saveBitmapToDisk(context, bitmap, cacheKey);
                    callback.onSuccess(bitmap);
                } else {
                    // A null bitmap with no recorded error means the downloaded data could not be
                    // decoded.
                    Exception e = error != null ? error : new Exception("下载图片失败");
                    callback.onError(e);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * 从网络下载图片
         */
        private Bitmap downloadImage(String urlString) throws IOException {
            Bitmap bitmap = null;
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setDoInput(true);
                
                // 检查响应码
                int responseCode = connection.getResponseCode();
                // Any status other than 200 becomes an IOException that reaches onError.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP错误码: " + responseCode);
                }
                
                // 获取输入流
                inputStream = new BufferedInputStream(connection.getInputStream());
                
                // 使用BitmapFactory.Options优化内存使用
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
                // allocated.
                options.inJustDecodeBounds = true;
                // Reading the bounds consumes the stream, which is why it is closed and the image
                // is requested a second time for the real decode.
                BitmapFactory.decodeStream(inputStream, null, options);
                
                // 关闭当前流
                inputStream.close();
                connection.disconnect();
                
                // 计算采样大小
                options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_SIZE, MAX_IMAGE_SIZE);
                options.inJustDecodeBounds = false;
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops transparency.
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用较少内存的配置
                
                // 重新连接并加载实际图片
                connection = (HttpURLConnection) NBSInstrumentation.openConnection(url.openConnection());
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setDoInput(true);
                inputStream = new BufferedInputStream(connection.getInputStream());
                
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                
            } finally {
                // Closes whichever stream and connection are current: the second pair on success,
                // or whichever was open when an exception occurred.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        // 忽略关闭异常
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            
            return bitmap;
        }
    }
    
    /**
     * 计算图片采样大小，避免内存溢出
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // Example: for 2000x1500 the halves are 1000x750; at sample 1 both are at least 512, so it
        // becomes 2, then 500 is below 512 and the loop stops, giving 2 and a 1000x750 decode. An
        // image of 512x512 or smaller keeps 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    /**
     * 生成缓存key
     */
    private static String generateCacheKey(String url) {
        try {
            // MD5 turns any URL into a fixed 32-character hex string usable as a file name.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(url.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xFF keeps negative bytes positive, and a single digit such as a
                // for 10 is padded to 0a so every byte gives two characters.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() == 1) {
                    sb.append('0');
                }
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // The fallback key is the decimal hashCode, which can start with a minus sign.
            return String.valueOf(url.hashCode());
        }
    }
    
    /**
     * 获取磁盘缓存文件
     */
    private static File getDiskCacheFile(Context context, String cacheKey) {
        File cacheDir = new File(context.getCacheDir(), "widget_images");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        return new File(cacheDir, cacheKey + ".png");
    }
    
    /**
     * 保存图片到磁盘缓存
     */
    private static void saveBitmapToDisk(Context context, Bitmap bitmap, String cacheKey) {
        try {
            File cacheFile = getDiskCacheFile(context, cacheKey);
            FileOutputStream fos = new FileOutputStream(cacheFile);
            // The file keeps the .png name from getDiskCacheFile, and an IOException simply leaves
            // no disk copy.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (IOException e) {
            // 忽略缓存保存异常
        }
    }
    
    /**
     * 从文件加载Bitmap
     */
    private static Bitmap loadBitmapFromFile(String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Disk hits decode without a sample size, at the stored file's full dimensions, in
            // RGB_565.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            FileInputStream fis = new FileInputStream(filePath);
            Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
            fis.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * 清理过期的磁盘缓存
     */
    public static void clearExpiredCache(Context context) {
        try {
            File cacheDir = new File(context.getCacheDir(), "widget_images");
            if (cacheDir.exists()) {
                File[] files = cacheDir.listFiles();
                if (files != null) {
                    long currentTime = System.currentTimeMillis();
                    // 7 days is 604,800,000 milliseconds, which fits in an int before being
                    // subtracted from the long time.
                    long oneWeekAgo = currentTime - 7 * 24 * 60 * 60 * 1000; // 7天前
                    
                    for (File file : files) {
                        // A file is written when its image is downloaded, so its age counts from
                        // that download, and only files older than a week are deleted.
                        if (file.lastModified() < oneWeekAgo) {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
