/*
 * Gson envelope holding message and code strings and the Data payload under "data". It declares no
 * accessors.
 */
package com.dorvora.android.acmobileandroidzebra.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NoticeDataResponse implements Serializable
{

    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("data")
    private Data data;

}
