/*
 * Gson envelope with code, message and date strings around a FinishedCourseWrapper payload. Only
 * the payload has a getter, and it returns null when "data" is absent.
 */
package com.dorvora.android.acmobileandroidzebra.model.course;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseDataResponse
{
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("data")
    private FinishedCourseWrapper data;
    @Expose
    @SerializedName("date")
    private String date;

    public FinishedCourseWrapper getData()
    {
        return data;
    }
}
