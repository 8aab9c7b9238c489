package com.dorvora.android.acmobileandroidzebra.model;

import java.io.Serializable;

import v8.a_2;
import v8.c_2;

/**
 * code is a String, not a number, so compare it as text.
 */
public class NoticeDataResponse implements Serializable
{

    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("data")
    private Data data;

}
