package api.model;

import java.util.Map;

import json.JsonName;
import json.Marked;

public class LocationData {
    @Marked
    @JsonName("user_location")
    private int userLocation;

    /**
     * Each value is an AccountListResponse, keyed by the JSON object's own keys.
     */
    @Marked
    @JsonName("all_locations")
    private Map<String, AccountListResponse> allLocations;

    public Map<String, AccountListResponse> getAllLocations() {
        return allLocations;
    }
}
