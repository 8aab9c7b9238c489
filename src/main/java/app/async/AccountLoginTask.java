/*
 * Loads the signed-in account on a background thread and reports the outcome to a
 * LoginResultListener, writing to default shared preferences under "isAuthentication" whether that
 * outcome counted as authenticated. doInBackground tries AccountStore.getAccount, falls back to
 * the saved account on failure, and stamps the result with the session UUID. onPostExecute or
 * onCancelled then makes at most one listener call, and only while the context is still alive.
 * Static helpers are shared by every caller and handle the follow-up UI: a single session-expired
 * dialog kept in a static field, a redirect to LoginActivity that finishes the caller, and a
 * mapping from errors to messages.
 */
package app.async;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import app.auth.AccountStore;
import app.net.SessionPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AccountLoginTask extends AsyncTask<Void, Void, NamedLink> {

    /**
     * A weak reference lets a finished Activity be collected while the task is pending, so every
     * callback checks isContextAlive before it touches the listener or preferences.
     */
    private final WeakReference<Context> contextRef;
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;
    private LoginResultListener listener = null;
    /**
     * Set only when getAccount throws. In onPostExecute its presence chooses onLoginFailure over
     * onInvalidAccount, and onCancelled passes it on, as null when the cancel came from
     * onPreExecute.
     */
    private Exception exception = null;

    /**
     * Static, so one session-expired dialog is shared by all callers, and showSessionExpired reads
     * it to avoid stacking a second dialog while one is on screen.
     */
    private static AlertDialog loginDialog = null;
    private static boolean dialogShowing = false;

    public interface LoginResultListener {
        void onLoginSuccess(NamedLink account);
        void onLoginFailure(Exception exception);
        void onInvalidAccount(NamedLink account, Exception exception);
    }

    public AccountLoginTask(Context context, LoginResultListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        // Preferences and one editor are taken at construction, and each later callback applies
        // its flag through that same editor.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = this.prefs.edit();
    }

    static AlertDialog getDialog() {
        return AccountLoginTask.loginDialog;
    }

    /**
     * A collected context, or an Activity that is destroyed or finishing, counts as dead; any
     * other non-null context counts as alive.
     */
    private boolean isContextAlive() {
        Context context = this.contextRef.get();
        if (context == null) {
            return false;
        } else if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !(activity.isDestroyed() || activity.isFinishing());
        } else {
            return true;
        }
    }

    /**
     * Opens LoginActivity with the back button hidden and, when the account has a non-empty id,
     * passes it as "userID". It then finishes the calling activity, and does nothing if that
     * activity is already finishing.
     */
    public static void redirectToLogin(final Activity activity, NamedLink account) {
        if (CampusUtils.isActivityFinishing(activity)) {
            return;
        }

        Intent intent = new Intent(activity.getApplicationContext(), LoginActivity.class);
        intent.putExtra("hideBackButton", true);

        if (account != null && StringUtil.isNotEmpty(account.getId())) {
            intent.putExtra("userID", account.getId());
        }

        activity.startActivityForResult(intent, 0);
        activity.finish();
    }

    /**
     * Synchronized on the class so that two callers cannot both pass the showing check and each
     * build a dialog. Any status other than 401 shows nothing, and a null status fails when it is
     * unboxed for the comparison.
     */
    public static synchronized void showSessionExpired(final Activity activity, Integer statusCode) {
        if (CampusUtils.isActivityFinishing(activity)) {
            return;
        }
        if (statusCode == 401) {
            // dialogShowing is refreshed from the current dialog on every call, so it only holds
            // while that dialog is on screen.
            AccountLoginTask.dialogShowing = AccountLoginTask.loginDialog != null && AccountLoginTask.loginDialog.isShowing();
            if (AccountLoginTask.dialogShowing) {
                return;
            } else if (AccountLoginTask.loginDialog != null && AccountLoginTask.loginDialog.isShowing()) {
                AccountLoginTask.dialogShowing = true;
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.login_title));
            builder.setMessage(activity.getString(R.string.changed_pass_or_id));
            // The dialog cannot be dismissed by back or an outside touch, so OK is its only exit;
            // OK loads the saved account, redirects to login, and logs any failure rather than
            // letting it propagate.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.ok_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        NamedLink account = AccountStore.loadSavedAccount(activity);
                        AccountLoginTask.redirectToLogin(activity, account);
                    } catch (Exception e) {
                        AppLog.errorThrowable(e.getMessage(), e);
                    }
                }
            });

            AccountLoginTask.loginDialog = builder.create();
            // Button colours are set in onShow because the dialog's buttons are only laid out once
            // it has been shown.
            AccountLoginTask.loginDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    AccountLoginTask.getDialog().getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(activity.getColor(R.color.option_button_activated));
                    AccountLoginTask.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getColor(R.color.option_button_activated));
                }
            });

            AccountLoginTask.loginDialog.show();
        }
    }

    /**
     * InvalidAccountException shows its dialog and then redirects to login, IOException shows a
     * connection toast, and any other exception type produces no UI.
     */
    public static void handleLoginError(Activity activity, NamedLink account, Exception e) {
        if (e instanceof InvalidAccountException) {
            InvalidAccountException.showErrorDialog(activity, (InvalidAccountException) e);
            AccountLoginTask.redirectToLogin(activity, account);
        }

        if (e instanceof IOException) {
            CampusUtils.showToast(activity, activity.getString(R.string.server_connection_failed));
        }
    }

    /**
     * Same mapping as handleLoginError without the redirect, so the caller stays on its current
     * screen.
     */
    public static void handleError(Activity activity, Exception e) {
        if (e instanceof InvalidAccountException) {
            InvalidAccountException.showErrorDialog(activity, (InvalidAccountException) e);
        }

        if (e instanceof IOException) {
            CampusUtils.showToast(activity, activity.getString(R.string.server_connection_failed));
        }
    }

    @Override
    protected NamedLink doInBackground(Void... voids) {
        // The context may already be null here if it was collected; it is passed on as-is.
        Context context = this.contextRef.get();
        NamedLink account;
        try {
            account = AccountStore.getAccount(context);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
            this.exception = e;
            // Cancelling makes AsyncTask hand completion to onCancelled instead of onPostExecute.
            // The saved-account fallback below still runs and sets the value that is returned.
            cancel(true);
            try {
                account = AccountStore.loadSavedAccount(context);
            } catch (InvalidAccountException e1) {
                AppLog.errorThrowable(e.getMessage(), e);
                account = null;
            }
        }

        // The session UUID is stored in the account's description field, and a null account is
        // returned unchanged.
        if (account != null) {
            account.setDescription(SessionPrefs.getUuid(context));
        }

        return account;
    }

    @Override
    protected void onPostExecute(NamedLink account) {
        super.onPostExecute(account);
        if (this.isContextAlive()) {
            // An account that is null or has an empty name is not a login. Example: the saved
            // account has name "" and no exception was recorded, so the else branch builds
            // InvalidAccountException code -11 and calls onInvalidAccount.
            if (account == null || !StringUtil.isNotEmpty(account.getName())) {
				if (exception != null) {
					this.editor.putBoolean("isAuthentication", false).apply();
					this.listener.onLoginFailure(this.exception);
				}else {
					this.exception = new InvalidAccountException(-11, "Saved account information is invalid.");
					AppLog.errorThrowable(this.exception.getMessage(), this.exception);
					this.editor.putBoolean("isAuthentication", false).apply();
					this.listener.onInvalidAccount(account, this.exception);
				}
            } else {
                // Only an account with a non-empty name sets the flag to true.
                this.editor.putBoolean("isAuthentication", true).apply();
                this.listener.onLoginSuccess(account);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Runs after any cancel, including one made by doInBackground. It skips everything when
        // the context is gone.
        if (this.isContextAlive()) {
            this.editor.putBoolean("isAuthentication", false).apply();
            this.listener.onLoginFailure(this.exception);
        }
    }

    @Override
    protected void onPreExecute() {
        // Cancelling here skips the background work, and completion goes to onCancelled, whose own
        // liveness check then suppresses the listener call.
        if (!this.isContextAlive()) {
            this.cancel(true);
        }
    }
}
