/*
 * ContentProvider over the tcbit table, which is keyed by video_key. Code 1 is one key
 * (video_key/<key>) and code 2 is the whole table. Code 3 (commit_status/<status>) is a filtered
 * listing that query and getType accept, but delete and update throw on it. onCreate opens
 * writable and readable handles that all methods share. Writes notify observers of the URI, and
 * query registers its cursor for those notifications.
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

public class BitDataProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri
            .parse("content://com.dorvora.bitdatazebra/video_key");

    private SQLiteDatabase writableDb;
    private SQLiteDatabase readableDb;

    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("com.dorvora.bitdatazebra", "video_key/*", 1);
        URI_MATCHER.addURI("com.dorvora.bitdatazebra", "video_key", 2);
        // For commit_status/done, path segment 1 is "done", the status value query filters on.
        URI_MATCHER.addURI("com.dorvora.bitdatazebra", "commit_status/*", 3);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int affectedRows;

        if (URI_MATCHER.match(uri) == 1) {
            String token = uri.getPathSegments().get(1);
            // The token goes first because video_key = ? is the first placeholder in the where
            // clause, ahead of any caller placeholders.
            selectionArgs = AppDatabaseHelper.concatArrays(new String[]{token},
                    selectionArgs);
            String where = "video_key = ?"
                    + (selection == null ? "" : "AND (" + selection + ")");
            affectedRows = writableDb.delete("tcbit", where, selectionArgs);
        } else if (URI_MATCHER.match(uri) == 2) { // all rows will be deleted
            affectedRows = writableDb.delete("tcbit", selection, selectionArgs);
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
                return "vnd.android.cursor.dir/bit.video";
            case 1:
                return "vnd.android.cursor.item/bit.video";
            case 3:
                return "vnd.android.cursor.dir/bit.commit_status";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The uri argument is not matched, so any URI inserts into tcbit. insertOrThrow raises
        // SQLException on failure, and the result is CONTENT_URI plus the row id, e.g.
        // .../video_key/5.
        long id = writableDb.insertOrThrow("tcbit", "", values);
        uri = ContentUris.withAppendedId(CONTENT_URI, id);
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
        builder.setTables("tcbit");
        String[] args = null;

        // Codes 1 and 3 add one condition each; any other URI, including an unmatched one, reads
        // the whole table.
        if (URI_MATCHER.match(uri) == 1) {
            String token = uri.getPathSegments().get(1);
            args = new String[]{token};
            builder.appendWhere("video_key= ?");

        } else if (URI_MATCHER.match(uri) == 3) {
            String commitStatus = uri.getPathSegments().get(1);
            // For .../commit_status/done, args is ["done"] and the condition is commit_status= ?.
            args = new String[]{commitStatus};
            builder.appendWhere("commit_status= ? ");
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
        // only the caller's selection, and anything else throws.
        if (URI_MATCHER.match(uri) == 1) {
            String token = uri.getPathSegments().get(1);
            selectionArgs = AppDatabaseHelper.concatArrays(new String[]{token},
                    selectionArgs);
            String where = "video_key= ?"
                    + (selection == null ? "" : "AND (" + selection + ")");
            affectedRows = writableDb.update(
                    "tcbit", values, where, selectionArgs);
        } else if (URI_MATCHER.match(uri) == 2) { // all rows will be updated
            affectedRows = writableDb.update(
                    "tcbit", values, selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers of the URI are notified even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return affectedRows;
    }

}
