/*
 * Maps a PrgDetail's remark text to one of three search types, and logs the remark with the chosen
 * result.
 */
package com.dorvora.android.acmobileandroidzebra.enumtype;

import com.dorvora.android.acmobileandroidzebra.fragment.FileManagerFragment;
import com.dorvora.android.acmobileandroidzebra.item.PrgDetail;
import com.dorvora.android.acmobileandroidzebra.util.AppLog;

public enum AirSearchType {
    AIRSEARCH, LECSEARCH, NONE;

    public static AirSearchType createAirSearchType(PrgDetail prgDetail) {
        // NONE is the fallback for a null PrgDetail and for any remark that matches neither
        // literal.
        AirSearchType airSearchType = AirSearchType.NONE;
        if (prgDetail != null) {
            // Matching is exact and case-sensitive. "Air Search" gives AIRSEARCH, "My Library"
            // gives LECSEARCH, and "air search" or a null remark gives NONE.
            if ("Air Search".equals(prgDetail.getRemark())) {
                airSearchType = AirSearchType.AIRSEARCH;
            } else if ("My Library".equals(prgDetail.getRemark())) {
                airSearchType = AirSearchType.LECSEARCH;
            }
            // Log lines are tagged with FileManagerFragment's class, whichever caller runs this.
            AppLog.debugTagged(FileManagerFragment.class, prgDetail.getRemark() + ", airSearchType=" + airSearchType);
        } else {
            AppLog.debugTagged(FileManagerFragment.class, "slides is null, airSearchType=" + airSearchType);
        }
        return airSearchType;
    }
}
