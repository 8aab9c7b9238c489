/*
 * Streams stored video material files by URI. openFile turns the content URI back into the url key
 * stored in the video_material table, looks up that row's filepath and opens the file read-only.
 * onCreate creates the AppDatabaseHelper, and openFile gets a readable database from it on each
 * call. All other provider methods return null or 0 and change nothing.
 */
package com.dorvora.android.acmobileandroidzebra.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import app.db.AppDatabaseHelper;

public class AttachVideoMaterialProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.dorvora.attachvideomaterial_zebra");
	
	private AppDatabaseHelper dbHelper;
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		dbHelper = new AppDatabaseHelper(getContext());
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// the stored url key is the path without its leading slash, plus the query if any
		String url = uri.getQuery() != null ? "?" + uri.getQuery() : "";
		url = uri.getPath().substring(1) + url;
		
		// look up the stored file path for this url
		SQLiteStatement statement = dbHelper.getReadableDatabase().compileStatement("SELECT filepath FROM video_material WHERE url=? LIMIT 1");
		String filepath;
		try {
			statement.bindString(1, url);
			// When no row matches, simpleQueryForString throws SQLiteDoneException, which is
			// reported as FileNotFoundException.
			filepath = statement.simpleQueryForString();
		} catch (SQLiteDoneException e) {
			throw new FileNotFoundException("Contents not found >> " + uri.toString());
		} finally {
			// Closing in finally releases the compiled statement whether the lookup succeeds or
			// throws.
			statement.close();
		}
		
		// The row and the file are checked separately: a matching row whose file is no longer on
		// disk also ends in FileNotFoundException.
		File f = new File(filepath);
		if(f.exists()) {
			// The requested mode is ignored; the file is always opened read-only.
			return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
		} else {
			throw new FileNotFoundException("Contents not found >> " + uri.toString());
		}
		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
