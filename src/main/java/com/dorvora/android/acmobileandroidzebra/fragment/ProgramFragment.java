/*
 * Shows a course's discussion list with filter buttons and a keyword search, and opens the chosen
 * forum through the host's listener. The list starts as a copy of the hosting activity's items,
 * and the activity later pushes refiltered lists back through a NavigationListener; whatever list
 * is current is edited in place because the adapter holds the same ArrayList. Tapping an item
 * works out whether the forum is writable from its date window, then hands off to
 * LectureListener.openDiscussion. Keyword searches go through ReactionViewModel, and its LiveData
 * feeds onSearchResults and the error dialog; dismissing that dialog runs the search again.
 * Favorite toggles ask for confirmation first, then post through CommentPostTask2 and re-select
 * the host's filter.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.adapter.SearchResultAdapter;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.DiscussionTopListAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemBbs;
import com.dorvora.android.acmobileandroidzebra.courseitems.TxCourseItemGroup;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.dorvora.android.acmobileandroidzebra.util.WrapCustomLinearLayout;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import app.dialog.DismissListener;
import app.locale.LocaleStrings;
import api.model2.LabelFlag;
import app.net.DialogPrefs;
import search.SearchItem;
import search.SearchResult;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import app.async.CommentPostTask2;
import app.course.BooleanStateViewModel;
import app.course.ReactionViewModel;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Serves as the swipe-refresh listener, the list adapter's item-action listener and the error
 * dialog's dismiss listener; errorDialog is inherited from ErrorDialogFragment.
 */
public class ProgramFragment extends ErrorDialogFragment implements SwipeRefreshLayout.OnRefreshListener,
        DiscussionTopListAdapter.OnItemActionListener, DismissListener {

    /**
     * May be null when the no-arg constructor is used; every use in this class checks for null
     * first, so those calls are simply skipped.
     */
    private LectureTopFragment.LectureListener listener;
    private View rootView;
    /**
     * Raw list holding mixed item types (CourseItemBbs, TxCourseItemBbs and the group types). The
     * adapter keeps this same instance, so after onCreateView it is only changed with
     * clear/addAll, never reassigned.
     */
    private ArrayList discussionItems;
    private DiscussionTopListAdapter discussionAdapter;
    private int courseId;
    private RecyclerView discussionListView;
    private RecyclerView searchRecyclerView;
    private LinearLayoutCompat searchLayout;
    private EditText searchEditText;
    private ImageView searchClearButton;
    private TextView cancelButton;
    private String accountId;
    private String authToken;
    private String startDate;
    private String endDate;
    /**
     * Boxed flag from arguments or saved state; onDiscussionListLoaded sets it to false after it
     * has opened the linked forum.
     */
    private Boolean isOpenFromLink = false;
    /**
     * Forum id to open when the fragment was opened from a link; matched against each item's
     * getForumId().
     */
    private int initialForumId;
    private Button allButton;
    private Button openButton;
    private Button unreadButton;
    private Button endedButton;
    private LinearLayoutManager layoutManager;
    SearchResultAdapter searchAdapter;
    private TextView noSearchDataText;
    private RelativeLayout progressBar;
    private LinearLayout noDiscussionLayout;
    private TextView noDiscussionText;
    private int roleType;
    /**
     * The four filter button handlers ignore taps while this is true.
     */
    public boolean isFiltering = false;
    private PopupWindow popupWindow;
    private BooleanStateViewModel filterViewModel;
    /**
     * itemId, forumId, forumTitle and readOnly are scratch values written by onItemClick and
     * openDiscussionFromLink just before openDiscussion is called.
     */
    private int itemId;
    private int forumId;
    private String forumTitle;
    private Boolean readOnly;
    /**
     * Currently selected filter. It stays null until setFilter runs or the CourseSelectionActivity
     * branch of onCreateView assigns it, and onDiscussionListLoaded and toggleFavorite both fall
     * back to the view-model flag when it is null.
     */
    private CourseItemFilter courseFilter;
    private LinearLayout loadingLayout;
    private ReactionViewModel discussionViewModel;

    /**
     * Setting empty text fires afterTextChanged, which resets searchKeyword to "" and hides the
     * clear button.
     */
    private void clearSearchText(View view) {
        searchEditText.setText("");
    }

    /**
     * When the system recreates the fragment it uses this constructor, so listener stays null and
     * every listener-driven call is skipped.
     */
    public ProgramFragment() {
    }

    public ProgramFragment(LectureTopFragment.LectureListener listener) {
        this.listener = listener;
    }


    /**
     * Shared by reference with searchAdapter; onSearchResults refills it in place.
     */
    private ArrayList<SearchItem> searchResults = new ArrayList<>();

    /**
     * Packs session values under fixed keys: aid→accountId, t→authToken, c→courseId, s→start,
     * e→end, plus fid, roleType and isOpenFromLink. filter must be non-null because getStatus() is
     * called on it, and it is stored only here: onSaveInstanceState does not save it.
     */
    public static Fragment newInstance(
            String aid,
            String t,
            int c,
            int fid,
            Boolean isOpenFromLink,
            String s,
            String e,
            int roleType,
            CourseItemFilter filter,
            LectureTopFragment.LectureListener listener) {
        Fragment fragment = new ProgramFragment(listener);
        Bundle args = new Bundle();
        args.putInt("filter", filter.getStatus());
        args.putInt("courseId", c);
        args.putString("accountId", aid);
        args.putString("authToken", t);
        args.putInt("roleType", roleType);
        args.putString("start", s);
        args.putString("end", e);
        args.putBoolean("isOpenFromLink", isOpenFromLink);
        args.putInt("fid", fid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Activates exactly one of the four buttons and records the choice. It does not refilter the
     * list; callers that need that also call changeCourseItemFilter on the activity.
     */
    private void setFilter(CourseItemFilter filter) {
        this.courseFilter = filter;
        allButton.setActivated(filter == CourseItemFilter.ALL);
        openButton.setActivated(filter == CourseItemFilter.OPEN);
        unreadButton.setActivated(filter == CourseItemFilter.UNREAD);
        endedButton.setActivated(filter == CourseItemFilter.CLOSED);
    }

    /**
     * Uses the same keys as newInstance so onCreateView can read either source with identical
     * names. The filter is not saved and is read from the arguments each time.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("courseId", courseId);
        savedInstanceState.putString("accountId", accountId);
        savedInstanceState.putString("authToken", authToken);
        savedInstanceState.putInt("roleType", roleType);
        savedInstanceState.putString("start", startDate);
        savedInstanceState.putString("end", endDate);
        savedInstanceState.putBoolean("isOpenFromLink", isOpenFromLink);
        savedInstanceState.putInt("fid", initialForumId);
    }

    /**
     * Only updates the button state and courseFilter; the list content is left as it is.
     */
    public void applyFilter(CourseItemFilter courseItemFilter) {
        setFilter(courseItemFilter);
    }

    /**
     * Runs only under NavigationActivity. Under CourseSelectionActivity the buttons get neither
     * listeners nor an activated state from here.
     */
    private void setupFilterButtons() {
        if (!(getActivity() instanceof NavigationActivity)) {
            return;
        }
        NavigationActivity activity = (NavigationActivity) getActivity();
        SharedPreferences preferences = getContext().getSharedPreferences("FilterSave", Context.MODE_PRIVATE);
        // The stored value defaults to 1. Only 3 selects CLOSED; any other value defers to the
        // shared flag. For example, a stored 3 gives CLOSED, a stored 2 with the flag true gives
        // ALL, and a stored 2 with the flag null gives OPEN.
        int filter = preferences.getInt("courseFilter", 1);

        if (filter == 3) {
            setFilter(CourseItemFilter.CLOSED);
        } else {
            // A null flag value counts as false, so OPEN is the default.
            if (filterViewModel.getFlag().getValue() != null && filterViewModel.getFlag().getValue()) {
                setFilter(CourseItemFilter.ALL);
            } else {
                setFilter(CourseItemFilter.OPEN);
            }
        }
        // Each handler captures this activity so it can ask it to refilter.
        allButton.setOnClickListener(v -> filterAll(activity, v));

        unreadButton.setOnClickListener(v -> filterUnread(activity, v));

        openButton.setOnClickListener(v -> filterOpen(activity, v));

        endedButton.setOnClickListener(v -> filterClosed(activity, v));
    }

    /**
     * Builds the view in a fixed order: error dialog, view models, host wiring, session values,
     * view binding, filter buttons, adapters, then observers. setupFilterButtons must follow
     * findViewById because setFilter touches the buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        TextUtil mErrorTextUtil = null;
        // The dialog is created only once per fragment. getDisplayLanguage() names the language in
        // the default locale's own language, so only an English default locale yields "English";
        // every other locale gets the ERROR_JAPAN text.
        if (this.errorDialog == null) {
            if (Locale.getDefault().getDisplayLanguage().equals("English")) {
                mErrorTextUtil = TextUtil.ERROR_ENG;
            } else {
                mErrorTextUtil = TextUtil.ERROR_JAPAN;
            }
            errorDialog = app.dialog.ErrorDialogFragment.newInstance(mErrorTextUtil.getString(), requireContext());
        }
        // Dismissing the error dialog calls onDismiss, which runs the search again.
        this.errorDialog.setDismissListener(this);

        // Requires the arguments set by newInstance; this filter is used only for the empty-state
        // text at the end.
        int currentFilter = getArguments().getInt("filter");
        CourseItemFilter filter = CourseItemFilter.getFilter(currentFilter);
        // Scoped to the activity, so the ALL/OPEN flag is shared with other fragments of the same
        // activity.
        filterViewModel = new ViewModelProvider(requireActivity()).get(BooleanStateViewModel.class);
        rootView = inflater.inflate(R.layout.fragment_discussion_top, container, false);
        if (getActivity() instanceof NavigationActivity) {
            NavigationActivity activity = (NavigationActivity) getActivity();
            // Copies the activity's list, so later changes reach this fragment only through
            // onItemsFiltered.
            discussionItems = new ArrayList<>(activity.bbsItems);
            // The activity calls this after refiltering. The contents are replaced in place so the
            // adapter's list instance stays valid, and when the list is empty the filter-specific
            // no-discussion text is shown.
            activity.setNavigationListener(new NavigationActivity.NavigationListener() {

                @Override
                public void onItemsFiltered(ArrayList filteredItems, CourseItemFilter filter) {
                    discussionItems.clear();
                    discussionItems.addAll(filteredItems);
                    onDataRefreshed();
                    discussionAdapter.notifyDataSetChanged();
                    if (discussionItems.size() > 0) {
                        noDiscussionLayout.setVisibility(View.GONE);
                    } else {
                        noDiscussionLayout.setVisibility(View.VISIBLE);
                        noDiscussionText.setText(LocaleStrings.getLocalizedString(getContext(), filter.getNoDiscussionText()));
                    }
                }
            });

        } else if (getActivity() instanceof CourseSelectionActivity) {
            CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
            // With more than 3 items the listener's controls are set to (false, false, 2),
            // otherwise to (true, true, 2). For example, 4 items disable them and 3 enable them;
            // the same threshold recurs below.
            discussionItems = new ArrayList<>(((CourseSelectionActivity) getActivity()).discussionItems);
            if (listener != null) {
                if (discussionItems.size() > 3)
                    listener.setControlsEnabled(false, false, 2);
                else
                    listener.setControlsEnabled(true, true, 2);
            }
            // CourseSelectionActivity also takes a NavigationActivity.NavigationListener and gets
            // the same in-place refresh logic.
            activity.setNavigationListener(new NavigationActivity.NavigationListener() {

                @Override
                public void onItemsFiltered(ArrayList filteredItems, CourseItemFilter filter) {
                    discussionItems.clear();
                    discussionItems.addAll(filteredItems);
                    onDataRefreshed();
                    discussionAdapter.notifyDataSetChanged();
                    if (discussionItems.size() > 0) {
                        noDiscussionLayout.setVisibility(View.GONE);
                    } else {
                        noDiscussionLayout.setVisibility(View.VISIBLE);
                        noDiscussionText.setText(LocaleStrings.getLocalizedString(getContext(), filter.getNoDiscussionText()));
                    }
                }
            });
        }

        // Saved state takes precedence over arguments, so values survive recreation even though
        // the arguments are read first elsewhere.
        if (savedInstanceState != null) {
            courseId = savedInstanceState.getInt("courseId");
            accountId = savedInstanceState.getString("accountId");
            authToken = savedInstanceState.getString("authToken");
            roleType = savedInstanceState.getInt("roleType");
            startDate = savedInstanceState.getString("start");
            endDate = savedInstanceState.getString("end");
            isOpenFromLink = savedInstanceState.getBoolean("isOpenFromLink");
            initialForumId = savedInstanceState.getInt("fid");
        } else {
            courseId = getArguments().getInt("courseId");
            accountId = getArguments().getString("accountId");
            authToken = getArguments().getString("authToken");
            roleType = getArguments().getInt("roleType");
            startDate = getArguments().getString("start");
            endDate = getArguments().getString("end");
            isOpenFromLink = getArguments().getBoolean("isOpenFromLink");
            initialForumId = getArguments().getInt("fid");
        }

        discussionListView = rootView.findViewById(R.id.discussion_top_listview);
        searchRecyclerView = rootView.findViewById(R.id.rvSearchDiscussion);
        searchLayout = rootView.findViewById(R.id.llSearchDiscussion);
        searchEditText = rootView.findViewById(R.id.edSearchDiscussion);
        searchClearButton = rootView.findViewById(R.id.ivClearText);
        loadingLayout = rootView.findViewById(R.id.llLoading);
        cancelButton = rootView.findViewById(R.id.tvCancel);
        noSearchDataText = rootView.findViewById(R.id.tvNoDataSearch);
        noDiscussionLayout = rootView.findViewById(R.id.nodiscussionLinLa);
        noDiscussionText = rootView.findViewById(R.id.nodiscussionText);
        allButton = rootView.findViewById(R.id.all_discussion);
        openButton = rootView.findViewById(R.id.open_discussion);
        unreadButton = rootView.findViewById(R.id.unread_discussion);
        endedButton = rootView.findViewById(R.id.ended_discussion);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Must come after the buttons are bound; otherwise setFilter would act on null views.
        setupFilterButtons();

        // The adapter receives discussionItems itself, which is why later updates are clear/addAll
        // followed by notifyDataSetChanged.
        discussionAdapter = new DiscussionTopListAdapter(getContext(), discussionItems);
        discussionAdapter.setListener(this);
        discussionListView.setAdapter(discussionAdapter);
        WrapCustomLinearLayout custom = new WrapCustomLinearLayout(requireContext());
        discussionListView.setLayoutManager(custom);
        discussionAdapter.notifyDataSetChanged();
        // The list already comes from the host, so no loading indicator is needed at this point.
        progressBar.setVisibility(View.GONE);

        // Opens the linked forum right away using the host's items. The flag stays set here;
        // onDiscussionListLoaded clears it.
        if (isOpenFromLink) {
            openDiscussionFromLink(initialForumId);
        }


        // Scoped to this fragment, unlike filterViewModel.
        discussionViewModel = new ViewModelProvider(this).get(ReactionViewModel.class);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Keeps searchKeyword in step with the field; it is always a non-null string, and
                // the clear button shows only when it is non-empty.
                searchKeyword = editable.toString();
                if (!searchKeyword.equals("")) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.GONE);
                }
            }
        });
        searchClearButton.setOnClickListener(v -> clearSearchText(v));
        searchEditText.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));

        searchAdapter = new SearchResultAdapter(requireContext(), searchResults);
        searchAdapter.setOnItemClickListener(v -> openDiscussionActivity(v));
        searchRecyclerView.setAdapter(searchAdapter);
        layoutManager = new LinearLayoutManager(requireContext());
        searchRecyclerView.setLayoutManager(layoutManager);
        searchRecyclerView.setHasFixedSize(true);
        // Uses the current size of searchResults, which is 0 on a new fragment.
        searchRecyclerView.setItemViewCacheSize(searchResults.size());
        // Observers use the view lifecycle owner, so they stop when the view is destroyed and are
        // re-added on the next onCreateView.
        discussionViewModel.searchResult.observe(getViewLifecycleOwner(), result -> onSearchResults(result));
        cancelButton.setOnClickListener(view -> onSearchCancel(view));
        discussionViewModel.errorLiveData.observe(getViewLifecycleOwner(), labelFlag -> handleNetworkEvent(labelFlag));

        // Under CourseSelectionActivity with a listener, the start filter is ALL when the shared
        // flag is true and OPEN otherwise. The activity and the listener are told, and
        // courseFilter is set directly rather than through setFilter, so no button is activated
        // here.
        if (getActivity() instanceof CourseSelectionActivity && listener != null) {
            CourseSelectionActivity activity = (CourseSelectionActivity) getActivity();
            if (filterViewModel.getFlag().getValue() != null && filterViewModel.getFlag().getValue()) {
                activity.selectFilter(CourseItemFilter.ALL, 2);
                listener.setCourseFilter(CourseItemFilter.ALL);
                courseFilter = CourseItemFilter.ALL;
            } else {
                activity.selectFilter(CourseItemFilter.OPEN, 2);
                listener.setCourseFilter(CourseItemFilter.OPEN);
                courseFilter = CourseItemFilter.OPEN;
            }
        }

        // A null list counts as empty here too. The text comes from the argument filter, not from
        // the courseFilter just chosen.
        if (discussionItems == null || discussionItems.isEmpty()) {
            noDiscussionLayout.setVisibility(View.VISIBLE);
            noDiscussionText.setText(LocaleStrings.getLocalizedString(getContext(), filter.getNoDiscussionText()));
        }

        return rootView;
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Asks for confirmation before changing a favorite: the delete title and message are shown
     * when isFavorite is true, the register ones when it is false. When offline, onDataRefreshed
     * is called and no dialog appears.
     */
    @Override
    public void onBellToggle(Object item, Boolean isFavorite) {
        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.SELECT, "discussiontop_new notification_tap");
        // Skips everything once the fragment is detached or has no activity, since the dialog
        // needs an activity context.
        if (!isDetached() && getActivity() != null) {
            if (!NetworkStatus.isOffline(getActivity(), false)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(isFavorite ? R.string.deleteFavoriteForum :
                        R.string.registerFavoriteForum);
                builder.setMessage(isFavorite ? R.string.deleteFavoriteForumComment :
                        R.string.registerFavoriteForumComment);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.ACTION, "discussiontop_new notification_change");
                        // The change is sent only from the positive button; cancel just closes the
                        // dialog.
                        toggleFavorite(item, isFavorite);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                // The buttons are recoloured in the show listener because getButton returns them
                // only once the dialog has been shown.
                dialog.setOnShowListener(dialogInterface -> applyDialogButtonColors(dialog, dialogInterface));

                dialog.show();
            } else {
                onDataRefreshed();
            }
        }
    }

    /**
     * Ignores positions outside the list. Only the two Bbs item types open anything; group items
     * and any other type fall through with no action.
     */
    @Override
    public void onItemClick(int position) {
        if (discussionItems == null || discussionItems.isEmpty())
            return;
        if (discussionItems.size() <= position)
            return;

        Object item = discussionItems.get(position);

        // sdf parses per-item timestamps with a zone offset; formatter parses the course-level
        // startDate/endDate in year/month/day form separated by slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.JAPAN);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
        // The extreme defaults make a missing bound open-ended. With no start value anywhere,
        // start stays at Long.MIN_VALUE, so current.after(start) is true.
        Date start = new Date(Long.MIN_VALUE);
        Date end = new Date(Long.MAX_VALUE);

        if (item instanceof CourseItemBbs) {
            CourseItemBbs itemBbs = (CourseItemBbs) item;
            itemId = itemBbs.getPosition();
            forumId = itemBbs.getForumId();
            forumTitle = itemBbs.getLink();

            readOnly = itemBbs.getReadOnly();
            // A readOnly item skips the date check and stays read-only. Only an item that is not
            // readOnly can become writable, and only inside its window.
            if (!readOnly) {
                try {
                    // The item's own start (getDetail) takes precedence over the course startDate,
                    // and its end (getThumbnailUrl) over endDate.
                    if (!StringUtil.isEmpty(itemBbs.getDetail())) {
                        start = sdf.parse(itemBbs.getDetail());
                    } else if (!StringUtil.isEmpty(startDate)) {
                        start = formatter.parse(startDate);
                    }

                    if (!StringUtil.isEmpty(itemBbs.getThumbnailUrl())) {
                        end = sdf.parse(itemBbs.getThumbnailUrl());
                    } else if (!StringUtil.isEmpty(endDate)) {
                        end = formatter.parse(endDate);
                    }

                    Date current = new Date();
                    // Both ends are strict: a time exactly equal to start or end counts as outside
                    // the window and is read-only.
                    if (current.after(start) && current.before(end))
                        readOnly = false;
                    else
                        readOnly = true;
                } catch (ParseException ignored) {
                    // Any date that fails to parse makes the forum read-only instead of failing
                    // the tap.
                    readOnly = true;
                }
            }

            // An item titled "ANN" is opened with forumType "1", any other title with "0"; the Tx
            // branch below passes "".
            if (itemBbs.getTitle().equals("ANN")) {
                openDiscussion(itemId, forumId, forumTitle, "1", readOnly, roleType, itemBbs.getFavorite());
            } else {
                openDiscussion(itemId, forumId, forumTitle, "0", readOnly, roleType, itemBbs.getFavorite());
            }
        } else if (item instanceof TxCourseItemBbs) {
            TxCourseItemBbs itemBbs = (TxCourseItemBbs) item;
            itemId = itemBbs.getPosition();
            forumId = itemBbs.getForumId();
            forumTitle = itemBbs.getName();
            String flag = itemBbs.getSubtitle3();

            // A TxCourseItemBbs can be writable only when getSubtitle3() is exactly "1" and the
            // current time falls inside its window; any other flag value, null included, makes it
            // read-only without checking dates.
            if (!StringUtil.isEmpty(flag) && flag.equals("1")) {
                try {
                    if (!StringUtil.isEmpty(itemBbs.getIdentifier())) {
                        // The Tx item's start comes from getIdentifier, its end from
                        // getThumbnailUrl, with the same course-level fallbacks as above.
                        start = sdf.parse(itemBbs.getIdentifier());
                    } else if (!StringUtil.isEmpty(startDate)) {
                        start = formatter.parse(startDate);
                    }

                    if (!StringUtil.isEmpty(itemBbs.getThumbnailUrl())) {
                        end = sdf.parse(itemBbs.getThumbnailUrl());
                    } else if (!StringUtil.isEmpty(endDate)) {
                        end = formatter.parse(endDate);
                    }

                    Date current = new Date();
                    if (current.after(start) && current.before(end))
                        readOnly = false;
                    else
                        readOnly = true;
                } catch (ParseException ignored) {
                    readOnly = true;
                }
            } else {
                readOnly = true;
            }

            openDiscussion(itemId, forumId, forumTitle, "", readOnly, roleType, itemBbs.getFavorite());
        }
    }

    public void onFavoriteStart() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 12 is handled, and only when the result carries this boolean extra set
        // to true.
        if (requestCode == 12) {
            if (data != null && data.getBooleanExtra("HasJustRead;", false)) {
                onRefresh();
            }
        }
    }

    public void onDataRefreshed() {

    }

    @Override
    public void onDismiss() {
        searchDiscussions();
    }

    /**
     * Shows the loading layout. The result arrives asynchronously through searchResult and is
     * handled in onSearchResults, which hides it again.
     */
    public void searchDiscussions() {
        loadingLayout.setVisibility(View.VISIBLE);
        discussionViewModel.searchWords(
                accountId,
                authToken,
                courseId,
                searchKeyword);
    }

    /**
     * Replaces the list with freshly loaded items, applies the unread filter locally when it is
     * selected, updates the controls and the empty state, then opens a pending linked forum.
     */
    public void onDiscussionListLoaded(ArrayList returnItems) {
        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.GET, "refresh_discussion_top");
        discussionItems.clear();
        discussionItems.addAll(returnItems);

        if (courseFilter == CourseItemFilter.UNREAD) {
            // Iterables.filter returns a lazy view over discussionItems, so it is copied into
            // tempItems before the source is cleared; clearing first would leave the view empty.
            Iterable<Object> filteredItems = Iterables.filter(discussionItems, input -> isUnreadItem(input));

            ArrayList<Object> tempItems = Lists.newArrayList(filteredItems);

            discussionItems.clear();
            discussionItems.addAll(tempItems);
        }

        if (listener != null) {
            if (discussionItems.size() > 3)
                listener.setControlsEnabled(false, false, 2);
            else
                listener.setControlsEnabled(true, true, 2);
        }

        // Chooses which filter's no-discussion text to show. When the argument filter and
        // courseFilter are both set and their statuses differ, courseFilter wins. When either is
        // null, the flag default is used. For example, arguments OPEN with courseFilter UNREAD
        // gives UNREAD text, while courseFilter null with the flag true gives ALL.
        int currentFilter = getArguments().getInt("filter");
        CourseItemFilter filter = CourseItemFilter.getFilter(currentFilter);
        CourseItemFilter defaultFilter;
        if (filterViewModel.getFlag().getValue() != null && filterViewModel.getFlag().getValue()) {
            defaultFilter = CourseItemFilter.ALL;
        } else {
            defaultFilter = CourseItemFilter.OPEN;
        }
        if (filter != null && courseFilter != null) {
            // getStatus() values are compared with equals, so the statuses are compared by value.
            if (!filter.getStatus().equals(courseFilter.getStatus())) {
                filter = courseFilter;
            }
        } else {
            filter = defaultFilter;
        }

        if (discussionItems.size() > 0) {
            noDiscussionLayout.setVisibility(View.GONE);
        } else {
            noDiscussionLayout.setVisibility(View.VISIBLE);
            noDiscussionText.setText(LocaleStrings.getLocalizedString(getContext(), filter.getNoDiscussionText()));
        }
        discussionAdapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        // Opens the linked forum once and clears the flag so later reloads do not open it again.
        if (isOpenFromLink) {
            openDiscussionFromLink(initialForumId);
            isOpenFromLink = false;
        }
    }

    /**
     * Sends !isFavorite to CommentPostTask2, so a true argument removes the favorite and a false
     * one adds it. Items of any other type send forum id 0.
     */
    void toggleFavorite(Object item, Boolean isFavorite) {
        onFavoriteStart();
        int itemRef = 0;
        if (item instanceof CourseItemBbs) {
            CourseItemBbs itemBbs = (CourseItemBbs) item;
            itemRef = itemBbs.getForumId();
        } else if (item instanceof TxCourseItemBbs) {
            TxCourseItemBbs itemBbs = (TxCourseItemBbs) item;
            itemRef = itemBbs.getForumId();
        }
        new CommentPostTask2(accountId, authToken, itemRef, !isFavorite,
                new CommentPostTask2.CommentPostListener() {
                    @Override
                    public void onResult(Boolean result, Exception e) {
                        // The result can arrive after the activity is gone; in that case no
                        // message or filter update is attempted.
                        if (!CampusUtils.isActivityAlive(getActivity())) {
                            return;
                        }
                        // Counts as failure when an exception was reported, the result is null, or
                        // it is false; only success shows the saved/deleted message.
                        if (e != null || result == null || !result) {
                            CampusUtils.showMessage(getActivity(), R.string.memo_failed);
                        } else {
                            CampusUtils.showMessage(getActivity(),
                                    isFavorite ? R.string.deletedFavorite :
                                            R.string.savedFavorite);
                        }
                        // After either outcome, a CourseSelectionActivity host re-selects the
                        // current filter, falling back to ALL or OPEN from the shared flag when
                        // courseFilter is null.
                        if (getActivity() instanceof CourseSelectionActivity) {
                            if (courseFilter != null) {
                                ((CourseSelectionActivity) getActivity()).selectFilter(courseFilter,2);
                            } else if (filterViewModel.getFlag().getValue() != null && filterViewModel.getFlag().getValue()) {
                                ((CourseSelectionActivity) getActivity()).selectFilter(CourseItemFilter.ALL,2);
                            } else {
                                ((CourseSelectionActivity) getActivity()).selectFilter(CourseItemFilter.OPEN,2);
                            }
                        }
                    }
                }).execute();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null-safe: does nothing when no popup exists.
     */
    public void dismissPopup() {
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * When offline, onDataRefreshed is called and nothing opens. When online without a listener,
     * nothing happens and no event is logged.
     */
    private void openDiscussion(int forumTreeId, int forumId, String forumTitle, String forumType, Boolean readOnly, int roleType, Boolean isExpanded) {
        if (NetworkStatus.isOffline(getActivity(), true)) {
            onDataRefreshed();
        } else {
            if (listener != null) {
                FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.SELECT, "open_discussion_list");
                listener.openDiscussion(forumTreeId, forumId, forumTitle, forumType, readOnly, roleType, isExpanded);
            }
        }
    }

    /**
     * Both dialog buttons get the same activated colour; getColor is called with a null theme.
     */
    private void applyDialogButtonColors(AlertDialog dialog, DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.option_button_activated, null));
    }

    /**
     * Finds the first item whose forum id equals fid by linear search, then applies the same
     * read-only rules and openDiscussion call as onItemClick. When nothing matches, item stays
     * null and nothing opens.
     */
    public void openDiscussionFromLink(int fid) {
        FAUtil.logSelectContent(FAUtil.EventCategory.DiscussionTop, FAUtil.EventAction.SELECT, "open_discussion_from_mail");
        Object item = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.JAPAN);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
        Date start = new Date(Long.MIN_VALUE);
        Date end = new Date(Long.MAX_VALUE);

        for (int index = 0; index < discussionItems.size(); index++) {
            Object candidate = discussionItems.get(index);
            // This loop-local forumId shadows the field, while the assignments after the loop
            // write to the field. Items of other types count as 0, so a fid of 0 can match a
            // non-Bbs item, which then fits neither branch below.
            int forumId = 0;
            if (candidate instanceof CourseItemBbs) {
                forumId = ((CourseItemBbs) candidate).getForumId();
            } else if (candidate instanceof TxCourseItemBbs) {
                forumId = ((TxCourseItemBbs) candidate).getForumId();
            }
            if (fid == forumId) {
                item = candidate;
                break;
            }
        }

        if (item instanceof CourseItemBbs) {
            CourseItemBbs itemBbs = (CourseItemBbs) item;
            itemId = itemBbs.getPosition();
            forumId = itemBbs.getForumId();
            forumTitle = itemBbs.getLink();
            readOnly = itemBbs.getReadOnly();
            if (!readOnly) {
                try {
                    if (!StringUtil.isEmpty(itemBbs.getDetail())) {
                        start = sdf.parse(itemBbs.getDetail());
                    } else if (!StringUtil.isEmpty(startDate)) {
                        start = formatter.parse(startDate);
                    }

                    if (!StringUtil.isEmpty(itemBbs.getThumbnailUrl())) {
                        end = sdf.parse(itemBbs.getThumbnailUrl());
                    } else if (!StringUtil.isEmpty(endDate)) {
                        end = formatter.parse(endDate);
                    }

                    Date current = new Date();
                    if (current.after(start) && current.before(end))
                        readOnly = false;
                    else
                        readOnly = true;
                } catch (ParseException ignored) {
                    readOnly = true;
                }
            }

            if (itemBbs.getTitle().equals("ANN")) {
                openDiscussion(itemId, forumId, forumTitle, "1", readOnly, roleType, itemBbs.getFavorite());
            } else {
                openDiscussion(itemId, forumId, forumTitle, "0", readOnly, roleType, itemBbs.getFavorite());
            }
        } else if (item instanceof TxCourseItemBbs) {
            TxCourseItemBbs itemBbs = (TxCourseItemBbs) item;
            itemId = itemBbs.getPosition();
            forumId = itemBbs.getForumId();
            forumTitle = itemBbs.getName();
            String flag = itemBbs.getSubtitle3();

            if (!StringUtil.isEmpty(flag) && flag.equals("1")) {
                try {
                    if (!StringUtil.isEmpty(itemBbs.getIdentifier())) {
                        start = sdf.parse(itemBbs.getIdentifier());
                    } else if (!StringUtil.isEmpty(startDate)) {
                        start = formatter.parse(startDate);
                    }

                    if (!StringUtil.isEmpty(itemBbs.getThumbnailUrl())) {
                        end = sdf.parse(itemBbs.getThumbnailUrl());
                    } else if (!StringUtil.isEmpty(endDate)) {
                        end = formatter.parse(endDate);
                    }

                    Date current = new Date();
                    if (current.after(start) && current.before(end))
                        readOnly = false;
                    else
                        readOnly = true;
                } catch (ParseException ignored) {
                    readOnly = true;
                }
            } else {
                readOnly = true;
            }
            openDiscussion(itemId, forumId, forumTitle, "", readOnly, roleType, itemBbs.getFavorite());
        }
    }

    /**
     * Group items always pass, so they stay in the unread view; a Bbs item passes only when
     * getOrder() is above 0. For example, order 0 is dropped and order 2 is kept; any other type
     * is dropped.
     */
    private static boolean isUnreadItem(Object item) {
        if (item instanceof CourseItemGroup || item instanceof TxCourseItemGroup) {
            return true;
        } else if (item instanceof CourseItemBbs) {
            return ((CourseItemBbs) item).getOrder() > 0;
        } else if (item instanceof TxCourseItemBbs) {
            return ((TxCourseItemBbs) item).getOrder() > 0;
        }

        return false;
    }

    /**
     * Each of the four filter handlers does nothing when its filter is already selected or while
     * isFiltering is true. It updates the buttons first, then asks the activity to refilter, and
     * the activity delivers the result through onItemsFiltered.
     */
    private void filterAll(NavigationActivity activity, View v) {
        if (courseFilter != CourseItemFilter.ALL && !isFiltering) {
            setFilter(CourseItemFilter.ALL);
            activity.changeCourseItemFilter(CourseItemFilter.ALL);
        }
    }

    private void filterUnread(NavigationActivity activity, View v) {
        if (courseFilter != CourseItemFilter.UNREAD && !isFiltering) {
            setFilter(CourseItemFilter.UNREAD);
            activity.changeCourseItemFilter(CourseItemFilter.UNREAD);
        }
    }

    private void filterOpen(NavigationActivity activity, View v) {
        if (courseFilter != CourseItemFilter.OPEN && !isFiltering) {
            setFilter(CourseItemFilter.OPEN);
            activity.changeCourseItemFilter(CourseItemFilter.OPEN);
        }
    }

    private void filterClosed(NavigationActivity activity, View v) {
        if (courseFilter != CourseItemFilter.CLOSED && !isFiltering) {
            setFilter(CourseItemFilter.CLOSED);
            activity.changeCourseItemFilter(CourseItemFilter.CLOSED);
        }
    }

    /**
     * Handles only the IME search action, returning true to consume it. An empty keyword shows a
     * toast instead of searching, and the keyboard is hidden in both cases. Any other action hides
     * both loading indicators and returns false so default handling continues.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (!Objects.equals(searchKeyword, "")) {
                loadingLayout.setVisibility(View.VISIBLE);
                discussionViewModel.searchWords(
                        accountId,
                        authToken,
                        courseId,
                        searchKeyword);
            } else {
                Toast.makeText(requireContext(), getString(R.string.please_enter_a_keyword), Toast.LENGTH_LONG).show();
            }
            hideKeyboard(requireContext(), searchEditText);
            return true;
        }
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * Opens a search hit straight in DiscussionActivity, always read-only and with version 0,
     * bypassing the listener. It also sets the static courseSwitched flag before starting.
     */
    private void openDiscussionActivity(SearchItem v) {
        int fid = v.forumId;
        Intent intent = new Intent(getActivity(), DiscussionActivity.class);
        intent.putExtra("accountId", accountId);
        intent.putExtra("authToken", authToken);
        intent.putExtra("version", 0);
        intent.putExtra("fid", fid);
        intent.putExtra("title", v.title);
        intent.putExtra("courseId", courseId);
        intent.putExtra("treeid", v.treeId);
        intent.putExtra("readOnly", true);
        intent.putExtra("messageID", v.messageId);
        intent.putExtra("mid", v.mid);
        intent.putExtra("directReturn", true);
        CourseSelectionActivity.courseSwitched = true;
        ForumItem item;
        try {
            // If serialization throws IOException, the error is logged and the activity starts
            // without the SerializedForumItem extra.
            item = ForumItem.createDefault();
            item.setTitle(v.title);
            item.setForumId(fid);
            item.setReadOnly(Boolean.TRUE);
            String serializedForumItem = LetterCodec.serialize(item);
            intent.putExtra("SerializedForumItem", serializedForumItem);
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }

        // clearForumState runs before startActivity when hosted by CourseSelectionActivity.
        if (requireActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) requireActivity()).clearForumState();
        }
        startActivity(intent);

    }

    /**
     * Hides both loading indicators first. A non-empty result replaces searchResults in place and
     * applies the more-than-3 controls threshold. A null or empty result shows the no-data text
     * and re-enables the controls, leaving the old searchResults in place but hidden.
     */
    private void onSearchResults(SearchResult result) {
        loadingLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        if (result != null) {
            if (result.items != null && result.items.size() > 0) {

                if (listener != null)
                    if (result.items.size() > 3)
                        listener.setControlsEnabled(false, false, 2);
                    else
                        listener.setControlsEnabled(true, true, 2);

                noSearchDataText.setVisibility(View.GONE);
                searchRecyclerView.setVisibility(View.VISIBLE);
                searchResults.clear();
                searchResults.addAll(result.items);
                searchAdapter.notifyDataSetChanged();
            } else {
                if (listener != null)
                    listener.setControlsEnabled(true, true, 2);

                searchRecyclerView.setVisibility(View.GONE);
                noSearchDataText.setVisibility(View.VISIBLE);
            }
        } else {
            if (listener != null)
                listener.setControlsEnabled(true, true, 2);

            searchRecyclerView.setVisibility(View.GONE);
            noSearchDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restores the controls based on the discussion list size, not the search results. Clearing
     * the text also resets searchKeyword through the text watcher, and focus is dropped before the
     * keyboard is hidden.
     */
    private void onSearchCancel(View view) {
        if (listener != null)
            if (discussionItems.size() > 3)
                listener.setControlsEnabled(false, false, 2);
            else
                listener.setControlsEnabled(true, true, 2);

        searchRecyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        noSearchDataText.setVisibility(View.GONE);
        searchEditText.setText("");
        searchEditText.clearFocus();
        hideKeyboard(requireContext(), searchEditText);
    }

    private void handleNetworkEvent(LabelFlag flag) {
        // Shows the error dialog only when the flag is enabled, a context is attached, the dialog
        // exists, and DialogPrefs reports that no dialog is already showing; flag itself must be
        // non-null.
        if (flag.getEnabled() && getContext() != null && this.errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            this.errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Declared down here, but being an instance field it is initialized before onCreateView reads
     * it; it starts as "".
     */
    private String searchKeyword = "";

    /**
     * Any exception from the input method lookup or call is logged with this class as the tag and
     * never reaches the caller.
     */
    public static void hideKeyboard(Context con, View view) {
        try {
            InputMethodManager imm = (InputMethodManager)con.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception e){
            AppLog.errorTagged(ProgramFragment.class, e.getMessage());
        }
    }

    ArrayList<Object> tempItems = new ArrayList<>();
}
