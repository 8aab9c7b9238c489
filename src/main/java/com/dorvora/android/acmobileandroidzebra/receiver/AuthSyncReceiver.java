/*
 * Uploads locally stored playback progress rows to a JSON-RPC endpoint when an alarm broadcast
 * fires, and records on each row whether the upload succeeded or must be retried. scheduleAlarm
 * sets an exact wake-up alarm about three seconds ahead, with a "---"-separated payload as the
 * intent data. onReceive splits that payload into static fields, then works on a background thread
 * under one shared lock. There it collects retry and pending rows from two content providers
 * through queryMergedValues, and commitValues posts each row and writes the returned status back.
 * At most two passes run; rows created more than a month ago are then deleted, except those in
 * playing status, and a completion broadcast is sent. The static fields are shared by every
 * instance and are overwritten by each received broadcast.
 */
package com.dorvora.android.acmobileandroidzebra.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.provider.BitDataProvider;
import com.dorvora.android.acmobileandroidzebra.provider.TxBitDataProvider;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.BitDataSync;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import crypto.Hashing;

import org.json.JSONObject;

public class AuthSyncReceiver extends BroadcastReceiver {
    /**
     * Raw intent data of the latest broadcast; when it is empty, commitValues takes every
     * identifier from the stored row instead of from the fields below.
     */
    private static String payload = "";
    private static String loId = "";
    private static String playId = "";
    private static String data = "";
    private static String bitData = "";
    /**
     * Progress value from the broadcast, divided by 1000 with integer division before upload, so
     * 90500 is sent as 90. It keeps the value of an earlier broadcast when the fifth payload part
     * is empty.
     */
    private static int currentPosition;
    /**
     * One static monitor, so worker threads started by overlapping broadcasts run their upload
     * loops one after another.
     */
    private static final Object lock = new Object();

    private static String[] splitParts = new String[5];

    /**
     * The data string becomes part of the intent's identity, so alarms scheduled with different
     * data are separate, and one with equal data replaces the earlier one.
     */
    public static void scheduleAlarm(Context context, String data) {
        Intent intent = new Intent(context, AuthSyncReceiver.class);
        intent.setAction("AUTHSYNC_NOTIFICATION");
        intent.setData(Uri.parse(data));

        PendingIntent sender;
        // Android 12 and later require an explicit mutability flag on a PendingIntent; older
        // versions get no flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(
                    context,
                    0,
                    intent,
                    0);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            AppLog.error("Failed to reference AlarmManager");
            return;
        }
        // remove old intents
        am.cancel(sender);

        // Get the Calendar instance
        Calendar calendar = Calendar.getInstance();
        // Add 3 seconds to the calendar object
        calendar.add(Calendar.SECOND, 3);
        // Zero out millisecond
        calendar.set(Calendar.MILLISECOND, 0);

        // Example: a call at 10:00:05.750 gives a trigger time of 10:00:08.000.
        long firstTime = calendar.getTimeInMillis();

        intent.putExtra("time", firstTime);
        // RTC_WAKEUP fires at that wall-clock time and wakes the device if it is asleep.
        am.setExact(AlarmManager.RTC_WAKEUP, firstTime, sender);
    }

    /**
     * Builds a PendingIntent with the same action and request code 0 from the caller's intent, so
     * it matches an alarm scheduleAlarm set with the same data.
     */
    public static void cancelAlarm(Intent intent, Context context) {
        intent.setAction("AUTHSYNC_NOTIFICATION");

        PendingIntent sender;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            AppLog.error("Failed to reference AlarmManager");
            return;
        }
        am.cancel(sender);
    }

    /**
     * Reads the bit data provider first and the tx provider second, copying each row into a
     * ContentValues and decrypting three columns, each with its own single-byte key. Rows from the
     * first source carry sid, pid, play_id and air_id, while tx rows carry lo_id instead. A
     * failing query is logged and keeps the rows read so far, and the second query still runs.
     */
    private static List<ContentValues> queryMergedValues(Context con, Uri bitDataUri, Uri txBitDataUri) {
        List<ContentValues> mergedValues = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = con.getContentResolver().query(bitDataUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues tempContentValue = new ContentValues();
                    tempContentValue.put("video_key", cursor.getString(cursor.getColumnIndex("video_key")));
                    tempContentValue.put("aid", cursor.getString(cursor.getColumnIndex("aid")));
                    tempContentValue.put("cid", cursor.getString(cursor.getColumnIndex("cid")));
                    tempContentValue.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
                    tempContentValue.put("sid", cursor.getString(cursor.getColumnIndex("sid")));
                    tempContentValue.put("lid", cursor.getString(cursor.getColumnIndex("lid")));
                    tempContentValue.put("bit_data", BitDataSync.decryptField((byte) 'd', cursor.getString(cursor.getColumnIndex("bit_data"))));
                    tempContentValue.put("android_bit_data", BitDataSync.decryptField((byte) '_', cursor.getString(cursor.getColumnIndex("android_bit_data"))));
                    tempContentValue.put("play_id", cursor.getString(cursor.getColumnIndex("play_id")));
                    tempContentValue.put("air_id", cursor.getString(cursor.getColumnIndex("air_id")));
                    tempContentValue.put("current_position", cursor.getString(cursor.getColumnIndex("current_position")));
                    tempContentValue.put("data", BitDataSync.decryptField((byte) 'b', cursor.getString(cursor.getColumnIndex("data"))));
                    tempContentValue.put("commit_status", cursor.getString(cursor.getColumnIndex("commit_status")));
                    tempContentValue.put("authsync_result", cursor.getString(cursor.getColumnIndex("authsync_result")));
                    tempContentValue.put("created", cursor.getString(cursor.getColumnIndex("created")));
                    tempContentValue.put("updated", cursor.getString(cursor.getColumnIndex("updated")));
                    mergedValues.add(tempContentValue);
                } while (cursor.moveToNext());
            }
        } catch (SQLException | UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The first cursor is already closed in its finally block, so the variable can be reused
        // here.
        try {
            cursor = con.getContentResolver().query(txBitDataUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ContentValues tempContentValue = new ContentValues();
                    tempContentValue.put("video_key", cursor.getString(cursor.getColumnIndex("video_key")));
                    tempContentValue.put("aid", cursor.getString(cursor.getColumnIndex("aid")));
                    tempContentValue.put("cid", cursor.getString(cursor.getColumnIndex("cid")));
                    tempContentValue.put("lid", cursor.getString(cursor.getColumnIndex("lid")));
                    tempContentValue.put("bit_data", BitDataSync.decryptField((byte) 'd', cursor.getString(cursor.getColumnIndex("bit_data"))));
                    tempContentValue.put("android_bit_data", BitDataSync.decryptField((byte) '_', cursor.getString(cursor.getColumnIndex("android_bit_data"))));
                    tempContentValue.put("lo_id", cursor.getString(cursor.getColumnIndex("lo_id")));
                    tempContentValue.put("current_position", cursor.getString(cursor.getColumnIndex("current_position")));
                    tempContentValue.put("data", BitDataSync.decryptField((byte) 'b', cursor.getString(cursor.getColumnIndex("data"))));
                    tempContentValue.put("commit_status", cursor.getString(cursor.getColumnIndex("commit_status")));
                    tempContentValue.put("authsync_result", cursor.getString(cursor.getColumnIndex("authsync_result")));
                    tempContentValue.put("created", cursor.getString(cursor.getColumnIndex("created")));
                    tempContentValue.put("updated", cursor.getString(cursor.getColumnIndex("updated")));
                    mergedValues.add(tempContentValue);
                } while (cursor.moveToNext());
            }
        } catch (SQLException | UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Rows from the first provider come before tx rows; the list is empty when both queries
        // find nothing.
        return mergedValues;
    }

    /**
     * The status value is a path segment of each provider URI and selects the rows marked for
     * retry.
     */
    private List<ContentValues> queryRetryValues(Context con) {
        return queryMergedValues(
                con,
                Uri.parse("content://com.dorvora.bitdatazebra/commit_status/" + TcBitCommit.IMPORT_RETRY.getStatus()),
                Uri.parse("content://com.dorvora.txbitdatazebra/commit_status/" + TcBitCommit.IMPORT_RETRY.getStatus())
        );
    }

    /**
     * Same as queryRetryValues, but selects rows that have not been uploaded yet.
     */
    private List<ContentValues> queryPendingValues(Context con) {
        return queryMergedValues(
                con,
                Uri.parse("content://com.dorvora.bitdatazebra/commit_status/" + TcBitCommit.SHOULD_BE_IMPORTED.getStatus()),
                Uri.parse("content://com.dorvora.txbitdatazebra/commit_status/" + TcBitCommit.SHOULD_BE_IMPORTED.getStatus())
        );
    }

    /**
     * For each row it chooses identifiers, builds a request with a hash over the merged bit data,
     * and posts it. The row is then updated to IMPORT_OK or IMPORT_RETRY. A row with air_id always
     * uses its own stored values. Without air_id, the stored values are used when no payload was
     * received, and the broadcast values are used otherwise. The method returns only the rows
     * whose success update changed a row.
     */
    private static int commitValues(Context con, List<ContentValues> values, String loId, String playId, String data, String bitData, Integer currentPosition) {
        int count = 0;
        for (ContentValues cv : values) {
            Integer postAirId = cv.getAsInteger("air_id");
            String postBitData = "";
            Integer postSid;
            Integer postLoId;
            Integer postPlayId;
            Integer curPos;
            // A missing key makes getAsInteger return null, so tx rows have no sid or play_id and
            // first-provider rows have no lo_id.
            if (postAirId == null) {
                if (AuthSyncReceiver.payload.equals("")) {
                    postSid = cv.getAsInteger("sid");
                    postLoId = cv.getAsInteger("lo_id");
                    postPlayId = cv.getAsInteger("play_id");
                    postBitData = cv.getAsString("bit_data");
                    // Stored positions are divided by 1000 too, so 125400 becomes 125.
                    curPos = cv.getAsInteger("current_position") / 1000;
                } else {
                    // values received with the broadcast take precedence over the stored row
                    if (!loId.equals("")) postLoId = Integer.valueOf(loId);
                    else postLoId = null;

                    if (!playId.equals("")) postPlayId = Integer.valueOf(playId);
                    else postPlayId = null;

                    if (!bitData.equals("")) postBitData = bitData;

                    // With a payload, sid is forced to null, so the request is keyed only by the
                    // broadcast's play or lo id.
                    curPos = currentPosition / 1000;
                    postSid = null;
                }
            }
            else {
                postSid = cv.getAsInteger("sid");
                postLoId = cv.getAsInteger("lo_id");
                postPlayId = cv.getAsInteger("play_id");
                postBitData = cv.getAsString("bit_data");
                curPos = cv.getAsInteger("current_position") / 1000;
            }

            // A row with no identifier at all is neither posted nor updated, and it is not
            // counted.
            if (postAirId != null || postSid != null || postPlayId != null || postLoId != null) {
                String postAndroidBitData = cv.getAsString("android_bit_data");
                // Stored and device bit data are parsed, merged and joined into a single text that
                // is both sent and hashed.
                String postBitDataText = PrgDetail.joinBitData(PrgDetail.mergeBitData(PrgDetail.parseBitData(postBitData), PrgDetail.parseBitData(postAndroidBitData)));
                String result = null;
                try {
                    JSONObject parms = new JSONObject();
                    // An air_id request sends an attend flag and no data field. Its hash still
                    // uses the play id, so a null id is joined as the text "null".
                    if (postAirId != null) {
                        parms.put("air_Id", postAirId);
                        // The hash input is the bit text, the id and a fixed suffix joined by
                        // colons, converted to bytes with the default charset.
                        parms.put("shash", Hashing.hash((postBitDataText + ":" + postPlayId + ":SHASH_SALT_PLACEHOLDER").getBytes()));
                        parms.put("attend", true);
                    } else {
                        // The play id wins over the lo id, and the hash uses whichever id is sent.
                        if (postPlayId != null) {
                            parms.put("play_Id", postPlayId);
                            parms.put("shash", Hashing.hash((postBitDataText + ":" + postPlayId + ":SHASH_SALT_PLACEHOLDER").getBytes()));
                        } else {
                            parms.put("lo_Id", postLoId);
                            parms.put("shash", Hashing.hash((postBitDataText + ":" + postLoId + ":SHASH_SALT_PLACEHOLDER").getBytes()));
                        }
                        if (AuthSyncReceiver.payload.equals("")) {
                            // A null stored data field is sent as an empty string.
                            parms.put("data", (cv.getAsString("data") != null) ? cv.getAsString("data") : "");
                        } else {
                            parms.put("data", data);
                        }
                    }
                    parms.put("bit_Data", postBitDataText);
                    parms.put("current_Position", curPos);
                    // Any exception from building or posting the request is caught below and
                    // leaves result null, which marks the row for retry.
                    JSONObject res = JsonRpcClient.postJsonRpcRaw(
                            con,
                            JsonRpcClient.authSynchMethod,
                            parms
                    );

                    if (res != null) result = res.getString("status");
                    if (postPlayId != null) AppLog.debug("play_Id=" + postPlayId + ",status=" + result);
                    else if (postAirId != null) AppLog.debug("air_Id=" + postAirId + ",status=" + result);
                    else AppLog.debug("Lo_Id=" + postLoId + ",status=" + result);
                } catch (Exception e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }

                // Any status other than null or "error" counts as success.
                if (result != null && !"error".equals(result)) {
                    String key = cv.getAsString("video_key");
                    cv.put("commit_status", TcBitCommit.IMPORT_OK.getStatus());
                    cv.put("authsync_result", result);
                    cv.put("updated", StringUtil.nowTimestamp());
                    try {
                        // updateRow is matched on video_key; zero affected rows is only logged,
                        // and that row is not counted.
                        int num = BitDataSync.updateRow(con, cv, key);
                        if (num == 0) AppLog.warn("update error video_key=" + key);
                        else ++count;
                    } catch (RuntimeException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                } else {
                    // A failed row is rewritten as retry with its status, possibly null, and a
                    // fresh timestamp, so the next pass picks it up again.
                    String key = cv.getAsString("video_key");
                    cv.put("commit_status", TcBitCommit.IMPORT_RETRY.getStatus());
                    cv.put("authsync_result", result);
                    cv.put("updated", StringUtil.nowTimestamp());
                    try {
                        int num = BitDataSync.updateRow(con, cv, key);
                        if (num == 0) AppLog.warn("update error video_key=" + key);
                    } catch (RuntimeException e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                }
            }
        }
        return count;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Other actions are ignored, so only the alarm intent built by scheduleAlarm starts an
        // upload.
        if (!"AUTHSYNC_NOTIFICATION".equals(intent.getAction())) return;
        AuthSyncReceiver.payload = intent.getData().toString();

        if(AuthSyncReceiver.payload != null && !AuthSyncReceiver.payload.equals("")) {
            // keep trailing empty parts so that all five fields are present
            splitParts = AuthSyncReceiver.payload.split("---", -1);
            // Example: "12---34---x---y---90500" gives loId "12", playId "34", data "x", bitData
            // "y" and position 90500.
            AuthSyncReceiver.loId = splitParts[0];
            AuthSyncReceiver.playId = splitParts[1];
            AuthSyncReceiver.data = splitParts[2];
            AuthSyncReceiver.bitData = splitParts[3];
            // An empty fifth part leaves the earlier position in place instead of failing in
            // parseInt.
            if(!splitParts[4].equals("")) AuthSyncReceiver.currentPosition = Integer.parseInt(splitParts[4]);
        }

        // The handler targets the main looper, so the summary message is shown on the UI thread
        // while the work runs elsewhere.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        // Network calls cannot run on the main thread, where onReceive is called, so the queries
        // and uploads run on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // ensure only one unique process can access the loop at the same time
                synchronized (getLock()) {
                    AppLog.verbose("AuthSync: start onReceive");

                    NetworkStatus networkStat = new NetworkStatus(context);
                    // Without a connection the thread exits before uploading. The alarm is not
                    // cancelled, no rows are deleted and no completion broadcast is sent.
                    if (!networkStat.hasAnyConnection()) {
                        return;
                    }

                    // Each pass queries the rows again, so rows marked for retry in the first pass
                    // come back in the second.
                    for (int i = 0; i < 2; i++) {
                        List<ContentValues> values = fetchRetryValues(AuthSyncReceiver.this, context);
                        List<ContentValues> pending = fetchPendingValues(AuthSyncReceiver.this, context);

                        AppLog.debug("count=" + pending.size() + ",count_retry=" + values.size());
                        // When nothing is left, the alarm is cancelled and the loop ends, but the
                        // cleanup below still runs.
                        if (pending.size() == 0 && values.size() == 0) {
                            cancelAlarm(intent, context);
                            break;
                        }

                        // Retry rows go first, then pending rows, and both use the same broadcast
                        // values.
                        int count = uploadValues(context, values, AuthSyncReceiver.getLoId(), AuthSyncReceiver.getPlayId(), AuthSyncReceiver.getData(), AuthSyncReceiver.getBitData(), AuthSyncReceiver.getCurrentPosition());
                        int count_pending = uploadValues(context, pending, AuthSyncReceiver.getLoId(), AuthSyncReceiver.getPlayId(), AuthSyncReceiver.getData(), AuthSyncReceiver.getBitData(), AuthSyncReceiver.getCurrentPosition());

                        AppLog.debug("AuthSync: count=" + count_pending + ",count_retry=" + count);
                        // At most one success message is posted per pass, however many rows
                        // succeeded.
                        if (count > 0 || count_pending > 0) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    CampusUtils.showMessage(context, context.getString(R.string.auth_synch_summary));
                                }
                            });

                        }
                        // The loop stops only when every row in both lists was counted. Rows
                        // skipped for lacking an identifier are never counted, so they always
                        // cause a second pass.
                        if (count == values.size() && count_pending == pending.size()) {
                            break;
                        }

                        // The one-second pause also runs after the second pass, just before the
                        // loop ends.
                        CampusUtils.sleep(1000);
                    }
                    // allow old records to be deleted
                    String deleteWhereClause = " datetime(created,'localtime')"
                                +"< datetime(?,'localtime','-1 months')"
                            +" and commit_status<>"+ TcBitCommit.PLAYING_VIDEO.getStatus();
                    // The cutoff is the current timestamp minus one month, and both sides are
                    // compared in local time.
                    String deleteArgs[] = {StringUtil.nowTimestamp()};
                    int deleted = context.getContentResolver().delete(BitDataProvider.CONTENT_URI,deleteWhereClause,deleteArgs);
                    // The same clause and argument apply to the tx provider.
                    int txdeleted = context.getContentResolver().delete(TxBitDataProvider.contentUri,deleteWhereClause,deleteArgs);
                    AppLog.debug("AuthSync: deleted "+deleted+" records, txdeleted "+txdeleted+" records");

                    AppLog.verbose("AuthSync: end onReceive");
                    // Announces that a run has finished, sent only when the connection check
                    // passed.
                    context.sendBroadcast(new Intent("AUTHSYNC_COMPLETED"));
                }
            }

        }).start();
    }

    /**
     * The lock is static, so it is shared by all receiver instances, not just this one.
     */
    private static Object getLock() {
        return lock;
    }

    private static String getPlayId() {
        return playId;
    }

    private static int getCurrentPosition() {
        return currentPosition;
    }

    private static String getBitData() {
        return bitData;
    }

    private static String getData() {
        return data;
    }

    private static String getLoId() {
        return loId;
    }

    /**
     * Delegates to the given receiver's retry query.
     */
    private List<ContentValues> fetchRetryValues(AuthSyncReceiver authSyncReceiver, Context context) {
        return authSyncReceiver.queryRetryValues(context);
    }

    /**
     * Delegates to the given receiver's pending query.
     */
    private List<ContentValues> fetchPendingValues(AuthSyncReceiver authSyncReceiver, Context context) {
        return authSyncReceiver.queryPendingValues(context);
    }

    /**
     * Plain pass-through to commitValues, returning the same count of successful rows.
     */
    private static int uploadValues(Context context, List<ContentValues> value, String loId, String playId, String data, String bitData, Integer currentPosition) {
        return commitValues(context, value, loId, playId, data, bitData, currentPosition);
    }
}
