/*
 * Turns Firebase Cloud Messaging data payloads into system notifications that open
 * CourseSelectionActivity. onMessageReceived passes the data map to dispatchMessage.
 * dispatchMessage resets the shared largeIcon and notificationBuilder fields, branches on the
 * "type" value, reads that type's keys and calls one show method. Each show method puts the values
 * into Intent extras, wraps the Intent in a PendingIntent, registers the "push_channel" channel
 * and posts. For "discussionFavorite", loadImageNotification starts ImageNotificationTask, which
 * downloads a thumbnail in the background and posts from onPostExecute. The information,
 * course-open and course-registration methods rely on dispatchMessage having created
 * notificationBuilder first.
 */
package com.dorvora.android.acmobileandroidzebra.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.ImageUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmNotificationListenerService extends FirebaseMessagingService {
    /**
     * Logo bitmap, decoded again in dispatchMessage for each message and used as the large icon by
     * all non-favorite notifications.
     */
    Bitmap largeIcon;
    /**
     * Small icon resource set on every notification built here, including the one
     * ImageNotificationTask posts, which receives it by value.
     */
    private int smallIconRes = R.drawable.ac_logo;
    /**
     * Replaced by a new builder for each message in dispatchMessage, so nothing set for an earlier
     * notification carries over; the information, course-open and course-registration methods
     * configure and build it.
     */
    private NotificationCompat.Builder notificationBuilder;


    /**
     * 通知を表示する
     *
     * @param context      the Context
     * @param type         PUSH通知タイプ.
     * @param cid          infomation ID
     * @param message      PUSH通知メッセージ
     * @param url          jumpする画面のURL
     * @param tOrganizenID テナントID
     * @param host         Host
     */
    private void showInformationNotification(Context context, String type, String cid, String message, String url, String tOrganizenID, int organizationID, String host) {
        // The message text serves as both title and ticker, and no content text is set. The
        // notificationID below is the current time in milliseconds cast to int, keeping only the
        // low 32 bits, so it can be negative. It is also the PendingIntent request code, so
        // notifications posted in different milliseconds get separate PendingIntents.
        String contentTitle = message;
        // PUSH通知IDを作成
        int notificationID = (int) new Date().getTime();

        // PUSH通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // CourseSelectionActivityに遷移するインテントを作成
        Intent intent = new Intent(context, CourseSelectionActivity.class);
        // Extras read by CourseSelectionActivity: "org" is the parsed organization number or -1
        // when absent, and "notificationId" is the ID as a string rather than an int.
        intent.putExtra("type", type);
        intent.putExtra("starturl", url);
        intent.putExtra("aid", tOrganizenID);
        intent.putExtra("notificationId", String.valueOf(notificationID));
        intent.putExtra("org", organizationID);
        intent.putExtra("host", host);
        // CLEAR_TOP closes activities above an existing CourseSelectionActivity and brings it
        // forward instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pendingIntent");

        // FLAG_IMMUTABLE
        PendingIntent pendingIntent;
        // From Android 12 (API S) a PendingIntent must declare its mutability, so FLAG_IMMUTABLE
        // is added there. In both branches FLAG_CANCEL_CURRENT cancels an existing PendingIntent
        // with the same request code and an equal Intent before creating a new one.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // The builder was created with the class name as channel ID; setChannelId replaces it with
        // "push_channel" so it matches the channel registered below.
        notificationBuilder.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setTicker(contentTitle).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setChannelId("push_channel")
                .setLargeIcon(largeIcon).setSmallIcon(smallIconRes);
        Notification notification = notificationBuilder.build();

        // With a null manager nothing is posted. The channel is created again before each notify
        // so that it exists for the first post; creating an existing channel again does not add a
        // second one.
        if (notificationManager != null) {
            // Notification Channelの登録
            notificationManager.createNotificationChannel(buildNotificationChannel());
            // 通知する
            notificationManager.notify(FcmNotificationListenerService.class.getSimpleName(), notificationID, notification);
        }
    }

    /**
     * Build notification channel.
     *
     * @return NotificationChannel
     */
    private NotificationChannel buildNotificationChannel() {
        // The ID "push_channel" has to match the channel ID set on each builder in this class, or
        // the notifications would target an unregistered channel.
        NotificationChannel notificationChannel =
                new NotificationChannel(
                        "push_channel",
                        getApplicationContext().getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.setLightColor(Color.GREEN);
        // VISIBILITY_PRIVATE makes a secure lock screen show only a redacted form of the
        // notification.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        return notificationChannel;
    }

    /**
     * 通知の種類によって処理をディスパッチする
     * @param data 通知データマップ
     */
    private void dispatchMessage(Map<String, String> data) {
        // Both shared fields are reset before any branch runs, because the show methods read them
        // instead of receiving them as arguments.
        largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.logo);
        notificationBuilder = new NotificationCompat.Builder(this, FcmNotificationListenerService.class.getName());

        // A missing or unrecognized type reaches the final else, which only logs a warning.
        String type = data.get("type");

        // PUSH通知の種類が[再履修]
        if ("courseRegistration".equals(type)) {

            String startDate = data.get("startDate");
            String message = data.get("message");
            String url = data.get("url");

            // テナントID
            String tOrganizenID = data.get("aid");
            // An absent or empty "org" keeps -1. A non-numeric value makes Integer.parseInt throw
            // NumberFormatException, which nothing here catches. The next two branches parse it
            // the same way.
            String org = data.get("org");
            int organizationID = -1;
            if (org != null && org.length() > 0) {
                organizationID = Integer.parseInt(org);
            }
            String host = data.get("host");
            // PUSH通知を表示
            showCourseRegistrationNotification(this, type, startDate, message, url, tOrganizenID, organizationID, host);

            // PUSH通知の種類が[履修開始]
        } else if ("courseOpen".equals(type)) {

            // Unlike course registration, course-open also forwards courseCode, which becomes the
            // "courseCode" extra.
            String courseCode = data.get("courseCode");
            String startDate = data.get("startDate");
            String message = data.get("message");
            String url = data.get("url");

            // テナントID
            String tOrganizenID = data.get("aid");
            String org = data.get("org");
            int organizationID = -1;
            if (org != null && org.length() > 0) {
                organizationID = Integer.parseInt(org);
            }
            String host = data.get("host");
            // PUSH通知を表示
            showCourseOpenNotification(this, type, courseCode, startDate, message, url, tOrganizenID, organizationID, host);

            // PUSH通知の種類が[インフォメーション]
        } else if ("information".equals(type)) {

            String cid = data.get("cid");
            String message = data.get("message");
            String url = data.get("url");

            // テナントID
            String tOrganizenID = data.get("aid");
            String org = data.get("org");
            int organizationID = -1;
            if (org != null && org.length() > 0) {
                organizationID = Integer.parseInt(org);
            }
            String host = data.get("host");
            // PUSH通知を表示
            showInformationNotification(this, type, cid, message, url, tOrganizenID, organizationID, host);

            // PUSH通知の種類が[掲示板-返信]
        } else if ("discussionReply".equals(type)) {

            String courseCode = data.get("courseCode");
            String forumID = data.get("forumID");
            String messageID = data.get("messageID");
            // もし文字列が数値の場合
            int intMessageID;
            // messageID falls back to 0 when StringUtil.isNumeric rejects it; for example "123"
            // becomes 123 and "abc" becomes 0.
            if (StringUtil.isNumeric(messageID)) {
                intMessageID = Integer.parseInt(messageID);
            } else {
                intMessageID = 0;
            }
            String sendDate = data.get("sendDate");
            String message = data.get("message");
            String title = data.get("title");
            String body = data.get("body");
            // The body goes through StringUtil.trimWhitespace before it is used as the content
            // text, the expanded text and the ticker.
            String noTagBody = StringUtil.trimWhitespace(body);
            String url = data.get("url");

            // テナントID
            String tOrganizenID = data.get("aid");
            String org = data.get("org");
            int organizationID = -1;
            if (org != null && org.length() > 0) {
                organizationID = Integer.parseInt(org);
            }
            String host = data.get("host");
            // PUSH通知を表示
            showDiscussionReplyNotification(this, type, courseCode, forumID, intMessageID, sendDate, message, title, noTagBody, url, tOrganizenID, organizationID, host);

            // PUSH通知の種類が[掲示板-お気に入り]
        } else if ("discussionFavorite".equals(type)) {
            // This type reads the short keys "fid" and "mid" instead of "forumID" and "messageID",
            // and keeps them as strings.
            String forumID = data.get("fid");
            String messageID = data.get("mid");
            String title = data.get("title");
            String body = data.get("body");
            String noTagBody = StringUtil.trimWhitespace(body);

            // テナント毎の科目Idを取得
            String tOrganizenID = data.get("aid");

            JSONObject jsonObject;
            String courseCode = null;

            try {
                // The course code sits in a payload entry whose key is the tenant ID itself and
                // whose value is JSON with "course_code". For example, aid "t1" with the entry
                // "t1" = {"course_code":"42"} yields "42". A missing aid or entry leaves
                // courseCode null.
                String tenantJson = tOrganizenID != null ? data.get(tOrganizenID) : null;
                if (tenantJson != null) {
                    jsonObject = new JSONObject(tenantJson);
                    courseCode = jsonObject.getString("course_code");
                }
            } catch (JSONException e) {
                // Malformed JSON, or JSON without a "course_code" key, is logged and leaves
                // courseCode null.
                AppLog.errorThrowable(e.getMessage(), e);
            }

            // Any value that StringUtil.isNumeric rejects is replaced with "0" before it is sent
            // as the "cid" extra.
            if (!StringUtil.isNumeric(courseCode)) {
                // 全くない場合は「0」
                courseCode = String.valueOf("" + 0);
            }
            // For an empty URL, ImageNotificationTask skips the download and uses the placeholder
            // icon.
            String imageUrl = data.get("image_url");

            // PUSH通知を表示
            loadImageNotification(this, tOrganizenID, type, forumID, messageID, courseCode, title, noTagBody, imageUrl);

        } else {
            AppLog.warn("type is null or unknown");
        }

    }

    /**
     * 開講開始通知表示
     *
     * @param context      the Context
     * @param type         PUSH通知の種類
     * @param courseCode   科目ID
     * @param startDate    開始日
     * @param message      PUSH通知メッセージ
     * @param url          jumpする画面のURL
     * @param tOrganizenID テナントID
     * @param host         Host
     */
    private void showCourseOpenNotification(Context context, String type, String courseCode, String startDate, String message, String url, String tOrganizenID, int organizationID,
                                            String host) {
        // Follows the same steps as showInformationNotification and adds the course code as the
        // "courseCode" extra.
        String contentTitle = message;

        // PUSH通知IDを作成
        int notificationID = (int) new Date().getTime();

        // PUSH通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // CourseSelectionActivityに遷移するインテントを作成
        Intent intent = new Intent(context, CourseSelectionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("starturl", url);
        intent.putExtra("aid", tOrganizenID);
        intent.putExtra("notificationId", String.valueOf(notificationID));
        intent.putExtra("org", organizationID);
        intent.putExtra("courseCode", courseCode);
        intent.putExtra("host", host);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pendingIntent");

        // FLAG_IMMUTABLE
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // The builder is the shared one reset in dispatchMessage; the channel ID set here
        // overrides the class-name ID it was created with.
        notificationBuilder.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setTicker(contentTitle).setContentTitle(contentTitle).setLargeIcon(largeIcon).setChannelId("push_channel")
                .setSmallIcon(smallIconRes);
        Notification notification = notificationBuilder.build();

        if (notificationManager != null) {
            // Notification Channelの登録
            notificationManager.createNotificationChannel(buildNotificationChannel());
            // 通知する
            notificationManager.notify(FcmNotificationListenerService.class.getSimpleName(), notificationID, notification);
        }
    }

    /**
     * 再履修通知表示
     *
     * @param context      the Context
     * @param type         PUSH通知の種類
     * @param startDate    開始日
     * @param message      PUSH通知メッセージ
     * @param url          jumpする画面のURL
     * @param tOrganizenID テナントID
     * @param host         Host
     */
    private void showCourseRegistrationNotification(Context context, String type, String startDate, String message, String url, String tOrganizenID, int organizationID, String host) {
        // Uses the same steps as the other course notifications; startDate is accepted but placed
        // in no extra.
        String contentTitle = message;
        // PUSH通知IDを作成
        int notificationID = (int) new Date().getTime();

        // PUSH通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // CourseSelectionActivityに遷移するインテントを作成
        Intent intent = new Intent(context, CourseSelectionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("starturl", url);
        intent.putExtra("aid", tOrganizenID);
        intent.putExtra("notificationId", String.valueOf(notificationID));
        intent.putExtra("org", organizationID);
        intent.putExtra("host", host);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pendingIntent");

        // FLAG_IMMUTABLE
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent).setTicker(contentTitle).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle).setChannelId("push_channel").setLargeIcon(largeIcon).setSmallIcon(smallIconRes);
        Notification notification = notificationBuilder.build();

        // This method posts without a tag, unlike the class-name tag used elsewhere, so the
        // notification can be cancelled or replaced only through the untagged ID.
        if (notificationManager != null) {
            // Notification Channelの登録
            notificationManager.createNotificationChannel(buildNotificationChannel());
            // 通知する
            notificationManager.notify(notificationID, notification);
        }
    }

    /**
     * 画像表示する通知(非同期で画像を取得)
     *
     * @param context      the Context
     * @param tOrganizenID テナントID
     * @param messageID    メッセージID
     * @param title        タイトル
     * @param body         本文
     * @param imageUrl     画像URL
     */
    private void loadImageNotification(Context context, String tOrganizenID, String type, String forumID, String messageID, String courseCode, String title, String body, String imageUrl) {
        // The Intent and PendingIntent are built here on the calling thread. Everything the final
        // notification needs is then handed to ImageNotificationTask, which posts once the image
        // fetch ends.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // PUSH通知IDを作成
        int notificationID = (int) new Date().getTime();

        // 掲示板画面表示のためのIntentを生成する.
        Intent intent = new Intent(context, CourseSelectionActivity.class);
        // The course code is sent under "cid" here, while showCourseOpenNotification uses
        // "courseCode"; there is no starturl, host or org extra.
        intent.putExtra("type", type);
        intent.putExtra("notificationId", String.valueOf(notificationID));
        intent.putExtra("aid", tOrganizenID);
        intent.putExtra("fid", forumID);
        intent.putExtra("mid", messageID);
        intent.putExtra("cid", courseCode);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pendingIntent");
        // FLAG_IMMUTABLE
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Load image asynchronously
        ImageNotificationTask task = new ImageNotificationTask(
                this, this, notificationManager, pendingIntent,
                title, body, notificationID, smallIconRes);
        // execute passes imageUrl as urls[0] to doInBackground and later runs onPostExecute on the
        // main thread. Tasks run one at a time on AsyncTask's serial executor, so a slow download
        // delays later favorite notifications.
        task.execute(imageUrl);
    }


    /**
     * 掲示板-返信通知表示
     *
     * @param context      the Context
     * @param type         PUSH通知の種類
     * @param messageID    掲示板 メッセージID
     * @param title        件名
     * @param body         内容
     * @param url          jumpする画面のURL
     * @param tOrganizenID テナントID
     * @param host         Host
     */
    private void showDiscussionReplyNotification(Context context, String type, String courseCode, String forumID, int messageID, String sendDate, String message, String title, String body,
                                                 String url, String tOrganizenID, int organizationID, String host) {
        // PUSH通知IDを作成
        int notificationID = (int) new Date().getTime();

        // PUSH通知
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // CourseSelectionActivityに遷移するインテントを作成
        Intent intent = new Intent(context, CourseSelectionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("starturl", url);
        intent.putExtra("aid", tOrganizenID);
        intent.putExtra("notificationId", String.valueOf(notificationID));
        intent.putExtra("org", organizationID);
        intent.putExtra("host", host);
        // messageID travels as an int extra, 0 when the payload value was not numeric.
        intent.putExtra("messageID", messageID);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("pendingIntent");

        // FLAG_IMMUTABLE
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, notificationID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        // 内容を展開可能な通知を作成する.
        NotificationCompat.Builder builder;
        // This method builds its own builder and leaves the shared notificationBuilder untouched.
        // BigTextStyle shows the whole body when expanded, with the discussionReply string as
        // summary.
        builder = new NotificationCompat.Builder(getApplicationContext(), FcmNotificationListenerService.class.getName());
        builder.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setContentTitle(title).setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title)
                        .setSummaryText(getString(R.string.discussionReply))).setChannelId("push_channel").setTicker(body)
                .setLargeIcon(largeIcon).setSmallIcon(smallIconRes);

        AppLog.verboseTagged(FcmNotificationListenerService.class, "notificationID = " + notificationID);

        Notification notification = builder.build();
        // Assigning rather than OR-ing replaces any flags build() set with just FLAG_AUTO_CANCEL,
        // which removes the notification when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        if (notificationManager != null) {
            // Notification Channelの登録
            notificationManager.createNotificationChannel(buildNotificationChannel());
            // 通知する
            notificationManager.notify(FcmNotificationListenerService.class.getSimpleName(), notificationID, notification);
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data map is read; any title or body in a notification payload is not used.
        final Map<String, String> data = remoteMessage.getData();
        dispatchMessage(data);
    }


    /**
     * Static task that fetches a favorite's thumbnail off the main thread and posts the
     * notification from onPostExecute. Everything comes through the constructor; the service is
     * passed twice, as context and as service, and is used for strings, the placeholder icon and
     * the channel.
     */
    private static class ImageNotificationTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Held until the notification is posted: the system may destroy the service while the
         * image still downloads, and the notification is built from it afterwards.
         */
        private Context context;
        private NotificationManager notificationManager;
        private PendingIntent pendingIntent;
        private FcmNotificationListenerService service;
        private int smallIcon;

        private String title;
        private String body;
        private int notificationId;

        private ImageNotificationTask(Context context, FcmNotificationListenerService service, NotificationManager notificationManager, PendingIntent pendingIntent, String title, String body
                , int notificationId, int smallIcon) {
            this.context = context;
            this.service = service;
            this.notificationManager = notificationManager;
            this.pendingIntent = pendingIntent;
            this.title = title;
            this.body = body;
            this.notificationId = notificationId;
            this.smallIcon = smallIcon;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String imageUrl = urls[0];
            AppLog.verboseTagged(FcmNotificationListenerService.class, "image_url=" + imageUrl);
            InputStream is = null;
            HttpURLConnection con = null;
            Bitmap bitmap = null;

            // An empty URL or no network connection returns null without connecting, which makes
            // onPostExecute fall back to the placeholder icon.
            if (StringUtil.isEmpty(imageUrl))
                return bitmap;

            if (!CampusUtils.isNetworkConnected(context))
                return bitmap;

            try {

                // Tags socket traffic from this worker thread so that Android's network statistics
                // and StrictMode untagged-socket checks can attribute it.
                TrafficStats.setThreadStatsTag(1010);

                URL url = new URL(imageUrl);
                con = (HttpURLConnection) url.openConnection();
                // The connect timeout is 20 s and the read timeout 15 s. Hitting either raises an
                // IOException subtype, which ends in the catch below.
                con.setConnectTimeout(20000);
                con.setReadTimeout(15000);
                con.connect();

                int responseCode = con.getResponseCode();
                // A 404 becomes a FileNotFoundException, which is an IOException, so the catch
                // logs it and the method returns null.
                if (responseCode == 404) {
                    throw new FileNotFoundException("User Thumbnail Photo is Not Found" + responseCode);
                }
                is = con.getInputStream();

                float sizeDp = 36.0F;
                float sizePx = ImageUtils.dpToPx(context, sizeDp);
                // The stream is decoded bounded to a 36dp square in pixels and then passed through
                // ImageUtils.toCircle.
                bitmap = ImageUtils.decodeScaled(is, sizePx, sizePx);
                bitmap = ImageUtils.toCircle(bitmap);
            } catch (IOException | OutOfMemoryError e) {
                AppLog.errorThrowable("image_url=" + imageUrl + " " + e.getMessage(), e);
            } finally {
                // The stream is closed before the connection is disconnected, and both steps also
                // run after a failure.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                }
                if (con != null) {
                    con.disconnect();
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // 内容を展開可能な通知を作成する.
            NotificationCompat.Builder builder;

            // Runs on the main thread. setAutoCancel makes a tap dismiss the notification, and the
            // discussionFavorite string is the expanded summary.
            builder = new NotificationCompat.Builder(context, FcmNotificationListenerService.class.getName());
            // Notification icon
            builder.setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true).setSmallIcon(smallIcon).setContentTitle(title).setContentText(body).setChannelId("push_channel").setStyle(
                    new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title)
                            .setSummaryText(context.getString(R.string.discussionFavorite))).setTicker(body);
            // A null bitmap means the download was skipped or failed.
            if (bitmap != null) {
                // Large icon: thumbnail image
                builder.setLargeIcon(bitmap);
            } else {
                // Large icon: Dummy thumbnail image
                try {
                    Bitmap dummyIcon = ImageUtils.drawableToBitmap(service.getApplicationContext(), R.drawable.ic_silhouttee);
                    builder.setLargeIcon(dummyIcon);
                } catch (IllegalArgumentException e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
            }
            // The flags assignment that follows replaces any other flags from build() with
            // FLAG_AUTO_CANCEL, matching setAutoCancel above.
            Notification notification = builder.build();
            // Dismiss the notification when it is tapped
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The channel comes from channelFrom because this static class holds the service as a
            // field rather than an outer instance.
            if (notificationManager != null) {
                // Notification Channelの登録
                notificationManager.createNotificationChannel(FcmNotificationListenerService.channelFrom(service));

                // 通知する
                notificationManager.notify(FcmNotificationListenerService.class.getSimpleName(), notificationId, notification);
            }
        }
    }

    /**
     * Builds the same "push_channel" channel through the given service instance, for callers
     * without an enclosing instance.
     */
    static NotificationChannel channelFrom(FcmNotificationListenerService fcmNotificationListenerService) {
        return fcmNotificationListenerService.buildNotificationChannel();
    }

}
