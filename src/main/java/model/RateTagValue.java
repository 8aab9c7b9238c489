package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One value of a message tag, such as a mark type.
 */
public class RateTagValue {
    @Expose
    @SerializedName("value")
    private String value;

    public String getValue() {
        return value;
    }
}
