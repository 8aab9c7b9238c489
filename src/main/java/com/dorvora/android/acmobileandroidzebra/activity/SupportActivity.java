/*
 * Hosts one of two screens in the support_content container, chosen by the SUPPORT_TYPE extra: an
 * error report form (ErrorReportFragment) or an account form (AccountFormFragment). Only the type
 * and URL survive recreation through onSaveInstanceState. The course and lecture extras are read
 * only on first creation, which is also the only time a fragment is added; otherwise the fragment
 * manager restores the existing one. Sending is routed to the fragment through the ivSend view or
 * the send menu item. Back presses are first offered to a BaseFragment in the container.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.fragment.AccountFormFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.BaseFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.ErrorReportFragment;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;

import app.auth.AccountStore;
import app.net.SessionPrefs;

import java.io.IOException;
import java.util.Objects;

//Activity to support Error reporting and Account form.
public class SupportActivity extends StatusBarBaseActivity {

    /**
     * Set only from the starting intent's extras; after recreation all but supportType and url
     * stay null, since they are needed only to add the fragment, which is then skipped.
     */
    private LearningParams learningParams;
    private String url;
    private String explanation;
    private String courseName;
    private String courseId;
    private String lectureName;
    private String supportType;

    /**
     * Activity life cycle event.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        // Verify if we were recreated and restore the activity type if that is
        // the case
        if (savedInstanceState == null) {

            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                // supportType must be supplied, because a null value makes the String switch below
                // throw NullPointerException.
                supportType = null;
                url = null;
            } else {
                supportType = extras.getString("SUPPORT_TYPE");
                url = extras.getString("URL");
                courseName = extras.getString("courseName");
                courseId = extras.getString("courseId");
                lectureName = extras.getString("lectureName");
                learningParams = (LearningParams) extras.getSerializable("LearningParams");
                explanation = extras.getString("explanation");
            }
        } else {
            supportType = savedInstanceState.getString("SUPPORT_TYPE");
            url = savedInstanceState.getString("URL");
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        Fragment fragment;
        Bundle args = new Bundle();

        // A type other than the two cases adds no fragment and leaves the toolbar unset.
        switch (supportType) {

            case "REPORT_ERROR":

                // Configure the toolbar
                setToolbarTitle(getString(R.string.error_report_navbar_title), true);
                findViewById(R.id.ivSend).setVisibility(View.VISIBLE);
                // The tag must match the one submitErrorReport looks up.
                // On recreation the fragment manager restores the existing fragment.
                if (savedInstanceState == null) {
                    fragmentTransaction.add(
                            R.id.support_content,
                            ErrorReportFragment.createInstance(
                                    SessionPrefs.getAccountId( this ),
                                    SessionPrefs.getUserNameJa( this ),
                                    courseName, courseId, lectureName,
                                    learningParams, explanation
                            ),
                            "PostErrorReportFragment"
                    );
                    fragmentTransaction.commit();
                }
                findViewById( R.id.ivSend )
                    .setOnClickListener( this::submitErrorReport );
                break;

            case "ACCOUNT_SETTINGS":

                // Configure the toolbar
                setToolbarTitle(getString(R.string.account_form), true);

                try {

                    // Called only for its exceptions, and the result is discarded. When it throws,
                    // the fragment is not added, session state is cleared and a dialog or toast is
                    // shown while this activity stays open.
                    AccountStore.getAccount( this );

                    if (savedInstanceState == null) {
                        fragment = new AccountFormFragment();
                        // The URL extra, possibly null, is handed to the form as start_url.
                        args.putString("start_url", url);
                        fragment.setArguments(args);

                        fragmentTransaction.add(R.id.support_content,
                                fragment);
                        fragmentTransaction.commit();
                    }
                } catch ( InvalidAccountException error ) {
                    AppLog.warnThrowable( error.getMessage(), error );
                    CampusUtils.clearSessionState( this );
                    InvalidAccountException.showErrorDialog( this, error );
                } catch ( IOException error ) {
                    AppLog.debugThrowable( error.getMessage(), error );
                    CampusUtils.clearSessionState( this );
                    CampusUtils.showToast( this, getString( R.string.server_connection_failed ) );
                }
                break;
        }
    }

    private void submitErrorReport( View view ) {
        // instanceof is false for a missing fragment, so a tap before the fragment exists does
        // nothing.
        if(getSupportFragmentManager().findFragmentByTag("PostErrorReportFragment") instanceof ErrorReportFragment){
            final Fragment fragment = getSupportFragmentManager().findFragmentByTag("PostErrorReportFragment");
            ((ErrorReportFragment)Objects.requireNonNull(fragment)).showSendConfirmation();
        }
    }

    /**
     * Create Action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // supportType is compared again here, so it must still be non-null when the menu is
        // created.
        if ( supportType.equals( "REPORT_ERROR" ) ) {
            getMenuInflater().inflate(R.menu.activity_error_report_actionbar, menu);

            // Assumes the inflated menu has an item at index 0. mutate gives this drawable its own
            // state, so the white SRC_IN tint does not change other users of the same icon.
            Drawable drawable = menu.getItem(0).getIcon();
            drawable.mutate();
            drawable.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        } else if ( supportType.equals( "ACCOUNT_SETTINGS" ) ) {
            getMenuInflater().inflate( R.menu.activity_account_form_actionbar, menu );
        }
        return true;
    }

    /**
     * Action bar add button click event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.send) {
            // Send is passed to the fragment currently in support_content through
            // onContextItemSelected; every other item, the up button included, behaves as a back
            // press.
            getSupportFragmentManager().findFragmentById(R.id.support_content).onContextItemSelected(item);
        } else {
            onBackPressed();
        }
        return true;
    }

    /**
     * Back button event.
     *
     */
    @Override
    // Define the back pressed behavior
    public void onBackPressed() {

        Fragment fragment =
                getSupportFragmentManager()
                .findFragmentById(R.id.support_content);

        // A BaseFragment that allowsBackNavigation consumes the press and the activity stays;
        // otherwise the menu is rebuilt and default back handling runs. With no BaseFragment, the
        // activity returns RESULT_OK with isPasswordChanged false before going back.
        if (fragment instanceof BaseFragment) {
            if (((BaseFragment) fragment).allowsBackNavigation()) {
                ((BaseFragment) fragment).consumesBackPress();
            } else {
                invalidateOptionsMenu();
                super.onBackPressed();
            }
        } else {
            Intent data = new Intent();
            data.putExtra("isPasswordChanged", false);
            setResult(Activity.RESULT_OK, data);
            super.onBackPressed();
        }

        // Runs after the back handling and hides the keyboard of whichever view still has focus.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two values are saved; they are what onCreate reads back on recreation.
        outState.putString("SUPPORT_TYPE", supportType);
        outState.putString("URL", url);
    }
}
