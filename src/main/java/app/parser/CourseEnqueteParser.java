/*
 * Turns the "data" object of a course survey response into a CourseEnqueteItem. parseEnquete pulls
 * out that object and hands it to buildEnqueteItem, which copies each known key onto the item.
 * Integers are read through readOptionalInt, so absent or negative numbers become null rather than
 * a sentinel. The presence of lecture_total decides whether any item is built at all.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.CourseEnqueteItem;
import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseEnqueteParser {

    /**
     * Returns null, not an item, when lecture_total is absent, so callers of parseEnquete must
     * handle a null result even after a successful parse.
     */
    private static CourseEnqueteItem buildEnqueteItem(JSONObject obj) {
        if (!obj.has("lecture_total")) {
            return null;
        }

        CourseEnqueteItem item = new CourseEnqueteItem();

        item.setEnqueteUrl(obj.optString("course_enquete_url", null));
        item.setCompleted(obj.optBoolean("allowed_open_enquete", false));
        item.setQuestionCount(readOptionalInt(obj, "lecture_total"));
        item.setAnswerCount(readOptionalInt(obj, "lecture_pre_finish"));

        String dateStr = obj.optString("course_enquete_answered_at", null);
        if (dateStr != null) {
            try {
                item.setSubmitDate(StringUtil.parseDate(dateStr));
            } catch (ParseException ex) {
                // An unparsable date leaves the date unset
            }
        }

        item.setRating(readOptionalInt(obj, "course_enquete_answer_id"));
        item.setSequence(readOptionalInt(obj, "subject_enquetes"));
        item.setEnqueteTitle(obj.optString("course_enquete_name", null));
        item.setPageIndex(readOptionalInt(obj, "course_enquete_id"));
        item.setPassCount(readOptionalInt(obj, "lecture_finish"));
        item.setTotalPoints(readOptionalInt(obj, "all_subject_enquete_completed"));
        item.setRetryCount(readOptionalInt(obj, "lecture_completed"));

        return item;
    }

    // Missing or negative values are returned as null
    private static Integer readOptionalInt(JSONObject obj, String key) {
        // The -1 fallback marks a missing or non-numeric key, while 0 passes the test and stays 0;
        // for example, a lecture_finish of 0 yields 0, not null.
        int val = obj.optInt(key, -1);
        return val >= 0 ? val : null;
    }

    /**
     * Throws only when "data" is missing or not an object; a "data" object without lecture_total
     * yields null.
     */
    public static CourseEnqueteItem parseEnquete(JSONObject json) throws JSONException {
        JSONObject dataObj = json.optJSONObject("data");
        if (dataObj == null) {
            throw new JSONException("[entry] not found.");
        }
        return buildEnqueteItem(dataObj);
    }
}
