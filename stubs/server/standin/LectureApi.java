// Stand-in server (stubs/): course homes and lectures (data/lectures.json): the course outline and
// course items, the lecture groups with their sections and learning objects, each with the
// account's status from the completion records ("completions" of courses.json), the viewing
// records (PlayerApi's "viewing") and the test attempts; lecture completion (UpdateLoStatus,
// TxUpdateLoStatus), course progress and the course survey that follow those records, and the
// test, survey and certificate pages the app opens through the sign-in bridge.
package standin;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class LectureApi {
    private static final String AC = "www.campus.example/svlAC/";
    private static final String CLOUD = "api.service.example";
    private static final String COURSES = "api.courses.example";
    static final String SURVEY = "https://www.campus-site.example/svlenquete/answer?enquete_id=";
    static final String PORTAL = "portal.campus.example";

    static void register(StandIn s) {
        Data data = s.data;
        s.route("GET " + CLOUD + "/v2/course/sidemenu_item", r -> outline(data, r));
        s.route("PUT " + CLOUD + "/v2/course/update_last_access_date", r -> lastAccess(data, r));
        s.route("GET " + AC + "GetCourseItemList", r -> courseItems(data, r, false));
        s.route("GET " + AC + "TxGetCourseItemList", r -> courseItems(data, r, true));
        s.route("GET " + AC + "GetLearningObjList", r -> learningObjects(data, r, false));
        s.route("GET " + AC + "TxGetLearningObjList", r -> learningObjects(data, r, true));
        s.route("GET api.campus-platform.example/course/current_lec_locations", r -> locations(data, r));
        s.route("GET " + AC + "UpdateLoStatus", r -> complete(data, r, false));
        s.route("GET " + AC + "TxUpdateLoStatus", r -> complete(data, r, true));
        s.route("GET " + COURSES + "/course/progress", r -> progress(data, r));
        s.route("GET " + CLOUD + "/course/progress", r -> progress(data, r));
        s.route("GET " + COURSES + "/course/enquete", r -> courseEnquete(data, r));
        s.route("GET www.campus.example/svlBBL/ExecLo", r -> testPage(data, r));
        s.route("POST www.campus.example/svlBBL/ExecLo", r -> testAnswer(data, r));
        s.route("GET www.campus-site.example/svlenquete/answer", r -> surveyPage(data, r));
        s.route("POST www.campus-site.example/svlenquete/answer", r -> surveyAnswer(data, r));
        s.route("GET www.campus-site.example/svlEnquete/jsp/user/thanks.jsp",
                r -> html("<p>Thank you for your answer.</p><script>alert('ブラウザの閉じるボタンを押してください');</script>"));
        s.route("GET www.campus.example/svlCertificate", r -> certificate(data, r, r.param("cmplid")));
        try {
            for (JSONObject c : data.list("courses")) {
                String cmplId = String.valueOf(c.getInt("cmplId"));
                s.route("GET " + PORTAL + "/certificate/" + cmplId, r -> certificate(data, r, cmplId));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- state -----

    /** The course of the given code, when the account takes it. */
    private static JSONObject course(Data data, JSONObject account, String code) throws Exception {
        JSONObject course = data.course(code);
        return course != null && account != null && Data.has(course.optJSONArray("accounts"), account.getString("id")) ? course : null;
    }

    private static JSONObject courseOfCmpl(Data data, JSONObject account, String cmplId) throws Exception {
        JSONObject course = data.find("courses", "cmplId", cmplId);
        return course == null ? null : course(data, account, course.getString("courseCode"));
    }

    private static List<JSONObject> groups(Data data, String code) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : data.list("lectureGroups")) if (code.equals(g.getString("courseCode"))) out.add(g);
        return out;
    }

    static List<JSONObject> items(Data data, JSONObject group) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray sections = group.getJSONArray("sections");
        for (int i = 0; i < sections.length(); i++) {
            JSONArray ids = sections.getJSONObject(i).getJSONArray("items");
            for (int j = 0; j < ids.length(); j++) out.add(data.find("learningObjects", "lid", ids.getInt(j)));
        }
        return out;
    }

    private static JSONObject groupOf(Data data, int lid) throws Exception {
        for (JSONObject g : data.list("lectureGroups")) {
            for (JSONObject lo : items(data, g)) if (lo.getInt("lid") == lid) return g;
        }
        return null;
    }

    static boolean completed(Data data, String account, String code, int lid) throws Exception {
        for (JSONObject c : data.list("completions")) {
            if (account.equals(c.optString("account")) && code.equals(c.optString("courseCode")) && c.optInt("lid") == lid) return true;
        }
        return false;
    }

    /** The player's viewing record of the account for the lecture's program, or an empty one. */
    private static JSONObject viewing(Data data, String account, JSONObject lo) {
        JSONObject all = data.seed.optJSONObject("viewing");
        JSONObject view = all == null ? null : all.optJSONObject(account + "/" + lo.optInt("prgId"));
        return view != null ? view : new JSONObject();
    }

    private static List<JSONObject> attempts(Data data, String account, int lid) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : data.list("testAttempts")) {
            if (account.equals(t.optString("account")) && t.optInt("lid") == lid) out.add(t);
        }
        return out;
    }

    /** The lectures of the course that count for its progress (courses.json "lectures"). */
    static int[] lectureProgress(Data data, String account, JSONObject course) throws Exception {
        JSONArray lectures = course.optJSONArray("lectures");
        int done = 0;
        for (int i = 0; lectures != null && i < lectures.length(); i++) {
            if (completed(data, account, course.getString("courseCode"), lectures.getInt(i))) done++;
        }
        return new int[]{done, lectures == null ? 0 : lectures.length()};
    }

    private static JSONObject answer(Data data, String account, int enqueteId) throws Exception {
        for (JSONObject a : data.list("enqueteAnswers")) {
            if (account.equals(a.optString("account")) && a.optInt("enqueteId") == enqueteId) return a;
        }
        return null;
    }

    static boolean finished(Data data, String account, JSONObject course) throws Exception {
        int[] p = lectureProgress(data, account, course);
        return p[1] > 0 && p[0] == p[1];
    }

    // ----- handlers -----

    private static MockResponse html(String body) {
        return StandIn.html("<html><body>" + body + "</body></html>");
    }

    /** The course home's outline: announcements, lecture groups, discussions and a folder of links. */
    private static MockResponse outline(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject course = course(data, account, r.param("cid"));
        if (course == null) return new MockResponse().setResponseCode(404);
        String id = account.getString("id"), code = course.getString("courseCode");
        JSONArray outline = new JSONArray().put(new JSONObject().put("type", "ANNOUNCEMENT").put("name", "Announcements"));
        for (JSONObject g : groups(data, code)) {
            int all = 0, done = 0;
            long seconds = 0;
            JSONArray thumbs = new JSONArray();
            for (JSONObject lo : items(data, g)) {
                if (lo.getInt("type") != 1) continue;
                all++;
                seconds += lo.getInt("duration");
                if (completed(data, id, code, lo.getInt("lid"))) done++;
                if (thumbs.length() < 2) thumbs.put(new JSONObject().put("lec_obj_id", lo.getInt("lid"))
                        .put("thumb_file_url", "/asp/data/" + lo.getInt("prgId") + "/thumb_c/mdoc/Cut00002.jpg"));
            }
            outline.put(new JSONObject().put("type", "LECTURE_LIST").put("item_id", g.getInt("itemId"))
                    .put("name", g.getString("name")).put("title", g.getString("name"))
                    .put("pid", g.getString("pid")).put("sid", g.getInt("sid"))
                    .put("start_at", g.getString("start")).put("end_at", g.getString("end"))
                    .put("all_estimate_count", all).put("finish_estimate_count", done)
                    .put("display_finish_estimate_count", done).put("sum_duration", seconds).put("thumb_items", thumbs));
        }
        for (JSONObject f : data.list("forums")) {
            if (!code.equals(f.optString("courseCode"))) continue;
            int all = 0, unread = 0;
            for (JSONObject m : data.list("messages")) {
                if (m.optInt("fid") != f.getInt("fid") || m.optBoolean("deleted")) continue;
                all++;
                if (!Data.has(m.optJSONArray("readBy"), id)) unread++;
            }
            outline.put(new JSONObject().put("type", "DISCUSSION").put("fid", f.getInt("fid")).put("name", f.getString("title"))
                    .put("title", f.getString("title")).put("msg_all", all).put("msg_unread", unread)
                    .put("favorite", Data.has(f.optJSONArray("favorites"), id)));
        }
        JSONArray links = new JSONArray();
        for (JSONObject l : data.list("courseLinks")) {
            if (code.equals(l.getString("courseCode"))) {
                links.put(new JSONObject().put("type", "URL").put("item_id", l.getInt("itemId")).put("name", l.getString("name"))
                        .put("title", l.getString("name")).put("url", l.getString("url")));
            }
        }
        if (links.length() > 0) outline.put(new JSONObject().put("type", "FOLDER").put("name", "Links").put("outline", links));
        JSONObject info = new JSONObject().put("course_code", Integer.parseInt(code)).put("course_name", course.getString("name"));
        return StandIn.json(new JSONObject().put("info", info).put("outline", outline));
    }

    private static MockResponse lastAccess(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        if (courseOfCmpl(data, account, r.param("cmpl_id")) == null) return new MockResponse().setResponseCode(404);
        if (!data.seed.has("lastAccess")) data.seed.put("lastAccess", new JSONObject());
        data.seed.getJSONObject("lastAccess").put(account.getString("id") + "/" + r.param("cmpl_id"), OffsetDateTime.now().toString());
        return new MockResponse().setResponseCode(200);
    }

    /** A lecture group, a group of it still open or closed, as flt asks (0 all, 1 open, 3 closed). */
    private static boolean shown(JSONObject item, String flt) {
        boolean closed = item.optString("end", "9999").compareTo(OffsetDateTime.now().toString()) < 0;
        return "0".equals(flt) || ("3".equals(flt) ? closed : !closed);
    }

    /** The course items (GetCourseItemList, or TxGetCourseItemList for TX courses). */
    private static MockResponse courseItems(Data data, Request r, boolean tx) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject course = course(data, account, r.param("cid"));
        if (course == null || course.optBoolean("tx") != tx) return StandIn.json(new JSONObject().put("outline", new JSONArray()));
        String code = course.getString("courseCode");
        JSONObject program = data.find("programs", "org", course.getInt("org"));
        String syllabus = "";
        for (JSONObject l : data.list("courseLinks")) {
            if (code.equals(l.getString("courseCode")) && "syllabus".equals(l.optString("kind"))) syllabus = l.getString("url");
        }
        JSONArray outline = new JSONArray().put(new JSONObject().put("type", "INFO").put("course_code", Integer.parseInt(code))
                .put("cmplId", course.getInt("cmplId")).put("roleType", course.optString("roleType", "1"))
                .put("course_name", course.getString("name")).put("org", course.getInt("org"))
                .put("program_name", program == null ? "" : program.getString("name"))
                .put("start_date", course.optString("startDate")).put("end_date", course.optString("endDate"))
                .put("syllabus_url", syllabus).put("isTermDisplay", true));
        JSONArray lectures = new JSONArray();
        for (JSONObject g : groups(data, code)) {
            if (!shown(g, r.param("flt"))) continue;
            lectures.put(tx ? new JSONObject().put("type", "LECTURE_LIST").put("name", g.getString("name")).put("item_id", g.getInt("itemId"))
                    .put("start_at", g.getString("start")).put("end_at", g.getString("end"))
                    : new JSONObject().put("type", "LEC").put("text", g.getString("name")).put("pid", g.getString("pid"))
                    .put("sid", g.getInt("sid")).put("sec", "").put("start", g.getString("start")).put("end", g.getString("end")));
        }
        outline.put(tx ? new JSONObject().put("type", "FOLDER").put("name", "Lectures").put("outline", lectures)
                : new JSONObject().put("type", "GROUP").put("text", "Lectures").put("outline", lectures));
        for (JSONObject f : data.list("forums")) {
            if (!code.equals(f.optString("courseCode"))) continue;
            outline.put((tx ? new JSONObject().put("type", "DISCUSSION").put("name", f.getString("title")).put("fid", f.getInt("fid"))
                    : new JSONObject().put("type", "BBS").put("text", f.getString("title")).put("title", f.getString("title"))
                    .put("fid", f.getInt("fid")).put("forumname", f.getString("title")))
                    .put("favorite", Data.has(f.optJSONArray("favorites"), account.getString("id"))));
        }
        for (JSONObject l : data.list("courseLinks")) {
            if (!code.equals(l.getString("courseCode")) || "syllabus".equals(l.optString("kind"))) continue;
            if (tx && "lpinfo".equals(l.optString("kind"))) {
                outline.put(new JSONObject().put("type", "LPINFO").put("name", l.getString("name")).put("htmlUrl", l.getString("url")));
            } else {
                outline.put(tx ? new JSONObject().put("type", "URL").put("name", l.getString("name")).put("item_id", l.getInt("itemId"))
                        .put("url", l.getString("url"))
                        : new JSONObject().put("type", "URL").put("text", l.getString("name")).put("htmlUrl", l.getString("url")));
            }
        }
        return StandIn.json(new JSONObject().put("outline", outline));
    }

    private static JSONObject button(boolean display, boolean enable) throws Exception {
        return new JSONObject().put("display", display).put("enable", enable);
    }

    /** One learning object as the lecture list reads it, with the account's status. */
    private static JSONObject learningObject(Data data, String account, JSONObject course, JSONObject group, JSONObject lo)
            throws Exception {
        int lid = lo.getInt("lid"), type = lo.getInt("type");
        String code = course.getString("courseCode");
        boolean done = completed(data, account, code, lid);
        JSONObject view = viewing(data, account, lo);
        String bits = view.optString("bitData", "0");
        boolean started = bits.replace("0", "").length() > 0;
        List<JSONObject> tries = attempts(data, account, lid);
        int best = 0;
        for (JSONObject t : tries) best = Math.max(best, t.getInt("score"));
        String status = done ? "2" : started ? "1" : "0";
        boolean test = lo.has("test") && type == 1;
        boolean open = lo.optString("start").compareTo(OffsetDateTime.now().toString()) <= 0
                && lo.optString("end").compareTo(OffsetDateTime.now().toString()) >= 0;
        JSONObject o = new JSONObject().put("LecID", lid).put("LecNO", lo.getString("no"))
                .put("LecNO_str", lo.getString("no").isEmpty() ? "" : "No." + lo.getString("no"))
                .put("LecObjClassId", type == 1 ? "movie" : type == 8 ? "exercise" : "link").put("lec_obj_Id", type)
                .put("name", lo.getString("name")).put("no_estimate", type != 1).put("enable_condition", 0)
                .put("Message", open ? "" : "This lecture is not open.").put("start", lo.getString("start")).put("end", lo.getString("end"))
                .put("lec_status", status).put("Movie", new JSONObject().put("per_id", lo.optInt("prgId")).put("duration", lo.getInt("duration")))
                .put("Tcbit", new JSONObject().put("bit_data", bits).put("rating", lo.optInt("rating")).put("bit_date", ""))
                .put("Comprehension", new JSONObject().put("Begin_date", lo.getString("start")).put("begin_date", lo.getString("start"))
                        .put("final_date", lo.getString("end")).put("lec_status", Integer.parseInt(status))
                        .put("comprehention", best).put("test_cnt", tries.size())
                        .put("lec_status_str", done ? "Completed" : started ? "Started" : "Not started")
                        .put("grade_str", tries.isEmpty() ? "" : best + "%"))
                .put("PlayButton", button(type == 1, type == 1 && open))
                .put("CompleteButton", button(type == 1, type == 1 && !done && view.optBoolean("attended")))
                .put("TestButton", button(test, test && open)).put("AnswerButton", button(test && !tries.isEmpty(), test && !tries.isEmpty()))
                .put("DownLoadButton", button(type == 1, type == 1 && open))
                .put("Lecturere", new JSONObject().put("id", 1).put("name", lo.getString("lecturer")))
                .put("ThumbFileUrl", "/asp/data/" + lo.optInt("prgId") + "/thumb_c/mdoc/Cut00002.jpg")
                .put("pid", group.getString("pid")).put("sid", String.valueOf(group.getInt("sid"))).put("cid", code)
                .put("item_id", String.valueOf(group.getInt("itemId")));
        o.put("MaterialButton", DownloadApi.materialButtons(data, lo.optInt("prgId")));
        if (type == 8) o.put("ExerciseButton", button(true, open));
        if (type == 12) {
            o.put("url", lo.getString("url")).put("LinkButton", new JSONObject().put("display", true).put("enable", open)
                    .put("image", "link").put("name", lo.getString("name")).put("url", lo.getString("url")));
        }
        return o;
    }

    /** The lectures of one group, by section (GetLearningObjList by pid, or TxGetLearningObjList by itemid). */
    private static MockResponse learningObjects(Data data, Request r, boolean tx) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject group = null;
        for (JSONObject g : data.list("lectureGroups")) {
            if (tx ? String.valueOf(g.getInt("itemId")).equals(r.param("itemid")) && g.getString("courseCode").equals(r.param("cid"))
                    : g.getString("pid").equals(r.param("pid"))) group = g;
        }
        JSONObject course = group == null ? null : course(data, account, group.getString("courseCode"));
        if (course == null || course.optBoolean("tx") != tx) return StandIn.json(new JSONObject().put("error", "No such lecture list."));
        JSONArray sections = new JSONArray();
        JSONArray all = group.getJSONArray("sections");
        for (int i = 0; i < all.length(); i++) {
            JSONObject section = all.getJSONObject(i);
            JSONArray los = new JSONArray();
            JSONArray ids = section.getJSONArray("items");
            for (int j = 0; j < ids.length(); j++) {
                los.put(learningObject(data, account.getString("id"), course, group, data.find("learningObjects", "lid", ids.getInt(j))));
            }
            sections.put(new JSONObject().put("LecID", section.getInt("secId")).put("name", section.getString("name"))
                    .put("sec", section.getInt("sec")).put("LearningObject", los));
        }
        JSONObject subject = new JSONObject().put("name", group.getString("name")).put("Section", sections);
        if (tx) {
            subject.put("item_id", group.getInt("itemId"));
        } else {
            subject.put("id", course.getString("courseCode")).put("type", "1").put("start", group.getString("start"))
                    .put("end", group.getString("end")).put("SbjNote", "").put("baseUrl", "").put("syllabusUrl", "");
        }
        JSONObject list = new JSONObject().put("Subject", subject);
        return "json".equals(r.param("format")) ? StandIn.json(list) : DownloadApi.xml(list);
    }

    /**
     * Where the course's participants are: each account's place is its first lecture of the group
     * not yet completed; the caller's own place is user_location.
     */
    private static MockResponse locations(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject course = course(data, account, r.param("course_code"));
        JSONObject group = null;
        for (JSONObject g : course == null ? new ArrayList<JSONObject>() : groups(data, course.getString("courseCode"))) {
            if ("1".equals(r.param("version")) ? g.getString("pid").equals(r.param("pid"))
                    : String.valueOf(g.getInt("itemId")).equals(r.param("item_id"))) group = g;
        }
        if (group == null) return new MockResponse().setResponseCode(404);
        JSONObject places = new JSONObject();
        int mine = 0;
        JSONArray members = course.getJSONArray("accounts");
        for (int i = 0; i < members.length(); i++) {
            String id = members.getString(i);
            for (JSONObject lo : items(data, group)) {
                if (lo.getInt("type") != 1 || completed(data, id, course.getString("courseCode"), lo.getInt("lid"))) continue;
                String key = String.valueOf(lo.getInt("lid"));
                if (!places.has(key)) places.put(key, new JSONObject().put("total", 0).put("rest", 0).put("accounts", new JSONArray()));
                JSONObject place = places.getJSONObject(key);
                place.put("total", place.getInt("total") + 1).getJSONArray("accounts").put(new JSONObject().put("account_id", id)
                        .put("image_url", "https://system.campus.example/svlAC/GetUserImage?uuid=" + data.accounts.get(id).optInt("uuid") + "&size=sq"));
                if (id.equals(account.getString("id"))) mine = lo.getInt("lid");
                break;
            }
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "")
                .put("data", new JSONObject().put("user_location", mine).put("all_locations", places)));
    }

    /**
     * Marks a lecture complete for the account: only a lecture whose video the account has fully
     * watched (the player's record is attended) can be completed. UpdateLoStatus names the lecture
     * list by its program (sid) and the course by its cmpl id (pid) and answers in XML;
     * TxUpdateLoStatus names the course (cid) and answers in JSON.
     */
    private static MockResponse complete(Data data, Request r, boolean tx) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        int lid = Integer.parseInt(r.param("lid"));
        JSONObject group = groupOf(data, lid);
        JSONObject lo = data.find("learningObjects", "lid", lid);
        JSONObject course = group == null ? null : course(data, account, group.getString("courseCode"));
        boolean ok = course != null && course.optBoolean("tx") == tx && lo.getInt("type") == 1
                && (tx ? course.getString("courseCode").equals(r.param("cid"))
                : group.getString("pid").equals(r.param("sid")) && String.valueOf(course.getInt("cmplId")).equals(r.param("pid")))
                && viewing(data, account.getString("id"), lo).optBoolean("attended");
        if (ok && !completed(data, account.getString("id"), course.getString("courseCode"), lid)) {
            data.array("completions").put(new JSONObject().put("account", account.getString("id"))
                    .put("courseCode", course.getString("courseCode")).put("lid", lid));
        }
        if (tx) return StandIn.json(new JSONObject().put("response", new JSONObject().put("success", ok)));
        return StandIn.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + (ok ? "success" : "fail")
                        + "</result><begin_date>" + (lo == null ? "" : lo.getString("start")) + "</begin_date><final_date>"
                        + (lo == null ? "" : lo.getString("end")) + "</final_date></response>");
    }

    /**
     * The account's progress in one course, from the completion records: finished once every
     * lecture is completed; the course survey is then open (enqueteStatus 2) until answered (3),
     * and a course with a certificate opens it (certificateType 5, isCmplOpen 1) when finished and
     * its survey, if any, answered.
     */
    private static MockResponse progress(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject course = course(data, account, r.param("course_code"));
        if (course == null) return new MockResponse().setResponseCode(404).setBody("{\"code\":\"NOT_FOUND\"}");
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "").put("data", progress(data, account, course)));
    }

    private static JSONObject progress(Data data, JSONObject account, JSONObject course) throws Exception {
        String id = account.getString("id"), code = course.getString("courseCode");
        int[] p = lectureProgress(data, id, course);
        boolean finished = finished(data, id, course);
        JSONObject survey = data.find("courseEnquetes", "courseCode", code);
        boolean answered = survey != null && answer(data, id, survey.getInt("enqueteId")) != null;
        boolean certificate = Data.has(data.seed.optJSONArray("certificates"), code);
        int[] messages = CourseApi.messages(data, id, course);
        int posts = messages[2], unread = messages[1];
        int notices = CourseApi.unreadNotices(data, id, course);
        JSONObject out = new JSONObject().put("bbt_section_id", course.getInt("org")).put("lecTotal", p[1]).put("lecComplated", p[0])
                .put("lecDelivered", p[1]).put("threadCount", posts).put("cmplStatus", finished ? 1 : 0)
                .put("certificateTitle", "Certificate of completion").put("certificateType", certificate ? 5 : 0)
                .put("enqueteStatus", survey == null ? 0 : answered ? 3 : 2)
                .put("isCmplOpen", certificate && finished && (survey == null || answered) ? 1 : 0)
                .put("startDate", course.optString("startDate")).put("endDate", course.optString("endDate"))
                .put("cmplStartDate", course.optString("startDate")).put("cmplEndDate", course.optString("endDate"))
                .put("roleType", course.optString("roleType", "1")).put("status", finished ? "FINISHED" : "ONGOING")
                .put("msgcount", posts).put("msgUnreadCount", unread).put("lpInfoUnreadCount", notices)
                .put("version", course.optBoolean("tx") ? 2 : 1).put("cmplId", course.getInt("cmplId"));
        return out;
    }

    /** The course's end-of-course survey: open to the account once it has finished the course. */
    private static MockResponse courseEnquete(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject course = courseOfCmpl(data, account, r.param("cmpl_id"));
        if (course == null) return new MockResponse().setResponseCode(404);
        JSONObject survey = data.find("courseEnquetes", "courseCode", course.getString("courseCode"));
        if (survey == null) return StandIn.json(new JSONObject().put("code", "SUCCESS").put("data", new JSONObject()));
        String id = account.getString("id");
        int[] p = lectureProgress(data, id, course);
        JSONObject answered = answer(data, id, survey.getInt("enqueteId"));
        JSONObject out = new JSONObject().put("course_enquete_id", survey.getInt("enqueteId"))
                .put("course_enquete_name", survey.getString("name")).put("course_enquete_url", SURVEY + survey.getInt("enqueteId"))
                .put("allowed_open_enquete", finished(data, id, course) && answered == null)
                .put("lecture_total", p[1]).put("lecture_finish", p[0]).put("lecture_completed", p[0]);
        if (answered != null) out.put("course_enquete_answered_at", answered.getString("answeredAt"));
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("data", out));
    }

    private static JSONArray questions(Data data, JSONObject lo, String t) throws Exception {
        if (lo == null) return null;
        if ("80".equals(t) ? lo.getInt("type") != 8 : !("40".equals(t) || "60".equals(t)) || lo.getInt("type") != 1) return null;
        return data.seed.getJSONObject("tests").optJSONArray(lo.optString("test"));
    }

    /** A test (t 40), its answers (t 60) or an exercise (t 80) of one lecture, as the web page shows it. */
    private static MockResponse testPage(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("Please sign in.");
        int lid = Integer.parseInt(r.param("lid"));
        JSONObject lo = data.find("learningObjects", "lid", lid);
        JSONObject group = groupOf(data, lid);
        JSONArray qs = questions(data, lo, r.param("t"));
        if (qs == null || course(data, account, group.getString("courseCode")) == null) {
            return new MockResponse().setResponseCode(404).setBody("No such test.");
        }
        boolean answers = "60".equals(r.param("t"));
        if (answers && attempts(data, account.getString("id"), lid).isEmpty()) return html("<p>Take the test first.</p>");
        StringBuilder page = new StringBuilder("<h1>" + lo.getString("name") + "</h1><form method=\"post\">");
        for (int i = 0; i < qs.length(); i++) {
            JSONObject q = qs.getJSONObject(i);
            page.append("<p>").append(q.getString("q")).append("</p>");
            JSONArray choices = q.getJSONArray("choices");
            for (int c = 0; c < choices.length(); c++) {
                page.append(answers ? (c == q.getInt("answer") ? "<b>" + choices.getString(c) + "</b> " : "")
                        : "<label><input type=\"radio\" name=\"q" + i + "\" value=\"" + c + "\">" + choices.getString(c) + "</label>");
            }
        }
        return html(page.append(answers ? "" : "<input type=\"hidden\" name=\"lid\" value=\"" + lid
                + "\"><input type=\"hidden\" name=\"t\" value=\"" + r.param("t") + "\"><button>Send</button>").append("</form>").toString());
    }

    /** Scores a sent test or exercise and records the attempt; a passed exercise completes it. */
    private static MockResponse testAnswer(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("Please sign in.");
        int lid = Integer.parseInt(r.param("lid"));
        JSONObject lo = data.find("learningObjects", "lid", lid);
        JSONObject group = groupOf(data, lid);
        JSONArray qs = questions(data, lo, r.param("t"));
        if (qs == null || "60".equals(r.param("t")) || course(data, account, group.getString("courseCode")) == null) {
            return new MockResponse().setResponseCode(404).setBody("No such test.");
        }
        int right = 0;
        for (int i = 0; i < qs.length(); i++) {
            if (String.valueOf(qs.getJSONObject(i).getInt("answer")).equals(r.param("q" + i))) right++;
        }
        int score = right * 100 / qs.length();
        String id = account.getString("id");
        data.array("testAttempts").put(new JSONObject().put("account", id).put("lid", lid).put("t", Integer.parseInt(r.param("t"))).put("score", score));
        if (lo.getInt("type") == 8 && score >= data.seed.getInt("passScore") && !completed(data, id, group.getString("courseCode"), lid)) {
            data.array("completions").put(new JSONObject().put("account", id).put("courseCode", group.getString("courseCode")).put("lid", lid));
        }
        return html("<p>Your score: " + score + "%</p><script>alert('ブラウザの閉じるボタンを押してください');</script>");
    }

    /** A survey: the course's end-of-course survey or a lecture survey of one of the account's courses. */
    private static JSONObject survey(Data data, JSONObject account, String enqueteId) throws Exception {
        JSONObject survey = data.find("courseEnquetes", "enqueteId", enqueteId);
        if (survey == null) survey = data.find("lectureEnquetes", "enqueteId", enqueteId);
        return survey == null || course(data, account, survey.getString("courseCode")) == null ? null : survey;
    }

    private static MockResponse surveyPage(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("Please sign in.");
        JSONObject survey = survey(data, account, r.param("enquete_id"));
        if (survey == null) return new MockResponse().setResponseCode(404).setBody("No such survey.");
        if (answer(data, account.getString("id"), survey.getInt("enqueteId")) != null) return html("<p>You have answered this survey.</p>");
        return html("<h1>" + survey.getString("name") + "</h1><form method=\"post\"><p>How satisfied are you?</p>"
                + "<input type=\"number\" name=\"rating\" min=\"1\" max=\"5\"><textarea name=\"comment\"></textarea><button>Send</button></form>");
    }

    /** Records the account's answer (a rating of 1 to 5) and goes on to the thanks page. */
    private static MockResponse surveyAnswer(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("Please sign in.");
        JSONObject survey = survey(data, account, r.param("enquete_id"));
        if (survey == null) return new MockResponse().setResponseCode(404).setBody("No such survey.");
        String rating = r.param("rating");
        if (rating == null || !rating.matches("[1-5]")) return html("<p>Please choose a rating from 1 to 5.</p>");
        if (answer(data, account.getString("id"), survey.getInt("enqueteId")) == null) {
            data.array("enqueteAnswers").put(new JSONObject().put("account", account.getString("id")).put("enqueteId", survey.getInt("enqueteId"))
                    .put("rating", Integer.parseInt(rating)).put("comment", r.param("comment")).put("answeredAt", OffsetDateTime.now().toString()));
        }
        return new MockResponse().setResponseCode(302).addHeader("Location", "https://www.campus-site.example/svlEnquete/jsp/user/thanks.jsp");
    }

    /** The certificate of a course the account has finished (and whose survey it has answered). */
    private static MockResponse certificate(Data data, Request r, String cmplId) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("Please sign in.");
        JSONObject course = courseOfCmpl(data, account, cmplId);
        if (course == null || progress(data, account, course).getInt("isCmplOpen") != 1) {
            return new MockResponse().setResponseCode(403).setBody("No certificate for this course.");
        }
        return html("<h1>Certificate of completion</h1><p>" + account.getString("nameEn") + " has completed " + course.getString("name") + ".</p>");
    }
}
