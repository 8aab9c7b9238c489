package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Session Preferences
 * Manage setting of user session such as Authentication token, user_id
 *
 *
 */
public class SessionPrefs {
    /**
     * Live session keys sit in prefsName; backupPrefsName holds the copy made by backupSession.
     */
    private static String prefsName = "d2.d";
    private static String backupPrefsName = "tokenBackup";

    /**
     * Clearing session Preferences of user
     */
    public static void clearSessionPrefs(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Clears only the live file; the backup survives, so restoreSession can still bring the
        // session back.
        myPrefs.edit().clear().apply();
    }

    public static SimpleDateFormat getDateFormat() {
        // A new instance on each call, because SimpleDateFormat is not thread-safe. This pattern
        // must match what setCreatedDate wrote, or getCreatedDate throws ParseException.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    public static boolean isExpiredAfterWeek(Date createdDate) {
        // A missing date counts as expired.
        if (createdDate == null) return true;

        Calendar now = Calendar.getInstance();
        now.setTime(createdDate);
        // 7 * 24 * 60 = 10080 minutes. A time equal to the deadline is not yet expired.
        now.add(Calendar.MINUTE, 7 * 24 * 60); //7 days
        Date after = now.getTime();

        Date today = new Date();

        return today.after(after);
    }

    public static boolean isExpiredAfterFourDays(Date createdDate) {
        if (createdDate == null) return true;

        Calendar now = Calendar.getInstance();
        now.setTime(createdDate);
        // 4 * 24 * 60 = 5760 minutes.
        now.add(Calendar.MINUTE, 4 * 24 * 60); //4 days
        Date after = now.getTime();

        Date today = new Date();

        return today.after(after);
    }

    public static void backupSession(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences backupPrefs = context.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataBackupPrefs = backupPrefs.edit();

        // Missing keys are copied as empty strings, so a later restore writes "" instead of
        // removing the key.
        dataBackupPrefs.putString("account_id", myPrefs.getString("account_id", ""));
        dataBackupPrefs.putString("authToken", myPrefs.getString("authToken", ""));
        dataBackupPrefs.putString("uuid", myPrefs.getString("uuid", ""));
        dataBackupPrefs.putString("created", myPrefs.getString("created", ""));
        dataBackupPrefs.apply();
    }

    /**
     * Overwrites the four live keys from the backup. The returned credentials carry only account
     * id and token, not uuid or created.
     */
    public static AccountCredentials restoreSession(Context context) {
        SharedPreferences prefsBackup = context.getSharedPreferences(backupPrefsName, Context.MODE_PRIVATE);

        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();

        dataPrefs.putString("account_id", prefsBackup.getString("account_id", ""));
        dataPrefs.putString("authToken", prefsBackup.getString("authToken", ""));
        dataPrefs.putString("uuid", prefsBackup.getString("uuid", ""));
        dataPrefs.putString("created", prefsBackup.getString("created", ""));
        dataPrefs.apply();

        AccountCredentials credentials = new AccountCredentials();
        credentials.setUserId(prefsBackup.getString("account_id", ""));
        credentials.setAuthToken(prefsBackup.getString("authToken", ""));

        return credentials;
    }

    /**
     * Account Id Preferences of user
     * @param context context used to get SharedPreferences from android app.
     * @return AccountId of current login user.
     */
    public static String getAccountId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString("account_id", "");
    }

    /**
     * AuthToken Preferences of user
     * @param context context used to get SharedPreferences from android app.
     * @return authToken
     */
    public static String getAuthToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString("authToken", "");
    }

    /**
     * Creation date Preferences of user
     * @param context context used to get SharedPreferences from android app.
     * @return creation date
     */
    public static Date getCreatedDate(Context context) throws ParseException, IOException {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        String strDate = prefs.getString("created", "");
        // An empty or missing date gives null, which both isExpired checks treat as expired.
        if (StringUtil.isEmpty(strDate)) return null;

        return getDateFormat().parse(strDate);
    }

    /**
     * User name Preferences of user
     * @param context context used to get SharedPreferences from android app.
     * @return username of current login user.
     */
    public static String getUserName(Context context) {
        Locale locale = Locale.getDefault();
        String userName;

        // Only ja or ja_JP counts as Japanese. Each branch falls back to the other language's name
        // and returns empty if neither is set.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            userName = getUserNameJa(context);
            if (StringUtil.isNotEmpty(userName)) return userName;

            return getUserNameEn(context);

        } else {
            userName = getUserNameEn(context);
            if (StringUtil.isNotEmpty(userName)) return userName;

            return getUserNameJa(context);
        }
    }

    public static String getUserNameEn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString("userName_en", "");
    }

    public static String getUserNameJa(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString("userName_ja", "");
    }

    /**
     * Uuid Preferences
     * @param context context used to get SharedPreferences from android app.
     * @return Uuid
     */
    public static String getUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return prefs.getString("uuid", "");
    }

    /**
     * Account Id Preferences of user
     * @param context context used to get SharedPreferences from android app.
     */
    public static void setAccountId(Context context, String accountId) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("account_id", accountId);
        dataPrefs.apply();
    }

    /**
     * Authentication Token Preferences
     * @param context context used to get SharedPreferences from android app.
     */
    public static void setAuthToken(Context context, String authToken) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("authToken", authToken);
        dataPrefs.apply();
    }

    public static void setCreatedDate(Context context, Date date) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        // date must not be null, or format throws NullPointerException.
        dataPrefs.putString("created", getDateFormat().format(date));

        dataPrefs.apply();
    }

    /**
     * User name Preferences
     * @param context context used to get SharedPreferences from android app.
     */
    public static void setUserNameEn(Context context, String userName) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("userName_en", userName);
        dataPrefs.apply();
    }

    public static void setUserNameJa(Context context, String userName) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("userName_ja", userName);
        dataPrefs.apply();
    }

    /**
     * Uuid Preferences
     * @param context context used to get SharedPreferences from android app.
     */
    public static void setUuid(Context context, String uuid) {
        SharedPreferences myPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("uuid", uuid);
        dataPrefs.apply();
    }

}
