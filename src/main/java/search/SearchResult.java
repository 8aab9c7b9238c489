package search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Body of /svlAC/GetFindMessageList: the messages matching a word search.
 */
public class SearchResult {
    @Expose
    @SerializedName("entry")
    public ArrayList<SearchItem> items;
}
