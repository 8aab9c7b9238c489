package com.dorvora.android.acmobileandroidzebra.model.course;

import v8.a_2;
import v8.c_2;

public class FinishedCourseWrapper
{
    @a_2
    @c_2("finishedCourseInfo")
    private FinishedCourseInfo finishedCourseInfo;

    /**
     * Nothing in this class assigns the field, so this can return null.
     */
    public FinishedCourseInfo getFinishedCourseInfo()
    {
        return finishedCourseInfo;
    }
}
