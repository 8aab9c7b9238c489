/*
 * Serves the message_attach table through two URI forms: messageattach/<sid> (code 1) for rows
 * with that sid and bare messageattach (code 2) for the whole table. For the sid form, delete,
 * update and query put a sid placeholder ahead of the caller's selection and the sid ahead of the
 * caller's arguments, so they bind in order. Both database handles are opened once in onCreate and
 * reused by every call. Writes notify the URI they were given, and query registers its cursor on
 * the request URI so observers of it see those changes.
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

public class MessageAttachProvider extends ContentProvider{
    /**
     * insert appends the new row id to this URI to build the URI it returns and notifies.
     */
    public final static Uri contentUri = Uri
            .parse("content://com.dorvora.messageattach_zebra/messageattach");

    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);

    static {
        // 1: a single attachment by sid, 2: all attachments
        uriMatcher.addURI("com.dorvora.messageattach_zebra", "messageattach/*", 1);
        uriMatcher.addURI("com.dorvora.messageattach_zebra", "messageattach", 2);

    }

    /**
     * Set once in onCreate and kept for the provider's lifetime; both come from the same helper.
     */
    private SQLiteDatabase writableDb, readableDb;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        if (uriMatcher.match(uri) == 1) {
            String sid = uri.getPathSegments().get(1);
            String _sid = "sid= ? ";

            // With selection "type=2" this gives "sid= ? AND (type=2)"; the parentheses stop an OR
            // inside the caller's selection from widening past the sid test, and a null selection
            // leaves the sid test alone.
            String finalSelection = _sid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            // The sid array is passed first because its placeholder comes first in finalSelection.
            String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                    new String[]{sid}, selectionArgs);



            rows = writableDb.delete("message_attach", finalSelection,
                   finalSelectionArgs);

        } else if (uriMatcher.match(uri) == 2) {

            // Code 2 applies only the caller's selection, so a null selection clears the whole
            // table.
            rows = writableDb.delete("message_attach", selection,
                    selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Reached for both accepted forms, even when rows is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.item/messageattach";
            case 2:
                return "vnd.android.cursor.dir/messageattach";
            default:
                throw new IllegalArgumentException("Unsupported URI:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // insertOrThrow raises SQLException on failure instead of returning -1, so rowId is a real
        // row id whenever this line returns; the given URI is not consulted.
        long rowId = writableDb.insertOrThrow("message_attach", "", values);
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
        // Returning false tells the system that the provider failed to start.
        return (writableDb == null || readableDb == null) ? false : true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        qb.setTables("message_attach");
        String[] _selectionArgs = null;
        if (uriMatcher.match(uri) == 1) {
            _selectionArgs = new String[]{uri.getPathSegments().get(1)};
            // SQLiteQueryBuilder puts this clause ahead of the caller's selection in the WHERE,
            // which is why the sid argument is placed first below; code 2 adds no clause.
            qb.appendWhere("sid=?");
        }

        String _sortOrder = sortOrder;
        if (StringUtil.isEmpty(_sortOrder)) {
            // A null or empty sortOrder falls back to ordering by sid.
            _sortOrder = "sid";
        }
        String[] finalSelectionArgs = AppDatabaseHelper.concatArrays(
                _selectionArgs, selectionArgs);

        Cursor cursor = qb.query(readableDb, projection,
                selection, finalSelectionArgs, null, null, _sortOrder);

        // The cursor is tied to the request URI, so a notifyChange on it, or on a URI under it,
        // marks the cursor's data as changed.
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

            // Built the same way as in delete: the sid test first, then the caller's selection in
            // parentheses when one is given.
            String finalSelection = _sid +
                    ((selection == null) ? "" : "AND (" + selection + ")");

            String finalSelectionArgs[] = AppDatabaseHelper.concatArrays(
                    new String[]{sid}, selectionArgs);

            rows = writableDb.update("message_attach", values,
                    finalSelection, finalSelectionArgs);

        } else if (uriMatcher.match(uri) == 2) {
            rows = writableDb.update("message_attach", values,
                    selection, selectionArgs);
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies after either accepted form, regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

}
