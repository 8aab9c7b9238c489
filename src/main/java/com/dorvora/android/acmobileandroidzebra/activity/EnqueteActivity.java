/*
 * Hosts an EnqueteFragment under a toolbar. The start URL, enquete URL, title, clear-history flag
 * and the close button and message ints come from the saved state when present, otherwise from the
 * launching intent. onSaveInstanceState writes the same six keys back, so a recreated activity
 * rebuilds identical arguments. showEnqueteFragment adds the fragment only when none with its tag
 * exists yet.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.EnqueteFragment;

public class EnqueteActivity extends StatusBarBaseActivity {
    private String startUrl;
    private String enqueteUrl;
    private String pageTitle;
    private boolean clearHistory;

    /**
     * These ints are passed to the fragment unchanged and default to 0 when the intent lacks them.
     */
    private int closeButton;
    private int closeMessage;

    public EnqueteActivity() {
        // do nothing
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // On recreation the saved bundle wins over the intent, so the intent extras are read only
        // on the first creation.
        if (savedInstanceState != null) {
            startUrl = savedInstanceState.getString("start_url");
            enqueteUrl = savedInstanceState.getString("enquete_url");
            pageTitle = savedInstanceState.getString("title");
            clearHistory = savedInstanceState.getBoolean("clear_history");
            closeButton = savedInstanceState.getInt("close_button");
            closeMessage = savedInstanceState.getInt("close_message");
        } else {
            Intent intent = getIntent();
            startUrl = intent.getStringExtra("start_url");
            enqueteUrl = intent.getStringExtra("enquete_url");
            // clear_history defaults to true when the extra is missing, whereas the int extras
            // default to 0.
            clearHistory = intent.getBooleanExtra("clear_history", true);
            closeButton = intent.getIntExtra("close_button", 0);
            closeMessage = intent.getIntExtra("close_message", 0);
            pageTitle = intent.getStringExtra("title");
        }
        setContentView(R.layout.activity_enquete);
        setToolbarTitle(pageTitle, Boolean.valueOf(true));

        // Called only after every field is set, because it copies them into the fragment's
        // arguments.
        showEnqueteFragment();
    }

    /**
     * Any menu item, including home, acts as back and is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("start_url", startUrl);
        outState.putString("enquete_url", enqueteUrl);
        outState.putString("title", pageTitle);
        outState.putBoolean("clear_history", clearHistory);
        outState.putInt("close_button", closeButton);
        outState.putInt("close_message", closeMessage);
    }

    /**
     * Changes only the toolbar. pageTitle is not updated, so saved state keeps the title the
     * activity started with.
     */
    public void updateTitle(String title) {
        setToolbarTitle(title, Boolean.valueOf(true));
    }

    private void showEnqueteFragment() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment enqueteFragment = fm
                .findFragmentByTag(ENQUETE_FRAGMENT);
        // After recreation the fragment manager restores the existing fragment under this tag, so
        // this check keeps a second copy from being added.
        if (enqueteFragment == null) {
            enqueteFragment = new EnqueteFragment();
            Bundle args = new Bundle();
            args.putString("start_url", startUrl);
            args.putString("enquete_url", enqueteUrl);
            args.putBoolean("clear_history", clearHistory);
            args.putInt("close_button", closeButton);
            args.putInt("close_message", closeMessage);
            args.putString("title", pageTitle);
            enqueteFragment.setArguments(args);
            FragmentTransaction m = fm.beginTransaction();
            m.add(R.id.content, enqueteFragment, ENQUETE_FRAGMENT);
            m.commit();
        }
    }

    private static final String ENQUETE_FRAGMENT = "enquete_fragment";
}
