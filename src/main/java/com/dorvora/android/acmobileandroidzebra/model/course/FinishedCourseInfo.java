/*
 * Gson model of finished-course information: a boxed course count and a list of start years,
 * exposed through getters.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FinishedCourseInfo
{
    @Expose
    @SerializedName("courseCount")
    private Integer courseCount;
    @Expose
    @SerializedName("startYears")
    private List<Integer> startYears;

    public Integer getCourseCount()
    {
        return courseCount;
    }

    public List<Integer> getStartYears()
    {
        return startYears;
    }

    /**
     * An alias that returns the same start-year list as getStartYears, not a copy, so the ids here
     * are those year values.
     */
    public List<Integer> getIds()
    {
        return getStartYears();
    }
}
