package com.dorvora.android.acmobileandroidzebra.model.course;

import app.course.list.SectionInfo;

import java.util.List;

import v8.a_2;
import v8.c_2;

public class CourseListResponse {
    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("data")
    private List<SectionInfo> data;

    /**
     * Returns the stored list itself, not a copy, and it may be null.
     */
    public List<SectionInfo> getData() {
        return data;
    }
}
