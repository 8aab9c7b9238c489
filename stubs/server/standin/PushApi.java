// Stand-in server (stubs/): what pushes and app links lead to: the course list of one program
// (GetCourseList, from data/courses.json) through which a push or a link picks its course.
package standin;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class PushApi {
    static void register(StandIn s) {
        s.route("GET www.campus.example/svlAC/GetCourseList", r -> courseList(s.data, r));
    }

    /**
     * The account's courses in program org, as CourseListParse reads them; flt=1 keeps the courses
     * still open (end date not passed), flt=0 all of them.
     */
    private static MockResponse courseList(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        String id = account.getString("id");
        int org = Integer.parseInt(r.param("org"));
        boolean openOnly = "1".equals(r.param("flt"));
        JSONArray programs = new JSONArray();
        for (JSONObject p : CourseApi.programs(data, id)) {
            if (p.getInt("org") != org) continue;
            JSONArray courses = new JSONArray();
            for (JSONObject c : CourseApi.courses(data, id, org)) {
                if (openOnly && CourseApi.closed(c)) continue;
                JSONArray activity = new JSONArray()
                        .put(new JSONObject().put("name", "roleType").put("value", Integer.parseInt(c.optString("roleType", "1"))));
                courses.put(new JSONObject().put("id", Integer.parseInt(c.getString("courseCode")))
                        .put("cmplid", c.getInt("cmplId")).put("name", c.getString("name"))
                        .put("start", c.optString("startDate")).put("end", c.optString("endDate"))
                        .put("version", c.optBoolean("tx") ? 2 : 1).put("isTermDisplay", true)
                        .put("order", courses.length()).put("activities", new JSONObject().put("activity", activity)));
            }
            programs.put(new JSONObject().put("id", org).put("name", p.getString("name"))
                    .put("image_url", p.optString("image_url")).put("campus_image_url", p.optString("image_url"))
                    .put("course", courses));
        }
        return StandIn.json(new JSONObject().put("program", programs)
                .put("meta", new JSONObject().put("read_time", new JSONObject())));
    }
}
