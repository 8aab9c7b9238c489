/*
 * Gson envelope for a response with message and code strings; only the LocationData payload under
 * data has a getter.
 */
package api.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class ApiResponse {

    @Expose
    @SerializedName("message")
    private String message;

    @Expose
    @SerializedName("code")
    private String code;

    @Expose
    @SerializedName("data")
    private LocationData data;

    public LocationData getData() {
        return data;
    }
}
