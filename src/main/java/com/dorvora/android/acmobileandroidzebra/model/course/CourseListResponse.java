/*
 * Gson envelope for a course list, holding message and code strings and SectionInfo entries under
 * "data". getData returns that list as stored, or null when the key is absent.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import app.course.list.SectionInfo;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseListResponse {
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("data")
    private List<SectionInfo> data;

    public List<SectionInfo> getData() {
        return data;
    }
}
