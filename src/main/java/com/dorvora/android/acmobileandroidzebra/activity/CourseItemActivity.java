/*
 * Shows CourseItemFragment for one course, built from the intent's extras, and lets that fragment
 * push further fragments onto a back stack through replaceCourseFragment. When a non-zero fid
 * extra is present on first creation, DiscussionActivity opens at once on top of this screen.
 * reportError sends an error report to SupportActivity.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseItemFragment;

public class CourseItemActivity extends LectureDownloadActivity implements CourseItemFragment.CourseItemListener {
    private int courseId;
    private boolean ready = false;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_courseitem);

        Intent intent = getIntent();
        // The account id arrives under the key "id", unlike the "accountId" key this activity
        // writes for DiscussionActivity.
        final String accountId = intent.getStringExtra("id");
        final String authToken = intent.getStringExtra("authToken");
        String title = intent.getStringExtra("title");
        courseId = intent.getIntExtra("courseId", 0);
        int roleType = intent.getIntExtra("roleType", 0);
        int version = intent.getIntExtra("version", 0);

        setToolbarTitle(title, true);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment courseItemFragment = CourseItemFragment.newInstance(this,accountId, authToken, courseId, roleType, version);
        // replace keeps a single fragment in the container, even when a restored one is already
        // present.
        ft.replace(R.id.courseItemFragment, courseItemFragment);
        ft.commit();

        int fid = intent.getIntExtra("fid", 0);
        int treeid = intent.getIntExtra("treeid",0);
        // Open the discussion directly when a forum id is given.
        if(fid!=0 && savedInstanceState == null) {
            // The savedInstanceState check means a recreated activity does not open the discussion
            // a second time.
            Intent intent1 = new Intent(this, DiscussionActivity.class);
            intent1.putExtra("accountId", accountId);
            intent1.putExtra("authToken", authToken);
            intent1.putExtra("version", version);
            intent1.putExtra("fid", fid);
            intent1.putExtra("title", title);
            // treeid defaults to 0 when absent and is passed on unchanged.
            intent1.putExtra("treeid", treeid);
            intent1.putExtra("courseId", courseId);
            startActivity(intent1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, home included, goes through onBackPressed and is reported as handled.
        onBackPressed();
        return true;
    }

    public void replaceCourseFragment(Fragment courseItemTabFragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.courseItemFragment, courseItemTabFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adding the transaction to the back stack lets it be popped later, which brings back the
        // fragment it replaced.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void reportError(String courseName, String courseCode, String lectureName, String explanation) {
        Intent intent = new Intent(getApplicationContext(), SupportActivity.class);
        // The request is tagged with SUPPORT_TYPE "REPORT_ERROR" and started for a result with
        // request code 0, with the course, lecture and explanation text as extras.
        intent.putExtra("SUPPORT_TYPE", "REPORT_ERROR");
        intent.putExtra("courseName", courseName);
        intent.putExtra("courseCode", courseCode);
        intent.putExtra("lectureName", lectureName);
        intent.putExtra("explanation", explanation);
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
