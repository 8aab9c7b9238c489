/*
 * Gson envelope whose "data" maps string keys to Thumbsup reactions, alongside message and code
 * strings. getData returns the stored map itself, or null when "data" is absent.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;
import java.util.HashMap;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ReactionMessageResponse implements Serializable
{

    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("data")
    private HashMap<String, Thumbsup> data;

    public HashMap<String, Thumbsup> getData() {
        return data;
    }
}
