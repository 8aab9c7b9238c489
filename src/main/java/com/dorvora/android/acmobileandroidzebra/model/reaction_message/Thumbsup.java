package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;

import v8.a_2;
import v8.c_2;

public class Thumbsup implements Serializable
{
    @a_2
    @c_2("thumbsup")
    private ThumbsupData thumbsup;

    /**
     * Stores the given ThumbsupData as is, and null is accepted.
     */
    public Thumbsup(ThumbsupData thumbsup){
        this.thumbsup = thumbsup;
    }

    public ThumbsupData getThumbsup() {
        return thumbsup;
    }
}
