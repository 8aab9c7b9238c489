/*
 * Converts a subject response's JSON into Lecture, SectionItem and LearningItem models.
 * parseSubjectRoot is the entry point: it takes the Subject and LEC_ENQUETE objects and hands them
 * to parseSubject. parseSubject turns each Section entry, or a bare LearningObject array, into
 * sections. parseSection builds every item through parseLearningItem and tallies done, total and
 * duration. parseLearningItem hands each nested object to the smaller parse methods, and the
 * caller's level passes down unchanged until it filters material buttons. Missing required keys
 * raise JSONException; bad dates are rethrown as JSONException except in the enquete parser, which
 * ignores them.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.LectureEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.item.SectionItem;
import com.dorvora.android.acmobileandroidzebra.item.Lecture;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static parse methods and keeps no state between calls.
 */
public class LearningItemJson {

    /**
     * Never returns a partial button: display maps to visible and enable to enabled, and both are
     * required.
     */
    public static LearningItem.Button parseButton(JSONObject jsonButton) throws JSONException {
        LearningItem.Button button = new LearningItem.Button();

        // isNull is true both for an absent key and for a JSON null value, so either case throws.
        if(jsonButton.isNull("display")){
            throw new JSONException("display is not found.");
        }else {
            button.setVisible(jsonButton.getBoolean("display"));
        }

        if(jsonButton.isNull("enable")){
            throw new JSONException("enable is not found.");
        }else {
            button.setEnabled(jsonButton.getBoolean("enable"));
        }

        return button;
    }

    /**
     * Also writes lec_status into learningItem's lecStatus, so the item being built must be passed
     * in. Absent or empty dates are skipped. A malformed date is rethrown as JSONException so
     * callers handle a single exception type.
     */
    public static LearningItem.Comprehension parseComprehension(JSONObject jsonComp, LearningItem learningItem) throws JSONException {
        LearningItem.Comprehension comp = new LearningItem.Comprehension();
        // optString yields an empty string for an absent key, which the isEmpty check then skips.
        String beginDateString = jsonComp.optString("begin_date");

        if (beginDateString != null && !beginDateString.isEmpty()) {
            try {
                comp.setOpenDate(StringUtil.parseDate(beginDateString));
            } catch (ParseException e){
                throw new JSONException("DateTime format error. " + e.getMessage());
            }
        }

        // final_date becomes the close date, handled the same way as begin_date.
        String endDateString = jsonComp.optString("final_date");

        if (endDateString != null && !endDateString.isEmpty()) {
            try {
                comp.setCloseDate(StringUtil.parseDate(endDateString));
            } catch (ParseException e){
                throw new JSONException("DateTime format error. " + e.getMessage());
            }
        }

        // lec_status is stored both in the Comprehension and as the item's lecStatus.
        // parseLearningItem may later overwrite that lecStatus with the item-level lec_status.
        if (!jsonComp.isNull("lec_status")) {
            comp.setLecStatus(jsonComp.getInt("lec_status"));
            // The int becomes text by concatenation, so a lec_status of 100 is stored as "100".
            learningItem.setLecStatus(jsonComp.getInt("lec_status")+"");
        }

        if (!jsonComp.isNull("lec_status_str")) {
            comp.setSummary(jsonComp.getString("lec_status_str"));
        }

        if (!jsonComp.isNull("test_cnt")) {
            // test_cnt and grade_str both write the note, so when both are present grade_str,
            // written second, is the value kept.
            comp.setNote(jsonComp.getString("test_cnt"));
        }

        if (!jsonComp.isNull("grade_str")) {
            comp.setNote(jsonComp.getString("grade_str"));
        }

        if (!jsonComp.isNull("url")) {
            // url becomes the test url and answer_url the answer url; LearningParamsFactory later
            // copies both into the params.
            comp.setTestUrl(jsonComp.getString("url"));
        }
        if (!jsonComp.isNull("answer_url")) {
            comp.setAnswerUrl(jsonComp.getString("answer_url"));
        }

        return comp;
    }

    /**
     * Builds one item from a LearningObject entry and requires LecID, LecObjClassId, lec_obj_Id,
     * name and no_estimate. Status and icon name are assigned by several blocks in turn, so the
     * last block whose condition matches decides the final values. level matters only for
     * filtering material buttons.
     */
    public static LearningItem parseLearningItem(JSONObject jsonLearningItem, int level) throws JSONException {
        LearningItem learningItem = new LearningItem();

        //INT:That LecID must be valid
        if(jsonLearningItem.isNull("LecID")){
            throw new JSONException("LecID is not found.");
        }else {
            // LecID is stored in the duration field; LearningParamsFactory reads it back from
            // there as the session number.
            learningItem.setDuration(jsonLearningItem.getInt("LecID"));
        }

        // The null fallback makes an absent key give null. The position is set only for non-empty
        // text that passes StringUtil.isNumeric, e.g. "3" sets position 3.
        String strLecNo = jsonLearningItem.optString("LecNO",null);
        if(!StringUtil.isEmpty(strLecNo) && StringUtil.isNumeric(strLecNo)){
            learningItem.setPosition(Integer.valueOf(strLecNo));
        }

        if (!jsonLearningItem.isNull("LecNO_str")) {
            learningItem.setBodyText(jsonLearningItem.getString("LecNO_str"));
        }

        //INT:That LecObjClassId must be valid
        if(jsonLearningItem.isNull("LecObjClassId")){
            throw new JSONException("LecObjClassId is not found.");
        }else {
            // LecObjClassId is read as text and stored as the footer.
            learningItem.setFooter(jsonLearningItem.getString("LecObjClassId"));
        }

        // Parsed before the item-level lec_status check below, so that value, when present,
        // replaces the lecStatus set from Comprehension.
        if (!jsonLearningItem.isNull("Comprehension")) {
            learningItem.setComprehension(parseComprehension(jsonLearningItem.getJSONObject("Comprehension"), learningItem));
        }

        // lec_obj_Id is required and stored as the lecture type.
        if(jsonLearningItem.isNull("lec_obj_Id")){
            throw new JSONException("lec_obj_Id is not found.");
        }else {
            learningItem.setLectureType(jsonLearningItem.getInt("lec_obj_Id"));
        }

        if (!jsonLearningItem.isNull("lec_status")) {
            learningItem.setLecStatus(jsonLearningItem.getString("lec_status"));
        }

        // The BiometricsButton url, when present, goes into the note; the same object is parsed
        // again below as the view button.
        if (!jsonLearningItem.isNull("BiometricsButton") && !jsonLearningItem.getJSONObject("BiometricsButton").isNull("url")) {
            learningItem.setNote(jsonLearningItem.getJSONObject("BiometricsButton").getString("url"));
        }

        // comp is null when the entry had no Comprehension, and the status blocks below branch on
        // that.
        LearningItem.Comprehension comp = learningItem.getComprehension();
        // CompleteButton is parsed here so the status logic below can use it; it is parsed again
        // further down into the same field.
        if(!jsonLearningItem.isNull("CompleteButton")) {
            learningItem.setReviewButton(parseButton(jsonLearningItem.getJSONObject("CompleteButton")));
        }
        // With a visible review button, a comprehension lec_status of 2 or 100 gives COMPLETED,
        // otherwise an enabled button gives DONE and a disabled one STARTED. Without a
        // Comprehension the choice is DONE or UNVIEWED by the enabled flag. E.g. lec_status 1 with
        // enable true gives DONE.
        if (learningItem.getReviewButton() != null && learningItem.getReviewButton().isVisible()){
            if (comp != null){
                int correctCnt = comp.getLecStatus();
                if (correctCnt != 2 && correctCnt != 100) {
                    if (learningItem.getReviewButton().isEnabled()) {
                        learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.DONE);
                        learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.DONE.getLecStatusAsString());
                    } else {
                        learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.STARTED);
                        learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.STARTED.getLecStatusAsString());
                    }
                } else {
                    learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.COMPLETED);
                    learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatusAsString());
                }
            }else{
                if (learningItem.getReviewButton().isEnabled()) {
                    learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.DONE);
                    learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.DONE.getLecStatusAsString());
                }else{
                    learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.UNVIEWED);
                    learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.UNVIEWED.getLecStatusAsString());
                }
            }
        }

        // BiometricsButton doubles as the view button.
        if (!jsonLearningItem.isNull("BiometricsButton")) {
            learningItem.setViewButton(parseButton(jsonLearningItem.getJSONObject("BiometricsButton")));
        }

        // When both a view button and a Comprehension exist, this replaces the result above:
        // lec_status 2 or 100 gives COMPLETED, any other value UNVIEWED. E.g. lec_status 1 with an
        // enabled CompleteButton is DONE above but UNVIEWED here.
        if (learningItem.getViewButton() != null && comp != null) {
            int correctCnt = comp.getLecStatus();
            if ((correctCnt == 2 || correctCnt == 100)) {
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.COMPLETED);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatusAsString());
            } else {
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.UNVIEWED);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.UNVIEWED.getLecStatusAsString());
            }
        }

        if(jsonLearningItem.isNull("name")){
            throw new JSONException("name is not found.");
        }else {
            // name becomes the summary.
            learningItem.setSummary(jsonLearningItem.getString("name"));
        }

        if(jsonLearningItem.isNull("no_estimate")){
            throw new JSONException("no_estimate is not found.");
        }else {
            // no_estimate is required and stored as the enabled flag.
            learningItem.setEnabled(jsonLearningItem.getBoolean("no_estimate"));
        }

        // display_completed may be absent, but a present key must hold a boolean, since a JSON
        // null throws; the value is stored as locked.
        if (jsonLearningItem.has("display_completed")) {
            if(jsonLearningItem.isNull("display_completed")){
                throw new JSONException("display_completed is not found.");
            }else {
                learningItem.setLocked(jsonLearningItem.getBoolean("display_completed"));
            }
        }

        // completed follows the same rule as display_completed and is stored as hidden.
        if (jsonLearningItem.has("completed")) {
            if(jsonLearningItem.isNull("completed")){
                throw new JSONException("display_completedcompleted is not found.");
            }else {
                learningItem.setHidden(jsonLearningItem.getBoolean("completed"));
            }
        }

        if (!jsonLearningItem.isNull("Message")) {
            // Message becomes the title.
            learningItem.setTitle(jsonLearningItem.getString("Message"));
        }

        // start and end become the start and end times, skipped when empty and rethrown as
        // JSONException when malformed, as in parseComprehension.
        String startDateString = jsonLearningItem.optString("start");

        if (startDateString != null && !startDateString.isEmpty()) {
            try {
                learningItem.setStartTime(StringUtil.parseDate(startDateString));
            } catch (ParseException e){
                throw new JSONException("DateTime format error. " + e.getMessage());
            }
        }

        String endDateString = jsonLearningItem.optString("end");

        if (endDateString != null && !endDateString.isEmpty()) {
            try {
                learningItem.setEndTime(StringUtil.parseDate(endDateString));
            } catch (ParseException e){
                throw new JSONException("DateTime format error." + e.getMessage());
            }
        }

        if (!jsonLearningItem.isNull("url")) {
            // url becomes the item's code.
            learningItem.setCode(jsonLearningItem.getString("url"));
        }

        if (!jsonLearningItem.isNull("Movie")) {
            learningItem.setMovie(parseMovie(jsonLearningItem.getJSONObject("Movie")));
        }

        if (!jsonLearningItem.isNull("Tcbit")) {
            learningItem.setTcBit(parseTcBit(jsonLearningItem.getJSONObject("Tcbit")));
        }

        if(!jsonLearningItem.isNull("AnswerButton")) {
            learningItem.setPlayButton(parseButton(jsonLearningItem.getJSONObject("AnswerButton")));
        }

        // Parses CompleteButton again into a fresh object with the same values, replacing the one
        // read earlier.
        if(!jsonLearningItem.isNull("CompleteButton")) {
            learningItem.setReviewButton(parseButton(jsonLearningItem.getJSONObject("CompleteButton")));
        }

        // An item-level lec_status decides the status afresh and overrides every earlier block. It
        // first gives STARTED if the TcBit name has any character other than '0', else NONE, then
        // DONE for a visible and enabled review button, else COMPLETED for "100" or "2". E.g.
        // bit_data "0010", a hidden button and lec_status "1" end as STARTED.
        if(!jsonLearningItem.isNull("lec_status")) {
            String lecStatus = jsonLearningItem.getString("lec_status");
            learningItem.setIconName(lecStatus);

            // Stripping every '0' leaves text only if another character was present, so an empty
            // or all-zero bit_data takes the NONE branch.
            if(learningItem.getTcBit().getName().replace("0","").length() > 0){
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.STARTED);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.STARTED.getLecStatusAsString());
            }else{
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.NONE);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.NONE.getLecStatusAsString());
            }

            if (learningItem.getReviewButton().isVisible() && learningItem.getReviewButton().isEnabled()){
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.DONE);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.DONE.getLecStatusAsString());
            }else if (lecStatus.equals("100") || lecStatus.equals("2")){
                learningItem.setStatus(LearningItem.ENUM_LEC_STATUS.COMPLETED);
                learningItem.setIconName(LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatusAsString());
            }
        }

        if(!jsonLearningItem.isNull("ThumbFileUrl")) {
            // ThumbFileUrl becomes the item's url.
            learningItem.setUrl(jsonLearningItem.getString("ThumbFileUrl"));
        }

        // JSON keys and setters don't line up by name: TestButton fills the share button,
        // PlayButton the detail button, Play128Button the start button, Play500Button the exercise
        // button, DownLoadButton the finish button and ExerciseButton the download button.
        // LearningParamsFactory reads these fields by the setter names.
        if(!jsonLearningItem.isNull("TestButton")) {
            learningItem.setShareButton(parseButton(jsonLearningItem.getJSONObject("TestButton")));
        }

        if(!jsonLearningItem.isNull("PlayButton")) {
            learningItem.setDetailButton(parseButton(jsonLearningItem.getJSONObject("PlayButton")));
        }

        if(!jsonLearningItem.isNull("Play128Button")) {
            learningItem.setStartButton(parseButton(jsonLearningItem.getJSONObject("Play128Button")));
        }

        if(!jsonLearningItem.isNull("Play500Button")) {
            learningItem.setExerciseButton(parseButton(jsonLearningItem.getJSONObject("Play500Button")));
        }

        if(!jsonLearningItem.isNull("DownLoadButton")) {
            learningItem.setFinishButton(parseButton(jsonLearningItem.getJSONObject("DownLoadButton")));
        }

        if(!jsonLearningItem.isNull("ExerciseButton")) {
            learningItem.setDownloadButton(parseButton(jsonLearningItem.getJSONObject("ExerciseButton")));
        }

        // Each material button is kept only if LearningItem.canAccessButton accepts it for the
        // fixed value 2 and the caller's level. A button missing a required key aborts the whole
        // item.
        if(!jsonLearningItem.isNull("MaterialButton")) {
            JSONArray jMaterialBtnAry = jsonLearningItem.optJSONArray("MaterialButton");
            int matCount = jMaterialBtnAry.length();
            for (int i = 0; i < matCount; i++) {
                JSONObject jMb = jMaterialBtnAry.getJSONObject(i);
                LearningItem.MaterialButton mb = parseMaterialButton(jMb);
                if (LearningItem.canAccessButton(mb, 2, level)) {
                    learningItem.addMaterialButton(mb);
                }
            }
        }

        if(!jsonLearningItem.isNull("LinkButton")) {
            // LinkButton requires display and enable, like the other buttons.
            learningItem.setLinkButton(parseLinkButton((jsonLearningItem.getJSONObject("LinkButton"))));
        }

        if(!jsonLearningItem.isNull("Lecturere")) {
            // The Lecturere key is read as spelled and parsed with defaults.
            learningItem.setLecturer(parseLecturer(jsonLearningItem.getJSONObject("Lecturere")));
        }

        if(!jsonLearningItem.isNull("cid")) {
            // cid becomes the label and item_id the tag.
            learningItem.setLabel(jsonLearningItem.getString("cid"));
        }

        if(!jsonLearningItem.isNull("item_id")) {
            learningItem.setTag(jsonLearningItem.getString("item_id"));
        }

        if(!jsonLearningItem.isNull("Link")) {
            // Link becomes the OGP link, whose url is required.
            learningItem.setOgpLink(parseOgpLink(jsonLearningItem.getJSONObject("Link")));
        }

        return  learningItem;
    }

    /**
     * Never throws. A null input gives null, a non-numeric id or status falls back to 0, and an
     * unparsable answer date is ignored, leaving submittedAt unset.
     */
    public static LectureEnqueteItem parseLectureEnquete(JSONObject jsonLectureEnquete) {
        if (jsonLectureEnquete == null) {
            return null;
        }
        LectureEnqueteItem item = new LectureEnqueteItem();
        // The type text becomes the question, defaulting to an empty string.
        item.setQuestion(jsonLectureEnquete.optString("type", ""));

        // The id is read as text and then parsed, so "12" gives 12 and "x" gives 0.
        String questionId = jsonLectureEnquete.optString("enqueteTypeId","0");
        try {
            item.setQuestionId(Integer.valueOf(questionId));
        }catch (NumberFormatException e){
            item.setQuestionId(0);
        }

        item.setEnqueteUrl(jsonLectureEnquete.optString("enqueteUrl", null));
        // A fixed default title is used when enqueteTitle is absent.
        item.setTitle(jsonLectureEnquete.optString("enqueteTitle", "科目アンケート"));

        // enqueteStatus becomes the score, with the same fallback to 0 as the id.
        String score = jsonLectureEnquete.optString("enqueteStatus", "0");
        try {
            item.setScore(Integer.valueOf(score));
        }catch (NumberFormatException e){
            item.setScore(0);
        }

        // The null fallback makes an absent key skip date parsing altogether.
        String dateString = jsonLectureEnquete.optString("enqueteAnsweredAt",null);
        if (dateString != null){
            try {
                item.setSubmittedAt(StringUtil.parseDate(dateString));
            }catch (ParseException e){
            }
        }

        return item;
    }

    /**
     * Never throws: a missing id gives 0 and a missing name an empty string.
     */
    public static LearningItem.Lecturere parseLecturer(JSONObject jsonLecturer){
        LearningItem.Lecturere lecturer = new LearningItem.Lecturere();
        lecturer.setLecturerId(jsonLecturer.optInt("id", 0));
        lecturer.setName(jsonLecturer.optString("name", ""));

        return lecturer;
    }

    /**
     * Follows the same rules as parseButton: display and enable are both required.
     */
    public static LearningItem.LinkButton parseLinkButton(JSONObject jsonLinkButton) throws JSONException {
        LearningItem.LinkButton linkButton = new LearningItem.LinkButton();

        if(jsonLinkButton.isNull("display")){
            throw new JSONException("display is not found.");
        }else {
            linkButton.setVisible(jsonLinkButton.getBoolean("display"));
        }

        if(jsonLinkButton.isNull("enable")){
            throw new JSONException("enable is not found.");
        }else {
            linkButton.setEnabled(jsonLinkButton.getBoolean("enable"));
        }

        return linkButton;
    }

    /**
     * All four keys are required. name is stored as the icon url and url as the caption, which
     * LearningParamsFactory reads as the language or material value.
     */
    public static LearningItem.MaterialButton parseMaterialButton(JSONObject jsonMaterialButton) throws JSONException {
        LearningItem.MaterialButton materialButton = new LearningItem.MaterialButton();

        if(jsonMaterialButton.isNull("display")){
            throw new JSONException("display is not found.");
        }else {
            materialButton.setVisible(jsonMaterialButton.getBoolean("display"));
        }

        if(jsonMaterialButton.isNull("enable")){
            throw new JSONException("enable is not found.");
        }else {
            materialButton.setEnabled(jsonMaterialButton.getBoolean("enable"));
        }

        if(jsonMaterialButton.isNull("name")){
            throw new JSONException("name is not found.");
        }else {
            materialButton.setIconUrl(jsonMaterialButton.getString("name"));
        }

        if(jsonMaterialButton.isNull("url")){
            throw new JSONException("url is not found.");
        }else {
            materialButton.setCaption(jsonMaterialButton.getString("url"));
        }

        return materialButton;
    }

    /**
     * per_id is required and stored as perId. duration defaults to 0 and is stored as height,
     * which parseSection sums.
     */
    public static LearningItem.Movie parseMovie(JSONObject jsonMovie) throws JSONException {
        LearningItem.Movie movie = new LearningItem.Movie();

        if(jsonMovie.isNull("per_id")){
            throw new JSONException("per_id is not found.");
        }else {
            movie.setPerId(jsonMovie.getInt("per_id"));
        }

        movie.setHeight(jsonMovie.optInt("duration", 0));
        return movie;
    }

    /**
     * The url is the only field and is required.
     */
    private static LearningItem.OgpLink parseOgpLink(JSONObject jsonOgpLink) throws JSONException {
        LearningItem.OgpLink ogpLink = new LearningItem.OgpLink();

        if(jsonOgpLink.isNull("url")){
            throw new JSONException("url is not found");
        }else {
            ogpLink.setUrl(jsonOgpLink.getString("url"));
        }
        return ogpLink;
    }

    /**
     * Builds one section and its items, then records the done count, the total count and the
     * summed movie duration divided by 60 as progress.
     */
    private static SectionItem parseSection(JSONObject jsonSection, int level) throws JSONException {
        SectionItem section = new SectionItem();


        if(jsonSection.isNull("LecID")){
            throw new JSONException("LecID is not found.");
        }else {
            section.setId(jsonSection.getInt("LecID"));
        }

        // getString throws JSONException when name is absent.
        section.setTitle(jsonSection.getString("name"));

        if(jsonSection.isNull("sec")){
            throw new JSONException("sec is not found");
        }else {
            section.setPosition(jsonSection.getInt("sec"));
        }

        JSONArray jItemAry = jsonSection.optJSONArray("LearningObject");
        // A missing LearningObject array gives zero items, so done, total and progress are all 0.
        int itemCount = jItemAry != null ? jItemAry.length() : 0;
        int completeCount = 0;
        int totalCount = 0;
        int totalDuration = 0;

        for (int j = 0; j < itemCount; j++) {
            JSONObject jItem = jItemAry.getJSONObject(j);
            LearningItem learningItem = parseLearningItem(jItem, level);
            section.addItem(learningItem);
            totalCount++;
            // && binds tighter than ||, so this reads as a Comprehension with lec_status 2, or one
            // with lec_status 100.
            if (learningItem.getComprehension() != null && learningItem.getComprehension().getLecStatus() == 2 || learningItem.getComprehension() != null && learningItem.getComprehension().getLecStatus() == 100) {
                completeCount++;
            }else if (learningItem.getComprehension() != null && learningItem.getComprehension().getLabel().equals("終了")){
                completeCount++;
            }

            // Each item's movie duration, kept in the height field, is added up.
            totalDuration += learningItem.getMovie().getHeight();
        }

        section.setDone(completeCount);
        section.setTotal(totalCount);
        // Integer division truncates: durations of 150 and 100 sum to 250, and 250 / 60 gives 4.
        section.setProgress(totalDuration / 60);
        return section;
    }

    /**
     * With a Section array, each entry becomes a section. Without one, a top-level LearningObject
     * array becomes a single section at position 0, added only when it has items. A missing
     * LEC_ENQUETE object leaves the enquete null.
     */
    private static Lecture parseSubject(JSONObject jsonSubject, JSONObject jsonEnquete, int level) throws JSONException {
        Lecture cmSubject = new Lecture();

        //INT:that Subject/item_id, Subject/name. these are mandatory!
        cmSubject.setId(jsonSubject.getInt("item_id"));
        // getInt and getString throw JSONException when item_id or name is absent.
        cmSubject.setTitle(jsonSubject.getString("name"));

        //<editor-fold desc="INT:that section Parsing block..">
        JSONArray jSectionAry = jsonSubject.optJSONArray("Section");

        if (jSectionAry != null) {
            int sectionCount = jSectionAry.length();
            for (int i = 0; i < sectionCount; i++) {
                JSONObject jSection = jSectionAry.getJSONObject(i);
                SectionItem section = parseSection(jSection, level);
                cmSubject.addSection(section);
            }
        }else{
            //<editor-fold desc="INT:that case if only learningObject..">
            SectionItem section = new SectionItem();
            section.setPosition(0); //INT:that set section sec=0
            JSONArray jItemAry = jsonSubject.optJSONArray("LearningObject");
            if(jItemAry != null){
                int itemCount = jItemAry.length();
                for (int j = 0; j < itemCount; j++) {
                    JSONObject jItem = jItemAry.getJSONObject(j);
                    // Unlike parseSection, this fallback section gets no done, total or progress
                    // values.
                    section.addItem(parseLearningItem(jItem, level));
                }

                if(itemCount > 0){
                    cmSubject.addSection(section);
                }
            }
            //</editor-fold>
        }
        //</editor-fold>

        cmSubject.setEnquete(parseLectureEnquete(jsonEnquete));
        return cmSubject;
    }

    /**
     * Never throws: bit_data becomes the name that parseLearningItem scans for non-zero
     * characters, rating the level and bit_date the code.
     */
    public static LearningItem.TcBit parseTcBit(JSONObject jsonTcBit) {
        LearningItem.TcBit tcBit = new LearningItem.TcBit();

        tcBit.setName(jsonTcBit.optString("bit_data", ""));
        tcBit.setLevel(jsonTcBit.optInt("rating", 0));
        tcBit.setCode(jsonTcBit.optString("bit_date",""));

        return tcBit;
    }

    /**
     * optJSONObject returns null for an absent or non-object value, so a missing Subject throws
     * while a missing LEC_ENQUETE is allowed.
     */
    public static Lecture parseSubjectRoot(JSONObject jObj, int level) throws JSONException {
        JSONObject jsonSubject = jObj.optJSONObject("Subject");
        JSONObject jsonEnquete = jObj.optJSONObject("LEC_ENQUETE");

        if (jsonSubject != null) {
            return parseSubject(jsonSubject, jsonEnquete, level);
        }

        throw new JSONException("[Subject] not found.");
    }
}
