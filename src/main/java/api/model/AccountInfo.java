/*
 * Gson model of one account entry in JSON; only its image URL has a getter.
 */
package api.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class AccountInfo {

    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    @Expose
    @SerializedName("account_id")
    private String accountId;


    public String getImageUrl() {
        return imageUrl;
    }
}
