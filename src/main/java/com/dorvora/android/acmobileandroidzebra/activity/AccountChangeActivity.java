/*
 * Lists the stored accounts and switches the app's session to the one the user taps. onCreate
 * loads and decrypts the accounts on a background thread, then posts back to the main thread to
 * attach the adapter and a click listener. A tap is accepted only when itemClickEnabled is set and
 * the device is online. switchAccount either reuses the stored token, writing session prefs and
 * opening CourseSelectionActivity, or starts AccountLoginTask to log in with the stored password.
 * The floating button opens LoginActivity to add an account, and the static helpers at the end
 * give the anonymous classes access to the instance's fields.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.AccountListAdapter;
import com.dorvora.android.acmobileandroidzebra.item.BitmapCache;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FcmRegistrar;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.net.SessionPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountChangeActivity extends StatusBarBaseActivity {
    private Context context;
    private ListView accountsList;
    public AccountListAdapter accountAdapter;
    /**
     * Cleared on the first accepted tap so later taps are ignored. It is set back to true when
     * push registration fails or the login task finishes.
     */
    private boolean itemClickEnabled = true;
    /**
     * Holds decrypted copies of the stored accounts. reloadAccounts rebuilds it on the background
     * thread, and the adapter reads it on the main thread.
     */
    private List<LocalizedItem> accounts = new ArrayList<>();

    /**
     * switchAccount fills these from the tapped account: its getUrl value serves as the password,
     * and its getThumbnailUrl value becomes userId, which is later stored as the auth token.
     */
    private String accountId;
    private String password;
    private String userId;

    private ProgressDialog progressDialog;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sets the title again after a configuration change that the activity handles itself.
        setToolbarTitle(getString(R.string.account), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_account);

        setToolbarTitle(getString(R.string.account), true);

        context = this;

        accountsList = findViewById(R.id.accountsList);
        final FloatingActionButton imbAccountReg = findViewById(R.id.new_account_button);

       new Thread(){
           // The Handler is created while the Thread object is constructed, and that happens on
           // the main thread inside onCreate, so the runnables it posts run on the main thread.
           private Handler handler = new Handler();
            String accountName;
            @Override
            public void run(){
                refreshAccounts(AccountChangeActivity.this);
                // With no stored accounts, no adapter or click listener is set and the list stays
                // empty.
                if(accounts.size()>0){
                    accountName = AccountStore.loadActiveAccountId(getContextOf(AccountChangeActivity.this));
                    handler.post(new Runnable() {
                        public void run() {
                            accountAdapter = new AccountListAdapter(getContextOf(AccountChangeActivity.this),
                                    R.layout.adapter_change_account, getAccounts(AccountChangeActivity.this),accountName);
                            getAccountsList(AccountChangeActivity.this).setAdapter(accountAdapter);

                            getAccountsList(AccountChangeActivity.this).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    if (isItemClickEnabled(AccountChangeActivity.this)) {
                                        // The offline check comes before the flag is cleared, so a
                                        // tap while offline leaves the list clickable.
                                        if (NetworkStatus.isOffline(getContextOf(AccountChangeActivity.this), true)) return;

                                        setItemClickEnabled(AccountChangeActivity.this, false);

                                        // getAccounts returns a raw List, hence the cast. position
                                        // indexes the same list the adapter was built from.
                                        LocalizedItem account = (LocalizedItem) getAccounts(AccountChangeActivity.this).get(position);
                                        requestSwitchAccount(AccountChangeActivity.this, account);
                                    }
                                }
                            });

                        }});
                }
            }
        }.start();


        // The button may be missing from the layout, so the listener is set only when it is found.
        if (imbAccountReg != null) {
            imbAccountReg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkStatus.isOffline(getContextOf(AccountChangeActivity.this), true)) return;
                    Intent intent = new Intent(AccountChangeActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the toolbar home button included, acts as back.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The stored values pick one of three outcomes. A non-empty userId switches without a network
     * login; otherwise a non-empty password starts AccountLoginTask; otherwise the tap only
     * re-enables the list. Example: an account whose thumbnail url is null and whose url is set
     * gets userId "" and goes to the login task.
     */
    private void switchAccount(LocalizedItem account) {
        // Get account information.
        accountId = account.getId();
        password = account.getUrl();

        if(account.getThumbnailUrl()!=null) {
            userId = account.getThumbnailUrl();
        } else {
            // A missing value becomes empty, so the checks below choose the password branch.
            userId = "";
        }

        // Clear profile image cache.
        BitmapCache.clearBitmaps();
        if(userId!=null && !userId.equals("")) {
            // The reference is read at once while this activity is running, so activity is this
            // activity here.
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(this);
            Activity activity = activityRef.get();
            // Stored encrypted here, while the login task stores the same values plainly through
            // saveSession.
            AccountStore.saveCredentials(activity.getApplicationContext(),AccountEditTextPreference.encrypt(accountId),AccountEditTextPreference.encrypt(password),AccountEditTextPreference.encrypt(userId));
            // The current session is backed up, then cleared and overwritten with the tapped
            // account's values.
            SessionPrefs.backupSession(activity);

            // Logout currently active account.
            SessionPrefs.clearSessionPrefs(activity);
            FragmentNavigator.clearPortalDomain(activity, accountId);

            SessionPrefs.setAccountId(activity, accountId);
            // userId is written as the auth token, and the account name is written as the UUID.
            SessionPrefs.setAuthToken(activity, userId);
            SessionPrefs.setUuid(activity, account.getName());
            SessionPrefs.setCreatedDate(activity, new Date());
            SessionPrefs.setUserNameEn(activity, account.getNameEn());
            SessionPrefs.setUserNameJa(activity, account.getNameJa());

            // Save active account.
            AccountStore.setActiveAccount(accountId, activity);

            // Store the logged-in account.
            LocalizedItem loginAccount = new LocalizedItem();
            // The repository entry is re-encrypted from the decrypted fields, while the names are
            // read back from the session prefs just written.
            loginAccount.setId(AccountEditTextPreference.encrypt(accountId));
            loginAccount.setUrl(AccountEditTextPreference.encrypt(password));
            loginAccount.setThumbnailUrl(AccountEditTextPreference.encrypt(userId));
            loginAccount.setName(SessionPrefs.getUuid(activity));
            loginAccount.setNameEn(SessionPrefs.getUserNameEn(activity));
            loginAccount.setNameJa(SessionPrefs.getUserNameJa(activity));
            loginAccount.setEnabled(true);
            AccountRepository.saveAccount(activity, loginAccount);
            try {
                // Register FCM.
                FcmRegistrar fcmReg = new FcmRegistrar();
                fcmReg.register(activity);
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
                CampusUtils.showRegistrationError(activity);
                itemClickEnabled = true;
                return;
            }

            View currentFocus = activity.getCurrentFocus();
            if (currentFocus != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

            Intent intent = new Intent(activity.getApplicationContext(), CourseSelectionActivity.class);
            intent.putExtra("fromLogin", true);
            // On success itemClickEnabled stays cleared while course selection opens with
            // fromLogin set.
            activity.startActivityForResult(intent, 0);
        }  else if(password!=null && !password.equals("")){
            // Start login task.
            AccountLoginTask loginTask = new AccountLoginTask(this, progressDialog, accountId, this.password, itemClickEnabled);
            // doInBackground does not read the string argument.
            loginTask.execute("");
        } else {
            // An account with neither a userId nor a password only makes the list clickable again.
            itemClickEnabled = true;
        }
    }

    /**
     * Decrypts the id, the url and any non-null thumbnail url of every stored account; names and
     * the enabled flag are copied as stored. A null thumbnail url leaves the copy's value unset,
     * and switchAccount then treats it as empty.
     */
    private void reloadAccounts() {
        accounts.clear();
        for (LocalizedItem account : AccountRepository.getAllAccounts(context)) {
            LocalizedItem loadedAccount = new LocalizedItem();
            loadedAccount.setId(AccountEditTextPreference.decrypt(account.getId()));
            loadedAccount.setUrl(AccountEditTextPreference.decrypt(account.getUrl()));
            if(account.getThumbnailUrl()!=null)
                loadedAccount.setThumbnailUrl(AccountEditTextPreference.decrypt(account.getThumbnailUrl()));
            loadedAccount.setName(account.getName());
            loadedAccount.setEnabled(account.isEnabled());
            loadedAccount.setNameJa(account.getNameJa());
            loadedAccount.setNameEn(account.getNameEn());
            accounts.add(loadedAccount);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.debug("JDOE - onResume");
        FAUtil.logScreenView(this, FAUtil.ScreenName.AccountList);
    }

    /**
     * Logs in with a stored id and password off the main thread. It returns 0 on success, 1 on an
     * IOException, and 2 on an InvalidAccountException or when the activity is gone. The activity
     * and dialog are held through weak references, so the task does not keep them reachable.
     */
    public static class AccountLoginTask extends AsyncTask<String, Integer, Integer> {
        private String accountId;
        private String password;
        private WeakReference<Activity> activityRef;
        private WeakReference<ProgressDialog> dialogRef;
        private boolean loginDone;

        IOException ioException;
        InvalidAccountException accountException;
        Integer result = 0;

        AccountLoginTask(Activity activity, ProgressDialog dialog, String accountId, String password, boolean loginDone) {
            activityRef = new WeakReference<Activity>(activity);
            dialogRef = new WeakReference<ProgressDialog>(dialog);
            this.accountId = accountId;
            this.password = password;
            this.loginDone = loginDone;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Integer doInBackground(String... inputStr) {
            Activity activity = activityRef.get();
            // Returns 2 without touching the session when the activity is unavailable.
            if (CampusUtils.isActivityUnavailable(activity)) {
                return 2;
            }
            Context context = activity.getApplicationContext();

            // Clear old session data and login information.
            SessionPrefs.backupSession(context);
            SessionPrefs.clearSessionPrefs(context);
            FragmentNavigator.clearPortalDomain(context, accountId);
            AccountStore.saveSession(context, accountId, password, "");

            try {
                // If this throws, the active account, repository entry and list position below are
                // not saved, and the cleared session stays cleared.
                AuthTokenManager.getAuthTokenSafe(context);
                //Save active account
                AccountStore.setActiveAccount(accountId, context);

                // Store the logged-in account.
                LocalizedItem account = new LocalizedItem();
                // No thumbnail url is set on this entry, unlike the entry saved in switchAccount.
                account.setId(AccountEditTextPreference.encrypt(accountId));
                account.setUrl(AccountEditTextPreference.encrypt(this.password));
                account.setName(SessionPrefs.getUuid(context));
                account.setNameEn(SessionPrefs.getUserNameEn(context));
                account.setNameJa(SessionPrefs.getUserNameJa(context));
                account.setEnabled(true);
                AccountRepository.saveAccount(context, account);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Resets the stored list position to AbsListView.INVALID_POSITION, which is -1.
                prefs.edit().putInt("beforPosition", AbsListView.INVALID_POSITION).apply();
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                result = 1;
                ioException = e;
            } catch (InvalidAccountException e) {
                // The log includes the error code, and the account id is logged separately under a
                // verbose tag.
                AppLog.errorThrowable("code=" + e.errorCode + ":" + e.getMessage(), e);
                AppLog.verboseTagged(AccountChangeActivity.class, accountId);
                result = 2;
                accountException = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            Activity activity = activityRef.get();
            // When the activity is gone, the dialog is not dismissed and the list is not
            // re-enabled.
            if (CampusUtils.isActivityUnavailable(activity)) {
                return;
            }
            Context context = activity.getApplicationContext();

            ProgressDialog dialog = dialogRef.get();
            if (dialog != null) {
                dialog.dismiss();
            }
            if(result==0) {
                FcmRegistrar fcmReg = new FcmRegistrar();
                fcmReg.register(activity);
                Toast.makeText(activity, context.getResources().getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(context, CourseSelectionActivity.class);
                // NEW_TASK with CLEAR_TASK removes the existing activities of the task, this one
                // included, so back does not return to the account list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("fromLogin", true);
                activity.startActivityForResult(intent, 0);
            } else {
                Toast.makeText(activity, context.getResources().getString(R.string.login_failed), Toast.LENGTH_LONG).show();
                // On failure the login screen opens with the account id passed as userID.
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("userID", accountId);
                activity.startActivityForResult(intent, 0);
            }
            loginDone = true;
            if (activity instanceof AccountChangeActivity) {
                setItemClickEnabled((AccountChangeActivity) activity, true);
            }
        }
    }

    /**
     * The static helpers below read or write fields of the given instance, and they are what the
     * anonymous classes in onCreate call.
     */
    static void requestSwitchAccount(AccountChangeActivity accountChangeActivity, LocalizedItem account) {
        accountChangeActivity.switchAccount(account);
    }

    static boolean isItemClickEnabled(AccountChangeActivity accountChangeActivity) {
        return accountChangeActivity.itemClickEnabled;
    }

    static Context getContextOf(AccountChangeActivity accountChangeActivity) {
        return accountChangeActivity.context;
    }

    static void setItemClickEnabled(AccountChangeActivity accountChangeActivity, boolean itemClickEnabled) {
        accountChangeActivity.itemClickEnabled = itemClickEnabled;
    }

    static ListView getAccountsList(AccountChangeActivity accountChangeActivity) {
        return accountChangeActivity.accountsList;
    }

    static List getAccounts(AccountChangeActivity accountChangeActivity) {
        return accountChangeActivity.accounts;
    }

    static void refreshAccounts(AccountChangeActivity accountChangeActivity) {
        accountChangeActivity.reloadAccounts();
    }
}
