/*
 * Builds and posts a single notification slot, identified by notificationId, for download
 * progress, finished downloads and the draft list. The constructor calls initialize, which creates
 * the shared NotificationCompat builder, a default tap intent to the file manager screen and the
 * low-importance notify_channel. Each show method then changes that same builder and reposts under
 * the same id, so each call replaces the previous content. On Android 14 and later a group summary
 * is posted alongside, and reset rebuilds this state with a new icon.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MenuItemDetailActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemType;

public class NotifyUtil {

	private NotificationManager notificationManager;
	private Context context;
	/**
	 * Every notify call reuses this id, so progress, completion and draft notices replace one
	 * another.
	 */
	private int notificationId;
	private int summaryId;
	private String title;

	private Notification notification;
	private Notification summaryNotification;

	private String channelId;
	/**
	 * Shared builder: a setting made by one show method, such as ongoing or the completed icon,
	 * stays until another call changes it.
	 */
	private NotificationCompat.Builder builder;
	private NotificationCompat.Builder summaryBuilder;
	private RemoteViews remoteViews;
	private PendingIntent pendingIntent;
	private int smallIcon;

	public NotifyUtil(Context context, NotificationManager notificationManager,
					  int notificationId, String title, int notificationIcon, String channelId) {
		this.notificationManager = notificationManager;
		this.context = context;
		this.notificationId = notificationId;
		this.smallIcon = notificationIcon;
		this.title = title;
		this.channelId = channelId;

		initialize();
	}

	private void initialize() {

		AppLog.debug("NotifyUtil.initialize()");

		Intent intent = new Intent(context, CourseSelectionActivity.class);
		intent.putExtra("fragment", "FileManagerFragment");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
		// there. FLAG_CANCEL_CURRENT drops any earlier intent with the same request code, so new
		// extras take effect.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		builder = new NotificationCompat.Builder(context, channelId);

		// The channel id passed to the builder is overridden with notify_channel, the channel
		// created at the end of this method.
		builder.setContentIntent(pendingIntent)
                .setChannelId("notify_channel")
                .setWhen(System.currentTimeMillis())
                .setTicker(title)
                .setOnlyAlertOnce(true)
                .setSmallIcon(smallIcon);

		// group summary notification
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// On Android 14 and later, posts join notify_group, and the summary builder marked as
			// group summary collects them; the show methods repost it after each child.
			builder.setGroup("notify_group");
			summaryBuilder = new NotificationCompat.Builder(context, channelId);
			summaryBuilder.setChannelId("notify_channel")
                    .setWhen(System.currentTimeMillis())
                    .setStyle(new NotificationCompat.InboxStyle())
                    .setTicker(title)
                    .setOnlyAlertOnce(true)
                    .setGroup("notify_group")
                    .setGroupSummary(true)
                    .setSmallIcon(smallIcon);
			summaryNotification = summaryBuilder.build();
		}

		notification = builder.build();
		// Creating a channel whose id already exists updates it rather than duplicating it, so
		// reset can call initialize again. Low importance keeps the repeated progress updates
		// silent.
		NotificationChannel channel = new NotificationChannel("notify_channel",
				context.getString(R.string.notification_channel_low),
				NotificationManager.IMPORTANCE_LOW);
		channel.setLightColor(Color.GREEN);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

		notificationManager.createNotificationChannel(channel);
	}

	/**
	 * Drops the tap intent, the views and the built notification, then runs initialize again, so
	 * the next post starts from a fresh builder carrying the new icon.
	 */
	public void reset(int notificationIcon) {
		remoteViews = null;
		notification.contentIntent = null;
		pendingIntent = null;
		notification = null;
		smallIcon = notificationIcon;
		initialize();
	}

	public int getNotificationId() {
		return notificationId;
	}

	/**
	 * Shows a notification in the notifier.
	 */
	public void showDraftListNotification(final String ticker,
			String detail, final int requestCode,String accountId) {
		AppLog.debug("NotifyUtil.showDraftListNotification() title=" + ticker
				+ " message=" + detail);

		// A tap opens MenuItemDetailActivity on the draft list for the given account. The
		// requestCode keeps this PendingIntent apart from ones created with other codes.
		final Intent intent = new Intent(context, MenuItemDetailActivity.class);
		intent.putExtra("AccountID",accountId);
		intent.putExtra("type", MenuItemType.messageDraft.toString());
		intent.putExtra("title", context.getString(R.string.draft_list));
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		showNotification(ticker, detail, contentIntent, false);
	}

	/**
	 * Shows a notification in the notifier.
	 */
	public void showFileManagerNotification(final String ticker, String detail,
			final int requestCode, final String key, boolean completed) {
		AppLog.debug("NotifyUtil.showFileManagerNotification() title=" + ticker
				+ " message=" + detail);
		
		final Intent intent = new Intent(context, CourseSelectionActivity.class);
		intent.putExtra("fragment", "FileManagerFragment");
		// The video key travels with the intent to the file manager screen. Because CANCEL_CURRENT
		// is used, reusing a requestCode replaces the earlier key.
		intent.putExtra("video_key", key);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		PendingIntent contentIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
		} else {
			contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		showNotification(ticker, detail, contentIntent, completed);
	}
	
	/**
	 * Shows a notification in the notifier.
	 */
	public void showNotification(final String ticker, String detail,
			PendingIntent intent, boolean completed) {
        AppLog.debug("NotifyUtil.showNotification()PendingIntent" +
				" title=" + ticker + " message=" + detail);

		// The completed icon stays on the shared builder after this call, until
		// showProgressNotification restores smallIcon or reset replaces it.
		if (completed) {
			builder.setSmallIcon(R.drawable.ic_download_completed);
		}

        // This notice is not ongoing and is auto-cancelled, so it can be swiped away and
        // disappears when tapped, unlike the progress notification.
        builder.setContentTitle(ticker)
                .setContentText(detail)
				.setContentIntent(intent)
                .setOngoing(false)
                .setAutoCancel(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			builder.setGroup("notify_group");
		}

		notification = builder.build();

        notificationManager.notify(notificationId, notification);
		// After each child post, the summary is rebuilt and reposted under summaryId.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			notificationManager.notify(summaryId, summaryBuilder.build());
		}
	}

	/**
	 * Displays a progressbar notification.
	 */
	public void showProgressNotification(String ticker, String detail,
			int max, int progress, boolean indeterminate, int requestCode) {
		AppLog.debug("NotifyUtil.showProgressBarNotification() ticker=" + ticker
				+ " message=" + detail);

		if (pendingIntent == null) {
			final Intent intent = new Intent(context,
					CourseSelectionActivity.class);
			intent.putExtra("fragment", "FileManagerFragment");
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			}

		}

		// Ongoing without auto-cancel keeps the progress notification pinned until a later
		// showNotification call replaces it.
		builder.setOngoing(true).setAutoCancel(false);

		builder.setSmallIcon(smallIcon);
		builder.setContentTitle(detail);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			builder.setGroup("notify_group");
		}

		// Single-digit values get a leading zero, so 5 shows as 05% and 42 as 42%. The bar always
		// uses a 0 to 100 scale, so progress is read as a percentage.
		builder.setContentText((progress < 10 ? "0" + progress : progress) + "%");
		builder.setProgress(100, progress, false);

		notificationManager.notify(notificationId, builder.build());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			notificationManager.notify(summaryId, summaryBuilder.build());
		}
	}

}
