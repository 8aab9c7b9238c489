package com.dorvora.android.acmobileandroidzebra.model;

import com.dorvora.android.acmobileandroidzebra.item.NoticeItem;

import java.io.Serializable;
import java.util.ArrayList;

import v8.a_2;
import v8.c_2;

/**
 * No accessors are declared, so these fields cannot be read from outside this class except through
 * reflection.
 */
public class Data implements Serializable
{

    @a_2
    @c_2("important")
    private Object important;
    @a_2
    @c_2("limit")
    private Integer limit;
    @a_2
    @c_2("offset")
    private Integer offset;
    @a_2
    @c_2("course_code")
    private Integer courseCode;
    @a_2
    @c_2("unread")
    private Object unread;
    /**
     * Starts null, not empty, so readers must handle a null list.
     */
    @a_2
    @c_2("informations")
    private ArrayList<NoticeItem> informations = null;

}
