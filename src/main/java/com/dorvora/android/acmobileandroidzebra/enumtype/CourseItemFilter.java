package com.dorvora.android.acmobileandroidzebra.enumtype;

import com.dorvora.android.acmobileandroidzebra.R;

/**
 * Enumeration of the course item filters that can be applied in the UI
 */
public enum CourseItemFilter {

    /**
     * Status codes are not contiguous: 2 is unused, so getFilter(2) returns UNKNOWN.
     */
    ALL(0) {
        @Override
        public int getNoDiscussionText() {
            return R.string.no_discussions;
        }

        @Override
        public int getNoLectureText() {
            return R.string.no_lectures;
        }
    },
    OPEN(1) {
        @Override
        public int getNoDiscussionText() {
            return R.string.no_open_discussions;
        }

        @Override
        public int getNoLectureText() {
            return R.string.no_open_lectures;
        }
    },
    CLOSED(3) {
        @Override
        public int getNoDiscussionText() {
            return R.string.no_closed_discussions;
        }

        @Override
        public int getNoLectureText() {
            return R.string.no_closed_lectures;
        }
    },
    UNREAD(4) {
        @Override
        public int getNoDiscussionText() {
            return R.string.no_unread_discussions;
        }

        @Override
        public int getNoLectureText() {
            return R.string.no_lectures;
        }
    },
    /**
     * UNKNOWN reuses UNREAD's no-discussions text. UNREAD and UNKNOWN both show the generic
     * no-lectures text.
     */
    UNKNOWN(-1) {
        @Override
        public int getNoDiscussionText() {
            return R.string.no_unread_discussions;
        }

        @Override
        public int getNoLectureText() {
            return R.string.no_lectures;
        }
    };

    /**
     * These ints repeat the constructor codes above, and each pair must be kept equal by hand.
     */
    public static final int COURSE_ITEM_FILTER_ALL = 0;
    public static final int COURSE_ITEM_FILTER_CLOSED = 3;
    public static final int COURSE_ITEM_FILTER_OPEN = 1;
    public static final int COURSE_ITEM_FILTER_UNKNOWN = -1;
    public static final int COURSE_ITEM_FILTER_UNREAD = 4;

    private int status;

    CourseItemFilter(int status) {
        this.status = status;
    }

    /**
     * Linear scan over values(). Any code without a match, such as 2 or 5, returns UNKNOWN rather
     * than null.
     */
    public static CourseItemFilter getFilter(int status) {

        for (CourseItemFilter courseItemFilter : CourseItemFilter.values()) {
            if (courseItemFilter.getStatus() == status) {
                return courseItemFilter;
            }
        }
        return UNKNOWN;
    }

    /**
     * Returned boxed. getFilter compares it with an int, which unboxes it; comparing two Integer
     * results with == would compare references.
     */
    public Integer getStatus() {
        return status;
    }

    /**
     * Get the text in the empty list screen if the discussion filter is
     * currently set to this constant
     *
     * @return {@link Integer} of the string resource
     */
    public abstract int getNoDiscussionText();

    /**
     * Get the text in the empty list screen if the lecture filter is currently
     * set to this constant
     *
     * @return {@link Integer} of the string resource
     */
    public abstract int getNoLectureText();

}
