/*
 * Gson model for a notice payload: paging limit and offset, a course code, untyped important and
 * unread values, and NoticeItem entries under "informations". It declares no accessors.
 */
package com.dorvora.android.acmobileandroidzebra.model;

import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Data implements Serializable
{

    /**
     * Because the field is declared as Object, Gson fills it with whatever JSON shape arrives,
     * such as a number, string, map or list.
     */
    @Expose
    @SerializedName("important")
    private Object important;
    @Expose
    @SerializedName("limit")
    private Integer limit;
    @Expose
    @SerializedName("offset")
    private Integer offset;
    @Expose
    @SerializedName("course_code")
    private Integer courseCode;
    @Expose
    @SerializedName("unread")
    private Object unread;
    /**
     * Starts as null, so a missing key leaves it null rather than an empty list.
     */
    @Expose
    @SerializedName("informations")
    private ArrayList<NoticeItem> informations = null;

}
