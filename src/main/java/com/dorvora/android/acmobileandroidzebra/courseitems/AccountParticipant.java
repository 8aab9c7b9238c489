package com.dorvora.android.acmobileandroidzebra.courseitems;

import java.io.Serializable;
import java.util.ArrayList;

import v8.a_2;
import v8.c_2;

public class AccountParticipant implements Serializable {

    @a_2
    @c_2("total")
    private int total;

    @a_2
    @c_2("rest")
    private int rest;

    @a_2
    @c_2("accounts")
    private ArrayList<account.Account> accounts ;

    /**
     * Returns the stored list itself, so changes a caller makes to it alter this participant's
     * accounts.
     */
    public ArrayList<account.Account> getAccounts() {
        return accounts;
    }
    public int getRest() {
        return rest;
    }
    public int getTotal() {
        return total;
    }
}
