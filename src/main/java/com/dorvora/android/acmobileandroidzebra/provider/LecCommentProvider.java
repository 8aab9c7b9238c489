/*
 * Serves the lec_comment table of the AppDatabaseHelper database through a single URI, which the
 * matcher maps to code 1. insert and query refuse any other URI, while delete and update apply the
 * caller's selection to the table without matching the URI. onCreate only builds the helper, and
 * each operation asks it for a database, so the database is first opened by whichever call comes
 * first. Writes notify observers of the URI they were given, and insert notifies the URI of the
 * new row.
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

public class LecCommentProvider extends ContentProvider {

    public final static Uri contentUri = Uri
            .parse("content://com.dorvora.memo_zebra/memo");

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // Only the bare memo path is registered, so a URI with an id appended, like the one insert
        // returns, gives NO_MATCH and is rejected by insert, query and getType.
        uriMatcher.addURI("com.dorvora.memo_zebra", "memo",
                1);
    }

    private AppDatabaseHelper dbHelper;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        // A null selection deletes every row of lec_comment, and count is the number of rows
        // actually removed, which may be zero.
        int count = mDb.delete("lec_comment",
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri,
                null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Code 1 is the only match, so every other URI ends in the IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/memo";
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
        long rowId = mDb.insert("lec_comment",
                null, values);
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as a new row.
        // The database stays open because cursors returned by query may still read from it.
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
        // Building the helper does not open the database, which keeps provider startup cheap; the
        // first getWritableDatabase or getReadableDatabase call opens it.
        dbHelper = new AppDatabaseHelper(getContext());
        return true;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        builder.setTables("lec_comment");
        SQLiteDatabase mDb = dbHelper.getReadableDatabase();
        // No grouping or having clause is used, and a null sortOrder leaves the row order to
        // SQLite.
        Cursor orderCursor = builder.query(mDb, projection, selection,
                selectionArgs, null, null, sortOrder);

        return orderCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        SQLiteDatabase mDb = dbHelper.getWritableDatabase();
        // The returned count covers only rows matched by the caller's selection, or every row when
        // selection is null.
        int count = mDb.update("lec_comment", values,
                selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri,
                null);
        return count;
    }
}
