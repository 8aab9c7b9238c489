/*
 * Serves the txtcbit table through three URI forms: video_key/<key> (code 1), bare video_key (code
 * 2) and commit_status/<status> (code 3). query accepts all three and uses only the caller's
 * selection for unmatched URIs; delete and update accept only codes 1 and 2; insert ignores the
 * URI. Path values become a leading placeholder clause, with the value passed ahead of the
 * caller's arguments. Both handles are opened once in onCreate and shared.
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

public class TxBitDataProvider extends ContentProvider {

    /**
     * insert appends each new row id to this URI, e.g. row 12 becomes .../video_key/12.
     */
    public final static Uri contentUri = Uri.parse("content://com.dorvora.txbitdatazebra/video_key");

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // 1: one row by video key, 2: all rows, 3: rows by commit status
        uriMatcher.addURI("com.dorvora.txbitdatazebra", "video_key/*",  1);
        uriMatcher.addURI("com.dorvora.txbitdatazebra", "video_key",  2);
        // commit_status is read-only here: getType and query handle it, while delete and update
        // throw for it.
        uriMatcher.addURI("com.dorvora.txbitdatazebra", "commit_status/*",
                3);


    }

    /**
     * Set in onCreate and held for the provider's lifetime.
     */
    private SQLiteDatabase writableDb, readableDb;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        if (uriMatcher.match(uri) == 1) {

            String _vid = "video_key = ?";

            // With a null selection only the key test remains, so every row with that video_key is
            // removed; otherwise the caller's clause is added in parentheses.
            String finalSelection = _vid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            // The key comes first because its placeholder leads finalSelection.
            String finalSelectionArgs[] = AppDatabaseHelper.concatArrays(
                    new String[]{uri.getPathSegments().get(1)}, selectionArgs);


            rows = writableDb.delete("txtcbit",
                    finalSelection, finalSelectionArgs);
        }  else if (uriMatcher.match(uri) == 2) {

            // The bare form uses the caller's selection as is, so null clears the table.
            rows = writableDb.delete("txtcbit",
                   selection, selectionArgs);
        }
        else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {

        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/bit.video";
            case 2:
                return "vnd.android.cursor.dir/bit.video";
            case 3:
                return "vnd.android.cursor.dir/bit.commit_status";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException on failure, so rowId is always a real id when the URI
        // is built.
        long rowId = writableDb.insertOrThrow("txtcbit", "", values);

        final Uri newUri = ContentUris
                .withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(newUri,
                null);

        return newUri;
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        SQLiteOpenHelper databaseHolder = new AppDatabaseHelper(context);
        writableDb = databaseHolder.getWritableDatabase();
        readableDb = databaseHolder.getReadableDatabase();
        // Returning false tells the system that startup failed.
        return (writableDb == null || readableDb == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String[] _selectionArgs = null;
        qb.setTables("txtcbit");
        // Code 2 and unmatched URIs add no clause and pass only the caller's arguments.
        if (uriMatcher.match(uri) == 1) {
            _selectionArgs = new String[]{uri.getPathSegments().get(
                    1)};
            qb.appendWhere("video_key= ?");
        }  else if (uriMatcher.match(uri) == 3) {
            _selectionArgs = new String[]{uri.getPathSegments().get(
                    1)};
            // E.g. commit_status/0 with no caller selection returns rows whose commit_status
            // equals 0, highest _id first.
            qb.appendWhere("commit_status= ? ");
        }

        String _sortOrder = sortOrder;
        if (StringUtil.isEmpty(_sortOrder)) {
            // Newest-looking rows first: highest _id when no sort order is supplied.
            _sortOrder = "_id desc";
        }
        // The path value is placed first because appendWhere's clause precedes the caller's
        // selection in the WHERE.
        String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                _selectionArgs, selectionArgs);
        Cursor cursor = qb.query(readableDb, projection, selection,
                finalSelectionArgs, null, null, _sortOrder);

        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }


    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rows = 0;
        if (uriMatcher.match(uri) == 1) {

            String _vid = "video_key= ?";

            // Same as delete: key test first, caller's selection appended in parentheses when
            // present.
            String finalSelection = _vid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            String finalSelectionArgs[] = AppDatabaseHelper.concatArrays(
                    new String[]{uri.getPathSegments().get(1)}, selectionArgs);

            rows = writableDb.update("txtcbit", values,
                    finalSelection, finalSelectionArgs);
        }
        else if (uriMatcher.match(uri) == 2) {

            rows = writableDb.update("txtcbit", values,
                    selection, selectionArgs);
        }
        else {
          throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies after either accepted form, even if no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
