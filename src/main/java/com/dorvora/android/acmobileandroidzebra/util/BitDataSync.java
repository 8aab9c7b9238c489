/*
 * Stores, reads and draws per-video flag strings kept in two content providers, a regular table
 * and a TX table, both keyed by the encrypted video key from VideoFileDao.encryptKey.
 * commitBitData reads the existing row, TX table first and then the regular one, and by its commit
 * status inserts a new row, rewrites it, merges into it or leaves it alone. Inserts and updates
 * pass bit_data, android_bit_data and data through encryptField with keys 'd', '_' and 'b', and
 * both query methods reverse this with decryptField, so those three fields are plain text only in
 * memory. loadBitFlags and createBarDrawable turn a stored row into a flag list and then into a
 * bar image.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.dorvora.android.acmobileandroidzebra.enumtype.TcBitCommit;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.provider.BitDataProvider;
import com.dorvora.android.acmobileandroidzebra.provider.TxBitDataProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import lombok.SneakyThrows;

public class BitDataSync {

    /**
     * Static synchronized, so concurrent commits in one process run one at a time and cannot both
     * see no row and both insert. An empty section sends the row to the regular table with pid,
     * sid and play_id; a non-empty section sends it to the TX table with lo_id, and updateRow
     * later picks the table from that lo_id.
     */
    public static synchronized void commitBitData(final Activity activity, final LearningParams learningParams, final PrgDetail prgDetail) throws IOException {
        //ビットデータを保存する
        ContentValues cv = queryTxBitDataRow(activity, learningParams.getFullName());
        // The query methods return an empty ContentValues when no row is found, so size 0 means
        // the TX table has no row for this key.
        if (cv.size() == 0) {
            // TXに無ければ通常のビットデータを参照する
            cv = queryBitDataRow(activity, learningParams.getFullName());
        }
        // With no row in either table, cv is empty and getAsInteger gives null, so the status is
        // whatever getCommitStatus returns for null.
        TcBitCommit tcBitCommit = TcBitCommit.getCommitStatus(cv.getAsInteger("commit_status"));
        if (TcBitCommit.NOTHING == tcBitCommit) {
            //Create
            String videoKey = VideoFileDao.encryptKey(learningParams.getFullName());
            String now = StringUtil.nowTimestamp();
            ContentValues values = new ContentValues();
            values.put("video_key", videoKey);
            values.put("aid", learningParams.getAccountId());
            values.put("cid", learningParams.getCourseCode());
            // The regular table carries pid, sid and play_id; the TX table carries lo_id instead,
            // which is also what updateRow tests to choose the TX URI.
            if (learningParams.getSection().equals("")) {
                values.put("pid", learningParams.getTerm());
                values.put("sid", learningParams.getInstructor());
                values.put("play_id", prgDetail.getTeacher());
            } else {
                values.put("lo_id", prgDetail.getPeriod());
            }
            if (prgDetail.getNickname() != null && prgDetail.getNickname() != "") {
                values.put("air_id", prgDetail.getNickname());
            }
            values.put("lid", learningParams.getSessionNo());
            values.put("bit_data", prgDetail.getSource());
            // Every digit becomes '0', keeping the layout of the source while clearing each flag,
            // e.g. "1,0,1" becomes "0,0,0".
            values.put("android_bit_data", prgDetail.getSource().replaceAll("\\d", "0"));
            // The level is parsed as an integer and scaled by 1000, so a level of "12" is stored
            // as 12000.
            values.put("current_position", Integer.valueOf(prgDetail.getLevel()) * 1000);
            values.put("data", prgDetail.getLanguage());
            values.put("commit_status", TcBitCommit.EXPORT_OK.getStatus());
            values.put("updated", now);
            values.put("created", now);
            // The insert target follows the same section test as the fields above, so a row with
            // lo_id always lands in the TX table.
            if (learningParams.getSection().equals("")) {
                insertBitData(activity, values);
            } else {
                insertTxBitData(activity, values);
            }

        } else if (TcBitCommit.IMPORT_OK == tcBitCommit) {
            //Update
            String videoKey = VideoFileDao.encryptKey(learningParams.getFullName());
            String now = StringUtil.nowTimestamp();
            ContentValues values = new ContentValues();
            values.put("video_key", videoKey);
            values.put("aid", learningParams.getAccountId());
            values.put("cid", learningParams.getCourseCode());
            if (learningParams.getSection().equals("")) {
                values.put("pid", learningParams.getTerm());
                values.put("sid", learningParams.getInstructor());
                values.put("play_id", prgDetail.getTeacher());
            } else {
                values.put("lo_id", prgDetail.getPeriod());
            }
            if (prgDetail.getNickname() != null && prgDetail.getNickname() != "") {
                values.put("air_id", prgDetail.getNickname());
            }
            values.put("lid", learningParams.getSessionNo());
            values.put("bit_data", prgDetail.getSource());
            values.put("android_bit_data", prgDetail.getSource().replaceAll("\\d", "0"));
            values.put("current_position", Integer.valueOf(prgDetail.getLevel()) * 1000);
            values.put("data", prgDetail.getLanguage());
            values.put("commit_status", TcBitCommit.EXPORT_OK.getStatus());
            values.put("authsync_result", cv.getAsString("authsync_result"));
            values.put("updated", now);
            values.put("created", cv.getAsString("created"));
            // videoKey is already encrypted here, so updateRow is called directly instead of
            // updateBitData, which would encrypt it again.
            updateRow(activity, values, videoKey);
        } else if (TcBitCommit.IMPORT_RETRY == tcBitCommit) {
            //Update
            String videoKey = VideoFileDao.encryptKey(learningParams.getFullName());
            ContentValues values = new ContentValues();
            values.put("video_key", videoKey);
            values.put("aid", learningParams.getAccountId());
            values.put("cid", learningParams.getCourseCode());
            if (learningParams.getSection().equals("")) {
                values.put("pid", learningParams.getTerm());
                values.put("sid", learningParams.getInstructor());
                values.put("play_id", prgDetail.getTeacher());
            } else {
                values.put("lo_id", prgDetail.getPeriod());
            }
            if (prgDetail.getNickname() != null && prgDetail.getNickname() != "") {
                values.put("air_id", prgDetail.getNickname());
            }
            values.put("lid", learningParams.getSessionNo());
            //bitdata
            values.put("bit_data", prgDetail.getSource());
            values.put("android_bit_data", cv.getAsString("android_bit_data"));
            values.put("current_position", cv.getAsInteger("current_position"));
            //data merge
            if ("error".equals(cv.getAsString("authsync_result")) && StringUtil.isEmpty(cv.getAsString("data"))) {
                // After a failed sync with no stored data, the new language value simply becomes
                // the data.
                values.put("data", prgDetail.getLanguage());
            } else if (prgDetail.getLanguage() != null && !"".equals(prgDetail.getLanguage())) {
                // Otherwise a non-empty new value is prepended to the stored data, e.g. new "x"
                // and stored "y" give "x;y"; with stored data empty this gives "x;".
                values.put("data", prgDetail.getLanguage() + ";" + cv.getAsString("data"));
            } else {
                // An empty or null new value leaves the stored data unchanged.
                values.put("data", cv.getAsString("data"));
            }

            values.put("commit_status", cv.getAsInteger("commit_status"));
            values.put("authsync_result", cv.getAsString("authsync_result"));
            values.put("updated", StringUtil.nowTimestamp());
            values.put("created", cv.getAsString("created"));
            updateRow(activity, values, videoKey);
        } else if (TcBitCommit.PLAYING_VIDEO == tcBitCommit) {
            // ほっとく
        }
    }


    /**
     * ビットデータのフラグを含むデータを登録する
     *
     * @param activity Activity
     * @param values   ContentValues
     */
    public static void insertBitData(Activity activity, ContentValues values) {
        // The caller's values map is changed in place, so it must hold plain text and must not be
        // passed to another encrypting write afterwards, or these fields would be encrypted twice.
        values.put("bit_data", encryptField((byte) 'd', values.getAsString("bit_data")));
        values.put("android_bit_data", encryptField((byte) '_', values.getAsString("android_bit_data")));
        values.put("data", encryptField((byte) 'b', values.getAsString("data")));

        Uri uri = BitDataProvider.CONTENT_URI;
        activity.getContentResolver().insert(uri, values);
    }


    /**
     * TX科目のビットデータのフラグを含むデータを登録する
     *
     * @param activity Activity
     * @param values   ContentValues
     */
    public static void insertTxBitData(Activity activity, ContentValues values) {
        // Same field encryption as insertBitData, but the row goes to the TX provider.
        values.put("bit_data", encryptField((byte) 'd', values.getAsString("bit_data")));
        values.put("android_bit_data", encryptField((byte) '_', values.getAsString("android_bit_data")));
        values.put("data", encryptField((byte) 'b', values.getAsString("data")));

        Uri uri = TxBitDataProvider.contentUri;
        activity.getContentResolver().insert(uri, values);
    }

    /**
     * encrypt data for sqlitedb
     *
     * @param key   byte
     * @param value String
     * @return String
     */
    @SneakyThrows
    public static String encryptField(final byte key, final String value) {
        // Null and empty both become "", so a stored null reads back as "".
        if (value == null || "".equals(value)) {
            return "";
        }
        byte[] bytes = value.getBytes("UTF-8");
        byte[] result = new byte[bytes.length];
        // Each byte is XORed with the key shifted by its position modulo 5 (+0, -5, +5, +7, -3);
        // only the low 8 bits survive the cast. With key 'd' (100), "10" becomes 0x31^0x64 = 'U'
        // and 0x30^0x5F = 'o', giving "Uo".
        for (int i = 0; i < bytes.length; i++) {
            if (i % 5 == 0) {
                result[i] = (byte) (bytes[i] ^ key);
            }
            if (i % 5 == 1) {
                result[i] = (byte) (bytes[i] ^ (key - 5));
            }
            if (i % 5 == 2) {
                result[i] = (byte) (bytes[i] ^ (key + 5));
            }
            if (i % 5 == 3) {
                result[i] = (byte) (bytes[i] ^ (key + 7));
            }
            if (i % 5 == 4) {
                result[i] = (byte) (bytes[i] ^ (key - 3));
            }
        }
        // ISO-8859-1 maps each byte to one char and back losslessly, and URL encoding turns
        // control or non-ASCII results into %XX text that fits a string column.
        return URLEncoder.encode(new String(result, "ISO-8859-1"), "UTF-8");
    }

    /**
     * decrypt data from sqlitedb
     *
     * @param key   byte
     * @param value String
     * @return String
     */
    public static String decryptField(final byte key, final String value) throws UnsupportedEncodingException {
        if (value == null || "".equals(value)) {
            return "";
        }
        // Reverses encryptField step by step: URL-decode, then ISO-8859-1 back to the XORed bytes;
        // XOR with the same key pattern restores the original UTF-8 bytes, because XOR undoes
        // itself.
        byte[] bytes = URLDecoder.decode(value, "UTF-8").getBytes("ISO-8859-1");
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            if (i % 5 == 0) {
                result[i] = (byte) (bytes[i] ^ key);
            }
            if (i % 5 == 1) {
                result[i] = (byte) (bytes[i] ^ (key - 5));
            }
            if (i % 5 == 2) {
                result[i] = (byte) (bytes[i] ^ (key + 5));
            }
            if (i % 5 == 3) {
                result[i] = (byte) (bytes[i] ^ (key + 7));
            }
            if (i % 5 == 4) {
                result[i] = (byte) (bytes[i] ^ (key - 3));
            }
        }
        return new String(result, "UTF-8");
    }

    /**
     * video_keyで指定したビットデータのフラグを取得する
     *
     * @param context  Context
     * @param fullname String
     * @return List of Integer
     */
    public static synchronized List<Integer> loadBitFlags(final Context context, final String fullname) {
        // Static synchronized like commitBitData, so in this process the row is not read while a
        // commit through this class is in progress; the lookup order is the same, TX table first.
        ContentValues cv = queryTxBitDataRow(context, fullname);
        if (cv.size() == 0) {
            // TXに無ければ通常のビットデータを参照する
            cv = queryBitDataRow(context, fullname);
        }
        String bitData = cv.getAsString("bit_data");
        String androidBitData = cv.getAsString("android_bit_data");

        // Both the stored flags and the Android copy are parsed, and PrgDetail.mergeBitData
        // combines the two lists into the result.
        List<Integer> flags = PrgDetail.parseBitData(bitData);
        return PrgDetail.mergeBitData(flags, PrgDetail.parseBitData(androidBitData));
    }


    /**
     * video_keyで指定してビットデータを取得する.
     *
     * @param context  Context
     * @param fullname String
     * @return ContentValues
     */
    public static ContentValues queryBitDataRow(final Context context, final String fullname) {
        ContentValues dataMap = new ContentValues();

        // The full name is encrypted into the video key that forms the last path segment of the
        // row URI.
        Uri bitDataRowUri = Uri.parse("content://com.dorvora.bitdatazebra/video_key/" + VideoFileDao.encryptKey(fullname));
        Cursor cursor = context.getContentResolver().query(bitDataRowUri, null, null, null, "aid,cid,pid,pid,sid");
        try {
            // Only the first matching row is read; when there is none, dataMap stays empty, which
            // callers test with size() == 0.
            if (cursor != null && cursor.moveToFirst()) {
                dataMap.put("video_key", cursor.getString(cursor.getColumnIndex("video_key")));
                dataMap.put("aid", cursor.getString(cursor.getColumnIndex("aid")));
                dataMap.put("cid", cursor.getString(cursor.getColumnIndex("cid")));
                dataMap.put("pid", cursor.getString(cursor.getColumnIndex("pid")));
                dataMap.put("sid", cursor.getString(cursor.getColumnIndex("sid")));
                dataMap.put("lid", cursor.getString(cursor.getColumnIndex("lid")));
                dataMap.put("bit_data", decryptField((byte) 'd', cursor.getString(cursor.getColumnIndex("bit_data"))));
                dataMap.put("android_bit_data", decryptField((byte) '_', cursor.getString(cursor.getColumnIndex("android_bit_data"))));
                dataMap.put("play_id", cursor.getString(cursor.getColumnIndex("play_id")));
                dataMap.put("air_id", cursor.getString(cursor.getColumnIndex("air_id")));
                dataMap.put("current_position", cursor.getString(cursor.getColumnIndex("current_position")));
                dataMap.put("data", decryptField((byte) 'b', cursor.getString(cursor.getColumnIndex("data"))));
                dataMap.put("commit_status", cursor.getString(cursor.getColumnIndex("commit_status")));
                dataMap.put("authsync_result", cursor.getString(cursor.getColumnIndex("authsync_result")));
                dataMap.put("updated", cursor.getString(cursor.getColumnIndex("updated")));
                dataMap.put("created", cursor.getString(cursor.getColumnIndex("created")));
            }
        } catch (final SQLException sqle) {
            // Failures are logged and not rethrown, so the caller gets whatever columns were read
            // before the failure, possibly none.
            AppLog.errorThrowable(sqle.getMessage(), sqle);
        } catch (final UnsupportedEncodingException uee) {
            AppLog.errorThrowable(uee.getMessage(), uee);
        } finally {
            if (cursor != null) {
                // The cursor is closed on every path, including after a logged exception.
                cursor.close();
            }
        }

        return dataMap;
    }

    /**
     * video_keyで指定してTXビットデータを取得する.
     *
     * @param context  Context
     * @param fullname String
     * @return ContentValues
     */
    public static ContentValues queryTxBitDataRow(final Context context, final String fullname) {
        ContentValues dataMap = new ContentValues();

        // The TX table has lo_id but none of pid, sid, play_id or air_id, so a map from this
        // method lacks those keys.
        Uri bitDataRowUri = Uri.parse("content://com.dorvora.txbitdatazebra/video_key/" + VideoFileDao.encryptKey(fullname));
        Cursor cursor = context.getContentResolver().query(bitDataRowUri, null, null, null, "aid,cid,lo_id");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                dataMap.put("video_key", cursor.getString(cursor.getColumnIndex("video_key")));
                dataMap.put("aid", cursor.getString(cursor.getColumnIndex("aid")));
                dataMap.put("cid", cursor.getString(cursor.getColumnIndex("cid")));
                dataMap.put("lid", cursor.getString(cursor.getColumnIndex("lid")));
                dataMap.put("bit_data", decryptField((byte) 'd', cursor.getString(cursor.getColumnIndex("bit_data"))));
                dataMap.put("android_bit_data", decryptField((byte) '_', cursor.getString(cursor.getColumnIndex("android_bit_data"))));
                dataMap.put("lo_id", cursor.getString(cursor.getColumnIndex("lo_id")));
                dataMap.put("current_position", cursor.getString(cursor.getColumnIndex("current_position")));
                dataMap.put("data", decryptField((byte) 'b', cursor.getString(cursor.getColumnIndex("data"))));
                dataMap.put("commit_status", cursor.getString(cursor.getColumnIndex("commit_status")));
                dataMap.put("authsync_result", cursor.getString(cursor.getColumnIndex("authsync_result")));
                dataMap.put("updated", cursor.getString(cursor.getColumnIndex("updated")));
                dataMap.put("created", cursor.getString(cursor.getColumnIndex("created")));
            }
        } catch (final SQLException sqle) {
            AppLog.errorThrowable(sqle.getMessage(), sqle);
        } catch (final UnsupportedEncodingException uee) {
            AppLog.errorThrowable(uee.getMessage(), uee);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return dataMap;
    }


    /**
     * bitdataを保存する。
     *
     * @param context  Context
     * @param values   ContentValues
     * @param videoKey String
     * @return int
     */
    public static int updateBitData(Context context, ContentValues values, String videoKey) {
        // Unlike updateRow, this takes the raw name and encrypts it into the row key first.
        return updateRow(context, values, VideoFileDao.encryptKey(videoKey));
    }


    /**
     * 配列を元にupdateする。
     *
     * @param context Context
     * @param values  ContentValues
     * @param videoKey String
     */
    public static int updateRow(final Context context, ContentValues values, final String videoKey) {
        Uri bitDataRowUri;
        // A non-null lo_id marks a TX row, as set by commitBitData for a non-empty section;
        // without it the regular table is updated.
        if (values.get("lo_id") != null) {
            bitDataRowUri = Uri.parse("content://com.dorvora.txbitdatazebra/video_key/" + videoKey);
        } else {
            bitDataRowUri = Uri.parse("content://com.dorvora.bitdatazebra/video_key/" + videoKey);
        }
        // The caller's map is changed in place, so it must hold plain text when passed in.
        values.put("bit_data", encryptField((byte) 'd', values.getAsString("bit_data")));
        values.put("android_bit_data", encryptField((byte) '_', values.getAsString("android_bit_data")));
        values.put("data", encryptField((byte) 'b', values.getAsString("data")));

        return context.getContentResolver().update(bitDataRowUri, values, null, null);
    }


    /**
     * video_key で指定してビットデータを削除する.
     *
     * @param context   Context
     * @param video_key String
     */
	public static int deleteVideoKey(final Context context, final String video_key) {

		// Only the regular table is addressed, and video_key is used as given, so it must already
		// be encrypted.
		Uri bitDataRowUri = Uri.parse("content://com.dorvora.bitdatazebra/video_key/" + video_key);

		return context.getContentResolver().delete(bitDataRowUri, null, null);
	}

    /**
     * render bitflag img
     *
     * @param context  Context
     * @param bitFlags List of Integer
     */
    public static BitmapDrawable createBarDrawable(final Context context, final List<Integer> bitFlags) {

        // The bar is 15dp tall in tablet layout and 10dp otherwise, converted to pixels, and spans
        // the full screen width.
        float imgHeight = DeviceUtils.isTabletLayout(context) ? 15f : 10f;
        Paint paint = new Paint();
        int width = context.getResources().getDisplayMetrics().widthPixels;//画面全体の幅
        float height = ImageUtils.dpToPx(context, imgHeight);

        Bitmap bmp = Bitmap.createBitmap(width, (int) height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        // A 1px margin is left at each side and the rest is split evenly, e.g. width 1082 and 540
        // flags give 2.0px per flag; an empty list gives an infinite width but no loop pass, so
        // the bitmap stays blank.
        float itemWidth = (float) (width - 2) / (float) bitFlags.size();
        paint.setStrokeWidth(1f);
        paint.setColor(Color.BLACK);

        for (int i = 0; i < bitFlags.size(); i++) {
            int val = bitFlags.get(i);
            // Only positive flags are drawn, as black rectangles inset 1px top and bottom; zero
            // flags leave the new bitmap transparent. With 2.0px per flag, index 3 spans x = 7 to
            // 9.
            if (val > 0) {
                float left = Math.round(itemWidth * i) + 1;
                float right = Math.round(itemWidth * (i + 1)) + 1;
                float bottom = height - 1;
                float top = 1;
                canvas.drawRect(new RectF(left, top, right, bottom), paint);
            }
        }
        BitmapDrawable barDrawable = new BitmapDrawable(context.getResources(), bmp);

        return barDrawable;
    }
}
