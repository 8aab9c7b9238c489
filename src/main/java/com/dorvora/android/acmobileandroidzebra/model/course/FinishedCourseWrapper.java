/*
 * Gson wrapper holding one FinishedCourseInfo under "finishedCourseInfo".
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FinishedCourseWrapper
{
    @Expose
    @SerializedName("finishedCourseInfo")
    private FinishedCourseInfo finishedCourseInfo;

    public FinishedCourseInfo getFinishedCourseInfo()
    {
        return finishedCourseInfo;
    }

    /**
     * An alias for getFinishedCourseInfo; both return the same instance, or null when that key is
     * absent.
     */
    public FinishedCourseInfo getProgress()
    {
        return getFinishedCourseInfo();
    }
}
