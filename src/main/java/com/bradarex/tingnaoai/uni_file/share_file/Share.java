/*
 * Collects an activity, a type and a path through the builder. shareBySystem then exposes the file
 * through the app's FileProvider and opens the system chooser with an ACTION_SEND intent. The
 * result map reports success or a failure message instead of throwing.
 */
package com.bradarex.tingnaoai.uni_file.share_file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 系统分享：把一个本地文件交给系统分享面板（ACTION_SEND + FileProvider）。
 * type 为 image / video / audio / text，或一个 MIME 类型；其他值按文件扩展名判断。
 */
public class Share {

    private final Activity activity;
    private final String type;
    private final String filePath;

    private Share(Builder builder) {
        this.activity = builder.activity;
        this.type = builder.type;
        this.filePath = builder.filePath;
    }

    /**
     * 拉起系统分享面板。
     *
     * @return 可修改的结果 {success, message}
     */
    public Map<String, Object> shareBySystem() {
        Map<String, Object> result = new HashMap<>();
        // A null activity, an empty path, a missing file or a directory all return the same "file
        // not found" failure before the provider is called.
        if (activity == null || TextUtils.isEmpty(filePath) || !new File(filePath).isFile()) {
            result.put("success", false);
            result.put("message", "文件不存在");
            return result;
        }
        try {
            File file = new File(filePath);
            // The authority is the package name plus ".provider" and must match the provider the
            // app declares. A file outside the provider's configured paths makes getUriForFile
            // throw, and the catch reports it.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType(mimeType(file));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants read access on the content URI to whichever app the user picks from the
            // chooser.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, "分享"));
            result.put("success", true);
            result.put("message", "");
        } catch (Exception e) {
            result.put("success", false);
            // The message can be null when the exception carries none.
            result.put("message", e.getMessage());
        }
        return result;
    }

    private String mimeType(File file) {
        if (type != null && type.contains("/")) {
            return type;
        }
        if ("image".equals(type) || "video".equals(type) || "audio".equals(type)) {
            return type + "/*";
        }
        if ("text".equals(type)) {
            return "text/plain";
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : "*/*";
    }

    public static class Builder {
        private final Activity activity;
        private String type;
        private String filePath;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setFilePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Share build() {
            return new Share(this);
        }
    }
}
