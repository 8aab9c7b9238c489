/*
 * Builds and posts an ongoing media-control notification whose custom layout carries a play or
 * pause button, a close button and a tap action, then fills in a thumbnail asynchronously. show
 * assembles the RemoteViews and the builder, stores the builder and the NotificationManager in
 * fields, and starts a ThumbnailTask. That task loads the image off the main thread and, in
 * onPostExecute, sets the image, creates the channel and posts the notification. Only one instance
 * per process is kept, and it holds the application context.
 */
package app.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.OatVideoPlayer;
import com.dorvora.android.acmobileandroidzebra.enumtype.VideoSourceProtocol;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import java.io.InputStream;
import java.net.URL;

public class NotificationHelper {
    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls still produce
     * a single object.
     */
    private static NotificationHelper instance;
    public Context context;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    private NotificationHelper(Context context) {
        // The application context is kept instead of the caller's, so the long-lived singleton
        // does not hold onto an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Later calls ignore their context argument and return the instance built on the first call.
     */
    public static synchronized NotificationHelper getInstance(Context context) {
        if (instance == null)
            instance = new NotificationHelper(context);
        return instance;
    }

    public void show(boolean isPlaying, int notificationId, String channelId, String fileTitle, String fileLocation, final VideoSourceProtocol videoSourceProtocol) {
        RemoteViews notificationLayout;
        // When isPlaying is true, the layout shows ic_play on imgPlay, which broadcasts PLAY.
        // Otherwise it shows ic_pause on imgPause, which broadcasts PAUSE.
        if (isPlaying) {
            notificationLayout = new RemoteViews(context.getPackageName(), R.layout.pause_notification_media_small);
            setImageResource(notificationLayout, R.id.imgPlay, R.drawable.ic_play);
            notificationLayout.setOnClickPendingIntent(R.id.imgPlay, createBroadcastIntent("PLAY"));
        } else {
            notificationLayout = new RemoteViews(context.getPackageName(), R.layout.play_notification_media_small);
            setImageResource(notificationLayout, R.id.imgPause, R.drawable.ic_pause);
            notificationLayout.setOnClickPendingIntent(R.id.imgPause, createBroadcastIntent("PAUSE"));
        }
        setImageResource(notificationLayout, R.id.imgCloseNotification, R.drawable.ic_cancel);
        notificationLayout.setTextViewText(R.id.tvVideoName, fileTitle);
        notificationLayout.setOnClickPendingIntent(R.id.imgCloseNotification, createBroadcastIntent("CANCEL_NOTIFICATION"));
        // The notification is ongoing, is not auto-cancelled and alerts only once, so repeated
        // show calls with the same notificationId update it without alerting again.
        builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ac_logo)
                .setContentTitle("AirCampus")
                .setShowWhen(false)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCustomContentView(notificationLayout)
                .setContentIntent(createContentIntent());
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        // This is assigned before the task starts because onPostExecute and
        // createNotificationChannel read this field.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting is deferred to the task, so nothing appears until the thumbnail load finishes or
        // fails.
        new ThumbnailTask(notificationLayout, notificationId, channelId, fileTitle, videoSourceProtocol).execute(fileLocation);
    }

    /**
     * Every broadcast uses request code 0 but a distinct action string, so the PLAY, PAUSE and
     * CANCEL_NOTIFICATION intents stay separate. From Android S on, a mutability flag is required,
     * hence FLAG_IMMUTABLE.
     */
    private PendingIntent createBroadcastIntent(String action) {
        Intent intent = new Intent(action);
        int pendingIntentFlag = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, intent, pendingIntentFlag);
    }

    /**
     * This runs before every post and needs notificationManager to have been set by show. Creating
     * a channel whose id already exists does not add a second channel.
     */
    private void createNotificationChannel(String channelId) {
        String name = context.getString(R.string.channel_name);
        String description = context.getString(R.string.channel_description);
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        notificationManager.createNotificationChannel(channel);
    }

    private PendingIntent createContentIntent() {
        Intent contentIntent = new Intent(context, OatVideoPlayer.class);
        contentIntent.setAction(Intent.ACTION_MAIN);
        contentIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.setType("OpenFromNotification");
        // FLAG_UPDATE_CURRENT makes a matching PendingIntent with request code 0 take this
        // intent's contents instead of keeping the old ones.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntentFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, contentIntent, pendingIntentFlags);
    }

    private void setImageResource(RemoteViews views, int viewId, int resourceId) {
        views.setImageViewResource(viewId, resourceId);
    }

    /**
     * Captures the views and ids from one show call, loads the thumbnail in doInBackground, and
     * finishes the posting on the main thread.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private final RemoteViews views;
        private final int notificationId;
        private final String channelId;
        private final String title;
        private final VideoSourceProtocol protocol;

        ThumbnailTask(RemoteViews views, int notificationId, String channelId, String title, VideoSourceProtocol videoSourceProtocol) {
            this.views = views;
            this.notificationId = notificationId;
            this.channelId = channelId;
            this.title = title;
            this.protocol = videoSourceProtocol;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            Bitmap bitmap = null;
            // args[0] is the fileLocation that show passed to execute.
            String fileLocation = args[0];
            try {
                // HTTP reads the image from the URL's stream and STORAGE decodes a local file
                // path. Any other protocol leaves bitmap null.
                if (protocol == VideoSourceProtocol.HTTP) {
                        URL imageUrl = new URL(fileLocation);
                        try (InputStream inputStream = imageUrl.openStream()) {
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                } else if (protocol == VideoSourceProtocol.STORAGE) {
                    bitmap = BitmapFactory.decodeFile(fileLocation);
                }
            } catch (Exception ex) {
                // Any failure, such as a malformed URL or an I/O error, is logged and yields null,
                // so the fallback image is used.
                AppLog.errorTagged(NotificationHelper.class, ex.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap, whether from a failed load, an undecodable image or an unhandled
            // protocol, falls back to noimage_filemanager.
            if (bitmap != null) {
                views.setImageViewBitmap(R.id.imgProfileVideo, bitmap);
            } else {
                Bitmap defaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage_filemanager);
                views.setImageViewBitmap(R.id.imgProfileVideo, defaultBitmap);
            }
            // The image is set on the views before build is called, so the posted notification
            // includes it.
            createNotificationChannel(channelId);
            notificationManager.notify(notificationId, builder.build());
        }
    }
}
