/*
 * Chooses the first screen at launch from the accounts in AccountRepository. With none,
 * LoginActivity opens with the hideBackButton extra. Otherwise onCreate finds the account matching
 * AccountStore's active id, writes its credentials back to AccountStore, SessionPrefs and the
 * repository, and registers for FCM. It then opens CourseSelectionActivity when a session key is
 * stored, or runs AuthenticateTask when only a password is. The task fetches a token off the UI
 * thread, then either saves session and account data and opens course selection, or opens the
 * login screen. The userName, password and sessionKey fields filled in onCreate are read again by
 * the task.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FcmRegistrar;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.net.SessionPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

//Splash activity class.
public class SplashActivity extends StatusBarBaseActivity {
    /**
     * Credentials of the matched account as read in onCreate, passed through encrypt whenever they
     * are stored again. AuthenticateTask.onPostExecute reuses them, and they stay empty strings
     * when no account matches.
     */
    private String userName = "";
    private String password = "";
    private String sessionKey = "";
    /**
     * Activity life cycle event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent;
        super.onCreate(savedInstanceState);

        // An empty list sends the user to LoginActivity with no session restore at all.
        List<LocalizedItem> al = AccountRepository.getAllAccounts(this);
        //if not registered previously, redirect to login page.
        if (al.isEmpty()) {
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("hideBackButton", true);
        } else {
            //if registered previously, reactivate session.

        	String userID = AccountStore.loadActiveAccountId(this);
        	// A null or empty active id skips the restore and falls through to
        	// CourseSelectionActivity below, as does finding no matching account.
        	if(userID != null && !userID.equals("") ) {
        		// Records which id form matched; after the break it describes the matched account
        		// and decides how its fields are read below.
        		boolean fromUrlCryption = false;
        		LocalizedItem activeAccount = null;
        		for (LocalizedItem item : al) {
        			String itemUserId;
        			// accounts with a stored password are matched on the raw id
        			if (item.getUrl() != null && !AccountEditTextPreference.decrypt(item.getUrl()).equals("")) {
        				itemUserId = item.getId();
        				fromUrlCryption = true;
        			} else {
        				// Otherwise the stored id goes through decrypt before it is compared with
        				// the active id.
        				itemUserId = AccountEditTextPreference.decrypt(item.getId());
        				fromUrlCryption = false;
        			}
        			// The first matching account wins; later accounts with the same id are never
        			// checked.
        			if( itemUserId.equals(userID) ) {
        				activeAccount = item;
                        break;
        			}
        		}
				if (activeAccount != null) {
					// Fields are read the same way the id was matched: used as stored for password
					// accounts, decrypted otherwise. The password itself is stored encrypted in
					// both, so it is decrypted in both.
					if(fromUrlCryption ) {
						sessionKey = activeAccount.getThumbnailUrl();
						password = AccountEditTextPreference.decrypt(activeAccount.getUrl());
						userName = activeAccount.getId();
                        
					}else {
						sessionKey = AccountEditTextPreference.decrypt(activeAccount.getThumbnailUrl());
						password = AccountEditTextPreference.decrypt(activeAccount.getUrl());
						userName = AccountEditTextPreference.decrypt(activeAccount.getId());
					}
					final Activity activity = new WeakReference<Activity>(this).get();
					// Each value is passed through encrypt before AccountStore saves it, whichever
					// form it had in the repository.
					AccountStore.saveCredentials( activity.getApplicationContext(),
					AccountEditTextPreference.encrypt(userName),
					AccountEditTextPreference.encrypt(password),
					AccountEditTextPreference.encrypt(sessionKey)	);
                    // The previous session prefs are backed up and cleared first, and only
                    // afterwards are this account's id, token, uuid, creation time and names
                    // written.
                    SessionPrefs.backupSession( activity );
                    SessionPrefs.clearSessionPrefs( activity );
                    FragmentNavigator.clearPortalDomain( activity, userName );
                    SessionPrefs.setAccountId( activity, userName );
                    SessionPrefs.setAuthToken( activity, sessionKey );
                    SessionPrefs.setUuid( activity, activeAccount.getName() );
                    // The creation time is reset to the moment of each restore rather than carried
                    // over from the stored account.
                    SessionPrefs.setCreatedDate( activity, new Date() );
                    SessionPrefs.setUserNameEn( activity, activeAccount.getNameEn() );
                    SessionPrefs.setUserNameJa( activity, activeAccount.getNameJa() );
					AccountStore.setActiveAccount(userName, activity);
					// The account is saved back enabled, with id, password and session key passed
					// through encrypt, and the uuid and names read back from the SessionPrefs
					// values just set. The id is stored encrypted even when it was matched in its
					// raw form.
					LocalizedItem item = new LocalizedItem();
					item.setId(AccountEditTextPreference.encrypt(userName));
					item.setUrl(AccountEditTextPreference.encrypt(password));
					item.setThumbnailUrl(AccountEditTextPreference.encrypt(sessionKey));
					item.setName(SessionPrefs.getUuid(activity));
					item.setNameEn(SessionPrefs.getUserNameEn(activity));
					item.setNameJa(SessionPrefs.getUserNameJa(activity));
					item.setEnabled(true);
					AccountRepository.saveAccount(activity, item);

					// If FCM registration fails, session state is cleared and the login screen is
					// opened instead.
					try {
                        FcmRegistrar fcmRegistrar = new FcmRegistrar();
                        fcmRegistrar.registerFcm( activity );
                    } catch (Exception exception) {
                        AppLog.errorThrowable( exception.getMessage(), exception );
                        CampusUtils.clearSessionState( activity );
                        intent = new Intent(this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                        return;
                    }
					
					// Hides the soft keyboard when a view holds focus; with no focused view
					// nothing is done.
					View view = activity.getCurrentFocus();
	                if (view != null) {
	                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	                }
					// A non-empty session key goes straight to course selection. Without one, a
					// non-empty password starts background authentication; with neither, nothing
					// is started here. When either is started the method returns here; with
					// neither, the code below starts CourseSelectionActivity and finishes.
					if ( !sessionKey.equals("") ) {
						activity.startActivity(new Intent(activity.getApplicationContext(),
										  CourseSelectionActivity.class));
						finish();
						return;
					}else {
						if ( !password.equals("") ) {
							// The task gets this activity and the user name; nothing is finished
							// here, and the task's onPostExecute picks the next screen.
							new AuthenticateTask( this, userName ).execute("");
							return;
						}
					}
				}
        	}
			// redirect to home screen.
        	intent = new Intent(this, CourseSelectionActivity.class);
        }

        // Reached with LoginActivity when no accounts exist, or with CourseSelectionActivity when
        // the restore was skipped or found neither a session key nor a password.
        startActivity(intent);
        finish();
    }

    /**
     * Inner (non-static) task, so it can use SplashActivity.this and the activity's userName,
     * password and sessionKey fields. onPreExecute and onPostExecute run on the UI thread,
     * doInBackground on a worker thread.
     */
    public class AuthenticateTask extends AsyncTask<String, Integer, Integer> {
        private ProgressDialog progressDialog;
        IOException ioException;
        InvalidAccountException accountException;
        String accountName;
        /**
         * Loaded in onPostExecute; they stay null when loading throws before they are assigned.
         */
        NamedLink savedAccount = null;
        NamedLink remoteAccount = null;
        /**
         * 0 for success, 1 when fetching the token throws IOException, 2 for
         * InvalidAccountException; onPostExecute only tells 0 apart from the rest.
         */
        Integer resultCode = 0;
        Activity activity;

        public AuthenticateTask(Activity activity, String userName) {
            this.activity = activity;
            this.accountName = userName;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the background work starts, and dismissed first thing
            // in onPostExecute.
            progressDialog = new ProgressDialog(activity, R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Authenticating...");
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {

            // Repeats onCreate's backup, clear and portal domain reset, here on the worker thread
            // and right before the token request.
            SessionPrefs.backupSession( SplashActivity.this );

            SessionPrefs.clearSessionPrefs( SplashActivity.this );
            FragmentNavigator.clearPortalDomain( SplashActivity.this, accountName );

            try {
                // The returned token is not kept; only whether this throws decides the result
                // code, and exceptions other than the two caught propagate out of the task.
                AuthTokenManager.getAuthTokenSafe( SplashActivity.this );
            } catch (IOException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                ioException = e;
                resultCode = 1;
            } catch (InvalidAccountException e) {
                AppLog.errorThrowable(
                    "code=" + e.errorCode + ":" + e.getMessage(), e);
                accountException = e;
                resultCode = 2;
            }

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer ret) {

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            try {
                // If loadSavedAccount throws, neither field is set; if loadRemoteAccount throws,
                // only savedAccount is. A null savedAccount or remoteAccount then makes the
                // success path below throw inside its try, where the error is only logged.
                savedAccount = AccountStore.loadSavedAccount( SplashActivity.this );
                remoteAccount = AccountStore.loadRemoteAccount( SplashActivity.this );
            } catch (InvalidAccountException error) {
                AppLog.errorThrowable( error.getMessage(), error );
            }

            // Only code 0 counts as success; codes 1 and 2 both lead to the login screen.
            if (ret == 0) {
                // The active account is set before FCM registration, so on an FCM failure
                // clearSessionState runs after it.
                AccountStore.setActiveAccount( accountName, SplashActivity.this );
                // Authentication was successful

                try {
                    FcmRegistrar fcmRegistrar = new FcmRegistrar();
                    // If FCM fails, the session is not saved and the login screen is opened instead.
                    fcmRegistrar.registerFcm( activity );
                } catch (Exception exception) {
                    AppLog.errorThrowable( exception.getMessage(), exception );
                    CampusUtils.clearSessionState( SplashActivity.this );
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
                    return;
                }

                try {
                    // Saves the saved account's id and password with the current uuid. A failure
                    // here, or in copying the remote account below, is only logged, and course
                    // selection still opens.
                    AccountStore.saveSession( SplashActivity.this, savedAccount.getId(),
                        savedAccount.getPassword(),
                        SessionPrefs.getUuid( SplashActivity.this ) );

                    if (!remoteAccount.getId().equals("")) {

                        LocalizedItem item = new LocalizedItem();
                        item.setId(AccountEditTextPreference
                            .encrypt(remoteAccount.getId()));
                        item.setUrl(AccountEditTextPreference
                            .encrypt(remoteAccount.getPassword()));
                        item.setName(remoteAccount.getDescription());
                        // The remote account is stored disabled, with its password stored
                        // encrypted in the url field.
                        item.setEnabled(false);

                        try {
                            // Failures of updateAccount are caught and logged here, apart from
                            // those of saveSession.
                            AccountRepository.updateAccount(
                            		SplashActivity.this, item);
                        } catch (Exception e) {
                            AppLog.errorThrowable(e.getMessage(), e);
                        }
                    }
                } catch (Exception e) {
                    AppLog.errorThrowable(e.getMessage(), e);
                }
                // Saves the active account again from the outer fields, the same way onCreate did:
                // enabled, with encrypted id, password and session key.
                LocalizedItem item = new LocalizedItem();
				item.setId(AccountEditTextPreference.encrypt(userName));
				item.setUrl(AccountEditTextPreference.encrypt(password));
				item.setThumbnailUrl(AccountEditTextPreference.encrypt(sessionKey));
				item.setName(SessionPrefs.getUuid(SplashActivity.this));
				item.setNameEn(SessionPrefs.getUserNameEn(SplashActivity.this));
				item.setNameJa(SessionPrefs.getUserNameJa(SplashActivity.this));
				item.setEnabled(true);
				AccountRepository.saveAccount(SplashActivity.this, item);
                // Redirect to the course selection

				Intent intent = new Intent(SplashActivity.this, CourseSelectionActivity.class);
				// NEW_TASK together with CLEAR_TASK starts course selection in a fresh task and
				// removes this activity with the rest of the old task, so this path needs no
				// finish call.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(intent, 0);
            } else {
                // Authentication failed, just display the login page
                if (remoteAccount != null && remoteAccount.getId() != null
                    && !remoteAccount.getId().equals("")) {
                    // On failure, a remote account with a non-empty id has its id, password and
                    // token saved through encrypt into AccountStore. clearSavedCredentials is then
                    // called with empty strings.
                    AccountStore.saveCredentials(
                        SplashActivity.this,
                        AccountEditTextPreference.encrypt(remoteAccount
                            .getId()),
                        AccountEditTextPreference
                            .encrypt(remoteAccount.getPassword()),
                        AccountEditTextPreference.encrypt(remoteAccount
                            .getAuthToken()));
                    AccountStore.clearSavedCredentials(SplashActivity.this, "", "", "", "");
                }

                // Emit an intent for the login activity
                Intent intent = new Intent(getApplicationContext(),
                    LoginActivity.class);
                // The saved account's id is passed as userID only when savedAccount exists and
                // StringUtil.isEmpty reports the id as not empty.
                if (savedAccount != null
                    && !StringUtil.isEmpty(savedAccount.getId())) {
                    intent.putExtra("userID", savedAccount.getId());
                }
                startActivityForResult(intent, 0);
                finish();
            }

        }
    }
}
