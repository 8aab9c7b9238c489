package participant;

import java.util.ArrayList;

/**
 * One role section of the group participant list: its title, a note shown under it, its
 * members, and whether it is open.
 */
public class ParticipantSection {
    private final String title;
    private final String memo;
    private final ArrayList<Participant> participants;
    private Boolean expanded;

    public ParticipantSection(String title, String memo, ArrayList<Participant> participants, Boolean expanded) {
        this.title = title;
        this.memo = memo;
        this.participants = participants;
        this.expanded = expanded;
    }

    public String getTitle() {
        return title;
    }

    public String getMemo() {
        return memo;
    }

    public ArrayList<Participant> getParticipants() {
        return participants;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }
}
