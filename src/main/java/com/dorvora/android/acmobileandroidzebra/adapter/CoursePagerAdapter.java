package com.dorvora.android.acmobileandroidzebra.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.activity.NavigationActivity;
import com.dorvora.android.acmobileandroidzebra.enumtype.CourseItemFilter;
import com.dorvora.android.acmobileandroidzebra.fragment.DownloadAllFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.HomeFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.LectureTopFragment;
import com.dorvora.android.acmobileandroidzebra.fragment.ProgramFragment;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;

import app.locale.LocaleStrings;

import java.util.ArrayList;
import java.util.List;

/**
 * The pager adapter of the course tabs. Creates the fragment of each tab.
 *
 * @see androidx.fragment.app.FragmentStatePagerAdapter
 */
public class CoursePagerAdapter extends FragmentStatePagerAdapter {

  /**
   * The context used to localize the tab titles.
   */
  private Context context;

  /**
   * The course id passed to the tab fragments.
   */
  private String courseId;

  /**
   * The course title passed to the tab fragments.
   */
  private String courseTitle;

  /**
   * The year id passed to the tab fragments.
   */
  private int yearId;

  /**
   * The term id passed to the home fragment.
   */
  private int termId;

  /**
   * The semester id passed to the tab fragments.
   */
  private int semesterId;

  /**
   * The group id passed to the home and lecture fragments.
   */
  private int groupId;

  /**
   * The filter id passed to the home and lecture fragments.
   */
  private int filterId;

  /**
   * The filter to apply to course items.
   */
  private CourseItemFilter filter;

  /**
   * The keyword to filter course items.
   */
  private String keyword;

  /**
   * Passed only to the home fragment.
   */
  private Boolean showAll;

  /**
   * The start date to specify the date range of items.
   */
  private String startDate;

  /**
   * The end date to specify the date range of items.
   */
  private String endDate;

  /**
   * The tab title id list.
   */
  private List<Integer> tabTitleIds = new ArrayList<>();

  /**
   * The sort order passed to the home fragment.
   */
  private String sortOrder;

  /**
   * The selected button passed to the home fragment.
   */
  private HomeFragment.SelectedButton selectedButton;

  /**
   * Holds the constructor's selectedTag. It is passed to the home and lecture fragments.
   */
  private String extraTag;

  private MenuObject[] menuItems = null;

  /**
   * @param manager The manager for the fragments.
   * @param context The context used to localize the tab titles.
   */
  public CoursePagerAdapter(FragmentManager manager, Context context, String courseId,
      String courseTitle, int yearId, int termId, int semesterId, int groupId, int filterId,
      CourseItemFilter filter, String keyword, Boolean showAll, String startDate, String endDate, String selectedTag,
      String sortOrder, HomeFragment.SelectedButton selectedButton) {
    super(manager);
    this.context = context;
    this.courseId = courseId;
    this.courseTitle = courseTitle;
    this.yearId = yearId;
    this.termId = termId;
    this.semesterId = semesterId;
    this.groupId = groupId;
    this.filterId = filterId;
    this.filter = filter;
    this.keyword = keyword;
    this.showAll = showAll;
    this.startDate = startDate;
    this.endDate = endDate;
    this.sortOrder = sortOrder;
    this.selectedButton = selectedButton;
    this.extraTag = selectedTag;
    // The title order must match the getItem cases: home, lecture, discussion, download.
    addTabTitles();
  }

  private void addTabTitles() {
    tabTitleIds.clear();
    tabTitleIds.add(R.string.tabTitleHome);
    tabTitleIds.add(R.string.tabTitleLecture);
    tabTitleIds.add(R.string.tabTitleDiscussion);
    tabTitleIds.add(R.string.tabTitleDownload);
  }

  @Override
  public int getCount() {
    // Must equal the size of tabTitleIds, or getPageTitle indexes past the list.
    return 4;
  }

  @Override
  public int getItemPosition(Object object) {
    // Reports every page as gone, so the pager rebuilds all tabs whenever the data set changes.
    return POSITION_NONE;
  }

  /**
   * Localize title of tab.
   *
   * @param position Tab index.
   */
  @Override
  public CharSequence getPageTitle(int position) {
    return LocaleStrings.getLocalizedString(context, tabTitleIds.get(position));
  }

  // Get course fragment in a tab of Course fragment.
  @Override
  public Fragment getItem(int position) {
    Fragment fragment;
    // Both callbacks are empty, so home tab events are ignored here.
    HomeFragment.HomeCallback callback = new HomeFragment.HomeCallback() {
      @Override
      public void onShown() {

      }

      @Override
      public void onBack() {

      }
    };
    switch (position) {
      case 0:
        // Home fragment.
        fragment = HomeFragment
                .newInstance(courseId, courseTitle, termId, semesterId,
                groupId, keyword, showAll, startDate, endDate, filterId, sortOrder, yearId, selectedButton, extraTag, false, false,0, callback, 0,0,0, false);
        break;
      case 1:
        // Lecture fragment.
        fragment = LectureTopFragment.newInstance(semesterId, keyword, groupId, filterId, courseId,
            courseTitle, yearId, extraTag, filter, false, null);
        break;
      case 2:
        // Discussion fragment.
        fragment = ProgramFragment.newInstance(courseId, courseTitle,
            semesterId, 0, false, startDate, endDate, yearId, filter,null);
        break;
      case 3:
        fragment = DownloadAllFragment.newInstance(semesterId, courseId, courseTitle, false, null);
        break;
      // Reached only for positions above 3, which getCount never produces.
      default:
        fragment = NavigationActivity.PlaceholderFragment.newInstance(position + 1);
        break;
    }
    return fragment;
  }


  /**
   * Returns whatever instantiateItem gives for this pager and position, cast to Fragment.
   */
  public Fragment getFragmentAt(ViewPager pager,  int position) {
    return (Fragment) instantiateItem(pager, position);
  }
}
