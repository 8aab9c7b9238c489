package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.NotificationFragment;

/**
 * Shows the push-notification history (NotificationFragment) of the account in the "accountId"
 * and "authToken" extras. Choosing a discussion notification finishes it with RESULT_OK and the
 * forum ("fid") and message ("id") of that notification.
 */
public class NotificationHomeActivity extends StatusBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_item_detail);
        setToolbarTitle(getString(R.string.Push), Boolean.FALSE);

        if (savedInstanceState == null) {
            Intent intent = getIntent();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_home_item_detail, NotificationFragment.newInstance(
                            intent.getStringExtra("accountId"), intent.getStringExtra("authToken")))
                    .commit();
        }
    }
}
