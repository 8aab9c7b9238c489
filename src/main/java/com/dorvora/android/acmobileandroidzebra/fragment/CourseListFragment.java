/*
 * Shows the course list for one learning program, with open and closed filters, a closed-course
 * start-year picker, title search, an announcement banner carousel and a horizontal program menu.
 * loadCourseList first looks in the static sCourseCache, keyed by account, org and filter, and on
 * a miss requestCourses asks CourseViewModel for data. The answers come back through the LiveData
 * observers registered in onCreateView: onCoursesLoaded, onStartYearsLoaded, bindBanner,
 * showEmptyState and onLoadingChanged. Tapping a course, or an automatic selection, starts an
 * entry-status request that sets sHasAccess, saves the course to SharedPreferences under
 * account-prefixed keys and swaps in HomeFragment through openCourse. mCourses is the displayed
 * list and mAllCourses the unfiltered copy that search reads. onCreate must read the arguments
 * before onCreateView builds views, and the connectivity receiver registered in onViewCreated is
 * released in onDestroy.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.CourseSelectionActivity;
import com.dorvora.android.acmobileandroidzebra.activity.LoginActivity;
import com.dorvora.android.acmobileandroidzebra.adapter.CourseListAdapter3;
import com.dorvora.android.acmobileandroidzebra.adapter.FinishedYearAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.ProgramListAdapter;
import com.dorvora.android.acmobileandroidzebra.adapter.SlideAdapter;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.factory.AccountEditTextPreference;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;
import com.dorvora.android.acmobileandroidzebra.model.course.CourseListResponse;
import com.dorvora.android.acmobileandroidzebra.receiver.ConnectionReceiver;
import com.dorvora.android.acmobileandroidzebra.util.ACMobileApplication;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;
import com.dorvora.android.acmobileandroidzebra.util.CampusUtils;
import com.dorvora.android.acmobileandroidzebra.util.DateFormatter;
import com.dorvora.android.acmobileandroidzebra.util.FAUtil;
import com.dorvora.android.acmobileandroidzebra.util.HttpGetMenuList;
import com.dorvora.android.acmobileandroidzebra.util.JsonLoadTask;
import com.dorvora.android.acmobileandroidzebra.util.NetworkStatus;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import api.model.EntryResponse;
import api.model2.ApiResponse;
import api.model2.LabelFlag;

import app.auth.AccountStore;
import app.auth.AuthTokenManager;
import app.course.CourseViewModel;
import app.course.api.CourseProgressRequester;
import app.course.list.CourseDetail;
import courselist.CourseGroup;
import app.course.list.SectionInfo;
import app.dialog.DismissListener;
import app.net.DialogPrefs;
import app.net.SessionPrefs;
import app.state.SessionHolder;

import me.relex.circleindicator.CircleIndicator3;

import org.json.JSONObject;

import connection.ConnectionStateListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The fragment is its own listener for pull-to-refresh, program menu taps, course row taps, app
 * bar offset changes, error dialog dismissal and connectivity changes, so each of those events
 * lands in a method of this class.
 */
public class CourseListFragment extends ErrorDialogFragment implements CourseProgressRequester.CourseProgressCallback,
        SwipeRefreshLayout.OnRefreshListener, ProgramListAdapter.ProgramSelectionListener, CourseListAdapter3.OnCourseClickListener, AppBarLayout.OnOffsetChangedListener, DismissListener, ConnectionStateListener {

    /**
     * Replaced on every newInstance call, so it refers to the most recently created fragment, not
     * necessarily the one on screen.
     */
    public static CourseListFragment sInstance;
    private static Handler sHandler = new Handler();
    /**
     * Maximum size 1000; because sizeOf is not overridden, each entry counts as 1, so up to 1000
     * lists are kept. The key comes from buildCacheKey. Being static, it outlives fragment
     * instances until clearCourseCache runs. The list stored by onCoursesLoaded is the live
     * mCourses object, not a copy, so later edits to mCourses (search filtering, clear calls)
     * appear in the cached entry as well.
     */
    private static LruCache<String, List<CourseDetail>> sCourseCache = new LruCache<String, List<CourseDetail>>(1000);
    /**
     * Written only by the result handler of createCourseStatusTask; it keeps its last value when a
     * response has no entry info.
     */
    public static Boolean sHasAccess = false;
    private AppBarLayout mAppBar;
    private View mBackHomeView;
    private View mButtonLayout;
    /**
     * 1 while the open button is active and 3 while the closed button is active; openCourse sets 0
     * for role types 2 and 3. It is saved per account under "_courseListFilter", forms part of the
     * cache key and is sent as flt by buildProgressUrl.
     */
    private Integer mFilter = 1;
    private String mAccountId;
    private String mAuthToken;
    private int mOrg;
    private String mProgramName;
    private int mSpinnerPosition;
    /**
     * Together with setCourses, a true value opens the course straight away when the open filter
     * returns exactly one course.
     */
    private boolean mAutoSelect;
    private SwipeRefreshLayout mSwipeRefresh;
    private boolean mAppBarExpanded = false;
    /**
     * Decides which spinner requestCourses shows: true uses mLoadingView, false uses
     * mFirstLoadingView, which selectProgram uses for a full program switch.
     */
    private boolean mOpenFilter = false;
    private boolean mPendingRefresh = false;
    private boolean mPendingSelect = false;

    /**
     * Passed to HomeFragment in openCourse; recomputed by updateFilterButtons and overwritten by
     * the filter click handlers and openCourse.
     */
    private boolean mClosedFilter = false;
    private int mVersion;
    /**
     * Sent as the last argument of onCourseDetailsChanged; the open click sets 1, the closed click
     * 0, and role types 2 and 3 force CourseItemFilter.CLOSED's status.
     */
    private int mFilterStatus;

    private View mLoadingView;
    private View mFirstLoadingView;
    private View mEmptyView;

    private ImageView mMoreSelectionIcon;
    private ImageView mSearchIcon;
    private View mOptionLayout;

    private ImageView mIconEditText;
    private EditText mSearchEdit;

    private AppCompatButton mOpenButton;
    private AppCompatButton mClosedButton;
    private Button mShowEndedButton;
    private int mRoleType;
    private View mSearchLayout;
    private TextView mCancelText;
    private View mSelectionLayout;
    private TextView mNetworkFailedText;
    private RelativeLayout mCourseListLayout;
    private CourseListCallback mCallback = null;
    private Boolean mDefaultAutoSelect = false;
    private Boolean mInitialAutoSelect = mDefaultAutoSelect;
    private Boolean mIsTablet = true;
    private ImageView mBackgroundImage;

    ArrayList<ImageItem> mMenuItems = new ArrayList<>();
    /**
     * Set by selectCourseById when no list is loaded yet, and consumed once by onCoursesLoaded,
     * which then opens the stored course.
     */
    private Boolean mPendingAutoSelect = mInitialAutoSelect;
    /**
     * Holds a course id, not a list index: selectCourseById stores its pendingCourseId here and
     * onCoursesLoaded hands it back to selectCourseById.
     */
    private int mPendingPosition = 0;
    private int mPendingSubPosition = 0;

    private RecyclerView mStartYearList;
    private FinishedYearAdapter mStartYearAdapter;
    private List<Integer> mStartYears = new ArrayList<>();
    /**
     * null until a year is picked or the year list loads; onRefresh, onResume and
     * onNetworkStateChanged pass it back into loadCourseList so a reload keeps the chosen year.
     */
    private Integer mSelectedYear = null;
    private TextView mNoDataClosedText;
    private LinearLayout mErrorView;
    private Context mContext;
    private List<CourseGroup> mGroupList;
    /**
     * The list the adapter shows. The search watcher empties and refills it in place, so the
     * adapter must be built over this same object for notifyDataSetChanged to reflect the search.
     */
    private List<CourseDetail> mCourses = new ArrayList<>();
    private List<SectionInfo> mCourseGroups;
    private List<CourseDetail> mTempCourses = new ArrayList<>();
    /**
     * Unfiltered copy of the last bound list; searchCourses reads only this, and an empty query
     * copies it back into mCourses.
     */
    private List<CourseDetail> mAllCourses = new ArrayList<>();
    /**
     * Accumulates the courses of every group in the first response section; onCoursesLoaded
     * appends it after the top-level courses.
     */
    private List<CourseDetail> mAllGroupCourses = new ArrayList<>();

    final long mAutoScrollDelay = 5000L; // 5秒
    /**
     * Bound to the main looper and used only for the banner auto-scroll task.
     */
    final Handler mRefreshHandler = new Handler(Looper.getMainLooper());
    /**
     * Moves the banner one page forward and wraps at the end: with 3 pages, current 2 gives (2 +
     * 1) % 3 = 0. It reposts itself every mAutoScrollDelay ms, and stops on its own when the pager
     * or adapter is gone or there is at most one page, because no repost happens then.
     */
    final Runnable mAutoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (mBannerPager != null && mBannerPager.getAdapter() != null) {
                int count = mBannerPager.getAdapter().getItemCount();
                if (count <= 1) return;

                int current = mBannerPager.getCurrentItem();
                int next = (current + 1) % count;
                mBannerPager.setCurrentItem(next, true);

                mRefreshHandler.postDelayed(this, mAutoScrollDelay);
            }
        }
    };

    /**
     * Static so it can be called without an instance; after it runs, the next loadCourseList for
     * any account misses the cache and requests from the network.
     */
    public static void clearCourseCache() {
        LruCache<String, List<CourseDetail>> cache = sCourseCache;
        if (cache != null) {
            cache.evictAll();
        }
    }

    /**
     * Observer of errorLiveData. When the flag is enabled it shows the shared error dialog, unless
     * DialogPrefs reports one is already showing, which keeps dialogs from stacking. Either way it
     * hides both loading views so no spinner stays up after a failed load.
     */
    private void onLoadingChanged(LabelFlag labelFlag) {
        if (labelFlag.getEnabled() && errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
            errorDialog.show(getChildFragmentManager(), "");
        }
        if (mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if (mFirstLoadingView != null) {
            mFirstLoadingView.setVisibility(View.GONE);
        }
    }

    private CourseViewModel mViewModel;

    /**
     * Switches to open courses: filter 1 is saved with commit, which writes synchronously, and
     * loadCourseList(false, null) makes requestCourses use flIndex 1. The closed-only year list
     * and no-data text are hidden first. mClosedFilter is assigned after updateFilterButtons, so
     * that assignment decides its final value.
     */
    private void onOpenFilterClick(View view) {
        mStartYearList.setVisibility(View.GONE);
        mNoDataClosedText.setVisibility(View.GONE);
        FAUtil.logSelectContent(FAUtil.EventCategory.ProgramCourseList, FAUtil.EventAction.SELECT, "programcourselist_set_status_to_open");
        mFilter = 1;
        mPrefs.edit().putInt(mAccountId + "_courseListFilter", mFilter).commit();
        mOpenFilter = true;
        loadCourseList(false, null);
        updateFilterButtons();
        mClosedFilter = false;
        mFilterStatus = 1;
    }

    /**
     * Switches to closed courses: filter 3 is saved, the start-year row is shown, and
     * loadCourseList(true, null) makes requestCourses use flIndex 0 with no year, which goes
     * through loadCourses.
     */
    private void onClosedFilterClick(View view) {
        mStartYearList.setVisibility(View.VISIBLE);
        FAUtil.logSelectContent(FAUtil.EventCategory.ProgramCourseList, FAUtil.EventAction.SELECT, "programcourselist_set_status_to_closed");
        mFilter = 3;
        mPrefs.edit().putInt(mAccountId + "_courseListFilter", mFilter).commit();
        mOpenFilter = true;
        loadCourseList(true, null);
        updateFilterButtons();
        mClosedFilter = true;
        mFilterStatus = 0;
    }

    /**
     * Highlights the tapped year and reloads closed courses for it; with a year, requestCourses
     * calls loadAndSetup with that year instead of loadCourses. mSelectedYear is kept so refreshes
     * reuse the year.
     */
    private void onStartYearSelected(int position, Integer startYear) {
        mStartYearAdapter.setSelectedYear(position);
        loadCourseList(true, startYear);
        mSelectedYear = startYear;
    }

    /**
     * Observer of listLiveData. A null response shows the error view and an alert. Otherwise, if
     * mFilter differs from mLastFilter, recorded when the request was sent, the response is not
     * bound and the cached list for the current filter is shown if present. When they match, the
     * first section is flattened into mCourses, cached and bound.
     */
    private void onCoursesLoaded(CourseListResponse courseListResponse) {
        mCourseList.setVisibility(View.VISIBLE);
        String imageUrl = "";
        if (courseListResponse != null) {
            if (courseListResponse.getData() != null && !courseListResponse.getData().isEmpty() &&
                    courseListResponse.getData().get(0).getCourses() != null && !courseListResponse.getData().get(0).getCourses().isEmpty()) {
                // The role type is parsed from the first course of the first section and saved per
                // account; Integer.parseInt throws NumberFormatException if that value is not
                // numeric.
                mRoleType = Integer.parseInt(courseListResponse.getData().get(0).getCourses().get(0).getRoleType());
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                        .putInt(mAccountId + "_roleType", mRoleType).apply();
            }

            mErrorView.setVisibility(View.GONE);
            mCourseList.setVisibility(View.VISIBLE);
            if (mMenuAdapter != null) {
                mMenuAdapter.clickable = true;
            }

            hideRefreshing();
            // A mismatch means the filter changed after the request went out, so this response
            // belongs to the old filter; showing the cached list for the current filter keeps the
            // screen consistent with the active button.
            if(mFilter!=mLastFilter){
                mCourses = sCourseCache.get(buildCacheKey(mAccountId, mOrg, mFilter));
                updateAppBarScroll();
                if(mCourses!=null&&mCourses.size()>0){
                    mAllCourses.clear();
                    mAllCourses.addAll(mCourses);
                    setCourses(mCourses);
                    mCourseAdapter = new CourseListAdapter3(requireContext(), mCourses, mProgramName, mComplId, this);
                mCourseList.setAdapter(mCourseAdapter);
                mCourseList.setLayoutManager(new LinearLayoutManager(requireContext()));
                mCourseList.setHasFixedSize(true);
                mSwipeRefresh.setVisibility(View.VISIBLE);
                mSelectionLayout.setVisibility(View.VISIBLE);
                mFirstLoadingView.setVisibility(View.GONE);
                }
            } else {
                // Only the first section is used, for the background image, the groups and the
                // top-level courses.
                mCourseGroups = courseListResponse.getData();
                if (mCourseGroups.size() > 0) {
                    imageUrl = mCourseGroups.get(0).getImageUrl();
                }
                mBackgroundImage.setPadding(0, 0, 0, 0);
                if(getContext() != null) {
                    // Glide shows the campus drawable while loading and the same drawable if the
                    // load fails; the getContext check skips the load once the fragment is
                    // detached.
                    Glide.with(getContext()).setDefaultRequestOptions(new RequestOptions().placeholder(R.drawable.ic_campus_black).error(R.drawable.ic_campus_black)).load(imageUrl).into(mBackgroundImage);
                }
                // Flattens groups: each group's courses get that group's extra info and are
                // appended in order. Two groups with 2 and 1 courses give 3 entries in
                // mAllGroupCourses.
                mGroupList = mCourseGroups.isEmpty() ? new ArrayList<CourseGroup>() : mCourseGroups.get(0).getGroups();
                if(mGroupList.size() > 0) {
                    mAllGroupCourses.clear();
                    for (int i = 0; i < mGroupList.size(); i++) {
                        mTempCourses = mGroupList.get(i).getCourses();
                        for(int j=0;j<mTempCourses.size(); j++) {
                            mTempCourses.get(j).setExtraInfo(mGroupList.get(i).getExtraInfo());
                        }
                        mAllGroupCourses.addAll(mTempCourses);

                    }
                }

                // Top-level courses are tagged with the section's extra info and the group courses
                // are appended after them, so top-level courses come first. The list object from
                // the response is modified in place and becomes mCourses.
                mCourses = mCourseGroups.isEmpty() ? new ArrayList<CourseDetail>() : mCourseGroups.get(0).getCourses();
                if(mCourses != null) {
                    for(int i = 0; i < mCourses.size(); i++) {
                        mCourses.get(i).setExtraInfo(mCourseGroups.get(0).getExtraInfo());
                    }
                    mCourses.addAll(mAllGroupCourses);
                }
                updateAppBarScroll();
                if (mCourseGroups == null) {
                    AppLog.error("コースリストが空です。");
                }

                mAllCourses.clear();
                mAllCourses.addAll(mCourses);

                // Pending flags make the callback receive the new list once, then they are reset
                // so later loads do not notify again.
                if (mPendingRefresh || mPendingSelect) {
                    mPendingRefresh = false;
                    mPendingSelect = false;
                    mCallback.onCoursesChanged(mCourses);
                }
                long endTime = System.currentTimeMillis();
                AppLog.verbose((endTime - mStartTime) + "ms_Course");
                mLoadingView.setVisibility(View.GONE);
                // Cached under the filter that was active when the response arrived, which equals
                // mLastFilter on this branch.
                sCourseCache.put(buildCacheKey(mAccountId, mOrg, mFilter), mCourses);
                mSwipeRefresh.setVisibility(View.VISIBLE);
                mSelectionLayout.setVisibility(View.VISIBLE);
                mFirstLoadingView.setVisibility(View.GONE);

                // setCourses may open the only course immediately, before the adapter below is
                // attached.
                setCourses(mCourses);
                mCourseAdapter = new CourseListAdapter3(requireContext(), mCourses, mProgramName, mComplId, this);
                mCourseList.setAdapter(mCourseAdapter);
                mCourseList.setLayoutManager(new LinearLayoutManager(requireContext()));

                // Completes a deferred selectCourseById: the activity hides its banner, the course
                // with the stored id is opened and the flag is cleared so later loads do not
                // reopen it.
                if (mPendingAutoSelect) {
                    ((CourseSelectionActivity) getActivity()).hideBanner();
                    selectCourseById(mPendingPosition, mPendingSubPosition);
                    mPendingAutoSelect = false;
                }
            }

        } else {
            mLoadingView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.VISIBLE);
            CampusUtils.showAlert(requireActivity(), "", getString(R.string.could_not_getData));
        }
    }

    /**
     * Observer of itemLiveData. With no response or no announcements, the pager and indicator are
     * hidden. The adapter receives both the announcements and their flattened file entries. The
     * indicator, page callback and auto-scroll start only when there are at least 2 flattened
     * entries; 1 entry shows a static banner.
     */
    private void bindBanner(ApiResponse itemsData) {
        if (itemsData == null || itemsData.getData().getAttachedFiles().isEmpty()) {
            mBannerPager.setVisibility(View.GONE);
            mIndicator.setVisibility(View.GONE);
            return;
        }
        mBannerPager.setVisibility(View.VISIBLE);
        SlideAdapter slideAdapter = new SlideAdapter(requireActivity(), mAccountId, mAuthToken, itemsData.getData().getAttachedFiles(), toCourseItems(itemsData.getData().getAttachedFiles()));
        mBannerPager.setAdapter(slideAdapter);
        if(toCourseItems(itemsData.getData().getAttachedFiles()).size() > 1) {
            mIndicator.setVisibility(View.VISIBLE);
            mIndicator.setViewPager(mBannerPager);
            mBannerPager.registerOnPageChangeCallback(mPageListener);
            startAutoScroll();
        } else {
            mIndicator.setVisibility(View.GONE);
        }
    }
    /**
     * Observer of orderLiveData; the raw list is copied into the adapter's backing list, and its
     * first element becomes mSelectedYear. An empty or null list hides the row and leaves the
     * previous years and selection untouched.
     */
    private void onStartYearsLoaded(List list) {
        if (list == null || list.isEmpty()) {
            mStartYearList.setVisibility(View.GONE);
        } else {
            mStartYearList.setVisibility(View.VISIBLE);
            mStartYears.clear();
            mStartYears.addAll(list);
            mStartYearAdapter.notifyDataSetChanged();
            mSelectedYear = (Integer)list.get(0);
        }
    }

    /**
     * Requests the default closed list with the org passed twice, and moves the year highlight
     * back to the first entry so it matches the year-less request.
     */
    public void loadCourses(String accountId, String authToken, Integer org) {
        mViewModel.loadCourse(accountId, authToken, org, org);
        if (mStartYearAdapter != null) {
            mStartYearAdapter.setSelectedYear(0);
            mStartYearAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Positive button of the network-failure dialog; only a CourseSelectionActivity host is asked
     * to open its saved tab.
     */
    private void onRetryConfirmed(DialogInterface dialog, int which) {
        if (requireActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) requireActivity()).openSavedTab();
        }
    }

    /**
     * Observer of errorLiveData2. null and false leave the views as they are; true shows the
     * closed no-data text and hides the spinner and the list.
     */
    private void showEmptyState(Boolean showEmpty) {
        if (showEmpty == null)
            return;

        if (showEmpty == true) {
            mNoDataClosedText.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mCourseList.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request that decides sHasAccess for a course. Only the result, error and timeout
     * callbacks do work. The url is captured so errors can be logged with the token masked, and
     * callers pass the same url again to execute.
     */
    private JsonLoadTask createCourseStatusTask(String url) {
        return new JsonLoadTask(new JsonLoadTask.JsonLoadListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onResult(Map<String, Object> result) {
                // The task's result map is expected to carry the response as a JSONObject under
                // "json", which Gson maps to EntryResponse.
                EntryResponse response = new Gson().fromJson(((JSONObject) result.get("json")).toString(), EntryResponse.class);
                if (response.getEntryInfo() != null) {
                    // Statuses 2 and 3, or status 4 with an enabled entry of type 6, 9 or 45, grant access
                    if (!response.getEntryInfo().getStatus().equals("2") && !response.getEntryInfo().getStatus().equals("3")
                            && (!response.getEntryInfo().getStatus().equals("4") || !response.getEntryInfo().getParticipant()
                            || response.getEntryInfo().getBbtSectionId().intValue() != 6 && response.getEntryInfo().getBbtSectionId().intValue() != 9
                            && response.getEntryInfo().getBbtSectionId().intValue() != 45)) {
                        sHasAccess = Boolean.FALSE;
                    } else {
                        sHasAccess = Boolean.TRUE;
                    }
                }
            }

            @Override
            public void onWorkStart() {
            }

            @Override
            public void onError(Exception e, Integer status) {
                // Keeps the "?a=" or "&a=" prefix and replaces its value up to the next &, so
                // "...&a=xyz&cid=5" is logged as "...&a=***&cid=5".
                String safeUrl = url.replaceAll("([?&]a=)[^&]*", "$1***");
                AppLog.logException("httpsStatus=" + status + ", url=" + safeUrl + " , " + e.getMessage(), e);
            }

            @Override
            public void onTimeout() {
                // Timeouts reuse the shared error dialog; its dismissal triggers onDismiss, which
                // refreshes the list.
                if (errorDialog != null && !DialogPrefs.isShowingDialog(requireContext())) {
                    errorDialog.show(getChildFragmentManager(), "");
                }
            }
        });
    }

    /**
     * Implemented by the host; the instance arrives through the constructor, not the arguments
     * bundle.
     */
    public interface CourseListCallback {
        public void onCoursesChanged(List<CourseDetail> courses);
        public void onRetry();
        public void onCourseOpened();
        public void onCourseDetailsChanged(int courseId, int complId, int versionId, String termStart, String termEnd, int courseStatus, int unlock);
    }

    /**
     * Joins the three parts with commas: account "abc", org 12 and filter 3 give "abc,12,3".
     * onRefresh and selectProgram remove the keys for filters 1 and 3.
     */
    private static String buildCacheKey(String accountId, int org, int filter) {
        return accountId + "," + Integer.toString(org) + "," + filter;
    }

    /**
     * Creates the fragment with its callback and stores it in sInstance. The callback is not in
     * the bundle, so a fragment recreated by the system through the no-argument constructor has a
     * null mCallback.
     */
    public static Fragment newInstance(int filter, String accountId, String authToken, int org, String programName, int spinnerPosition, boolean autoSelect, int roleType, int version ,int unlock,CourseListCallback callback) {
        sInstance = new CourseListFragment(callback);

        Bundle args = new Bundle();
        args.putInt("filter", filter);
        args.putString("accountId", accountId);
        args.putString("authToken", authToken);
        args.putInt("org", org);
        args.putString("programName", programName);
        args.putInt("spinner_position", spinnerPosition);
        args.putBoolean("autoselect", autoSelect);
        args.putInt("roleType", roleType);
        args.putInt("version", version);
        args.putInt("filter", unlock);

        sInstance.setArguments(args);
        return sInstance;
    }

    /**
     * Needed for system recreation of the fragment; mCallback stays null on this path.
     */
    public CourseListFragment() {
    }

    public CourseListFragment(CourseListCallback callback) {
        super();
        mCallback = callback;

    }
    /**
     * Clearing the text runs the TextWatcher with an empty string, which restores the full list
     * from mAllCourses, so hiding the bar also drops any search filter.
     */
    private void hideSearchBar() {
        mSearchLayout.setVisibility(View.GONE);
        mSearchIcon.setVisibility(View.VISIBLE);
        mOptionLayout.setVisibility(View.VISIBLE);
        InputMethodManager mImmManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        mImmManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        mSearchEdit.setText("");
    }

    /**
     * The hint follows the filter: 1 gives the open-course hint and 3 the closed-course hint;
     * other values leave the hint unchanged.
     */
    private void showSearchBar(View view) {
        ((CourseSelectionActivity)getActivity()).setKeyboardVisible(true);
        mSearchLayout.setVisibility(View.VISIBLE);
        mSearchIcon.setVisibility(View.GONE);
        mOptionLayout.setVisibility(View.GONE);
        mSearchEdit.requestFocus();
        InputMethodManager mImmManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        mImmManager.showSoftInput(mSearchEdit, InputMethodManager.SHOW_IMPLICIT);
        if(mFilter == 1) {
            mSearchEdit.setHint(R.string.search_open_course);
        }
        if(mFilter == 3) {
            mSearchEdit.setHint(R.string.search_close_course);
        }
    }

    /**
     * Run 200 ms after openCourse; it skips the activity calls when the activity is no longer
     * alive.
     */
    private void resetSelectionState() {
        if (CampusUtils.isActivityAlive(getActivity())) {
            if (getActivity() instanceof CourseSelectionActivity) {
                ((CourseSelectionActivity) getActivity()).setCourseListActive(false);
                ((CourseSelectionActivity)getActivity()).isDiscussionFavorite = true;
            }
        }
    }

    /**
     * Flag 0 pins both header views; requestCourses calls this before every load, and
     * updateAppBarScroll sets the flags again once data arrives.
     */
    private void resetAppBarScroll() {
        AppBarLayout.LayoutParams backLayoutParams = (AppBarLayout.LayoutParams) mBackHomeView.getLayoutParams();
        AppBarLayout.LayoutParams buttonLayoutParams = (AppBarLayout.LayoutParams) mButtonLayout.getLayoutParams();
        backLayoutParams.setScrollFlags(0);
        buttonLayoutParams.setScrollFlags(0);
        mBackHomeView.setLayoutParams(backLayoutParams);
        mButtonLayout.setLayoutParams(buttonLayoutParams);
    }

    private void showNetworkFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(R.string.network_failed_go_to_saved_tab);
        builder.setNegativeButton(R.string.cancel_button, null);
        builder.setPositiveButton(R.string.ok_button, (dialog, which) -> onRetryConfirmed(dialog, which));
        builder.show();
    }

    private CourseListAdapter3 mCourseAdapter;

    private RecyclerView mSelectList;
    private RecyclerView mCourseList;

    SharedPreferences mPrefs;

    private ProgramListAdapter mMenuAdapter;

    private ProgramListAdapter.ProgramSelectionListener mMenuListener;
    /**
     * With more than 2 courses the header views get AppBarLayout's scroll flag (1) and scroll away
     * with the list; with 2 or fewer they are pinned with 0. For example, 3 courses make them
     * scroll. A null list leaves the flags unchanged, but the params are still reapplied.
     */
    private void updateAppBarScroll() {
        AppBarLayout.LayoutParams backLayoutParams = (AppBarLayout.LayoutParams) mBackHomeView.getLayoutParams();
        AppBarLayout.LayoutParams buttonLayoutParams = (AppBarLayout.LayoutParams) mButtonLayout.getLayoutParams();
        if(mCourses != null) {
            if (mCourses.size() > 2) {
                backLayoutParams.setScrollFlags(1);
                buttonLayoutParams.setScrollFlags(1);
            } else {
                backLayoutParams.setScrollFlags(0);
                buttonLayoutParams.setScrollFlags(0);
            }
        }
        mBackHomeView.setLayoutParams(backLayoutParams);
        mButtonLayout.setLayoutParams(buttonLayoutParams);
    }

    /**
     * Builds an adapter over the current mCourses that highlights the saved selection and
     * completion id (0 when nothing is saved). openCourse writes these keys; selectProgram
     * overwrites the selection with the program name just before calling this.
     */
    private void restoreSavedCourse() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        String selectedCourse = sharedPref.getString(mAccountId + "_selectedCourse", "");
        mComplId = sharedPref.getInt(mAccountId + "_complId", 0);
        mCourseAdapter = new CourseListAdapter3(getContext(), mCourses, selectedCourse, mComplId, this);
        mCourseList.setAdapter(mCourseAdapter);
        mCourseList.setHasFixedSize(true);
        mCourseList.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    /**
     * null until restoreSavedCourse runs in onViewCreated; every course adapter receives it.
     */
    private Integer mComplId;
    /**
     * Does nothing until the program menu adapter exists, which happens only after the root data
     * arrives in onCreateView's observer.
     */
    public void updateMenuSelection(String selectedName) {
        if (mMenuAdapter != null) {
            mMenuAdapter.setSelectedName(selectedName);
        }
    }

    /**
     * Prepares the error dialog and fills the fields, either from saved state or from the
     * arguments. On a fresh start the filter comes from the per-account preference, not the
     * arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (errorDialog == null) {
            // The dialog text is in English only when the default locale's display language is
            // exactly "English"; every other language uses the Japanese text.
            errorDialog = app.dialog.ErrorDialogFragment.newInstance(Locale.getDefault().getDisplayLanguage().equals("English") ? TextUtil.ERROR_ENG.getString() : TextUtil.ERROR_JAPAN.getString(), requireContext());
        }
        // Set on every onCreate, including when the dialog already exists, so its dismissal always
        // reaches this instance's onDismiss.
        errorDialog.setDismissListener(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

        if (savedInstanceState != null) {
            mFilter = savedInstanceState.getInt("filter");
            mAccountId = savedInstanceState.getString("accountId");
            mAuthToken = savedInstanceState.getString("authToken");
            mOrg = savedInstanceState.getInt("org");
            mProgramName = savedInstanceState.getString("programName");
            mSpinnerPosition = savedInstanceState.getInt("spinner_position");
            mAutoSelect = savedInstanceState.getBoolean("autoselect");
            mVersion = savedInstanceState.getInt("version");
            mFilterStatus = savedInstanceState.getInt("filter");
            mRoleType = savedInstanceState.getInt("roleType");
        } else {
            Bundle args = getArguments();
            mAccountId = args.getString("accountId");
            mAuthToken = args.getString("authToken");
            mOrg = args.getInt("org");
            mProgramName = args.getString("programName");
            mSpinnerPosition = args.getInt("spinner_position");
            mAutoSelect = args.getBoolean("autoselect");
            mVersion = args.getInt("version");
            mFilterStatus = args.getInt("filter");
            mRoleType = args.getInt("roleType");
            // Restores the last open or closed choice for this account, defaulting to 1, the open
            // filter.
            mFilter = mPrefs.getInt(mAccountId + "_courseListFilter", 1);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the layout, wires the views and listeners, and registers the ViewModel observers
     * with the view lifecycle owner, so they stop delivering once the view is destroyed. It also
     * loads the root data that builds the program menu.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Removes whatever the container already holds before the new layout is inflated.
        container.removeAllViews();
        View v = inflater.inflate(R.layout.fragment_courselist, container, false);
        mErrorView = v.findViewById(R.id.couldNotGetData);
        mCourseList = v.findViewById(R.id.courseList);
        mAppBar = v.findViewById(R.id.ablCourseList);
        mBackHomeView = v.findViewById(R.id.course_back_home);
        mButtonLayout = v.findViewById(R.id.button_layout);
        mOpenButton = v.findViewById(R.id.open_course);
        mClosedButton = v.findViewById(R.id.close_course);
        mBackgroundImage = v.findViewById(R.id.image_background_home);
        mContext = getContext();
        mMenuListener = this;
        mMoreSelectionIcon = v.findViewById(R.id.img_more_selection);

        mSearchIcon = v.findViewById(R.id.search_image);

        mOptionLayout = v.findViewById(R.id.option_RL);
        mSearchLayout = v.findViewById(R.id.search_layout);
        mCancelText = v.findViewById(R.id.cancel_text);
        mIconEditText = v.findViewById(R.id.icon_edittext);
        mSearchEdit = v.findViewById(R.id.search_edt);
        mIconEditText.setColorFilter(ContextCompat.getColor(requireActivity(), R.color.option_button_activated));
        mLoadingView = v.findViewById(R.id.loading_course);
        mFirstLoadingView = v.findViewById(R.id.loading_course_first);
        mSelectionLayout = v.findViewById(R.id.selection_layout);
        mCourseListLayout = v.findViewById(R.id.rvCourseList);
        mStartYearList = v.findViewById(R.id.rvStartYears);
        mNoDataClosedText = v.findViewById(R.id.tvNoDataClosedCourse);
        mNetworkFailedText = v.findViewById(R.id.tvNetworkFailed);
        mBannerPager = v.findViewById(R.id.vpAttach);
        mIndicator = v.findViewById(R.id.indicator);

        // The ViewModel is scoped to this fragment, so its LiveData survives view recreation and
        // can redeliver the last value to the new observers.
        mViewModel = new ViewModelProvider(this).get(CourseViewModel.class);
        mViewModel.itemLiveData.observe(getViewLifecycleOwner(), this::bindBanner);
        mViewModel.errorLiveData2.observe(getViewLifecycleOwner(), this::showEmptyState);
        mViewModel.listLiveData.observe(getViewLifecycleOwner(), this::onCoursesLoaded);
        mViewModel.orderLiveData.observe(getViewLifecycleOwner(), this::onStartYearsLoaded);
        // true for screens of size class large and above.
        mIsTablet = ((mContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);

        // Passes keyboard visibility to a CourseSelectionActivity host; other hosts are ignored.
        KeyboardVisibilityEvent.setEventListener(getActivity(), new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (getActivity() instanceof CourseSelectionActivity) {
                    ((CourseSelectionActivity) getActivity()).setKeyboardVisible(visible);
                }
            }
        });

        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Filters on every text change: empty text restores mAllCourses and other text keeps
            // the titles that contain it, ignoring case. The swap is posted to the list view so it
            // runs after the current event; it edits mCourses in place, so the adapter must still
            // be bound to that same list.
            @Override
            public void onTextChanged(final CharSequence s, int start, int before,
                                      int count) {

                if(mCourses != null) {
                    if (s.toString().isEmpty()) {
                        mCourseList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCourses != null) {
                                    mCourses.clear();
                                    mCourses.addAll(mAllCourses);
                                    mCourseAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        final List<CourseDetail> courses = searchCourses(s.toString());
                        mCourseList.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mCourses != null) {
                                    mCourses.clear();
                                    mCourses.addAll(courses);
                                    mCourseAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        });

        mSearchIcon.setOnClickListener(this::showSearchBar);
        mCancelText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSearchBar();
            }
        });
        mSelectList = v.findViewById(R.id.select_list);

        // With a CourseSelectionActivity host it opens the activity's program picker; with no
        // activity it refreshes instead.
        mMoreSelectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    if (getActivity() instanceof CourseSelectionActivity) {
                        ((CourseSelectionActivity) getActivity()).setProgramName(mProgramName);
                        ((CourseSelectionActivity) getActivity()).setProgramListExpanded(false);
                        ((CourseSelectionActivity) getActivity()).showProgramSelection();
                    }
                } else {
                    onRefresh();
                }
            }
        });
        mOpenButton.setOnClickListener(this::onOpenFilterClick);
        mClosedButton.setOnClickListener(this::onClosedFilterClick);

        mSwipeRefresh = v.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefresh.setOnRefreshListener(this);
        mFirstLoadingView.setVisibility(View.VISIBLE);

        mEmptyView = v.findViewById(R.id.emptyView);
        mEmptyView.setVisibility(View.GONE);

        TextView emptyText = mEmptyView.findViewById(R.id.no_data_text);
        emptyText.setText(R.string.course_empty);

        mShowEndedButton = mEmptyView.findViewById(R.id.showEndedCourses);
        // Switches to the closed filter from the empty view, but calls loadCourseList(false,
        // null), so requestCourses receives flIndex 1 with filter 3 rather than the year-based
        // path used by the closed button.
        mShowEndedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFilter = 3;

                updateFilterButtons();
                mOpenFilter = true;
                loadCourseList(false, null);

            }
        });
        // A failure getting the token or loading the root is only logged, and the rest of the view
        // setup still runs.
        try {
            AccountCredentials creds = AuthTokenManager.getAuthTokenSafe(getActivity());
            mViewModel.loadRoot(mAccountId, creds.getAuthToken());
            // Publishes the root data and the built menu items through ACMobileApplication
            // statics, then fills the horizontal program menu. It scrolls to the item whose
            // program name equals mProgramName; the last match wins, so items [A, B, A] with A
            // selected scroll to index 2.
            mViewModel.rootLiveData.observe(getViewLifecycleOwner(), new Observer<RootObject>() {
                @Override
                public void onChanged(RootObject rootObject) {
                    ACMobileApplication.rootObject = rootObject;
                    ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(getActivity(), rootObject);

                    RootObject root = ACMobileApplication.rootObject;
                    if (root != null && root.getData().length > 0) {
                        ImageItem[] menuItems = new ImageItem[ACMobileApplication.itemList.size()];
                        menuItems = ACMobileApplication.itemList.toArray(menuItems);
                        ArrayList<ImageItem> itemList = new ArrayList<>(Arrays.asList(menuItems));
                        mMenuItems = itemList;
                        if (menuItems.length > 0) {
                            mMenuAdapter = new ProgramListAdapter(mMenuListener, mContext, mProgramName, itemList);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                            mSelectList.setLayoutManager(linearLayoutManager);
                            mSelectList.setAdapter(mMenuAdapter);

                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
                            if(sharedPref != null) {
                                mSpinnerPosition = sharedPref.getInt(mAccountId + "_spinnerPosition", 0);
                            }
                            int selectedPosition = 0;
                            for(int j = 0; j < itemList.size(); j++) {
                                if(mProgramName != null && mProgramName.equals(itemList.get(j).getProgramName())) {
                                    selectedPosition = j;
                                }
                            }
                            linearLayoutManager.scrollToPosition(selectedPosition);
                        }
                    }
                }
            });
        } catch (Exception e) {
            AppLog.errorTagged(CourseListFragment.class, e.getMessage());
        }
        // The year adapter shares mStartYears, so onStartYearsLoaded only has to refill that list
        // and notify.
        mStartYearAdapter = new FinishedYearAdapter(mStartYears, this::onStartYearSelected);
        mStartYearList.setAdapter(mStartYearAdapter);
        mStartYearList.setLayoutManager(new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false));
        mViewModel.errorLiveData.observe(getViewLifecycleOwner(), this::onLoadingChanged);
        return v;
    }
    /**
     * Registered in onViewCreated and released in onDestroy; it reports to onNetworkStateChanged.
     */
    private ConnectionReceiver mConnectionReceiver;
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopAutoScroll();
        requireActivity().unregisterReceiver(mConnectionReceiver);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(mCourses!=null) {
            mCourses.clear();
        }
    }

    /**
     * Removes the cached open and closed lists for the current account and org so loadCourseList
     * misses the cache. The closed button's activation chooses the request path, and the selected
     * year is kept.
     */
    @Override
    public void onRefresh() {
        sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 1));
        sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 3));
        showRefreshing();

        mOpenFilter = true;
        loadCourseList(mClosedButton.isActivated(), mSelectedYear);

        hideSearchBar();
        if(getActivity() instanceof  CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).onCourseListRefreshed();
        }
    }

    /**
     * Clears login state, starts the login screen without a back button, blanks the saved id,
     * password and token both in default preferences and in AccountStore, clears session
     * preferences, then finishes every activity in the task. The login activity is started before
     * finishAffinity, so the app is left showing it.
     */
    public void logout() {
        CampusUtils.clearLoginState(requireContext());
        Intent loginIntent = new Intent(requireContext(), LoginActivity.class);
        loginIntent.putExtra("hideBackButton", true);
        startActivity(loginIntent);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("id", "");
        editor.putString("password", "");
        editor.putString("authToken", "");
        editor.apply();
        AccountStore.saveCredentials(requireActivity().getApplicationContext(),
                AccountEditTextPreference.encrypt(""),
                AccountEditTextPreference.encrypt(""),
                AccountEditTextPreference.encrypt(""));
        SessionPrefs.clearSessionPrefs(requireContext());
        requireActivity().setResult(Activity.RESULT_CANCELED);
        requireActivity().finishAffinity();
    }

    /**
     * The token is placed in the a= query parameter, which createCourseStatusTask masks when
     * logging. u and a are URL-encoded.
     */
    public String buildCourseEntryUrl(Integer courseId) {
        // The course id is appended as is; a null id would produce the text "null".
        String courseEntryUrl = "https://www.learning-portal.example/svlAC/GetCourseEntryInfo?u=" + Uri.encode(mAccountId);
        courseEntryUrl += "&a=" + Uri.encode(mAuthToken);
        courseEntryUrl += "&cid=" + courseId;
        return courseEntryUrl;
    }

    private ViewPager2 mBannerPager;
    private CircleIndicator3 mIndicator;
    /**
     * Builds the progress request address from the account, token, current org and filter;
     * loadCourseList compares the result with the empty string before requesting.
     */
    public String buildProgressUrl() {
        String url = "https://api.learning-portal.example/course/progress/all?u=" + Uri.encode(mAccountId);
        url += "&a=" + Uri.encode(mAuthToken);
        url += "&program=" + mOrg;
        url += "&flt=" + mFilter;
        url += "&link=1";
        return url;
    }
    /**
     * Flattens announcements into one entry per attached file and keeps each file's original
     * announcement index. [a0 with 2 files, null, a2 with 1 file] gives (0, f0), (0, f1), (2, f2).
     * A null list returns an empty result, and null announcements or files are skipped.
     */
    public List<ApiResponse.FileIndexEntry> toCourseItems(List<ApiResponse.Announcement> announcements) {
        List<ApiResponse.FileIndexEntry> result = new ArrayList<>();
        if (announcements == null){
            return result;
        }

        for (int annIndex = 0; annIndex < announcements.size(); annIndex++) {
            ApiResponse.Announcement ann = announcements.get(annIndex);
            if (ann == null || ann.getAttachedFiles() == null) continue;

            for (ApiResponse.AttachedFile file : ann.getAttachedFiles()) {
                if (file == null) continue;
                result.add(new ApiResponse.FileIndexEntry(annIndex, file));
            }
        }
        return result;
    }
    /**
     * ViewPager2 state 1 is dragging and 0 is idle: auto-scroll pauses while the user swipes and
     * restarts its 5 second delay once the pager settles.
     */
    private final ViewPager2.OnPageChangeCallback mPageListener = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == 1) stopAutoScroll();
            if (state == 0) startAutoScroll();
        }
    };

    /**
     * The page callback is registered again only when bindBanner binds a banner with more than one
     * entry.
     */
    @Override
    public void onPause() {
        super.onPause();
        mBannerPager.unregisterOnPageChangeCallback(mPageListener);

    }

    private long mStartTime;
    /**
     * Reloads the list on every resume. When offline it returns early, which also skips marking
     * the course list active in the host activity.
     */
    @Override
    public void onResume() {
        super.onResume();
            if (NetworkStatus.isOffline(mContext, true)) {
                return;
            }
            FAUtil.logScreenName(getActivity(), "SelectProgramCourse");
            mOpenFilter = true;
            loadCourseList(mClosedButton.isActivated(), mSelectedYear);
        if (CampusUtils.isActivityAlive(getActivity())
                && getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).setCourseListActive(true);
        }
    }

    /**
     * Saves the keys that onCreate reads back on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("filter", mFilter);
        outState.putString("accountId", mAccountId);
        outState.putString("authToken", mAuthToken);
        outState.putInt("org", mOrg);
        outState.putString("programName", mProgramName);
        outState.putInt("spinner_position", mSpinnerPosition);
        outState.putBoolean("autoselect", mAutoSelect);
        outState.putInt("roleType", mRoleType);
    }
    /**
     * Recorded by requestCourses, selectCourseById and HomeFragment's onShown; onCoursesLoaded
     * compares it with mFilter to spot responses from an older filter.
     */
    private int mLastFilter;
    /**
     * Highlights the saved course, starts listening to app bar offsets, and registers the
     * connectivity receiver once; any previous receiver is unregistered first so only one stays
     * registered.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        restoreSavedCourse();

        mAppBar.addOnOffsetChangedListener(this);
        updateFilterButtons();
        // 创建网络状态广播接收器对象
        if (mConnectionReceiver != null) {
            requireActivity().unregisterReceiver(mConnectionReceiver);
        }
        mConnectionReceiver = new ConnectionReceiver(this);

        // 创建IntentFilter，设置要监听的广播类型为网络状态改变
        IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        // 注册网络状态广播接收器
        requireActivity().registerReceiver(mConnectionReceiver, mIntentFilter);
    }

    /**
     * Offline taps are ignored. hideSearchBar posts the list restore, so the position still
     * resolves against the list shown when the tap happened. The status check and openCourse start
     * together, so sHasAccess may not be updated yet when HomeFragment is created.
     */
    @Override
    public void onCourseClick(int position) {
        hideSearchBar();
        if (NetworkStatus.isOnline(getContext(), false)) {
            if (mCourses == null) {
                AppLog.errorTagged(CourseListFragment.class, "mCourse return null");
                return;
            }

            if (mCourses.isEmpty() || mCourses.size() <= position) {
                AppLog.errorTagged(CourseListFragment.class, "mCourse isEmpty or position larger size of mCourse");
                return;
            }
            CourseDetail course = mCourses.get(position);
            createCourseStatusTask(buildCourseEntryUrl(course.getCourseId())).execute(buildCourseEntryUrl(course.getCourseId()));
            openCourse(course, 0, 0, false, false);
        }
    }

    @Override
    public void onProgramSelected(String programName, int orgNum, int spinnerPosition) {
        selectProgram(programName, orgNum, spinnerPosition);
    }

    /**
     * Opens the course whose id matches, with the given sub-selection as the new tab. If no list
     * is loaded yet, the id is stored and the open list (flIndex 1) is requested, and
     * onCoursesLoaded finishes the selection. A loaded list with no matching id does nothing.
     */
    public void selectCourseById(int pendingCourseId, int pendingSubSelection) {
        if(mCourses != null) {
            for(CourseDetail course : mCourses) {
                if(course.getCourseId().intValue() == pendingCourseId) {
                    createCourseStatusTask(buildCourseEntryUrl(course.getCourseId())).execute(buildCourseEntryUrl(course.getCourseId()));
                    openCourse(course, pendingSubSelection, 0, true, false);
                    return;
                }
            }
        } else {
            mPendingAutoSelect = true;
            mPendingPosition = pendingCourseId;
            mPendingSubPosition = pendingSubSelection;
            mFirstLoadingView.setVisibility(View.VISIBLE);
            mLastFilter=mFilter;
            mViewModel.loadAndSetup(mAccountId, mAuthToken, mOrg, mFilter, 1, null, false, mOrg);
        }
    }

    /**
     * Lets the host prepare, copies the activity's menus to the application statics, saves the
     * course to preferences, resets the filter by role type, replaces the list container with
     * HomeFragment on the back stack, notifies the callback, sends a broadcast and, 200 ms later,
     * resets the host's selection state.
     */
    public void openCourse(CourseDetail course, int newTab, int subSelect, boolean autoSelect, boolean openDiscussion) {
        if (getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).prepareCourseOpen();
        }
        ACMobileApplication.mainMenus = CourseSelectionActivity.mainMenus;
        ACMobileApplication.secondaryMenus = CourseSelectionActivity.secondaryMenus;
        ACMobileApplication.tertiaryMenus = CourseSelectionActivity.tertiaryMenus;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // The selection is saved as title and id joined by "_", e.g. "Algebra_42", which
        // restoreSavedCourse passes to the adapter for highlighting.
        editor.putString(mAccountId + "_selectedCourse", course.getTitle() + "_" + course.getCourseId());
        editor.putInt(mAccountId + "_courseId", course.getCourseId());
        editor.putInt(mAccountId + "_complId", course.getComplId());
        editor.putInt(mAccountId + "_version", course.getVersion());
        editor.putString(mAccountId + "_title", course.getTitle());
        editor.putBoolean(mAccountId + "_isTermDisplay", course.getIsTermDisplay());
        // Term dates are used only when both are present; otherwise the course start and end dates
        // are saved.
        if(course.getTermStart() != null && course.getTermEnd() != null) {
            editor.putString(mAccountId + "_start", new DateFormatter().format(course.getTermStart()));
            editor.putString(mAccountId + "_end", new DateFormatter().format(course.getTermEnd()));
        } else {
            editor.putString(mAccountId + "_start", new DateFormatter().format(course.getStartDate()));
            editor.putString(mAccountId + "_end", new DateFormatter().format(course.getEndDate()));
        }
        editor.putString(mAccountId + "_courseImageUrl", course.getCourseImageUrl());
        editor.putInt(mAccountId + "_filter", mFilter);
        editor.putInt(mAccountId + "_selectedTab", 0);
        editor.apply();

        String start, end;
        if(course.getTermStart() != null && course.getTermEnd() != null) {
            start = new DateFormatter().format(course.getTermStart());
            end = new DateFormatter().format(course.getTermEnd());
        } else {
            start = new DateFormatter().format(course.getStartDate());
            end = new DateFormatter().format(course.getEndDate());
        }

        // Role types 2 and 3 set filter 0 and the closed flag before HomeFragment receives them;
        // other roles get filter 1.
        if(mRoleType == 2 || mRoleType == 3) {
            mFilter = 0;
            mClosedFilter = true;
        } else {
            mFilter = 1;
            mClosedFilter = false;
        }

        Fragment HomeTabFragment = HomeFragment.newInstance(mAccountId, mAuthToken, mOrg, course.getCourseId(),course.getComplId(),
                course.getTitle(), course.getIsTermDisplay(), start, end, course.getVersion(), course.getCourseImageUrl(),mRoleType,
                HomeFragment.SelectedButton.NOTICE,mProgramName,
                autoSelect,openDiscussion,newTab,
                new HomeFragment.HomeCallback() {
                    @Override
                    public void onShown() {
                        // Recording mLastFilter here makes later responses compare against the
                        // filter chosen in openCourse.
                        mLastFilter = mFilter;
                        mViewModel.loadResults(mAccountId, mAuthToken, course.getCourseId());
                    }

                    @Override
                    public void onBack() {

                        if (mCallback != null) {
                            mCallback.onRetry();
                        }
                    }
                }, course.getLpInfoUnreadCount(), course.getMsgUnreadCount(), mFilter, mClosedFilter);
        SessionHolder.getInstance().setAccount(course);
        FragmentTransaction fragmentTransaction = requireActivity().getSupportFragmentManager().beginTransaction();

        // A visible HomeFragment is removed and its back-stack entry popped so opening another
        // course leaves only one HomeFragment on the stack.
        Fragment existingFragment = requireActivity().getSupportFragmentManager().findFragmentByTag("HomeFragment");
        if (existingFragment instanceof HomeFragment && existingFragment.isVisible()) {
            fragmentTransaction.remove(existingFragment);
            requireActivity().getSupportFragmentManager().popBackStack();
        }
        fragmentTransaction.replace(R.id.rvCourseList, HomeTabFragment, "HomeFragment");
        fragmentTransaction.addToBackStack("HomeFragment");
        fragmentTransaction.commit();

        if(mRoleType == 2 || mRoleType == 3) {
            mFilterStatus = CourseItemFilter.CLOSED.getStatus();
        }
        // Reports the course, completion id, role type, term dates, version and filter status;
        // mCallback must be set, which holds only for instances built through newInstance.
        mCallback.onCourseDetailsChanged(course.getCourseId(), course.getComplId(), mRoleType, new DateFormatter().format(course.getTermStart()), new DateFormatter().format(course.getTermEnd()), course.getVersion(), mFilterStatus);

        // Sends the "AUTHSYNC_COMPLETED" action to any receivers registered for it.
        Intent intent = new Intent("AUTHSYNC_COMPLETED");
        getActivity().sendBroadcast(intent);
        new Handler().postDelayed(() -> resetSelectionState(), 200);
    }

    /**
     * Removing first ensures at most one auto-scroll task is pending, even when bindBanner and the
     * idle page state both call this.
     */
    private void startAutoScroll() {
        mRefreshHandler.removeCallbacks(mAutoScrollTask);
        mRefreshHandler.postDelayed(mAutoScrollTask, mAutoScrollDelay);
    }

    private void stopAutoScroll() {
        mRefreshHandler.removeCallbacks(mAutoScrollTask);
    }

    /**
     * Switches program: hides the list, forces the open filter, saves the program name as the
     * selection, updates mOrg, rebuilds the adapter, drops both cached lists for the new org and
     * loads with the first-load spinner (mOpenFilter false). The menu highlight and the host's
     * spinner position follow the given index.
     */
    public void selectProgram(String programName, int subProgramId, int spinnerPosition2) {
        hideSearchBar();
        mCourseList.setVisibility(View.GONE);
        mStartYearList.setVisibility(View.GONE);
        mNoDataClosedText.setVisibility(View.GONE);
        mFilter = 1;
        updateFilterButtons();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(mAccountId + "_selectedCourse", programName);
        editor.apply();
        mProgramName = programName;
        mOrg = subProgramId;
        restoreSavedCourse();
        sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 1));
        sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 3));

        mOpenFilter = false;
        loadCourseList(false, null);

        if(mMenuAdapter != null) {
            mMenuAdapter.setSelectedName(programName);
            mSelectList.smoothScrollToPosition(spinnerPosition2);
        }

        if (getActivity() instanceof CourseSelectionActivity) {
            ((CourseSelectionActivity) getActivity()).setSpinnerPosition(spinnerPosition2);
        }
    }

    /**
     * Matches the id against each menu item's getPosition value and selects the first match,
     * passing its list index as the spinner position; without a match the callback is not called.
     */
    public void selectMenuItemById(int programId) {
        for (int i = 0; i < mMenuItems.size(); i++) {
            if (programId == mMenuItems.get(i).getPosition()) {
                selectProgram(mMenuItems.get(i).getProgramName(), mMenuItems.get(i).getPosition(), i);
                mCallback.onCourseOpened();
                break;
            }
        }
    }

    /**
     * Clears the current lists, pins the header, shows the spinner chosen by mOpenFilter, hides
     * the empty view and records mLastFilter. i 0 without a year goes through loadCourses, i 0
     * with a year calls loadAndSetup with the year, and any other i calls loadAndSetup without
     * one.
     */
    private void requestCourses(int i, Integer year) {
        mAllGroupCourses.clear();
        if (mCourses != null) {
            mCourses.clear();
        }
        resetAppBarScroll();
        if (mOpenFilter) {
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mFirstLoadingView.setVisibility(View.VISIBLE);
        }
        mEmptyView.setVisibility(View.GONE);
        mLastFilter = mFilter;
        if (i == 0) {
            if (year == null) {
                loadCourses(mAccountId, mAuthToken, mOrg);
            } else {
                mViewModel.loadAndSetup(mAccountId, mAuthToken, mOrg, mFilter, i, year, false, mOrg);
            }
        } else {
            mViewModel.loadAndSetup(mAccountId, mAuthToken, mOrg, mFilter, i, null, false, mOrg);
        }
    }

    @Override
    public void onLoaded(CourseProgress progress) {
        if (progress == null)
            return;

        int maxUnits = progress.getTotalLessons();
        int completedUnits = progress.getCompletedLessons();

        int progressPercent = 0;
        if (maxUnits > 0) {
            progressPercent = (completedUnits * 100) / maxUnits;
        }
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter(builder);
        formatter.format("%d%%", progressPercent);
    }

    @Override
    public void onDismiss() {
        onRefresh();
    }

    @Override
    public void onProgressError(Exception e) {

    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        if(mLoadingView != null) {
            mLoadingView.setVisibility(View.GONE);
        }
        if(mFirstLoadingView != null) {
            mFirstLoadingView.setVisibility(View.GONE);
        }
        if (isConnected) {
            if(mNetworkFailedText != null) {
                mNetworkFailedText.setVisibility(View.GONE);
            }
            sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 1));
            sCourseCache.remove(buildCacheKey(mAccountId, mOrg, 3));
            AccountCredentials creds = null;
            try {
                creds = AuthTokenManager.getAuthTokenWithCallback(getActivity(), () -> logout());
            } catch (InvalidAccountException | IOException e) {
                AppLog.error(e.getMessage());
            }
            if (creds != null) {
                mViewModel.loadRoot(mAccountId, creds.getAuthToken());
            }
            mOpenFilter = true;
            loadCourseList(mClosedButton.isActivated(), mSelectedYear);

            hideSearchBar();
            if(getActivity() instanceof  CourseSelectionActivity) {
                ((CourseSelectionActivity) getActivity()).onCourseListRefreshed();
            }
        } else {
            if(mNetworkFailedText != null) {
                mNetworkFailedText.setVisibility(View.VISIBLE);
            }
            if(mNoDataClosedText != null) {
                mNoDataClosedText.setVisibility(View.GONE);
            }
            AppBarLayout.LayoutParams backLayoutParams = (AppBarLayout.LayoutParams) mBackHomeView.getLayoutParams();
            backLayoutParams.setScrollFlags(0);
            mBackHomeView.setLayoutParams(backLayoutParams);
            showNetworkFailedDialog();
        }
    }

    /**
     * The parameter chooses the request path: true gives flIndex 0, false gives 1. With a year,
     * the year request is sent first. Then the cache for the current filter is checked: a hit
     * binds at once, a miss requests again. An org of 0 shows the error view instead of
     * requesting.
     */
    public void loadCourseList(boolean openFilter, Integer selectedYear) {
        if(mLoadingView.getVisibility() == View.VISIBLE) {
            mLoadingView.setVisibility(View.GONE);
        }
        if(mFirstLoadingView.getVisibility() == View.VISIBLE) {
            mFirstLoadingView.setVisibility(View.GONE);
        }
        if(selectedYear != null) {
            if (NetworkStatus.isOffline(getContext(), true)) {
                hideRefreshing();
            }
            if (mOrg == 0) {
                hideRefreshing();
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                mErrorView.setVisibility(View.GONE);
                if (!buildProgressUrl().equals("")) {
                    int flIndex = 1;
                    if (openFilter) {
                        flIndex = 0;
                    }
                    requestCourses(flIndex, selectedYear);
                } else {
                    hideRefreshing();
                    new AlertDialog.Builder(getContext()).setTitle("").setMessage(getContext().getString(R.string.Course_List_Error)).setPositiveButton("OK", null).show();
                    return;
                }
            }
        }


        mCourses = sCourseCache.get(buildCacheKey(mAccountId, mOrg, mFilter));
        updateAppBarScroll();
        if(mCourses!=null&&mCourses.size()>0){
            mAllCourses.clear();
            mAllCourses.addAll(mCourses);
            setCourses(mCourses);
            mCourseAdapter = new CourseListAdapter3(requireContext(), mCourses, mProgramName, mComplId, this);
            mCourseList.setAdapter(mCourseAdapter);
            mCourseList.setLayoutManager(new LinearLayoutManager(requireContext()));
            mCourseList.setHasFixedSize(true);
            mSwipeRefresh.setVisibility(View.VISIBLE);
            mSelectionLayout.setVisibility(View.VISIBLE);
            mFirstLoadingView.setVisibility(View.GONE);
            mErrorView.setVisibility(View.GONE);
        }else {
            if (NetworkStatus.isOffline(getContext(), true)) {
                hideRefreshing();
            }
            if (mOrg == 0) {
                hideRefreshing();
                mErrorView.setVisibility(View.VISIBLE);
            } else {
                mErrorView.setVisibility(View.GONE);
                if (!buildProgressUrl().equals("")) {
                    int flIndex = 1;
                    if (openFilter) {
                        flIndex = 0;
                    }
                    requestCourses(flIndex, selectedYear);
                } else {
                    hideRefreshing();

                    new AlertDialog.Builder(getContext()).setTitle("").setMessage(getContext().getString(R.string.Course_List_Error)).setPositiveButton("OK", null).show();
                    return;
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Swiping is disabled while the indicator spins, so a second pull cannot start another
     * refresh.
     */
    public void showRefreshing() {
        mSwipeRefresh.setEnabled(false);
        mSwipeRefresh.setRefreshing(true);
    }

    /**
     * Re-enables swiping, though onOffsetChanged disables it again whenever the app bar is not
     * fully expanded.
     */
    public void hideRefreshing() {
        mSwipeRefresh.setEnabled(true);
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Makes the list current. An empty list shows the empty view with its show-ended button, and a
     * non-empty one shows the list. With autoselect on, the open filter and exactly one course,
     * that course opens at once; null leaves the views untouched.
     */
    public void setCourses(List<CourseDetail> courses) {
        mCourses = courses;
        if (courses != null) {
            if (courses.size() <= 0) {
                mShowEndedButton.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.VISIBLE);
                mCourseList.setVisibility(View.GONE);
            } else {
                mShowEndedButton.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.GONE);
                mCourseList.setVisibility(View.VISIBLE);
            }

            if (mAutoSelect && courses.size() == 1 && mFilter == 1) {
                createCourseStatusTask(buildCourseEntryUrl(courses.get(0).getCourseId())).execute(buildCourseEntryUrl(courses.get(0).getCourseId()));
                openCourse(courses.get(0), 0, 0, false, false);
            }
        }
    }

    /**
     * Case-insensitive substring match on titles over mAllCourses, lowercased with the default
     * locale; "math" matches "Basic Math". The result is a new list, so mAllCourses is not
     * changed.
     */
    private List<CourseDetail> searchCourses(String text) {
        String lowerText = text.toLowerCase();
        List<CourseDetail> list = new ArrayList<>();
        List<CourseDetail> allCourses = mAllCourses;
        if (allCourses != null) {
            for (CourseDetail course : allCourses) {
                if (course.getTitle().toLowerCase().contains(lowerText)) {
                    list.add(course);
                }
            }
        }
        return list;
    }

    /**
     * The active button is disabled so tapping it again does not reload. Only filters 1 and 3
     * change the buttons; other values leave them as they are. mClosedFilter is then true for the
     * closed button or for role types 2 and 3.
     */
    public void updateFilterButtons() {
        if(mFilter == 1) {
            mOpenButton.setActivated(true);
            mClosedButton.setActivated(false);
            mOpenButton.setEnabled(false);
            mClosedButton.setEnabled(true);
            mOpenButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background));
            mClosedButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background_unfocus));
        } else if(mFilter == 3) {
            mOpenButton.setActivated(false);
            mClosedButton.setActivated(true);
            mOpenButton.setEnabled(true);
            mClosedButton.setEnabled(false);
            mOpenButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_left_background_unfocus));
            mClosedButton.setBackgroundDrawable(requireContext().getDrawable(R.drawable.btn_option_right_background));
        }
        mClosedFilter = mClosedButton.isActivated() || mRoleType == 2 || mRoleType == 3;
    }

    @Override
    public void onConfigurationChanged(Configuration  newConfig) {
        super.onConfigurationChanged(newConfig);
        // The app bar collapses in landscape.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAppBar.setExpanded(false);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        mAppBarExpanded = offset == 0; //是否展开了
        if (mAppBarExpanded) {
            mSwipeRefresh.setEnabled(true); //下拉刷新
        } else {
            mSwipeRefresh.setEnabled(false);
        }
    }

}
