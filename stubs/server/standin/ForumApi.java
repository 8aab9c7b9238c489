// Stand-in server (stubs/): discussions: forums, threads and messages per course, read flags,
// favourites, reactions, ratings and tags, members, talk rooms, posts and drafts.
package standin;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

final class ForumApi {
    static final String AC = "www.campus.example/svlAC/";

    static final String CLOUD = "api.service.example";
    static final String SYSTEM = "system.service.example/api/discussion/";
    static final String LINK = "http://www.learning.example/svlAirCampus/mes/";

    static void register(StandIn s) {
        Data data = s.data;
        s.route("GET " + AC + "GetForumThreads", r -> threads(data, r));
        s.route("GET " + AC + "GetForumSetting", r -> setting(data, r));
        s.route("GET " + AC + "GetForumContents", r -> contents(data, r));
        s.route("GET " + AC + "GetMessageBody", r -> body(data, r));
        s.route("GET " + AC + "GetMessageBody3", r -> body(data, r));
        s.route("GET " + AC + "UpdateMessageStatus", r -> messageStatus(data, r));
        s.route("POST " + AC + "RegisterFavoriteForum", r -> favorite(data, r, true));
        s.route("POST " + AC + "DeleteFavoriteForum", r -> favorite(data, r, false));
        s.route("GET " + AC + "GetCourseByForumId", r -> courseOfForum(data, r));
        s.route("GET " + AC + "GetTaggedResourceList", r -> tagged(data, r));
        s.route("GET " + AC + "GetFindMessageList", r -> find(data, r));
        s.route("GET " + AC + "GetPersonalMessageList", r -> drafts(data, r));
        s.route("POST " + AC + "PostFile3", r -> upload(data, r));
        s.route("POST " + AC + "PostDraftFile3", r -> upload(data, r));
        s.route("GET api.learning.example/course/participants", r -> mentionable(data, r));
        s.route("GET " + CLOUD + "/course/group_participants", r -> groupParticipants(data, r));
        s.route("GET " + CLOUD + "/v2/course/sidemenu_discussion", r -> roomMembers(data, r));
        s.route("POST " + CLOUD + "/v2/admin/course_item", r -> createRoom(s, r));
        s.rpc("ac.UpdateMessageStatus", p -> markForum(data, p));
        s.rpc("ac.UpdateStack", p -> rate(data, p));
        s.rpc("ac.UpdateMessage", p -> edit(data, p));
        s.rpc("ac.DeleteMessage", p -> delete(data, p));
        s.rpc("ac.PostMessage", p -> post(s, p, null));
        s.rpc("ac.UpdateDraft", p -> reserved(p) ? reserve(s, p) : saveDraft(data, p));
        s.rpc("ac.SendDraft", p -> sendDraft(s, p));
        s.rpc("ac.DeleteDraft", p -> deleteDraft(data, p));
        s.rpc("ac.DeleteDraftFile", p -> deleteDraftFile(data, p));
        try {
            for (JSONObject f : data.list("forums")) forumRoutes(s, f.getInt("fid"));
            for (JSONObject m : data.list("messages")) messageRoutes(s, m);
            for (JSONObject c : data.list("courses")) courseRoutes(s, c.getString("courseCode"));
            for (JSONObject room : data.list("talkRooms")) roomRoutes(s, room);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Routes whose path holds an id are added for each forum, message, course and room, also when one is made. */
    static void forumRoutes(StandIn s, int fid) {
        s.route("GET " + SYSTEM + fid + "/reaction", r -> reactions(s.data, r, fid));
    }

    static void messageRoutes(StandIn s, JSONObject m) throws Exception {
        String path = SYSTEM + m.getInt("fid") + "/message/" + m.getInt("mid") + "/reaction/thumbsup";
        s.route("POST " + path, r -> thumbsup(s.data, r, m, true));
        s.route("DELETE " + path, r -> thumbsup(s.data, r, m, false));
    }

    static void courseRoutes(StandIn s, String cc) {
        s.route("GET " + CLOUD + "/v2/course/" + cc + "/accessible_items", r -> rooms(s.data, r, cc));
        s.route("GET " + CLOUD + "/v2/course/" + cc + "/settings", r -> courseSetting(s.data, r, cc));
    }

    static void roomRoutes(StandIn s, JSONObject room) throws Exception {
        String cc = room.getString("courseCode");
        int item = room.getInt("itemId");
        s.route("POST " + CLOUD + "/v2/course/" + cc + "/discussion/" + item + "/join", r -> joinRoom(s.data, r, room, true));
        s.route("POST " + CLOUD + "/v2/course/" + cc + "/discussion/" + item + "/leave", r -> joinRoom(s.data, r, room, false));
        s.route("PUT " + CLOUD + "/v2/admin/course/" + cc + "/items/" + item, r -> editRoom(s.data, r, room));
        s.route("DELETE " + CLOUD + "/v2/admin/course/" + cc + "/items/" + item, r -> deleteRoom(s.data, r, room));
    }

    // ----- state -----

    static JSONObject forum(Data data, int fid) throws Exception {
        return data.find("forums", "fid", fid);
    }

    static JSONObject message(Data data, int mid) throws Exception {
        return data.find("messages", "mid", mid);
    }

    /** An account of accounts.json or a person of forums.json (teachers, guests). */
    static JSONObject person(Data data, String id) throws Exception {
        if (data.accounts.containsKey(id)) return data.accounts.get(id);
        for (JSONObject o : data.list("people")) if (o.getString("id").equals(id)) return o;
        return null;
    }

    static boolean isRead(JSONObject message, String account) throws Exception {
        return Data.has(message.getJSONArray("readBy"), account);
    }

    static void setRead(JSONObject message, String account, boolean read) throws Exception {
        JSONArray readBy = message.getJSONArray("readBy");
        Data.remove(readBy, account);
        if (read) readBy.put(account);
    }

    // ----- replies -----

    static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("{\"error\":\"not found\"}");
    }

    static JSONObject value(String text) throws Exception {
        return new JSONObject().put("value", text);
    }

    /** One message as GetForumThreads and GetForumContents list it (JsonParser.parseMessages). */
    static JSONObject entry(Data data, JSONObject m, String account) throws Exception {
        JSONObject author = person(data, m.getString("author"));
        JSONObject out = new JSONObject()
                .put("title", m.getString("title"))
                .put("author", new JSONObject().put("name", author.getString("nameEn")).put("uuid", author.getInt("uuid"))
                        .put("id", author.getString("id")))
                .put("updated", m.getString("updated"))
                .put("identifier", m.getInt("mid"))
                .put("relation", m.getInt("replyto"))
                .put("treeid", m.getInt("treeid"))
                .put("msgtype", forum(data, m.getInt("fid")).getString("msgtype"))
                .put("deleted", m.optBoolean("deleted"))
                .put("fid", m.getInt("fid"))
                .put("content", value(m.getString("text")))
                .put("read", isRead(m, account))
                .put("msgguid", m.getInt("mid"));
        if (m.optString("edited").length() > 0) out.put("edited", m.getString("edited"));
        if (m.getString("html").length() > 0) out.put("htmlContent", value(m.getString("html")));
        if (m.optJSONArray("files") != null && m.getJSONArray("files").length() > 0) out.put("link", links(data, m.getJSONArray("files")));
        if (m.getJSONObject("rates").has(account)) out.put("rate", new JSONObject().put("value", m.getJSONObject("rates").getInt(account)));
        return out;
    }

    /** The forum's own fields (JsonParser.parseForum). */
    static JSONObject forumFields(JSONObject f, JSONObject out) throws Exception {
        return out.put("title", value(f.getString("title"))).put("subtitle", value(f.getString("subtitle")))
                .put("start", f.getString("start")).put("end", f.getString("end"))
                .put("readonly", f.getBoolean("readonly")).put("attachment", f.getBoolean("attachment"))
                .put("attachcount", f.getInt("attachcount")).put("attachsize", f.getInt("attachsize"))
                .put("fid", f.getInt("fid"));
    }

    /** GetForumThreads: the root message of each thread, with its message and unread counts for the caller. */
    private static MockResponse threads(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        if (f == null) return notFound();
        String me = account.getString("id");
        JSONArray entries = new JSONArray();
        for (JSONObject root : data.list("messages")) {
            if (root.getInt("fid") != f.getInt("fid") || root.getInt("replyto") != 0 || !visible(root)) continue;
            int count = 0, unread = 0;
            String last = root.getString("updated");
            for (JSONObject m : data.list("messages")) {
                if (m.getInt("treeid") != root.getInt("treeid") || !visible(m)) continue;
                count++;
                if (!isRead(m, me)) unread++;
                if (m.getString("updated").compareTo(last) > 0) last = m.getString("updated");
            }
            JSONArray activity = new JSONArray()
                    .put(new JSONObject().put("name", "unreadMessageCount").put("value", unread))
                    .put(new JSONObject().put("name", "messageCount").put("value", count))
                    .put(new JSONObject().put("name", "lastUpdated").put("value", last));
            entries.put(entry(data, root, me).put("activities", new JSONObject().put("activity", activity)));
        }
        return StandIn.json(forumFields(f, new JSONObject()).put("entry", entries));
    }

    /** GetForumSetting: the forum's profile, its dates, and whether the caller has it as a favourite. */
    private static MockResponse setting(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        if (f == null) return notFound();
        JSONObject profile = new JSONObject();
        if (f.getBoolean("feedback")) {
            profile.put("feedback", new JSONObject().put("feedbackMethod", f.getString("feedbackMethod")));
        }
        return StandIn.json(new JSONObject().put("fid", f.getInt("fid")).put("title", f.getString("title"))
                .put("readonly", f.getBoolean("readonly")).put("richedit", f.getBoolean("richedit"))
                .put("start", f.getString("start")).put("end", f.getString("end"))
                .put("feedback", f.getBoolean("feedback")).put("forumprofile", profile)
                .put("favorite", Data.has(f.getJSONArray("favorites"), account.getString("id"))));
    }

    /** GetForumContents: the messages of one thread (treeid), oldest first, with the caller's read flags. */
    private static MockResponse contents(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        if (f == null) return notFound();
        int tree = Integer.parseInt(r.param("treeid"));
        JSONArray entries = new JSONArray();
        for (JSONObject m : data.list("messages")) {
            if (m.getInt("fid") == f.getInt("fid") && m.getInt("treeid") == tree && (visible(m) || hasReplies(data, m))) {
                entries.put(entry(data, m, account.getString("id")));
            }
        }
        return StandIn.json(forumFields(f, new JSONObject()).put("entry", entries));
    }

    /** A deleted message stays in its thread while replies to it are shown. */
    static boolean hasReplies(Data data, JSONObject m) throws Exception {
        for (JSONObject reply : data.list("messages")) if (reply.getInt("replyto") == m.getInt("mid") && visible(reply)) return true;
        return false;
    }

    /** GetMessageBody: one message (mid) of the forum; none when the forum has no such message. */
    private static MockResponse body(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        JSONObject m = message(data, Integer.parseInt(r.param("mid")));
        if (f == null) return notFound();
        JSONArray entries = new JSONArray();
        if (m != null && m.getInt("fid") == f.getInt("fid") && visible(m)) entries.put(entry(data, m, account.getString("id")));
        return StandIn.json(forumFields(f, new JSONObject()).put("entry", entries));
    }

    // ----- more state -----

    static String me(Data data, String u, String a) throws Exception {
        JSONObject account = data.session(u, a);
        return account == null ? null : account.getString("id");
    }

    static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(9)).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    /** The app writes times as yyyy-M-dTHH:mm:ss+09:00, month and day not always padded. */
    static long instant(String date) {
        Matcher x = Pattern.compile("(\\d+)-(\\d+)-(\\d+)T(\\d+):(\\d+):(\\d+)([+-]\\d\\d):?(\\d\\d)").matcher(date);
        if (!x.find()) return 0;
        int hours = Integer.parseInt(x.group(7).replace("+", ""));
        int minutes = Integer.parseInt(x.group(8)) * (hours < 0 ? -1 : 1);
        return OffsetDateTime.of(Integer.parseInt(x.group(1)), Integer.parseInt(x.group(2)), Integer.parseInt(x.group(3)),
                Integer.parseInt(x.group(4)), Integer.parseInt(x.group(5)), Integer.parseInt(x.group(6)), 0,
                ZoneOffset.ofHoursMinutes(hours, minutes)).toInstant().toEpochMilli();
    }

    /** Listed: not deleted, and a reserved post only from its time on. */
    static boolean visible(JSONObject m) {
        String reserved = m.optString("reservedate");
        return !m.optBoolean("deleted") && (reserved.length() == 0 || instant(reserved) <= System.currentTimeMillis());
    }

    static String name(JSONObject person) throws Exception {
        return person.getString("nameEn");
    }

    static MockResponse xml(String result) {
        return StandIn.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result>" + result + "</result></response>");
    }

    // ----- read flags, favourites -----

    /** UpdateMessageStatus: marks one message read (flg=true) or unread for the caller. */
    private static MockResponse messageStatus(Data data, Request r) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONObject m = message(data, Integer.parseInt(r.param("mid")));
        if (m == null || m.getInt("fid") != Integer.parseInt(r.param("fid"))) return xml("fail");
        setRead(m, me, Boolean.parseBoolean(r.param("flg")));
        return xml("success");
    }

    /** ac.UpdateMessageStatus: marks every message of a forum read or unread for the caller. */
    private static MockResponse markForum(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        if (!"forum".equals(p.optString("type")) || forum(data, Integer.parseInt(p.optString("id"))) == null) {
            return AuthApi.fault(10, "No such forum.");
        }
        for (JSONObject m : data.list("messages")) {
            if (m.getInt("fid") == Integer.parseInt(p.getString("id"))) setRead(m, me, p.getBoolean("read"));
        }
        return StandIn.json(new JSONObject());
    }

    /** RegisterFavoriteForum / DeleteFavoriteForum: news of the forum for the caller on or off. */
    private static MockResponse favorite(Data data, Request r, boolean on) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        if (f == null) return StandIn.json(new JSONObject().put("success", false));
        Data.remove(f.getJSONArray("favorites"), me);
        if (on) f.getJSONArray("favorites").put(me);
        return StandIn.json(new JSONObject().put("success", true));
    }

    /** GetCourseByForumId: the course a forum belongs to. */
    private static MockResponse courseOfForum(Data data, Request r) throws Exception {
        if (me(data, r.param("u"), r.param("a")) == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("fid")));
        if (f == null) return notFound();
        return StandIn.json(new JSONObject().put("fid", f.getInt("fid")).put("cid", Integer.parseInt(f.getString("courseCode"))));
    }

    // ----- reactions -----

    static JSONObject thumbsupOf(Data data, JSONObject m, String me) throws Exception {
        JSONObject given = m.getJSONObject("thumbsup");
        JSONArray accounts = new JSONArray();
        for (Iterator<String> ids = given.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject person = person(data, id);
            accounts.put(new JSONObject().put("id", id).put("display_name", name(person)).put("uuid", person.getInt("uuid"))
                    .put("image_url", "https://www.campus.example/svlAC/GetUserImage?uuid=" + person.getInt("uuid") + "&size=sq")
                    .put("reaction_date", given.getString(id)));
        }
        return new JSONObject().put("thumbsup", new JSONObject().put("your_reaction", given.has(me))
                .put("count", given.length()).put("accounts", accounts));
    }

    /** The thumbs-up of a thread (tree_id) or of one message (message_id), keyed by message id. */
    private static MockResponse reactions(Data data, Request r, int fid) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONObject out = new JSONObject();
        for (JSONObject m : data.list("messages")) {
            if (m.getInt("fid") != fid || !visible(m)) continue;
            if (r.param("tree_id") != null && m.getInt("treeid") != Integer.parseInt(r.param("tree_id"))) continue;
            if (r.param("message_id") != null && m.getInt("mid") != Integer.parseInt(r.param("message_id"))) continue;
            if (m.getJSONObject("thumbsup").length() > 0) out.put(String.valueOf(m.getInt("mid")), thumbsupOf(data, m, me));
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "").put("data", out));
    }

    /** POST gives the caller's thumbs-up to a message, DELETE takes it back. */
    private static MockResponse thumbsup(Data data, Request r, JSONObject m, boolean on) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        if (!visible(m) || !forum(data, m.getInt("fid")).getBoolean("feedback")) return notFound();
        if (on) m.getJSONObject("thumbsup").put(me, now());
        else m.getJSONObject("thumbsup").remove(me);
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "").put("data", thumbsupOf(data, m, me)));
    }

    // ----- ratings and tags -----

    /** ac.UpdateStack: the caller's star rating of a message (key "fid,mid"); 0 takes it back. */
    private static MockResponse rate(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        String[] key = p.optString("key").split(",");
        JSONObject m = key.length == 2 ? message(data, Integer.parseInt(key[1].trim())) : null;
        int score = p.optInt("score");
        if (m == null || m.getInt("fid") != Integer.parseInt(key[0].trim()) || score < 0 || score > 5) {
            return AuthApi.fault(10, "No such message.");
        }
        if (score == 0) m.getJSONObject("rates").remove(me);
        else m.getJSONObject("rates").put(me, score);
        return StandIn.json(new JSONObject().put("key", p.optString("key")).put("score", score));
    }

    /**
     * GetTaggedResourceList: the caller's rated (tagUsage=rate) or tagged (context) messages of a
     * course (id = course code).
     */
    private static MockResponse tagged(Data data, Request r) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        boolean rates = "rate".equals(r.param("tagUsage"));
        JSONArray entries = new JSONArray();
        for (JSONObject m : data.list("messages")) {
            JSONObject f = forum(data, m.getInt("fid"));
            if (!f.getString("courseCode").equals(r.param("id")) || !visible(m)) continue;
            JSONObject entry = new JSONObject().put("fid", f.getInt("fid")).put("forumname", f.getString("title"))
                    .put("mid", m.getInt("mid")).put("msgguid", m.getInt("mid")).put("treeid", m.getInt("treeid"))
                    .put("title", m.getString("title"))
                    .put("author", new JSONObject().put("uuid", person(data, m.getString("author")).getInt("uuid")));
            if (rates && m.getJSONObject("rates").has(me)) {
                entries.put(entry.put("rate", new JSONObject().put("value", m.getJSONObject("rates").getInt(me))));
            } else if (!rates && m.getJSONObject("tags").has(me)) {
                JSONArray names = m.getJSONObject("tags").getJSONArray(me);
                for (int i = 0; i < names.length(); i++) {
                    JSONObject item = new JSONObject().put("value", names.getString(i));
                    entries.put(new JSONObject(entry.toString()).put("tag", new JSONArray().put(new JSONObject()
                            .put("valueset", new JSONObject().put("item", new JSONArray().put(item))))));
                }
            }
        }
        return StandIn.json(new JSONObject().put("entry", entries));
    }

    // ----- search -----

    /** GetFindMessageList: the messages of a course (cid) whose title or text holds the query. */
    private static MockResponse find(Data data, Request r) throws Exception {
        if (me(data, r.param("u"), r.param("a")) == null) return StandIn.unauthorized();
        String query = r.param("query") == null ? "" : r.param("query").toLowerCase();
        JSONArray entries = new JSONArray();
        for (JSONObject m : data.list("messages")) {
            JSONObject f = forum(data, m.getInt("fid"));
            if (!f.getString("courseCode").equals(r.param("cid")) || !visible(m) || query.isEmpty()) continue;
            if (m.getString("title").toLowerCase().contains(query) || m.getString("text").toLowerCase().contains(query)) {
                entries.put(new JSONObject().put("fid", f.getInt("fid")).put("title", m.getString("title"))
                        .put("treeid", m.getInt("treeid")).put("msgguid", m.getInt("mid")).put("mid", m.getInt("mid"))
                        .put("forumname", f.getString("title")).put("updated", m.getString("updated")));
            }
        }
        return StandIn.json(new JSONObject().put("entry", entries));
    }

    // ----- people -----

    /** Role of an account in a forum: its member role, or "outsider" for a course member who is none. */
    static String role(Data data, JSONObject f, String id) throws Exception {
        JSONObject members = f.getJSONObject("members");
        if (members.has(id)) return members.getString(id);
        JSONObject c = data.course(f.getString("courseCode"));
        return c != null && Data.has(c.getJSONArray("accounts"), id) ? "outsider" : null;
    }

    /** /course/group_participants: the forum's people by role. */
    private static MockResponse groupParticipants(Data data, Request r) throws Exception {
        if (me(data, r.param("u"), r.param("a")) == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("forum_id")));
        if (f == null || !f.getString("courseCode").equals(r.param("course_code"))) return notFound();
        String[][] sections = {{"student", "Students"}, {"staff", "Staff"}, {"faculty", "Faculty"},
                {"reference", "References"}, {"outsider", "Outsiders"}};
        List<String> ids = new ArrayList<>();
        for (Iterator<String> keys = f.getJSONObject("members").keys(); keys.hasNext(); ) ids.add(keys.next());
        JSONObject c = data.course(f.getString("courseCode"));
        for (int i = 0; c != null && i < c.getJSONArray("accounts").length(); i++) {
            if (!ids.contains(c.getJSONArray("accounts").getString(i))) ids.add(c.getJSONArray("accounts").getString(i));
        }
        JSONObject out = new JSONObject();
        for (String[] section : sections) {
            JSONArray people = new JSONArray();
            for (String id : ids) {
                if (!section[0].equals(role(data, f, id))) continue;
                JSONObject person = person(data, id);
                people.put(new JSONObject().put("uuid", person.getInt("uuid")).put("display_name", name(person)));
            }
            out.put(section[1], people);
        }
        return StandIn.json(new JSONObject().put("code", "SUCCESS").put("message", "").put("data", out));
    }

    /** /course/participants: whom a post in the forum can mention (its members but the caller). */
    private static MockResponse mentionable(Data data, Request r) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONObject f = forum(data, Integer.parseInt(r.param("forum_id")));
        if (f == null) return notFound();
        JSONArray out = new JSONArray();
        for (Iterator<String> ids = f.getJSONObject("members").keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (id.equals(me)) continue;
            JSONObject person = person(data, id);
            String role = f.getJSONObject("members").getString(id);
            out.put(new JSONObject().put("display_name", name(person)).put("display_name_suffix", "")
                    .put("role_type", "faculty".equals(role) ? 3 : "staff".equals(role) ? 2 : 1)
                    .put("image_url", "https://www.campus.example/svlAC/GetUserImage?uuid=" + person.getInt("uuid") + "&size=sq")
                    .put("label", role).put("is_read_only", "reference".equals(role) ? "1" : "0"));
        }
        return StandIn.json(new JSONObject().put("data", out));
    }

    /** GetPresence3 for another person (uuid) in a course (cid): the profile and the posts there. */
    static MockResponse presence(Data data, Request r) throws Exception {
        if (me(data, r.param("u"), r.param("a")) == null) return StandIn.unauthorized();
        JSONObject person = null;
        for (JSONObject a : data.accounts.values()) if (String.valueOf(a.getInt("uuid")).equals(r.param("uuid"))) person = a;
        for (JSONObject a : data.list("people")) if (String.valueOf(a.getInt("uuid")).equals(r.param("uuid"))) person = a;
        if (person == null) return notFound();
        JSONArray entries = new JSONArray();
        for (JSONObject m : data.list("messages")) {
            JSONObject f = forum(data, m.getInt("fid"));
            if (!m.getString("author").equals(person.getString("id")) || !visible(m)
                    || !f.getString("courseCode").equals(r.param("cid"))) continue;
            entries.put(new JSONObject().put("rc_id1", m.getInt("mid")).put("rc_id2", f.getInt("fid"))
                    .put("title", m.getString("title")).put("forumname", f.getString("title"))
                    .put("updated", m.getString("updated")).put("name", LINK + f.getInt("fid") + "/" + m.getInt("mid"))
                    .put("relation", m.getInt("replyto")).put("uuid", person.getInt("uuid")).put("isowner", true));
        }
        JSONObject participant = new JSONObject().put("uuid", person.getInt("uuid")).put("title", name(person))
                .put("userId", person.getString("id")).put("profileUrl", person.optString("profileUrl"))
                .put("entries", new JSONObject().put("entry", entries));
        return StandIn.json(new JSONObject().put("participant", participant));
    }

    // ----- posts, edits, deletes -----

    /** The attachments of a message or draft, as JsonParser and PostMsgParser read them ("link"). */
    static JSONArray links(Data data, JSONArray fileIds) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; fileIds != null && i < fileIds.length(); i++) {
            for (JSONObject file : data.list("files")) {
                if (!file.getString("fileid").equals(fileIds.getString(i))) continue;
                out.put(new JSONObject().put("rel", "enclosure").put("type", file.getString("type"))
                        .put("href", "https://www.campus.example/svlAC/GetFile?fileid=" + file.getString("fileid"))
                        .put("title", file.getString("filename")).put("filename", file.getString("filename"))
                        .put("fileid", Integer.parseInt(file.getString("fileid"))).put("length", file.getInt("length")));
            }
        }
        return out;
    }

    /** PostFile3 / PostDraftFile3: stores one uploaded file (multipart "file") and gives its id. */
    private static MockResponse upload(Data data, Request r) throws Exception {
        String type = r.headers.getOrDefault("content-type", "");
        String boundary = type.contains("boundary=") ? type.substring(type.indexOf("boundary=") + 9) : "";
        String u = null, a = null, filename = null, fileType = "application/octet-stream";
        int length = 0;
        for (String part : r.body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            Matcher field = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!field.find()) continue;
            if ("u".equals(field.group(1))) u = value;
            if ("a".equals(field.group(1))) a = value;
            if ("file".equals(field.group(1))) {
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                filename = file.find() ? file.group(1) : "file";
                Matcher content = Pattern.compile("Content-Type: (.*)").matcher(head);
                if (content.find()) fileType = content.group(1).trim();
                length = value.length();
            }
        }
        String me = me(data, u, a);
        if (me == null) return StandIn.unauthorized();
        if (filename == null) return new MockResponse().setResponseCode(400).setBody("{\"error\":\"no file\"}");
        String id = String.valueOf(data.nextId("files", "fileid", 60001));
        data.array("files").put(new JSONObject().put("fileid", id).put("account", me).put("filename", filename)
                .put("type", fileType).put("length", length));
        return StandIn.json(new JSONObject().put("fileid", id));
    }

    /**
     * ac.PostMessage (and ac.SendDraft): a new thread (no replyto) or a reply in a writable forum.
     * A sid already posted gives the message it made, so a repeated send posts once.
     */
    private static MockResponse post(StandIn s, JSONObject p, String draftOwner) throws Exception {
        Data data = s.data;
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        for (JSONObject m : data.list("messages")) {
            if (p.optString("sid").length() > 0 && p.optString("sid").equals(m.optString("sid"))) {
                return StandIn.json(new JSONObject().put("mid", m.getInt("mid")));
            }
        }
        JSONObject f = forum(data, p.optInt("fid"));
        if (f == null) return AuthApi.fault(10, "No such forum.");
        if (f.getBoolean("readonly") || role(data, f, me) == null || "reference".equals(role(data, f, me))) {
            return AuthApi.fault(11, "You can't post in this forum.");
        }
        if (p.optString("title").trim().isEmpty() || (p.optString("body").trim().isEmpty() && p.optString("htmlContent").trim().isEmpty())) {
            return AuthApi.fault(12, "A title and a text are needed.");
        }
        int mid = data.nextId("messages", "mid", 9001);
        int replyTo = p.optInt("replyto", 0);
        JSONObject parent = replyTo > 0 ? message(data, replyTo) : null;
        if (replyTo > 0 && (parent == null || parent.getInt("fid") != f.getInt("fid") || !visible(parent))) {
            return AuthApi.fault(13, "The message replied to is gone.");
        }
        String reserved = "1".equals(p.optString("reservestatus")) || "2".equals(p.optString("reservestatus"))
                ? p.optString("reservedate") : "";
        JSONObject m = new JSONObject().put("mid", mid).put("fid", f.getInt("fid"))
                .put("treeid", parent != null ? parent.getInt("treeid") : mid).put("replyto", parent != null ? replyTo : 0)
                .put("author", me).put("title", p.optString("title")).put("text", p.optString("body"))
                .put("html", p.optString("htmlContent")).put("updated", reserved.isEmpty() ? now() : reserved)
                .put("readBy", new JSONArray().put(me)).put("thumbsup", new JSONObject()).put("rates", new JSONObject())
                .put("tags", new JSONObject()).put("sid", p.optString("sid")).put("files", p.optJSONArray("files"))
                .put("reservedate", reserved);
        data.array("messages").put(m);
        messageRoutes(s, m);
        return StandIn.json(new JSONObject().put("mid", mid));
    }

    /** ac.UpdateMessage: the author changes the title and text of a message. */
    private static MockResponse edit(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        JSONObject m = message(data, p.optInt("mid"));
        if (m == null || m.getInt("fid") != p.optInt("fid") || !visible(m)) return AuthApi.fault(10, "No such message.");
        if (!m.getString("author").equals(me)) return AuthApi.fault(14, "Only the author can change a message.");
        if (p.optString("title").length() > 0) m.put("title", p.getString("title"));
        m.put("text", p.optString("body")).put("html", p.optString("htmlContent")).put("edited", now());
        return StandIn.json(new JSONObject().put("mid", m.getInt("mid")));
    }

    /** ac.DeleteMessage: the author deletes a message. */
    private static MockResponse delete(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        JSONObject m = message(data, p.optInt("mid"));
        if (m == null || m.getInt("fid") != p.optInt("fid") || m.optBoolean("deleted")) return AuthApi.fault(10, "No such message.");
        if (!m.getString("author").equals(me)) return AuthApi.fault(14, "Only the author can delete a message.");
        m.put("deleted", true);
        return StandIn.json(new JSONObject().put("mid", m.getInt("mid")));
    }

    // ----- drafts -----

    static JSONObject draft(Data data, String did, String me) throws Exception {
        for (JSONObject d : data.list("drafts")) if (d.getString("did").equals(did) && d.getString("account").equals(me)) return d;
        return null;
    }

    /** ac.UpdateDraft: saves a new draft (no did) or changes the caller's draft, and gives its id. */
    private static MockResponse saveDraft(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        if (forum(data, p.optInt("fid")) == null) return AuthApi.fault(10, "No such forum.");
        JSONObject d = p.optString("did").isEmpty() ? null : draft(data, p.getString("did"), me);
        if (d == null) {
            d = new JSONObject().put("did", String.valueOf(data.nextId("drafts", "did", 70001))).put("account", me);
            data.array("drafts").put(d);
        }
        d.put("fid", p.optInt("fid")).put("treeid", p.optInt("treeid")).put("replyto", p.optInt("replyto", 0))
                .put("title", p.optString("title")).put("text", p.optString("body")).put("html", p.optString("htmlContent"))
                .put("files", p.optJSONArray("files") != null ? p.getJSONArray("files") : new JSONArray())
                .put("reservestatus", p.optString("reservestatus")).put("reservedate", p.optString("reservedate"))
                .put("updated", now());
        return StandIn.json(new JSONObject().put("did", d.getString("did")));
    }

    static boolean reserved(JSONObject p) {
        return ("1".equals(p.optString("reservestatus")) || "2".equals(p.optString("reservestatus")))
                && p.optString("reservedate").length() > 0;
    }

    /** ac.UpdateDraft with a time (reservestatus 1 or 2): the post is made, listed from its time on; its draft goes. */
    private static MockResponse reserve(StandIn s, JSONObject p) throws Exception {
        MockResponse posted = post(s, p, null);
        JSONObject d = draft(s.data, p.optString("did"), String.valueOf(me(s.data, p.optString("u"), p.optString("a"))));
        if (d != null && posted.getStatus().contains(" 200")) s.data.remove("drafts", d);
        return posted;
    }

    /** ac.SendDraft: posts the caller's draft as a message, then drops the draft. */
    private static MockResponse sendDraft(StandIn s, JSONObject p) throws Exception {
        String me = me(s.data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        JSONObject d = draft(s.data, p.optString("did"), me);
        if (d == null) return AuthApi.fault(15, "No such draft.");
        MockResponse posted = post(s, p, me);
        if (posted.getStatus().contains(" 200")) s.data.remove("drafts", d);
        return posted;
    }

    /** ac.DeleteDraft: drops one of the caller's drafts. */
    private static MockResponse deleteDraft(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        JSONObject d = draft(data, p.optString("did"), me);
        if (d == null) return AuthApi.fault(15, "No such draft.");
        data.remove("drafts", d);
        return StandIn.json(new JSONObject().put("did", p.optString("did")));
    }

    /** ac.DeleteDraftFile: takes one attachment off the caller's draft. */
    private static MockResponse deleteDraftFile(Data data, JSONObject p) throws Exception {
        String me = me(data, p.optString("u"), p.optString("a"));
        if (me == null) return AuthApi.fault(-11, "Session expired.");
        JSONObject d = draft(data, p.optString("did"), me);
        if (d == null) return AuthApi.fault(15, "No such draft.");
        Data.remove(d.getJSONArray("files"), p.optString("fileid"));
        return StandIn.json(new JSONObject());
    }

    /**
     * GetPersonalMessageList (type=draft): the caller's drafts and reserved posts not yet shown,
     * of one forum (fid) or course (cid) when given.
     */
    private static MockResponse drafts(Data data, Request r) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONArray entries = new JSONArray();
        List<JSONObject> items = new ArrayList<>(data.list("drafts"));
        for (JSONObject m : data.list("messages")) if (!m.optBoolean("deleted") && !visible(m)) items.add(m);
        for (JSONObject d : items) {
            boolean isDraft = d.has("did");
            if (!(isDraft ? d.getString("account") : d.getString("author")).equals(me)) continue;
            JSONObject f = forum(data, d.getInt("fid"));
            if (r.param("fid") != null && f.getInt("fid") != Integer.parseInt(r.param("fid"))) continue;
            if (r.param("cid") != null && !f.getString("courseCode").equals(r.param("cid"))) continue;
            JSONObject course = data.course(f.getString("courseCode"));
            entries.put(new JSONObject().put("id", isDraft ? d.getString("did") : String.valueOf(d.getInt("mid")))
                    .put("title", d.getString("title")).put("author", new JSONObject().put("name", name(person(data, me))))
                    .put("identifier", isDraft ? 0 : d.getInt("mid")).put("relation", d.optInt("replyto", 0))
                    .put("treeid", d.optInt("treeid")).put("content", value(d.getString("text")))
                    .put("htmlContent", value(d.getString("html"))).put("fid", f.getInt("fid"))
                    .put("forumname", f.getString("title")).put("course_name", course != null ? course.getString("name") : "")
                    .put("reservestatus", d.optString("reservedate").isEmpty() ? 0 : 1)
                    .put("reservedate", d.optString("reservedate")).put("storetype", isDraft ? "draft" : "reserve")
                    .put("updated", d.getString("updated")).put("link", links(data, d.optJSONArray("files"))));
        }
        return StandIn.json(new JSONObject().put("entry", entries));
    }

    // ----- talk rooms -----

    static JSONObject settings(Data data, String cc) throws Exception {
        JSONObject all = data.seed.optJSONObject("courseSettings");
        return all != null && all.has(cc) ? all.getJSONObject(cc) : new JSONObject();
    }

    static boolean inCourse(Data data, String cc, String me) throws Exception {
        JSONObject c = data.course(cc);
        return c != null && Data.has(c.getJSONArray("accounts"), me);
    }

    /** /v2/course/{cc}/settings: what the course lets its members do with talk rooms. */
    private static MockResponse courseSetting(Data data, Request r, String cc) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        if (!inCourse(data, cc, me)) return notFound();
        JSONObject set = settings(data, cc);
        return StandIn.json(new JSONObject().put("course_name", data.course(cc).getString("name")).put("course_code", Integer.parseInt(cc))
                .put("community_create_flag", set.optInt("community_create_flag"))
                .put("community_participate_flag", set.optInt("community_participate_flag"))
                .put("is_exit_forbidden", set.optBoolean("is_exit_forbidden")));
    }

    static List<JSONObject> rooms(Data data, String cc) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject room : data.list("talkRooms")) {
            if (room.getString("courseCode").equals(cc) && !room.optBoolean("deleted")) out.add(room);
        }
        return out;
    }

    /** /v2/course/{cc}/accessible_items: the course's talk rooms, with the caller's part in each. */
    private static MockResponse rooms(Data data, Request r, String cc) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        if (!inCourse(data, cc, me)) return notFound();
        boolean forced = settings(data, cc).optBoolean("is_exit_forbidden");
        JSONArray out = new JSONArray();
        int sequence = 1;
        for (JSONObject room : rooms(data, cc)) {
            boolean member = Data.has(room.getJSONArray("members"), me);
            out.put(new JSONObject().put("type", 4).put("courseCode", Integer.parseInt(cc))
                    .put("path", "/" + room.getInt("itemId")).put("sequence", sequence++)
                    .put("itemId", room.getInt("itemId")).put("forumId", room.getInt("fid"))
                    .put("startAt", room.getString("startAt")).put("endAt", room.getString("endAt"))
                    .put("participationStatus", !member ? "not_joined" : forced ? "forced_joined" : "joined")
                    .put("participantCount", room.getJSONArray("members").length()).put("name", room.getString("name"))
                    .put("canEdit", room.getString("owner").equals(me)));
        }
        return StandIn.json(out);
    }

    /** /v2/course/sidemenu_discussion: the members of each talk room of a course. */
    private static MockResponse roomMembers(Data data, Request r) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONArray out = new JSONArray();
        for (JSONObject room : rooms(data, r.param("course_code"))) {
            JSONArray people = new JSONArray();
            for (int i = 0; i < room.getJSONArray("members").length(); i++) {
                JSONObject person = person(data, room.getJSONArray("members").getString(i));
                people.put(new JSONObject().put("image_url",
                        "https://www.campus.example/svlAC/GetUserImage?uuid=" + person.getInt("uuid") + "&size=sq"));
            }
            out.put(new JSONObject().put("fid", room.getInt("fid"))
                    .put("participant_count", room.getJSONArray("members").length()).put("participants", people));
        }
        return StandIn.json(out);
    }

    /** POST /v2/admin/course_item: a member makes a talk room (type 4) where the course allows it. */
    private static MockResponse createRoom(StandIn s, Request r) throws Exception {
        Data data = s.data;
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        JSONObject body = r.json();
        String cc = String.valueOf(body.optInt("course_code"));
        if (!inCourse(data, cc, me) || settings(data, cc).optInt("community_create_flag") != 1) {
            return new MockResponse().setResponseCode(403).setBody("{\"message\":\"Not allowed.\"}");
        }
        if (body.optInt("type") != 4 || body.optString("name").trim().isEmpty()) {
            return new MockResponse().setResponseCode(400).setBody("{\"message\":\"A name is needed.\"}");
        }
        int fid = data.nextId("forums", "fid", 3001);
        JSONObject room = new JSONObject().put("itemId", data.nextId("talkRooms", "itemId", 7001)).put("fid", fid)
                .put("courseCode", cc).put("name", body.getString("name")).put("owner", me)
                .put("members", new JSONArray().put(me)).put("startAt", "").put("endAt", "")
                .put("thumbnail", body.optString("thumbnail_filename"));
        data.array("talkRooms").put(room);
        data.array("forums").put(new JSONObject().put("fid", fid).put("courseCode", cc).put("title", body.getString("name"))
                .put("subtitle", "").put("msgtype", "0").put("readonly", false).put("start", "").put("end", "")
                .put("feedback", true).put("feedbackMethod", "").put("richedit", true).put("attachment", true)
                .put("attachcount", 3).put("attachsize", 10485760).put("favorites", new JSONArray())
                .put("members", new JSONObject().put(me, "student")));
        forumRoutes(s, fid);
        roomRoutes(s, room);
        return new MockResponse().setResponseCode(201);
    }

    /** PUT /v2/admin/course/{cc}/items/{id}: the owner renames a talk room. */
    private static MockResponse editRoom(Data data, Request r, JSONObject room) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        if (room.optBoolean("deleted")) return notFound();
        if (!room.getString("owner").equals(me)) return new MockResponse().setResponseCode(403);
        JSONObject body = r.json();
        if (body.optString("name").trim().isEmpty()) return new MockResponse().setResponseCode(400);
        room.put("name", body.getString("name"));
        forum(data, room.getInt("fid")).put("title", body.getString("name"));
        return new MockResponse().setResponseCode(204);
    }

    /** DELETE /v2/admin/course/{cc}/items/{id}: the owner deletes a talk room. */
    private static MockResponse deleteRoom(Data data, Request r, JSONObject room) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        if (room.optBoolean("deleted")) return notFound();
        if (!room.getString("owner").equals(me)) return new MockResponse().setResponseCode(403);
        room.put("deleted", true);
        return new MockResponse().setResponseCode(204);
    }

    /** join / leave a talk room, as the course's participation and exit rules allow. */
    private static MockResponse joinRoom(Data data, Request r, JSONObject room, boolean join) throws Exception {
        String me = me(data, r.param("u"), r.param("a"));
        if (me == null) return StandIn.unauthorized();
        String cc = room.getString("courseCode");
        if (room.optBoolean("deleted") || !inCourse(data, cc, me)) return notFound();
        JSONObject set = settings(data, cc);
        if (set.optInt("community_participate_flag") != 1 || (!join && set.optBoolean("is_exit_forbidden"))) {
            return new MockResponse().setResponseCode(403).setBody("{\"message\":\"Not allowed.\"}");
        }
        JSONArray members = room.getJSONArray("members");
        Data.remove(members, me);
        JSONObject forumMembers = forum(data, room.getInt("fid")).getJSONObject("members");
        forumMembers.remove(me);
        if (join) {
            members.put(me);
            forumMembers.put(me, "student");
        }
        return StandIn.json(new JSONObject().put("item_id", room.getInt("itemId")).put("join", join));
    }
}
