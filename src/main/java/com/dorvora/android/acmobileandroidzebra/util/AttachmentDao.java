/*
 * Stores and reads attachment records for a message key (sid) through a content provider.
 * replaceAttachments counts the existing rows, deletes them if there are any, then inserts one row
 * per item built by toContentValues. queryAttachments reads the rows back and rebuilds items with
 * cursorToItem, so those two methods must agree on column names. The public read, delete and
 * replace methods are synchronized on the class, so a replace cannot interleave with a query from
 * another thread. getFileName is a separate helper that derives a display name from any Uri.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.provider.MessageAttachProvider;

import java.util.ArrayList;
import java.util.List;

public class AttachmentDao {

	/**
	 * Returns the number of rows for sid. It gives 0 when the cursor is null or empty and -1 when
	 * the query throws SQLException.
	 */
	private static int countAttachments(Context context, String sid) {
		Uri uri = Uri
				.parse("content://com.dorvora.messageattach_zebra/" + "messageattach/" + sid);
		int count = 0;
		try {
			Cursor c = context.getContentResolver().query(uri, null, null,
					null, "sid");
			if (c != null) {
				try {
					if (c.moveToFirst())
						count = c.getCount();
				} finally {
					c.close();
				}
			}
		} catch (SQLException e) {
			// -1 marks a failed count; replaceAttachments treats it as nonzero and still issues
			// the delete.
			count = -1;
			AppLog.errorThrowable(e.getMessage(), e);
		}
		return count;
	}

	/**
	 * delete attach files of key sid.
	 */
	public static synchronized void deleteAttachments(Context context,
			String sid) {
		Uri uri = Uri.parse(MessageAttachProvider.contentUri + "/" + sid);
		context.getContentResolver().delete(uri, null, null);
	}

	public static String getFileName(Context context,Uri uri) {
		String result = null;
		String scheme = uri.getScheme();
		if (scheme == null)
			return null;
		else if (scheme.equals("content")) {
			Cursor cursor = context.getContentResolver()
			.query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					result = cursor.getString(index);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		// Also reached when a content query returned no row or a null display name.
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf('/');
			if (cut != -1) {
				result = result.substring(cut + 1);
			}
		}
		return result;
	}
	
	/**
	 * insert attache files.
	 */
	private static void insertAttachments(Context context,
			List<AttachFileItem> list, String sid) {
		for (AttachFileItem attach : list) {
			ContentValues values = toContentValues(attach, sid);
			context.getContentResolver().insert(MessageAttachProvider.contentUri,
					values);
		}
	}

	/**
	 * update attach files for key sid.
	 */
	public static synchronized void replaceAttachments(Context context,
			List<AttachFileItem> list, String sid) {
		// Counting first skips the delete call when nothing is stored for sid; a failed count (-1)
		// still leads to a delete before the inserts.
		int beforeCount = countAttachments(context, sid);
		if (beforeCount != 0) {
			deleteAttachments(context, sid);
		}
		insertAttachments(context, list, sid);
	}

	/**
	 * Booleans are stored as the strings "true" or "false". cursorToItem reads them back with
	 * Boolean.valueOf, which gives false for null or any other text.
	 */
	private static ContentValues toContentValues(AttachFileItem attach,
			String sid) {
		ContentValues values = new ContentValues();
		values.put("sid", sid);
		values.put("attachId", attach.getFileId());
		values.put("attachName", attach.getPath());
		values.put("attachLength", attach.getFileName());
		values.put("attachType", attach.getType());
		values.put("attachLocalFile", Boolean.valueOf(attach.isLocalFile()).toString());
		values.put("href", attach.getHref());
		values.put("delflg", Boolean.valueOf(attach.isDeleted()).toString());
		values.put("uri",attach.getLabel());
		return values;
	}

	/* convert to bean information */
	private static AttachFileItem cursorToItem(Cursor c) {
		AttachFileItem item = new AttachFileItem();
		// Reads the row the cursor currently points at and leaves moving the cursor to the caller;
		// the column names here must match those written by toContentValues.
		item.setFileId(c.getString(c.getColumnIndex("attachId")));
		item.setPath(c.getString(c.getColumnIndex("attachName")));
		item.setFileName(c.getString(c.getColumnIndex("attachLength")));
		item.setType(c.getString(c.getColumnIndex("attachType")));
		item.setLocalFile(Boolean.valueOf(c.getString(c
				.getColumnIndex("attachLocalFile"))));
		item.setHref(c.getString(c.getColumnIndex("href")));
		item.setDeleted(Boolean.valueOf(c.getString(c.getColumnIndex("delflg"))));
		item.setUri(c.getString(c.getColumnIndex("uri")));
		return item;
	}

	/**
	 * get registered message files in accordance with key sid.
	 */
	public static synchronized List<AttachFileItem> queryAttachments(
			Context context, String sid) {
		List<AttachFileItem> dao = new ArrayList<AttachFileItem>();
		Uri uri = Uri
				.parse("content://com.dorvora.messageattach_zebra/" + "messageattach/" + sid);
		try {
			Cursor c = context.getContentResolver().query(uri, null, null,
					null, "sid");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						// Walks exactly getCount rows starting from the first. The list stays
						// empty when the cursor is null, has no rows or the query throws.
						for (int i = 0; i < c.getCount(); i++) {
							dao.add(cursorToItem(c));
							c.moveToNext();
						}
					}
				} finally {
					c.close();
				}
			}
		} catch (SQLException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		}
		return dao;
	}
}
