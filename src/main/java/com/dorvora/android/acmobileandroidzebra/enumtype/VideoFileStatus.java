/*
 * Pairs each video file state with an integer code, and getDownload maps a code back to its
 * constant. A null code, -1 and any unmatched code such as 0 all give UNKNOWN.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

public enum VideoFileStatus {
    UNKNOWN(-1),
    LOADING(1),
    OK(2),
    NG(3),
    ENTRY(4),
    ARCHIVE(5),


    ;


    private Integer status;

    VideoFileStatus(Integer status) {
        this.status = status;
    }

    public static VideoFileStatus getDownload(Integer status) {
        // Unlike the loop below, this returns before status is unboxed, which avoids a
        // NullPointerException.
        if (status == null) {
            return UNKNOWN;
        }

        for (VideoFileStatus navType : VideoFileStatus.values()) {
            // For example, 2 gives OK and 5 gives ARCHIVE.
            if (navType.getStatus().intValue() == status) {
                return navType;
            }
        }

        return UNKNOWN;
    }

    public Integer getStatus() {
        return status;
    }
}
