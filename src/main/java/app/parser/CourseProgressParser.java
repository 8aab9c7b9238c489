/*
 * Copies the fields of a response's "data" object onto a CourseProgress, one key per setter, with
 * no checks between fields.
 */
package app.parser;

import com.dorvora.android.acmobileandroidzebra.item.CourseProgress;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseProgressParser {

    /**
     * Every key is optional: missing integers become 0, the certificate title falls back to the
     * literal shown, and the four date-like strings fall back to the empty string that optString
     * returns by default.
     */
    private static CourseProgress buildProgress(JSONObject data) {
        CourseProgress cp = new CourseProgress();
        cp.setSectionId(data.optInt("bbt_section_id", 0));
        cp.setTotalLessons(data.optInt("lecTotal", 0));
        cp.setCompletedLessons(data.optInt("lecComplated", 0));
        cp.setLastLessonIndex(data.optInt("lecDelivered", 0));
        cp.setScore(data.optInt("threadCount", 0));
        cp.setCmplStatus(data.optInt("cmplStatus", 0));
        cp.setCourseTitle(data.optString("certificateTitle", "修了証"));
        cp.setCertificateType(data.optInt("certificateType", 0));
        cp.setEnqueteStatus(data.optInt("enqueteStatus", 0));
        cp.setCmplOpen(data.optInt("isCmplOpen", 0));
        cp.setCourseCode(data.optString("startDate"));
        cp.setEndDate(data.optString("endDate"));
        cp.setCourseUrl(data.optString("cmplStartDate"));
        cp.setLastLessonTitle(data.optString("cmplEndDate"));
        return cp;
    }

    public static CourseProgress parseProgress(JSONObject json) throws JSONException {
        // getJSONObject throws a JSONException itself when "data" is absent or not an object, so a
        // missing block fails here.
        JSONObject dataObj = json.getJSONObject("data");
        if (dataObj == null) {
            throw new JSONException("[data] not found.");
        }
        return buildProgress(dataObj);
    }
}
