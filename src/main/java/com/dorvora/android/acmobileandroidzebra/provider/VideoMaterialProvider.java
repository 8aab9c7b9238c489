/*
 * Serves the video_material table through one URI, bare video_key (code 1). insert and query
 * demand that URI, while delete and update apply the caller's selection directly to the table. The
 * database is opened through the helper on first use, not in onCreate. query ties its cursor to
 * the request URI, so notifications from writes to that URI or to row URIs under it reach the
 * cursor.
 */
package com.dorvora.android.acmobileandroidzebra.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.db.AppDatabaseHelper;

public class VideoMaterialProvider extends ContentProvider {
    public final static Uri contentUri = Uri
            .parse("content://com.dorvora.video_material_zebra/video_key");
    /**
     * A second name for the same Uri object as contentUri.
     */
    public final static Uri CONTENT_URI = contentUri;
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Only the bare path matches, so a row URI such as the one insert returns gives NO_MATCH.
        uriMatcher
                .addURI("com.dorvora.video_material_zebra", "video_key", 1);
    }

    private AppDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        // The URI is not consulted here; a null selection deletes every row, and count is the
        // number removed.
        int count = mDb.delete("video_material",
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri,
                null);
        // The database stays open because cursors returned by query may still read from it.
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                // Code 1 is the only URI this provider describes; anything else throws.
                return "vnd.android.cursor.item/vnd.example.video_material";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        long rowId = mDb.insert("video_material",
                null, values);
        // insert returns -1 on failure, so only a positive id is treated as a new row. The
        // database stays open because cursors returned by query may still read from it.
        if (rowId > 0) {
            final Uri newUri = ContentUris
                    .withAppendedId(contentUri, rowId);
            getContext().getContentResolver().notifyChange(newUri,
                    null);
            return newUri;
        }
        throw new IllegalArgumentException("Failed to insert row into " + uri);

    }

    @Override
    public boolean onCreate() {
        // Creating the helper does not open the database; the first call that requests one does.
        dbHelper = new AppDatabaseHelper(getContext());
        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        // Only code 1 continues; any other URI throws before the table is touched.
        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        builder.setTables("video_material");
        SQLiteDatabase mDb = dbHelper.getReadableDatabase();
        Cursor orderCursor = builder.query(mDb, projection, selection,
                selectionArgs, null, null, sortOrder);
        // Observers of this URI, or of a URI under it, cause the cursor to be marked changed when
        // notified.
        orderCursor.setNotificationUri(getContext().getContentResolver(), uri);

        return orderCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        // Applies the caller's selection as given, so a null selection updates every row and count
        // reports how many changed.
        int count = mDb.update("video_material", values,
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri,
                null);
        return count;
    }
}
