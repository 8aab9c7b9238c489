/*
 * Gson model of a tag with a name and a boxed Integer id, which stays null when the JSON omits
 * "id".
 */
package com.dorvora.android.acmobileandroidzebra.model;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Tag implements Serializable
{

    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("id")
    private Integer id;

}
