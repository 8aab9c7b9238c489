/*
 * Fetches account credentials off the main thread through AuthTokenManager.getAuthTokenSafe and
 * hands them to an AccountCallback on the main thread. doInBackground turns an IOException or
 * InvalidAccountException into a logged null result, and onPostExecute calls the callback only for
 * a non-null result, so on failure the caller receives nothing.
 */
package app.async;

import android.content.Context;
import android.os.AsyncTask;

import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseSectionsFragment;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

import app.auth.AuthTokenManager;

import java.io.IOException;

public class AccountLoader extends AsyncTask<String, Void, AccountCredentials> {
    private AccountCallback listener;
    private Context context;

    public AccountLoader(AccountCallback callback, Context context) {
        this.listener = callback;
        this.context = context;
    }

    @Override
    protected AccountCredentials doInBackground(String... params) {
        AccountCredentials result = null;
        try {
            result = AuthTokenManager.getAuthTokenSafe(context);
        } catch (IOException | InvalidAccountException e) {
            AppLog.errorTagged(CourseSectionsFragment.class, e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(AccountCredentials account) {
        super.onPostExecute(account);
        // A null account skips the callback entirely, whether it came from a caught exception or
        // from the token call itself returning null.
        if(account != null) {
            this.listener.onAccountLoaded(account);
        }
    }


    public interface AccountCallback {
        void onAccountLoaded(AccountCredentials userToken);
    }
}
