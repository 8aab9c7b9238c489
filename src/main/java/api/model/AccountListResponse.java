/*
 * Gson model of one account list: a total count, a rest count and the AccountInfo entries, each
 * read back through a getter.
 */
package api.model;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class AccountListResponse {

    @Expose
    @SerializedName("total")
    private int total;

    @Expose
    @SerializedName("rest")
    private int rest;

    @Expose
    @SerializedName("accounts")
    private ArrayList<AccountInfo> accounts;

    /**
     * Null if the JSON has no accounts key.
     */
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
