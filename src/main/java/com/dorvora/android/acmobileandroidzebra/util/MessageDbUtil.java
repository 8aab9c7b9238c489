/*
 * Stores posted messages through the message content provider and reads them back as PostMsgItem
 * objects. toContentValues and fromCursor are mirror mappings between item fields and column
 * names; insertMessage, updateMessage, getMessage and getUnsentMessages all use them. saveMessage
 * chooses between insert and update by first looking up the sid. Rows are addressed by appending
 * the sid to the provider URI, and the account id is encrypted before it is written to column u.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.provider.MessageProvider;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class MessageDbUtil {

	public static final Integer NO_ERROR = 0;

	public static final Integer ERROR_CANCELLED = -10000;

	/**
	 * getUnsentMessages excludes rows whose apiErrorStatus equals this value.
	 */
	public static final Integer STATUS_PENDING = -1;

	public static final Integer ERROR_NETWORK = -17;

	public static final Integer ERROR_SERVER = -18;

	public static final Integer ERROR_LOGIN = -11;

	/**
	 * Deletes the row at the provider URI ending in the given sid. Static synchronized methods
	 * share the class lock, so this cannot interleave with getMessage or getUnsentMessages.
	 */
	synchronized public static void deleteMessage(Context ctx, String sid) {
		Uri uri = Uri.parse(MessageProvider.contentUri + "/" + sid);
		ctx.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Logs and returns null if any of the listed cipher exceptions is thrown, so toContentValues
	 * may then store a null user.
	 */
	public static String encryptUser(String user) {
		String result = null;
		try {
			result = DesCipher.encrypt("YOUR_KEY", user);
		} catch (InvalidKeyException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (IllegalBlockSizeException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (BadPaddingException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (NoSuchPaddingException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		} catch (InvalidKeySpecException e) {
			AppLog.errorThrowable(e.getMessage(), e);
		}
		return result;
	}

	public static void insertMessage(Context ctx, PostMsgItem msg) {
		ContentValues values = toContentValues(msg);
		ctx.getContentResolver().insert(MessageProvider.contentUri, values);
	}

	/**
	 * Upsert keyed by sid: a found row with a non-null sid leads to updateMessage. Anything else,
	 * including a query failure that getMessage turned into null, leads to insertMessage.
	 */
	public static void saveMessage(Context ctx, PostMsgItem msg) {
		PostMsgItem m = getMessage(ctx, msg.getSid());
		if (m != null && m.getSid() != null) {
			MessageDbUtil.updateMessage(ctx, msg);
		} else {
			MessageDbUtil.insertMessage(ctx, msg);
		}
	}

	// -----------------------------------------------------------------------------
	// Convert object to a map of string to object
	// -----------------------------------------------------------------------------
	public static ContentValues toContentValues(PostMsgItem msg) {
		ContentValues values = new ContentValues();
		// Only the encrypted form of the account id reaches the database; fromCursor reads column
		// u back as stored, without decrypting it.
		values.put("u",
				encryptUser(msg.getAccountId()));
		// A numeric course id is stored as an integer and any other value as 0; for example, "123"
		// becomes 123 and "abc" becomes 0. fromCursor reads the column back as a string.
		values.put("course_code", StringUtil.isNumeric(msg.getCid()) ? Integer.valueOf(msg.getCid()) : 0);
		values.put("fid", msg.getFid());
		values.put("forumname", msg.getForumname());
		values.put("tree_id", msg.getTreeid());
		values.put("author", msg.getAuthor());
		values.put("replyTo", msg.getReplyTo());
		// Booleans are stored as the strings true or false. Boolean.valueOf in fromCursor turns
		// them back, giving false for any other text and for null.
		values.put("draft", Boolean.valueOf(msg.isDraft())
				.toString());
		values.put("saveAsDraft",
				Boolean.valueOf(msg.isSaveAsDraft()).toString());
		values.put("title", msg.getTitle());
		values.put("body", msg.getBody());
		values.put("htmlContent", msg.getHtmlContent());
		values.put("sid", msg.getSid());
		values.put("draftId", msg.getDraftId());
		values.put("reservestatus", msg.getReserveStatus());
		values.put("reservedate", msg.getReserveDate());
		// floor goes to attachcount and index to attachsize. fromCursor reads them back the same
		// way, and getUnsentMessages treats floor as the number of attachments to walk.
		values.put("attachcount", msg.getFloor());
		values.put("attachsize", msg.getIndex());
		values.put("apiErrorStatus",
				msg.getErrorStatus());
		values.put("apiErrorMessage",
				msg.getErrorMessage());
		return values;
	}

	// -----------------------------------------------------------------------------
	// Convert a cursor row to a message
	// -----------------------------------------------------------------------------
	private static PostMsgItem fromCursor(Cursor cur) {
		PostMsgItem msg = new PostMsgItem();
		msg.setAccountId(cur.getString(cur
				.getColumnIndex("u")));
		msg.setFid(cur.getString(cur
				.getColumnIndex("fid")));
		msg.setForumname(cur.getString(cur
				.getColumnIndex("forumname")));
		msg.setTreeid(cur.getString(cur
				.getColumnIndex("tree_id")));
		msg.setAuthor(cur.getString(cur
				.getColumnIndex("author")));
		msg.setReplyTo(cur.getString(cur
				.getColumnIndex("replyTo")));
		msg.setDraft(Boolean.valueOf(cur.getString(cur
				.getColumnIndex("draft"))));
		msg.setSaveAsDraft(Boolean.valueOf(cur.getString(cur
				.getColumnIndex("saveAsDraft"))));
		msg.setTitle(cur.getString(cur
				.getColumnIndex("title")));
		msg.setBody(cur.getString(cur
				.getColumnIndex("body")));
		msg.setHtmlContent(cur.getString(cur
				.getColumnIndex("htmlContent")));
		msg.setSid(cur.getString(cur
				.getColumnIndex("sid")));
		msg.setDraftId(cur.getString(cur
				.getColumnIndex("draftId")));
		msg.setReserveStatus(cur.getString(cur
				.getColumnIndex("reservestatus")));
		msg.setReserveDate(cur.getString(cur
				.getColumnIndex("reservedate")));
		msg.setFloor(cur.getInt(cur
				.getColumnIndex("attachcount")));
		msg.setIndex(cur.getInt(cur
				.getColumnIndex("attachsize")));
		msg.setCid(cur.getString(cur
				.getColumnIndex("course_code")));
		msg.setErrorStatus(cur.getInt(cur
				.getColumnIndex("apiErrorStatus")));
		msg.setErrorMessage(cur.getString(cur
				.getColumnIndex("apiErrorMessage")));
		return msg;
	}

	synchronized public static PostMsgItem getMessage(Context ctx, String sid) {

		Uri uri = Uri.parse("content://com.dorvora.message_zebra/message/"
				+ sid);
		PostMsgItem msg = null;
		// Only the first row is converted. Try-with-resources closes the cursor, and an
		// SQLException is logged and leaves the result null.
		try (Cursor cur = ctx.getContentResolver().query(uri, // content uri of the table
				null, // columns to return for each row
				null, // selection criteria
				null, // selection criteria
				"u,fid,replyTo" // sort order
		)) {
			if (cur != null) {
				if (cur.moveToFirst()) {
					msg = fromCursor(cur);
				}
			}
		} catch (SQLException e1) {
			AppLog.errorThrowable(e1.getMessage(), e1);
		}
		return msg;
	}

	synchronized public static List<PostMsgItem> getUnsentMessages(
			Context ctx) {
		List<PostMsgItem> list = new ArrayList<>();
		// While offline, no provider query runs and the caller gets an empty list.
		if (!CampusUtils.isNetworkAvailable(ctx)) {
			return list;
		}

		Uri uri = Uri.parse("content://com.dorvora.message_zebra/message");

		// Selects rows whose apiErrorStatus is not -1. Under SQL comparison rules, rows where
		// apiErrorStatus is NULL are excluded as well.
		String selection = "apiErrorStatus <> ?";
		String args[] = { String.valueOf(STATUS_PENDING) };

		try (Cursor cur = ctx.getContentResolver().query(uri, // content uri of the table
				null, // columns to return for each row
				selection, args, "u,fid,replyTo" // sort order
		)) {

			if (cur != null) {
				if (cur.moveToFirst()) // move to first row
				{
					// The loop runs getCount times and advances with moveToNext at the end of each
					// pass, so each row is visited once, starting from the first.
					for (int i = 0; i < cur.getCount(); i++) {
						PostMsgItem msg = fromCursor(cur);
						// Each loaded message is flagged anonymous before it is returned.
						msg.setAnonymous(true);
						for (int j = 0; j < msg.getFloor(); j++) {
							AttachFileItem attachedFile = msg.getAttachments()
									.get(j);
							// save the id so we can open the file
							if (!attachedFile.getFileId().isEmpty()) {
								Uri photoUri = MediaUtils.findImageUriById(ctx,
										attachedFile.getFileId());
								if (photoUri != null) {
									attachedFile.setLabel(photoUri.toString());
									attachedFile.setFileId("");
								}
							}
						}
						list.add(msg);
						cur.moveToNext();
					}
				}
			}
		} catch (SQLException e1) {
			AppLog.errorThrowable(e1.getMessage(), e1);
		}
		return list;
	}

	// update message
	public static int updateMessage(Context ctx, PostMsgItem msg) {
		// Returns the number of rows the provider reports as updated for this sid.
		Uri uri = Uri.parse(MessageProvider.contentUri + "/" + msg.getSid());
		ContentValues values = toContentValues(msg);
		return ctx.getContentResolver().update(uri, values, null, null);
	}
}
