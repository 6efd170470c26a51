/*
 * Wraps a ContentProvider at ShareDataProvider.CONTENT_URI so that separate processes can write,
 * read and clear one shared string. Each method returns early on a null context and catches
 * exceptions, so callers never see an error, and reads fall back to an empty string.
 */
package com.bradarex.tingnaoai.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bradarex.tingnaoai.provider.ShareDataProvider;

/**
 * 跨进程数据共享管理器
 * 使用ContentProvider实现跨进程的数据共享
 */
public class CrossProcessShareDataManager {
    private static final String TAG = "CrossProcessShareData";
    
    /**
     * 保存共享数据
     */
    public static void saveShareData(Context context, String data) {
        if (context == null || data == null) {
            return;
        }
        
        try {
            ContentValues values = new ContentValues();
            // The value goes in under the "data" column, the same name that getShareData looks up.
            values.put("data", data);
            
            context.getContentResolver().insert(
                ShareDataProvider.CONTENT_URI, 
                values
            );
            
        } catch (Exception e) {

        }
    }
    
    /**
     * 获取共享数据
     */
    public static String getShareData(Context context) {
        if (context == null) {
            return "";
        }
        
        try {
            Cursor cursor = context.getContentResolver().query(
                ShareDataProvider.CONTENT_URI,
                null,
                null,
                null,
                null
            );
            
            if (cursor != null) {
                try {
                    // Only the first row's "data" column is returned; an empty cursor or a missing
                    // column falls through to the empty-string result.
                    if (cursor.moveToFirst()) {
                        int dataIndex = cursor.getColumnIndex("data");
                        if (dataIndex >= 0) {
                            String data = cursor.getString(dataIndex);
                            return data;
                        }
                    }
                } finally {
                    // Closing in finally releases the cursor even on the early return above.
                    cursor.close();
                }
            }
        } catch (Exception e) {

        }
        
        return "";
    }
    
    /**
     * 清除共享数据
     */
    public static void clearShareData(Context context) {
        if (context == null) {
            return;
        }
        
        try {
            // Passes no selection, leaving it to the provider to decide which rows are removed.
            context.getContentResolver().delete(
                ShareDataProvider.CONTENT_URI,
                null,
                null
            );

        } catch (Exception e) {

        }
    }
}
