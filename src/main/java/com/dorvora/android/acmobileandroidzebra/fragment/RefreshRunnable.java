/*
 * Runnable that, when run, reloads the post statuses of the fragment it was built with.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

class RefreshRunnable implements Runnable {
    final DiscussionDetailFragment fragment;

    RefreshRunnable(DiscussionDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DiscussionDetailFragment.reloadPostStatuses(fragment);
    }
}
