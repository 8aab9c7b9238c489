package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;
import java.util.HashMap;

import v8.a_2;
import v8.c_2;

public class ReactionMessageResponse implements Serializable
{

    @a_2
    @c_2("message")
    private String message;
    @a_2
    @c_2("code")
    private String code;
    @a_2
    @c_2("data")
    private HashMap<String, Thumbsup> data;

    /**
     * Returns the stored map directly, so changes made by callers show up here.
     */
    public HashMap<String, Thumbsup> getData() {
        return data;
    }
}
