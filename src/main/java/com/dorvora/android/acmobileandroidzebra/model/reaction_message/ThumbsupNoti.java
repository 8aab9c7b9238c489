/*
 * Serializable wrapper that nests a ThumbsupNotiData under "thumbsup". Its getter returns null
 * when that key is absent.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThumbsupNoti implements Serializable
{
    @Expose
    @SerializedName("thumbsup")
    private ThumbsupNotiData thumbsup;

    public ThumbsupNotiData getThumbsup() {
        return thumbsup;
    }
}
