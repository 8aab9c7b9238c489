package discussion;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Discussion entry of the course side menu (/v2/course/sidemenu_discussion): the forum id and the
 * participants shown as avatars on the matching discussion item.
 */
public class Participant {

    @Expose
    @SerializedName("fid")
    private Integer fid;

    @Expose
    @SerializedName("participant_count")
    private int participantCount;

    @Expose
    @SerializedName("participants")
    private ArrayList<Item> participants;

    public Integer getFid() {
        return fid;
    }

    public int getParticipantCount() {
        return participantCount;
    }

    public ArrayList<Item> getParticipants() {
        return participants;
    }

    /**
     * One participant avatar.
     */
    public static class Item {

        @Expose
        @SerializedName("image_url")
        private String imageUrl;

        public String getImageUrl() {
            return imageUrl;
        }
    }
}
