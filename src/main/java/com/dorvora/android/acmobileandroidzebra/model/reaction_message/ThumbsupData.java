/*
 * Thumbs-up reaction state: the your_reaction flag, a count and the list of reacting accounts.
 * Count and yourReaction have setters so they can be changed in place. Accounts is assigned only
 * by the constructor or by Gson.
 */
package com.dorvora.android.acmobileandroidzebra.model.reaction_message;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThumbsupData implements Serializable
{
    /**
     * A boxed Boolean, so it can be null when the JSON omits it, unlike the primitive count, which
     * defaults to 0.
     */
    @Expose
    @SerializedName("your_reaction")
    private Boolean yourReaction;
    @Expose
    @SerializedName("count")
    private int count;
    @Expose
    @SerializedName("accounts")
    private ArrayList<Accounts> accounts;


    /**
     * Stores the given list itself, so later changes to that list show through getAccounts.
     */
    public ThumbsupData(Boolean yourReaction, int count, ArrayList<Accounts> accounts){
        this.yourReaction = yourReaction;
        this.count = count;
        this.accounts = accounts;
    }

    public ArrayList<Accounts> getAccounts() {
        return accounts;
    }

    public int getCount() {
        return count;
    }

    public Boolean getYourReaction() {
        return yourReaction;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setYourReaction(Boolean yourReaction) {
        this.yourReaction = yourReaction;
    }
}
