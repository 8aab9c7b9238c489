/*
 * Lists the rate entries of one course forum that match either a star count or a mark type, and
 * opens a read-only discussion when an entry is tapped. The arguments fix the mode: a nonzero
 * numberStar with an empty markType loads in "rate" mode, and a zero numberStar with a non-empty
 * markType loads in "context" mode. Results arrive through the activity-scoped ForumViewModel.
 * Posts feed the star filter and replies feed the mark-type filter, and each filter copies the
 * matching group into the list the adapter shows. Loading runs on every resume and again after the
 * error dialog is dismissed, so a failed load is retried.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.DiscussionActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.MarkRateMessageAdapter;
import com.dorvora.android.acmobileandroidzebra.discussionItems.ForumItem;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.LetterCodec;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import api.model2.LabelFlag;
import model.ForumPost;
import model.RateEntry;
import app.net.DialogPrefs;
import app.course.ForumViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Extends the app's own ErrorDialogFragment base for its errorDialog field, and serves as both the
 * adapter's click listener and the error dialog's dismiss listener.
 */
public class MarkRateMessageFragment extends com.dorvora.android.acmobileandroidzebra.fragment.ErrorDialogFragment implements MarkRateMessageAdapter.OnMessageClickListener, DismissListener {
    private RecyclerView recyclerView;
    private AppCompatImageButton backButton;
    private View viewRight;
    private TextView titleView;
    private MarkRateMessageAdapter markRateMessageAdapter;

    private String title;
    private String accountID;
    private String authToken;
    private int courseCode;
    /**
     * Zero selects mark-type mode; any other value is the star count that entries are grouped by.
     */
    private Integer numberStar;
    /**
     * An empty string selects star mode; otherwise entries are kept whose first tag value equals
     * this text.
     */
    private String markType;

    private ForumViewModel viewModel;
    /**
     * The adapter is given this list in setupRecyclerView, and the filters refill it in place and
     * then notify the adapter.
     */
    private final List<RateEntry> rateEntries = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mark_rate_message, container, false);
        recyclerView = view.findViewById(R.id.rvMarkRateMessage);
        backButton = view.findViewById(R.id.btBack);
        titleView = view.findViewById(R.id.tvTitle);
        viewRight = view.findViewById(R.id.viewRight);
        viewRight.setVisibility(View.VISIBLE);

        backButton.setOnClickListener(v -> onBackClicked(v));
        // title was read from the arguments in onCreate, which runs before onCreateView.
        titleView.setText(title);

        return view;
    }

    @Override
    public void onMessageClick(RateEntry item) {
        openDiscussion(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the list when returning from a discussion opened from
        // it.
        loadMessages();
    }

    private void setupRecyclerView() {
        markRateMessageAdapter = new MarkRateMessageAdapter(requireContext(), rateEntries);
        recyclerView.setAdapter(markRateMessageAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration decoration = new DividerItemDecoration(requireContext(), LinearLayoutManager.VERTICAL);
        recyclerView.removeItemDecoration(decoration);
        recyclerView.addItemDecoration(decoration);

        // Taps on rows come back to onMessageClick, which opens the discussion.
        markRateMessageAdapter.setClickListener(this);
    }

    private void onBackClicked(View view) {
        // The back stack is left alone when CampusUtils reports the activity unavailable.
        if (CampusUtils.isAvailable(this.getActivity())) {
            this.getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void onErrorStateChanged(LabelFlag e) {
        // Show error message fragment from viewModel's data
        if (e.getEnabled() && CampusUtils.isAvailable(requireContext()) && super.errorDialog != null
                && !DialogPrefs.isShowingDialog(requireContext())) {
            // The dialog is shown on the child fragment manager, and its dismissal calls onDismiss
            // below.
            super.errorDialog.show(getChildFragmentManager(), "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        var arguments = this.getArguments();
        if (arguments != null) {
            title = arguments.getString("title");
            accountID = arguments.getString("accountID");
            authToken = arguments.getString("authToken");
            // getInt falls back to 0 for a missing key, so a missing "numberStar" means mark-type
            // mode.
            courseCode = arguments.getInt("courseCode");
            numberStar = arguments.getInt("numberStar");
            markType = arguments.getString("markType");
        }

        // create errorDialog
        if (super.errorDialog == null) {
            // The language name is rendered in the default locale, so only an English-named locale
            // yields "English"; any other picks the Japanese error title.
            final String lang = Locale.getDefault().getDisplayLanguage();
            var errorTitle = lang.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN;
            super.errorDialog = ErrorDialogFragment.newInstance(errorTitle.getString(), requireContext());
        }
        // The listener is set on every create, including when the dialog already existed, so this
        // fragment is the one that reloads after a dismissal.
        super.errorDialog.setDismissListener(this);
    }

    @Override
    public void onDismiss() {
        // Closing the error dialog retries the same kind of load.
        loadMessages();
    }

    /**
     * courseCode and numberStar are unboxed by putInt, so both must be non-null.
     */
    public static Fragment newInstance(Integer courseCode, String title, String accountID, String authToken, Integer numberStar, String markType) {
        Fragment fragment = new MarkRateMessageFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("accountID", accountID);
        bundle.putString("authToken", authToken);
        bundle.putInt("courseCode", courseCode);
        bundle.putInt("numberStar", numberStar);
        bundle.putString("markType", markType);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void openDiscussion(RateEntry item) {
        // This value goes to "fid" and to the forum item's forumId. The "mid" extra comes from
        // item.getMid() instead.
        int mid = item.getForumId();
        // The discussion opens read-only with version 0 and directReturn set.
        Intent intent = new Intent(this.getActivity(), DiscussionActivity.class);
        intent.putExtra("accountId", accountID);
        intent.putExtra("authToken", authToken);
        intent.putExtra("version", 0);
        intent.putExtra("fid", mid);
        intent.putExtra("title", item.getTitle());
        intent.putExtra("courseId", courseCode);
        intent.putExtra("treeid", item.getTreeId());
        intent.putExtra("readOnly", true);
        intent.putExtra("messageID", item.getMessageId());
        intent.putExtra("mid", item.getMid());
        intent.putExtra("directReturn", true);
        // DiscussionActivity launches from UserDetailDialogFragment set this same static flag.
        CourseSelectionActivity.courseSwitched = true;
        try {
            ForumItem forum = ForumItem.createDefault();
            forum.setTitle(item.getTitle());
            forum.setForumId(mid);
            forum.setReadOnly(true);
            // If serialization fails, the error is logged and the activity still starts without
            // the serialized item.
            intent.putExtra("SerializedForumItem", LetterCodec.serialize(forum));
        } catch (IOException e) {
            AppLog.error(e.getLocalizedMessage());
        }
        startActivity(intent);
    }

    private void loadMessages() {
        // Only the two consistent argument combinations request anything; with both set or both
        // empty, the list stays as it is. Both modes use course scope and json format, and the
        // last flag is true for rate mode and false for context mode.
        if (numberStar != 0 && markType.equals("")) {
            viewModel.loadForum(accountID, authToken, courseCode, "course", "rate", true, "json", true);
        } else if (numberStar == 0 && !markType.equals("")) {
            viewModel.loadForum(accountID, authToken, courseCode, "course", "context", true, "json", false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        var fragmentActivity = this.requireActivity();
        // Because the view model is scoped to the activity, its data is shared with other
        // fragments of the same activity.
        this.viewModel = new ViewModelProvider(fragmentActivity).get(ForumViewModel.class);
        viewModel.postLiveData.observe(getViewLifecycleOwner(), m -> {
            // Each observer ignores data meant for the other mode, so star mode applies only posts
            // and mark-type mode only replies.
            if (numberStar != 0) applyStarFilter(m);
        });
        viewModel.replyLiveData.observe(getViewLifecycleOwner(), m -> {
            if (numberStar == 0) applyMarkTypeFilter(m);
        });
        viewModel.errorLiveData.observe(getViewLifecycleOwner(), m -> onErrorStateChanged(m));

        // setupRecyclerView must run before any result is delivered, because the filters call
        // notifyDataSetChanged on the adapter it creates.
        this.setupRecyclerView();
    }

    private void applyStarFilter(ForumPost data){
        if (data != null) {
            // Entries are grouped by star count; for example stars 5, 3, 5 give {5: first and
            // third, 3: second}, and numberStar 5 then shows two entries.
            Map<Integer, List<RateEntry>> groupedRateEntries =
                    data.getEntries().stream()
                            .collect(Collectors.groupingBy(entry -> getStarCount(entry)));

            List<RateEntry> rateEntries = groupedRateEntries.get(this.numberStar);
            // When no entry has the requested count, the shown list is left unchanged rather than
            // cleared.
            if (rateEntries != null) {
                this.rateEntries.clear();
                this.rateEntries.addAll(rateEntries);
                // A group of a single entry whose rate value is 0 is shown as an empty list.
                if (this.rateEntries.size() == 1
                        && this.rateEntries.get(0).getRate().getValue() == 0) {
                    this.rateEntries.clear();
                }
                this.markRateMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Entries without a rate count as 0 stars.
     */
    private static Integer getStarCount(RateEntry e) {
        if (e.getRate() != null) {
            // intValue turns the value into an Integer key that matches the boxed numberStar
            // lookup.
            return e.getRate().getValue().intValue();
        }
        return 0;
    }

    /**
     * This follows the same scheme as applyStarFilter, keyed by the first rate text. Entries
     * without tags fall into the "" group.
     */
    private void applyMarkTypeFilter(ForumPost data){
        if (data != null) {
            // For example, first tag values "good", "", "good" give {"good": two entries, "":
            // one}, and markType "good" shows those two.
            Map<String, List<RateEntry>> groupedRateEntries =
                data.getEntries().stream()
                        .collect(Collectors.groupingBy(entry -> getRateText(entry)));
            var rateEntries = groupedRateEntries.get(markType);
            // As in the star filter, a missing group leaves the list unchanged.
            if (rateEntries != null) {
                this.rateEntries.clear();
                this.rateEntries.addAll(rateEntries);
                // A group of one entry with empty text is shown as empty, matching the star
                // filter's single-zero rule.
                if (this.rateEntries.size() == 1
                        && getRateText(this.rateEntries.get(0)).equals("")) {
                    this.rateEntries.clear();
                }
                this.markRateMessageAdapter.notifyDataSetChanged();
            }
        }
    }

    private static String getRateText(RateEntry e) {
        if (e.getTags() != null) {
            // Only the first tag's first value item counts; other tags and values do not affect
            // grouping.
            return e.getTags().get(0).getValueSet().getItems().get(0).getValue();
        }
        return "";
    }
}
