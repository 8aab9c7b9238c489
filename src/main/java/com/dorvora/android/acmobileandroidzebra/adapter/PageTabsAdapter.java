/*
 * Feeds a ViewPager2 one ImageAttachFragment per title, in list order, and forwards each
 * fragment's position-selected callback to the OnTabSelectedListener given at construction. The
 * page count is the current size of the title list.
 */
package com.dorvora.android.acmobileandroidzebra.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dorvora.android.acmobileandroidzebra.fragment.ImageAttachFragment;

import java.util.ArrayList;

public class PageTabsAdapter extends FragmentStateAdapter
{
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private ArrayList<String> titles;
    private OnTabSelectedListener listener;

    public PageTabsAdapter(FragmentActivity fa, ArrayList<String> pageTitles, OnTabSelectedListener onTabSelectedListener)
    {
        super(fa);

        titles = new ArrayList<String>();
        // The caller's list is kept, not copied, so later changes to it change getItemCount; the
        // empty list made on the line above is discarded.
        titles = pageTitles;
        listener = onTabSelectedListener;
    }

    @Override
    public Fragment createFragment(int position)
    {
        // Each page gets its title and index; its callback reports a position that is passed on
        // unchanged.
        return ImageAttachFragment.newInstance(titles.get(position), position, new ImageAttachFragment.ImagePositionListener() {
            @Override
            public void onPositionSelected(int position) {
                listener.onTabSelected(position);
            }
        });
    }

    @Override
    public int getItemCount()
    {
        return titles.size();
    }
}
