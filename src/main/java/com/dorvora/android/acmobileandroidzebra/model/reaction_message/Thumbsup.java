/*
 * Serializable wrapper that nests a ThumbsupData under the JSON key "thumbsup". The value comes
 * from the constructor or from Gson.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbsup implements Serializable
{
    @Expose
    @SerializedName("thumbsup")
    private ThumbsupData thumbsup;

    public Thumbsup(ThumbsupData thumbsup){
        this.thumbsup = thumbsup;
    }

    public ThumbsupData getThumbsup() {
        return thumbsup;
    }
}
