/*
 * Keeps one dialog-showing flag in a private file named after this class, default false when
 * unset.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Dialog Preferences: managing dialog show status
 *
 */
public class DialogPrefs {

    public static Boolean isShowingDialog(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences(DialogPrefs.class.getName(), 0);
        return myPrefs.getBoolean("isShowingDialog", false);
    }

    /**
     * Returns the very same flag as isShowingDialog, so true here means a dialog is marked as
     * showing.
     */
    public static Boolean isErrorDialogHidden(Context context) {
        return isShowingDialog(context);
    }

    public static void setShowingDialog(Context context, Boolean isShowing) {
        SharedPreferences myPrefs = context.getSharedPreferences(DialogPrefs.class.getName(), 0);
        SharedPreferences.Editor dataPrefs = myPrefs.edit();
        dataPrefs.putBoolean("isShowingDialog", isShowing);
        dataPrefs.apply();
    }
}
