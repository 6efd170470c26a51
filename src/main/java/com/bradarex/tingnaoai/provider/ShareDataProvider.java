/*
 * Shares one text value across processes through a content provider backed by a single file in the
 * app's internal files directory. Only the "sharedata" path under AUTHORITY matches. query reads
 * the whole file into a one-row cursor with a "data" column, insert and update both overwrite the
 * file with the "data" value from ContentValues, and delete removes the file. Each successful
 * write or delete calls notifyChange on the same URI so registered observers can re-query. Nothing
 * is kept in memory between calls; the file is the only shared state.
 */
package com.bradarex.tingnaoai.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ShareDataProvider extends ContentProvider {
    private static final String TAG = "ShareDataProvider";
    private static final String AUTHORITY = "com.bradarex.tingnaoai.provider.sharedata";
    private static final String SHARE_DATA_FILE = "cross_process_share_data.txt";
    
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/sharedata");
    
    /**
     * Maps CONTENT_URI to SHARE_DATA; any other path or authority yields NO_MATCH (-1), which
     * every operation below treats as a no-op.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int SHARE_DATA = 1;
    
    static {
        sUriMatcher.addURI(AUTHORITY, "sharedata", SHARE_DATA);
    }
    
    @Override
    public boolean onCreate() {
        TnLogUtil.debug(TAG, "ShareDataProvider initialized");
        return true;
    }
    
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A missing or unreadable file still produces one row holding an empty string, so callers
        // get null only for a URI that does not match.
        if (sUriMatcher.match(uri) == SHARE_DATA) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"data"});
            String data = readDataFromFile();
            cursor.addRow(new Object[]{data != null ? data : ""});
            return cursor;
        }
        return null;
    }
    
    @Override
    public String getType(Uri uri) {
        // Returns the same item type for every URI, matched or not.
        return "vnd.android.cursor.item/sharedata";
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (sUriMatcher.match(uri) == SHARE_DATA && values != null) {
            String data = values.getAsString("data");
            // Insert returns the request URI on success and null when the URI does not match,
            // values is null, or the write fails; a missing "data" key yields null here and writes
            // an empty file.
            if (writeDataToFile(data)) {
                getContext().getContentResolver().notifyChange(uri, null);
                TnLogUtil.debug(TAG, "Data saved successfully");
                return uri;
            }
        }
        return null;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == SHARE_DATA) {
            boolean success = deleteDataFile();
            if (success) {
                getContext().getContentResolver().notifyChange(uri, null);
                TnLogUtil.debug(TAG, "Data cleared successfully");
            }
            // Reports one row affected even when there was no file, since deleteDataFile treats an
            // absent file as success.
            return success ? 1 : 0;
        }
        return 0;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) == SHARE_DATA && values != null) {
            String data = values.getAsString("data");
            // Same overwrite as insert, but the result is 1 or 0 instead of a URI, and the
            // selection arguments are not used.
            if (writeDataToFile(data)) {
                getContext().getContentResolver().notifyChange(uri, null);
                return 1;
            }
        }
        return 0;
    }
    
    private String readDataFromFile() {
        try {
            File file = new File(getContext().getFilesDir(), SHARE_DATA_FILE);
            if (!file.exists()) {
                return "";
            }
            
            StringBuilder content = new StringBuilder();
            // Reads 1024-char chunks with the default charset until read returns -1; for example,
            // a 2500-char file takes three reads of 1024, 1024 and 452 chars.
            try (FileReader reader = new FileReader(file)) {
                char[] buffer = new char[1024];
                int length;
                while ((length = reader.read(buffer)) != -1) {
                    content.append(buffer, 0, length);
                }
            }
            return content.toString();
        } catch (IOException e) {
            return "";
        }
    }
    
    private boolean writeDataToFile(String data) {
        try {
            File file = new File(getContext().getFilesDir(), SHARE_DATA_FILE);
            // FileWriter without the append flag truncates the file first, so each call replaces
            // the previous value instead of adding to it.
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data != null ? data : "");
                writer.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
    
    private boolean deleteDataFile() {
        try {
            File file = new File(getContext().getFilesDir(), SHARE_DATA_FILE);
            if (file.exists()) {
                return file.delete();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
