/*
 * Holds a session's account id and auth token as a mutable pair, where setUserId stores the value
 * that both getAccountId and getUser return.
 */
package com.dorvora.android.acmobileandroidzebra.item;

/**
 * The account id and auth token of a session.
 */
public class AccountCredentials {
    /**
     * Null until setUserId is called, so getAccountId and getUser both return null before then.
     */
    private String accountId;
    private String authToken;

    public String getAccountId() { return accountId; }

    public String getAuthToken() { return authToken; }

    public String getUser() { return getAccountId(); }

    public void setUserId(String userId) {
        this.accountId = userId;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }
}
