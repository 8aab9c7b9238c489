/*
 * Shows NoticeFragment with the account id and auth token from the intent. The list is scoped to a
 * course when a non-zero courseId is given.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.NoticeFragment;

public class CourseAnnouncementActivity extends StatusBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_announcement);
        setToolbarTitle(getString(R.string.course_announcement), true);

        String accountId = getIntent().getStringExtra("accountId");
        String authToken = getIntent().getStringExtra("authToken");
        // The courseId extra is read into push. A value of 0, which is also the result when the
        // extra is missing, means no course.
        int push = getIntent().getIntExtra("courseId", 0);

        // Without either credential, the screen closes before any fragment is created.
        if(accountId==null || authToken==null) {
            finish();
            return;
        }

        // A value of 0 passes null as the course argument; any other value passes that id.
        // Example: courseId 12 gives newInstance(accountId, authToken, 12, true).
        Fragment fragment = push==0 ? NoticeFragment.newInstance(accountId, authToken, null, true) :
                                    NoticeFragment.newInstance(accountId, authToken, push, true);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.flCourseAnnouncement, fragment)
                .commitAllowingStateLoss();
    }
}
