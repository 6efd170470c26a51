/*
 * Copies files that other apps share into this app into files/share and records what was saved.
 * handleIntent collects the stream URIs from a single or a multiple send. For each one it picks a
 * display name, makes that name unique in the folder, copies the bytes and builds a name, path,
 * size and MIME type entry. The list is written as JSON through CrossProcessShareDataManager only
 * when at least one copy succeeded. The class keeps no state, so the singleton can serve any
 * activity.
 */
package com.bradarex.tingnaoai.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.blankj.utilcode.util.GsonUtils;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 外部分享进来的文件：把 SEND / SEND_MULTIPLE 带来的每个流复制进 files/share，
 * 文件清单（name、path、size、mimeType）经 CrossProcessShareDataManager 存入 ShareDataProvider，
 * 供 uni 侧 DocumentReceiveModule.openURL 读取。
 */
public final class FileShareUtils {

    private static final String TAG = "FileShareUtils";
    private static final FileShareUtils INSTANCE = new FileShareUtils();

    private FileShareUtils() {
    }

    public static FileShareUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Actions other than the two send actions leave the list empty, so the method logs and returns
     * before the folder is touched.
     */
    public void handleIntent(Intent intent, Activity activity) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri uri = streamExtra(intent);
            if (uri != null) {
                uris.add(uri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<Uri> list = streamListExtra(intent);
            if (list != null) {
                uris.addAll(list);
            }
        }
        if (uris.isEmpty()) {
            TnLogUtil.wDebug(TAG, "分享内容里没有文件");
            return;
        }
        File dir = new File(activity.getFilesDir(), "share");
        // Creates the folder on first use; when it already exists the call changes nothing.
        dir.mkdirs();
        List<Map<String, Object>> files = new ArrayList<>();
        ContentResolver resolver = activity.getContentResolver();
        for (Uri uri : uris) {
            String name = displayName(resolver, uri);
            File target = uniqueFile(dir, name);
            // Both streams close when the block ends, including on continue or an exception. A
            // failed copy deletes its partial target, so uniqueFile does not number around it on
            // later shares.
            try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
                if (in == null) {
                    continue;
                }
                long size = copy(in, out);
                Map<String, Object> file = new LinkedHashMap<>();
                // The stored name is the target's name, which may carry a number suffix such as
                // "a(1).txt" instead of the provider's name.
                file.put("name", target.getName());
                file.put("path", target.getAbsolutePath());
                file.put("size", size);
                String mime = resolver.getType(uri);
                // The provider's type for the URI wins. Otherwise the type declared on the intent
                // is used, which is the same for every item.
                file.put("mimeType", mime != null ? mime : intent.getType());
                files.add(file);
            } catch (Exception e) {
                TnLogUtil.wDebug(TAG, "复制分享文件失败: " + uri + " " + e.getMessage());
                target.delete();
            }
        }
        if (!files.isEmpty()) {
            CrossProcessShareDataManager.saveShareData(activity, GsonUtils.toJson(files));
        }
        // Logs saved against received, for example "2/3" when one of three copies failed.
        TnLogUtil.debug(TAG, "分享文件已保存 " + files.size() + "/" + uris.size());
    }

    /**
     * On API 33 and up the typed getParcelableExtra is used; older releases only have the untyped,
     * deprecated form.
     */
    @SuppressWarnings("deprecation")
    private static Uri streamExtra(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Same version split as streamExtra, for the list form of EXTRA_STREAM.
     */
    @SuppressWarnings("deprecation")
    private static List<Uri> streamListExtra(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** 内容提供者给出的显示名，取不到时用路径最后一段。 */
    private static String displayName(ContentResolver resolver, Uri uri) {
        // Asks the provider only for the display name. A null cursor, no row or an exception falls
        // through to the last path segment.
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (!TextUtils.isEmpty(name)) {
                    // getName keeps only the last path component, so a display name containing
                    // slashes still lands directly in the share folder.
                    return new File(name).getName();
                }
            }
        } catch (Exception ignored) {
            // 没有显示名
        }
        String last = uri.getLastPathSegment();
        // For example, a last segment "docs/report.pdf" gives "report.pdf", and a URI with no
        // segment gives "shared_file".
        return TextUtils.isEmpty(last) ? "shared_file" : new File(last).getName();
    }

    /** 同名文件已存在时加序号：a.txt → a(1).txt。 */
    private static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // dot > 0 means a leading dot is not treated as an extension: ".env" becomes ".env(1)",
        // while "a.txt" splits into "a" and ".txt" and the loop tries a(1).txt, a(2).txt and so on
        // until a name is free.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + ext);
        }
        return file;
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int n;
        // Reads 8 KB chunks until end of stream and returns the total written, which is 0 for an
        // empty source.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}
