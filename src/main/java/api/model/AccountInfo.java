package api.model;

import json.JsonName;
import json.Marked;

/**
 * Only imageUrl has a getter; accountId is held for JSON mapping.
 */
public class AccountInfo {

    @Marked
    @JsonName("image_url")
    private String imageUrl;

    @Marked
    @JsonName("account_id")
    private String accountId;


    public String getImageUrl() {
        return imageUrl;
    }
}
