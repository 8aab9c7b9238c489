// Stand-in server (stubs/): programs and courses (data/courses.json): the menu of each program,
// the course list with progress computed from the lecture completion records ("completions":
// account, courseCode, lid) and the discussion posts, unread counts from the forum messages and
// the notices (data/notices.json), the finished-course years and the course entry info.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class CourseApi {
    static final String CLOUD = "api.service.example";

    static void register(StandIn s) {
        Data data = s.data;
        s.route("GET " + CLOUD + "/menu/item", r -> menu(data, r));
        s.route("GET api.learning.example/menu/item", r -> menu(data, r));
        s.route("GET " + CLOUD + "/course/progress/all", r -> progressAll(data, r));
        s.route("GET " + CLOUD + "/course/progress/summary", r -> summary(data, r));
        s.route("GET " + CLOUD + "/course/unread", r -> unread(data, r));
        s.route("GET www.learning-portal.example/svlAC/GetCourseEntryInfo", r -> entryInfo(data, r));
    }

    // ----- state -----

    static List<JSONObject> programs(Data data, String account) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : data.list("programs")) if (Data.has(p.optJSONArray("accounts"), account)) out.add(p);
        return out;
    }

    static List<JSONObject> courses(Data data, String account, int org) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : data.list("courses")) {
            if (c.getInt("org") == org && Data.has(c.optJSONArray("accounts"), account)) out.add(c);
        }
        return out;
    }

    /** Closed once its end date has passed. */
    static boolean closed(JSONObject course) {
        return course.optString("endDate").compareTo(java.time.OffsetDateTime.now().toString()) < 0;
    }

    static int startYear(JSONObject course) {
        return Integer.parseInt(course.optString("startDate", "0000").substring(0, 4));
    }

    /** The forum messages of the course: {all, unread for the account, posted by the account}. */
    static int[] messages(Data data, String account, JSONObject course) throws Exception {
        List<Integer> forums = new ArrayList<>();
        for (JSONObject f : data.list("forums")) {
            if (course.getString("courseCode").equals(f.optString("courseCode"))) forums.add(f.optInt("fid"));
        }
        int[] counts = new int[3];
        for (JSONObject m : data.list("messages")) {
            if (!forums.contains(m.optInt("fid")) || m.optBoolean("deleted")) continue;
            counts[0]++;
            if (!Data.has(m.optJSONArray("readBy"), account)) counts[1]++;
            if (account.equals(m.optString("author"))) counts[2]++;
        }
        return counts;
    }

    static int unreadNotices(Data data, String account, JSONObject course) throws Exception {
        int count = 0;
        for (JSONObject n : data.list("notices")) {
            if (course.getString("courseCode").equals(n.optString("courseCode")) && !Data.has(n.optJSONArray("readBy"), account)) count++;
        }
        return count;
    }

    // ----- handlers -----

    /** The programs of the account, each with its portal and its menu groups. */
    private static MockResponse menu(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONArray out = new JSONArray();
        for (JSONObject p : programs(data, account.getString("id"))) {
            boolean portal = p.optBoolean("use_portal");
            JSONObject o = new JSONObject().put("name", p.getString("name")).put("org", p.getInt("org"))
                    .put("use_portal", portal).put("campus", p.optJSONArray("menu") != null ? p.getJSONArray("menu") : new JSONArray());
            if (portal) o.put("image_url", p.optString("image_url")).put("portal_url", p.optString("portal_url"));
            out.put(o);
        }
        return StandIn.json(new JSONObject().put("message", "").put("code", "SUCCESS").put("data", out));
    }

    /** One course row of /course/progress/all, its progress computed from the records. */
    private static JSONObject row(Data data, String account, JSONObject c) throws Exception {
        int[] progress = LectureApi.lectureProgress(data, account, c);
        int done = progress[0], delivered = progress[1];
        int[] messages = messages(data, account, c);
        int criteria = c.optInt("criteriaPostCount");
        int percent = delivered == 0 ? 0 : done * 100 / delivered;
        JSONObject row = new JSONObject().put("courseCode", Integer.parseInt(c.getString("courseCode")))
                .put("courseName", c.getString("name")).put("cmplId", c.getInt("cmplId"))
                .put("version", c.optBoolean("tx") ? 2 : 1).put("roleType", c.optString("roleType", "1"))
                .put("status", closed(c) ? 3 : 1).put("isOpen", closed(c) ? 0 : 1)
                .put("startDate", c.optString("startDate")).put("endDate", c.optString("endDate"))
                .put("isTermDisplay", true).put("course_image_url", c.optString("image_url"))
                .put("lecTotal", delivered).put("lecDelivered", delivered).put("lecComplated", done)
                .put("lecComplatePercent", (float) percent)
                .put("progressFlag", percent == 100 ? "BLUE" : percent >= 50 ? "GREEN" : percent > 0 ? "YELLOW" : "RED")
                .put("msgcount", messages[0]).put("msgUnreadCount", messages[1])
                .put("lpInfoUnreadCount", unreadNotices(data, account, c));
        if (criteria > 0) {
            row.put("criteriaPostCount", criteria).put("postCount", messages[2])
                    .put("criteriaPercent", Math.min(messages[2] * 100 / criteria, 300));
        }
        return row;
    }

    /** flt 1: the open courses; 3: the closed ones, of one start year when cmpl_start_year is given. */
    private static MockResponse progressAll(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        String id = account.getString("id");
        int org = Integer.parseInt(r.param("program"));
        boolean wantClosed = "3".equals(r.param("flt"));
        String year = r.param("cmpl_start_year");
        JSONArray rows = new JSONArray();
        for (JSONObject c : courses(data, id, org)) {
            if (closed(c) != wantClosed) continue;
            if (wantClosed && year != null && startYear(c) != Integer.parseInt(year)) continue;
            rows.put(row(data, id, c));
        }
        String image = "";
        for (JSONObject p : programs(data, id)) if (p.getInt("org") == org) image = p.optString("image_url");
        JSONObject section = new JSONObject().put("image_url", image).put("extraInfo", image)
                .put("courses", rows).put("groups", new JSONArray());
        return StandIn.json(new JSONObject().put("message", "").put("code", "SUCCESS")
                .put("data", new JSONArray().put(section)));
    }

    /** The closed courses of the program: their number and their start years, oldest first. */
    private static MockResponse summary(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        String org = r.param("bbt_section_id");
        int count = 0;
        TreeSet<Integer> years = new TreeSet<>();
        for (JSONObject c : data.list("courses")) {
            if (org != null && c.getInt("org") != Integer.parseInt(org)) continue;
            if (!Data.has(c.optJSONArray("accounts"), account.getString("id")) || !closed(c)) continue;
            count++;
            years.add(startYear(c));
        }
        JSONObject info = new JSONObject().put("courseCount", count).put("startYears", new JSONArray(years));
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "")
                .put("date", java.time.LocalDate.now().toString())
                .put("data", new JSONObject().put("finishedCourseInfo", info)));
    }

    /** Message counts of the account's courses (of one program when bbt_section_id is given), by cmplId. */
    private static MockResponse unread(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        String org = r.param("bbt_section_id");
        JSONObject counts = new JSONObject();
        for (JSONObject c : data.list("courses")) {
            if (org != null && c.getInt("org") != Integer.parseInt(org)) continue;
            if (!Data.has(c.optJSONArray("accounts"), account.getString("id"))) continue;
            int[] messages = messages(data, account.getString("id"), c);
            counts.put(String.valueOf(c.getInt("cmplId")),
                    new JSONObject().put("msg_count", messages[0]).put("msg_unread", messages[1]));
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "").put("data", counts));
    }

    /** The account's entry in one course (cid = course code). */
    private static MockResponse entryInfo(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        for (JSONObject c : data.list("courses")) {
            if (!c.getString("courseCode").equals(r.param("cid")) || !Data.has(c.optJSONArray("accounts"), account.getString("id"))) continue;
            String program = "";
            for (JSONObject p : data.list("programs")) if (p.getInt("org") == c.getInt("org")) program = p.getString("name");
            JSONObject info = new JSONObject().put("course_code", Integer.parseInt(c.getString("courseCode")))
                    .put("course_name", c.getString("name")).put("cmpl_id", c.getInt("cmplId"))
                    .put("role_type", c.optString("roleType", "1")).put("participant", true)
                    .put("bbt_section_id", c.getInt("org")).put("program_name", program)
                    .put("version", c.optBoolean("tx") ? 2 : 1)
                    .put("start_date", c.optString("startDate")).put("end_date", c.optString("endDate"));
            return StandIn.json(new JSONObject().put("success", true).put("entry_info", info));
        }
        return StandIn.json(new JSONObject().put("success", false));
    }
}
