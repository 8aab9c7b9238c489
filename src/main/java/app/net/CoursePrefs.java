/*
 * Keeps a selected course per account in default shared preferences, each key prefixed with the
 * account id and an underscore. Saving first finds the id among stored accounts by decrypting
 * theirs and writes nothing if none match; clearing removes a fixed key list without that check.
 * The parent URL goes to a file named after the Context's class.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;

import java.util.List;

/**
 * Save course Settings Preferences of user
 */
public class CoursePrefs {

    /**
     * clean current course settings for a specific account id
     */
    public static void clearCourseSettings(Context context, String accountId) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor dataPrefs = prefs.edit();

        // Each area becomes a key such as a1_courseId for account id a1, matching keys that
        // saveCourseSettings writes.
        String areas[] = { "org", "programName", "selectedCourse", "courseId", "complId", "roleType", "version", "title", "isTermDisplay", "start", "end", "courseImageUrl" };

        for (String area : areas) {
            dataPrefs.remove(accountId + "_" + area);
        }

        dataPrefs.apply();
    }

    /**
     * Save course settings Preferences of user
     *
     */
    public static boolean saveCourseSettings(Context mContext, String mAccountId, int org, String programName,
                                             int courseId, int complId, String title,
                                             Boolean isTermDisplay, String start, String end, String courseImageUrl, String roleType, int version) {

        // Find accountModel object with specific accountId
        List<LocalizedItem> accountModels = AccountRepository.getAllAccounts(mContext);
        LocalizedItem t = null;
        for (LocalizedItem accountModel: accountModels) {
            // Stored ids are compared after decryption, so mAccountId must be the plain id.
            String currAccountId = AccountEditTextPreference.decrypt(accountModel.getId());

            if (currAccountId.equals(mAccountId)) {
                t = accountModel;
                break;
            }

        }

        if (t == null) {
            return false; // couldn't find account model object with given id
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor dataPrefs = prefs.edit();
        // Joins program name and course id, e.g. program P with course 12 gives P_12.
        dataPrefs.putString(mAccountId+"_selectedCourse", programName + "_" + courseId);
        dataPrefs.putInt(mAccountId+"_courseId", courseId);
        dataPrefs.putInt(mAccountId+"_complId", complId);
        // roleType must be a numeric string; Integer.valueOf throws NumberFormatException
        // otherwise, before apply, so no key is saved.
        dataPrefs.putInt(mAccountId+"_roleType", Integer.valueOf(roleType));
        dataPrefs.putInt(mAccountId+"_version", version);
        dataPrefs.putString(mAccountId+"_title", title);
        // isTermDisplay is unboxed here, so a null value throws before anything is applied.
        dataPrefs.putBoolean(mAccountId+"_isTermDisplay", isTermDisplay);
        dataPrefs.putString(mAccountId+"_start", start);
        dataPrefs.putString(mAccountId+"_end", end);
        dataPrefs.putString(mAccountId+"_courseImageUrl", courseImageUrl);
        dataPrefs.putString(mAccountId+"_programName", programName);
        // Resets this account's spinner position, while the unprefixed beforPosition key set to -1
        // is shared by all accounts.
        dataPrefs.putInt(mAccountId+"_spinnerPosition", 0);
        dataPrefs.putInt(mAccountId+"_org", org);
        dataPrefs.putInt("beforPosition", -1);
        dataPrefs.apply();

        return true;
    }

    /**
     * Save parent url
     */
    public static void saveParentUrl(Context context, String parentUrl) {
        // Different Context classes therefore read and write separate files for this key.
        SharedPreferences myPrefs = context.getSharedPreferences(context.getClass().getName(), 0);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putString("parent_url", parentUrl);
        dataPrefs.apply();
    }
}
