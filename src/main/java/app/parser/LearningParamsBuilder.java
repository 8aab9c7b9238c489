/*
 * Assembles LearningParams for one learning item through the LearningParams builder chain. The
 * inputs are caller-supplied ids and keys plus the item's movie, buttons and material buttons.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;

import java.util.ArrayList;

public class LearningParamsBuilder {

    public static LearningParams buildParams(
            Integer id, Integer pid,
            String sid, String name,
            String comment, String subkey,
            LearningItem item
    ) {
        // The movie's per_id becomes the file name, so the item must carry a Movie with a per_id.
        // The detail, complete, test and answer buttons must also be set, since each status is
        // turned into a string.
        Integer lecId = item.getMovie().getPerId();
        item.getComprehension();

        LearningParams.LearningParamsBuilder builder = new LearningParams
                .LearningParamsBuilder()
                .setFileName(lecId.toString())
                .setInstructor(sid)
                .setUnit(name)
                .setCourseCode(String.valueOf(id))
                .setTerm(String.valueOf(pid))
                .setLectureNo("0").setCampus("0").setSessionNo(item.getDuration().toString())
                .setLocation(item.getDetailButton().getStatus().toString())
                .setCategory(item.getCompleteButton().getStatus().toString())
                .setTeacherName(item.getTestButton().getStatus().toString())
                .setMediaUrl(item.getAnswerButton().getStatus().toString())
                .setAccountId(comment)
                .setAuthToken(subkey)
                .setStreamUrl(item.getLecStatus());

        DisplayButtonType type = DisplayButtonType.NO_ENABLE_NO_DISPLAY;
        ArrayList<LearningItem.MaterialButton> mtlist = new ArrayList<> ();
        mtlist.addAll(item.getMaterialButtons());
        // Exactly one material button sets the language to its caption and adds no material. Two
        // or more set the language to "" and add one material per button, and none leaves the type
        // at NO_ENABLE_NO_DISPLAY. For example, three buttons give three addMaterial calls and the
        // ENABLE_DISPLAY status as grade.
        if(mtlist.size() == 1) {
            type = DisplayButtonType.ENABLE_DISPLAY;
            builder = builder.setLanguage(mtlist.get(0).getCaption());
        } else {
            for (LearningItem.MaterialButton mt : item.getMaterialButtons()) {
                type = DisplayButtonType.ENABLE_DISPLAY;
                builder = builder.setLanguage("").addMaterial(type.getStatus().toString(),mt.getCaption());
            }
        }

        return builder
                .setGrade(type.getStatus().toString())
                .build();
    }
}
