package search;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One hit of the discussion word search (/svlAC/GetFindMessageList): the message and where it
 * sits, enough to open its thread.
 */
public class SearchItem {
    @Expose
    @SerializedName("fid")
    public int forumId;
    @Expose
    @SerializedName("title")
    public String title;
    @Expose
    @SerializedName("treeid")
    public int treeId;
    @Expose
    @SerializedName("msgguid")
    public int messageId;
    @Expose
    @SerializedName("mid")
    public int mid;
}
