/*
 * Serves the message table through two URI forms: message/<sid> (code 1) for rows with that sid
 * and bare message (code 2) for the whole table. delete, update and query turn the sid form into a
 * sid placeholder that precedes the caller's selection, with the sid value passed ahead of the
 * caller's arguments. Both database handles are opened in onCreate and shared by all calls. Writes
 * notify the URI they received, and query attaches that same URI to its cursor so the data can be
 * reloaded after changes.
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

public class MessageProvider extends ContentProvider{
    /**
     * insert builds its returned URI by appending the new row id to this one.
     */
    public final static Uri contentUri = Uri
            .parse("content://com.dorvora.message_zebra/message");

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // 1: a single message by sid, 2: all messages
        uriMatcher.addURI("com.dorvora.message_zebra", "message/*", 1);
        uriMatcher.addURI("com.dorvora.message_zebra", "message", 2);

    }

    /**
     * Opened once in onCreate; every later call uses these handles without reopening.
     */
    private SQLiteDatabase writableDb, readableDb;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        if (uriMatcher.match(uri) == 1) {
            String sid = uri.getPathSegments().get(1);
            String _sid = "sid= ? ";

            // E.g. sid 42 with selection "read=1" yields "sid= ? AND (read=1)" and, after the next
            // step, arguments [42]; the parentheses keep the caller's clause inside the sid
            // restriction.
            String finalSelection = _sid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                    new String[]{sid}, selectionArgs);


            rows = writableDb.delete("message", finalSelection,
                   finalSelectionArgs);

        } else if (uriMatcher.match(uri) == 2) {

            // The whole-table form uses the caller's selection unchanged, so null deletes every
            // message.
            rows = writableDb.delete("message", selection,
                    selectionArgs);
        } else {
           throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Runs after either branch, so observers of the URI are told even when nothing was
        // deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/message";
            case 2:
                return "vnd.android.cursor.dir/message";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // insertOrThrow throws SQLException when the row cannot be inserted, so no -1 id reaches
        // the URI built below.
        long rowId = writableDb.insertOrThrow("message", "", values);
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
        // False signals to the system that the provider could not start.
        return (writableDb == null || readableDb == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("message");
        String[] _selectionArgs = null;
        if (uriMatcher.match(uri) == 1) {
            _selectionArgs = new String[]{uri.getPathSegments().get(1)};
            // This clause ends up ahead of the caller's selection in the WHERE, so the sid
            // argument is placed first in finalSelectionArgs below.
            qb.appendWhere("sid=?");
        }

        String _sortOrder = sortOrder;
        if (StringUtil.isEmpty(_sortOrder)) {
            // Without a caller sort order, rows are ordered by column u, then fid, then replyTo.
            _sortOrder = "u,fid,replyTo";
        }
        String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                _selectionArgs, selectionArgs);

        Cursor cursor = qb.query(readableDb, projection,
                selection, finalSelectionArgs, null, null, _sortOrder);

        // Observers of the request URI, or of a URI under it, cause this cursor to be marked
        // changed when notifyChange is called.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int rows = 0;
        if (uriMatcher.match(uri) == 1) {
            String sid = uri.getPathSegments().get(1);

            String _sid = "sid= ?";

            // Same composition as delete: the sid test first, then the caller's selection wrapped
            // in parentheses when it is not null.
            String finalSelection = _sid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            String finalSelectionArgs[] = AppDatabaseHelper.concatArrays(
                    new String[]{sid}, selectionArgs);


            rows = writableDb.update("message", values,
                    finalSelection, finalSelectionArgs);

        } else if (uriMatcher.match(uri) == 2) {
            // Code 2 updates every row matched by the caller's selection, or every row when it is
            // null.
            rows = writableDb.update("message", values,
                    selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }
}
