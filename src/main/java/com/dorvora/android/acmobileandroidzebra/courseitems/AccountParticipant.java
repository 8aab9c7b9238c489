/*
 * Holds a JSON object read by Gson, with integer total and rest counts and a list of account
 * entries, each exposed read-only through a getter.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import java.io.Serializable;
import java.util.ArrayList;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountParticipant implements Serializable {

    @Expose
    @SerializedName("total")
    private int total;

    @Expose
    @SerializedName("rest")
    private int rest;

    /**
     * This field has no initializer, so it stays null when the JSON has no accounts key; the
     * getter returns the list itself, not a copy.
     */
    @Expose
    @SerializedName("accounts")
    private ArrayList<api.model.AccountInfo> accounts ;

    public ArrayList<api.model.AccountInfo> getAccounts() {
        return accounts;
    }
    public int getRest() {
        return rest;
    }
    public int getTotal() {
        return total;
    }
}
