package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of /svlAC/GetTaggedResourceList: the tagged discussion messages of a course, each with its
 * rating and tags.
 */
public class ForumPost {
    @Expose
    @SerializedName("entry")
    private List<RateEntry> entries;

    public List<RateEntry> getEntries() {
        return entries;
    }
}
