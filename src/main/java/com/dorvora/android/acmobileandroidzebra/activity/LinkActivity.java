/*
 * Shows the link screen for the current course. onCreate copies the items, title and code of the
 * CourseSession singleton into fields, then puts a new LinkFragment into the fragment_link
 * container. Any options item, including the toolbar's up arrow, goes back.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import app.state.CourseSession;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.LinkFragment;

import java.util.ArrayList;

public class LinkActivity extends StatusBarBaseActivity {

    private String sessionKey, userName;
    private ArrayList lectureList;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);
        setToolbarTitle(getString(R.string.link), true);

        // Read once at creation, so later changes to the session are not seen by this activity.
        lectureList = CourseSession.getInstance().getItems();
        sessionKey = CourseSession.getInstance().getTitle();
        userName = CourseSession.getInstance().getCode();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_link, LinkFragment.newInstance());
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is treated as back, and returning true marks the event as handled.
        onBackPressed();
        return true;
    }
}
