package prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the last opened course of an account in the default preferences, under the same
 * account-prefixed keys the course screens read back on the next launch.
 */
public class CourseInfoPrefs {

    public static void save(Context context, String accountId, int org, String programName, int courseId,
                            int complId, String title, Boolean isTermDisplay, String start, String end,
                            String courseImageUrl, String roleType, int version) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(accountId + "_org", org);
        editor.putString(accountId + "_programName", programName);
        editor.putInt(accountId + "_courseId", courseId);
        editor.putInt(accountId + "_complId", complId);
        editor.putString(accountId + "_title", title);
        editor.putBoolean(accountId + "_isTermDisplay", isTermDisplay != null && isTermDisplay);
        editor.putString(accountId + "_start", start);
        editor.putString(accountId + "_end", end);
        editor.putString(accountId + "_courseImageUrl", courseImageUrl);
        editor.putInt(accountId + "_roleType", Integer.parseInt(roleType));
        editor.putInt(accountId + "_version", version);
        editor.apply();
    }
}
