package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;
import java.util.ArrayList;

import v8.a_2;
import v8.c_2;

public class ThumbsupNotiData implements Serializable
{
    @a_2
    @c_2("your_reaction")
    private Boolean yourReaction;
    /**
     * count is an Object here, unlike the int in ThumbsupData, so callers must check its runtime
     * type before using it.
     */
    @a_2
    @c_2("count")
    private Object count;
    @a_2
    @c_2("accounts")
    private ArrayList<Accounts> accounts;

    public ArrayList<Accounts> getAccounts() {
        return accounts;
    }

    public Object getCount() {
        return count;
    }
}
