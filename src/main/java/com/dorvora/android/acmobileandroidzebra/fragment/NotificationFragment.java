/*
 * Shows one account's notices in a paged RecyclerView inside a swipe-to-refresh layout, fetched
 * with a growing item limit and a growing day window. onCreate restores the account id and token,
 * builds the shared error dialog and hooks the view-model streams. onCreateView builds the views,
 * the adapter over the shared notifies and courseMetas lists, the ForumThreadLoader and the scroll
 * pager, then starts the first fetch. Each fetch result replaces both lists, tells a
 * CourseSelectionActivity host whether to use its compact layout and starts a read task. Selecting
 * a notice either routes to a forum message through the host activity or opens a detail screen and
 * broadcasts a mark-read intent.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NoticeDetailActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NotificationHomeActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.NotificationsAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.orm.CourseListOrm;
import com.dorvora.android.acmobileandroidzebra.orm.MetaListCourse;
import com.dorvora.android.acmobileandroidzebra.orm.NotifyListOrm;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.CourseListParse;
import com.dorvora.android.acmobileandroidzebra.util.ForumThreadLoader;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import api.model2.LabelFlag;
import app.async.InfoCheckTask;
import app.async.NotifyReadTask;
import app.course.DataViewModel;
import app.course.ReactionViewModel;
import app.dialog.DismissListener;
import app.net.DialogPrefs;

import org.joda.time.DateTime;
import org.joda.time.IllegalInstantException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as listener for four sources: pull-to-refresh, thread loading, adapter row taps and error
 * dialog dismissal.
 */
public class NotificationFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener, ForumThreadLoader.ThreadListener, NotificationsAdapter.OnNotificationSelectedListener, DismissListener {
    /**
     * Created in onCreateView; handleNoticeResult and the row-tap flow depend on it being set
     * before their callbacks arrive.
     */
    private ForumThreadLoader notifyHelper;

    private ForumItem selectedForumItem;

    /**
     * Remembered when a forum-type row is tapped, so onForumParsed can hand it to the host with
     * the parsed forum.
     */
    private NotifyListOrm selectedNotify;
    private String accountId;
    private String authToken;
    private ArrayList<CourseListOrm> courseList;
    private RecyclerView recyclerView;

    private View loadingProgress;
    private View loadingProgressWhite;
    /**
     * Scroll metrics, refreshed on each downward scroll to detect that the last row is visible.
     */
    private int firstVisibleItem;

    private int totalItemCount;
    private TextView emptyView;

    private int visibleItemCount;
    /**
     * Passed to handleThreads as the page number.
     */
    private int page = 0;
    /**
     * Item limit sent to the server; it grows by 20 while a fetch fills it and is reset to 20 by a
     * refresh.
     */
    private int limit = 20;
    /**
     * Day window sent to the server; it grows by 90 when a fetch returns fewer rows than the
     * limit.
     */
    private int dayBefore = 90;
    /**
     * Pager gate: cleared when a page load starts and set again only after a fetch result parses
     * without error.
     */
    private boolean loadable = true;
    /**
     * Marks that the day window has already been widened once without the list reaching the limit;
     * a second such scroll fetches nothing.
     */
    private boolean loadingMore = false;
    /**
     * Lets refreshOnResume skip its first call.
     */
    private boolean firstLoad = true;

    private SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    /**
     * Both lists are handed to the adapter by reference, so they are cleared and refilled in place
     * rather than replaced.
     */
    ArrayList<MetaListCourse> courseMetas = new ArrayList<>();
    ArrayList<NotifyListOrm> notifies = new ArrayList<>();

    private NotificationsAdapter adapter;

    private CourseSelectionActivity courseActivity;
    /**
     * Blocks a second forum-row tap until resetLoadingState clears it.
     */
    private boolean clickInProgress = false;
    ReactionViewModel noticeViewModel;
    DataViewModel messageViewModel;
    /**
     * Returns a new instance of this fragment for the given account.
     */
    public static Fragment newInstance(String accountId, String authToken) {
        // The argument keys must match those read back in onCreate.
        Fragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        fragment.setArguments(args);

        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The dialog field is inherited and built only once; its title string depends on whether
        // the device display language reads "English".
        if (errorDialog == null) {
            String title;
            Locale locale = Locale.getDefault();
            String language = locale.getDisplayLanguage();
            if (language.equals("English")) {
                title = TextUtil.ERROR_ENG.getString();
            } else {
                title = TextUtil.ERROR_JAPAN.getString();
            }
            errorDialog = app.dialog.ErrorDialogFragment.newInstance(title, requireContext());
        }
        // Set on every create so a dismissal always reaches onDismiss, which asks the host to
        // refresh its current page.
        errorDialog.setDismissListener(this);
        setHasOptionsMenu(true);
        context = getActivity();
        // Cache parameters
        if (savedInstanceState != null) {
            this.accountId = savedInstanceState.getString("accountId");
            this.authToken = savedInstanceState.getString("authToken");
        }
        else
        {
            Bundle args = getArguments();
            // Assumes arguments were supplied, as newInstance does.
            this.accountId = args.getString("accountId");
            this.authToken = args.getString("authToken");
        }
        noticeViewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        messageViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        // Both error streams end in the same error dialog, under the same host and page checks.
        noticeViewModel.errorLiveData.observe(this, labelFlag -> {
            refreshOnSelection(labelFlag);
        });
        messageViewModel.errorLiveData.observe(this, labelFlag -> {
            refreshOnSelectionChanged(labelFlag);
        });
        // Count results are converted and passed to the thread loader in handleNoticeResult.
        noticeViewModel.countData.observe(this, this::handleNoticeResult);
    }


    private void refreshOnSelection(LabelFlag data) {
        // The dialog appears only when the host is CourseSelectionActivity on page index 2, the
        // flag is enabled, and DialogPrefs reports no dialog already showing.
        if (courseActivity != null && courseActivity.getCurrentPageIndex() == 2 && data.getEnabled() && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }
    private void refreshOnSelectionChanged(LabelFlag data) {
        if (!data.getEnabled()) {
            return;
        }
        if (courseActivity != null && courseActivity.getCurrentPageIndex() == 2 && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }
    /**
     * Converts the view-model result to an org.json object by serialising it with Gson, reparsing
     * it with Gson's parser and then building a JSONObject from that text, because handleThreads
     * takes a JSONObject.
     */
    private void handleNoticeResult(Object o) {
        hideRefreshing();
        // A null result only stops the refresh spinner; a JSON parse failure is logged and
        // dropped.
        if (o != null) {
            String jsonString = new Gson().toJson(o);
            JsonParser parser = new JsonParser();
            JsonElement mJson = parser.parse(jsonString);
            JsonObject object = mJson.getAsJsonObject();
            try {
                JSONObject json = new JSONObject(object.toString());
                notifyHelper.handleThreads(json, page);
            } catch (JSONException e) {
                AppLog.errorTagged(NotificationFragment.class, e.getMessage());
            }

        }
    }

    @Override
    public void onNotificationSelected(NotifyListOrm notify) {
        Activity activity = getActivity();

        // Type strings 6, 4, 9 and 8 take the forum route; every other type is treated as a plain
        // notice.
        switch (notify.getType()) {
           case "6" :
           case "4":
           case "9":
           case "8":
                // From the notification home screen the forum and message ids go back as an
                // activity result and the screen closes.
                if (activity instanceof NotificationHomeActivity && notify.getForumId() != null) {

                    Intent data = new Intent();
                    data.putExtra("fid", Integer.valueOf(notify.getForumId()));
                    data.putExtra("id", Integer.valueOf(notify.getMessageId()));
                    // Set result
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }
                if (activity instanceof CourseSelectionActivity) {
                    // Forum navigation runs once per tap; a row with no forum id neither shows the
                    // spinner nor sets the guard.
                    if (!clickInProgress) {
                        selectedNotify = notify;

                        if (notify.getForumId() != null) {
                            loadingProgress.setVisibility(View.VISIBLE); // ローディング表示
                            clickInProgress = true;
                            ((CourseSelectionActivity) activity).selectCourse(Integer.valueOf(notify.getForumId()), Integer.valueOf(notify.getMessageId()));
                        }
                    }
                }
                break;


            //その他全部お知らせ
            default:

                // The check task takes a list, so the single info id is wrapped in one.
                List<Integer> infos = new ArrayList<>();
                infos.add(Integer.valueOf(notify.getInfoId()));
                InfoCheckTask check = new InfoCheckTask(this.accountId, this.authToken, false, getActivity(), infos, true);
                check.setListener(new InfoCheckTask.InfoCheckListener() {
                    @Override
                    public void onCheckSucceeded(Boolean status, Boolean autoAuth) {
                        // On a successful check a local broadcast carries the info id as text so
                        // listeners can mark the notice read.
                        Intent markIntent = new Intent("MARK_READ_NOTICE");
                        markIntent.putExtra("iid", "" + notify.getInfoId());
                        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(markIntent);
                    }

                    @Override
                    public void onCheckFinished() {

                    }
                });

                check.execute();

                // The detail screen opens at once, without waiting for the check task; its extra
                // keys must match what NoticeDetailActivity reads, including the trailing
                // semicolons as written.
                Intent intent2 = new Intent(getContext(), NoticeDetailActivity.class);
                intent2.putExtra("accountId", this.accountId);
                intent2.putExtra("authToken", this.authToken);
                intent2.putExtra("iid;", "" + notify.getInfoId());
                intent2.putExtra("titleName;", notify.getNotificationTitle());
                intent2.putExtra("sectionName;", notify.getSectionName());
                intent2.putExtra("courseNameDetail;", notify.getCourseName());
                intent2.putExtra("personInCharge;", "");
                intent2.putExtra("dateTime;", notify.getSendDate());
                startActivity(intent2);


                break;
        }





    }

    @Override
    public void onError() {
        // Thread-loading failures only clear both spinners; the click guard is left as it is.
        loadingProgress.setVisibility(View.GONE);
        loadingProgressWhite.setVisibility(View.GONE);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        emptyView = rootView.findViewById(R.id.tvEmptyNotifications);

        // courseActivity stays null under any other host, which disables every error dialog path
        // and onDismiss.
        if (getActivity() instanceof CourseSelectionActivity) {
            courseActivity = ((CourseSelectionActivity) getActivity());
        }

        recyclerView = rootView.findViewById(R.id.notification_list);
        loadingProgress = rootView.findViewById(R.id.loading_progress);
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);




        courseList = new ArrayList<>();
        // The adapter shares notifies and courseMetas, so onResult updates them in place and then
        // calls notifyDataSetChanged.
        adapter = new NotificationsAdapter(getActivity(), notifies, courseMetas, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        
        notifyHelper = new ForumThreadLoader(getContext());
        notifyHelper.setListener(this);
        
        loadingProgressWhite = rootView.findViewById(R.id.loading_progress_white);



        // Pagination
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    if (loadable) {
                        // True when the last row is on screen, e.g. 20 rows, first visible 14 and
                        // 6 visible gives 14 + 6 = 20 >= 20.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            loadable = false;
                            // A full page (for example 20 rows at limit 20) raises the limit to
                            // 40. A short page widens the window once, from 90 to 180 days.
                            if (notifies.size() >= limit) {
                                limit += 20;
                                loadingMore = false;
                            } else {
                                if (!loadingMore) {
                                    dayBefore += 90;
                                    loadingMore = true;
                                } else {
                                    return;
                                }
                            }
                            // The URL is built twice: once for the listener, which masks it in
                            // logs, and once as the request.
                            fetchNotices(buildNoticeUrl()).execute(buildNoticeUrl());
                                    }
                    }
                }
            }
        });

        // The first fetch starts only when an account id is known.
        if (accountId != null) {
            fetchNotices(buildNoticeUrl()).execute(buildNoticeUrl());
        }
        return rootView;
    }

    /**
     * Returns an unstarted task; the caller must execute it, and each call builds a fresh listener
     * bound to that URL.
     */
    public JsonLoadTask fetchNotices(String url) {
        return new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onWorkStart() {

            }

            @Override
            public void onRequestStart() {
                emptyView.setVisibility(View.GONE);
                loadingProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgress(int withBody) {
                AppLog.verbose("");
            }

            @Override
            public void onResult(Map<String, Object> result) {
                loadingProgress.setVisibility(View.GONE);
                loadingProgressWhite.setVisibility(View.GONE);
                hideRefreshing();

                Boolean status = (Boolean) result.get("result");
                JSONObject json = (JSONObject) result.get("json");

                try {
                    ArrayList<NotifyListOrm> notifyList = CourseListParse.parseNotifyList(json);
                    ArrayList<NotifyListOrm> notifyListFiltered = new ArrayList<>();
                    ArrayList<MetaListCourse> metaList = CourseListParse.parseMetaList(json);
                    // Each result replaces the whole list, so paging works by refetching
                    // everything with a larger limit or wider window rather than by appending.
                    notifies.clear();
                    courseMetas.clear();
                    for (int i = 0; i < notifyList.size(); i++) {

                        NotifyListOrm notify = notifyList.get(i);
                        // Every parsed notice is marked unread before display.
                        notify.setRead(false);
                        notifyList.set(i, notify);

                        // Type "7" rows are hidden from the list, but the unfiltered list is still
                        // used for the compact-layout check below.
                        if(!notifyList.get(i).getType().equals("7")) {
                            notifyListFiltered.add(notifyList.get(i));
                        }
                    }



                    notifies.addAll(notifyListFiltered);

                    // The empty view and the list are shown in turn, never both.
                    if(notifies.isEmpty()){
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else{
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }


                    courseMetas.addAll(metaList);
                    adapter.notifyDataSetChanged();


                    if(getActivity() instanceof CourseSelectionActivity){
                        boolean isCompact = isNoticeNewerThanCourse(notifyList,metaList);


                        ((CourseSelectionActivity) getActivity()).setCompactLayout(isCompact);
                    }

                    loadable = true;
                    // A read task for the account is started after every successful parse.
                    NotifyReadTask notifyRead = new NotifyReadTask(accountId, authToken);
                    notifyRead.execute();
                } catch (JSONException e) {
                    // On a parse error the pager gate stays closed and the URL is logged with the
                    // token masked.
                    AppLog.errorThrowable("url=" + maskToken(url) + " , " + e.getMessage(), e);
                }

                if (courseList == null) {
                    AppLog.error("コースリストが空です。");
                }

            }

            @Override
            public void onError(Exception e, Integer httpsStatus) {
                // The error log carries the HTTP status and the masked URL; the user sees a
                // network-failure toast.
                AppLog.errorThrowable("httpsStatus=" + httpsStatus + ", url=" + maskToken(url) + " , " + e.getMessage(), e);
                loadingProgress.setVisibility(View.GONE);
                loadingProgressWhite.setVisibility(View.GONE);
                hideRefreshing();
                CampusUtils.showToast(getContext(), R.string.network_failed);


            }

            @Override
            public void onTimeout() {
                // Posted to the UI thread because the dialog and fragment manager must be touched
                // there. The dialog also needs isStateSaved() to be false.
                requireActivity().runOnUiThread(()->showErrorDialog());
            }

            private void showErrorDialog() {
                if(courseActivity != null && courseActivity.getCurrentPageIndex() == 2) {
                    // isStateSaved is checked here because a dialog cannot be shown once the
                    // fragment's state has been saved.
                    if (errorDialog != null && !DialogPrefs.isShowingDialog(requireContext()) && !isStateSaved()) {
                        errorDialog.show(getChildFragmentManager(), "");
                    }
                }
            }

        });



    }
    /**
     * Returns true if any notice was sent after the first course meta's timestamp. For example,
     * meta at 1000 ms and notice at 1500 ms gives 1000 - 1500 = -500, which is below 0, so the
     * result is true. Only courseMetas.get(0) is compared; an empty list gives false.
     */
    private boolean isNoticeNewerThanCourse(ArrayList<NotifyListOrm> notify, ArrayList<MetaListCourse> courseMetas){
        if (courseMetas.isEmpty()) {
            return false;
        }
        for(NotifyListOrm notice : notify){
            // The send date is converted by Joda's object constructor for each notice.
            DateTime dn = new DateTime(notice.getSendDate());
            DateTime dt;
            try {
                // The first course meta is parsed again for every notice. If Joda throws
                // IllegalInstantException, it is retried with a six-digit fraction pattern.
                dt = new DateTime(courseMetas.get(0).getCourseMeta());
            }catch(IllegalInstantException e){
                try {
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
                    dt = DateTime.parse(courseMetas.get(0).getCourseMeta(), formatter);
                }catch (IllegalInstantException nodt){
                    AppLog.errorTagged(NotificationFragment.class,nodt.getMessage());
                    // If the fallback parse also fails, the whole check returns false, even when
                    // later notices remain.
                    return false;
                }
            }

            if (dt.getMillis() - dn.getMillis() < 0)
                return true;
        }
        return false;
    }

    public String buildNoticeUrl() {
        String domain = "https://api.school-portal.example/notify/all";


        // accountId and authToken are URL-encoded and appended. With limit 40 and dayBefore
        // 180 the URL ends "&limit=40&day_before=180&v=2".
        domain += "?u=" + Uri.encode(this.accountId);
        // The token travels as query parameter a, which maskToken hides.
        domain += "&a=" + Uri.encode(this.authToken);
        domain += "&limit=" + this.limit;
        domain += "&day_before=" + this.dayBefore;
        domain += "&v=2";
        // Only the masked form is written to the debug log.
        AppLog.debug(maskToken(domain));
        return domain;
    }

    // Hides the auth token when a request URL is written to the log.
    private static String maskToken(String url) {
        // Replaces the value of a query parameter named a, up to the next ampersand, e.g.
        // "?u=x&a=tok&limit=20" becomes "?u=x&a=***&limit=20"; null passes through.
        return url == null ? null : url.replaceAll("([?&]a=)[^&]*", "$1***");
    }

    /**
     * The only place in this fragment that clears clickInProgress, re-enabling forum-row taps.
     */
    public void resetLoadingState() {
        loadingProgress.setVisibility(View.GONE);
        loadingProgressWhite.setVisibility(View.GONE);
        clickInProgress = false;
    }

    @Override
    public void onRefresh() {
        // The spinner shows first, then paging resets to 20 items over 90 days and the list is
        // refetched from scratch.
        showRefreshing();

        limit = 20;
        dayBefore = 90;
        fetchNotices(buildNoticeUrl()).execute(buildNoticeUrl());
    }

    public void refreshOnResume() {
        // The first call only clears firstLoad; later calls reset paging and refetch.
        if (firstLoad) {
            firstLoad = false;
        } else {
            limit = 20;
            dayBefore = 90;
            fetchNotices(buildNoticeUrl()).execute(buildNoticeUrl());

        }
    }

    public void showRefreshing() {
        // Disabling the layout while refreshing blocks a second pull until hideRefreshing
        // re-enables it.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setRefreshing(true);
    }

    public void hideRefreshing() {

        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onMessagesParsed(ArrayList<MessageItem> messages) {


        if (!isAdded()) {
            getActivity();

        }

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate reads back.
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
    }

    @Override
    public void onDismiss() {
        // After the error dialog closes, a CourseSelectionActivity host reloads its current page.
        if(courseActivity!=null){
            courseActivity.refreshCurrentPage();
        }
    }


    @Override
    public void onForumParsed(ForumItem forum) {
        // The parsed forum and the tapped notice are handed to the host together as pending items.
        this.selectedForumItem = forum;
        if (getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).setPendingForumItem(selectedForumItem);
            ((CourseSelectionActivity) getActivity()).setPendingNotify(selectedNotify);
        }

    }
}
