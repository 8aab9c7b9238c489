/*
 * Lists a course's lecture groups in an ExpandableListView. The course and session values travel
 * under fixed keys: newInstance writes them as arguments, onSaveInstanceState writes them again,
 * and onCreate reads the saved state when there is one. The rows come from the host activity's
 * items when the view is made, or later through onItemsFiltered. Until then a loading view shows
 * and the listener hears onShowLoading; showing items hides it and calls onLoadFinished.
 * Pull-to-refresh empties the list and asks the host to load again.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.LectureListAdapter;
import com.dorvora.android.acmobileandroidzebra.courseitems.CourseItemFolder;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;

import api.model.CourseItem2;

import app.locale.LocaleStrings;

import java.util.ArrayList;

/**
 * The lecture tab of a course: the course's lecture groups (and the folders they sit in) as a
 * list. Tapping a lecture group asks the listener to open its lecture list. The items come from
 * the host, which loads the course items for the current filter.
 */
public class LectureTopFragment extends Fragment implements CourseItemFilterListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Told by the course tabs what they show and ask for. The tab positions are 1 lecture,
     * 2 discussion and 3 saved items.
     */
    public interface LectureListener {
        void setTabsEnabled(boolean enabled, boolean selected, int position);

        /**
         * The default only forwards to setTabsEnabled, so an implementer need supply just that one
         * method.
         */
        default void setControlsEnabled(boolean enabled, boolean selected, int position) {
            setTabsEnabled(enabled, selected, position);
        }

        void setTabIndex(Integer index);

        void setCourseFilter(CourseItemFilter filter);

        void setLectureFilter(CourseItemFilter filter);

        void openDiscussion(int version, int fid, String title, String msgType, Boolean readOnly, int roleType, Boolean favorite);

        /**
         * Here position is the tapped group's index among the groups shown, and courseItem is the
         * item at that index.
         */
        void openLectureList(int courseId, int complId, String accountId, String authToken, int roleType, int position, CourseItem2 courseItem);

        void onShowLoading();

        void onLoadFinished();

        void onBack();
    }

    /**
     * True while the host loads the course items; the list keeps its loader until they come.
     */
    public boolean isLoading = false;

    private int courseId;
    private String courseName;
    private int complId;
    private int version;
    private String accountId;
    private String authToken;
    private int roleType;
    private String programName;
    /**
     * OPEN holds only until onCreate replaces it from the stored status code; onItemsFiltered then
     * replaces it with any non-null filter it receives.
     */
    private CourseItemFilter filter = CourseItemFilter.OPEN;
    private boolean openedFromLink = false;
    private LectureListener listener;

    private ExpandableListView listView;
    private TextView emptyView;
    private View loadingView;
    private LectureListAdapter adapter;
    /**
     * Group rows by position, so the click handler can map groupPosition to its item. The list is
     * cleared and refilled in place, never replaced.
     */
    private final ArrayList<CourseItem2> groups = new ArrayList<>();

    /**
     * Android recreates fragments through this public no-argument constructor; such an instance
     * has a null listener, and every listener call below is then skipped.
     */
    public LectureTopFragment() {
    }

    /**
     * The listener is not in the arguments, so a fragment rebuilt by the framework has none.
     */
    public LectureTopFragment(LectureListener listener) {
        this.listener = listener;
    }

    /**
     * Only the listener goes through the constructor; all other values go into the arguments,
     * under the same keys that onCreate and onSaveInstanceState use.
     */
    public static Fragment newInstance(int courseId, String courseName, int complId, int version, String accountId,
                                       String authToken, int roleType, String programName, CourseItemFilter filter,
                                       boolean openedFromLink, LectureListener listener) {
        Fragment fragment = new LectureTopFragment(listener);
        Bundle args = new Bundle();
        args.putInt("courseId", courseId);
        args.putString("courseName", courseName);
        args.putInt("complId", complId);
        args.putInt("version", version);
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putInt("roleType", roleType);
        args.putString("programName", programName);
        // The filter is stored as its getStatus code and turned back with
        // CourseItemFilter.getFilter in onCreate, so the filter passed in must not be null.
        args.putInt("filter", filter.getStatus());
        args.putBoolean("openedFromLink", openedFromLink);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved bundle takes priority because it carries the filter chosen since creation.
        // With no saved state, the arguments from newInstance must be present.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        courseId = args.getInt("courseId");
        courseName = args.getString("courseName");
        complId = args.getInt("complId");
        version = args.getInt("version");
        accountId = args.getString("accountId");
        authToken = args.getString("authToken");
        roleType = args.getInt("roleType");
        programName = args.getString("programName");
        filter = CourseItemFilter.getFilter(args.getInt("filter"));
        openedFromLink = args.getBoolean("openedFromLink");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lecture_top, container, false);
        listView = view.findViewById(R.id.lecture_top_list);
        emptyView = view.findViewById(R.id.lecture_top_empty);
        loadingView = view.findViewById(R.id.lecture_top_loading);
        adapter = new LectureListAdapter(requireContext(), version, roleType);
        listView.setAdapter(adapter);
        // A lecture group opens its lecture list instead of expanding; folders only group them.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            CourseItem2 item = groups.get(groupPosition);
            if (!(item instanceof CourseItemFolder) && listener != null) {
                listener.openLectureList(courseId, complId, accountId, authToken, roleType, groupPosition, item);
            }
            // Returning true consumes every group click, so tapping never expands or collapses a
            // group, folders included.
            return true;
        });
        // The items the host already holds are shown at once.
        ArrayList hostItems = null;
        // Only CourseSelectionActivity's groupItems or NavigationActivity's courseItems are read.
        // Under any other host, or when that list is empty, the loader shows until onItemsFiltered
        // delivers items.
        if (getActivity() instanceof CourseSelectionActivity) {
            hostItems = ((CourseSelectionActivity) getActivity()).groupItems;
        } else if (getActivity() instanceof NavigationActivity) {
            hostItems = ((NavigationActivity) getActivity()).courseItems;
        }
        if (hostItems != null && !hostItems.isEmpty()) {
            showItems(hostItems);
        } else {
            showLoading(true);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("courseId", courseId);
        outState.putString("courseName", courseName);
        outState.putInt("complId", complId);
        outState.putInt("version", version);
        outState.putString("accountId", accountId);
        outState.putString("authToken", authToken);
        outState.putInt("roleType", roleType);
        outState.putString("programName", programName);
        outState.putInt("filter", filter.getStatus());
        outState.putBoolean("openedFromLink", openedFromLink);
    }

    /**
     * Before onCreateView, loadingView is null, so only the listener is told.
     */
    private void showLoading(boolean loading) {
        if (loadingView != null) {
            loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        if (listener != null) {
            if (loading) {
                listener.onShowLoading();
            } else {
                listener.onLoadFinished();
            }
        }
    }

    /**
     * Keeps the lecture groups and folders of the course items, in their order.
     */
    private void showItems(ArrayList items) {
        // Entries that are not CourseItem2 are dropped, and each kept group gets an empty child
        // list, so groups and children stay the same length. For example, [A, B, "x"] with A and B
        // being CourseItem2 gives groups [A, B] and children [[], []].
        groups.clear();
        ArrayList<ArrayList<LearningItem>> children = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof CourseItem2) {
                groups.add((CourseItem2) item);
                children.add(new ArrayList<>());
            }
        }
        // Without a view there is no adapter; groups is still updated, but nothing is shown and
        // the listener is not told the load finished.
        if (adapter == null) {
            return;
        }
        adapter.replaceData(groups, children);
        adapter.notifyDataSetChanged();
        showLoading(false);
        if (groups.isEmpty()) {
            // The empty text depends on the current filter: its getNoLectureText key, localized
            // for the context.
            emptyView.setText(LocaleStrings.getLocalizedString(getContext(), filter.getNoLectureText()));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemsFiltered(ArrayList filteredItems, CourseItemFilter itemFilter) {
        // A null filter keeps the previous one. A null list is treated as empty, which shows the
        // filter's empty text.
        isLoading = false;
        if (itemFilter != null) {
            filter = itemFilter;
        }
        showItems(filteredItems != null ? filteredItems : new ArrayList());
    }

    /**
     * Empties the list before the host loads the items again.
     */
    public void resetList() {
        groups.clear();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        // The loader stays until the next onItemsFiltered call.
        showLoading(true);
    }

    /**
     * Only stores the filter and tells the listener; the rows change when the host next calls
     * onItemsFiltered.
     */
    public void setFilter(CourseItemFilter filter) {
        this.filter = filter;
        if (listener != null) {
            listener.setLectureFilter(filter);
        }
    }

    public void setOpenedFromLink(boolean openedFromLink) {
        this.openedFromLink = openedFromLink;
    }

    /**
     * Pull-to-refresh of the course tabs: the host loads the items again with the current filter.
     */
    @Override
    public void onRefresh() {
        // The old rows go and the loader shows before the reload starts. CourseSelectionActivity
        // reloads with this fragment's filter; NavigationActivity reloads without it. Under any
        // other host, nothing reloads and the loader stays.
        resetList();
        if (getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).applyFilter(filter);
        } else if (getActivity() instanceof NavigationActivity) {
            ((NavigationActivity) getActivity()).reloadLectures();
        }
    }
}
