// Stand-in server (stubs/): notices (lists, detail, read flags, attachments, the information page),
// notification settings and the push-notification history, seeded from data/notices.json.
package standin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class NoticeApi {
    private static final String API = "api.service.example";
    private static final String SITE = "www.campus.example";
    private static final String PUSH = "api.learning.example";
    /** The app reads send dates as Japan time, written without an offset. */
    private static final ZoneId JST = ZoneId.of("Asia/Tokyo");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static void register(StandIn s) {
        try {
            routes(s);
        } catch (Exception e) {
            throw new IllegalStateException("bad data/notices.json", e);
        }
    }

    private static void routes(StandIn s) throws Exception {
        Data data = s.data;
        s.route("GET " + API + "/information/list/all2", r -> list(data, r));
        s.route("GET " + API + "/information/detail", r -> detail(data, r));
        s.route("GET " + API + "/information/unreadcount/all", r -> unreadCount(data, r));
        s.route("POST " + PUSH + "/information/check/", r -> check(data, r, true));
        s.route("DELETE " + PUSH + "/information/check/", r -> check(data, r, false));
        s.route("GET " + SITE + "/information/user/", r -> informationPage(data, r, null));
        for (JSONObject c : data.list("courses")) {
            String code = c.getString("courseCode");
            s.route("GET " + SITE + "/course/" + code + "/information", r -> informationPage(data, r, code));
        }
        s.route("GET service.example/system_info", r -> systemInfo(data));
        s.route("GET " + PUSH + "/notificationSetting/list", r -> settings(data, r));
        s.route("POST " + PUSH + "/notificationSetting/update", r -> updateSetting(data, r));
        s.route("GET api.school-portal.example/notify/all", r -> pushHistory(data, r));
        s.route("POST " + PUSH + "/notify/read", r -> pushRead(data, r));
        // Sent times are kept as hours before the server started; the history is dated from now.
        LocalDateTime now = LocalDateTime.now(JST).truncatedTo(ChronoUnit.SECONDS);
        JSONObject history = data.seed.getJSONObject("pushHistory");
        for (java.util.Iterator<String> accounts = history.keys(); accounts.hasNext(); ) {
            JSONObject h = history.getJSONObject(accounts.next());
            h.put("readTime", DATE.format(now.minusHours(h.getInt("readHoursAgo"))));
            for (JSONObject push : Data.objects(h.getJSONArray("items"))) {
                push.put("sendDate", DATE.format(now.minusHours(push.getInt("hoursAgo"))));
            }
        }
        for (JSONObject notice : data.list("notices")) {
            for (JSONObject f : Data.objects(notice.getJSONArray("attachments"))) {
                s.route("GET " + SITE + attachmentPath(f), r -> attachment(data, r, notice, f));
            }
        }
    }

    private static JSONObject program(Data data, int org) throws Exception {
        return data.find("programs", "org", org);
    }

    /** A course notice goes to the course's accounts, a program notice to the program's. */
    private static boolean visible(Data data, JSONObject notice, String accountId) throws Exception {
        JSONObject audience = notice.isNull("courseCode") ? program(data, notice.getInt("org"))
                : data.course(notice.getString("courseCode"));
        return audience != null && Data.has(audience.getJSONArray("accounts"), accountId);
    }

    private static JSONObject visibleNotice(Data data, String id, String accountId) throws Exception {
        for (JSONObject notice : data.list("notices")) {
            if (String.valueOf(notice.getInt("id")).equals(id) && visible(data, notice, accountId)) return notice;
        }
        return null;
    }

    private static boolean unread(JSONObject notice, String accountId) throws Exception {
        return !Data.has(notice.getJSONArray("readBy"), accountId);
    }

    private static String attachmentPath(JSONObject file) throws Exception {
        return "/information/files/" + file.getInt("id") + "/" + file.getString("filename");
    }

    /** One row of /information/list/all2; the id is a string, as the app keeps it. */
    private static JSONObject row(Data data, JSONObject notice, String accountId, Request r) throws Exception {
        JSONObject course = notice.isNull("courseCode") ? null : data.course(notice.getString("courseCode"));
        JSONObject program = program(data, notice.getInt("org"));
        JSONArray files = files(notice, r);
        return new JSONObject().put("id", String.valueOf(notice.getInt("id"))).put("title", notice.getString("title"))
                .put("body", notice.getString("body")).put("course_code", course == null ? JSONObject.NULL : course.getString("courseCode"))
                .put("course_name", course == null ? JSONObject.NULL : course.getString("name"))
                .put("bbt_section_id", notice.getInt("org")).put("bbt_section_name", program.getString("name"))
                .put("is_important", notice.getBoolean("important")).put("is_unread", unread(notice, accountId))
                .put("display_type", notice.getInt("displayType")).put("publish_date", notice.getString("publishDate"))
                .put("person_in_charge", notice.getString("personInCharge")).put("has_attached_file", files.length() > 0)
                .put("attached_files", files).put("tags", new JSONArray());
    }

    /** The attachments, with links signed for the session that asked (u and a). */
    private static JSONArray files(JSONObject notice, Request r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject f : Data.objects(notice.getJSONArray("attachments"))) {
            out.put(new JSONObject().put("id", f.getInt("id")).put("name", f.getString("name"))
                    .put("filename", f.getString("filename")).put("url", "https://" + SITE + attachmentPath(f) + "?u=" + r.param("u") + "&a=" + r.param("a")));
        }
        return out;
    }

    private static MockResponse list(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        String id = account.getString("id");
        String courseCode = r.param("course_code");
        String sectionId = r.param("section_id");
        String displayType = r.param("display_type");
        boolean important = "1".equals(r.param("important"));
        boolean unreadOnly = "1".equals(r.param("unread"));
        String keyword = r.param("keyword") == null ? "" : r.param("keyword").toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        int unreadNum = 0;
        int importantNum = 0;
        for (JSONObject n : data.list("notices")) {
            if (!visible(data, n, id)) continue;
            if (courseCode != null && !courseCode.equals(n.optString("courseCode", null))) continue;
            if (sectionId != null && !sectionId.equals(String.valueOf(n.getInt("org")))) continue;
            if (displayType != null && !displayType.equals(String.valueOf(n.getInt("displayType")))) continue;
            if (unread(n, id)) unreadNum++;
            if (n.getBoolean("important")) importantNum++;
            if (important && !n.getBoolean("important")) continue;
            if (unreadOnly && !unread(n, id)) continue;
            if (!n.getString("title").toLowerCase(Locale.ROOT).contains(keyword)
                    && !n.getString("body").replaceAll("<[^>]*>", "").toLowerCase(Locale.ROOT).contains(keyword)) continue;
            found.add(n);
        }
        found.sort((x, y) -> y.optString("publishDate").compareTo(x.optString("publishDate")));
        int offset = r.param("offset") == null ? 0 : Integer.parseInt(r.param("offset"));
        int limit = Integer.parseInt(r.param("limit"));
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + limit); i++) page.put(row(data, found.get(i), id, r));
        JSONObject out = new JSONObject().put("offset", offset).put("limit", limit).put("total_num", found.size())
                .put("unread_num", unreadNum).put("total_important_num", importantNum).put("informations", page);
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "OK").put("data", out));
    }

    private static MockResponse detail(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null || !account.getString("id").equals(r.param("aid"))) {
            return new MockResponse().setResponseCode(401);
        }
        JSONObject notice = visibleNotice(data, r.param("iid"), account.getString("id"));
        if (notice == null) {
            return StandIn.json(new JSONObject().put("code", "NOT_FOUND").put("message", "The notice was not found."));
        }
        JSONObject course = notice.isNull("courseCode") ? null : data.course(notice.getString("courseCode"));
        JSONObject out = new JSONObject().put("id", notice.getInt("id")).put("title", notice.getString("title"))
                .put("body", notice.getString("body")).put("base_url", "https://" + SITE)
                .put("person_in_charge", notice.getString("personInCharge")).put("publish_date", notice.getString("publishDate"))
                .put("create_date", notice.getString("publishDate")).put("important_flag", notice.getBoolean("important"))
                .put("draft_flag", false).put("attached_file", files(notice, r)).put("tag", new JSONArray())
                .put("course", course == null ? new JSONObject().put("name", program(data, notice.getInt("org")).getString("name"))
                        : new JSONObject().put("code", course.getString("courseCode")).put("name", course.getString("name")));
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "OK").put("data", out));
    }

    private static MockResponse unreadCount(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        int count = 0;
        for (JSONObject n : data.list("notices")) {
            if (visible(data, n, account.getString("id")) && unread(n, account.getString("id"))) count++;
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "OK")
                .put("data", new JSONObject().put("unread_count", String.valueOf(count))));
    }

    /** POST marks the notices of the posted {"id": [...]} read, DELETE marks them unread. */
    private static MockResponse check(Data data, Request r, boolean read) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        String id = account.getString("id");
        List<JSONObject> marked = new ArrayList<>();
        JSONArray ids = r.json().getJSONArray("id");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject notice = visibleNotice(data, ids.getString(i), id);
            if (notice == null) return new MockResponse().setResponseCode(404);
            marked.add(notice);
        }
        for (JSONObject notice : marked) {
            JSONArray readBy = notice.getJSONArray("readBy");
            if (read && unread(notice, id)) readBy.put(id);
            if (!read) Data.remove(readBy, id);
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS"));
    }

    /** The information page of the portal (or of one course): the account's notices, newest first, linking to each one. */
    private static MockResponse informationPage(Data data, Request r, String course) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401).setBody("<html><body>Please sign in.</body></html>");
        StringBuilder html = new StringBuilder("<html><body><h1>Information for ").append(account.getString("nameEn"))
                .append("</h1><ul>");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject n : data.list("notices")) {
            if (visible(data, n, account.getString("id")) && (course == null || course.equals(n.optString("courseCode")))) mine.add(n);
        }
        mine.sort((x, y) -> y.optString("publishDate").compareTo(x.optString("publishDate")));
        for (JSONObject n : mine) {
            html.append("<li><a href=\"https://").append(SITE).append("/information/user/detail/").append(n.getInt("id"))
                    .append("\">").append(n.getString("title")).append("</a></li>");
        }
        return StandIn.html(html.append("</ul></body></html>").toString());
    }

    /** The public system information page (the drawer's support item). */
    private static MockResponse systemInfo(Data data) throws Exception {
        StringBuilder html = new StringBuilder("<html><body><h1>System information</h1><dl>");
        for (JSONObject item : Data.objects(data.seed.getJSONArray("systemInfo"))) {
            html.append("<dt>").append(item.getString("date")).append("</dt><dd>").append(item.getString("text")).append("</dd>");
        }
        return StandIn.html(html.append("</dl></body></html>").toString());
    }

    private static MockResponse attachment(Data data, Request r, JSONObject notice, JSONObject file) throws Exception {
        JSONObject account = data.session(r);
        if (account == null || !visible(data, notice, account.getString("id"))) return new MockResponse().setResponseCode(403);
        return new MockResponse().setHeader("Content-Type", "application/pdf")
                .setHeader("Content-Disposition", "attachment; filename=\"" + file.getString("filename") + "\"")
                .setBody(file.getString("content"));
    }

    private static JSONArray settingsOf(Data data, String accountId) throws Exception {
        JSONObject all = data.seed.getJSONObject("notificationSettings");
        if (!all.has(accountId)) {
            JSONArray fresh = new JSONArray();
            for (int type : new int[]{4, 5, 6, 8, 9}) {
                fresh.put(new JSONObject().put("type_id", type).put("mail_enabled", 1).put("push_enabled", 1));
            }
            all.put(accountId, fresh);
        }
        return all.getJSONArray(accountId);
    }

    private static MockResponse settings(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("data", settingsOf(data, account.getString("id"))));
    }

    /** Stores push and mail of one type; mentions (type 8) keep at least one of them on. */
    private static MockResponse updateSetting(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        int push = Integer.parseInt(r.param("push"));
        int mail = Integer.parseInt(r.param("mail"));
        int type = Integer.parseInt(r.param("type"));
        if (type == 8 && push == 0 && mail == 0) {
            return StandIn.json(new JSONObject().put("code", "INVALID").put("message", "Mentions need push or mail."));
        }
        for (JSONObject setting : Data.objects(settingsOf(data, account.getString("id")))) {
            if (setting.getInt("type_id") == type) {
                setting.put("push_enabled", push).put("mail_enabled", mail);
                return StandIn.json(new JSONObject().put("code", "SUCCESS"));
            }
        }
        return StandIn.json(new JSONObject().put("code", "INVALID").put("message", "Unknown type " + type + "."));
    }

    private static JSONObject historyOf(Data data, String accountId) throws Exception {
        JSONObject all = data.seed.getJSONObject("pushHistory");
        if (!all.has(accountId)) {
            all.put(accountId, new JSONObject().put("items", new JSONArray())
                    .put("readTime", DATE.format(LocalDateTime.now(JST).truncatedTo(ChronoUnit.SECONDS))));
        }
        return all.getJSONObject(accountId);
    }

    /** The pushes sent in the last day_before days, newest first, at most limit; meta.read_time is the last read. */
    private static MockResponse pushHistory(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        JSONObject history = historyOf(data, account.getString("id"));
        String since = DATE.format(LocalDateTime.now(JST).minusDays(Integer.parseInt(r.param("day_before"))));
        int limit = Integer.parseInt(r.param("limit"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject push : Data.objects(history.getJSONArray("items"))) {
            if (push.getString("sendDate").compareTo(since) >= 0) items.add(push);
        }
        items.sort((x, y) -> y.optString("sendDate").compareTo(x.optString("sendDate")));
        JSONArray out = new JSONArray();
        for (JSONObject push : items.subList(0, Math.min(limit, items.size()))) {
            JSONObject course = data.course(push.optString("courseCode", null));
            int org = course != null ? course.getInt("org") : push.getInt("org");
            out.put(new JSONObject().put("type", push.getString("type")).put("title", push.getString("title"))
                    .put("message", push.getString("message")).put("send_date", push.getString("sendDate"))
                    .put("course_code", course == null ? JSONObject.NULL : course.getString("courseCode"))
                    .put("course_name", course == null ? "" : course.getString("name"))
                    .put("bbt_section_name", program(data, org).getString("name"))
                    .put("info_id", push.optInt("infoId")).put("fid", push.has("fid") ? String.valueOf(push.getInt("fid")) : JSONObject.NULL)
                    .put("mid", push.has("mid") ? String.valueOf(push.getInt("mid")) : JSONObject.NULL)
                    .put("image_url", push.optString("imageUrl", "")).put("reactions", push.optJSONObject("reactions")));
        }
        JSONObject meta = new JSONObject().put("read_time", new JSONObject().put("-1", history.getString("readTime")));
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("data", out).put("meta", meta));
    }

    private static MockResponse pushRead(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        historyOf(data, account.getString("id")).put("readTime", DATE.format(LocalDateTime.now(JST).truncatedTo(ChronoUnit.SECONDS)));
        return StandIn.json(new JSONObject().put("code", "SUCCESS"));
    }
}
