/*
 * Reads and deletes a single string that another process exposes through a content provider at a
 * fixed authority. getShareData returns the "data" column of the first row and yields "" for a
 * null context, an empty cursor, a missing column, a null value or any exception. clearShareData
 * deletes through the same URI. Both methods log exceptions and swallow them.
 */
package com.bradarex.tingnaoai.uni_file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

public class CrossProcessShareDataHelper {
    private static final String TAG = "CrossProcessShareHelper";
    private static final String AUTHORITY = "com.bradarex.tingnaoai.provider.sharedata";
    private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sharedata");

    /**
     * 获取共享数据
     */
    public static String getShareData(Context context) {
        if(context==null){
            return "";
        }
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(
                    CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("data");
                // getColumnIndex returns -1 when the provider has no "data" column, which falls
                // through to the empty result.
                if (columnIndex >= 0) {
                    String data = cursor.getString(columnIndex);
                    return data != null ? data : "";
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "Error getting share data" + e.getMessage());
        } finally {
            // The finally block closes the cursor on every path, including the early return inside
            // the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /**
     * 清除共享数据
     */
    public static void clearShareData(Context context) {
        if(context==null){
            return ;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            int result = resolver.delete(CONTENT_URI, null, null);
            // Only a positive row count is logged; a delete of zero rows is silent.
            if (result > 0) {
                TnLogUtil.debug(TAG, "Share data cleared successfully");
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "Error clearing share data" + e.getMessage());
        }
    }
}
