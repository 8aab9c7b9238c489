/*
 * Sets NoticeListFragment's unread filter to 1 and leaves its important filter null. newInstance
 * passes a new instance, with account, token, course and filtered flag, to create.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import androidx.fragment.app.Fragment;

/**
 * The "unread" tab of NoticeFragment: the unread notices.
 */
public class UnreadNoticeFragment2 extends NoticeListFragment {

    public static Fragment newInstance(String accountId, String authToken, Integer courseId, boolean isFiltered) {
        return create(new UnreadNoticeFragment2(), accountId, authToken, courseId, isFiltered);
    }

    @Override
    Integer importantFilter() {
        return null;
    }

    @Override
    Integer unreadFilter() {
        return 1;
    }
}
