/*
 * Lets Flutter pick local files or album media through Android pickers and returns each pick as a
 * list of {path, name} maps. onMethodCall routes a call to pickLocalFiles or pickAlbumData. Each
 * one checks for a live host activity, stores the Flutter Result as the single pendingResult, and
 * starts an activity for result. The host activity must then pass the outcome to handleFileResult
 * or handleAlbumResult, chosen by request code. Local files are copied into the external cache
 * directory on one background thread before the reply is posted to the main thread; album picks
 * are answered at once with the paths the library reports. The singleton shares appContext and
 * pendingResult across every attached engine.
 */
package com.bradarex.tingnaoai.flutter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.GsonUtils;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bradarex.tingnaoai.ShellFlutterActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.uni_module.GlideEngine;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * FlutterFilePickerBridge - 桥接 Flutter 与 Android 原生文件选择器
 *
 * <p>在前台 {@link ShellFlutterActivity} 内拉起系统 GET_CONTENT 选择器或相册，
 * 并通过 MethodChannel {@value #METHOD_CHANNEL} 回传 {path,name} 列表。
 *
 * <p>支持方法：
 * <ul>
 *   <li>{@code pickLocalFiles(allowedExtensions: List<String>?) → List<{path,name}>}
 *   <li>{@code pickAlbumData(count: int?, mediaType: String?) → List<{path,name}>}
 * </ul>
 *
 * <p>本地文件返回的 path 为复制到外部缓存目录后的绝对路径。
 */
public final class FlutterFilePickerBridge implements MethodChannel.MethodCallHandler {
    private static final String TAG = "FlutterFilePickerBridge ";

    /** MethodChannel 名称。 */
    public static final String METHOD_CHANNEL = "com.tingnaoai/file_picker";

    /** 本地文件选择请求码。 */
    public static final int REQUEST_GET_CONTENT = 23072;

    /** 相册选择请求码。 */
    public static final int REQUEST_ALBUM_DATA = 23073;

    /**
     * 常见音视频/图片扩展名 → 通配 MIME 映射。
     */
    private static final Map<String, String> EXT_WILDCARD_MIME = new HashMap<>();

    /**
     * 文档类扩展名 → MIME 映射，优先于 {@link MimeTypeMap}。
     */
    private static final Map<String, String> EXT_DOC_MIME = new HashMap<>();

    /**
     * 256 KiB, used for both buffered streams and the byte array of the copy loop in
     * copyUriToFile.
     */
    private static final int BUFFER_SIZE = 256 * 1024;

    static {
        for (String e : new String[]{"mp3", "wav", "m4a", "wma", "aac", "ogg", "amr", "flac"}) {
            EXT_WILDCARD_MIME.put(e, "audio/*");
        }
        for (String e : new String[]{"mp4", "wmv", "m4v", "flv", "rmvb", "dat", "mov", "mkv", "webm"}) {
            EXT_WILDCARD_MIME.put(e, "video/*");
        }
        for (String e : new String[]{"png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif"}) {
            EXT_WILDCARD_MIME.put(e, "image/*");
        }
        // resolveMimeTypes uses these explicit document types before it falls back to MimeTypeMap.
        EXT_DOC_MIME.put("pdf", "application/pdf");
        EXT_DOC_MIME.put("txt", "text/plain");
        EXT_DOC_MIME.put("doc", "application/msword");
        EXT_DOC_MIME.put("docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        EXT_DOC_MIME.put("ppt", "application/vnd.ms-powerpoint");
        EXT_DOC_MIME.put("pptx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        EXT_DOC_MIME.put("xls", "application/vnd.ms-excel");
        EXT_DOC_MIME.put("xlsx",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        EXT_DOC_MIME.put("epub", "application/epub+zip");
    }

    /**
     * The singleton keeps only the application context taken in attachToEngine, not an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FlutterFilePickerBridge sInstance;

    /** 每个 FlutterEngine 独立 MethodChannel。 */
    private final Map<FlutterEngine, MethodChannel> methodChannels = new ConcurrentHashMap<>();

    /**
     * Replies to Flutter go through this handler because a MethodChannel.Result must be answered
     * on the platform (main) thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Because the executor has a single thread, copy jobs from successive file picks run one after
     * another in arrival order.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by attachToEngine and cleared by the full detach. While it is null, handleFileResult
     * treats any selection as cancelled and replies with an empty list.
     */
    private Context appContext;

    /** 当前等待 Flutter 回调的 MethodChannel.Result（同一时刻仅一个选择器）。 */
    @Nullable
    private MethodChannel.Result pendingResult;

    /**
     * Private, so getInstance is the only way to obtain the bridge.
     */
    private FlutterFilePickerBridge() {
    }

    /**
     * Double-checked locking. The volatile field makes sure other threads never see a half-built
     * instance.
     */
    public static FlutterFilePickerBridge getInstance() {
        if (sInstance == null) {
            synchronized (FlutterFilePickerBridge.class) {
                if (sInstance == null) {
                    sInstance = new FlutterFilePickerBridge();
                }
            }
        }
        return sInstance;
    }

    /**
     * 在 Flutter 引擎附加时调用，为该引擎注册 channel（替换旧的）。
     */
    public void attachToEngine(@NonNull FlutterEngine flutterEngine, @NonNull Context context) {
        // Every attach overwrites this, so file copies use the context of the most recent attach.
        this.appContext = context.getApplicationContext();
        // Re-attaching the same engine replaces its map entry instead of adding a second one, and
        // the old channel's handler is unhooked first.
        MethodChannel old = methodChannels.remove(flutterEngine);
        if (old != null) {
            old.setMethodCallHandler(null);
        }
        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        MethodChannel channel = new MethodChannel(messenger, METHOD_CHANNEL);
        // Every engine shares this one handler and therefore one pendingResult. Starting a pick
        // from one engine closes an unfinished pick from another.
        channel.setMethodCallHandler(this);
        methodChannels.put(flutterEngine, channel);
        TnLogUtil.debug(TAG,
                "file_picker channel attached, engines=" + methodChannels.size());
    }

    /**
     * 在 Flutter 引擎分离时调用；仅清理该引擎的 channel，不影响其它引擎。
     */
    public void detachFromEngine(@NonNull FlutterEngine flutterEngine) {
        // Only unhooks the channel. A pick this engine started stays pending until a result
        // arrives or a new pick replaces it.
        MethodChannel channel = methodChannels.remove(flutterEngine);
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
    }

    /**
     * 全量清理。
     */
    public void detachFromEngine() {
        // The outstanding pick is answered with an empty list before the channels are dropped, so
        // the Dart side waiting on it gets a reply.
        completePending(new ArrayList<>());
        for (MethodChannel channel : methodChannels.values()) {
            channel.setMethodCallHandler(null);
        }
        methodChannels.clear();
        // Until attachToEngine runs again, handleFileResult will see a null context and report an
        // empty selection.
        appContext = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        String method = call.method;
        // The log payload carries the method name and the stringified arguments, or "" when there
        // are none.
        Map<String, Object> slsData = new HashMap<>();
        slsData.put("method", method);
        slsData.put("args", call.arguments == null ? "" : String.valueOf(call.arguments));
        slsLog("plugin_file_picker_call", true, "Flutter 调用原生方法", slsData);
        switch (method) {
            case "pickLocalFiles": {
                // Null when Dart omits the argument, which means no type filter.
                @SuppressWarnings("unchecked")
                List<String> allowed = call.argument("allowedExtensions");
                pickLocalFiles(allowed, result);
                break;
            }
            case "pickAlbumData": {
                Integer count = call.argument("count");
                String mediaType = call.argument("mediaType");
                // If Dart sends no count, the album allows up to 9 items.
                pickAlbumData(count != null ? count : 9, mediaType, result);
                break;
            }
            default:
                slsLog("plugin_file_picker_call", false, "未实现的方法: " + method, slsData);
                result.notImplemented();
                break;
        }
    }

    /**
     * 拉起本地文件选择器（GET_CONTENT Intent，支持多选），在前台壳 Activity 内 startActivityForResult。
     *
     * @param allowedExtensions Flutter 传入的扩展名白名单（如 ["mp3","pdf","docx"]），可为 null 表示不限制；
     *                          映射为 EXTRA_MIME_TYPES 限定可选文件范围。
     */
    private void pickLocalFiles(@Nullable List<String> allowedExtensions,
            MethodChannel.Result result) {
        // The pick result comes back through the host activity, so without one the call fails at
        // once and pendingResult is left untouched.
        Activity activity = ShellFlutterActivity.getAliveHostActivity();
        if (activity == null) {
            TnLogUtil.eDebug(TAG, "前台壳 Activity 不可用，无法拉起文件选择器");
            result.error("NO_ACTIVITY", "Foreground shell activity is not available", null);
            return;
        }
        // Stored before launch so the result handler and completePendingError can find it; any
        // unfinished earlier pick is answered with an empty list here.
        setPending(result);
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            String[] mimeTypes = resolveMimeTypes(allowedExtensions);
            if (mimeTypes != null) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // 显式上限 10
            intent.putExtra("android.intent.extra.MAX_ITEMS", 10);
            // The same cap of 10 is passed under two extra keys.
            intent.putExtra("max_select_count", 10);
            // The activity must route REQUEST_GET_CONTENT to handleFileResult; pendingResult stays
            // set until then.
            activity.startActivityForResult(intent, REQUEST_GET_CONTENT);
            TnLogUtil.debug(TAG,
                    "已在当前壳内拉起文件选择器 exts=" + allowedExtensions
                            + " EXTRA_MIME_TYPES=" + Arrays.toString(mimeTypes));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "拉起文件选择器失败: " + e.getMessage());
            // A launch failure reaches Dart as a LAUNCH_FAILED error, and pendingResult is
            // cleared.
            completePendingError("LAUNCH_FAILED", e.getMessage());
        }
    }

    /**
     * 将 Flutter 扩展名白名单映射成 {@link Intent#EXTRA_MIME_TYPES} 所需的 MIME 数组。
     * 对音视频/图片使用 {@code type/*} 通配，对文档用 {@link #EXT_DOC_MIME}，
     * 其余走 {@link MimeTypeMap}。
     * 无法映射时返回 null（不限制，等同于不传 EXTRA_MIME_TYPES）；入参为空也返回 null（不限制）。
     */
    @Nullable
    private String[] resolveMimeTypes(@Nullable List<String> allowedExtensions) {
        // A null or empty whitelist yields null, so the picker shows all files.
        if (allowedExtensions == null || allowedExtensions.isEmpty()) {
            return null;
        }
        LinkedHashSet<String> mimes = new LinkedHashSet<>();
        MimeTypeMap mimeMap = MimeTypeMap.getSingleton();
        for (String raw : allowedExtensions) {
            if (TextUtils.isEmpty(raw)) {
                continue;
            }
            // Normalises input, so " .PDF " becomes "pdf". A lone "." becomes "" and is skipped by
            // the next check.
            String ext = raw.trim().toLowerCase(Locale.ROOT);
            if (ext.startsWith(".")) {
                ext = ext.substring(1);
            }
            if (TextUtils.isEmpty(ext)) {
                continue;
            }
            String wildcard = EXT_WILDCARD_MIME.get(ext);
            if (wildcard != null) {
                mimes.add(wildcard);
                continue;
            }
            String docMime = EXT_DOC_MIME.get(ext);
            // Each extension is resolved as wildcard, then document table, then MimeTypeMap; the
            // first hit wins.
            String mime = !TextUtils.isEmpty(docMime)
                    ? docMime
                    : mimeMap.getMimeTypeFromExtension(ext);
            if (!TextUtils.isEmpty(mime)) {
                mimes.add(mime);
            } else {
                // An unmapped extension adds nothing to the set.
                TnLogUtil.wDebug(TAG,
                        "扩展名无对应 MIME，走 octet-stream 兜底: " + ext);
            }
        }
        // If nothing mapped, for example ["xyz"], the result is null and the picker shows every
        // file instead of none.
        if (mimes.isEmpty()) {
            return null;
        }
        return mimes.toArray(new String[0]);
    }

    /**
     * 处理 {@link #REQUEST_GET_CONTENT} 的选择结果，选中的文件在后台线程复制进缓存目录。
     */
    public void handleFileResult(int resultCode, @Nullable Intent data) {
        // Without a pending request, a stray or repeated result is ignored, because nothing is
        // waiting for a reply.
        if (pendingResult == null) {
            TnLogUtil.wDebug(TAG, "handleFileResult：无进行中的请求，忽略");
            return;
        }
        final Context ctx = appContext;
        // Cancellation, missing data or a missing context is reported as success with an empty
        // list, not as an error.
        if (resultCode != Activity.RESULT_OK || data == null || ctx == null) {
            TnLogUtil.debug(TAG, "本地文件选择取消 resultCode=" + resultCode);
            Map<String, Object> cancelParams = new HashMap<>();
            cancelParams.put("result_code", String.valueOf(resultCode));
            slsLog("plugin_file_picker_result", true, "取消或未选择文件", cancelParams);
            completePending(new ArrayList<>());
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // With multi-select the URIs come in ClipData, and a single pick may only fill getData.
        // ClipData is checked first so a multi-selection is not cut to one item. Null URIs are
        // skipped.
        if (data.getClipData() != null) {
            int count = data.getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                Uri u = data.getClipData().getItemAt(i).getUri();
                if (u != null) {
                    uris.add(u);
                }
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        TnLogUtil.debug(TAG, "本地文件选中 count=" + uris.size() + "，开始复制进沙箱");
        // The Result is captured and pendingResult cleared on the main thread before the copy
        // starts. A pick started during copying gets its own slot, and this reply still goes to
        // the captured Result.
        final MethodChannel.Result res = pendingResult;
        pendingResult = null;
        // Content streams are read on ioExecutor, off the main thread.
        ioExecutor.execute(() -> {
            List<Map<String, Object>> results = new ArrayList<>();
            int copyFailed = 0;
            LinkedHashSet<String> pickedExts = new LinkedHashSet<>();
            // A URI whose copy returns "" or whose file is missing counts as dropped and is left
            // out; the rest keep their selection order. With 3 selected and 1 failing, Dart gets 2
            // entries and dropped_count is 1.
            for (Uri uri : uris) {
                String path = copyUriToFile(ctx, uri);
                if (!TextUtils.isEmpty(path)) {
                    File f = new File(path);
                    if (f.exists()) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("path", path);
                        map.put("name", f.getName());
                        results.add(map);
                        pickedExts.add(extensionOf(f.getName()));
                        TnLogUtil.debug(TAG,
                                "本地文件已复制 name=" + f.getName() + " size=" + f.length());
                        continue;
                    }
                }
                copyFailed++;
            }
            Map<String, Object> slsData = new HashMap<>();
            slsData.put("selected_count", String.valueOf(uris.size()));
            slsData.put("copied_count", String.valueOf(results.size()));
            slsData.put("dropped_count", String.valueOf(copyFailed));
            slsData.put("picked_exts", TextUtils.join(",", pickedExts));
            // The log entry's success flag is true only when no copy was dropped.
            slsLog("plugin_file_picker_result", copyFailed == 0,
                    copyFailed == 0 ? "本地文件选择完成" : "部分文件复制失败", slsData);
            // The reply is posted to the main thread. It is a success even when every copy failed,
            // in which case the list is empty.
            mainHandler.post(() -> {
                TnLogUtil.debug(TAG, "回告 Flutter =" + GsonUtils.toJson(results));
                res.success(results);
            });
        });
    }

    /**
     * 提取扩展名（小写）；无扩展返回 "unknown"。为 plugin_file_picker_result 提供 picked_exts 列。
     */
    @NonNull
    private String extensionOf(@Nullable String fileName) {
        // "a.MP3" gives "mp3"; "README", "file." and an empty name give "unknown".
        if (TextUtils.isEmpty(fileName)) {
            return "unknown";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "unknown";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    @NonNull
    private String joinOrEmpty(@Nullable List<String> values) {
        // Comma-joins the values; a null or empty list gives "".
        if (values == null || values.isEmpty()) {
            return "";
        }
        return TextUtils.join(",", values);
    }

    /**
     * 本地文件选择 SLS 埋点。
     */
    private void slsLog(
            @NonNull String eventName,
            boolean success,
            @NonNull String message,
            @Nullable Map<String, Object> extra) {
        // Fixed keys come first and extra is merged after, so an extra key with the same name
        // overwrites them. Throwable is caught so a logging failure never breaks the pick flow.
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("event", eventName);
            data.put("success", success ? "true" : "false");
            data.put("message", message);
            if (extra != null) {
                data.putAll(extra);
            }
            TnLogManager.getInstance().addLog(data);
        } catch (Throwable e) {
            TnLogUtil.eDebug(TAG, "slsLog failed: " + e.getMessage());
        }
    }

    /**
     * 将内容 URI 复制到应用外部缓存目录，返回绝对路径；失败返回空串。
     */
    private String copyUriToFile(Context context, Uri uri) {
        InputStream in = null;
        BufferedOutputStream out = null;
        try {
            // 只保留文件名部分，防止提供方返回的名称带路径分隔符跳出缓存目录
            String name = new File(getFileNameFromUri(context, uri)).getName();
            // The MIME type matters only when no display name was found, to give the temp_ name an
            // extension.
            String mime = context.getContentResolver().getType(uri);
            name = generateUniqueFileName(context, name, mime == null ? "" : mime);
            // The target directory is the external cache directory, the same one
            // generateUniqueFileName checks for clashes.
            File dest = new File(context.getExternalCacheDir(), name);
            in = new BufferedInputStream(context.getContentResolver().openInputStream(uri), BUFFER_SIZE);
            out = new BufferedOutputStream(new FileOutputStream(dest), BUFFER_SIZE);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 at end of stream; each chunk writes only the len bytes actually
            // read.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Flushed before returning so the buffered tail reaches the file. Both streams are
            // also closed in finally on every path.
            out.flush();
            return dest.getAbsolutePath();
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "复制文件失败: " + e.getMessage());
            // "" marks failure; handleFileResult counts it as dropped.
            return "";
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * With an empty name and "application/pdf" this gives "temp_<millis>.pdf". If "a.pdf" already
     * exists in the cache it gives "a_<millis>.pdf". "x.tar.gz" splits at the last dot into
     * "x.tar_<millis>.gz". A name with no dot gets the timestamp appended with no suffix.
     */
    private String generateUniqueFileName(Context context, String fileName, String mime) {
        if (TextUtils.isEmpty(fileName)) {
            String ext = getExtensionFromMimeType(mime);
            return "temp_" + System.currentTimeMillis() + ext;
        }
        int dotIndex = fileName.lastIndexOf(".");
        String suffix = "";
        String baseName = fileName;
        if (dotIndex >= 0) {
            suffix = fileName.substring(dotIndex);
            baseName = fileName.substring(0, dotIndex);
        }
        File file = new File(context.getExternalCacheDir(), fileName);
        if (file.exists()) {
            return baseName + "_" + System.currentTimeMillis() + suffix;
        }
        return fileName;
    }

    private String getFileNameFromUri(Context context, Uri uri) {
        String result = "";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameIndex != -1) {
                    result = cursor.getString(nameIndex);
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "查询文件名失败: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(result)) {
            String path = uri.toString();
            if (path.startsWith("content://")) {
                String[] segments = path.split("/");
                if (segments.length > 0) {
                    result = segments[segments.length - 1];
                    int qIdx = result.indexOf("?");
                    if (qIdx > 0) {
                        result = result.substring(0, qIdx);
                    }
                }
            }
        }
        // Always returns a non-null string, so callers can wrap it in File without a null check.
        return result != null ? result : "";
    }

    /**
     * "image/png" gives ".png", with the leading dot so it can be appended directly. An empty or
     * unknown type gives "".
     */
    private String getExtensionFromMimeType(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return "";
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return ext != null ? "." + ext : "";
    }

    private void pickAlbumData(int count, @Nullable String mediaType,
            MethodChannel.Result result) {
        // Same host-activity requirement as for local files; with no activity the call fails at
        // once.
        Activity activity = ShellFlutterActivity.getAliveHostActivity();
        if (activity == null) {
            TnLogUtil.eDebug(TAG, "前台壳 Activity 不可用，无法拉起相册");
            result.error("NO_ACTIVITY", "Foreground shell activity is not available", null);
            return;
        }
        // Only "image", in any letter case, opens image selection. Anything else, including null,
        // opens video selection.
        int selectType = "image".equalsIgnoreCase(mediaType)
                ? SelectMimeType.ofImage()
                : SelectMimeType.ofVideo();
        setPending(result);
        try {
            // The picker library reports back under REQUEST_ALBUM_DATA, which the host activity
            // must route to handleAlbumResult.
            PictureSelector.create(activity)
                    .openGallery(selectType)
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setImageSpanCount(3)
                    .setMaxSelectNum(count)
                    .forResult(REQUEST_ALBUM_DATA);
            TnLogUtil.debug(TAG, "已在当前壳内拉起相册 mediaType=" + mediaType + " count=" + count);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "拉起相册失败: " + e.getMessage());
            Map<String, Object> errParams = new HashMap<>();
            errParams.put("media_type", mediaType == null ? "" : mediaType);
            completePendingError("LAUNCH_FAILED", e.getMessage());
        }
    }

    /**
     * 处理 {@link #REQUEST_ALBUM_DATA} 的选择结果。
     */
    public void handleAlbumResult(int resultCode, @Nullable Intent data) {
        // Without a pending request a late or repeated result is ignored.
        if (pendingResult == null) {
            TnLogUtil.wDebug(TAG, "handleAlbumResult：无进行中的请求，忽略");
            return;
        }
        List<Map<String, Object>> results = new ArrayList<>();
        // A cancellation gives an empty success. A parse exception gives success with whatever
        // entries were collected before the failure.
        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                ArrayList<LocalMedia> selectList = PictureSelector.obtainSelectorList(data);
                if (selectList != null) {
                    for (LocalMedia media : selectList) {
                        // Media without any usable path are dropped from the reply.
                        String path = resolveMediaPath(media);
                        if (TextUtils.isEmpty(path)) {
                            continue;
                        }
                        Map<String, Object> item = new HashMap<>();
                        item.put("path", path);
                        item.put("name", new File(path).getName());
                        results.add(item);
                    }
                }
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "解析相册视频结果失败: " + e.getMessage());
            }
        } else {
            TnLogUtil.debug(TAG, "相册视频选择取消 resultCode=" + resultCode);
        }
        TnLogUtil.debug(TAG, "相册视频选择完成 count=" + results.size());
        // Unlike the file path, this runs synchronously and resolves whatever pendingResult holds
        // at this point.
        completePending(results);
    }

    /**
     * 解析 LocalMedia 文件路径（优先 realPath → compressPath → path）。
     */
    private String resolveMediaPath(LocalMedia media) {
        // Path priority is realPath, then compressPath, then getPath as returned. A null or empty
        // result is filtered out by the caller.
        if (media == null) {
            return "";
        }
        if (!TextUtils.isEmpty(media.getRealPath())) {
            return media.getRealPath();
        }
        if (!TextUtils.isEmpty(media.getCompressPath())) {
            return media.getCompressPath();
        }
        return media.getPath();
    }

    /**
     * Only one pick can be open at a time. On the main thread the old Result is answered with an
     * empty list right away, before the new one is stored.
     */
    private void setPending(MethodChannel.Result result) {
        if (pendingResult != null) {
            TnLogUtil.wDebug(TAG, "上一次选择尚未完成，先收口旧请求");
            completePending(new ArrayList<>());
        }
        pendingResult = result;
    }

    /**
     * pendingResult is read and cleared inside the task, so the task resolves whatever is pending
     * when it runs. It runs inline on the main thread and is posted otherwise. A second call finds
     * null and does nothing, so each Result is answered at most once through here.
     */
    private void completePending(List<Map<String, Object>> results) {
        Runnable task = () -> {
            MethodChannel.Result res = pendingResult;
            pendingResult = null;
            if (res == null) {
                return;
            }
            TnLogUtil.debug(TAG, "回告 Flutter =" + GsonUtils.toJson(results));
            res.success(results);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Same read-and-clear pattern as completePending, but the reply is an error with the given
     * code and message and null details.
     */
    private void completePendingError(String code, String message) {
        Runnable task = () -> {
            MethodChannel.Result res = pendingResult;
            pendingResult = null;
            if (res != null) {
                res.error(code, message, null);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * Ignores null and swallows close failures, so closing in finally cannot change the copy
     * outcome.
     */
    private void closeQuietly(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
        }
    }
}
