/*
 * Stores and reads per-video download records through a content provider. Each row is addressed by
 * a key string encrypted with DesCipher and appended to a video_key content URI. Writers encrypt
 * the plain key with encryptKey, build that URI and call ContentResolver insert, update or delete.
 * Readers query the same URI, copy the first row into ContentValues, and the typed getters pull
 * fields from it, with defaults when a field is absent. queryStatusMap goes the other way,
 * decrypting each stored key so its map holds plain keys, and the synchronized static methods
 * share one class lock.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.enumtype.VideoFileStatus;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.provider.FileManagerProvider;
import com.google.gson.Gson;

import app.auth.LearningParamsKeyParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;

/**
 * Every member is static, so there is no per-instance state; each provider call needs the Context
 * only to reach its ContentResolver.
 */
public class VideoFileDao {
    // 影片狀態的查詢欄位Array(主鍵 + 下載狀態)
    private static final String[] KEY_STATUS_PROJECTION = new String[]{
            "video_key",
            "video_download_status"
    };
    // 影片狀態為Entry的查詢參數Array
    private static final String[] ENTRY_STATUS_ARGS = new String[]{
            String.valueOf(VideoFileStatus.ENTRY.getStatus())};
    // 影片狀態為Loading的查詢參數Array
    private static final String[] LOADING_STATUS_ARGS = new String[]{
            String.valueOf(VideoFileStatus.LOADING.getStatus())};

    /**
     * Despite its name, the second argument is what gets encrypted into the row key, so callers
     * must pass the same plain key used when the row was written; a key that matches no row
     * changes nothing, and the count from update is discarded.
     */
    public static void updateMaterialStatus(Context context, String tagForDateCompare, String materialStatus) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(tagForDateCompare);
        values.put("material_download_status", materialStatus);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        context.getContentResolver().update(url, values, null, null);

    }

    /**
     * Returns the row count that ContentResolver.update reports, so 0 means no row exists under
     * this file path's encrypted key.
     */
    public static int updateNotifyId(Context context, String filePath, int notifyID) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(filePath);
        values.put("notify_id", notifyID);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * The row is found by encrypting params.getFullName(); video_key is written back with that
     * same encrypted value, so the key column stays as it was while only the percentage moves.
     */
    public static int updateDownloadPercent(Context context, LearningParams params, int percent) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(params.getFullName());
        values.put("video_key", encryptKey);
        values.put("download_percent", percent);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * Parses a plain video key into LearningParams and then goes through getFullName, so the row
     * matched is the one stored under the parsed full name.
     */
    public static int updateDownloadPercentByKey(Context context, String videoKey, int percent) {
        LearningParams params = LearningParamsKeyParser.parse(videoKey);
        return VideoFileDao.updateDownloadPercent(context, params, percent);
    }

    /**
     * url_token is also filled from getDepartment by insertVideoFile, updateVideoFile and
     * updateMaterialInfo, so any later call to those replaces the token stored here.
     */
    public static int updateUrlToken(Context context, LearningParams key, String urlToken) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(key.getFullName());
        values.put("video_key", encryptKey);
        values.put("url_token", urlToken);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);
    }

    //decrypt key
    public static String decryptKey(String key) {
        // Each listed checked exception is logged and swallowed, so this method returns null
        // instead of throwing; queryStatusMap, for one, receives null for a key that cannot be
        // decrypted.
        try {
            return DesCipher.decrypt("CHANGEME", key);
        } catch (InvalidKeyException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (IllegalBlockSizeException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (BadPaddingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (NoSuchPaddingException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (DecoderException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (InvalidKeySpecException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        return null;
    }

    /**
     * The path segment is the encrypted file path, the same form the insert and update methods
     * produce, so passing the plain path deletes the row written for it.
     */
    public static void deleteByKey(Context context, String filePath) {
        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey(filePath);
        Uri url = Uri.parse(withAppendedPath);
        context.getContentResolver().delete(url, null, null);
    }

    //encrypt key, used as the video_key column
    public static String encryptKey(String key) {
        // Starts as null, so if encryption throws one of the caught exceptions, null is returned
        // after logging.
        String encKey = null;
        try {
            // Uses the same key argument as decryptKey, which lets queryStatusMap turn stored keys
            // back into plain ones.
            encKey = DesCipher.encrypt("CHANGEME", key);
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
        return encKey;

    }

    /**
     * Builds a complete new row from params. Several columns hold params fields under other names:
     * item_id from getSection, version from getSchoolYear, url_token from getDepartment, mat_url
     * from getLanguage, lec_status from getStreamUrl and prg from getFileName, while lecNO takes
     * the fileName argument and title_program takes the date tag.
     */
    public static void insertVideoFile(Context context, LearningParams params, String fileName, double mp4Size, VideoFileStatus status, String videoKeyword, String materialStatus, String tagForDateCompare) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(params.getFullName());
        values.put("video_key", encryptKey);
        values.put("aid", params.getAccountId());
        values.put("cid", params.getCourseCode());
        values.put("pid", params.getTerm());
        values.put("sid", params.getInstructor());
        values.put("lid", params.getSessionNo());
        values.put("lecNO", fileName);
        values.put("video_download_status", status.getStatus());
        values.put("mp4_size", mp4Size);
        values.put("video_keyword", videoKeyword);
        values.put("item_id", params.getSection());
        values.put("version", params.getSchoolYear());
        values.put("url_token", params.getDepartment());
        // Progress starts at zero percent and zero size; updateDownloadPercent and
        // updateDownloadProgress move these forward later.
        values.put("download_percent", 0);
        values.put("download_size", 0.0);
        // The whole params object is also kept as Gson JSON beside the split-out columns.
        values.put("learning_param", new Gson().toJson(params));
        values.put("url_token", params.getDepartment());
        values.put("mat_url", params.getLanguage());
        values.put("material_download_status", materialStatus);
        values.put("title_program", tagForDateCompare);
        values.put("lec_status", params.getStreamUrl());
        // The pattern has only numeric fields, so the stamp reads year-month-day, a literal T,
        // then hour:minute:second on a 24-hour clock, in the device's default time zone.
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.JAPAN);
        String nowTime = dayFormat.format(new Date(System.currentTimeMillis()));
        values.put("download_time", nowTime);
        values.put("prg", params.getFileName());
        // The insert goes to the provider's base VIDEO_KEY_URI rather than a per-key path; the row
        // key travels in the video_key value instead.
        context.getContentResolver().insert(
                FileManagerProvider.VIDEO_KEY_URI,
                values);
    }

    /**
     * Inserts the video record if none exists yet, otherwise updates the existing one.
     */
    synchronized static void saveVideoFile(Context mContext, LearningParams params,
                                           double mp4Size, String fileName, String videoKeyword,
                                           VideoFileStatus status, String materialStatus, String tagForDateCompare) throws IOException {
        // Looks up by the plain full name; an empty ContentValues, with no video_key, means no row
        // exists yet.
        ContentValues v = queryVideoValues(mContext, params.getFullName());
        // v is not re-read after the insert, so exactly one of the two branches runs on each call.
        if (v.getAsString("video_key") == null) {
            VideoFileDao.insertVideoFile(mContext, params, fileName, mp4Size, status, videoKeyword,
                    materialStatus, tagForDateCompare);
        }
        if (v.getAsString("video_key") != null) {
            // The update reuses the stored lecNO and mp4_size rather than the fileName and mp4Size
            // arguments, so this call does not replace an existing record's file name or size;
            // status and keyword do change.
            VideoFileDao.updateVideoFile(mContext, params, v.getAsString("lecNO"),
                    v.getAsDouble("mp4_size"), status, videoKeyword);
            // Material fields go in a second update on the same encrypted full-name key; a null
            // materialStatus leaves the stored material status as it was.
            updateMaterialInfo(mContext, params, params.getFullName(), materialStatus,
                    tagForDateCompare);
        }

    }

    /**
     * returns if the program has any record with status OK or ARCHIVE
     */
    public static boolean hasVideoFile(Context context, String key) {
        // queryProgramRecords returns at most one row per call, so size is 0, 1 or 2, and the test
        // only asks whether either status has a record under this program key.
        List<ContentValues> okFile = VideoFileDao.queryProgramRecords(context, key, VideoFileStatus.OK);
        List<ContentValues> archiveFile = VideoFileDao.queryProgramRecords(context, key, VideoFileStatus.ARCHIVE);
        int size = okFile.size() + archiveFile.size();

        return size > 0;

    }

    /**
     * Maps the stored lec_status to a LearningItem.ENUM_LEC_STATUS value.
     */
    synchronized public static int parseLecStatus(ContentValues v) {
        // Mapping: "100" or "2" gives COMPLETED, "10" or "1" gives DONE, "0" gives STARTED; null,
        // an absent column or any other text, for example "5", gives UNVIEWED. The comparison is
        // exact, so "01" or " 1" also fall through to UNVIEWED.
        if (v.getAsString("lec_status") != null &&
                (v.getAsString("lec_status").equals("100") || v.getAsString("lec_status").equals("2")
                )) {

            return LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatus();

        } else if (v.getAsString("lec_status") != null &&
                (v.getAsString("lec_status").equals("10") || v.getAsString("lec_status").equals("1")
                )) {
            return LearningItem.ENUM_LEC_STATUS.DONE.getLecStatus();

        } else if (v.getAsString("lec_status") != null &&
                v.getAsString("lec_status").equals("0")) {
            return LearningItem.ENUM_LEC_STATUS.STARTED.getLecStatus();

        }

        return LearningItem.ENUM_LEC_STATUS.UNVIEWED.getLecStatus();

    }


    /**
     * A missing record yields an empty ContentValues, which parseLecStatus turns into UNVIEWED.
     */
    synchronized public static int getLecStatusByKey(Context context, String key) {

        ContentValues v = queryVideoValues(context, key);
        return parseLecStatus(v);
    }

    /**
     * queryVideoValues stores mp4_size as a double, which is narrowed to Float here; an absent
     * value, as for a missing record, becomes 0.
     */
    synchronized public static Float getMp4Size(ContentValues v) {
        return v.getAsFloat("mp4_size") != null ? v.getAsFloat("mp4_size") : 0;
    }

    /**
     * notify_id is copied from the cursor as text and parsed by getAsInteger; an absent record or
     * null column gives -1.
     */
    synchronized public static int getNotifyId(Context context, String key) {
        ContentValues v = queryVideoValues(context, key);
        return v.getAsInteger("notify_id") != null ? v.getAsInteger("notify_id") : -1;

    }

    public static int getNotificationId(Context context, String key) {
        return getNotifyId(context, key);
    }

    /**
     * download_percent arrives as text from the query methods and is parsed here; a missing value
     * counts as 0 percent.
     */
    synchronized public static int getDownloadPercent(ContentValues v) {
        return v.getAsInteger("download_percent") != null ? v.getAsInteger("download_percent") : 0;
    }

    synchronized public static int getDownloadPercentByKey(Context context, String key) {
        ContentValues v = queryVideoValues(context, key);
        return getDownloadPercent(v);
    }

    /**
     * The status column is held as text, so getAsInteger parses it before the enum lookup; for a
     * missing record the lookup receives null, and the outcome depends on
     * VideoFileStatus.getDownload.
     */
    synchronized public static VideoFileStatus getDownloadStatus(ContentValues v) {
        return VideoFileStatus.getDownload(v.getAsInteger("video_download_status"));
    }

    synchronized public static VideoFileStatus getDownloadStatusByKey(Context context, String key) {
        ContentValues v = queryVideoValues(context, key);
        v.getAsInteger("video_download_status");
        return getDownloadStatus(v);
    }

    /**
     * 查詢指定的影片狀態，找出符合條件的資料庫記錄，並將影片主鍵與狀態記錄存入Map，最後回傳Map<影片主鍵, 影片狀態>
     */
    private static Map<String, VideoFileStatus> queryStatusMap(Context context, Uri contentUri, String[] projection, String selection, String[] selectionArgs, String order) {
        Cursor cursor = null;
        Map<String, VideoFileStatus> statusMap = new HashMap<>();
        try {
            // 查詢資料表
            cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, order);

            // 將每筆主鍵與狀態存入Map
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Stored keys are encrypted, so each is decrypted to give callers plain keys.
                    // A key that fails to decrypt becomes null, which HashMap accepts as a key,
                    // and a later row with the same decrypted key replaces an earlier one.
                    String key = decryptKey(cursor.getString(cursor.getColumnIndex("video_key")));
                    VideoFileStatus status = VideoFileStatus.getDownload(
                            cursor.getInt(cursor.getColumnIndex("video_download_status")));
                    statusMap.put(key, status);
                } while (cursor.moveToNext());
            }
        } catch (SQLException e) {
            // The exception is logged and the entries read before it stay in the map, so a failure
            // yields a partial or empty map rather than an exception.
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            // 關閉Cursor
            if (cursor != null) cursor.close();
        }
        return statusMap;
    }

    /**
     * 取得所有影片狀態為 Entry 的資料庫記錄，並且將影片主鍵與狀態記錄存入Map，最後回傳Map<影片主鍵, 影片狀態>
     *
     * @param context 上下文.
     * @return a map<影片主鍵, 影片狀態>.
     */
    public static Map<String, VideoFileStatus> getEntryStatusMap(Context context) {
        // The single ? in the selection is filled from ENTRY_STATUS_ARGS; no sort order is passed,
        // since the HashMap result keeps none anyway.
        return queryStatusMap(context, FileManagerProvider.VIDEO_KEY_URI, KEY_STATUS_PROJECTION, "video_download_status=?", ENTRY_STATUS_ARGS, null);
    }

    /**
     * 查看正在下載(Loading)的影片狀態，找出符合條件的資料庫記錄，並將影片主鍵與狀態記錄存入map，最後回傳map<影片主鍵, 影片狀態>
     *
     * @param context 上下文.
     * @return a map<影片主鍵, 影片狀態>.
     */
    public static Map<String, VideoFileStatus> getLoadingStatusMap(Context context) {
        // Same query as getEntryStatusMap, with the Loading status number as the argument.
        return queryStatusMap(context, FileManagerProvider.VIDEO_KEY_URI, KEY_STATUS_PROJECTION, "video_download_status=?", LOADING_STATUS_ARGS, null);
    }

    /**
     * 根據節目(prg)查詢符合狀態的第一筆資料庫紀錄，以ContentValues的方式回傳。
     */
    synchronized private static List<ContentValues> queryProgramRecords(Context context,
                                                                        String videoKey, VideoFileStatus status) {
        // Although a List is returned, only the cursor's first row is copied, so the list holds
        // zero or one element.
        List<ContentValues> result = new ArrayList<>();
        String selection = null, args[] = new String[1];
        // With a status, the selection filters on video_download_status, using the enum's status
        // number as text; with a null status, no selection is applied to the rows under the
        // program path.
        if (status != null) {
            selection = "video_download_status=?";
            args = new String[]{status.getStatus().toString()};
        }
        // Unlike queryVideoValues, the program key goes into a prg path unencrypted.
        String withAppendedPath = "content://com.dorvora.filemanagerzebra/prg/" + videoKey;
        Uri url = Uri.parse(withAppendedPath);
        Cursor cursor = null;
        try {
            // Rows are requested in the listed column order, and only the first row in that order
            // is kept.
            cursor = context.getContentResolver().query(url,
                    null,
                    selection, args, "aid,cid,pid,pid,sid,lecNO,lec_status");
            // Each column is located with getColumnIndex under a null projection, so every name
            // read here must exist in the provider's table; an unknown name gives index -1 and the
            // getString call on it fails.
            if (cursor != null && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("video_key",
                        cursor.getString(
                                cursor.getColumnIndex("video_key")));
                values.put("aid",
                        cursor.getString(cursor.getColumnIndex("aid")));
                values.put("cid",
                        cursor.getString(cursor.getColumnIndex("cid")));
                values.put("pid",
                        cursor.getString(cursor.getColumnIndex("pid")));
                values.put("sid",
                        cursor.getString(cursor.getColumnIndex("sid")));
                values.put("item_id",
                        cursor.getString(cursor.getColumnIndex("item_id")));
                values.put("version",
                        cursor.getString(cursor.getColumnIndex("version")));
                values.put("lid",
                        cursor.getString(cursor.getColumnIndex("lid")));
                values.put("prg",
                        cursor.getString(cursor.getColumnIndex("prg")));
                values.put("lecNO",
                        cursor.getString(cursor.getColumnIndex("lecNO")));
                values.put("video_download_status",
                        cursor.getString(cursor.getColumnIndex("video_download_status")));
                values.put("lec_status",
                        cursor.getString(cursor.getColumnIndex("lec_status")));
                values.put("download_time", cursor.getString(cursor.getColumnIndex("download_time")));
                values.put("url_token", cursor.getString(cursor.getColumnIndex("url_token")));
                // The progress columns are copied as strings; getDownloadPercent parses
                // download_percent back into a number.
                values.put("download_percent", cursor.getString(cursor.getColumnIndex("download_percent")));
                values.put("download_size", cursor.getString(cursor.getColumnIndex("download_size")));

                result.add(values);

            }
        } catch (SQLException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * The plain key is encrypted to address the row. When no row matches or the query throws
     * SQLException, the returned ContentValues is empty, which callers detect by a null video_key.
     */
    synchronized public static ContentValues queryVideoValues(Context context, String videoKey) {
        ContentValues values = new ContentValues();

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey(videoKey);
        Uri url = Uri.parse(withAppendedPath);
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(url,
                    null,
                    null, null, "aid,cid,pid,pid,sid,lecNO,lec_status");
            if (cursor != null && cursor.moveToFirst()) {
                values.put("video_key",
                        cursor.getString(
                                cursor.getColumnIndex("video_key")));
                values.put("aid",
                        cursor.getString(cursor.getColumnIndex("aid")));
                values.put("cid",
                        cursor.getString(cursor.getColumnIndex("cid")));
                values.put("pid",
                        cursor.getString(cursor.getColumnIndex("pid")));
                values.put("sid",
                        cursor.getString(cursor.getColumnIndex("sid")));
                values.put("item_id",
                        cursor.getString(cursor.getColumnIndex("item_id")));
                values.put("version",
                        cursor.getString(cursor.getColumnIndex("version")));
                values.put("lid",
                        cursor.getString(cursor.getColumnIndex("lid")));
                values.put("prg",
                        cursor.getString(cursor.getColumnIndex("prg")));
                values.put("lecNO",
                        cursor.getString(cursor.getColumnIndex("lecNO")));
                values.put("video_download_status",
                        cursor.getString(cursor.getColumnIndex("video_download_status")));
                // Only mp4_size is read as a double, so getAsDouble and getAsFloat can return it
                // without parsing text.
                values.put("mp4_size",
                        cursor.getDouble(cursor.getColumnIndex("mp4_size")));
                values.put("video_keyword",
                        cursor.getString(cursor.getColumnIndex("video_keyword")));
                values.put("lec_status",
                        cursor.getString(cursor.getColumnIndex("lec_status")));
                values.put("download_time", cursor.getString(cursor.getColumnIndex("download_time")));
                values.put("url_token", cursor.getString(cursor.getColumnIndex("url_token")));
                values.put("download_percent", cursor.getString(cursor.getColumnIndex("download_percent")));
                // notify_id is kept as text here and parsed by getNotifyId.
                values.put("notify_id", cursor.getString(cursor.getColumnIndex("notify_id")));

            }
        } catch (SQLException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return values;
    }

    /**
     * Alias of queryVideoValues with the same empty-result rule.
     */
    public static ContentValues getVideoRecord(Context context, String videoKey) {
        return queryVideoValues(context, videoKey);
    }

    /**
     * lec_status is overwritten only when the stream URL field is non-empty, while download_time
     * is always set to the current time, so a call with an empty stream URL just stamps the time
     * and leaves the status unchanged.
     */
    public static int updateLecStatusWithTime(Context context, LearningParams key) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(key.getFullName());
        values.put("video_key", encryptKey);

        if (StringUtil.isNotEmpty(key.getStreamUrl())) {
            values.put("lec_status", key.getStreamUrl());
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.JAPAN);
        String nowTime = dayFormat.format(new Date(System.currentTimeMillis()));
        values.put("download_time", nowTime);
        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * Writes percent and size in one update, unlike updateDownloadPercent, which leaves
     * download_size as it was.
     */
    public static int updateDownloadProgress(Context context, LearningParams params, int percent, float size) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(params.getFullName());
        values.put("video_key", encryptKey);
        values.put("download_percent", percent);
        values.put("download_size", size);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * Columns guarded by isNotEmpty (aid, version, lec_status and video_keyword) keep their stored
     * values when the new value is empty; all the others, including cid, pid, sid, lid, prg,
     * item_id and url_token, are overwritten even with null.
     */
    private static int updateVideoFile(Context context, LearningParams key, String fileName,
                                       double mp4Size, VideoFileStatus status, String videoKeyword) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(key.getFullName());
        values.put("video_key", encryptKey);
        if (StringUtil.isNotEmpty(key.getAccountId())) {
            values.put("aid", key.getAccountId());
        }
        values.put("cid", key.getCourseCode());
        values.put("pid", key.getTerm());
        values.put("sid", key.getInstructor());
        values.put("lid", key.getSessionNo());
        values.put("lecNO", fileName);
        values.put("video_download_status", status.getStatus());
        values.put("prg", key.getFileName());
        values.put("mp4_size", mp4Size);
        values.put("item_id", key.getSection());
        if (StringUtil.isNotEmpty(key.getSchoolYear())) {
            values.put("version", key.getSchoolYear());
        }
        if (StringUtil.isNotEmpty(key.getStreamUrl())) {
            values.put("lec_status", key.getStreamUrl());
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                Locale.JAPAN);
        String nowTime = dayFormat.format(new Date(System.currentTimeMillis()));
        values.put("download_time", nowTime);
        if (StringUtil.isNotEmpty(videoKeyword)) {
            values.put("video_keyword", videoKeyword);
        }
        values.put("url_token", key.getDepartment());
        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * Passes a null keyword, so updateVideoFile keeps the stored video_keyword.
     */
    public static int updateVideoStatus(Context context, String key, VideoFileStatus status) {
        return updateVideoStatusWithKeyword(context, key, status, null);
    }

    public static int updateStatus(Context context, String key, VideoFileStatus status) {
        return updateVideoStatus(context, key, status);
    }

    public static int updateVideoStatusWithKeyword(Context context, String key, VideoFileStatus status, String videoKeyword) {
        // The key is parsed into LearningParams and the record is read by its full name. Only a
        // record that exists and has a lecNO is updated, reusing its stored lecNO and mp4_size;
        // otherwise 0 is returned and nothing is written.
        LearningParams params = LearningParamsKeyParser.parse(key);
        ContentValues v = queryVideoValues(context, params.getFullName());
        if (v.getAsString("video_key") != null &&
                v.getAsString("lecNO") != null) {
            return updateVideoFile(context, params, v.getAsString("lecNO"),
                    v.getAsDouble("mp4_size"), status, videoKeyword);
        }
        return 0;
    }


    /**
     * Writes the raw lec_status text; parseLecStatus recognises only "0", "1", "2", "10" and
     * "100", so any other text reads back as UNVIEWED.
     */
    public static int updateLecStatus(Context context, String fileName, String status) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(fileName);
        values.put("lec_status", status);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;

        Uri url = Uri.parse(withAppendedPath);
        return context.getContentResolver().update(url, values, null, null);

    }

    /**
     * The row key is the encrypted third argument, not a field of k, which is why saveVideoFile
     * passes k's full name to reach the same row.
     */
    public static void updateMaterialInfo(Context mContext, LearningParams k,
                                          String tagForMaterialDownload, String materialStatus, String tagForDateCompare) {
        ContentValues values = new ContentValues();
        String encryptKey = encryptKey(tagForMaterialDownload);
        // A null status is left out of the update so the stored material status survives; the
        // other four columns are always rewritten from k and the tag.
        if (materialStatus != null) {
            values.put("material_download_status", materialStatus);
        }

        values.put("learning_param", new Gson().toJson(k));
        values.put("url_token", k.getDepartment());
        values.put("mat_url", k.getLanguage());
        values.put("title_program", tagForDateCompare);

        String withAppendedPath = "content://com.dorvora.filemanagerzebra/video_key/" + encryptKey;
        Uri url = Uri.parse(withAppendedPath);
        mContext.getContentResolver().update(url, values, null, null);

    }
}
