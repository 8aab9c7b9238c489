/*
 * Lists the forums of one course and lets the user create, edit, delete, join and leave them.
 * onCreate reads the course, user and token from intent extras, shows or hides the add button by
 * community mode, binds the adapter to the shared forums list, gets ForumViewModel2 and requests a
 * load. Results come back through three observed live values: loading toggles the spinner, updated
 * shows a toast on success, forumItems refills the list. The scrollOnUpdate flag carries from each
 * load request to the next list update whether to scroll to the top.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.activity.EdgeToEdge;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.course.ForumViewModel2;
import app.dialog.CreateForumFragment;
import app.dialog.DeleteForumFragment;
import app.forum.ForumActionListener;
import app.forum.ForumAdapter;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.model.forum.ForumItem2;
import com.dorvora.android.acmobileandroidzebra.util.ToastHelper;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.List;

public class ListForumActivity extends StatusBarBaseActivity implements SwipeRefreshLayout.OnRefreshListener, ForumActionListener {

    private static final String VISIBLE_WITH_JOIN_LEAVE_DELETE = "VISIBLE_WITH_JOIN_LEAVE_DELETE";
    private static final String VISIBLE_WITH_DELETE_WITHOUT_ACTION = "VISIBLE_WITH_DELETE_WITHOUT_ACTION";
    private static final String VISIBLE_WITH_JOIN_LEAVE = "VISIBLE_WITH_JOIN_LEAVE";
    private static final String HIDDEN = "HIDDEN";
    private ForumViewModel2 viewModel;
    private ForumAdapter forumAdapter;
    private ArrayList<ForumItem2> forums = new ArrayList<>();
    private LinearLayout loadingLayout;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MaterialCardView addForumButton;
    private NestedScrollView scrollView;
    /**
     * Written by every loadForums call and read by updateForumList; only a create passes true, so
     * after a create the list scrolls to the top, while refresh, edit and the first load keep the
     * position.
     */
    private Boolean scrollOnUpdate = false;
    private int courseCode;
    private int cmplId;
    private String userId;
    private String accessToken;
    private String communityMode;

    private void loadForums(Boolean scrollToTopAfterUpdate) {
        this.scrollOnUpdate = scrollToTopAfterUpdate;
        // The swipe indicator is cleared at once; progress is shown by llLoading, driven by
        // viewModel.loading.
        refreshLayout.setRefreshing(false);
        if (viewModel != null) {
            viewModel.loadItems(userId, accessToken, courseCode, cmplId);
        }
    }

    private void deleteForum(ForumItem2 item) {
        // The outcome arrives through viewModel.updated, which showDeleteSuccess observes.
        viewModel.reportItem(userId, accessToken, courseCode, item.getItemId(), cmplId);
    }

    private void onForumUpdated() {
        // Posting true before the reload shows the loading layout immediately; postValue works
        // from any thread.
        viewModel.loading.postValue(true);
        loadForums(false);
    }

    private void setLoadingVisible(Boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void showDeleteSuccess(Boolean success) {
        // A false result shows nothing.
        if (success) {
            ToastHelper.showLongToast(this, getString(R.string.delete_forum_success), 3000L);
        }
    }

    private void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * The list is refilled in place because the adapter holds this same list instance. A null
     * list, which a failed load posts, leaves the shown list as it is.
     */
    private void updateForumList(List results) {
        if (results == null) {
            return;
        }
        this.forums.clear();
        this.forums.addAll(results);
        forumAdapter.notifyDataSetChanged();
        if (this.scrollOnUpdate) {
            // Posting defers the scroll until after the layout pass that notifyDataSetChanged
            // triggers, so it runs on the new content.
            this.scrollView.post(this::scrollToTop);
        }
    }

    private void onForumCreated() {
        viewModel.loading.postValue(true);
        loadForums(true);
    }

    private void showCreateForumDialog(View view) {
        CreateForumFragment dialog = CreateForumFragment.newInstance();
        // The last argument is false for a new forum here and true in onEdit, which also passes
        // the existing forum.
        dialog.setForumParams(userId, accessToken, courseCode, false);
        dialog.setOnSavedListener(this::onForumCreated);
        dialog.show(getSupportFragmentManager(), "createForumDialog");
    }

    private void setupRecyclerView() {
        forumAdapter = new ForumAdapter(this, forums, communityMode, this);
        recyclerView.setAdapter(forumAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    public void onDelete(ForumItem2 item) {
        DeleteForumFragment dialog = DeleteForumFragment.newInstance();
        // The delete request runs only when the user confirms in the dialog.
        dialog.setOnConfirmListener(() -> this.deleteForum(item));
        dialog.setForum(item);
        dialog.show(getSupportFragmentManager(), "deleteForumDialog");
    }

    @Override
    public void onEdit(ForumItem2 item) {
        CreateForumFragment dialog = CreateForumFragment.newInstance();
        dialog.setForumParams(userId, accessToken, courseCode, true);
        dialog.setForum(item);
        dialog.setOnSavedListener(this::onForumUpdated);
        dialog.show(getSupportFragmentManager(), "updateForumDialog");
    }

    @Override
    public void onRefresh() {
        loadForums(false);
    }

    @Override
    public void onJoin(ForumItem2 item) {
        viewModel.joinForum(userId, accessToken, courseCode, item.getItemId(), cmplId);
    }

    @Override
    public void onLeave(ForumItem2 item) {
        viewModel.postComment(userId, accessToken, courseCode, item.getItemId(), cmplId);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK to the caller, whether or not anything changed.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_list_forum);
        setToolbarTitle(getString(R.string.talk_room_list), true);
        enableEdgeToEdge();

        loadingLayout = findViewById(R.id.llLoading);
        refreshLayout = findViewById(R.id.srlListForum);
        recyclerView = findViewById(R.id.rvListForum);
        addForumButton = findViewById(R.id.mcvAddForum);
        scrollView = findViewById(R.id.nsvForum);
        // Missing int extras default to 0 and missing strings to null, and these values are passed
        // as they are to every view model call.
        courseCode = getIntent().getIntExtra("courseCode", 0);
        cmplId = getIntent().getIntExtra("cmplid", 0);
        userId = getIntent().getStringExtra("u");
        accessToken = getIntent().getStringExtra("a");
        communityMode = getIntent().getStringExtra("communityMode");
        // A null or unrecognised mode leaves the add button with the visibility set in the layout.
        if (communityMode != null) {
            switch (communityMode) {
                case VISIBLE_WITH_DELETE_WITHOUT_ACTION:
                case VISIBLE_WITH_JOIN_LEAVE_DELETE:
                    addForumButton.setVisibility(View.VISIBLE);
                    break;
                case VISIBLE_WITH_JOIN_LEAVE:
                case HIDDEN:
                    addForumButton.setVisibility(View.GONE);
                    break;
            }
        }
        refreshLayout.setOnRefreshListener(this);
        // The adapter must exist before the forumItems observer is attached, since updateForumList
        // calls notifyDataSetChanged on it.
        setupRecyclerView();
        viewModel = new ViewModelProvider(this).get(ForumViewModel2.class);
        // The load is requested before the observers are attached; LiveData hands an observer the
        // latest value when it becomes active, so the result is not lost.
        this.loadForums(false);
        viewModel.loading.observe(this, this::setLoadingVisible);
        viewModel.updated.observe(this, this::showDeleteSuccess);
        // A null value, posted when a load fails, leaves the current list unchanged in
        // updateForumList.
        viewModel.forumItems.observe(this, this::updateForumList);
        addForumButton.setOnClickListener(this::showCreateForumDialog);

    }


}
