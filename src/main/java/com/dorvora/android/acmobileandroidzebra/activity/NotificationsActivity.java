package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.TabPagerAdapter;
import com.google.android.material.tabs.TabLayout;

/**
 * The notifications of the current course and program, one web page per tab: tab 0 shows the
 * "course_notifications_url" page, tab 1 the "program_notifications_url" page, both signed in as
 * the account of the "AccountID" and "authToken" extras.
 */
public class NotificationsActivity extends StatusBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setToolbarTitle(getString(R.string.Push), Boolean.FALSE);

        Intent intent = getIntent();
        String accountId = intent.getStringExtra("AccountID");
        String authToken = intent.getStringExtra("authToken");
        String courseUrl = intent.getStringExtra("course_notifications_url");
        String programUrl = intent.getStringExtra("program_notifications_url");

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), this, programUrl, courseUrl,
                accountId, authToken));
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        tabs.getTabAt(0).setText(R.string.course_notifications);
        tabs.getTabAt(1).setText(R.string.program_notifications);
    }
}
