/*
 * Reads and writes the favorite_count cache, one response string per video key, through the shared
 * AppDatabaseHelper. Each call opens the database from the helper. insert closes it afterwards,
 * remove and getResponse close it on their normal paths, and isFavorite and update leave it open.
 * Errors are absorbed: lookups report false or null, insert reports -1 and the other writes only
 * log.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public class FavoriteCountDao {
    private AppDatabaseHelper dbHelper;
    public FavoriteCountDao(AppDatabaseHelper dbHelper){
        this.dbHelper = dbHelper;
    }
    /**
     * Returns true when at least one row has this key, and false when none does or the query
     * throws, so an error looks the same as a missing entry. String.valueOf turns a null key into
     * the text "null".
     */
    public Boolean isFavorite(String videoKey){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try{
            Cursor _favoriteCountCursor = db.query(
                    "favorite_count",
                    new String[]{
                            "_id",
                            "video_key",
                            "favorite_count_response",
                    },
                    "video_key=?",
                    new String[]{
                            String.valueOf(videoKey)
                    },
                    null,
                    null,
                    null,
                    null
            );

            if(_favoriteCountCursor != null){
                try{
                    if(_favoriteCountCursor.getCount() > 0){
                        return true;
                    }else{
                        return false;
                    }
                }finally{
                    _favoriteCountCursor.close();
                }
            }
        }catch (Exception e){
            // dont handle
            return false;
        }
        return false;
    }

    /**
     * Deletes every row with this key, duplicates included; the database is closed only when the
     * delete succeeds.
     */
    public void remove(String videoKey){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try{
            db.delete("favorite_count","video_key=?", new String[]{
                    String.valueOf(videoKey)});
            db.close();
        }
        catch (Exception e){
            AppLog.errorTagged(FavoriteCountDao.class, e.getMessage());
        }
    }

    /**
     * With no match, moveToFirst leaves the cursor before the first row and getString throws. The
     * finally block closes the cursor and the database, and the catch turns the exception into
     * null.
     */
    public String getResponse(String videoKey){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        try{
            Cursor _favoriteCountCursor = db.query(
                    "favorite_count",
                    new String[]{
                            "_id",
                            "video_key",
                            "favorite_count_response",
                    },
                    "video_key=?",
                    new String[]{
                            String.valueOf(videoKey)
                    },
                    null,
                    null,
                    null,
                    null
            );

            if(_favoriteCountCursor != null){
                try{
                    _favoriteCountCursor.moveToFirst();
                    String response = _favoriteCountCursor.getString(_favoriteCountCursor.getColumnIndex("favorite_count_response"));
                    return response;
                }finally{
                    _favoriteCountCursor.close();
                    db.close();
                }
            }
        }catch (Exception e){
            // dont handle
        }
        return null;
    }

    /**
     * Adds a row without checking for an existing one. Calling it for a key that is already stored
     * creates a duplicate, and without ORDER BY, which row getResponse reads is not defined.
     */
    public long insert(String videoKey, String response){
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("video_key", videoKey);
        values.put("favorite_count_response",response);
        long newId = db.insert("favorite_count", null, values);
        db.close();
        return newId;
    }
    /**
     * Rewrites the response on every row with this key. If no row exists, nothing is written, so
     * callers must use insert for new keys.
     */
    public void update(String videoKey, String response) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put("video_key", videoKey);
            values.put("favorite_count_response",response);

            db.update("favorite_count", values, "video_key=?", new String[]{
                    String.valueOf(videoKey)});

        } catch (Exception e) {
            AppLog.errorTagged(FavoriteCountDao.class, e.getMessage());
        }
    }

}
