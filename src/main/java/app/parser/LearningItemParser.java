/*
 * Builds a Lecture tree from a course JSON. parseSubjectFromData takes the "Subject" object, and
 * parseSubject reads the subject and its "Section" array. parseSection reads each section's
 * "LearningObject" array, and parseLearningItem reads one learning object together with its nested
 * comprehension, movie, viewing bits, lecturer and buttons. Keys checked with isNull and then
 * thrown on are required, so a missing one aborts the whole parse with a JSONException naming the
 * key; other keys are skipped when missing. Date strings go through StringUtil.parseDate, and a
 * format error becomes a JSONException.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.dorvora.android.acmobileandroidzebra.item.LearningItem;
import com.dorvora.android.acmobileandroidzebra.item.SectionItem;
import com.dorvora.android.acmobileandroidzebra.item.Lecture;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LearningItemParser {
    /**
     * Both keys are required; isNull is true both for a missing key and for an explicit JSON null,
     * so either case throws.
     */
    public static LearningItem.Button parseButton(JSONObject jsonObject) throws JSONException {
        LearningItem.Button button = new LearningItem.Button();
        if(jsonObject.isNull("display")) {throw new JSONException("display is not found.");}
        button.setDisplay(jsonObject.getBoolean("display"));
        if(jsonObject.isNull("enable")) {throw new JSONException("enable is not found.");}
        button.setEnable(jsonObject.getBoolean("enable"));
        return button;
    }

    /**
     * Besides returning the comprehension, this writes the lec_status value as text onto
     * learningItem, so the caller must pass the item being built. Begin_date and final_date are
     * optional: an empty or missing string leaves the date unset, while a string that fails to
     * parse throws.
     */
    public static LearningItem.Comprehension parseComprehension(JSONObject jsonObject,LearningItem learningItem) throws JSONException {
        LearningItem.Comprehension comprehension = new LearningItem.Comprehension();
        try {
            String localStr = jsonObject.optString("Begin_date");
            if(localStr != null && !localStr.isEmpty()) {
                comprehension.setOpenDate(StringUtil.parseDate(localStr));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error. "+e.getMessage());
        }
        try {
            String localStr = jsonObject.optString("final_date");
            if(localStr != null && !localStr.isEmpty()) {
                comprehension.setCloseDate(StringUtil.parseDate(localStr));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error. "+e.getMessage());
        }
        if(jsonObject.isNull("lec_status")) {throw new JSONException("lec_status is not found.");}
        comprehension.setLecStatus(jsonObject.getInt("lec_status"));
        if(jsonObject.isNull("comprehention")) {throw new JSONException("comprehention is not found.");}
        comprehension.setScore(jsonObject.getInt("comprehention"));
        if(jsonObject.isNull("test_cnt")) {throw new JSONException("test_cnt is not found.");}
        comprehension.setAttemptCount(jsonObject.getInt("test_cnt"));
        if(jsonObject.isNull("lec_status_str")) {throw new JSONException("lec_status_str is not found.");}
        comprehension.setSummary(jsonObject.getString("lec_status_str"));

        // A missing lec_status has already thrown above, so this block runs for every returned
        // comprehension. The label it sets is what parseSection compares; for example, lec_status
        // 2 gives label "2" and counts as complete.
        if(!jsonObject.isNull("lec_status")) {
            comprehension.setLecStatus(jsonObject.getInt("lec_status"));
            comprehension.setLabel(""+jsonObject.getInt("lec_status"));
            learningItem.setLecStatus(""+jsonObject.getInt("lec_status"));
        }
        if(jsonObject.isNull("grade_str")) {throw new JSONException("grade_str is not found.");}
        comprehension.setNote(jsonObject.getString("grade_str"));
        return comprehension;
    }
    /**
     * Reads one learning object, and the order of steps matters. The comprehension is parsed
     * before the item-level lec_status, the derived status overwrites both, and the
     * BiometricsButton check can then overwrite the derived status again.
     */
    public static LearningItem parseLearningItem(JSONObject jsonObject) throws JSONException
    {
        LearningItem learningItem = new LearningItem();
        if(jsonObject.isNull("LecID")) {throw new JSONException("LecID is not found.");}
        learningItem.setDuration(jsonObject.getInt("LecID" ));
        String LecNO = jsonObject.optString("LecNO", null);
        // LecNO is optional; a value that is empty or not numeric leaves the position unset
        // instead of throwing.
        if(!StringUtil.isEmpty(LecNO) && StringUtil.isNumeric(LecNO)) {
            learningItem.setPosition(Integer.valueOf(LecNO));
        }
        if(!jsonObject.isNull("LecNO_str")) {learningItem.setBodyText(jsonObject.getString("LecNO_str"));}
        if(jsonObject.isNull("LecObjClassId")) {throw new JSONException("LecObjClassId is not found.");}
        learningItem.setFooter(jsonObject.getString("LecObjClassId"));
        if(!jsonObject.isNull("Comprehension")) {
            learningItem.setComprehension(parseComprehension(jsonObject.getJSONObject("Comprehension"),learningItem));
        }
        if(jsonObject.isNull("enable_condition")) {throw new JSONException("enable_condition is not found.");}
        learningItem.setEnableCondition(jsonObject.getInt("enable_condition"));
        if(jsonObject.isNull("lec_obj_Id")) {throw new JSONException("lec_obj_Id is not found.");}
        learningItem.setLectureType(jsonObject.getInt("lec_obj_Id"));
        if(jsonObject.isNull("name")) {throw new JSONException("name is not found.");}
        learningItem.setSummary(jsonObject.getString("name"));
        if(jsonObject.isNull("no_estimate")) {throw new JSONException("no_estimate is not found.");}
        learningItem.setEnabled(jsonObject.getBoolean("no_estimate"));
        if(!jsonObject.isNull("Message")) { learningItem.setTitle((jsonObject.getString("Message")));}
        try {
            // optString without a fallback yields an empty string for a missing key, so a missing
            // start or end simply leaves that time unset.
            String start = jsonObject.optString("start");;
            if(start!= null && !start.isEmpty()) {
                learningItem.setStartTime(StringUtil.parseDate(start));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error."+e.getMessage());
        }
        try {
            String end = jsonObject.optString("end");
            if(end != null && !end.isEmpty()) {
                learningItem.setEndTime(StringUtil.parseDate(end));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error."+e.getMessage());
        }
        if(!jsonObject.isNull("Movie")) { learningItem.setMovie(parseMovie(jsonObject.getJSONObject("Movie")));}
        if(!jsonObject.isNull("Tcbit")) { learningItem.setTcBit(parseTcBit(jsonObject.getJSONObject("Tcbit")));}
        if(!jsonObject.isNull("AnswerButton") ) { learningItem.setPlayButton(parseButton(jsonObject.getJSONObject("AnswerButton")));}
        if(!jsonObject.isNull("CompleteButton")) {learningItem.setReviewButton(parseButton(jsonObject.getJSONObject("CompleteButton")));}
        // This text is overwritten by the derivation that follows, which sets a status on every
        // path.
        if(!jsonObject.isNull("lec_status")) {
            learningItem.setLecStatus(jsonObject.getString("lec_status"));
        }
        // Derive the lecture status from the comprehension, the complete button and the viewing bits
        LearningItem.Comprehension comprehension = learningItem.getComprehension();
        if(comprehension != null) {
            // With a comprehension the checks run in priority order: a visible and enabled
            // complete button gives DONE, otherwise lec_status 2 gives COMPLETED, otherwise the
            // viewing bits decide between STARTED and NONE.
            int grade = comprehension.getLecStatus();
            if(learningItem.getCompleteButton().isVisible() && learningItem.getCompleteButton().isEnable() )
            {
                learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.DONE);
                learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.DONE.getLecStatusAsString());
            }
            else if(grade == 2) {
                learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.COMPLETED);
                learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatusAsString());
            } else {
                // Strips every 0 from the bit string: "0010" becomes "1" and counts as started,
                // while "0000" or an empty string becomes "" and means not started. This needs the
                // TcBit set from Tcbit above.
                String current_status = learningItem.getTcBit().getName().replace("0","");
                if (current_status.length() > 0) {
                    //開始している。
                    learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.STARTED);
                    learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.STARTED.getLecStatusAsString());
                } else {
                    //未着手。
                    learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.NONE);
                    learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.NONE.getLecStatusAsString());
                }
            }
        }
        else
        {
            // Without a comprehension only the enable flag of the complete button is checked, not
            // its visibility.
            if(learningItem.getCompleteButton().isEnable() )
            {
                learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.DONE);
                learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.DONE.getLecStatusAsString());
            }
            else
            {
                learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.UNVIEWED);
                learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.UNVIEWED.getLecStatusAsString());
            }

        }
        if(!jsonObject.isNull("BiometricsButton")) { learningItem.setViewButton(parseButton(jsonObject.getJSONObject("BiometricsButton")));}

        // When a comprehension exists, a BiometricsButton overrides the status derived above:
        // lec_status 2 stays COMPLETED, and anything else, including a DONE from the complete
        // button, becomes UNVIEWED. Without a comprehension it changes nothing.
        if (learningItem.getViewButton() != null) {
            if (comprehension != null) {
                int grade = comprehension.getLecStatus();
                if (grade == 2) {
                    learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.COMPLETED);
                    learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.COMPLETED.getLecStatusAsString());
                }
                else
                {
                    learningItem.setLecStatus(LearningItem.ENUM_LEC_STATUS.UNVIEWED);
                    learningItem.setLecStatusString(LearningItem.ENUM_LEC_STATUS.UNVIEWED.getLecStatusAsString());
                }
            }
        }
        // Default thumbnail, replaced by the file name found in ThumbFileUrl
        learningItem.setUrl("Cut00002.jpg");
        // The pattern takes the first "Cut" followed by digits plus everything after it, so
        // ".../img/Cut00015.jpg" yields "Cut00015.jpg"; with no match the default name stays.
        if(!jsonObject.isNull("ThumbFileUrl"))
        {
            String temp = jsonObject.getString("ThumbFileUrl");
            Pattern pattern = Pattern.compile("Cut[0-9]+.*");
            final Matcher matcher = pattern.matcher(temp);
            if(matcher.find()) {
                learningItem.setUrl(matcher.group());
            }
        }
        if(!jsonObject.isNull("TestButton")) { learningItem.setShareButton(parseButton(jsonObject.getJSONObject("TestButton")));}
        if(!jsonObject.isNull("PlayButton")) {learningItem.setDetailButton(parseButton(jsonObject.getJSONObject("PlayButton")));}
        if(!jsonObject.isNull("Play128Button")) {learningItem.setStartButton(parseButton(jsonObject.getJSONObject("Play128Button")));}
        if(!jsonObject.isNull("Play500Button")) {learningItem.setExerciseButton(parseButton(jsonObject.getJSONObject("Play500Button")));}
        if(!jsonObject.isNull("DownLoadButton")) {
            learningItem.setFinishButton(parseButton(jsonObject.getJSONObject("DownLoadButton")));
        }

        if(!jsonObject.isNull("MaterialButton")) {
            JSONArray array = jsonObject.optJSONArray("MaterialButton");
            int itemCount = array.length();
            for (int i = 0; i < itemCount; i++) {
                // Only displayed and enabled material buttons are kept
                LearningItem.MaterialButton btn = parseMaterialButton(array.getJSONObject(i));
                if(btn.isVisible() && btn.isEnable()) {
                    learningItem.addMaterialButton(btn);
                }
            }
        }
        if(!jsonObject.isNull("LinkButton")) { learningItem.setLinkButton(parseLinkButton(jsonObject.getJSONObject("LinkButton")));}
        if(!jsonObject.isNull("ExerciseButton")) {
            learningItem.setDownloadButton(parseButton(jsonObject.getJSONObject("ExerciseButton")));
        }
        if(!jsonObject.isNull("Lecturere")) { learningItem.setLecturer(parseLecturere(jsonObject.getJSONObject("Lecturere")));}
        if(!jsonObject.isNull("sid")) { learningItem.setSid(jsonObject.getString("sid"));}
        if(!jsonObject.isNull("pid")) { learningItem.setPid(jsonObject.getString("pid"));}
        if(!jsonObject.isNull("cid")) { learningItem.setLabel(jsonObject.getString("cid"));}
        return learningItem;
    }
    /**
     * Both keys are optional, defaulting to id 0 and an empty name.
     */
    public static LearningItem.Lecturere parseLecturere(JSONObject jsonObject) {
        LearningItem.Lecturere lecturere = new LearningItem.Lecturere();
        lecturere.setLecturerId(jsonObject.optInt("id", 0));
        lecturere.setName(jsonObject.optString("name", ""));
        return lecturere;
    }

    /**
     * display, enable, image and url are required and name is optional; image is stored as the
     * title, name as the url and url as the label.
     */
    public static LearningItem.LinkButton parseLinkButton(JSONObject jsonObject) throws JSONException {
        LearningItem.LinkButton linkButton = new LearningItem.LinkButton();
        if(jsonObject.isNull("display")) {throw new JSONException("display is not found.");}
        linkButton.setDisplay(jsonObject.getBoolean("display"));
        if(jsonObject.isNull("enable")) {throw new JSONException("enable is not found.");}
        linkButton.setEnable(jsonObject.getBoolean("enable"));
        if(jsonObject.isNull("image")) {throw new JSONException("image is not found.");}
        linkButton.setTitle(jsonObject.getString("image"));
        if(!jsonObject.isNull("name")) {linkButton.setUrl(jsonObject.getString("name"));}
        if(jsonObject.isNull("url")) {throw new JSONException("url is not found.");}
        linkButton.setLabel(jsonObject.getString("url"));
        return linkButton;
    }
    /**
     * All four keys are required; name is stored as the icon URL and url as the caption, which is
     * the value LearningParamsBuilder later reads.
     */
    public static LearningItem.MaterialButton parseMaterialButton(JSONObject jsonObject) throws JSONException {
        LearningItem.MaterialButton materialButton = new LearningItem.MaterialButton();
        if(jsonObject.isNull("display")) {throw new JSONException("display is not found.");}
        materialButton.setDisplay(jsonObject.getBoolean("display"));
        if(jsonObject.isNull("enable")) {throw new JSONException("enable is not found.");}
        materialButton.setEnable(jsonObject.getBoolean("enable"));
        if(jsonObject.isNull("name")) {throw new JSONException("name is not found.");}
        materialButton.setIconUrl(jsonObject.getString("name"));
        if(jsonObject.isNull("url")) {throw new JSONException("url is not found.");}
        materialButton.setCaption(jsonObject.getString("url"));
        return materialButton;
    }
    /**
     * per_id is required; duration defaults to 0 and is stored through setHeight.
     */
    public static LearningItem.Movie parseMovie(JSONObject jsonObject) throws JSONException {
        LearningItem.Movie movie = new LearningItem.Movie();
        if (jsonObject.isNull("per_id")) {throw new JSONException("per_id is not found.");}
        movie.setPerId(jsonObject.getInt("per_id"));
        movie.setHeight(jsonObject.optInt("duration", 0));
        return movie;
    }
    /**
     * LecID and sec throw with a message when missing; name is read with getString, which throws
     * the library's own JSONException.
     */
    public static SectionItem parseSection(JSONObject jsonObject) throws JSONException {
        SectionItem sectionItem = new SectionItem();
        if(jsonObject.isNull("LecID")) { throw new JSONException("LecID is not found."); }
        sectionItem.setId(jsonObject.getInt("LecID"));
        sectionItem.setTitle(jsonObject.getString("name"));
        if(jsonObject.isNull("sec")) {throw new JSONException("sec is not found");}
        sectionItem.setPosition(jsonObject.getInt("sec"));
        JSONArray items = jsonObject.optJSONArray("LearningObject");
        int complete_count = 0;
        int target_count = 0;
        int total = 0;
        // A missing or non-array LearningObject gives length 0, so the section gets done and total
        // counts of 0.
        int length = items != null ? items.length() : 0;
        for(int i = 0;i < length;i++)
        {
            LearningItem learningItem = parseLearningItem(items.getJSONObject(i));
            sectionItem.addItem(learningItem);
            target_count++;
            // An item counts as complete only if it has a comprehension whose label is "2", "100"
            // or the literal shown; items without a comprehension still count toward the total.
            if((learningItem.getComprehension() != null && learningItem.getComprehension().getLabel().equals("2")) || (learningItem.getComprehension() != null && learningItem.getComprehension().getLabel().equals("100")) || (learningItem.getComprehension() != null && learningItem.getComprehension().getLabel().equals("終了"))) {
                complete_count++;
            }
            // Adds each item's movie duration, so every learning object here needs a Movie.
            total += learningItem.getMovie().getDuration();
        }
        // Done and total are counts of items, while the summed duration is divided by 60 with
        // integer division. For example, durations 150 and 90 sum to 240 and store 4, and 119
        // alone stores 1.
        sectionItem.setDone(complete_count);
        sectionItem.setTotal(target_count);
        // Total duration in minutes
        sectionItem.setProgress(total / 60);
        return sectionItem;
    }

    /**
     * id and type arrive as strings and go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException rather than JSONException; name is required through getString.
     */
    public static Lecture parseSubject(JSONObject jsonObject) throws JSONException {
        Lecture lecture = new Lecture();
        lecture.setId(Integer.parseInt(jsonObject.getString("id")));
        lecture.setTitle(jsonObject.getString("name"));
        try {
            String start = jsonObject.optString("start");
            if(start != null && !start.isEmpty()) {
                lecture.setStartDate(StringUtil.parseDate(start));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error. "+e.getMessage());
        }
        try {
            String end = jsonObject.optString("end");
            if(end != null && !end.isEmpty()) {
                lecture.setEndDate(StringUtil.parseDate(end));
            }
        } catch (ParseException e) {
            throw new JSONException("DateTime format error. "+e.getMessage());
        }
        lecture.setCount(Integer.parseInt(jsonObject.getString("type")));
        lecture.setSubtitle(jsonObject.optString("SbjNote"));
        lecture.setCode(jsonObject.optString("baseUrl"));
        lecture.setStatus(jsonObject.optString("syllabusUrl"));

        // Sections are optional; each present section is parsed fully, and a failure inside any
        // one aborts the whole subject.
        JSONArray sections = jsonObject.optJSONArray("Section");
        if(sections != null) {
            int length = sections.length();
            for(int i= 0;i< length;i++) {
                lecture.addSection(parseSection(sections.getJSONObject(i)));
            }
        }

        return lecture;
    }
    /**
     * All keys are optional, defaulting to empty strings and rating 0, so the zero-stripping in
     * parseLearningItem sees "" and reports not started.
     */
    public static LearningItem.TcBit parseTcBit(JSONObject jsonObject) {
        LearningItem.TcBit tcBit = new LearningItem.TcBit();
        tcBit.setName(jsonObject.optString("bit_data",""));
        tcBit.setLevel(jsonObject.optInt("rating",0));
        tcBit.setCode(jsonObject.optString("bit_date", ""));
        return tcBit;
    }

    /**
     * getJSONObject throws when "Subject" is missing or not an object, so the error surfaces here
     * before parseSubject runs.
     */
    public static Lecture parseSubjectFromData(JSONObject json) throws JSONException {
        JSONObject dataObj = json.getJSONObject("Subject");
        if (dataObj == null) {
            throw new JSONException("[Subject] not found.");
        }
        return parseSubject(dataObj);
    }
}
