/*
 * Maps a participant response into a CourseSchedule with its list of LessonItem entries.
 * parseParticipantResponse unwraps the participant object, parseParticipant fills the schedule
 * fields and parseEntries converts the entries.entry array. None of these methods throws: a null
 * input gives null, the opt getters supply defaults and a failed date parse is ignored.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.CourseSchedule;
import com.dorvora.android.acmobileandroidzebra.item.LessonItem;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParticipantJson {
    /**
     * Returns null when the entries object or its entry array is missing but an empty list for an
     * empty array; elements that are not objects are skipped.
     */
    private static ArrayList<LessonItem> parseEntries(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        JSONArray items = obj.optJSONArray("entry");
        if (items == null) {
            return null;
        }

        ArrayList<LessonItem> ret = new ArrayList<LessonItem>();
        int count = items.length();
        for (int i = 0; i < count; ++i) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                LessonItem entry = new LessonItem();
                // optInt gives 0 and optString an empty string for any absent key.
                entry.setLectureId(item.optInt("rc_id1"));
                entry.setSectionId(item.optInt("rc_id2"));
                entry.setOrder(item.optInt("tz"));
                entry.setTitle(item.optString("title"));
                try {
                    // If StringUtil.parseDate throws ParseException the date stays unset and the
                    // entry is still added.
                    entry.setDate(StringUtil.parseDate(item.optString("updated")));
                } catch (ParseException e) {
                }
                entry.setForumName(item.optString("forumname"));
                entry.setUrl(item.optString("name"));
                entry.setReplyToId(item.optInt("relation"));
                entry.setPosition(item.optInt("uuid"));
                // Only the text "true" enables the entry; a JSON boolean true also reads as "true"
                // through optString.
                entry.setEnabled("true".equals(item.optString("isowner")));
                entry.setNote(item.optString("read_flag"));
                ret.add(entry);
            }
        }
        return ret;
    }

    private static CourseSchedule parseParticipant(JSONObject obj) {
        if (obj == null) {
            return null;
        }

        CourseSchedule course = new CourseSchedule();
        course.setName(obj.optString("title"));
        course.setCode(obj.optString("imageUrl"));
        course.setUuid(obj.optInt("uuid"));
        course.setRoom(obj.optString("presence"));
        course.setTeacher(obj.optString("description"));
        try {
            // lastaccess becomes the start date, and parse failures are ignored as in
            // parseEntries.
            course.setStartDate(StringUtil.parseDate(obj.optString("lastaccess")));
        } catch (ParseException e) {
        }
        course.setCategory(obj.optString("label"));
        course.setKind(obj.optString("userId"));
        course.setSort(obj.optInt("cmplid"));
        course.setProfileUrl(obj.optString("profileUrl"));
        // The entries list is null when the entries object or its entry array is absent.
        course.setEntries(parseEntries(obj.optJSONObject("entries")));
        return course;
    }

    public static CourseSchedule parseParticipantResponse(JSONObject obj) {
        if (obj == null) {
            return null;
        }
        return parseParticipant(obj.optJSONObject("participant"));
    }
}
