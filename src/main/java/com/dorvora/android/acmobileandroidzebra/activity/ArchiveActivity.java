/*
 * Hosts the mark list fragment for one course, built from the account id, auth token and course id
 * in the launching intent. The fragment is added only on first creation; after that the fragment
 * manager restores it.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.MarkListFragment;

public class ArchiveActivity extends StatusBarBaseActivity {
    private int version;
    private String authToken;
    private String accountId;

    private int courseId;

    private int roleType;

    /**
     * Method for showing archive fragment.
     */
    private void showArchiveFragment() {
        FragmentManager fm = getSupportFragmentManager();

        Fragment archiveFragment = MarkListFragment.newInstance(courseId, accountId, authToken);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(R.id.fragment_archive, archiveFragment, "archive");
        // commitAllowingStateLoss lets the transaction run even after the state has been saved.
        // The cost is that the change is lost if the activity is then restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);

        setToolbarTitle(getString(R.string.title_archive), true);

        Intent intent = getIntent();
        accountId = intent.getStringExtra("AccountID");
        authToken = intent.getStringExtra("authToken");
        // A missing courseId becomes 0 and is passed to the fragment unchanged.
        courseId = intent.getIntExtra("courseId", 0);
        version = intent.getIntExtra("version", 0);
        roleType = intent.getIntExtra("roleType", 0);
        // Adding again on recreation would put a second fragment in the container next to the
        // restored one.
        if (savedInstanceState == null) {
            showArchiveFragment();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item calls the superclass back handling directly and is reported as handled.
        super.onBackPressed();
        return true;
    }
}
