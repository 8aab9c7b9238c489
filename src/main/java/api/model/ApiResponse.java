package api.model;

import json.JsonName;
import json.Marked;

/**
 * Message and code are strings; only data is exposed.
 */
public class ApiResponse {

    @Marked
    @JsonName("message")
    private String message;

    @Marked
    @JsonName("code")
    private String code;

    @Marked
    @JsonName("data")
    private LocationData data;

    public LocationData getData() {
        return data;
    }
}
