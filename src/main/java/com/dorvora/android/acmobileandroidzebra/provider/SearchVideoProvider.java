/*
 * Keeps search_videos rows that are addressed by keyword through video_keyword/<keyword> (code 1)
 * or by key through video_key/<key> (code 2). Each operation takes a different subset: query
 * filters by either form and applies no path filter to other URIs, delete accepts only the key
 * form, update only the keyword form, and insert does not look at the URI. Conflicting inserts
 * replace the existing row, and query defaults to the highest _id first. Both handles are opened
 * in onCreate and reused by every call.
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

public class SearchVideoProvider extends ContentProvider {
    /**
     * insert appends new row ids to this URI, whatever URI the caller passed.
     */
    public final static Uri keywordContentUri = Uri
            .parse("content://com.dorvora.searchvideos_zebra/video_keyword");
    public final static Uri keyContentUri = Uri
            .parse("content://com.dorvora.searchvideos_zebra/video_key");

    /**
     * Both patterns need a trailing segment, so the bare video_keyword and video_key paths give
     * NO_MATCH.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // 1: rows by keyword, 2: rows by video key
        uriMatcher.addURI("com.dorvora.searchvideos_zebra", "video_keyword/*",
                1);
        uriMatcher.addURI("com.dorvora.searchvideos_zebra", "video_key/*",
                2);
    }

    private SQLiteDatabase writableDb, readableDb;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        // Only the key form deletes; e.g. video_key/abc with a null selection removes every row
        // whose video_key is abc, and anything else throws.
        if (uriMatcher.match(uri) == 2) {
            String vid = uri.getPathSegments().get(1);
            String _sid = "video_key= ? ";

            String finalSelection = _sid
                    + ((selection == null) ? ""
                    : "AND (" + selection + ")");

            String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                    new String[]{vid}, selectionArgs);
            rows = writableDb.delete("search_videos",
                    finalSelection, finalSelectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/video_keyword";
            case 2:
                return "vnd.android.cursor.dir/video_key";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // CONFLICT_REPLACE deletes the existing row that violates a unique or primary key
        // constraint and inserts this one, so a repeated save replaces instead of failing; on
        // error it returns -1 rather than throwing.
        long rowId = writableDb.insertWithOnConflict(
                "search_videos", "", values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // The row id always goes onto the keyword URI, so the caller gets video_keyword/<rowId>
        // back and that URI is what gets notified.
        final Uri newUri = ContentUris.withAppendedId(keywordContentUri,
                rowId);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }


    @Override
    public boolean onCreate() {
        Context context = getContext();
        SQLiteOpenHelper databaseHolder = new AppDatabaseHelper(context);
        writableDb = databaseHolder.getWritableDatabase();
        readableDb = databaseHolder.getReadableDatabase();
        return (writableDb == null || readableDb == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("search_videos");
        String _sortOrder = sortOrder;
        if (StringUtil.isEmpty(_sortOrder)) {
            // Highest _id first when the caller gives a null or empty sort order.
            _sortOrder = "_id desc";
        }

        String[] _selectionArgs = null;
        if (uriMatcher.match(uri) == 2) {
            _selectionArgs = new String[]{uri.getPathSegments().get(
                    1)};
            // The appended clause precedes the caller's selection, which is why the path value is
            // placed first in finalSelectionArgs.
            qb.appendWhere("video_key=?");
        } else if (uriMatcher.match(uri) == 1) {
            _selectionArgs = new String[]{uri.getPathSegments().get(
                    1)};
            // E.g. video_keyword/cats with no caller selection reads every row whose video_keyword
            // is cats, highest _id first.
            qb.appendWhere("video_keyword=?");
        }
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
        // Only the keyword form updates; e.g. video_keyword/cats changes every row for that
        // keyword that also satisfies the caller's selection.
        if (uriMatcher.match(uri) == 1) {
            String keyword = uri.getPathSegments().get(1);
            // The caller's selection is wrapped in parentheses so an OR inside it cannot escape
            // the keyword test.
            String finalSelection = "video_keyword= ? "
                    + ((selection == null) ? ""
                    : "AND (" + selection + ")");
            String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                    new String[]{keyword}, selectionArgs);
            rows = writableDb.update(
                    "search_videos", values,
                    finalSelection, finalSelectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
