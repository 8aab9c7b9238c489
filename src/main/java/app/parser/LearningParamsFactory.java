/*
 * Turns one parsed LearningItem, plus course, unit, section and two caller strings, into a
 * LearningParams through its builder. The item must already hold a movie and the detail, review,
 * share and play buttons, since those are read directly; Comprehension and material buttons are
 * optional.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.enumtype.DisplayButtonType;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LearningParams;

import java.util.ArrayList;

public class LearningParamsFactory {

    /**
     * School year, lecture number and campus get fixed values. thumbUrl is stored as the account
     * id and canReplay as the auth token.
     */
    public static LearningParams buildParams(Integer course, Integer unit, String section, String thumbUrl, String canReplay, LearningItem item) {
        Integer view = item.getMovie().getPerId();
        LearningParams.LearningParamsBuilder paramBuilder = new LearningParams.LearningParamsBuilder().setFileName(view.toString()).setCourseCode(course.toString())
                .setUnit(unit.toString()).setSection(section).setSchoolYear("2").setLectureNo("0").setCampus("0").setSessionNo(item.getDuration().toString())
                .setLocation(item.getDetailButton().getStatus().toString()).setCategory(item.getReviewButton().getStatus().toString())
                .setTeacherName(item.getShareButton().getStatus().toString()).setMediaUrl(item.getPlayButton().getStatus().toString())
                .setAccountId(thumbUrl).setAuthToken(canReplay);
        if(item.getComprehension() != null) {
            // The comprehension test url becomes the lecture title and the answer url the subject.
            paramBuilder.setLectureTitle(item.getComprehension().getTestUrl()).setSubject(item.getComprehension().getAnswerUrl());
        }

        DisplayButtonType subtitleButtonType = DisplayButtonType.NO_ENABLE_NO_DISPLAY;
        ArrayList<LearningItem.MaterialButton> materialButtons = new ArrayList<>();
        materialButtons.addAll(item.getMaterialButtons());
        // One material button sets the language to its caption. Two or more are each added as a
        // material with an empty language. With none the grade stays NO_ENABLE_NO_DISPLAY.
        if(materialButtons.size() == 1){
            subtitleButtonType = DisplayButtonType.ENABLE_DISPLAY;
            paramBuilder = paramBuilder.setLanguage(materialButtons.get(0).getCaption());
        }else{
            for (LearningItem.MaterialButton materialButton : item.getMaterialButtons()) {
                subtitleButtonType = DisplayButtonType.ENABLE_DISPLAY;
                paramBuilder = paramBuilder.setLanguage("").addMaterial(subtitleButtonType.getStatus().toString(), materialButton.getCaption());
            }
        }

        // The stream url is the item's lecStatus text, when the item had one.
        return paramBuilder.setGrade(subtitleButtonType.getStatus().toString()).setStreamUrl(item.getLecStatus()).build();
    }
}
