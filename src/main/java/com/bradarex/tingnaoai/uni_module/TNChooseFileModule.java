/*
 * Lets a uni-app page pick files with the system picker, copies each picked content URI into the
 * app's external cache directory, and returns a JSON description of every copy. chooseFile stores
 * the JS callback in currentCallback and starts the picker. onActivityResult takes that callback,
 * clears the field, and on a new thread runs copyUriToFile and then getFileInfo for each returned
 * URI before answering with {"tempFiles": [...]}. getFileInfo adds size, MIME type and type group,
 * dimensions or duration, and a creation time. That time comes from getFileCreateDate, which tries
 * its sources in a fixed order, each returning 0 when it finds nothing.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 选择文件模块
 * 支持所有文件类型选择
 */
@NBSInstrumented
public class TNChooseFileModule extends UniModule {
    private static final String TAG = "TNChooseFileModule ";
    /**
     * onActivityResult compares against this code to recognise the picker's result; results with
     * any other request code are left to the superclass only.
     */
    private static final int REQUEST_CODE = 12000;
    /**
     * Used as the size of both buffered streams and as the chunk size of the copy loop: 262,144
     * bytes per read.
     */
    private static final int BUFFER_SIZE = 256 * 1024; // 256KB缓冲区，优化大文件复制性能
    /**
     * Holds the caller between chooseFile and onActivityResult; it is cleared as soon as a
     * matching result arrives, so each stored callback receives at most one picker result.
     */
    private UniJSCallback currentCallback = null;

    /**
     * 选择文件
     * @param options {selectAll: boolean} selectAll参数用于控制选择文件的类型范围
     *                当selectAll为true（默认）时允许选择所有文件
     *                当selectAll为false时，只允许选择音频和视频文件
     * @param callback UniJSCallback
     */
    @UniJSMethod(uiThread = true)
    public void chooseFile(JSONObject options, UniJSCallback callback) {
        try {
            // Without an instance context no activity can launch the picker, so the caller is
            // answered at once with an empty array and nothing is stored.
            if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null) {
                if (callback != null) {
                    callback.invoke(new JSONArray());
                }
                return;
            }

            // Stored before the picker starts; a second chooseFile call before the result arrives
            // replaces it, so only the latest caller receives that result.
            currentCallback = callback;

            // 获取selectAll参数，默认true
            boolean selectAll = true;
            // A null options object or a missing key keeps the default of true, meaning any type
            // may be picked.
            if (options != null && options.containsKey("selectAll")) {
                selectAll = options.getBoolean("selectAll");
            }

            TnLogUtil.debug(TAG, "chooseFile文件类型：" + selectAll);

            // 创建文件选择Intent
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            
            if (!selectAll) {
                // 限制只能选择音频和视频文件
                String[] mimeTypes = {"audio/*", "video/*"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            // 支持多选（如果设备支持）
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // CATEGORY_OPENABLE asks only for URIs that can be opened as streams, which
            // copyUriToFile needs because it reads through openInputStream.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // 允许选择多个文件
                // The ten-item limit is only requested through these extras; onActivityResult
                // itself processes every item the picker returns, with no count check.
                intent.putExtra("android.intent.extra.MAX_ITEMS", 10); // 限制最多选择10个
                intent.putExtra("max_select_count", 10); // 兼容不同设备的自定义字段


            // The context is cast to Activity so startActivityForResult can be used; the answer
            // returns through onActivityResult tagged with REQUEST_CODE.
            Activity activity = (Activity) mUniSDKInstance.getContext();
            // A null resolveActivity result means no installed app can handle the intent, so the
            // caller gets an empty array instead of a tempFiles object.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, REQUEST_CODE);
            } else {
                // 没有可处理的Activity，返回空数组
                if (callback != null) {
                    callback.invokeAndKeepAlive(new JSONArray());
                }
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass is called first so its own handling of activity results still happens
        // before this module checks the request code.
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == REQUEST_CODE) {
            // The callback is captured in a final local and the field is cleared before the thread
            // starts. The worker therefore answers only this request, even if chooseFile is called
            // again while copies are running.
            final UniJSCallback callback = currentCallback;
            currentCallback = null;
            // Picked files can be large, so they are copied off the main thread, and the callback
            // answers once the copies are done.
            new Thread(() -> {
                try {
                    if (callback != null) {
                        JSONArray tempFiles = new JSONArray();

                        // A cancelled pick or null data skips all copying but still answers with
                        // an empty tempFiles array.
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            try {
                                Context context = mUniSDKInstance.getContext();

                                // Multi-select results come in ClipData, single picks may come
                                // only through getData. ClipData is checked first, so when both
                                // are present only the ClipData items are processed.
                                if (data.getClipData() != null) {
                                    // 多选文件
                                    int count = data.getClipData().getItemCount();
                                
                                    // Items are copied and described in pick order. An item is
                                    // dropped when its copy yields an empty path or its
                                    // description is null, so tempFiles can hold fewer entries
                                    // than count.
                                    for (int i = 0; i < count; i++) {
                                        Uri uri = data.getClipData().getItemAt(i).getUri();
                                        if (uri != null) {
                                            String filePath = copyUriToFile(context, uri);
                                            if (filePath != null && !filePath.isEmpty()) {
                                                JSONObject fileInfo = getFileInfo(context, filePath, uri);
                                                if (fileInfo != null) {
                                                    tempFiles.add(fileInfo);
                                                }
                                            }
                                        }
                                    }
                                } else if (data.getData() != null) {
                                    Uri uri = data.getData();
                                
                                    String filePath = copyUriToFile(context, uri);
                                    if (filePath != null && !filePath.isEmpty()) {
                                        JSONObject fileInfo = getFileInfo(context, filePath, uri);
                                        if (fileInfo != null) {
                                            tempFiles.add(fileInfo);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception here stops processing of the remaining items, but
                                // entries already added to tempFiles are still sent back.
                                e.printStackTrace();
                            }
                        }


                        TnLogUtil.debug(TAG, "chooseFile文件选择结果：" + tempFiles.toJSONString());
                    
                        // 返回结果
                        JSONObject result = new JSONObject();
                        // Every answer from this path has the same shape, an object whose single
                        // key tempFiles holds an array, possibly empty.
                        result.put("tempFiles", tempFiles);
                    
                        // Called from the worker thread once all copies and metadata reads have
                        // finished.
                        callback.invokeAndKeepAlive(result);
                    }
                } catch (Exception e) {
                }
            }).start();
        }
    }

    /**
     * 将URI复制到本地文件
     */
    private String copyUriToFile(Context context, Uri uri) {
        try {

            // The display name from the provider, or an empty string, is turned into a unique
            // cache name. The resolver's MIME type is used only to choose an extension when no
            // name was found.
            String fileName = getFileNameFromUri(context, uri);
            String mimeType = context.getContentResolver().getType(uri);
            String finalFileName = generateUniqueFileName(context, fileName, mimeType != null ? mimeType : "");

            // The copy lives in the external cache directory under the generated name;
            // FileOutputStream creates the file or truncates an existing one.
            File targetFile = new File(context.getExternalCacheDir(), finalFileName);

            BufferedInputStream bis = null;
            BufferedOutputStream bos = null;

            try {
                // 获取输入流（使用缓冲流提高读取性能）
                bis = new BufferedInputStream(context.getContentResolver().openInputStream(uri), BUFFER_SIZE);

                bos = new BufferedOutputStream(new FileOutputStream(targetFile), BUFFER_SIZE);

                // 使用更大的缓冲区，减少系统调用次数，提高大文件复制性能
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesRead;

                // read returns -1 at end of stream. Only bytesRead bytes are written, so a short
                // last read does not write stale bytes. For example, a 300,000-byte file can end
                // with a read of 37,856 bytes after one full 262,144-byte chunk.
                while ((bytesRead = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, bytesRead);
                }

                // 返回文件路径
                return targetFile.getAbsolutePath();

            } finally {
                // The path is computed before this finally block runs. Closing the output stream
                // flushes its 256 KB buffer to disk, and each close has its own try so one failing
                // close does not skip the other.
                try {
                    if (bis != null) {
                        bis.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure yields an empty string, which onActivityResult treats like null and
            // skips that item.
            return "";
        }
    }

    /**
     * Builds the cache file name. With no name it uses "temp_" plus the current milliseconds plus
     * an extension from the MIME type. For example, "image/png" gives "temp_<millis>.png", and no
     * existence check is made in that case. With a name, a clash in the cache directory is avoided
     * by inserting a timestamp before the extension.
     */
    private String generateUniqueFileName(Context context, String fileName, String mimeType) {
        String extension = "";
        String baseName = "";
        
        if (fileName == null || fileName.isEmpty()) {
            fileName = "temp_" + System.currentTimeMillis();
            if (mimeType != null && !mimeType.isEmpty()) {
                extension = getExtensionFromMimeType(mimeType);
            }
            fileName += extension;
        } else {
            // 提取文件扩展名和基础名称
            int lastDotIndex = fileName.lastIndexOf(".");
            // The split uses the last dot: "report.final.pdf" gives base "report.final" and
            // extension ".pdf", while ".nomedia" gives an empty base and extension ".nomedia".
            if (lastDotIndex >= 0) {
                extension = fileName.substring(lastDotIndex);
                baseName = fileName.substring(0, lastDotIndex);
            } else {
                baseName = fileName;
            }
            
            // 检查同名文件是否存在，如果存在则重命名
            File targetFile = new File(context.getExternalCacheDir(), fileName);
            // If "a.pdf" already exists it becomes "a_<millis>.pdf"; that renamed name is not
            // checked again.
            if (targetFile.exists()) {
                fileName = baseName + "_" + System.currentTimeMillis() + extension;
            }
        }

        return fileName;
    }

    /**
     * 从URI获取文件名
     */
    private String getFileNameFromUri(Context context, Uri uri) {
        // Starts empty, so a failed or empty query falls through to the URI-based fallback below;
        // getString may also return null, which that check covers.
        String fileName = "";
        Cursor cursor = null;
        
        try {
            // The projection asks only for DISPLAY_NAME, the "_display_name" column, which is the
            // same column name that OpenableColumns uses.
            cursor = context.getContentResolver().query(uri, 
                new String[]{android.provider.MediaStore.MediaColumns.DISPLAY_NAME}, 
                null, null, null);
            
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    fileName = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // 如果没找到，尝试从URI路径中获取
        if (fileName == null || fileName.isEmpty()) {
            try {
                String uriString = uri.toString();
                if (uriString.startsWith("content://")) {
                    String[] segments = uriString.split("/");
                    if (segments.length > 0) {
                        fileName = segments[segments.length - 1];
                        int queryIndex = fileName.indexOf("?");
                        if (queryIndex > 0) {
                            fileName = fileName.substring(0, queryIndex);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Every name, from either source, passes through toPlainFileName so it cannot carry
        // directory parts into the cache path.
        return toPlainFileName(fileName);
    }

    /**
     * 只保留文件名的最后一段，去掉其中的目录部分
     */
    private String toPlainFileName(String name) {
        // File.getName keeps only the text after the last separator, so "../../x.txt" becomes
        // "x.txt". A bare "." or "..", including what is left of "a/..", returns an empty string,
        // which sends generateUniqueFileName to its temp_ branch.
        if (name == null || name.isEmpty()) {
            return "";
        }
        String plain = new File(name).getName();
        if (".".equals(plain) || "..".equals(plain)) {
            return "";
        }
        return plain;
    }

    /**
     * 从MIME类型获取扩展名
     */
    private String getExtensionFromMimeType(String mimeType) {
        if (mimeType == null || mimeType.isEmpty()) {
            return "";
        }
        
        // MimeTypeMap returns null for an unknown type, which becomes an empty extension, so the
        // temp name then has no suffix.
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String extension = mime.getExtensionFromMimeType(mimeType);
        if (extension != null) {
            return "." + extension;
        } else {
            return "";
        }
    }

    /**
     * 获取文件信息
     */
    private JSONObject getFileInfo(Context context, String filePath, Uri uri) {
        try {
            // A null return here makes onActivityResult drop this entry.
            File file = new File(filePath);
            if (!file.exists()) {
                return null;
            }

            JSONObject fileInfo = new JSONObject();
            
            // 基本文件信息
            fileInfo.put("name", file.getName());

            // 文件大小（字节、千字节和格式化字符串）
            long fileSizeBytes = file.length();
            // size is kilobytes rounded to two decimals: 1,536 bytes gives 1.5, and 1,000 bytes
            // gives 0.98.
            double fileSizeKB = (fileSizeBytes / 1024.0);
            fileInfo.put("size", Math.round(fileSizeKB * 100.0) / 100.0); // 千字节，保留两位小数
            fileInfo.put("byteSize", fileSizeBytes); // 字节
            fileInfo.put("sizeFormatted", formatFileSize(fileSizeBytes)); // 格式化字符串
            
            // 文件路径
            fileInfo.put("tempFilePath", filePath);
            
            // 获取文件类型信息
            String mimeType = getMimeTypeFromFile(filePath);
            fileInfo.put("mimeType", mimeType);
            fileInfo.put("extension", getExtensionFromFilePath(filePath));
            
            // 获取文件创建日期（优先从原始文件或媒体数据库获取）
            long createTime = getFileCreateDate(context, uri, file);
            String formattedCreateTime = formatDateTime(createTime);
            fileInfo.put("createTime", formattedCreateTime);
            
            // 根据 MIME 类型判断文件类型
            String fileType = getFileTypeFromMimeType(mimeType);
            fileInfo.put("fileType", fileType);
            
            // 根据文件类型获取详细信息
            if ("image".equals(fileType)) {
                getImageInfo(filePath, fileInfo);
            } else if ("video".equals(fileType)) {
                getVideoInfo(filePath, fileInfo);
            } else if ("audio".equals(fileType)) {
                getAudioInfo(filePath, fileInfo);
            } else {
                // 其他文件类型使用默认值
                fileInfo.put("duration", 0.0);
                fileInfo.put("durationFormatted", "00:00");
                fileInfo.put("width", 0);
                fileInfo.put("height", 0);
            }
            
            return fileInfo;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 获取图片信息
     */
    private void getImageInfo(String filePath, JSONObject fileInfo) {
        try {
            // With inJustDecodeBounds only the image header is read and no pixels are allocated.
            // If decoding fails, BitmapFactory leaves outWidth and outHeight at -1, and those
            // values are stored as they are.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            NBSBitmapFactoryInstrumentation.decodeFile(filePath, options);
            
            fileInfo.put("width", options.outWidth);
            fileInfo.put("height", options.outHeight);
            fileInfo.put("duration", 0.0);
            fileInfo.put("durationFormatted", "00:00");
            
        } catch (Exception e) {
            e.printStackTrace();
            fileInfo.put("width", 0);
            fileInfo.put("height", 0);
            fileInfo.put("duration", 0.0);
            fileInfo.put("durationFormatted", "00:00");
        }
    }

    /**
     * 获取视频信息
     */
    private void getVideoInfo(String filePath, JSONObject fileInfo) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            
            // 获取时长信息
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Example: a METADATA_KEY_DURATION of "127450" gives duration 127.45 seconds and
            // durationFormatted "02:07".
            long durationMs = duration != null ? Long.parseLong(duration) : 0;
            double durationSec = durationMs > 0 ? (durationMs / 1000.0) : 0.0;
            fileInfo.put("duration", Math.round(durationSec * 100.0) / 100.0);
            
            // 格式化时长
            fileInfo.put("durationFormatted", formatDuration(durationMs));
            
            // 获取视频尺寸信息
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // A non-numeric width or height throws NumberFormatException. The catch then resets
            // all four keys to zero, overwriting the duration already written.
            fileInfo.put("width", width != null ? Integer.parseInt(width) : 0);

            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            fileInfo.put("height", height != null ? Integer.parseInt(height) : 0);
            
        } catch (Exception e) {
            e.printStackTrace();
            fileInfo.put("duration", 0.0);
            fileInfo.put("durationFormatted", "00:00");
            fileInfo.put("width", 0);
            fileInfo.put("height", 0);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取音频信息
     */
    private void getAudioInfo(String filePath, JSONObject fileInfo) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            // Same duration reading as for video. Audio has no frame size, so width and height are
            // always written as 0.
            retriever.setDataSource(filePath);
            
            // 获取时长信息
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long durationMs = duration != null ? Long.parseLong(duration) : 0;
            double durationSec = durationMs > 0 ? (durationMs / 1000.0) : 0.0;
            fileInfo.put("duration", Math.round(durationSec * 100.0) / 100.0);
            
            // 格式化时长
            fileInfo.put("durationFormatted", formatDuration(durationMs));
            
            // 音频没有尺寸
            fileInfo.put("width", 0);
            fileInfo.put("height", 0);
            
        } catch (Exception e) {
            e.printStackTrace();
            fileInfo.put("duration", 0.0);
            fileInfo.put("durationFormatted", "00:00");
            fileInfo.put("width", 0);
            fileInfo.put("height", 0);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 根据文件扩展名获取MIME类型
     */
    private String getMimeTypeFromFile(String filePath) {
        String extension = "";
        // The extension is lowercased before the MimeTypeMap lookup: "/x/Clip.MP4" gives "mp4",
        // then "video/mp4". With no dot the lookup is made with an empty string, and a null result
        // becomes "".
        int lastDotIndex = filePath.lastIndexOf(".");
        if (lastDotIndex >= 0) {
            extension = filePath.substring(lastDotIndex + 1).toLowerCase();
        }
        
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String mimeType = mime.getMimeTypeFromExtension(extension);
        
        return mimeType != null ? mimeType : "";
    }

    /**
     * 根据MIME类型获取文件类型组
     */
    private String getFileTypeFromMimeType(String mimeType) {
        // Only the top-level part of the MIME type matters, so "application/pdf" and an empty type
        // both fall into the "file" group.
        if (mimeType == null || mimeType.isEmpty()) {
            return "file";
        }
        
        if (mimeType.startsWith("image/")) {
            return "image";
        } else if (mimeType.startsWith("video/")) {
            return "video";
        } else if (mimeType.startsWith("audio/")) {
            return "audio";
        } else {
            return "file";
        }
    }

    /**
     * 从文件路径获取扩展名
     */
    private String getExtensionFromFilePath(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        
        int lastDotIndex = filePath.lastIndexOf(".");
        // A trailing dot, as in "name.", returns an empty extension instead of an empty substring
        // past the dot.
        if (lastDotIndex >= 0 && lastDotIndex < filePath.length() - 1) {
            return filePath.substring(lastDotIndex + 1).toLowerCase();
        }
        
        return "";
    }

    /**
     * 格式化文件大小为可读字符串
     */
    private String formatFileSize(long sizeBytes) {
        // Thresholds are powers of 1024, and 1024 * 1024 * 1024 still fits in an int. For example,
        // 1,536 bytes gives "1.5 KB" and 5,242,880 bytes gives "5.0 MB", since the rounded double
        // always prints at least one decimal.
        if (sizeBytes < 1024) {
            return sizeBytes + " B";
        } else if (sizeBytes < 1024 * 1024) {
            double sizeKB = sizeBytes / 1024.0;
            return Math.round(sizeKB * 100.0) / 100.0 + " KB";
        } else if (sizeBytes < 1024 * 1024 * 1024) {
            double sizeMB = sizeBytes / (1024.0 * 1024.0);
            return Math.round(sizeMB * 100.0) / 100.0 + " MB";
        } else {
            double sizeGB = sizeBytes / (1024.0 * 1024.0 * 1024.0);
            return Math.round(sizeGB * 100.0) / 100.0 + " GB";
        }
    }

    /**
     * 格式化毫秒时长为分:秒格式
     * @param durationMs 毫秒时长
     * @return 格式化后的时长字符串，如 "02:07"（2分7秒）
     */
    private String formatDuration(long durationMs) {
        // Zero, negative and missing durations all map to "00:00".
        if (durationMs <= 0) {
            return "00:00";
        }
        
        // 转换为秒
        long totalSeconds = durationMs / 1000;

        // Minutes are not wrapped into hours: 3,725,000 ms is 3,725 seconds and gives "62:05". The
        // leftover milliseconds are truncated, not rounded.
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds % 60;

        return String.format("%02d:%02d", minutes, seconds);

    }

    /**
     * 获取文件的创建日期（优先使用原始文件日期）
     */
    private long getFileCreateDate(Context context, Uri uri, File copiedFile) {
        // Sources are tried in order and the first positive value wins: provider columns,
        // DocumentFile, EXIF, media metadata, file attributes, a media-id lookup, and finally the
        // copy's lastModified. Each helper returns 0 on failure, which is what moves the search to
        // the next one.
        if (uri == null) {
            return copiedFile != null ? copiedFile.lastModified() : 0;
        }

        // 方法1: 从MediaStore获取原始文件的日期
        long mediaStoreDate = getFileDateFromMediaStore(context, uri);
        if (mediaStoreDate > 0) {
            return mediaStoreDate;
        }

        // 方法2: 从DocumentFile获取（适用于SAF）
        long documentDate = getFileDateFromDocumentFile(context, uri);
        if (documentDate > 0) {
            return documentDate;
        }

        // 方法3: 尝试从文件路径获取EXIF信息（对于图片）
        if (copiedFile != null) {
            long exifDate = getFileDateFromExif(copiedFile.getAbsolutePath());
            if (exifDate > 0) {
                return exifDate;
            }
        }

        // 方法4: 尝试从MediaMetadata获取（对于视频/音频）
        if (copiedFile != null) {
            long mediaMetadataDate = getFileDateFromMediaMetadata(copiedFile.getAbsolutePath());
            if (mediaMetadataDate > 0) {
                return mediaMetadataDate;
            }
        }

        // 方法5: 尝试从文件属性获取
        if (copiedFile != null) {
            long basicFileDate = getFileDateFromBasicAttributes(copiedFile.getAbsolutePath());
            if (basicFileDate > 0) {
                return basicFileDate;
            }
        }

        // 方法6: 尝试用URI中的媒体ID查询MediaStore获取时间
        long uriIdDate = getFileDateFromUriId(context, uri);
        if (uriIdDate > 0) {
            return uriIdDate;
        }

        // 方法7: 最后使用复制文件的lastModified作为最后备选
        // 注意：这会返回复制时间，不是文件的原始创建时间
        long lastModified = copiedFile != null ? copiedFile.lastModified() : 0;
        TnLogUtil.debug(TAG, "使用文件lastModified时间: " + lastModified);
        return lastModified;
    }

    /**
     * 从MediaStore获取原始文件的创建日期
     */
    private long getFileDateFromMediaStore(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // A null projection returns every column the provider has. Columns are found by name,
            // and a missing one gives index -1 and is skipped, so document providers without media
            // columns fall through to return 0.
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // 优先尝试获取DATE_TAKEN（拍摄日期，对于照片最准确）
                String[] possibleTakenColumns = {"datetaken", "datetaken"};
                for (String column : possibleTakenColumns) {
                    int takenIndex = cursor.getColumnIndex(column);
                    if (takenIndex >= 0) {
                        // datetaken is already in milliseconds and is returned as it is, unlike
                        // the two second-based columns below.
                        long takenDate = cursor.getLong(takenIndex);
                        if (takenDate > 0) {
                            return takenDate; // DATE_TAKEN已经是毫秒时间戳
                        }
                    }
                }

                // 尝试获取DATE_ADDED（添加日期）
                int dateAddedIndex = cursor.getColumnIndex("date_added");
                if (dateAddedIndex >= 0) {
                    long addedDate = cursor.getLong(dateAddedIndex);
                    if (addedDate > 0) {
                        // date_added and date_modified are seconds, so they are multiplied by
                        // 1000: a stored 1,000 becomes 1,000,000 ms.
                        return addedDate * 1000; // DATE_ADDED是秒，需要转换为毫秒
                    }
                }

                // 尝试获取DATE_MODIFIED（修改日期）
                int dateModifiedIndex = cursor.getColumnIndex("date_modified");
                if (dateModifiedIndex >= 0) {
                    long modifiedDate = cursor.getLong(dateModifiedIndex);
                    if (modifiedDate > 0) {
                        return modifiedDate * 1000; // DATE_MODIFIED是秒，需要转换为毫秒
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "从MediaStore获取文件时间失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * 从DocumentFile获取文件创建日期（适用于SAF - Storage Access Framework）
     */
    private long getFileDateFromDocumentFile(Context context, Uri uri) {
        try {
            // Only document URIs are handled here; other URIs, such as direct media URIs, return 0
            // without a lookup.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentFile documentFile = DocumentFile.fromSingleUri(context, uri);
                if (documentFile != null && documentFile.exists()) {
                    // DocumentFile的lastModified()返回的是文件的实际修改时间
                    long lastModified = documentFile.lastModified();
                    if (lastModified > 0) {
                        return lastModified;
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "从DocumentFile获取文件时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 从EXIF信息获取图片的拍摄日期（仅适用于图片）
     */
    private long getFileDateFromExif(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return 0;
        }

        try {
            // EXIF is read from the copy. Files without these tags leave all three checks unmet,
            // and files the reader cannot open end in the catch; both return 0.
            ExifInterface exif = new ExifInterface(filePath);
            
            // 尝试获取拍摄日期时间
            String dateTimeOriginal = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            // DateTimeOriginal is tried before DateTime, and GPS date and time only after both are
            // missing or fail to parse.
            if (dateTimeOriginal != null && !dateTimeOriginal.isEmpty()) {
                long timestamp = parseExifDateTime(dateTimeOriginal);
                if (timestamp > 0) {
                    return timestamp;
                }
            }

            // 尝试获取日期时间
            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null && !dateTime.isEmpty()) {
                long timestamp = parseExifDateTime(dateTime);
                if (timestamp > 0) {
                    return timestamp;
                }
            }

            // 尝试获取GPS日期时间
            String gpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String gpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            if (gpsDate != null && gpsTime != null) {
                long timestamp = parseGpsDateTime(gpsDate, gpsTime);
                if (timestamp > 0) {
                    return timestamp;
                }
            }
        } catch (Exception e) {
            // 从Exif获取文件时间失败
            TnLogUtil.debug(TAG, "从Exif获取文件时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 解析EXIF日期时间字符串
     */
    private long parseExifDateTime(String dateTimeStr) {
        try {
            // EXIF日期格式: yyyy:MM:dd HH:mm:ss
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(dateTimeStr);
            return date != null ? date.getTime() : 0;
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "解析Exif日期时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 解析GPS日期时间
     */
    private long parseGpsDateTime(String gpsDate, String gpsTime) {
        try {
            // GPS日期格式: yyyy:MM:dd
            // GPS时间格式: HH/MM/SS
            String[] timeParts = gpsTime.split("/");
            if (timeParts.length == 3) {
                int hour = Integer.parseInt(timeParts[0]);
                int minute = Integer.parseInt(timeParts[1]);
                int second = Integer.parseInt(timeParts[2]);
                
                String dateTimeStr = gpsDate + " " + String.format("%02d:%02d:%02d", hour, minute, second);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
                Date date = sdf.parse(dateTimeStr);
                return date != null ? date.getTime() : 0;
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "解析GPS日期时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 从MediaMetadata获取文件日期（适用于视频/音频）
     */
    private long getFileDateFromMediaMetadata(String filePath) {
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePath);
            
            // 尝试获取创建日期元数据
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            if (date != null && !date.isEmpty()) {
                // 尝试解析多种日期格式
                long timestamp = parseMediaMetadataDate(date);
                if (timestamp > 0) {
                    return timestamp;
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "从MediaMetadata获取文件时间失败: " + e.getMessage());
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return 0;
    }

    /**
     * 解析MediaMetadata日期字符串
     */
    private long parseMediaMetadataDate(String dateStr) {
        try {
            // 尝试多种日期格式
            String[] formats = {
                "yyyyMMdd'T'HHmmss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy:MM:dd HH:mm:ss"
            };
            
            // Patterns are tried in order and the first that parses wins. DateFormat.parse(String)
            // reads from the start and may ignore trailing text, so a value with fractional
            // seconds or a zone suffix can still match the first pattern whose prefix fits.
            for (String format : formats) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                    Date date = sdf.parse(dateStr);
                    if (date != null) {
                        return date.getTime();
                    }
                } catch (Exception ignored) {
                    // 继续尝试下一个格式
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "解析MediaMetadata日期失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 从文件属性获取文件日期
     */
    private long getFileDateFromBasicAttributes(String filePath) {
        try {
            // Read from the copy's path, so creation and modification times both describe the
            // copy, not the original file.
            BasicFileAttributes attrs = Files.readAttributes(Paths.get(filePath), BasicFileAttributes.class);
            
            // 优先使用创建时间（creationTime）
            long creationTime = attrs.creationTime().toMillis();
            if (creationTime > 0) {
                return creationTime;
            }

            // 如果没有创建时间，使用最后修改时间（lastModifiedTime）
            long lastModifiedTime = attrs.lastModifiedTime().toMillis();
            if (lastModifiedTime > 0) {
                return lastModifiedTime;
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "从BasicFileAttributes获取文件时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 从URI末尾的媒体ID查询MediaStore获取时间戳
     */
    private long getFileDateFromUriId(Context context, Uri uri) {
        try {
            String uriString = uri.toString();
            // 检查URI是否包含媒体ID
            if (uriString.contains("media/external") || uriString.contains("media/internal")) {
                // 尝试从URI的ID部分提取数字
                String[] segments = uriString.split("/");
                if (segments.length > 0) {
                    String idPart = segments[segments.length - 1];
                    try {
                        long mediaId = Long.parseLong(idPart);
                        // 使用媒体ID查询MediaStore获取时间
                        Cursor cursor = context.getContentResolver().query(
                                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"datetaken", "date_added"},
                                "_id=?",
                                new String[]{String.valueOf(mediaId)},
                                null
                        );
                        if (cursor != null && cursor.moveToFirst()) {
                            int takenIndex = cursor.getColumnIndex("datetaken");
                            if (takenIndex >= 0) {
                                long takenDate = cursor.getLong(takenIndex);
                                if (takenDate > 0) {
                                    cursor.close();
                                    return takenDate;
                                }
                            }
                            int addedIndex = cursor.getColumnIndex("date_added");
                            if (addedIndex >= 0) {
                                long addedDate = cursor.getLong(addedIndex);
                                if (addedDate > 0) {
                                    cursor.close();
                                    // As above, date_added is in seconds and is scaled to
                                    // milliseconds, while datetaken is returned unchanged.
                                    return addedDate * 1000;
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        // 也尝试查询视频MediaStore
                        cursor = context.getContentResolver().query(
                                android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                new String[]{"datetaken", "date_added"},
                                "_id=?",
                                new String[]{String.valueOf(mediaId)},
                                null
                        );
                        if (cursor != null && cursor.moveToFirst()) {
                            int takenIndex = cursor.getColumnIndex("datetaken");
                            if (takenIndex >= 0) {
                                long takenDate = cursor.getLong(takenIndex);
                                if (takenDate > 0) {
                                    cursor.close();
                                    return takenDate;
                                }
                            }
                            int addedIndex = cursor.getColumnIndex("date_added");
                            if (addedIndex >= 0) {
                                long addedDate = cursor.getLong(addedIndex);
                                if (addedDate > 0) {
                                    cursor.close();
                                    return addedDate * 1000;
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (NumberFormatException ignored) {
                        // URI ID不是数字，忽略
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.debug(TAG, "从URI ID获取文件时间失败: " + e.getMessage());
        }
        return 0;
    }

    /**
     * 格式化时间戳为时间字符串，返回格式：2009-07-13 00:00:10
     */
    private String formatDateTime(long timestamp) {
        try {
            // Formats in the device's default time zone and locale; a timestamp of 0 still formats
            // as a date string, and an empty string is returned only if formatting throws.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(timestamp));
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
