/*
 * Posts one stored message, which may be a draft, to the server from a background IntentService,
 * and reports progress through a status-bar notification and the result through a ResultReceiver.
 * onHandleIntent loads the message by the "sid" extra, adds the account and token extras, and
 * attaches rows from AttachmentDao before calling MessageService.postMessage. The show* helpers
 * choose title and body strings for draft or normal posts and pass them through
 * updateNotification, which redraws the single NotifyUtil built by createNotification. The static
 * running flag is true while an intent is being handled and is cleared on every return path and in
 * onLowMemory.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;
import com.dorvora.android.acmobileandroidzebra.item.AttachFileItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.AttachmentDao;
import com.dorvora.android.acmobileandroidzebra.util.MessageDbUtil;
import com.dorvora.android.acmobileandroidzebra.util.NotifyUtil;

import app.auth.MessageService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MessagePostService extends IntentService {
	/**
	 * Set from the loaded message before any notification is shown, so every later show* call and
	 * onLowMemory pick the draft or normal wording.
	 */
	private boolean isDraft;
	private Intent intent;
	/**
	 * Non-null only while a post is in flight; onHandleIntent sets it to null after a success or
	 * an already-sent outcome, so onLowMemory then leaves the final notification in place.
	 */
	private NotifyUtil notification = null;
	/**
	 * Static so isRunning can be queried without a service instance; volatile because the worker
	 * thread writes it and other threads read it.
	 */
	private static volatile boolean running;

	public MessagePostService() {
		super("MessagePostService");
	}

	/**
	 * Swaps the icon first and then redraws with the account id from the "u" extra, so it must
	 * only run after onHandleIntent has stored intent.
	 */
	private void updateNotification(NotifyUtil messageNotify, int icon, String appName, String message) {
		messageNotify.reset(icon);
		messageNotify.showDraftListNotification(appName, message, 0, intent.getStringExtra("u"));
	}

	private NotifyUtil createNotification(boolean isDraft) {
		// The id is the current day, hour, minute and second as digits, e.g. day 25 at 14:03:07
		// gives "25140307", so the largest value, 31235959, still fits in an int.
		final int notifyId = Integer.parseInt(new SimpleDateFormat("ddHHmmss").format(new java.util.Date()));
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String message = getString(R.string.post_message_started);

		if (isDraft) {
			message = getString(R.string.post_message_save_draft_started);
		}
		return new NotifyUtil(this.getApplicationContext(), notificationManager, notifyId, message,
				android.R.drawable.stat_sys_upload, MessagePostService.class.getName());
	}

	public static synchronized boolean isRunning() {
		return running;
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Set before any work so isRunning reports true even while the message and attachments are
		// being read.
		running = true;

		AppLog.debug("MessagePostService#onHandleIntent");

		this.intent = intent;
		String msgId = intent.getStringExtra("sid");
		String accountId = intent.getStringExtra("u");
		String authToken = intent.getStringExtra("a");

		String newSubject = intent.getStringExtra("reserveDate");
		String draftType = intent.getStringExtra("reserveStatus");

		String mesg = getString(R.string.post_msg);

		// newSubject holds the "reserveDate" extra and draftType holds the "reserveStatus" extra;
		// both are also tested again after a successful post to pick the result text.
		PostMsgItem bMsg = MessageDbUtil.getMessage(getApplicationContext(), msgId);

		this.isDraft = bMsg.isSaveAsDraft();
		this.notification = createNotification(isDraft);

		showStarted(this.notification, this.isDraft);

		bMsg.setAccountId(accountId);
		bMsg.setAuthToken(authToken);

		// reserveDate and reserveStatus are replaced only when both extras are present.
		if (newSubject != null && draftType != null) {
			bMsg.setReserveStatus(draftType);
			bMsg.setReserveDate(newSubject);
		}

		// A null list is treated as a failure before any network call, and the stored message is
		// left untouched.
		List<AttachFileItem> attachFiles = AttachmentDao.queryAttachments(getApplication(), msgId);

		if (attachFiles == null) {
			showFailed(this.notification, this.isDraft);

			String argText = bMsg.toString();
			AppLog.errorTagged(MessagePostService.class, "atatchFiles is null." + "\r\n" + argText);

			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			Bundle data = new Bundle();
			data.putString("resultValue", getString(R.string.save_draft));
			data.putBoolean("isDraft", isDraft);
			receiver.send(Activity.RESULT_CANCELED, data);
			running = false;
			return;
		}

		bMsg.setAttachments(attachFiles);

		try {
			// On success control falls through to showCompleted; each catch below sends
			// RESULT_CANCELED and returns on its own path.
			MessageService.postMessage(this.getApplicationContext(), bMsg);
		} catch (JsonRpcException e) {
			bMsg.setErrorStatus(e.code);
			bMsg.setErrorMessage(e.getMessage());
			int status = e.subCode;
			int code = e.code;
			String errMessage = e.getMessage();

			String argText = bMsg.toString();
			AppLog.errorTaggedThrowable(MessagePostService.class, "httpStatus=" + status + ",code=" + code + ","
					+ errMessage + "\r\n" + argText, e);

			// The error code and message are written back to the database before any delete, so
			// the non-network, non-server path keeps the row with its error for a later retry.
			MessageDbUtil.saveMessage(getApplication(), bMsg);

			String errorString;
			boolean isAlreadySent = false;

			// Both ERROR_NETWORK and ERROR_SERVER are reported as already sent, and the stored
			// message is removed; every other code keeps the saved row and shows the failed
			// notification.
			if (e.code == MessageDbUtil.ERROR_NETWORK) {
				showAlreadySent(this.notification, this.isDraft);
				isAlreadySent = true;
				errorString = getString(R.string.post_message_already_sent_message);
				MessageDbUtil.deleteMessage(getApplication(), msgId);
			} else if (e.code == MessageDbUtil.ERROR_SERVER) {
				showAlreadySent(this.notification, this.isDraft);
				isAlreadySent = true;
				errorString = getString(R.string.can_not_post_message);
				MessageDbUtil.deleteMessage(getApplication(), msgId);
			} else {
				showFailed(this.notification, this.isDraft);
				errorString = getString(R.string.save_draft);
			}
			if (isAlreadySent) {
				this.notification = null;
			}
			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			Bundle data = new Bundle();
			data.putString("resultValue", errorString);
			// faultCode and httpStatus are added only on this path, so a receiver must not expect
			// them in the other cancelled results.
			data.putInt("faultCode", e.code);
			data.putInt("httpStatus", e.subCode);
			data.putBoolean("isDraft", isDraft);
			data.putBoolean("hasAlreadySent", isAlreadySent);
			receiver.send(Activity.RESULT_CANCELED, data);

			running = false;
			return;
		} catch (Exception e) {
			// Any other exception is stored with ERROR_CANCELLED rather than a server code, and no
			// faultCode or httpStatus is sent.
			bMsg.setErrorStatus(MessageDbUtil.ERROR_CANCELLED);
			bMsg.setErrorMessage(e.getMessage());

			String message = e.getMessage();
			String argText = bMsg.toString();
			AppLog.errorTaggedThrowable(MessagePostService.class, message + "\r\n" + argText, e);

			MessageDbUtil.saveMessage(getApplication(), bMsg);

			showFailed(this.notification, this.isDraft);

			ResultReceiver receiver = intent.getParcelableExtra("receiver");
			Bundle data = new Bundle();
			data.putString("resultValue", getString(R.string.save_draft));
			data.putBoolean("isDraft", isDraft);
			receiver.send(Activity.RESULT_CANCELED, data);

			running = false;
			return;
		}

		showCompleted(this.notification, this.isDraft);

		/** Remove unnecessary entries from the database */
		if (bMsg.getAttachments().size() > 0) {
			AttachmentDao.deleteAttachments(getApplicationContext(), msgId);
		}
		MessageDbUtil.deleteMessage(getApplicationContext(), msgId);
		this.notification = null;

		// For a draft the result reads post_msg when both reserve extras were given and send_draft
		// otherwise; a non-draft post keeps post_msg.
		if (isDraft) {
			mesg = newSubject != null && draftType != null ? getString(R.string.post_msg)
					: getString(R.string.send_draft);
		}

		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		Bundle data = new Bundle();
		data.putString("resultValue", mesg);
		data.putBoolean("isDraft", isDraft);
		receiver.send(Activity.RESULT_OK, data);

		running = false;
	}

	private void showAlreadySent(NotifyUtil notification, boolean isDraft) {

		String title = getString(R.string.post_message_already_sent);
		String message = getString(R.string.post_message_already_sent_message);

		if (isDraft) {
			title = getString(R.string.post_message_already_sent);
			message = getString(R.string.post_draft_arleady_sent);
		}

		updateNotification(notification, android.R.drawable.stat_sys_upload_done, title, message);
	}

	private void showCompleted(NotifyUtil notification, boolean isDraft) {

		String title = getString(R.string.post_message_completed);
		String message = getString(R.string.post_message_completed_message);

		if (isDraft) {
			title = getString(R.string.post_message_save_draft_completed);
			message = getString(R.string.post_message_save_draft_completed_message);
			updateNotification(notification, android.R.drawable.stat_sys_upload_done, title, message);
		} else {

			// A non-draft success uses an empty Intent as content, and Android 12 (API 31) and
			// later require an explicit mutability flag, hence FLAG_IMMUTABLE there and no flags
			// before.
			Intent intent = new Intent();
			PendingIntent contentIntent;
			if (Build.VERSION.SDK_INT >= 31) {
				contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			}
			notification.reset(android.R.drawable.stat_sys_upload_done);
			notification.showNotification(title, message, contentIntent, false);
		}
	}

	private void showFailed(NotifyUtil notification, boolean isDraft) {
		String title = getString(R.string.post_message_failed);
		String message = getString(R.string.post_message_failed_message);

		if (isDraft) {
			title = getString(R.string.post_message_failed_save_draft);
			message = getString(R.string.post_message_failed_save_draft_message);
		}

		updateNotification(notification, android.R.drawable.stat_sys_upload_done, title, message);
	}

	private void showStarted(NotifyUtil notification, boolean isDraft) {
		String title = getString(R.string.post_message_started);
		String message = getString(R.string.post_message_started_message);
		if (isDraft) {
			title = getString(R.string.post_message_save_draft_started);
			message = getString(R.string.post_message_save_draft_started_message);
		}
		updateNotification(notification, android.R.drawable.stat_sys_upload, title, message);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		AppLog.error("onLowMemory...");
		running = false;
		if (this.notification != null) {
			showFailed(this.notification, this.isDraft);
		}
	}
}
