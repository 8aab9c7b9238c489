/*
 * Drives a three-tab video screen: each constant decides which content view is visible and how the
 * tab buttons are styled. show hides the other two content views, then shows its own view when an
 * adapter exists, or otherwise the shared empty view with its own message. switchButton gives the
 * selected tab's button the highlight colour and underline drawable and resets the other two.
 * Calling both for the same constant keeps the content and the buttons in agreement.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvora.android.acmobileandroidzebra.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public enum VideoScreenTab {
    /**
     * Slide content lives in the RecyclerView; both ListViews and the add button stay hidden.
     */
    Slide {

        @Override
        public void show(final boolean hasArrayAdapter, final TextView emptyView,
                         final FloatingActionButton fabAdd, final RecyclerView recyclerView,
                         final ListView listView, final ListView memoListView) {
            memoListView.setVisibility(View.GONE);
            fabAdd.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            // The flag picks between real content and the empty view, so in each tab the two are
            // never visible together.
            if (hasArrayAdapter) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(this.getText());
            }
        }

        @Override
        public int getText() {
            return R.string.slide_error;
        }

        @Override
        public void switchButton(final Button slide, final Button index,
                                 final Button memo, final int startColor, final int txtDefault) {
            slide.setTextColor(startColor);
            index.setTextColor(txtDefault);
            memo.setTextColor(txtDefault);
            slide.setBackgroundResource(R.drawable.underline);
            index.setBackgroundResource(R.drawable.no_underline);
            memo.setBackgroundResource(R.drawable.no_underline);
        }
    },
    /**
     * Memo is the only tab that shows the add button, and it stays visible even when the memo list
     * is empty.
     */
    Memo {

        @Override
        public void show(final boolean hasArrayAdapter, final TextView emptyView,
                         final FloatingActionButton fabAdd, final RecyclerView recyclerView,
                         final ListView listView, final ListView memoListView) {
            recyclerView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            fabAdd.setVisibility(View.VISIBLE);
            if (hasArrayAdapter) {
                memoListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                memoListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(this.getText());
            }
        }

        @Override
        public int getText() {
            return R.string.no_memo;
        }

        @Override
        public void switchButton(final Button slide, final Button index,
                                 final Button memo, final int startColor, final int txtDefault) {
            slide.setTextColor(txtDefault);
            index.setTextColor(txtDefault);
            memo.setTextColor(startColor);
            slide.setBackgroundResource(R.drawable.no_underline);
            index.setBackgroundResource(R.drawable.no_underline);
            memo.setBackgroundResource(R.drawable.underline);
        }
    },
    /**
     * Index content lives in the plain ListView, with no add button.
     */
    Index {

        @Override
        public void show(final boolean hasArrayAdapter, final TextView emptyView,
                         final FloatingActionButton fabAdd, final RecyclerView recyclerView,
                         final ListView listView, final ListView memoListView) {
            recyclerView.setVisibility(View.GONE);
            memoListView.setVisibility(View.GONE);
            fabAdd.setVisibility(View.GONE);
            if (hasArrayAdapter) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(this.getText());
            }
        }

        @Override
        public int getText() {
            return R.string.no_time_table;
        }

        @Override
        public void switchButton(final Button slide, final Button index,
                                 final Button memo, final int startColor, final int txtDefault) {
            slide.setTextColor(txtDefault);
            index.setTextColor(startColor);
            memo.setTextColor(txtDefault);
            slide.setBackgroundResource(R.drawable.no_underline);
            index.setBackgroundResource(R.drawable.underline);
            memo.setBackgroundResource(R.drawable.no_underline);
        }
    };

    /**
     * hasArrayAdapter tells whether there is content to display; every view argument is written to
     * by each constant, so none may be null.
     */
    public abstract void show(boolean hasArrayAdapter, TextView emptyView, FloatingActionButton fabAdd, RecyclerView recyclerView,
                              ListView listView, ListView memoListView);

    /**
     * Returns a string resource id, not text; show passes it to TextView.setText(int), which
     * resolves it.
     */
    public abstract int getText();

    /**
     * startColor marks this constant's own button and txtDefault the other two; each call sets all
     * three buttons, so no earlier highlight lingers.
     */
    public abstract void switchButton(final Button slide, final Button index,
                                      final Button memo, final int startColor, final int txtDefault);
}
