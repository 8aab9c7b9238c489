package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;

import v8.a_2;
import v8.c_2;

/**
 * Same shape as Thumbsup, but holds ThumbsupNotiData and declares no constructor.
 */
public class ThumbsupNoti implements Serializable
{
    @a_2
    @c_2("thumbsup")
    private ThumbsupNotiData thumbsup;

    public ThumbsupNotiData getThumbsup() {
        return thumbsup;
    }
}
