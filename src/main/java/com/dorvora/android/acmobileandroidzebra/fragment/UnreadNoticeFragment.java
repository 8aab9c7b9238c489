/*
 * Sets NoticeListFragment's important filter to 1 and leaves its unread filter null. newInstance
 * passes a new instance, with account, token, course and filtered flag, to create.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import androidx.fragment.app.Fragment;

/**
 * The "important" tab of NoticeFragment: the notices marked important.
 */
public class UnreadNoticeFragment extends NoticeListFragment {

    public static Fragment newInstance(String accountId, String authToken, Integer courseId, boolean isFiltered) {
        return create(new UnreadNoticeFragment(), accountId, authToken, courseId, isFiltered);
    }

    @Override
    Integer importantFilter() {
        return 1;
    }

    @Override
    Integer unreadFilter() {
        return null;
    }
}
