package com.dorvora.android.acmobileandroidzebra.model.course;

import v8.a_2;
import v8.c_2;

/**
 * date is kept as a raw String, and nothing in this class parses it.
 */
public class CourseDataResponse
{
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("data")
    private FinishedCourseWrapper data;
    @a_2
    @c_2("date")
    private String date;

    public FinishedCourseWrapper getData()
    {
        return data;
    }
}
