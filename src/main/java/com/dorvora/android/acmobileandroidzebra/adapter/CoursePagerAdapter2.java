/*
 * Supplies a four-tab ViewPager (course list, news, downloads and search), with titles read from
 * string resources and each page's fragment built on first request and then reused. Constructor
 * arguments are kept in fields and handed to the fragment factories in getItem, so changing them
 * later has no effect on pages already created. Events from the course list page are relayed to
 * the single PageEventListener given at construction. updateSearch pushes new search menus into
 * the search page once that page exists.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.course.list.CourseDetail;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.fragment.AirSearchFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.CourseListFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.NoticeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.SavedItemsFragment;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.util.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class CoursePagerAdapter2 extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * Tab titles in page order. Its size is the page count, so the order here must match the
     * positions handled in getItem.
     */
    private List<String> tabTitles = new ArrayList<>();

    private Context context;
    private String accountId;
    private String authToken;
    private int programId;
    private String programName;
    private int sortMode;
    private boolean showEnded;
    private MenuObject primaryMenu;
    private MenuObject secondaryMenu;
    private String materialsId;
    private int filterType;
    private PageEventListener callback;
    private int categoryId;
    private int sortOrder;

    /**
     * Cached page fragments, null until getItem first builds each one; later calls return the same
     * instance.
     */
    private Fragment newsFragment;
    private Fragment courseListFragment;
    private AirSearchFragment searchFragment;
    private Fragment downloadFragment;

    /**
     * Implemented by the hosting screen; the course list page reports course selection, finished
     * loading and retry requests through it.
     */
    public interface PageEventListener {
        void onRefreshRequested();

        void onLoadFinished();

        void onCourseSelected(
                int courseId,
                int status,
                int unitCount,
                String courseCode,
                String courseName,
                int completionRate,
                int progressStatus
        );
    }

    /**
     * ページアダプター
     */
    public CoursePagerAdapter2(
            FragmentManager fm,
            Context cont,
            String acc,
            String tk,
            int prog_id,
            int pos,
            String prog_name,
            int s_mode,
            boolean s_ended,
            MenuObject pmenu,
            MenuObject smenu,
            String m_id,
            int f_type,
            int _sortOrder,
            int _categoryId,
            PageEventListener _callback) {

        super(fm);
        context = cont;
        accountId = acc;
        authToken = tk;
        programId = prog_id;
        programName = prog_name;
        sortMode = s_mode;
        showEnded = s_ended;
        primaryMenu = pmenu;
        secondaryMenu = smenu;
        materialsId = m_id;
        filterType = f_type;
        callback = _callback;
        categoryId = _categoryId;
        sortOrder = _sortOrder;

        loadTabTitles(); // ← TAB名 資源化
    }

    private void loadTabTitles() {

        // Clearing first keeps the list at exactly four titles even if this runs more than once.
        tabTitles.clear();

        // Index 0 is the course list, 1 news, 2 downloads and 3 search, matching the cases in
        // getItem.
        tabTitles.add(ContextHolder.getStringResource(R.string.courselist));
        tabTitles.add(ContextHolder.getStringResource(R.string.news));

        tabTitles.add(ContextHolder.getStringResource(R.string.downloads));


        tabTitles.add(ContextHolder.getStringResource(R.string.search_all));
    }

    @Override
    public int getCount() {
        return tabTitles.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // 常に再生成を試みるように
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position must be 0 to 3; any other value throws from the list lookup.
        return tabTitles.get(position);
    }

    @Override
    public Fragment getItem(final int position) {

        // Each case creates its fragment lazily and stores it, so a page dropped through
        // POSITION_NONE and rebuilt gets back the same fragment object rather than a new one.
        switch (position) {

            case 0:
                if (courseListFragment == null) {
                    courseListFragment = CourseListFragment.newInstance(
                            categoryId,
                            accountId,
                            authToken,
                            programId,
                            programName,
                            sortMode,
                            showEnded,
                            filterType,
                            sortOrder,
                            categoryId,
                            new CourseListFragment.CourseListCallback() {

                                @Override
                                public void onCourseDetailsChanged(
                                        int courseId,
                                        int openStatus,
                                        int eduStatus,
                                        String curriculumId,
                                        String courseCode,
                                        int progressStatus,
                                        int completionRate
                                ) {
                                    // Passes the seven values through unchanged and in the same
                                    // order to the listener.
                                    callback.onCourseSelected(
                                            courseId,
                                            openStatus,
                                            eduStatus,
                                            curriculumId,
                                            courseCode,
                                            progressStatus,
                                            completionRate
                                    );
                                }

                                @Override
                                public void onCourseOpened() {
                                    // The list reporting a course as opened reaches the host as a
                                    // finished load.
                                    callback.onLoadFinished();
                                }

                                @Override
                                public void onRetry() {
                                    // A retry in the list becomes a refresh request to the host.
                                    callback.onRefreshRequested();
                                }

                                @Override
                                public void onCoursesChanged(List<CourseDetail> courseList) {
                                    // 필요 없으면 빈 구현
                                }
                            });
                }
                return courseListFragment;

            case 1:
                if (newsFragment == null) {
                    newsFragment = NoticeFragment.newInstance(accountId, authToken, null, false);
                }
                return newsFragment;

            case 2:
                if (downloadFragment == null) {
                    downloadFragment = SavedItemsFragment.newInstance(accountId, authToken, materialsId);
                }
                return downloadFragment;

            case 3:
                if (searchFragment == null) {
                    searchFragment = (AirSearchFragment) AirSearchFragment.newInstance();
                }
                return searchFragment;

            default:
                // Reached only for positions past the four tabs, which getCount never reports.
                return NavigationActivity.PlaceholderFragment.newInstance(position + 1);
        }
    }

    public Fragment getFragmentAt(ViewPager viewPager, int p) {
        // instantiateItem returns the fragment the adapter already holds for this position, or
        // builds one through getItem if none is held yet.
        return (Fragment) instantiateItem(viewPager, p);
    }

    public void updateSearch(MenuObject pmenu, MenuObject smenu, Boolean isOnline) {
        // The search page exists only after getItem has built position 3, so calls made before
        // that are dropped and have to be repeated later. The account and token come from the
        // constructor, not from the arguments.
        if (searchFragment != null) {
            searchFragment.setSearchParams(pmenu, smenu, accountId, authToken, isOnline);
        }
    }
}
