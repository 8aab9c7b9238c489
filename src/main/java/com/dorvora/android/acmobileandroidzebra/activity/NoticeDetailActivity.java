/*
 * Shows one notice in a NoticeDetailFragment. The notice fields come from the intent on first
 * creation and from the saved-state bundle after recreation. onSaveInstanceState writes them back
 * under the same keys, so both paths fill the same fields. The options menu offers a theme toggle
 * only in night mode; it flips uiMode and passes it to the fragment. Any other item goes back.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.NoticeDetailFragment;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;

public class NoticeDetailActivity extends StatusBarBaseActivity
{

    private String accountId;

    private String authToken;

    private String titleName;

    private String sectionName;

    private String courseNameDetail;

    private String iid;

    private String dateTime;

    private String personInCharge;

    private boolean isRead = false;

    private NoticeDetailFragment noticeDetailFragment;

    /**
     * Theme mode for the fragment, either 0 or 1. It is not saved, so it returns to 0 after
     * recreation.
     */
    private int uiMode = 0;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            accountId = intent.getStringExtra("accountId");
            authToken = intent.getStringExtra("authToken");
            // Several keys end with ';'. The same strings are used for intent extras, saved state
            // and fragment arguments, so a key change must be made in each of these places and
            // wherever the launching intent is built.
            titleName = intent.getStringExtra("titleName;");
            sectionName = intent.getStringExtra("sectionName;");
            courseNameDetail = intent.getStringExtra("courseNameDetail;");
            iid = intent.getStringExtra("iid;");
            dateTime = intent.getStringExtra("dateTime;");
            personInCharge = intent.getStringExtra("personInCharge;");
            isRead = intent.getBooleanExtra(IntentKeys.isOpenNoticeUrlKey, false);
        }
        else
        {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            titleName = savedInstanceState.getString("titleName;");
            sectionName = savedInstanceState.getString("sectionName;");
            courseNameDetail = savedInstanceState.getString("courseNameDetail;");
            iid = savedInstanceState.getString("iid;");
            dateTime = savedInstanceState.getString("dateTime;");
            personInCharge = savedInstanceState.getString("personInCharge;");
            // getBoolean returns false when the key is absent.
            isRead = savedInstanceState.getBoolean(IntentKeys.isOpenNoticeUrlKey);
        }

        setToolbarTitle(getString(R.string.news), Boolean.TRUE);

        // A new fragment is built only when none was restored, so noticeDetailFragment
        // always refers to the one shown here.
        if (findViewById(R.id.fragment_notice_detail) != null)
        {
            // The lookup uses the same tag passed to add() below, so a restored fragment is found
            // and reused.
            noticeDetailFragment = (NoticeDetailFragment) getSupportFragmentManager().findFragmentByTag("fragment_notice_detail");
            if (noticeDetailFragment != null)
                return;
            noticeDetailFragment = new NoticeDetailFragment();
            Bundle args = new Bundle();

            args.putString("accountId", accountId);
            args.putString("authToken", authToken);
            args.putString("iid;", iid);
            args.putString("titleName;", titleName);
            args.putString("courseNameDetail;", courseNameDetail);
            args.putString("sectionName;", sectionName);
            args.putString("dateTime;", dateTime);
            args.putString("personInCharge;", personInCharge);
            args.putBoolean(IntentKeys.isOpenNoticeUrlKey, isRead);

            noticeDetailFragment.setArguments(args);
            if (noticeDetailFragment == null)
                AppLog.errorTagged(NoticeDetailActivity.class, "mNoticeDetailFragment return null");
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_notice_detail, noticeDetailFragment, "fragment_notice_detail").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The toggle item exists only in night mode. Returning true still shows the menu, which is
        // empty otherwise.
        if (ToastHelper.isNightMode(this))
        {
            getMenuInflater().inflate(R.menu.menu_notice_change_ui_mode, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_icon_change_ui)
        {
            // Each tap flips the mode: 0 becomes 1, a second tap brings it back to 0.
            this.uiMode = this.uiMode == 0 ? 1 : 0;
            if (noticeDetailFragment != null)
            {
                noticeDetailFragment.applyTheme(uiMode);
            }
        }
        else
        {
            // Any other item, including Up, goes straight to super.onBackPressed().
            super.onBackPressed();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves every notice field and the read flag under the keys onCreate reads back. uiMode is
        // not included.
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putString("iid;", iid);
        outState.putString("titleName;", titleName);
        outState.putString("courseNameDetail;", courseNameDetail);
        outState.putString("sectionName;", sectionName);
        outState.putString("dateTime;", dateTime);
        outState.putString("personInCharge;", personInCharge);
        outState.putBoolean(IntentKeys.isOpenNoticeUrlKey, isRead);
    }
}
