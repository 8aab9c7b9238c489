/*
 * ContentProvider over the filemanager table, addressed by video key or by prg value.
 * video_key/<key> is code 1 for one key and video_key is code 2 for the table. prg/<value> is code
 * 3, which query and getType accept, but delete and update throw on it. onCreate opens writable
 * and readable handles that all methods share. Writes notify observers of the affected URI, and
 * query cursors register for those notifications.
 */
package com.dorvora.android.acmobileandroidzebra.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.db.AppDatabaseHelper;

public class FileManagerProvider extends ContentProvider {

    public static final Uri VIDEO_KEY_URI = Uri
            .parse("content://com.dorvora.filemanagerzebra/video_key");

    /**
     * Refers to the same Uri object as VIDEO_KEY_URI, so both names address the video_key table
     * URI.
     */
    public static final Uri CONTENT_URI = VIDEO_KEY_URI;

    public static final Uri PRG_URI = Uri
            .parse("content://com.dorvora.filemanagerzebra/prg");

    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dorvora.filemanagerzebra", "video_key/*", 1);
        URI_MATCHER.addURI("com.dorvora.filemanagerzebra", "video_key", 2);
        URI_MATCHER.addURI("com.dorvora.filemanagerzebra", "prg/*", 3);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRows;

        if (URI_MATCHER.match(uri) == 1) {
            String token = uri.getPathSegments().get(1);
            // For .../video_key/abc with selection "done=?", the where becomes "video_key= ? AND
            // (done=?)", and the token "abc" binds first.
            selectionArgs = AppDatabaseHelper.concatArrays(new String[]{token},
                    selectionArgs);
            String where = "video_key= ? "
                    + (selection == null ? "" : "AND (" + selection + ")");
            affectedRows = writableDb.delete("filemanager", where, selectionArgs);
        } else if (URI_MATCHER.match(uri) == 2) { // all rows will be deleted
            affectedRows = writableDb.delete("filemanager", selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

    @Override
    public String getType(Uri uri) {
        final int code = URI_MATCHER.match(uri);

        switch (code) {
            case 2:
                return "vnd.android.cursor.dir/video";
            case 1:
                return "vnd.android.cursor.item/video";
            case 3:
                return "vnd.android.cursor.dir/prg";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri argument is not matched, so any URI inserts into filemanager; insertOrThrow
        // raises SQLException instead of returning -1.
        long id = writableDb.insertOrThrow("filemanager", "", values);
        String key = values != null ? values.getAsString("video_key") : null;
        // When values hold video_key "abc", the returned URI is .../video_key/abc, which query,
        // update and delete read as code 1. Without a key, the row id is appended instead, e.g.
        // .../video_key/12.
        uri = key != null ? Uri.withAppendedPath(VIDEO_KEY_URI, key)
                : ContentUris.withAppendedId(VIDEO_KEY_URI, id);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        SQLiteOpenHelper openHelper = new AppDatabaseHelper(context);
        writableDb = openHelper.getWritableDatabase();
        readableDb = openHelper.getReadableDatabase();
        // Returning false reports the provider as not loaded when either handle is missing.
        return writableDb != null && readableDb != null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("filemanager");
        String[] args = null;
        String token;

        // Codes 1 and 3 each add one condition; any other URI, including an unmatched one, reads
        // the whole table.
        if (URI_MATCHER.match(uri) == 1) {
            token = uri.getPathSegments().get(1);
            args = new String[]{token};
            builder.appendWhere("video_key=?");


        } else if (URI_MATCHER.match(uri) == 3) {
            token = uri.getPathSegments().get(1);
            // For .../prg/7, args is ["7"] and the condition is prg=?.
            args = new String[]{token};
            builder.appendWhere("prg=?");

        }

        // With no sort order given, rows come back newest _id first.
        if (StringUtil.isEmpty(sortOrder)) {
            sortOrder = "_id desc";
        }

        // The built-in argument comes first because the appended condition precedes the caller's
        // selection in the final WHERE.
        selectionArgs = AppDatabaseHelper.concatArrays(args, selectionArgs);
        Cursor c = builder.query(readableDb, projection, selection,
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int affectedRows;
        // The URI handling mirrors delete: code 1 limits the update to one video_key, code 2 uses
        // only the caller's selection, and code 3 or an unknown URI throws.
        if (URI_MATCHER.match(uri) == 1) {
            String token = uri.getPathSegments().get(1);
            selectionArgs = AppDatabaseHelper.concatArrays(new String[]{token},
                    selectionArgs);
            String where = "video_key= ?"
                    + (selection == null ? "" : "AND (" + selection + ")");
            affectedRows = writableDb.update("filemanager", values, where, selectionArgs);
        } else if (URI_MATCHER.match(uri) == 2) { // all rows will be updated
            affectedRows = writableDb.update("filemanager", values, selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the URI are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }
}
