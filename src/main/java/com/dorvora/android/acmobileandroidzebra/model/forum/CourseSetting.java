/*
 * Gson model of per-course forum settings: a name, a code, two integer community flags and an
 * exit-forbidden flag. The community mode is not read from the JSON. getCommunityMode derives it
 * from the two flags on its first call and caches it in communityMode for later calls.
 */
package com.dorvora.android.acmobileandroidzebra.model.forum;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseSetting {
    public enum CommunityMode {
        HIDDEN,
        VISIBLE_WITH_JOIN_LEAVE_DELETE,
        VISIBLE_WITH_JOIN_LEAVE,
        VISIBLE_WITH_DELETE_WITHOUT_ACTION,
    }

    @Expose
    @SerializedName("course_name")
    private String courseName;

    @Expose
    @SerializedName("course_code")
    private int courseCode;

    @Expose
    @SerializedName("community_create_flag")
    private int communityCreateFlag;
    @Expose
    @SerializedName("community_participate_flag")
    private int communityParticipateFlag;
    @Expose
    @SerializedName("is_exit_forbidden")
    private boolean exitForbidden;

    /**
     * Derived state with no SerializedName. It stays null until getCommunityMode fills it.
     */
    private CommunityMode communityMode;

    // Derives the mode from the create and participate flags (0 or 1 each)
    private void computeCommunityMode() {
        // Example: create 1 and participate 0 select VISIBLE_WITH_DELETE_WITHOUT_ACTION. Flag
        // values outside 0 and 1 match no branch and leave communityMode unchanged.
        if (communityCreateFlag == 0 && communityParticipateFlag == 0) {
            communityMode = CommunityMode.HIDDEN;
        } else if (communityCreateFlag == 1 && communityParticipateFlag == 1) {
            communityMode = CommunityMode.VISIBLE_WITH_JOIN_LEAVE_DELETE;
        } else if (communityCreateFlag == 0 && communityParticipateFlag == 1) {
            communityMode = CommunityMode.VISIBLE_WITH_JOIN_LEAVE;
        } else if (communityCreateFlag == 1 && communityParticipateFlag == 0) {
            communityMode = CommunityMode.VISIBLE_WITH_DELETE_WITHOUT_ACTION;
        }
    }

    public CommunityMode getCommunityMode() {
        // Computes the mode only while nothing is cached. If the flags matched no branch, the
        // field stays null, so the computation runs again on each call and null is returned.
        if (communityMode == null) {
            computeCommunityMode();
        }
        return communityMode;
    }
}
