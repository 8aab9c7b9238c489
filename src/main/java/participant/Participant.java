package participant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One member of a group forum, as listed by /course/group_participants.
 */
public class Participant {
    @Expose
    @SerializedName("uuid")
    private int userId;
    @Expose
    @SerializedName("display_name")
    private String name;

    public int getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }
}
