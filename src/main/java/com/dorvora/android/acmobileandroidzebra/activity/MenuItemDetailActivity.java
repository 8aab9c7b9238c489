/*
 * Builds a detail screen from intent extras and places one fragment in its container. The fragment
 * depends on "type" and, for "web", on "webtype": a draft list, an air-search link page, or an
 * information page. The information page is given a portal domain read from default shared
 * preferences. On recreation nothing is added, so the fragment manager's restored fragment stays.
 * Every options item goes back.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchLinkFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.DraftListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.InformationFragment;
import com.dorvora.android.acmobileandroidzebra.item.UrlEntry;

public class MenuItemDetailActivity extends LectureDownloadActivity
{
    /**
     * Intent extra key that holds the toolbar title.
     */
    private final String TITLE_NAME = "title";

    private String accountId;
    private String authToken;
    private String title;
    private String url;
    private String type;
    private String webType;

    private boolean detailFlag = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_item_detail);

        Intent intent = getIntent();
        accountId = intent.getStringExtra("AccountID");
        authToken = intent.getStringExtra("authToken");
        String accountUUID = intent.getStringExtra("accountUUID");
        url = intent.getStringExtra("url");
        type = intent.getStringExtra("type");
        webType = intent.getStringExtra("webtype");
        // The title extra is stored in the field and shown in the toolbar in one step.
        setToolbarTitle(title = intent.getStringExtra(TITLE_NAME), Boolean.TRUE);

        // Fragments are added only when the layout has the container. After recreation the method
        // returns early, because the fragment manager restores the earlier fragment and adding
        // another would stack a second copy.
        if (findViewById(R.id.fragment_home_item_detail) != null)
        {
            if (savedInstanceState != null)
            {
                return;
            }
            UrlEntry urlEntry = new UrlEntry();
            urlEntry.setUrl(url);
            FragmentTransaction transaction = null;

            // "type" and, in the web branch, "webtype" must be present, because a switch on a null
            // String throws NullPointerException. A value that matches no case leaves transaction
            // null.
            switch (type)
            {
                case "messageDraft":
                    DraftListFragment draftListFragment = DraftListFragment.newInstance(accountId, authToken, accountUUID);
                    transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragment_home_item_detail, draftListFragment);
                    break;
                case "web":
                    switch (webType)
                    {
                        case "air_search":
                            AirSearchLinkFragment airSearchLinkFragment = new AirSearchLinkFragment();
                            Bundle args = new Bundle();
                            args.putString("start_url", urlEntry.getUrl());
                            airSearchLinkFragment.setArguments(args);
                            airSearchLinkFragment.setServerInfo(accountId, authToken);
                            transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragment_home_item_detail, airSearchLinkFragment);
                            break;
                        case "push_notification_list":
                            InformationFragment fragment2 = new InformationFragment();
                            SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(this);
                            // The regular org index is tried first, then the push org index. For
                            // example, account "a1" with "a1_org" = 2 reads "portalDomain_2". If
                            // that yields the empty default, which includes a missing index
                            // becoming "portalDomain_-1", the lookup falls back to "a1_push_org".
                            int orgIndex2 = pref2.getInt(accountId + "_org", -1);
                            String aircampusDomain = pref2.getString("portalDomain_" + orgIndex2, "");
                            if (aircampusDomain.equals(""))
                            {
                                orgIndex2 = pref2.getInt(accountId + "_push_org", -1);
                                aircampusDomain = pref2.getString("portalDomain_" + orgIndex2, "");
                            }
                            Bundle args2 = new Bundle();
                            args2.putString("portaldomain", aircampusDomain);
                            args2.putString("start_url", urlEntry.getUrl());
                            fragment2.setArguments(args2);
                            transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragment_home_item_detail, fragment2);
                            break;
                        case "information":
                            InformationFragment infoFragment = new InformationFragment();
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            // This is the reverse order of the push_notification_list case: push
                            // org first, then regular org. If both are empty, "" is passed as the
                            // portal domain.
                            int orgIndex = pref.getInt(accountId + "_push_org", -1);
                            String aircampusDomain2 = pref.getString("portalDomain_" + orgIndex, "");
                            if (aircampusDomain2.equals(""))
                            {
                                orgIndex = pref.getInt(accountId + "_org", -1);
                                aircampusDomain2 = pref.getString("portalDomain_" + orgIndex, "");
                            }
                            Bundle args3 = new Bundle();
                            args3.putString("portaldomain", aircampusDomain2);
                            // Reads the field directly, which holds the URL copied from the intent
                            // above, the same value getUrl() returns in the other branches.
                            args3.putString("start_url", urlEntry.url);
                            infoFragment.setArguments(args3);
                            transaction = getSupportFragmentManager().beginTransaction().add(R.id.fragment_home_item_detail, infoFragment);
                            break;
                    }
                    break;
            }

            // Null when type or webtype matched no case, so nothing is committed and the container
            // stays empty.
            if (transaction != null)
            {
                transaction.commit();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every menu item navigates back
        switch (item.getItemId())
        {
            default:
                onBackPressed();
                return true;
        }
    }
}
