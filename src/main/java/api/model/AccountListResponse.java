package api.model;

import java.util.ArrayList;

import json.JsonName;
import json.Marked;

public class AccountListResponse {

    /**
     * Primitive ints stay 0 when total or rest is absent from the JSON.
     */
    @Marked
    @JsonName("total")
    private int total;

    @Marked
    @JsonName("rest")
    private int rest;

    @Marked
    @JsonName("accounts")
    private ArrayList<AccountInfo> accounts;

    public ArrayList<AccountInfo> getAccounts() {
        return accounts;
    }

    public int getRest() {
        return rest;
    }

    public int getTotal() {
        return total;
    }
}
