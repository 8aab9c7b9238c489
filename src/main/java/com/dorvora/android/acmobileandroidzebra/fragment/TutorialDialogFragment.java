/*
 * Runs a full-screen, paged tutorial that points at on-screen controls of the host screen. The
 * caller passes the positions and sizes of the title area, two notification buttons and the tab
 * bar, plus the status bar height, in the arguments. onCreateView reads them and drops one page
 * from both page counts for each missing button; the pager adapter then picks which page fragment
 * fills each position from the locale and which buttons are present. Child pages call showNextPage
 * and quitTutorial, and the back key moves the pager back one page until the first page.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorvora.android.acmobileandroidzebra.R;

import app.locale.LocaleStrings;

public class TutorialDialogFragment extends DialogFragment {
    
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager tutorialPager;
    /**
     * Page count when Japanese is off, and reducedPageCount below when it is on; each starts from
     * the case with both buttons and loses one for each missing button. With neither button they
     * drop to 2 and 1.
     */
    private int fullPageCount = 4;
    private int reducedPageCount = 3;
    
    private int statusBarHeight;
    
    /**
     * Each location or size array holds two ints, x or width at index 0 and y or height at index
     * 1, as read from the arguments.
     */
    private int[] titleLayoutLocation = new int[2];
    private int[] titleLayoutSize = new int[2];
    private int[] programNotifButtonLocation = new int[2];
    private int[] programNotifButtonSize = new int[2];
    private int[] courseNotifButtonLocation = new int[2];
    private int[] courseNotifButtonSize = new int[2];
    private int[] tabsBarLocation = new int[2];
    
    private boolean hasProgramNotif = false;
    private boolean hasCourseNotif = false;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
    
        // The arguments must be set by the caller; every value below comes from them.
        Bundle args = getArguments();
        titleLayoutLocation = args.getIntArray("titleLinLayLocation");
        titleLayoutSize = args.getIntArray("titleLinLaySize");
        programNotifButtonLocation = args.getIntArray("programNotifButtonLocation");
        programNotifButtonSize = args.getIntArray("programNotifButtonSize");
        // A button counts as present only when its size array exists and its second element is
        // above zero; otherwise both page counts shrink by one.
        if(programNotifButtonSize != null && programNotifButtonSize[1] > 0) {
            hasProgramNotif = true;
        } else {
            fullPageCount--;
            reducedPageCount--;
        }
        courseNotifButtonLocation = args.getIntArray("courseNotifButtonLocation");
        courseNotifButtonSize = args.getIntArray("courseNotifButtonSize");
        if(courseNotifButtonSize != null && courseNotifButtonSize[1] > 0) {
            hasCourseNotif = true;
        } else {
            fullPageCount--;
            reducedPageCount--;
        }
        tabsBarLocation = args.getIntArray("tabsBarLocation");
        statusBarHeight = args.getInt("statusbarHeight");
        
        // DialogFragment puts this view into the dialog built in onCreateDialog.
        final View root = inflater.inflate(R.layout.fragment_dialog_tutorial, container, false);
        // Child fragment manager keeps the page fragments owned by this dialog.
        tutorialPager = (ViewPager) root.findViewById(R.id.tutorialPager);
        pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        tutorialPager.setAdapter(pagerAdapter);
        return root;
    }
    
    public void quitTutorial() {
        TutorialDialogFragment.this.dismiss();
    }
    
    public void showNextPage() {
        // ViewPager clamps the index to the page range, so on the last page this leaves the page
        // unchanged.
        tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() + 1);
    }
    
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        
        // Placeholder content so the dialog has a full-size root before the fragment's own view is
        // set.
        View rootLayout = new RelativeLayout(getActivity());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        final Dialog dialog = new Dialog(getActivity()) {
            @Override
            public void onBackPressed() {
                // Back on the first page closes the dialog; on any other page it goes back one
                // page instead.
                if(tutorialPager.getCurrentItem() == 0) {
                    super.onBackPressed();
                } else {
                    tutorialPager.setCurrentItem(tutorialPager.getCurrentItem() - 1);
                }
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);
        final Window window = dialog.getWindow();
        // Clearing the dim flag and using the transparent_white background stops the system
        // dimming the screen; the window fills the whole screen.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent_white)));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }
    
    private class TutorialPagerAdapter extends FragmentPagerAdapter {
        public TutorialPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        
        /**
         * The count decides which positions getItem is asked for, so it must match the pages
         * listed in getItem for the same locale and button state.
         */
        @Override
        public int getCount() {
            if (LocaleStrings.isJapaneseEnabled()) {
                return reducedPageCount;
            } else {
                return fullPageCount;
            }
        }
        
        @Override
        public Fragment getItem(final int position) {
            /* For Japanese there are different orders and the same page is rendered on the previous page
             * as well as the next page. This example happens if both a Program and Course Notification are not there
             * In that case page 0 should display TutorialFourFragment and page 1 should display the same
             * TutorialFourFragment as these parts of the tutorial are adjacent.
             */
            if (LocaleStrings.isJapaneseEnabled()) {
                // Japanese order with both buttons: Two, Three, Four. With only the course button:
                // Three, Four. With neither, page 0 is Four.
                if (position == 0) {
                    if (isProgramNotifVisible() || isCourseNotifVisible()) {
                        if(!isProgramNotifVisible()) {
                            return TutorialThreeFragment.newInstance(getCourseNotifButtonLocation(), getCourseNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                        } else {
                            return TutorialTwoFragment.newInstance(getProgramNotifButtonLocation(), getProgramNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                        }
                    } else {
                        return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    }
                }
                if (position == 1) {
                    if (!isProgramNotifVisible() || !isCourseNotifVisible()) {
                        return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    } else {
                        return TutorialThreeFragment.newInstance(getCourseNotifButtonLocation(), getCourseNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    }
                }
                if (position == 2) {
                    return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                }
            } else {
                
                // Order when Japanese is off: One, then Two if the program button exists, then
                // Three if the course button exists, then Four. With only the course button that
                // is One, Three, Four, which matches a count of 3.
                if (position == 0) {
                    return TutorialOneFragment.newInstance(getTitleLayoutLocation(), getTitleLayoutSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                }
            
                if (position == 1) {
                    if (!isProgramNotifVisible() && !isCourseNotifVisible()) {
                        return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    } else {
                        if(!isProgramNotifVisible()) {
                            return TutorialThreeFragment.newInstance(getCourseNotifButtonLocation(), getCourseNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                        } else {
                            return TutorialTwoFragment.newInstance(getProgramNotifButtonLocation(), getProgramNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                        }
                    }
                }
                if (position == 2) {
                    // Position 2 is Three only when both buttons exist; with one button missing it
                    // is the last page, Four.
                    if (!isProgramNotifVisible() || !isCourseNotifVisible()) {
                        return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    } else {
                        return TutorialThreeFragment.newInstance(getCourseNotifButtonLocation(), getCourseNotifButtonSize(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                    }
                }
            
                if (position == 3) {
                    return TutorialFourFragment.newInstance(getTabsBarLocation(), getStatusBarHeight(), isProgramNotifVisible(), isCourseNotifVisible());
                }
            }
        
            // Every position below getCount() is handled above, so this is reached only for a
            // position outside the count.
            return null;
        }
    }
    
    private int getStatusBarHeight() {
        return statusBarHeight;
    }
    
    private int[] getTitleLayoutLocation() {
        return titleLayoutLocation;
    }
    
    private int[] getProgramNotifButtonLocation() {
        return programNotifButtonLocation;
    }
    
    private int[] getTitleLayoutSize() {
        return titleLayoutSize;
    }
    
    private int[] getProgramNotifButtonSize() {
        return programNotifButtonSize;
    }
    
    private int[] getCourseNotifButtonLocation() {
        return courseNotifButtonLocation;
    }
    
    private int[] getCourseNotifButtonSize() {
        return courseNotifButtonSize;
    }
    
    private int[] getTabsBarLocation() {
        return tabsBarLocation;
    }
    
    private boolean isProgramNotifVisible() {
        return hasProgramNotif;
    }
    
    private boolean isCourseNotifVisible() {
        return hasCourseNotif;
    }
}
