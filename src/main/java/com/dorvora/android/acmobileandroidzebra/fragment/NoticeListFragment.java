package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.NoticeAdapter;
import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

import api.model2.LabelFlag;
import app.async.InfoCheckTask;
import app.course.DataViewModel;
import app.dialog.DismissListener;
import app.net.DialogPrefs;

/**
 * One list tab of NoticeFragment: the notices of the account (or of one course) from
 * /information/list/all2, narrowed by the search keyword and by the tab's filter, a page at a time.
 * Opening a notice marks it read and shows NoticeDetailActivity; its check box marks it read or
 * unread.
 */
public abstract class NoticeListFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener,
        NoticeAdapter.NoticeClickListener, NoticeAdapter.NoticeCheckListener, DismissListener {

    private static final int PAGE_SIZE = 20;

    private String accountId;
    private String authToken;
    private Integer courseId;
    private boolean isFiltered;

    private DataViewModel viewModel;
    private final ArrayList<NoticeItem> notices = new ArrayList<>();
    private NoticeAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View loadingProgress;
    private TextView emptyView;

    private String keyword = "";
    private int offset = 0;
    private boolean loading = false;
    private boolean hasMore = true;

    private static Bundle buildArguments(String accountId, String authToken, Integer courseId, boolean isFiltered) {
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putBoolean(IntentKeys.fromCourseAnnouncementKey, isFiltered);
        if (courseId != null) {
            args.putInt("courseId", courseId);
        }
        return args;
    }

    /** The "important" query value of this tab, or null for no filter. */
    abstract Integer importantFilter();

    /** The "unread" query value of this tab, or null for no filter. */
    abstract Integer unreadFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        accountId = args.getString("accountId");
        authToken = args.getString("authToken");
        isFiltered = args.getBoolean(IntentKeys.fromCourseAnnouncementKey);
        courseId = args.containsKey("courseId") ? args.getInt("courseId") : null;
        keyword = NoticeFragment.searchKeyword;
        errorDialog.setDismissListener(this);

        viewModel = new ViewModelProvider(this).get(DataViewModel.class);
        viewModel.secondaryData.observe(this, this::onNoticesLoaded);
        viewModel.errorLiveData.observe(this, this::onLoadFailed);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_list, container, false);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        loadingProgress = view.findViewById(R.id.loading_progress);
        emptyView = view.findViewById(R.id.list_empty);
        RecyclerView recyclerView = view.findViewById(R.id.notice_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new NoticeAdapter(requireContext(), notices, isFiltered);
        adapter.setClickListener(this);
        adapter.setCheckListener(this);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(this);

        // the next page is asked for once the last row is on screen
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                if (dy > 0 && !loading && hasMore
                        && layoutManager.findLastVisibleItemPosition() >= notices.size() - 1) {
                    requestPage();
                }
            }
        });

        loading = false;
        clearPages();
        requestPage();
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putBoolean(IntentKeys.fromCourseAnnouncementKey, isFiltered);
        if (courseId != null) {
            outState.putInt("courseId", courseId);
        }
    }

    /**
     * Loads the notices matching keyword. With reset the list starts again from the first page.
     */
    public void loadNotices(String keyword, boolean reset) {
        this.keyword = keyword != null ? keyword : "";
        if (reset) {
            clearPages();
        }
        // a tab that is being added again loads from onCreateView
        if (getView() != null) {
            adapter.notifyDataSetChanged();
            requestPage();
        }
    }

    private void clearPages() {
        offset = 0;
        hasMore = true;
        notices.clear();
    }

    /** Reloads the first page with the keyword of the search field. */
    @Override
    public void onRefresh() {
        loadNotices(NoticeFragment.searchKeyword, true);
    }

    @Override
    public void onDismiss() {
        onRefresh();
    }

    private void requestPage() {
        if (accountId == null || loading) {
            return;
        }
        loading = true;
        if (loadingProgress != null && !swipeRefreshLayout.isRefreshing()) {
            loadingProgress.setVisibility(View.VISIBLE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        viewModel.loadDetails(accountId, authToken, PAGE_SIZE, offset, courseId, importantFilter(), unreadFilter(),
                keyword.isEmpty() ? null : keyword);
    }

    private void onNoticesLoaded(Object result) {
        loading = false;
        stopProgress();
        if (result == null) {
            return;
        }
        ArrayList<NoticeItem> page;
        try {
            page = CourseListParse.parseNoticeList(new JSONObject(new Gson().toJson(result)));
        } catch (JSONException e) {
            AppLog.errorTagged(NoticeListFragment.class, e.getMessage());
            page = new ArrayList<>();
        }
        for (NoticeItem item : page) {
            item.setPinned(!item.getIsUnread());
        }
        notices.addAll(page);
        offset += page.size();
        hasMore = page.size() >= PAGE_SIZE;
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(notices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onLoadFailed(LabelFlag flag) {
        loading = false;
        stopProgress();
        if (flag.getEnabled() && getContext() != null && errorDialog != null
                && !DialogPrefs.isShowingDialog(requireContext()) && !isStateSaved()) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    private void stopProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Marks the notice read, then opens it.
     */
    @Override
    public void onNoticeClick(View view, String id, String title, String sectionName, String courseName,
                              String personInCharge, String publishDate, int position) {
        NoticeItem item = notices.get(position);
        item.setIsUnread(false);
        item.setPinned(true);
        adapter.notifyItemChanged(position);
        sendReadState(Integer.valueOf(id), true);

        Intent intent = new Intent(getContext(), NoticeDetailActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("iid;", id);
        intent.putExtra("titleName;", title);
        intent.putExtra("sectionName;", sectionName);
        intent.putExtra("courseNameDetail;", courseName);
        intent.putExtra("personInCharge;", personInCharge);
        intent.putExtra("dateTime;", publishDate);
        startActivity(intent);
    }

    /**
     * A checked box marks the notice read, an unchecked one unread.
     */
    @Override
    public void onNoticeChecked(boolean checked, int noticeId) {
        for (NoticeItem item : notices) {
            if (String.valueOf(noticeId).equals(item.getId())) {
                item.setIsUnread(!checked);
            }
        }
        sendReadState(noticeId, checked);
    }

    private void sendReadState(int noticeId, boolean read) {
        final String iid = String.valueOf(noticeId);
        InfoCheckTask task = new InfoCheckTask(accountId, authToken, !read, getActivity(),
                Collections.singletonList(noticeId), read);
        task.setListener(new InfoCheckTask.InfoCheckListener() {
            @Override
            public void onCheckSucceeded(Boolean enabled, Boolean removed) {
                if (enabled && getContext() != null) {
                    Intent markIntent = new Intent("MARK_READ_NOTICE");
                    markIntent.putExtra("iid", iid);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(markIntent);
                }
            }

            @Override
            public void onCheckFinished() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        task.execute();
    }

    /** Creates a tab fragment of the given class with the arguments NoticeFragment passes. */
    static Fragment create(NoticeListFragment fragment, String accountId, String authToken, Integer courseId,
                           boolean isFiltered) {
        fragment.setArguments(buildArguments(accountId, authToken, courseId, isFiltered));
        return fragment;
    }
}
