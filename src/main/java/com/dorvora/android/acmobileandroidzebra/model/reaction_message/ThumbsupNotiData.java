/*
 * Reaction data with your_reaction, count and accounts fields, of which only accounts and count
 * have getters.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThumbsupNotiData implements Serializable
{
    @Expose
    @SerializedName("your_reaction")
    private Boolean yourReaction;
    /**
     * Declared as Object, so with default settings Gson picks the type from the JSON value: a
     * number arrives as a Double and a string as a String.
     */
    @Expose
    @SerializedName("count")
    private Object count;
    @Expose
    @SerializedName("accounts")
    private ArrayList<Accounts> accounts;

    public ArrayList<Accounts> getAccounts() {
        return accounts;
    }

    public Object getCount() {
        return count;
    }
}
