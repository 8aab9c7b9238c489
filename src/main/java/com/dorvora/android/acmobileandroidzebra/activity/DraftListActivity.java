/*
 * Shows a draft list screen. onCreate reads the forum, course, tree and reply-to ids from the
 * launching intent, then runs an account login task. On success it puts a DraftListFragment built
 * from those ids and the login results into the fragment_draftlist container. A login failure
 * sends the user to the login screen with no account, and an invalid account sends them there with
 * that account. The static getters let the anonymous listener read the ids.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.async.AccountLoginTask;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.DraftListFragment;
import com.dorvora.android.acmobileandroidzebra.item.NamedLink;

public class DraftListActivity extends StatusBarBaseActivity {
    /**
     * All four ids start at 0 in the constructor and stay 0 when the intent lacks the matching
     * extra.
     */
    private int fid;
    private int treeId;
    private int replyto;
    private int courseId;

    public DraftListActivity() {
        fid = 0;
        courseId = 0;
        treeId = 0;
        replyto = 0;
    }

    public void onBackPressed() {

        super.onBackPressed();
    }

    // EXTRA METHODS

    static int getCourseId(DraftListActivity draftListActivity) {
        return draftListActivity.courseId;
    }

    static int getTreeId(DraftListActivity draftListActivity) {
        return draftListActivity.treeId;
    }

    static int getReplyToId(DraftListActivity draftListActivity) {
        return draftListActivity.replyto;
    }

    static int getForumId(DraftListActivity draftListActivity) {
        return draftListActivity.fid;
    }

    // ACTIVITY METHODS

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draftlist);
        setToolbarTitle(getString(R.string.title_draft), Boolean.valueOf(true));
        Intent intent = getIntent();
        // The extras are read before the login task starts, because the success callback reads
        // them through the static getters.
        fid = intent.getIntExtra("fid", 0);
        courseId = intent.getIntExtra("courseId", 0);
        treeId = intent.getIntExtra("treeId", 0);
        replyto = intent.getIntExtra("replyto", 0);
        (new AccountLoginTask(this, new AccountLoginTask.LoginResultListener() {
            @Override
            public void onLoginSuccess(NamedLink namedLink) {
                // NamedLink carries the account id as its name, the auth token in authToken and
                // the session UUID as its description.
                String accountId = namedLink.getName();
                String authToken = namedLink.getAuthToken();
                String label = namedLink.getDescription();
                FragmentManager manager = DraftListActivity.this.getSupportFragmentManager();
                // The arguments go in this order: forum id, tree id, reply-to id, account id,
                // token, description, course id. This differs from the order in which the ids are
                // read above.
                DraftListFragment draftListFragment = DraftListFragment.newReplyInstance(
                        getForumId(DraftListActivity.this), getTreeId(DraftListActivity.this),
                        getReplyToId(DraftListActivity.this), accountId, authToken, label,
                        getCourseId(DraftListActivity.this));
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.replace(R.id.fragment_draftlist, draftListFragment, "draftlist");
                // commitAllowingStateLoss lets the replace go through even if the callback arrives
                // after the state was saved. Because it is a replace in the same container, a
                // repeated success swaps the fragment instead of stacking a second one.
                transaction.commitAllowingStateLoss();
            }

            @Override
            public void onLoginFailure(Exception e) {
                AccountLoginTask.redirectToLogin(DraftListActivity.this, null);
            }

            @Override
            public void onInvalidAccount(NamedLink account, Exception e) {
                AccountLoginTask.redirectToLogin(DraftListActivity.this, account);
            }
        })).execute(new Void[0]);
    }

    /**
     * Any menu item, not only home, triggers back navigation, and the event is always reported as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onBackPressed();
        return true;
    }

}
