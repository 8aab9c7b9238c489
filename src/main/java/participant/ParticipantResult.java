package participant;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Map;

/**
 * Body of /course/group_participants: the members of a group forum keyed by role
 * ("Students", "Staff", "Faculty", "References", "Outsiders").
 */
public class ParticipantResult {
    @Expose
    @SerializedName("data")
    private Map<String, ArrayList<Participant>> participantMap;

    public Map<String, ArrayList<Participant>> getParticipantMap() {
        return participantMap;
    }
}
