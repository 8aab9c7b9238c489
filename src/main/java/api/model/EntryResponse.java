/*
 * Gson wrapper holding a success flag and the CourseEntryInfo under entry_info; only the entry has
 * a getter.
 */
package api.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

public class EntryResponse {
    @Expose
    @SerializedName("success")
    private Boolean success;

    @Expose
    @SerializedName("entry_info")
    private CourseEntryInfo entryInfo;

    public CourseEntryInfo getEntryInfo() {
        return entryInfo;
    }
}
