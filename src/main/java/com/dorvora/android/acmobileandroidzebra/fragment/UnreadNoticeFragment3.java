/*
 * Leaves both of NoticeListFragment's filters, important and unread, null. newInstance passes a
 * new instance, with account, token, course and filtered flag, to create.
 */
package com.dorvora.android.acmobileandroidzebra.fragment;

import androidx.fragment.app.Fragment;

/**
 * The "all" tab of NoticeFragment: the all notices.
 */
public class UnreadNoticeFragment3 extends NoticeListFragment {

    public static Fragment newInstance(String accountId, String authToken, Integer courseId, boolean isFiltered) {
        return create(new UnreadNoticeFragment3(), accountId, authToken, courseId, isFiltered);
    }

    @Override
    Integer importantFilter() {
        return null;
    }

    @Override
    Integer unreadFilter() {
        return null;
    }
}
