/*
 * Reads and writes account rows through a content provider, converting between LocalizedItem
 * objects and provider columns, and reads a per-account program name from the default shared
 * preferences. saveAccount chooses between insert and update by first calling findAccount with the
 * item's id. toContentValues and fromCursor are two halves of one column mapping, so a column
 * added to one needs adding to the other. Single-row URIs are built by appending "/" and the
 * account id to an account URI. Query failures that raise SQLException are logged and give null or
 * an empty list instead of propagating.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.provider.AccountProvider;

import java.util.ArrayList;
import java.util.List;

public class AccountRepository {

    /**
     * Targets the single row by appending the id to the provider URI; the count of deleted rows is
     * ignored.
     */
    public static void deleteAccount(Context context, String accountId) {
        Uri uri = Uri.parse(AccountProvider.CONTENT_URI + "/" + accountId);
        context.getContentResolver().delete(uri, null, null);
    }

    public static String getProgramName(final Context context, final String accountId) {
        // The key is the account id followed by "_programName"; an account with no stored value
        // gets the app name string resource instead.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(accountId + "_programName", context.getString(R.string.app_name));
    }

    public static void saveAccount(final Context context, final LocalizedItem item){
        // An existing row is detected only through findAccount, which returns null when no row
        // matches or the query throws SQLException; a row read back with a null account_Id also
        // counts as absent and leads to an insert.
        final LocalizedItem exist = AccountRepository.findAccount(context, item.getId());
        if(exist == null || exist.getId() == null) {
            insertAccount(context, item);
        } else {
            updateAccount(context, item);
        }
    }

    public static void insertAccount(final Context context, final LocalizedItem item) {
        final ContentValues newItemContentValues = toContentValues(item);

        context.getContentResolver().insert(AccountProvider.CONTENT_URI, newItemContentValues);
    }

    /**
     * The item's url goes to the password column and its thumbnail url to authToken, mirroring
     * fromCursor.
     */
    public static ContentValues toContentValues(LocalizedItem item){
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_Id", item.getId());
        contentValues.put("password", item.getUrl());
        contentValues.put("authToken", item.getThumbnailUrl());
        contentValues.put("name_en", item.getNameEn());
        contentValues.put("name_ja", item.getNameJa());
        // The uuid column is put only when name is non-null, so in that case the values carry no
        // uuid entry at all rather than an explicit null.
        if(item.getName() != null) contentValues.put("uuid", item.getName());
        // Stored as the text "true" or "false", which fromCursor turns back with
        // Boolean.parseBoolean.
        contentValues.put("current_flag", Boolean.valueOf(item.isEnabled()).toString());
        return contentValues;
    }

    /**
     * Reads the row at the cursor's current position without moving it; the caller positions and
     * closes the cursor.
     */
    private static LocalizedItem fromCursor(Cursor cursor){
        final LocalizedItem item = new LocalizedItem();
        item.setId(cursor.getString(cursor.getColumnIndex("account_Id")));
        item.setUrl(cursor.getString(cursor.getColumnIndex("password")));
        item.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("authToken")));
        item.setName(cursor.getString(cursor.getColumnIndex("uuid")));
        // Any value other than a case-insensitive "true", including null, reads as disabled.
        item.setEnabled(Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex("current_flag"))));
        item.setNameJa(cursor.getString(cursor.getColumnIndex("name_ja")));
        item.setNameEn(cursor.getString(cursor.getColumnIndex("name_en")));
        return item;
    }

    public static LocalizedItem findAccount(Context context, String id) {

        final LocalizedItem item;
        Uri uri = Uri.parse("content://com.dorvora.accountzebra/account/" + id);
        final String[] projection = new String[]{"account_Id","password","authToken", "uuid", "current_flag"};

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, TextUtils.join(",", projection));

        try {
            // A null cursor and an empty result both mean there is no such account.
            if (cursor != null && cursor.moveToFirst()) {

                item = fromCursor(cursor);
            } else {
                return null;
            }
        } catch (SQLException e){
            AppLog.errorThrowable(e.getMessage(), e);
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if(cursor != null) cursor.close();
        }

        return item;
    }

    public static List<LocalizedItem> getAllAccounts(Context context) {

        final List<LocalizedItem> itemList = new ArrayList<LocalizedItem>();

        Uri uri = Uri.parse("content://com.dorvora.accountzebra/account");
        final String[] projection = new String[]{"account_Id","password","authToken", "uuid", "current_flag"};

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, TextUtils.join(",", projection));

        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Reads getCount() rows, advancing after each read, because moveToFirst already
                // placed the cursor on row 0.
                for (int i = 0; i < cursor.getCount(); i++) {
                    LocalizedItem item = fromCursor(cursor);

                    itemList.add(item);
                    cursor.moveToNext();
                }
            }
        } catch (SQLException e){
            // On SQLException the rows read so far are still returned.
            AppLog.errorThrowable(e.getMessage(), e);
        } finally {
            if(cursor != null) cursor.close();
        }

        return itemList;
    }

    public static void updateAccount(Context context, LocalizedItem item) {
        // The row is addressed by the item's id, so the id must be set; toContentValues also
        // writes account_Id with the same value.
        Uri uri = Uri.parse(AccountProvider.CONTENT_URI + "/" + item.getId());

        final ContentValues itemContentValues = toContentValues(item);

        context.getContentResolver().update(uri, itemContentValues, null, null);
    }
}
