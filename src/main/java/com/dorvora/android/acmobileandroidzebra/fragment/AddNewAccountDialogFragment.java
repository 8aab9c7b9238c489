/*
 * A login dialog that takes a user ID and password, saves them encrypted as the current
 * credentials, and runs LoginTask to authenticate. The background step backs up and clears the
 * session prefs, then requests an auth token; it maps the outcome to 0 (success), 1 (I/O failure
 * or unavailable activity) or 2 (account rejected). On success, onPostExecute registers FCM, marks
 * the previous account disabled, saves the new account enabled, and opens CourseSelectionActivity
 * in a fresh task. On failure it writes the previously cached account's credentials back and shows
 * a toast. Weak references let the task skip all UI work once the dialog or activity is gone.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.LocalizedItem;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;
import com.dorvora.android.acmobileandroidzebra.util.AccountRepository;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.FcmRegistrar;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.net.SessionPrefs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class AddNewAccountDialogFragment extends DialogFragment {

  private Context context;
  private View rootView;
  private NamedLink currentAccount = null;
  private NamedLink storedAccount = null;
  private NamedLink loginAccount = null;
  private String userId = "";
  private String password = "";
  private String accountKey = "";
  private EditText userIdEditText;
  private EditText passwordEditText;
  private ProgressBar loginProgressBar;
  private boolean loginInProgress = false;

  /**
   * Static nested class holding only weak references to the activity, progress bar and dialog, so
   * a running task does not keep them alive.
   */
  private static class LoginTask extends AsyncTask<String, Integer, Integer> {

    /**
     * When true, a successful login neither dismisses the dialog nor shows the success toast;
     * onPostExecute resets it to false at its end.
     */
    private boolean silent = false;
    private InvalidAccountException accountException;
    private IOException ioException;
    /**
     * Starts at 0, so doInBackground returns success unless one of its catch blocks sets 1 or 2.
     */
    private Integer result = 0;
    /**
     * sessionKey and sessionToken keep the English and Japanese user names from before the session
     * prefs are cleared, so the previous account record can be written with them on success.
     */
    private String sessionKey = "";
    private String sessionToken = "";
    private String userId;
    private String password;
    private WeakReference<Activity> activityRef;
    private WeakReference<ProgressBar> progressBarRef;
    private WeakReference<DialogFragment> fragmentRef;
    private NamedLink savedAccount = null;
    private NamedLink cachedAccount = null;

    private LoginTask(Activity activity, ProgressBar progressBar, DialogFragment fragment,
        String userId, String password, NamedLink savedAccount, NamedLink cachedAccount) {
      activityRef = new WeakReference<>(activity);
      progressBarRef = new WeakReference<>(progressBar);
      fragmentRef = new WeakReference<>(fragment);
      this.userId = userId;
      this.password = password;
      this.savedAccount = savedAccount;
      this.cachedAccount = cachedAccount;
    }

    @Override protected Integer doInBackground(String... arg0) {

      Activity activity = activityRef.get();
      // An unavailable activity ends the task with code 1, which onPostExecute treats the same as
      // a network failure.
      if (CampusUtils.isUnavailable(activity)) return 1;
      Context context = activity.getApplicationContext();
      // Read before clearSessionPrefs below, otherwise these names would already be gone.
      sessionKey = SessionPrefs.getUserNameEn(context);
      sessionToken = SessionPrefs.getUserNameJa(context);

      // Backed up, then cleared, so the token request starts from an empty session for the newly
      // entered user.
      SessionPrefs.backupSession(context);
      SessionPrefs.clearSessionPrefs(context);
      FragmentNavigator.clearPortalDomain(context, userId);

      try {
        // The return value is ignored; the outcome shows only through the exceptions caught below.
        AuthTokenManager.getAuthTokenSafe(context);
      }
      catch (IOException e) {
        AppLog.errorThrowable(e.getMessage(), e);
        ioException = e;
        result = 1;
      }
      catch(InvalidAccountException e) {
        AppLog.errorThrowable("code=" + e.errorCode + ":" + e.getMessage(), e);
        accountException = e;
        result = 2;
      }

      return result;
    }

    @Override protected void onPostExecute(Integer result) {
      ProgressBar progressBar = progressBarRef.get();
      // If the progress bar or fragment has been collected or detached, the task returns without
      // any UI work or account changes.
      if (progressBar == null) {
        return;
      }

      DialogFragment fragment = fragmentRef.get();
      if (fragment == null || !fragment.isAdded()) {
        return;
      }

      Activity activity = activityRef.get();
      if (CampusUtils.isUnavailable(activity)) return;
      Context context = activity.getApplicationContext();

      progressBar.setVisibility(View.GONE);

      try {
        // Reloads both accounts from AccountStore, replacing the values given to the constructor.
        savedAccount = AccountStore.loadSavedAccount(context);
        cachedAccount = AccountStore.loadRemoteAccount(context);
      }
      catch(InvalidAccountException e) {
        AppLog.errorThrowable(e.getMessage(), e);
        // If loading throws, cachedAccount falls back to an empty NamedLink only when it is still
        // null.
        if (cachedAccount == null) cachedAccount = new NamedLink();
      }

      if (result == 0) {
        if (!silent) {
          fragment.getDialog().dismiss();
        }

        AccountStore.setActiveAccount(userId, context);

        // If FCM registration throws, the session state is cleared and the task returns before any
        // account is saved, with a login-failed toast.
        try {
          (new FcmRegistrar()).registerFcm(activity);
        }
        catch(Exception e){
          AppLog.errorThrowable(e.getMessage(), e);
          CampusUtils.clearSessionState(context);
          Toast.makeText(context,
              context.getResources().getString(R.string.login_failed),
              Toast.LENGTH_LONG).show();
          return;
        }

        // Any exception in this block is logged and the login continues to save the new account
        // below.
        try { AccountStore.saveSession(context, savedAccount.getId(),
            savedAccount.getPassword(), SessionPrefs.getUuid(context));
          // The previous account, when it has an ID, is re-stored with its encrypted ID and
          // password and the user names captured before the clear, and is marked disabled.
          if (cachedAccount != null && StringUtil.isNotEmpty(cachedAccount.getId())) {
            // update previous saved account
            LocalizedItem sessionAccount = new LocalizedItem();
            sessionAccount.setId(AccountEditTextPreference.encrypt(cachedAccount.getId()));
            sessionAccount.setUrl(AccountEditTextPreference.encrypt(cachedAccount.getPassword()));
            sessionAccount.setNameEn(sessionKey);
            sessionAccount.setNameJa(sessionToken);
            sessionAccount.setName(cachedAccount.getDescription());
            sessionAccount.setEnabled(false);
            try {
              AccountRepository.updateAccount(context, sessionAccount);
            }
            catch (Exception e) {
              AppLog.errorThrowable(e.getMessage(), e);
            }
          }
        }
        catch(Exception e) {
          AppLog.errorThrowable(e.getMessage(), e);
        }

        // The new account record holds the encrypted ID and password, the session UUID as its
        // name, and the user names read from session prefs after the token request; it is marked
        // enabled.
        LocalizedItem account = new LocalizedItem();
        account.setId(AccountEditTextPreference.encrypt(userId));
        account.setUrl(AccountEditTextPreference.encrypt(password));
        account.setName(SessionPrefs.getUuid(context));
        account.setNameEn(SessionPrefs.getUserNameEn(context));
        account.setNameJa(SessionPrefs.getUserNameJa(context));
        account.setEnabled(true);

        AccountRepository.saveAccount(context, account);

        if (!silent) Toast.makeText(context, context.getString(R.string.login_success),
            Toast.LENGTH_SHORT).show();

        Intent intent = new Intent(context, CourseSelectionActivity.class);
        // NEW_TASK together with CLEAR_TASK removes the existing task's activities, so Back does
        // not return to this login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intent, 0);

      } else if (result == 1) {
        // On I/O failure the cached account's credentials are re-encrypted and saved as current,
        // replacing those written on click, and the saved credentials are blanked.
        if (cachedAccount != null && StringUtil.isNotEmpty(cachedAccount.getId())) {
          AccountStore.saveCredentials(context,
              AccountEditTextPreference.encrypt(cachedAccount.getId()),
              AccountEditTextPreference.encrypt(cachedAccount.getPassword()),
              AccountEditTextPreference.encrypt(cachedAccount.getAuthToken()));

          AccountStore.clearSavedCredentials(context, "", "", "", "");
        }
        Toast.makeText(context,
            context.getResources().getString(R.string.login_failed),
            Toast.LENGTH_LONG).show();
      } else if (result == 2) {
        // Same restore as the I/O branch, but the toast reports a wrong ID or password.
        if (cachedAccount != null && StringUtil.isNotEmpty(cachedAccount.getId())) {
          AccountStore.saveCredentials(context,
              AccountEditTextPreference.encrypt(cachedAccount.getId()),
              AccountEditTextPreference.encrypt(cachedAccount.getPassword()),
              AccountEditTextPreference.encrypt(cachedAccount.getAuthToken()));
          AccountStore.clearSavedCredentials(context, "", "", "", "");
        }
        Toast.makeText(context, context.getResources()
                .getString(R.string.wrongpass_userid),
            Toast.LENGTH_LONG).show();
      }
      silent = false;
    }

    @Override protected void onPreExecute() {
      ProgressBar progressBar = progressBarRef.get();
      if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    FAUtil.logScreenName(getActivity(), "AddAccount");

    // rootView is set in onCreateView, which runs before this method.
    userIdEditText = (EditText) rootView.findViewById(R.id.userId_editText);
    passwordEditText = (EditText) rootView.findViewById(R.id.password_editText);
    Button loginButton = (Button) rootView.findViewById(R.id.loginButton);
    loginProgressBar = (ProgressBar) rootView.findViewById(R.id.loginprogressBar);
    TextView textForgotIdPassword = (TextView) rootView.findViewById(R.id.forgot_id_password);
    // Prefills from the fields; they are empty at first and hold the last entered values if this
    // method runs again.
    userIdEditText.setText(userId);
    passwordEditText.setText(password);

    // An HTML anchor is built around the localized text; LinkMovementMethod below makes it
    // clickable.
    String style = "<a href=\"" + CampusUtils.forgetPasswordUrl
        + "\">"
        + getString(R.string.forget_id_password)
        + "</a>";

    textForgotIdPassword.setText(StringUtil.fromHtml(style));
    textForgotIdPassword.setMovementMethod(LinkMovementMethod.getInstance());
    passwordEditText.setInputType(
        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

    passwordEditText.setOnTouchListener(new View.OnTouchListener() {
      boolean passwordVisible = false;

      @Override public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          // a tap on the right-hand drawable toggles password visibility
          if (event.getRawX() >= (passwordEditText.getRight() -
              passwordEditText.getCompoundDrawables()[2].getBounds().width())) {
            if (passwordVisible) {
              passwordVisible = false;
              passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                  | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
              passwordVisible = true;
              passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                  | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }

            // Consumes the touch so it is handled only as a toggle.
            return true;
          }
        }

        // Returns false for other touches so the EditText handles them normally.
        return false;
      }
    });
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Returns early when NetworkStatus reports offline, before reading the fields.
        if (NetworkStatus.isOffline(context, true)) return;

        userId = userIdEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();

        // The checks run in order: both fields empty, then ID empty, then password empty. Each
        // shows its own toast and starts no login.
        if (userId.equals("") && password.equals("")) {
          Toast.makeText(getActivity(),
              context.getString(R.string.id_password_enter),
              Toast.LENGTH_LONG).show();
        } else if (userId.equals("")) {
          // show toast when user doesn't enter id.
          Toast.makeText(getActivity(),
              context.getString(R.string.id_enter),
              Toast.LENGTH_LONG).show();
        } else if (password.equals("")) {
          // show toast when user doesn't enter password.
          Toast.makeText(getActivity(),
              context.getString(R.string.password_enter),
              Toast.LENGTH_LONG).show();
        } else {
          // Call Async login task for login.
          if (userId.contains("@")) userId = userId.toLowerCase(Locale.ENGLISH);
          else userId = userId.toUpperCase(Locale.ENGLISH);

          try {
            loginAccount = AccountStore.loadSavedAccount(context);
            if (!loginAccount.getId().equals(""))
              AccountStore.clearSavedCredentials(
                  context,
                  loginAccount.getId(),
                  loginAccount.getPassword(),
                  loginAccount.getDescription(),
                  loginAccount.getAuthToken());
          }
          catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
          }

          // The new credentials are saved encrypted before the task starts. The task then runs
          // with the normalized values, with currentAccount and storedAccount as its starting
          // saved and cached accounts.
          AccountStore.saveCredentials(context,
              AccountEditTextPreference.encrypt(userId),
              AccountEditTextPreference.encrypt(password),
              AccountEditTextPreference.encrypt(accountKey));

          (new LoginTask(getActivity(), loginProgressBar, AddNewAccountDialogFragment.this,
              userId, password, currentAccount, storedAccount)).execute("");
        }
      }
    });
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // context is set here, before onActivityCreated's click handler uses it.
    context = getActivity();
    // Window features must be requested before the dialog's content is set, so this comes before
    // inflating.
    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    rootView = inflater.inflate(R.layout.fragmentdialog_add_newaccount, container, false);
    return rootView;
  }
}
