/*
 * Exposes the account table of the app database through a ContentProvider. onCreate opens a
 * writable and a readable handle from AppDatabaseHelper, and every method uses them afterwards.
 * Each method matches the URI either to the whole table (code 2) or to one account whose
 * account_Id is the last path segment (code 1). Single-account calls put that id in front of the
 * caller's arguments and AND their selection onto it. Writes notify observers of the URI, and
 * query registers its cursor for the same notifications, so observers see later changes.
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

public class AccountProvider extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.dorvora.accountzebra/account");

	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;

	private static final UriMatcher URI_MATCHER;

	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// The '*' matches one path segment of any text, so account/abc gives code 1 and get(1) is
		// "abc", bound as a string argument.
		URI_MATCHER.addURI("com.dorvora.accountzebra", "account/*", 1);
		URI_MATCHER.addURI("com.dorvora.accountzebra", "account", 2);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int affectedRows;

		// The whole-table case is limited only by the caller's selection; a null selection deletes
		// every row.
		if (URI_MATCHER.match(uri) == 2) {
			affectedRows = writableDb.delete("account", selection, selectionArgs);
		} else if (URI_MATCHER.match(uri) == 1) {
			String id = uri.getPathSegments().get(1);
			// The id is placed first because account_Id= ? is the first placeholder in the where
			// clause; for .../account/7 with selection "name=?", the id 7 binds before the
			// caller's value.
			selectionArgs = AppDatabaseHelper.concatArrays(new String[] { id }, selectionArgs);
			String where = "account_Id= ? " + (selection == null ? "" : "AND (" + selection + ")");
			affectedRows = writableDb.delete("account", where, selectionArgs);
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
			return "vnd.android.cursor.dir/account";
		case 1:
			return "vnd.android.cursor.item/account";
		default:
			throw new IllegalArgumentException("Unsupported URI:" + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts are taken only through the table URI; an item URI throws
		// IllegalArgumentException.
		if (URI_MATCHER.match(uri) != 2) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// insertOrThrow raises SQLException on a failed insert instead of returning -1, so the
		// returned URI always carries a real row id, e.g. .../account/12.
		long id = writableDb.insertOrThrow("account", "", values);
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
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		builder.setTables("account");
		String[] args = null;

		// Only code 1 adds a condition; query does not reject other URIs, so an unknown URI reads
		// the whole table.
		if (URI_MATCHER.match(uri) == 1) {
			String id = uri.getPathSegments().get(1);
			args = new String[] { id };
			builder.appendWhere("account_Id=?");
		}

		// With no sort order given, rows come back newest _id first.
		if (StringUtil.isEmpty(sortOrder)) {
			sortOrder = "_id desc";
		}
		// The id comes first because the builder puts the appended account_Id=? condition ahead of
		// the caller's selection in the final WHERE.
		selectionArgs = AppDatabaseHelper.concatArrays(args, selectionArgs);

		final Cursor cursor = builder.query(readableDb, projection, selection, selectionArgs, null, null, sortOrder);

		// Ties the cursor to this URI, so the notifyChange calls in insert, update and delete let
		// observers requery.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsAffected;

		// Same URI handling as delete: code 2 updates across the table subject to selection, and
		// code 1 restricts the update to one account_Id.
		if (URI_MATCHER.match(uri) == 2) {
			rowsAffected = writableDb.update("account", values, selection, selectionArgs);
		} else if (URI_MATCHER.match(uri) == 1) {
			String id = uri.getPathSegments().get(1);
			selectionArgs = AppDatabaseHelper.concatArrays(new String[] { id }, selectionArgs);
			String where = "account_Id= ?" + (selection == null ? "" : "AND (" + selection + ")");
			rowsAffected = writableDb.update("account", values, where, selectionArgs);

		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

}
