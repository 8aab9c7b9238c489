/*
 * Wraps queries and inserts against the platform image MediaStore. It looks up the file path or id
 * behind a Uri, resolves a content Uri by file path or row id, fetches a micro thumbnail and
 * registers a JPEG file. Methods that take an Activity use managedQuery, which leaves the cursor
 * to the Activity. Methods that use getContentResolver().query close their cursors in finally
 * blocks.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

public class MediaUtils {

	/**
	 * The string is matched against the image _ID column by getDataPathById, not against the
	 * stored file path.
	 */
	public static boolean existsInMediaStore(Context context, String path) {
		return getDataPathById(context, path) != null;
	}

	public static String getDataPath(Activity a, Uri u) {
		String data = MediaStore.Images.ImageColumns.DATA;
		return getColumnValue(a, u, data);
	}

	/**
	 * Returns the column from the first row. The cursor is not closed here because managedQuery
	 * ties it to the Activity.
	 */
	public static String getColumnValue(Activity a, Uri u, String column) {
		AppLog.debug(u.toString());
		Cursor c = a.managedQuery(u, new String[] { column }, null, null, null);
		int columnIndex = c.getColumnIndexOrThrow(column);
		c.moveToFirst();
		return c.getString(columnIndex);
	}

	public static long getIdFromUri(Activity a, Uri u) {
		Cursor c = a.managedQuery(u, new String[] { Images.ImageColumns._ID },
				null, null, null);
		int columnIndex = c.getColumnIndexOrThrow(Images.ImageColumns._ID);
		c.moveToFirst();
		return c.getLong(columnIndex);
	}

	/**
	 * Returns null when the cursor is null or no image has this _ID; otherwise returns the DATA
	 * column of the first match.
	 */
	public static String getDataPathById(Context context, String path) {
		String dp = null;
		String[] projection = new String[] { Images.ImageColumns.DATA };
		String[] args = new String[] { path };
		Cursor cursor = context.getContentResolver().query(
				Images.Media.EXTERNAL_CONTENT_URI, projection,
				Images.ImageColumns._ID + " = ?", args, null);
		try {
			if (cursor == null || cursor.getCount() == 0)
				return null;
			cursor.moveToFirst();
			int dataCol = cursor
					.getColumnIndex(Images.ImageColumns.DATA);
			dp = cursor.getString(dataCol);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return dp;
	}

	public static Bitmap getThumbnail(Activity a, long imageId) {
		Bitmap bitmap = Images.Thumbnails.getThumbnail(a.getContentResolver(),
				imageId, Images.Thumbnails.MICRO_KIND, null);
		return bitmap;
	}
    
    /**
     * Registers the file at u's path as a JPEG, with the last path segment as title and display
     * name and the current time as date taken; returns the Uri that insert gives for the new row.
     */
    public static Uri insertImage(Activity a, Uri u) {
        ContentValues values = new ContentValues();
        values.put(Images.ImageColumns.TITLE, u.getLastPathSegment());
        values.put(Images.ImageColumns.DISPLAY_NAME,u.getLastPathSegment());
        values.put(Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, u.getPath());     
        values.put(Images.ImageColumns.DATE_TAKEN, 
                System.currentTimeMillis());

        return a.getContentResolver().insert(
                Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    public static Uri findImageUriByPath(Activity activity, String fileName) {
        Uri uri = null;
        String[] projection = null;
        String[] selectionArgs = { fileName };
        // The assignment inside the argument list sets uri to EXTERNAL_CONTENT_URI before the
        // query runs. A match then returns that Uri with the row's _ID appended, so id 17 gives
        // EXTERNAL_CONTENT_URI/17.
        Cursor cursor =  activity.getContentResolver().query( 
            uri = Images.Media.EXTERNAL_CONTENT_URI, projection,  Images.ImageColumns.DATA + " = ?", selectionArgs, null);
        try {
        if(cursor.moveToFirst())
            return  Uri.withAppendedPath(uri, "" + cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID))); 
        else                         
            return null; 
        } finally {
            cursor.close();
        }
    }

    /**
     * Works like findImageUriByPath but matches on _ID, so a hit returns EXTERNAL_CONTENT_URI with
     * the id that was passed in appended.
     */
    public static Uri findImageUriById(Context context, String id) {
        Uri uri = null;
        String[] projection = null;
        String[] selectionArgs = { id };
        Cursor cursor =  context.getContentResolver().query( 
            uri = Images.Media.EXTERNAL_CONTENT_URI, projection,  Images.ImageColumns._ID + " = ?", selectionArgs, null);
        try {
        if(cursor.moveToFirst())
            return  Uri.withAppendedPath(uri, "" + cursor.getInt(cursor.getColumnIndex(Images.ImageColumns._ID))); 
        else                         
            return null; 
        } finally {
            cursor.close();
        }
    }
}
