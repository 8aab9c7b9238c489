/*
 * Gson model of a resource id and an untyped activity list, with no accessors of its own.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ResourceAttachment {
    @Expose
    @SerializedName("resourceId")
    private String resourceId;
    @Expose
    @SerializedName("activity")
    private ArrayList<Object> activity;


}
