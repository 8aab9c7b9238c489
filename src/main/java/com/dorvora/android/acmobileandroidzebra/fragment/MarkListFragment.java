/*
 * Shows a course's marked forum entries in two lists: star ratings in one and mark tags in the
 * other, both loaded through the activity-scoped ForumViewModel. loadRates enters the loading
 * state and requests the "rate" data. When postLiveData delivers, applyCourseGroups groups the
 * entries by rating into courseKeys and requests the "context" data. When replyLiveData delivers,
 * applyTagGroups groups entries by tag into tagNames and ends the loading state. Adapters must
 * exist before the observers fire, because both callbacks notify them. Tapping a row swaps in a
 * MarkRateMessageFragment filtered by that rating or tag, and dismissing the error dialog reloads.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.adapter.MarkAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.StarMarkRateAdapter;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.course.ForumViewModel;
import app.net.DialogPrefs;
import api.model2.LabelFlag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import model.ForumPost;
import model.RateEntry;
import model.RateTag;
import model.RateTagValue;

/**
 * The errorDialog field used throughout is not declared here and is inherited from the superclass;
 * the class also acts as refresh, star, mark and dialog-dismiss listener.
 */
public class MarkListFragment extends com.dorvora.android.acmobileandroidzebra.fragment.ErrorDialogFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        StarMarkRateAdapter.OnStarSelectedListener,
        MarkAdapter.OnMarkClickListener,
        DismissListener {

    private RecyclerView markList;
    private ForumViewModel viewModel;
    /**
     * Rebuilt from each rating result; only its key set is read, to fill courseKeys.
     */
    private Map<Integer, List<RateEntry>> entriesByKey;

    private LinearLayout loadingLayout;
    private LinearLayout errorLayout;
    private LinearLayout noMarkLayout;
    private TextView noMarkPrompt;
    private ArrayList<Object> pendingItems = new ArrayList<>();

    private RecyclerView rateList;
    private MarkAdapter markAdapter;
    private StarMarkRateAdapter starAdapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Passed to StarMarkRateAdapter at construction and only cleared and refilled afterwards,
     * never reassigned, so the adapter is refreshed with notifyDataSetChanged.
     */
    private ArrayList<Integer> courseKeys = new ArrayList<>();
    /**
     * Same arrangement as courseKeys, but for MarkAdapter and tag names.
     */
    private ArrayList<String> tagNames = new ArrayList<>();
    private Map<String, List<RateEntry>> entriesByTag;
    private String accountId;
    private String authToken;
    private int courseCode;

    private AppCompatImageButton backButton;
    private TextView titleView;
    private View viewRight;
    private MarkListFragment self;

    public static Fragment newInstance(Integer courseCode, String Id, String authToken) {
        Fragment fragment = new MarkListFragment();
        Bundle args = new Bundle();
        // The key accountID must match the one read in onCreate. courseCode must not be null, because
        // putInt unboxes it.
        args.putString("accountID", Id);
        args.putString("authToken", authToken);
        args.putInt("courseCode", courseCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        accountId = args.getString("accountID");
        authToken = args.getString("authToken");
        // getInt returns 0 when the key is absent.
        courseCode = args.getInt("courseCode");

        self = this;
        viewModel = new ViewModelProvider(requireActivity()).get(ForumViewModel.class);

        // The dialog is built once. The language display name must be exactly "English" to get
        // English text; on a French device it reads "français", so the Japanese text is used.
        if (errorDialog == null) {
            Locale locale = Locale.getDefault();
            String lang = locale.getDisplayLanguage();
            String message = (lang.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString();
            errorDialog = ErrorDialogFragment.newInstance(message, requireContext());
        }
        // Set on each onCreate so that dismissing the dialog calls onDismiss, which reloads.
        errorDialog.setDismissListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager attaches the returned
        // view.
        View root = inflater.inflate(R.layout.fragment_archiveitem_list, container, false);

        markList = root.findViewById(R.id.list);
        markList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        noMarkLayout = root.findViewById(R.id.noMark);
        noMarkPrompt = root.findViewById(R.id.noMarkPrompt);

        errorLayout = root.findViewById(R.id.errMark);
        loadingLayout = root.findViewById(R.id.loading);
        rateList = root.findViewById(R.id.listMarkRate);

        swipeRefresh = root.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);

        backButton = root.findViewById(R.id.btBack);
        titleView = root.findViewById(R.id.tvTitle);
        viewRight = root.findViewById(R.id.viewRight);
        viewRight.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClicked);
        titleView.setText(getString(R.string.title_archive));
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The data is cleared and the adapters are notified before being dropped; onViewCreated
        // builds new adapters over the same lists.
        if (tagNames != null) {
            tagNames.clear();
        }
        if (courseKeys != null) {
            courseKeys.clear();
        }
        if (entriesByTag != null) {
            entriesByTag.clear();
        }
        if (entriesByKey != null) {
            entriesByKey.clear();
        }
        markAdapter.notifyDataSetChanged();
        starAdapter.notifyDataSetChanged();
        markAdapter = null;
        starAdapter = null;

        if (viewModel != null) {
            // Posting null means an observer attached by a later view receives null, which both
            // apply methods skip, instead of the previous result.
            viewModel.postLiveData.postValue(null);
            viewModel.replyLiveData.postValue(null);
        }
    }

    @Override
    public void onRefresh() {
        // A swipe reruns the whole two-request chain.
        loadRates();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display, loadRates runs both here and at the end of onViewCreated.
        loadRates();
        FAUtil.logScreenName(getActivity(), "MarkList");
    }

    @Override
    public void onStarSelected(int position) {
        if (courseKeys != null) {
            FragmentManager fm = getFragmentManager();
            // position indexes courseKeys in ascending order: with [1, 3], position 1 gives rating
            // 3, the title "3 " plus the stars string, and an empty tag.
            Fragment fragment = MarkRateMessageFragment.newInstance(courseCode, String.valueOf(courseKeys.get(position)) + " " + getString(R.string.stars), accountId, authToken, courseKeys.get(position), "");

            FragmentTransaction transaction = fm.beginTransaction();
            // Replaces the activity's rlHome container and adds the change to the back stack, so
            // popping returns to this list.
            transaction.replace(R.id.rlHome, fragment, "MarkRateMessageFragment");
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void onMarkClick(int position) {
        if (tagNames != null) {
            Fragment fragment;
            // Reserved tag names starting with an underscore map to localized titles; any other
            // tag is shown as its raw name.
            String title = switch (tagNames.get(position)) {
                case "_note" -> getString(R.string.note);
                case "_important" -> getString(R.string.important);
                case "_read_later" -> getString(R.string.read_later);
                case "_interested" -> getString(R.string.interested);
                case "_see_the_light" -> getString(R.string.see_the_light);
                case "_mark" -> getString(R.string.title_archive);
                case "_other" -> getString(R.string.other);
                default -> tagNames.get(position);
            };

            // Tag rows pass rating 0 together with the tag name, the reverse of star rows.
            fragment = MarkRateMessageFragment.newInstance(this.courseCode, title, this.accountId, this.authToken, 0, tagNames.get(position));

            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.rlHome, fragment, "MarkRateMessageFragment");

            transaction.addToBackStack(null);
            // Unlike onStarSelected, this commit does not throw if the activity state is already
            // saved, but the change may be lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    private void setupMarkList() {
        markAdapter = new MarkAdapter(requireContext(), tagNames);
        markAdapter.setOnMarkClickListener(this);
        markList.setAdapter(markAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        markList.setLayoutManager(layoutManager);
        markList.setHasFixedSize(true);

        // divider
        markList.addItemDecoration(new DividerItemDecoration(requireContext(), layoutManager.getOrientation()));
    }

    private void setupRateList() {
        starAdapter = new StarMarkRateAdapter(requireContext(), courseKeys);
        starAdapter.setListener(this);
        rateList.setAdapter(starAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        // Reverse layout puts item 0 at the bottom, so ascending keys [1, 3, 5] appear from the
        // top as 5, 3, 1.
        layoutManager.setReverseLayout(true);
        rateList.setLayoutManager(layoutManager);
        rateList.setHasFixedSize(true);

        rateList.addItemDecoration(new DividerItemDecoration(requireContext(), layoutManager.getOrientation()));
    }

    private void onBackClicked(View view) {
        // While offline, the back button does nothing and the list stays on screen.
        boolean isConnected = CampusUtils.isNetworkConnected(getActivity());
        if (isConnected) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
    }

    private void onErrorStateChanged(LabelFlag error) {
        // The dialog appears only when the error flag is enabled, the network is up, the dialog
        // exists, and DialogPrefs reports no other dialog showing.
        if (error.getEnabled() && CampusUtils.isNetworkConnected(requireContext()) && errorDialog != null
                && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * An entry with null tags yields "", which applyTagGroups later drops; otherwise the first
     * tag, value set and item are each read at index 0, so each must be non-empty.
     */
    private static String getTagName(RateEntry entry) {
        return entry.getTags() != null
                ? entry.getTags().get(0).getValueSet().getItems().get(0).getValue()
                : "";
    }

    /**
     * Entries without a rating get key 0, which applyCourseGroups removes from the list.
     */
    private static Integer getEntryKey(RateEntry entry) {
        return entry.getRate() != null ? entry.getRate().getValue().intValue() : 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both adapters are created before the observers are registered, because the observer
        // callbacks call notifyDataSetChanged on them.
        setupRateList();
        setupMarkList();

        // Bound to the view lifecycle, so deliveries stop once onDestroyView runs.
        viewModel.postLiveData.observe(getViewLifecycleOwner(), this::applyCourseGroups);
        viewModel.replyLiveData.observe(getViewLifecycleOwner(), this::applyTagGroups);
        viewModel.errorLiveData.observe(getViewLifecycleOwner(), this::onErrorStateChanged);
        loadRates();
    }

    private void loadRates() {
        // Loading stays visible until applyTagGroups runs at the end of the chain.
        showLoadingState();

        Boolean filterFav = true;
        Boolean counting = true;
        String tag = "rate";

        viewModel.loadForum(
            accountId, authToken, courseCode, "course", tag, counting, "json", filterFav
        );
    }

    private void applyCourseGroups(ForumPost post) {
        // Null posts are ignored, matching the null passed to postLiveData and replyLiveData in
        // onDestroyView.
        if (post == null) return;

        if (entriesByKey != null) {
            entriesByKey.clear();
        }
        // Entries without a rating get key 0, which is removed below. For example, ratings 3, 1, 3
        // plus one without a rating give [1, 3].
        entriesByKey = post.getEntries().stream().collect(Collectors.groupingBy(e -> getEntryKey(e)));

        courseKeys.clear();

        // Directly populate courseKeys from grouped map
        for (Map.Entry<Integer, List<RateEntry>> entry : entriesByKey.entrySet()) {
            courseKeys.add(entry.getKey());
        }
        // Integer.valueOf forces remove(Object), which drops the key 0 itself rather than the
        // element at index 0: [0, 2, 5] becomes [2, 5].
        courseKeys.remove(Integer.valueOf(0));
        // groupingBy gives no ordering guarantee, so the keys are sorted ascending here.
        courseKeys.sort(Integer::compareTo);
        starAdapter.notifyDataSetChanged();

        // The tag request is chained here and is sent only after a non-null rating result.
        viewModel.loadForum(
            accountId, authToken, courseCode, "course", "context", true, "json", false
        );
    }

    private void applyTagGroups(ForumPost post) {
        if (post == null) return;
        if (entriesByTag != null) {
            entriesByTag.clear();
        }

        List<RateEntry> entries = post.getEntries();

        // Entries are grouped by their first tag value. Tags "_note", "_mark", "_note" plus one
        // untagged entry give the keys "_note", "_mark" and "", and "" is removed below.
        entriesByTag = entries.stream().collect(Collectors.groupingBy(e -> getTagName(e)));
        tagNames.clear();
        // Directly populate tagNames from grouped map
        for (Map.Entry<String, List<RateEntry>> entry : entriesByTag.entrySet()) {
            // Unlike courseKeys, the tag names are not sorted, so the rows follow the map's
            // iteration order.
            tagNames.add(entry.getKey());
        }
        tagNames.remove("");
        markAdapter.notifyDataSetChanged();
        hideLoadingState();
    }

    @Override
    public void onDismiss() {
        // Dismissing the error dialog triggers a full reload.
        onRefresh();
    }

    /**
     * While loading, the swipe layout is hidden and disabled, so a second pull cannot start
     * another load.
     */
    public void showLoadingState() {
        loadingLayout.setVisibility(View.VISIBLE);

        swipeRefresh.setVisibility(View.GONE);
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(true);
    }

    public void hideLoadingState() {
        loadingLayout.setVisibility(View.GONE);

        swipeRefresh.setVisibility(View.VISIBLE);
        swipeRefresh.setEnabled(true);
        swipeRefresh.setRefreshing(false);
    }
}
