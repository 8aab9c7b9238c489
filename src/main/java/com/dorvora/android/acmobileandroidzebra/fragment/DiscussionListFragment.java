package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DraftListActivity;
import com.dorvora.android.acmobileandroidzebra.activity.GroupParticipantActivity;
import com.dorvora.android.acmobileandroidzebra.activity.MessageReplyActivity;
import com.dorvora.android.acmobileandroidzebra.activity.PostMessageActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DiscussionsAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.discussionItems.MessageItem;
import com.dorvora.android.acmobileandroidzebra.item.LecCommentItem;
import com.dorvora.android.acmobileandroidzebra.item.PostMsgItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.ForumThreadLoader;
import com.dorvora.android.acmobileandroidzebra.util.FragmentNavigator;
import com.dorvora.android.acmobileandroidzebra.util.IntentKeys;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.ListUtil;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.ValueUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;

import app.async.AccountLoginTask;
import app.async.CommentPostTask2;
import app.course.ReactionViewModel;
import app.course.api.PostDraftLoader;
import app.course.api.PostListCallback;
import app.dialog.DismissListener;
import app.net.DialogPrefs;
import api.model2.LabelFlag;

import mark.MarkResult;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import request.ForumMarkRequest;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionListFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener, ForumThreadLoader.ThreadListener, SearchView.OnQueryTextListener, PostListCallback, DismissListener {

    private int roleType = 0;
    private int courseId;
    private int forumId;

    private View rootView;

    private String forumTitle;

    /**
     * ダイレクトメールからかどうかの判定に使う
     */
    private Boolean openFromMail = false;

    /**
     * お知らせ登録の有無
     */
    private Boolean favorite = false;

    private RecyclerView recyclerView;
    private DiscussionsAdapter adapter;
    private ArrayList<MessageItem> allThreads;
    private ArrayList<MessageItem> unreadThreads;
    private ForumItem forum;
    private LinearLayout loadingLayout;
    private LinearLayout emptyLayout;
    private TextView promptText;
    private TextView noThreadText;
    private SwipeRefreshLayout swipeRefresh;
    private boolean isRefreshing = false;
    private DiscussionSelectListener listener;
    private ForumThreadLoader threadCache;
    private boolean showUnreadOnly = false;
    /**
     * When true, onResume reverses the cached threads before showing them.
     */
    private boolean reverseOrder = true;
    private Boolean readOnly = true;
    private ArrayList<PostMsgItem> drafts = null;
    PostDraftLoader threadLoader = new PostDraftLoader();
    private String searchQuery = "";
    private boolean unreadSelected = false;
    private FloatingActionButton addFab, postFab, draftFab;
    private TextView addLabel, postLabel, draftLabel;
    private View backgroundView;
    private AppCompatImageButton backButton;
    private TextView titleText;
    private AppCompatImageButton moreButton;
    private AirCampusLoadingDialogFragment loadingDialog;
    private View rightView;
    private MenuItem discussionMenuItem;
    private SearchView searchView;
    private Animation showAnimation, hideAnimation;
    private View optionLayout;
    private AppCompatButton allButton;
    private AppCompatButton unreadButton;
    private PopupWindow popupWindow;
    private String messageType;
    private String accountId;
    private String authToken;

    private String feedbackMethod = "";
    private boolean ratingEnabled = false;
    /**
     * Set by mark-all-read or mark-all-unread so the refresh that follows skips the loading
     * overlay. onRefreshRequested consumes it once.
     */
    private boolean skipRefresh = false;
    ReactionViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built only once. "English" must match the display name of the default
        // locale exactly; any other language gets the Japanese text.
        if (errorDialog == null) {
            String targetLanguage = Locale.getDefault().getDisplayLanguage();
            errorDialog = app.dialog.ErrorDialogFragment.newInstance((targetLanguage.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString(), requireContext());
        }
        // Set again on every creation so that closing the error dialog always retries through
        // onDismiss.
        errorDialog.setDismissListener(this);

        unreadThreads = new ArrayList<>();
        // Saved state takes priority over the arguments. roleType comes back from the bundle
        // instead of being read again from preferences. readOnly defaults to false if the key is
        // missing.
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            forumId = savedInstanceState.getInt("fid");
            courseId = savedInstanceState.getInt("courseId");
            messageType = savedInstanceState.getString("msgtype", "");
            openFromMail = savedInstanceState.getBoolean("isOpenFromMail", false);
            forumTitle = savedInstanceState.getString("title");
            readOnly = savedInstanceState.getBoolean("readOnly");
            roleType = savedInstanceState.getInt("roleType");

        } else {
            // On first creation the arguments must exist.
            messageType = getArguments().getString("msgtype", "");
            forumId = getArguments().getInt("fid");
            courseId = getArguments().getInt("courseId");
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            forumTitle = getArguments().getString("title");
            openFromMail = getArguments().getBoolean("isOpenFromMail");
            // Get roleType
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
            // The role is stored per account under accountId + "_roleType". A missing value gives
            // 0, which onForumProfileResponse treats as read-only.
            roleType = preferences.getInt(accountId + "_roleType", 0);
        }
        // All four observers are tied to this fragment's lifecycle and deliver on the main thread,
        // so each handler can touch views directly.
        viewModel = new androidx.lifecycle.ViewModelProvider(this).get(ReactionViewModel.class);
        viewModel.countData.observe(this, object -> onThreadsResponse(object));
        viewModel.detailData.observe(this, object -> onForumProfileResponse(object));
        viewModel.errorLiveData.observe(this, labelFlag -> onNetworkEvent(labelFlag));
        viewModel.filteredTranscript.observe(this, refreshEvent -> onRefreshRequested(refreshEvent));

    }

    @Override
    public void onError() {
        stopRefreshing();
        showLoadFailure();
        CampusUtils.showToast(getContext(), R.string.forum_threads_get_failed);
    }

    /**
     * Reverses allThreads in place. Calling this twice restores the earlier order.
     */
    public void onThreadsRefreshed(Boolean success) {
        clearSearchFocus();
        Collections.reverse(allThreads);
        if (showUnreadOnly) {
            showNoUnreadThreads();
        } else {
            showNoThreads();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Swipe is disabled while loading so a second pull can't start another fetch. stopRefreshing
     * turns it back on.
     */
    public void startRefreshing() {
        clearSearchFocus();
        isRefreshing = true;
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);
    }

    @Override
    public void onPostsLoaded(ArrayList<PostMsgItem> posts, ArrayList<PostMsgItem> localPosts) {
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        if(drafts == null){
            drafts = new ArrayList<>();
        }
        drafts.clear();
        drafts.addAll(localPosts);
        // Comparison copy. It stays fixed while drafts grows inside the loop.
        ArrayList<PostMsgItem> _drafts = (ArrayList<PostMsgItem>) drafts.clone();

        for(int i = 0; i < posts.size(); i++){
            PostMsgItem post = posts.get(i);

            boolean hasSameKey = false;
            for(int j = 0; j < _drafts.size(); j++){
                PostMsgItem draft = _drafts.get(j);
                if(draft.getDraftId().equals(post.getDraftId())){
                    hasSameKey = true;
                    break;
                }
            }
            if(!hasSameKey){
                drafts.add(post);
            }
        }

        if (drafts.isEmpty()) {
            final Context context = getContext();
            // When the context is gone, nothing is shown and no screen is opened.
            if (!CampusUtils.isContextAlive(context)) {
                return;
            }
            Toast toast = Toast.makeText(context, context.getString(R.string.none_draft), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        else{
            hideFabMenu(true);
            // A single draft opens straight in its editor. It is first stamped with this screen's
            // forum, course, account and token, overwriting whatever it carried.
            if(drafts.size() == 1){
                PostMsgItem draft = drafts.get(0);
                draft.setFid(String.valueOf(forumId));
                draft.setCid(String.valueOf(courseId));
                draft.setAccountId(accountId);
                draft.setAuthToken(authToken);

                String replyTo = draft.getReplyTo();

                // A reply target of empty or "0" means a new top-level post. Anything else opens
                // the reply screen, which needs it to parse as an integer. getReplyTo must not
                // return null here.
                if (replyTo.isEmpty() || replyTo.equals("") || replyTo.equals("0")) {
                    openNewPost(draft);
                }
                else{
                    openReply(draft);
                }
            }
            else{
                // Two or more drafts go to the list screen instead. Request code 120 is shared
                // with the editor screens.
                final Intent intent = new Intent(getContext(), DraftListActivity.class);
                intent.putExtra("fid", forumId);
                intent.putExtra("courseId", courseId);
                startActivityForResult(intent, 120);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The host's help and search items are removed before this menu is inflated.
        menu.removeItem(R.id.action_help);
        menu.removeItem(R.id.action_search);
        inflater.inflate(R.menu.fragment_detail_list_group_participants, menu);

        discussionMenuItem = menu.findItem(R.id.menuDiscussion);
        discussionMenuItem.setOnMenuItemClickListener(item -> onMenuItemClick(item));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        threadCache = new ForumThreadLoader(getContext());
        threadCache.setListener(this);

        rootView = inflater.inflate(R.layout.fragment_discussions_list, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.discussions_listview);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingProgressLinLa);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.nodiscussionLinLa);
        promptText = (TextView) rootView.findViewById(R.id.promptDiscussion);
        noThreadText = (TextView) rootView.findViewById(R.id.noThreadPost);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        titleText = (TextView) rootView.findViewById(R.id.tvTitle);
        backButton = (AppCompatImageButton) rootView.findViewById(R.id.btBack);
        moreButton = (AppCompatImageButton) rootView.findViewById(R.id.btMore);
        rightView = rootView.findViewById(R.id.viewRight);

        moreButton.setVisibility(View.VISIBLE);

        swipeRefresh.setOnRefreshListener(this);

        optionLayout = rootView.findViewById(R.id.option_RL);
        allButton = (AppCompatButton) rootView.findViewById(R.id.all_discussion);
        unreadButton = (AppCompatButton) rootView.findViewById(R.id.unread_discussion);
        allButton.setActivated(true);
        unreadButton.setActivated(false);
        allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
        unreadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));

        allButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FAUtil.logSelectContent(
                        FAUtil.EventCategory.DiscussionList,
                        FAUtil.EventAction.SELECT,
                        "discussionlist_all"
                );

                showAllThreads();
                allButton.setActivated(true);
                unreadButton.setActivated(false);
                unreadSelected = false;
                allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
                unreadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
            }
        });

        backButton.setOnClickListener(v -> onBackClicked(v));

        // Drops the cache and fetches again, but shows the current unread list straight away.
        // onMessagesParsed redraws it when data arrives.
        unreadButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                threadCache.removeThreads(forumId);
                viewModel.fetchTag(accountId, authToken, forumId, messageType);

                FAUtil.logSelectContent(
                        FAUtil.EventCategory.DiscussionList,
                        FAUtil.EventAction.SELECT,
                        "discussionlist_has_unread"
                );

                showUnreadThreads();
                allButton.setActivated(false);
                unreadButton.setActivated(true);
                unreadSelected = true;
                allButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
                unreadButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background));
            }
        });

        // The list survives view recreation while the fragment instance lives.
        if (allThreads == null) {
            allThreads = new ArrayList<>();
        }
        adapter = new DiscussionsAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setHasFixedSize(true);

        adapter.setOnItemClickListener(position -> onThreadClicked(position));
        // The add button shows only when scrolling has stopped and the forum is writable. A
        // read-only forum always hides it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !readOnly) {
                    if (addFab.getVisibility() == View.GONE) {
                        addFab.show();
                        addFab.setVisibility(View.VISIBLE);
                    }
                } else {
                    addFab.clearAnimation();
                    addFab.setVisibility(View.GONE);
                }
            }
        });

        // Animation add new topic
        showAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in_down_to_up);
        hideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_up_to_down);

        // The scroll listener above reads addFab only when a scroll happens, after these lookups
        // have run.
        backgroundView = rootView.findViewById(R.id.background);
        addFab = (FloatingActionButton) rootView.findViewById(R.id.addButton);
        postFab = (FloatingActionButton) rootView.findViewById(R.id.postButton);
        draftFab = (FloatingActionButton) rootView.findViewById(R.id.draftButton);
        postLabel = (TextView) rootView.findViewById(R.id.postButtonText);
        addLabel = (TextView) rootView.findViewById(R.id.addButtonText);
        draftLabel = (TextView) rootView.findViewById(R.id.draftButtonText);

        // Each button icon is tinted white with SRC_IN so only its shape keeps colour.
        Drawable unwrappedDrawable = addFab.getDrawable();
        int color = ResourcesCompat.getColor(getResources(), R.color.white, null);
        unwrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        addFab.setImageDrawable(unwrappedDrawable);

        unwrappedDrawable = postFab.getDrawable();
        color = ResourcesCompat.getColor(getResources(), R.color.white, null);
        unwrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        postFab.setImageDrawable(unwrappedDrawable);

        unwrappedDrawable = draftFab.getDrawable();
        color = ResourcesCompat.getColor(getResources(), R.color.white, null);
        unwrappedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        draftFab.setImageDrawable(unwrappedDrawable);

        // The dim background's visibility doubles as the open or closed flag of the menu.
        addFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (backgroundView.getVisibility() == View.VISIBLE) {
                    hideFabMenu(true);
                } else {
                    showFabMenu(true);
                }
            }
        });

        addLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideFabMenu(true);
            }
        });

        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFabMenu(true);
            }
        });

        postFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussion();
            }
        });

        postLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDiscussion();
            }
        });

        draftFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchDrafts();
            }
        });

        draftLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fetchDrafts();
            }
        });

        titleText.setText(forumTitle);
        rightView.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(v -> onMoreClicked(v));

        return rootView;
    }

    private void onMoreClicked(View v) {
        showDiscussionMenu(moreButton);
    }

    private void onBackClicked(View v) {
        showErrorAndPop();
    }

    /**
     * Picks the list that matches the current filter. updateAdapter later replaces this listener.
     */
    private void onThreadClicked(int position) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (NetworkStatus.isOffline(getActivity(), true)) {
                return;
            }
            hideKeyboard();
            if (!showUnreadOnly) {
                openThread(position, allThreads);
            } else {
                openThread(position, unreadThreads);
            }
        }
    }

    /**
     * Hide swipe to refresh icon animation
     */
    public void stopRefreshing() {
        isRefreshing = false;
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Offline only stops the spinner. Otherwise the cached threads for this forum are dropped and
     * fetched again.
     */
    @Override
    public void onRefresh() {
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (NetworkStatus.isOffline(getActivity(), false)) {
            stopRefreshing();
            return;
        }

        startRefreshing();

        getActivity().invalidateOptionsMenu();

        loadingLayout.setVisibility(View.VISIBLE);
        threadCache.removeThreads(forumId);
        viewModel.fetchTag(accountId, authToken, forumId, messageType);
    }

    public void showAllThreads() {
        clearSearchFocus();

        showUnreadOnly = false;
        showNoThreads();
    }

    public void showUnreadThreads() {
        clearSearchFocus();

        showUnreadOnly = true;
        showNoUnreadThreads();
    }

    public void clearSearchFocus() {
        if (searchView != null) {
            searchView.clearFocus();
            searchView.setIconified(true);
        }
    }

    /**
     * requestThreads runs before the guards, so forum details are requested even when the list
     * update below is skipped.
     */
    @Override
    public void onMessagesParsed(ArrayList<MessageItem> messageItems) {
        requestThreads();

        if (isDetached() || getActivity() == null) {
            return;
        }
        stopRefreshing();

        if (NetworkStatus.isOffline(getActivity(), false)) {
            return;
        }
        // allThreads is a reversed copy. unreadThreads is sorted from the untouched original, so
        // the reversal does not affect it.
        allThreads = new ArrayList<>(messageItems);
        Collections.reverse(allThreads);

        if (!showUnreadOnly) {
            showNoThreads();
        }

        unreadThreads = sortThreads(messageItems);
        if (showUnreadOnly) {
            showNoUnreadThreads();
        }
        // Marks the cached order as received order, which onResume reverses again before display.
        reverseOrder = true;

        getActivity().invalidateOptionsMenu();
        loadingLayout.setVisibility(View.GONE);
    }

    //<editor-fold desc="PostListCallback *** STARTS ***">
    @Override
    public void onPostsHttpError(ArrayList<PostMsgItem> postMsgBeans, Integer integer, Exception e) {
        AppLog.errorThrowable("Get DraftList Error", e);
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        AccountLoginTask.showSessionExpired(getActivity(), integer);
    }

    @Override
    public void onPostsFailed(ArrayList<PostMsgItem> postMsgBeans, Exception e) {
        AppLog.errorThrowable("Get DraftList Error", e);
        if(loadingDialog != null){
            loadingDialog.dismiss();
        }
        // May leave drafts null. onPostsLoaded recreates it in that case.
        this.drafts = postMsgBeans;
    }

    @Override
    public void onForumParsed(ForumItem forum) {
        this.forum = forum;
    }
    //</editor-fold>

    public void requestThreads() {
        viewModel.fetchDetail(accountId, authToken, forumId, courseId);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Filters the visible threads locally by post date, replier and htmlContent
     */
    private ArrayList<MessageItem> filterThreads(String newText) {
        String lowerCaseQuery = newText.toLowerCase();

        ArrayList<MessageItem> limitedThreads = new ArrayList<>();

        // Copied so the search loop never runs over a list that is being replaced.
        ArrayList<MessageItem> allVisibleThreads;
        if (showUnreadOnly) {
            allVisibleThreads = new ArrayList<>(unreadThreads);
        } else {
            allVisibleThreads = new ArrayList<>(allThreads);
        }

        for (MessageItem threadInfo : allVisibleThreads) {
            String postDate = new DateFormatter().formatDateTimeSlash(threadInfo.getCreatedDate());
            if (postDate.contains(lowerCaseQuery)) {
                limitedThreads.add(threadInfo);
                continue;
            }

            String replier = threadInfo.getAuthorName();
            String lowerCaseTitle = replier.toLowerCase();
            if (lowerCaseTitle.contains(lowerCaseQuery)) {
                limitedThreads.add(threadInfo);
                continue;
            }

            String title = threadInfo.getHtmlContent();
            lowerCaseTitle = title.toLowerCase();
            if (lowerCaseTitle.contains(lowerCaseQuery)) {
                limitedThreads.add(threadInfo);
            }
        }
        return limitedThreads;
    }

    //<editor-fold desc="SearchView.OnQueryTextListener *** STARTS ***">
    @Override
    public boolean onQueryTextChange(String newText) {
        // If nothing is present, show all threads.
        ArrayList<MessageItem> threads;
        if (newText.isEmpty()) {
            if (showUnreadOnly) {
                threads = unreadThreads;
            } else {
                threads = allThreads;
            }
            adapter.setMessages(threads);
            updateAdapter(threads);
        } else {
            searchQuery = newText;
            ArrayList<MessageItem> localSearch;
            localSearch = filterThreads(newText);
            adapter.setMessages(localSearch);
            updateAdapter(localSearch);
        }
        return true;
    }
    //</editor-fold>

    @Override
    public void onResume() {
        if (isDetached() || getActivity() == null) {
            return;
        }
        super.onResume();

        if (!unreadSelected) {
            allButton.setActivated(true);
            unreadButton.setActivated(false);
        } else {
            allButton.setActivated(false);
            unreadButton.setActivated(true);
        }

        FAUtil.logScreenName(getActivity(), "DiscussionList");
        threadCache.removeThreads(forumId);
        ArrayList<MessageItem> threads = threadCache.getThreads(forumId);

        // Closes any FAB menu left open when the screen was left, without animating.
        hideFabMenu(false);
        addFab.clearAnimation();

        // Update view according to if state is loaded
        if (ValueUtils.isNotEmpty(threads)) {
            allThreads = new ArrayList<>(threads);
            unreadThreads = sortThreads(threads);
            if (!showUnreadOnly && reverseOrder) {
                Collections.reverse(allThreads);
                showNoThreads();
            } else if (!showUnreadOnly && !reverseOrder) {
                showNoThreads();
            } else if (showUnreadOnly && reverseOrder) {
                Collections.reverse(allThreads);
                showNoUnreadThreads();
            } else if (showUnreadOnly && !reverseOrder) {
                showNoUnreadThreads();
            }
        } else {
            getActivity().invalidateOptionsMenu();

            if (NetworkStatus.isOffline(getActivity(), false)) {
                stopRefreshing();
                showLoadFailure();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                threadCache.removeThreads(forumId);
                viewModel.fetchTag(accountId, authToken, forumId, messageType);
            }
        }
    }

    /**
     * Keys must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outInstanceState) {
        super.onSaveInstanceState(outInstanceState);
        AppLog.verboseTagged(DiscussionListFragment.class, "onRestoreInstanceState start");
        outInstanceState.putString("accountId", accountId);
        outInstanceState.putString("authToken", authToken);
        outInstanceState.putBoolean("isOpenFromMail", openFromMail);
        outInstanceState.putInt("fid", forumId);
        outInstanceState.putInt("courseId", courseId);
        outInstanceState.putString("msgtype", messageType);
        outInstanceState.putString("title", forumTitle);
        outInstanceState.putBoolean("readOnly", readOnly);
        outInstanceState.putInt("roleType", roleType);
        outInstanceState.putBoolean(IntentKeys.discussionFavoriteKey, favorite);

        AppLog.verboseTagged(DiscussionListFragment.class, "onRestoreInstanceState end");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Options menu participation is set up here, on every start.
        setHasOptionsMenu(true);
    }

    //<editor-fold desc="SearchView.OnQueryTextListener *** STARTS ***">
    @Override
    public boolean onQueryTextSubmit(String query) {
        FAUtil.logSelectContent(
                FAUtil.EventCategory.DiscussionList,
                FAUtil.EventAction.TAP,
                "discussionlist_search_button"
        );

        ArrayList<MessageItem> messages = filterThreads(query);
        searchQuery = query;
        adapter.setMessages(messages);
        updateAdapter(messages);
        return true;
    }
    //</editor-fold>

    @Override
    public void onDismiss() {
        onRefresh();
    }

    /**
     * Opens a Discussion Topic at given position
     */
    public void openThread(int position, ArrayList<MessageItem> threads) {
        MessageItem threadInfo = threads.get(position);

        hideKeyboard();

        if (listener != null) {
            listener.onThreadSelected(accountId, authToken,
                    threadInfo, null, forum, roleType, ratingEnabled
            );
        } else {
            AppLog.errorTagged(DiscussionListFragment.class, "mCallback return null");
        }
    }

    /**
     * Any open popup is closed first. isEnable is the requested notification state and is carried
     * to onFavoriteSaved.
     */
    void postComment(int forumId, Boolean isEnable) {
        if(popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        loadingLayout.setVisibility(View.VISIBLE);
        new CommentPostTask2(accountId, authToken, forumId, isEnable, (post, error) -> onFavoriteSaved(isEnable, post, error)).execute(new LecCommentItem[0]);
    }

    /**
     * The loading layout is hidden whatever the result. favorite and the toast change only in the
     * second branch. The popup switch reads favorite the next time the menu opens.
     */
    private void onFavoriteSaved(Boolean isFavEnable, Boolean isPosted, Exception error) {
        loadingLayout.setVisibility(View.GONE);
        if (CampusUtils.isActivityAlive(getActivity())) {
            if (error != null || isPosted == null || !isPosted) {
                CampusUtils.showToast(getActivity(), R.string.memo_failed);
            } else {
                favorite = isFavEnable;
                CampusUtils.showToast(getActivity(), favorite ? R.string.savedFavorite : R.string.deletedFavorite);
            }
        }
    }

    public void showNoThreads() {
        showEmptyState(R.string.no_threads_yet);
    }

    /**
     * Always displays allThreads whatever the current filter, so only the All view should use it.
     * The empty layout appears only when allThreads is empty. The prompt is INVISIBLE rather than
     * GONE for read-only forums, so the layout keeps its space.
     */
    public void showEmptyState(int textResId) {
        loadingLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
        if (allThreads.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            noThreadText.setText(textResId);
            emptyLayout.setVisibility(View.VISIBLE);
            if (readOnly) {
                promptText.setVisibility(View.INVISIBLE);
            } else {
                promptText.setVisibility(View.VISIBLE);
            }
        }
        adapter.setMessages(allThreads);
        updateAdapter(allThreads);
        hideKeyboard();

        updateActivityState(false, false);
    }

    public void setCallback(DiscussionSelectListener listener) {
        this.listener = listener;
    }

    /**
     * A reload happens only with forceReload on the first tab of CourseSelectionActivity. Calls in
     * this class pass false.
     */
    public void updateActivityState(Boolean isOpenFromMail, boolean forceReload) {
        if (requireActivity() instanceof CourseSelectionActivity) {
            if (((CourseSelectionActivity) requireActivity()).isOnFirstTab() && forceReload) {
                requireActivity().invalidateOptionsMenu();

                loadingLayout.setVisibility(View.VISIBLE);
                threadCache.removeThreads(forumId);
                viewModel.fetchTag(accountId, authToken, forumId, messageType);
            }
        }

        if (isOpenFromMail) {
            if (getActivity() instanceof DiscussionActivity) {
                DiscussionActivity activity = (DiscussionActivity) getActivity();
            }
        } else {
            if (getActivity() instanceof DiscussionActivity) {
                DiscussionActivity activity = (DiscussionActivity) getActivity();
            }
        }
    }

    public void showNoUnreadThreads() {
        showUnreadEmptyState(R.string.no_unread_threads_yet);
    }

    /**
     * Same as showEmptyState but for unreadThreads. This also makes unreadThreads the list that
     * item clicks open.
     */
    public void showUnreadEmptyState(int textResId) {
        loadingLayout.setVisibility(View.GONE);
        optionLayout.setVisibility(View.VISIBLE);
        if (unreadThreads.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            noThreadText.setText(textResId);
            emptyLayout.setVisibility(View.VISIBLE);
            if (readOnly) {
                promptText.setVisibility(View.INVISIBLE);
            } else {
                promptText.setVisibility(View.VISIBLE);
            }
        }
        adapter.setMessages(unreadThreads);
        updateAdapter(unreadThreads);
        hideKeyboard();

        updateActivityState(false, false);
    }

    /**
     * Ignores taps on a null or empty list and positions past its end. For example, size 3 with
     * position 3 returns without opening anything.
     */
    private void openThreadAt(ArrayList<MessageItem> messages, int position) {
        if (messages != null && !messages.isEmpty()) {
            if (messages.size() <= position) {
                return;
            }
            hideKeyboard();
            openThread(position, messages);
        }
    }

    /**
     * Threads with unreadCount above 0 come first, then those at exactly 0. Each group is ordered
     * newest postDate first. For example, A(unread 2, oldest), B(0, newest), C(1, middle) give C,
     * A, B. A negative count falls in neither group and is dropped. A null postDate throws in the
     * comparator.
     */
    private static ArrayList<MessageItem> sortThreads(ArrayList<MessageItem> messages) {
        ArrayList<MessageItem> messageList = new ArrayList<>();
        List<MessageItem> unreadList = messages.stream().filter(item -> hasReplies(item)).sorted(Comparator.comparing(MessageItem::getCreatedDate)).collect(Collectors.toList());
        // The sort is stable, so reversing it also reverses the original order of threads with
        // equal dates.
        Collections.reverse(unreadList);
        List<MessageItem> readList = messages.stream().filter(item -> hasNoReplies(item)).sorted(Comparator.comparing(MessageItem::getCreatedDate)).collect(Collectors.toList());
        Collections.reverse(readList);

        messageList.addAll(unreadList);
        messageList.addAll(readList);

        return messageList;
    }

    private static boolean hasReplies(MessageItem item) {
        return item.getUnreadCount() > 0;
    }

    private static boolean hasNoReplies(MessageItem item) {
        return item.getUnreadCount() == 0;
    }

    /**
     * Rebinds item clicks to the list just handed to the adapter, so a position always indexes the
     * list on screen. The lambda keeps this exact list object, so reassigning allThreads later has
     * no effect until this is called again.
     */
    private void updateAdapter(ArrayList<MessageItem> messages) {
        adapter.setOnItemClickListener(position -> openThreadAt(messages, position));
    }

    private void showFabMenu(boolean showAnimation) {
        backgroundView.setVisibility(View.VISIBLE);
        postFab.setVisibility(View.VISIBLE);
        draftFab.setVisibility(View.VISIBLE);
        postLabel.setVisibility(View.VISIBLE);
        draftLabel.setVisibility(View.VISIBLE);
        addLabel.setVisibility(View.VISIBLE);

        if(showAnimation) {
            postFab.startAnimation(this.showAnimation);
            postLabel.startAnimation(this.showAnimation);
            draftFab.startAnimation(this.showAnimation);
            draftLabel.startAnimation(this.showAnimation);
            addLabel.startAnimation(this.showAnimation);

            ViewCompat.animate(addFab)
                    .rotation(135f)
                    .setDuration(200)
                    .start();
        }
    }

    /**
     * The views are set to GONE right after the animations start. Passing false just resets the
     * menu.
     */
    private void hideFabMenu(boolean showAnimation) {
        if(showAnimation) {
            postFab.startAnimation(this.hideAnimation);
            postLabel.startAnimation(this.hideAnimation);
            draftFab.startAnimation(this.hideAnimation);
            draftLabel.startAnimation(this.hideAnimation);
            addLabel.startAnimation(this.hideAnimation);

            ViewCompat.animate(addFab)
                    .rotationBy(-135f)
                    .setDuration(200)
                    .start();
        }

        backgroundView.setVisibility(View.GONE);
        postFab.setVisibility(View.GONE);
        draftFab.setVisibility(View.GONE);
        postLabel.setVisibility(View.GONE);
        draftLabel.setVisibility(View.GONE);
        addLabel.setVisibility(View.GONE);
    }

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View focusedView = requireActivity().getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (focusedView != null && imm != null) {
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    /**
     * Works only once onForumParsed has supplied forum. Before that a tap just closes the menu and
     * logs.
     */
    private void openDiscussion() {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        hideFabMenu(true);

        FAUtil.logSelectContent(
                FAUtil.EventCategory.DiscussionList,
                FAUtil.EventAction.TAP,
                "discussionlist_to_discussionmessage"
        );

        if (forum != null) {
            if(activity instanceof CourseSelectionActivity) {
                CourseSelectionActivity discussionActivity = (CourseSelectionActivity) activity;
                discussionActivity.openPostMessageEditor(forum, forumId, courseId, forumTitle);
            }
            else if(activity instanceof DiscussionActivity) {
                DiscussionActivity discussionActivity = (DiscussionActivity) activity;
                discussionActivity.openPostMessageEditor(forum);
            }
        }
    }

    /**
     * Nothing happens while offline. Results come back through onPostsLoaded or the failure
     * callbacks.
     */
    private void fetchDrafts(){
        if (!NetworkStatus.isOnline(getContext(), true)) {
            return;
        }
        threadLoader.loadDraftPosts(accountId, authToken, forumId, getContext(), this);
        loadingDialog = FragmentNavigator.showMessageDialog(getParentFragmentManager(), R.string.fetching_data, "");
    }

    /**
     * fid and courseId on the draft must parse as integers. Otherwise the outer catch logs the
     * error and no screen opens. A failed forum-item serialization is only logged, and the screen
     * still opens.
     */
    private void openNewPost(PostMsgItem postBean) {
        try {
            ForumItem postMessageItem = ForumItem.createDefault();

            Intent intent = new Intent(getContext(), PostMessageActivity.class);
            intent.putExtra("accountId", accountId);
            intent.putExtra("authToken", authToken);
            intent.putExtra("mMsgBeans", LetterCodec.serialize(postBean));
            intent.putExtra("mMid", postBean.getAuthorName());
            intent.putExtra("fid", Integer.valueOf(postBean.getFid()));
            intent.putExtra("courseId", Integer.valueOf(postBean.getCourseId()));

            try {
                intent.putExtra("SerializedForumItem", LetterCodec.serialize(postMessageItem));
            } catch (IOException e) {
                AppLog.error(e.getLocalizedMessage());
            }

            startActivityForResult(intent, 120);
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * fid and replyTo must be integer strings. An empty tree id becomes 0, and a non-numeric
     * course id becomes 0. An fid of 0 or less opens nothing.
     */
    private void openReply(final PostMsgItem postMsgBeans) {
        try {
            ForumItem postMessageItem = ForumItem.createDefault();

            int fid = Integer.parseInt(postMsgBeans.getFid());
            int replyTo = Integer.parseInt(postMsgBeans.getReplyTo());

            int treeid = 0;
            if (!StringUtil.isEmpty(postMsgBeans.getTreeid())) {
                treeid = Integer.parseInt(postMsgBeans.getTreeid());
            }

            // Use courseId only if it is a number
            int courseId = 0;
            if (StringUtil.isNumeric(postMsgBeans.getCourseId())) {
                courseId = Integer.parseInt(postMsgBeans.getCourseId());
            }

            if (fid > 0) {
                Intent intent = new Intent(getContext(), MessageReplyActivity.class);
                intent.putExtra("accountId", accountId);
                intent.putExtra("authToken", authToken);
                intent.putExtra("version", 1);
                intent.putExtra("fid", fid);
                intent.putExtra("title", "");
                intent.putExtra("treeid", treeid);
                intent.putExtra("courseId", courseId);
                intent.putExtra("mMsgBeans", LetterCodec.serialize(postMsgBeans));
                intent.putExtra("replyto", replyTo);
                try {
                    intent.putExtra("SerializedForumItem", LetterCodec.serialize(postMessageItem));
                } catch (IOException e) {
                    AppLog.error(e.getLocalizedMessage());
                }

                startActivityForResult(intent, 120);
            }
        } catch (Exception e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }

    /**
     * The popup spans the screen width minus 8 dp on each side and is offset 8 dp right and down
     * from the anchor. For example, a 1080 px wide screen at 3x density gives 24 px margins and a
     * 1032 px popup.
     */
    private void showDiscussionMenu(View anchorView) {
        View popupView = LayoutInflater.from(requireContext()).inflate(R.layout.menu_discussion, null);

        int w = ListUtil.dpToPx(requireContext(), 8);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int deviceWidth = displayMetrics.widthPixels;

        int popupWidth = deviceWidth - (w * 2);
        int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

        popupWindow = new PopupWindow(popupView, popupWidth, popupHeight, true);
        popupWindow.setElevation(10);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchorView, w, w);

        TextView tvMarkAllAsRead = (TextView) popupView.findViewById(R.id.tvMarkAllAsRead);
        TextView tvMarkAllAsUnread = (TextView) popupView.findViewById(R.id.tvMarkAllAsUnread);

        tvMarkAllAsRead.setOnClickListener(v -> markAllAsRead(v));
        tvMarkAllAsUnread.setOnClickListener(v -> markAllAsUnread(v));

        View llParticipions = popupView.findViewById(R.id.llParticipions);
        llParticipions.setOnClickListener(v -> openParticipants(v));

        SwitchCompat favoriteSwitch = (SwitchCompat) popupView.findViewById(R.id.switchFavorite);
        // The checked state is set before the listener is attached, so showing the menu never
        // opens the confirm dialog.
        favoriteSwitch.setChecked(favorite);
        favoriteSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onFavoriteToggled(buttonView, isChecked));
        // Participant visibility is decided only on the first tab of CourseSelectionActivity.
        // Elsewhere the layout's own setting applies.
        if ((requireActivity() instanceof CourseSelectionActivity && ((CourseSelectionActivity) requireActivity()).isOnFirstTab())) {
            if (readOnly) {
                llParticipions.setVisibility(View.GONE);
            } else {
                llParticipions.setVisibility(View.VISIBLE);
            }
        }
    }

    private void markAllAsRead(View view) {
        // The list reloads without the full-screen loading layout after this request.
        skipRefresh = true;
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        // The forum id is sent as a string. The final flag is true for read and false for unread.
        ForumMarkRequest request = new ForumMarkRequest(accountId, authToken, "forum", "" + forumId, true);
        viewModel.fetchByFilter(request);
    }

    private void markAllAsUnread(View view) {
        skipRefresh = true;
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        ForumMarkRequest request = new ForumMarkRequest(accountId, authToken, "forum", "" + forumId, false);
        viewModel.fetchByFilter(request);
    }

    private void openParticipants(View view){
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }

        final Intent intent = new Intent(requireContext(), GroupParticipantActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("courseId", courseId);
        intent.putExtra("fid", forumId);
        intent.putExtra("roleType", roleType);
        intent.putExtra("title", forumTitle + " " + getString(R.string.participant));
        startActivity(intent);
    }

    /**
     * Callback to open a topic in discussion list activity
     */
    public interface DiscussionSelectListener {
        void onThreadSelected(String accountId, String authToken, MessageItem selectedThread,
                              PostMsgItem posts, ForumItem forum, int roleType, boolean ratingEnabled);
    }

    /**
     * Anchored on the activity toolbar. The click is always consumed.
     */
    private boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.menuDiscussion) {
            showDiscussionMenu(requireActivity().findViewById(R.id.toolBar));
        }
        return true;
    }

    /**
     * A true argument means registering, with the register title and message. OK passes that same
     * flag on to postComment. The caller adds the cancel button.
     */
    private AlertDialog.Builder buildFavoriteDialog(boolean isDeleteFavorite) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final boolean deletePost = isDeleteFavorite;

        alertDialog.setTitle(isDeleteFavorite ?
                R.string.registerFavoriteForum : R.string.deleteFavoriteForum
        );

        alertDialog.setMessage(isDeleteFavorite ?
                R.string.registerFavoriteForumComment : R.string.deleteFavoriteForumComment
        );

        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton(R.string.ok_button, (dialog, which) -> onFavoriteConfirmed(deletePost, dialog, which));
        return alertDialog;
    }

    /**
     * The tap is logged even when the guards below return early.
     */
    private void onFavoriteToggled(CompoundButton buttonView, boolean isChecked) {
        FAUtil.logSelectContent(
                FAUtil.EventCategory.DiscussionTop,
                FAUtil.EventAction.SELECT,
                "discussiontop_new notification_tap"
        );
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (NetworkStatus.isOffline(getActivity(), false)) {
            stopRefreshing();
            return;
        }
        AlertDialog.Builder deleteForumDialog = buildFavoriteDialog(isChecked);
        deleteForumDialog.setNegativeButton(R.string.cancel, null);
        AlertDialog alert = deleteForumDialog.create();
        alert.setOnShowListener(dialog -> styleDialogButtons(alert, dialog));
        alert.show();
    }

    /**
     * Dialog buttons exist only once the dialog is shown, which is why styling waits for the show
     * listener.
     */
    private void styleDialogButtons(AlertDialog alert, DialogInterface dialog) {
        Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(getResources().getColor(
                R.color.option_button_activated, null
        ));

        Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(getResources().getColor(
                R.color.option_button_activated, null
        ));
    }

    private void onFavoriteConfirmed(boolean isFavorite, DialogInterface dialog, int which) {
        FAUtil.logSelectContent(
                FAUtil.EventCategory.DiscussionTop,
                FAUtil.EventAction.ACTION,
                "discussiontop_new notification_change"
        );
        postComment(forumId, isFavorite);
    }

    //region data fetch handlers
    private void onThreadsResponse(Object object){
        loadingLayout.setVisibility(View.GONE);
        stopRefreshing();
        if (object != null) {
            String json = new Gson().toJson(object);
            com.google.gson.JsonObject jObject = new com.google.gson.JsonParser().parse(json).getAsJsonObject();
            try {
                JSONObject jsonObject = new JSONObject(jObject.toString());
                threadCache.handleThreads(jsonObject, forumId);
            } catch (JSONException e) {
                AppLog.errorTagged(DiscussionListFragment.class, e.getMessage());
            }
        }
    }

    /**
     * Turns the forum-detail response into readOnly, favorite, ratingEnabled and the add button's
     * visibility. A missing "favorite" or "readonly" key reads as false. If "forumprofile" is
     * absent, ratingEnabled keeps its earlier value. If "feedback" exists without
     * "feedbackMethod", getString throws, so the rest of this block is skipped: readOnly stays as
     * it was and openFromMail stays pending.
     */
    private void onForumProfileResponse(Object object){
        stopRefreshing();
        if (object != null) {
            String json = new Gson().toJson(object);
            com.google.gson.JsonObject jObject = new com.google.gson.JsonParser().parse(json).getAsJsonObject();
            try {
                JSONObject jsonObject = new JSONObject(jObject.toString());
                favorite = jsonObject.optBoolean("favorite");
                boolean r = jsonObject.optBoolean("readonly");
                if (jsonObject.has("forumprofile")) {
                    if (jsonObject.getJSONObject("forumprofile").has("feedback")) {
                        feedbackMethod = jsonObject.getJSONObject("forumprofile").getJSONObject("feedback").getString("feedbackMethod");
                        if ("rate".equals(feedbackMethod)) {
                            ratingEnabled = true;
                        } else {
                            ratingEnabled = false;
                        }
                    } else {
                        ratingEnabled = false;
                    }
                }
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.JAPAN);
                // These extreme dates stand in for a missing bound, so an absent start or end
                // never limits posting. If a parse fails, the bounds already set are kept. For
                // example, a start that parsed before a bad end leaves the end unbounded.
                Date startTime = new Date(Long.MIN_VALUE);
                Date endTime = new Date(Long.MAX_VALUE);
                String start = jsonObject.optString("start");
                String end = jsonObject.optString("end");
                try {
                    if (!StringUtil.isEmpty(start)) {
                        startTime = simpleDateFormat.parse(start);
                    }
                    if (!StringUtil.isEmpty(end)) {
                        endTime = simpleDateFormat.parse(end);
                    }
                } catch (Exception ignore) {
                }

                Date currentTime = new Date();
                // Role types 2 and 3 may post until the end time; 1, 4 and 5 only between start and end
                switch (roleType) {
                    case 2:
                    case 3:
                        // Not before the end means the end time itself is already closed. With
                        // both bounds missing and "readonly" false, roles 2 and 3 can post.
                        if (r || !currentTime.before(endTime)) {
                            readOnly = true;
                            addFab.setVisibility(View.GONE);
                        } else {
                            readOnly = false;
                            addFab.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 1:
                    case 4:
                    case 5:
                        // Both bounds are exclusive here. For example, role 4 with no start, an
                        // end in the future and "readonly" false can post. At exactly the start
                        // instant it cannot.
                        if (!r && currentTime.after(startTime) && currentTime.before(endTime)) {
                            readOnly = false;
                            addFab.setVisibility(View.VISIBLE);
                        } else {
                            readOnly = true;
                            addFab.setVisibility(View.GONE);
                        }
                        break;
                    // Role 0, the default when no role was stored for the account, lands here and
                    // is always read-only.
                    default:
                        readOnly = true;
                        addFab.setVisibility(View.GONE);
                }
                // The mail hand-off runs only once per fragment. The flag is cleared so later
                // detail responses don't repeat it.
                if (openFromMail) {
                    if (getActivity() instanceof CourseSelectionActivity) {
                        ((CourseSelectionActivity) getActivity()).handleOpenFromMail();
                    }
                    openFromMail = false;
                }
            } catch (JSONException e) {
                AppLog.errorTagged(DiscussionListFragment.class, e.getMessage());
            }

        }
        // The menu item is shown even when the response object was null.
        if(discussionMenuItem != null){
            discussionMenuItem.setVisible(true);
        }
    }

    /**
     * Shown only when the event is enabled, the fragment is attached and no other dialog is marked
     * as showing.
     */
    private void onNetworkEvent(LabelFlag networkEvent){
        if (networkEvent.getEnabled() && getContext() != null && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Same guards as onRefresh, but the swipe indicator is never started here.
     */
    private void onRefreshRequested(MarkResult refreshEvent){
        if (isDetached() || getActivity() == null) {
            return;
        }

        if (NetworkStatus.isOffline(getActivity(), false)) {
            stopRefreshing();
            return;
        }

        getActivity().invalidateOptionsMenu();

        if(!skipRefresh){
            loadingLayout.setVisibility(View.VISIBLE);
        }
        else{
            skipRefresh = false;
        }
        threadCache.removeThreads(forumId);
        viewModel.fetchTag(accountId, authToken, forumId, messageType);
    }

    /**
     * Picks the failure text for the current filter.
     */
    private void showLoadFailure() {
        if (showUnreadOnly) {
            showUnreadEmptyState(R.string.failed_no_unread_threads);
        } else {
            showEmptyState(R.string.failed_to_retrieve_threads);
        }
    }

}
