/*
 * UniApp module that opens the system file chooser, copies the picked document into the app's
 * private "selected_files" directory and reports its name, MIME type, path and size to the JS
 * side. openFileBrowse stores the callback and starts the chooser with request code 1001. The host
 * then delivers the result to onActivityResult, which either passes the URI to processSelectedFile
 * or reports an error. Success is reported through the FileChooseResult global event. Errors go to
 * that event and to the stored callback, which is invoked at most once and then cleared. The
 * single currentCallback field means that a second openFileBrowse replaces the callback of an
 * earlier pending pick.
 */
package com.bradarex.tingnaoai.uni_file;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.alibaba.fastjson.JSONObject;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ChooseFileModule extends UniModule {

    private int showLog = 1;
    public static final String TAG = "ChooseFileModule";

    /**
     * onActivityResult checks this code, so results for other requests are ignored by this module.
     */
    private static final int REQUEST_CODE_CHOOSE_FILE = 1001;
    /**
     * Set on each openFileBrowse; only returnError invokes it, and it is nulled after use.
     */
    private UniJSCallback currentCallback;

    /**
     * 打开文件浏览器
     */
    @UniJSMethod(uiThread = true)
    public void openFileBrowse(JSONObject options, UniJSCallback callback) {
        try {
            this.currentCallback = callback;

            // CATEGORY_OPENABLE limits the picker to URIs that can be opened as a stream, which
            // copyFileToInternalStorage relies on.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            // 检查是否有文件类型过滤需求
            if (options != null && options.containsKey("filter")) {
                String fileType = options.getString("filter");
                if (fileType != null && !fileType.isEmpty()) {
                    intent.setType(fileType);
                }
            }

            // startActivityForResult needs an Activity, so any other context type reports an error
            // instead.
            if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mUniSDKInstance.getContext();
                activity.startActivityForResult(
                        Intent.createChooser(intent, "选择文件"),
                        REQUEST_CODE_CHOOSE_FILE);

                TnLogUtil.debug(TAG, "openFileBrowse: 启动文件选择器");
            } else {
                returnError("无法获取Activity实例");
            }


            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("event", "plugin_open_file_browse");
            eventMap.put("success", "true");
            eventMap.put("message", "文件选择触发");
            TnLogManager.getInstance().addLog(eventMap);



        } catch (Exception e) {

            String error = "打开文件选择器失败: " + e.getMessage();
            returnError(error);
        }
    }


    /**
     * 处理文件选择结果
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes are left untouched.
        if (requestCode == REQUEST_CODE_CHOOSE_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                // RESULT_OK with no data or no URI is still treated as an error.
                Uri fileUri = data != null ? data.getData() : null;
                if (fileUri != null) {
                    processSelectedFile(fileUri);
                } else {
                    returnError("未选择文件");
                }
            } else {
                returnError("文件选择被取消");
            }
        }
    }

    /**
     * 处理选择的文件
     */
    private void processSelectedFile(Uri fileUri) {
        try {

            // 获取文件信息
            String fileName = getFileName(fileUri);
            // Name, type and size come from the provider's metadata before the copy; the size is 0
            // when the provider does not report it.
            String fileType = getFileType(fileUri);
            long fileSize = getFileSize(fileUri);

            // 将文件复制到应用私有目录
            String filePath = copyFileToInternalStorage(fileUri, fileName);

            // 构建返回数据
            JSONObject result = new JSONObject();
            result.put("fileName", fileName);
            result.put("fileType", fileType);
            result.put("filePath", filePath);
            // fileSize is the provider-reported size, not the number of bytes copied.
            result.put("fileSize", fileSize);

            // 发送回调到UniApp
            if (mUniSDKInstance != null) {
                // The success path does not invoke currentCallback; the result reaches JS only
                // through this global event.
                mUniSDKInstance.fireGlobalEventCallback("FileChooseResult", result);
            }


            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("event", "plugin_choose_file_success");
            eventMap.put("success", "true");
            eventMap.put("message", "文件选择回调：" + filePath);
            TnLogManager.getInstance().addLog(eventMap);

            TnLogUtil.debug(TAG, "文件选择成功: " + fileName + ", 大小: " + fileSize + " bytes");

        } catch (Exception e) {

            String error = "处理文件失败: " + e.getMessage();
            TnLogUtil.eDebug(TAG, error);

            // IOExceptions from the copy and any query failures that are not swallowed end up
            // here.
            returnError(error);
        }
    }

    /**
     * 获取文件名
     */
    private String getFileName(Uri uri) {
        String fileName = null;
        // Only content URIs are queried for a display name; other schemes go straight to the last
        // path segment.
        if (uri.getScheme().equals("content")) {
            try (Cursor cursor = mUniSDKInstance.getContext().getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        fileName = cursor.getString(nameIndex);
                    }
                }
            } catch (Exception e) {
                // 忽略查询错误
            }
        }

        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }

        return fileName != null && !fileName.isEmpty() ? fileName : "unknown_file";
    }

    /**
     * 获取文件类型
     */
    private String getFileType(Uri uri) {
        String mimeType = mUniSDKInstance.getContext().getContentResolver().getType(uri);
        if (mimeType == null) {
            // 尝试从文件名获取类型
            String fileName = getFileName(uri);
            // The text after the last dot is taken, so "report.PDF" maps via "pdf" to
            // "application/pdf"; with no dot, lastIndexOf gives -1 and the whole name is used.
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            mimeType = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension.toLowerCase());
        }
        // Falls back to a generic binary type when neither the resolver nor the extension map
        // gives a type.
        return mimeType != null ? mimeType : "application/octet-stream";
    }

    /**
     * 获取文件大小
     */
    private long getFileSize(Uri uri) {
        // Stays 0 when the cursor is null or empty, the SIZE column is missing, or the query
        // throws.
        long fileSize = 0;
        try (Cursor cursor = mUniSDKInstance.getContext().getContentResolver()
                .query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex != -1) {
                    fileSize = cursor.getLong(sizeIndex);
                }
            }
        } catch (Exception e) {
            // 忽略查询错误
        }
        return fileSize;
    }

    /**
     * 将文件复制到内部存储
     */
    private String copyFileToInternalStorage(Uri sourceUri, String fileName) throws IOException {
        // getFilesDir is app-private storage, so the copied file is readable by this app without
        // further permission.
        File destinationDir = new File(mUniSDKInstance.getContext().getFilesDir(), "selected_files");
        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        // 只取文件名部分，防止名称中的路径分隔符写到目录之外
        File destinationFile = new File(destinationDir, new File(fileName).getName());

        // A file with the same name already in the directory is overwritten by the new copy.
        try (InputStream in = mUniSDKInstance.getContext().getContentResolver()
                .openInputStream(sourceUri);
             FileOutputStream out = new FileOutputStream(destinationFile)) {

            // A null input stream leaves an empty destination file and its path is still returned.
            if (in != null) {
                byte[] buffer = new byte[4096];
                int read;
                // Copies in 4 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }

        return destinationFile.getAbsolutePath();
    }

    /**
     * 返回错误信息
     */
    private void returnError(String errorMessage) {
        // The error payload is an object with a single "error" key.
        JSONObject error = new JSONObject();
        error.put("error", errorMessage);

        if (mUniSDKInstance != null) {
            mUniSDKInstance.fireGlobalEventCallback("FileChooseResult", error);
        }

        // Clearing the field ensures the callback is invoked for at most one error per
        // openFileBrowse.
        if (currentCallback != null) {
            currentCallback.invoke(error);
            currentCallback = null;
        }
    }
}
