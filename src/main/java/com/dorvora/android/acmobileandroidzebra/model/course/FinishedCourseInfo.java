package com.dorvora.android.acmobileandroidzebra.model.course;

import java.util.List;

import v8.a_2;
import v8.c_2;

public class FinishedCourseInfo
{
    @a_2
    @c_2("courseCount")
    private Integer courseCount;
    @a_2
    @c_2("startYears")
    private List<Integer> startYears;

    /**
     * This is a boxed Integer that may be null, so unboxing it into an int can throw
     * NullPointerException.
     */
    public Integer getCourseCount()
    {
        return courseCount;
    }

    public List<Integer> getStartYears()
    {
        return startYears;
    }
}
