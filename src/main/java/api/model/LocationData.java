/*
 * Gson model pairing the user's location number with a map from location key to that location's
 * AccountListResponse.
 */
package api.model;

import java.util.Map;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class LocationData {
    @Expose
    @SerializedName("user_location")
    private int userLocation;

    @Expose
    @SerializedName("all_locations")
    private Map<String, AccountListResponse> allLocations;

    /**
     * Null if all_locations is absent.
     */
    public Map<String, AccountListResponse> getAllLocations() {
        return allLocations;
    }
}
