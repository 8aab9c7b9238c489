package com.dorvora.android.acmobileandroidzebra.model.forum;

import v8.a_2;
import v8.c_2;

public class CourseSetting {
    public enum CommunityMode {
        HIDDEN,
        VISIBLE_WITH_JOIN_LEAVE_DELETE,
        VISIBLE_WITH_JOIN_LEAVE,
        VISIBLE_WITH_DELETE_WITHOUT_ACTION,
    }

    @a_2
    @c_2("course_name")
    private String courseName;

    @a_2
    @c_2("course_code")
    private int courseCode;

    @a_2
    @c_2("community_create_flag")
    private int communityCreateFlag;
    @a_2
    @c_2("community_participate_flag")
    private int communityParticipateFlag;
    @a_2
    @c_2("is_exit_forbidden")
    private boolean exitForbidden;

    private CommunityMode communityMode;

    // Derives the mode from the create and participate flags (0 or 1 each)
    private void computeCommunityMode() {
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

    /**
     * Computed on the first call and then cached. If the computation leaves it null, it is
     * recomputed on every call and returns null each time.
     */
    public CommunityMode getCommunityMode() {
        if (communityMode == null) {
            computeCommunityMode();
        }
        return communityMode;
    }
}
