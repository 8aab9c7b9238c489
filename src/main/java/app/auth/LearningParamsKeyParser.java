package app.auth;

import com.dorvora.android.acmobileandroidzebra.item.LearningParams;

/**
 * Rebuilds LearningParams from a lecture key, the hyphen-joined form LearningParams.getFullName()
 * gives: teacherName-courseCode-section-sessionNo-fileName (five parts) or
 * teacherName-courseCode-term-instructor-sessionNo-fileName (six parts). The rebuilt params give
 * the same key back.
 */
public class LearningParamsKeyParser {

    public static LearningParams parse(String key) {
        return builderFor(key).build();
    }

    /** As {@link #parse(String)}, with the auth token the requests of these params carry. */
    public static LearningParams parse(String key, String authToken) {
        return builderFor(key).setAuthToken(authToken).build();
    }

    /** As {@link #parse(String, String)}, with the start position (ms) carried in the subtitle field. */
    public static LearningParams parse(String key, String authToken, String startMillis) {
        return builderFor(key).setAuthToken(authToken).setSubtitle(startMillis).build();
    }

    private static LearningParams.LearningParamsBuilder builderFor(String key) {
        String[] parts = key.split("-", -1);
        LearningParams.LearningParamsBuilder builder = new LearningParams.LearningParamsBuilder()
                .setTeacherName(parts[0])
                .setCourseCode(parts[1]);
        if (parts.length == 5) {
            builder.setSection(parts[2])
                    .setSessionNo(parts[3])
                    .setFileName(parts[4]);
        } else {
            builder.setTerm(parts[2])
                    .setInstructor(parts[3])
                    .setSessionNo(parts[4])
                    .setFileName(parts[5]);
        }
        return builder;
    }
}
