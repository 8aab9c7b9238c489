package reaction;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Forum settings read from /svlAC/GetForumSetting: whether reactions (feedback) are enabled for
 * the forum, and whether the forum is read-only.
 */
public class ReactionStatus {
    @Expose
    @SerializedName("feedback")
    private boolean feedback;
    @Expose
    @SerializedName("readonly")
    private boolean readOnly;

    public boolean isLiked() {
        return feedback;
    }

    public boolean isDisliked() {
        return readOnly;
    }
}
