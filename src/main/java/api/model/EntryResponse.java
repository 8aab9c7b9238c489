package api.model;

import json.JsonName;
import json.Marked;

/**
 * success is boxed and has no getter; callers read only entryInfo.
 */
public class EntryResponse {
    @Marked
    @JsonName("success")
    private Boolean success;

    @Marked
    @JsonName("entry_info")
    private CourseEntryInfo entryInfo;

    public CourseEntryInfo getEntryInfo() {
        return entryInfo;
    }
}
