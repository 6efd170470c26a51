// Simulated peer (tests and the start): the documents provider behind the system file picker. It serves files the
// test registers as content://picked.files/<name>, with their display name, size and MIME type (by extension); their
// bytes are handed to Robolectric's ContentResolver (its path through a provider's file descriptor reads nothing).
package com.bradarex.tingnaoai.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PickedFilesProvider extends ContentProvider {

    public static final String AUTHORITY = "picked.files";
    /**
     * Static, so files registered through serve() are found by whichever provider instance the
     * system creates; keyed by file name only.
     */
    private static final Map<String, File> FILES = new ConcurrentHashMap<>();

    /** Serves file under its name; answers its content URI. */
    public static Uri serve(ContentResolver resolver, File file) {
        // A later file with the same name replaces the earlier one.
        FILES.put(file.getName(), file);
        Uri uri = Uri.parse("content://" + AUTHORITY + "/" + file.getName());
        // Each open gets a new stream from the file's start, so the same URI can be read more than
        // once.
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                // A file that no longer exists surfaces as an IllegalStateException when the
                // resolver opens the URI.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up: all state is static.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always these two columns, whatever projection is asked for; an unknown name gives an
        // empty cursor, not null.
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File file = FILES.get(uri.getLastPathSegment());
        if (file != null) {
            cursor.addRow(new Object[] {file.getName(), file.length()});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The text after the last dot, lowercased: "Clip.MP3" looks up "mp3". A name with no dot
        // passes the whole name as its extension.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        // An extension with no known type falls back to a generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert answers null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
