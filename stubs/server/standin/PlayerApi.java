// Stand-in server (stubs/): playing lectures. Program details (GetPrgDetail XML) with the viewer's
// record, the stream, slide, thumbnail and subtitle files the players fetch, the viewing records
// (acex.AuthSynch), memos at video times (Get/Create/Update/DeleteLecComment) and the favourite-slide
// counts that follow the favourite memos (GetFavoriteSlide). Seeded from data/player.json.
package standin;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a lecture player's requests from the JSON seed held in Data; register adds fixed routes
 * plus media, slide, thumbnail and caption routes built from each seeded program. viewing creates
 * an account's record for a program the first time that pair is asked for, as prgDetail does, and
 * stores it in the seed's viewing object. authSynch then finds the record by play id, merges bit
 * data slot by slot and recomputes progress and attendance. Memo handlers change lectureMemos for
 * the session's account, and favourite counts are recounted from type 40 memos on each request.
 */
final class PlayerApi {
    private static final String AC = "www.campus.example/svlAC/";
    private static final String MEDIA = "media.campus.example/vod/";
    private static final String ASP = "www.campus.example/asp/data/";
    /** The suffix the app appends to the viewing record before hashing it (AuthSyncReceiver). */
    private static final String SALT = ":SHASH_SALT_PLACEHOLDER";
    /** One bit-data slot covers this many seconds of the video. */
    static final int SLOT_SECONDS = 10;
    /** A 1x1 PNG: the slide, small-slide and thumbnail images. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    static void register(StandIn s) {
        try {
            routes(s, s.data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void routes(StandIn s, Data data) throws Exception {
        s.route("GET " + AC + "GetPrgDetail", r -> prgDetail(data, r));
        s.route("GET " + AC + "GetFavoriteSlide", r -> favoriteSlides(data, r));
        s.route("GET " + AC + "GetLecComments", r -> memos(data, r));
        s.route("POST " + AC + "CreateLecComment", r -> createMemo(data, r));
        s.route("POST " + AC + "UpdateLecComment", r -> updateMemo(data, r));
        s.route("POST " + AC + "DeleteLecComment", r -> deleteMemo(data, r));
        s.rpc("acex.AuthSynch", in -> authSynch(data, in));
        JSONArray programs = data.seed.getJSONArray("programDetails");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            int prgId = program.getInt("prgId");
            JSONArray streams = program.getJSONArray("streams");
            for (int j = 0; j < streams.length(); j++) {
                String file = prgId + "_" + streams.getString(j) + ".mp4";
                s.route("GET " + MEDIA + file, r -> stream(data, r, prgId));
            }
            JSONArray slides = program.getJSONArray("slides");
            for (int j = 0; j < slides.length(); j++) {
                String doc = slides.getJSONObject(j).getString("doc");
                s.route("GET " + ASP + prgId + "/doc/" + doc, r -> png());
                s.route("GET " + ASP + prgId + "/sdoc/" + doc, r -> png());
            }
            s.route("GET " + ASP + prgId + "/thumb_c/mdoc/Cut00002.jpg", r -> png());
            s.route("GET media.example/asp/data/" + prgId + "/thumb_c/mdoc/Cut00002.jpg", r -> png());
            JSONArray captions = program.getJSONArray("captions");
            for (int j = 0; j < captions.length(); j++) {
                String label = captions.getJSONObject(j).getString("label");
                s.route("GET " + ASP + prgId + "/caption/" + label + ".vtt", r -> captions(program, label));
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Program detail
    // ---------------------------------------------------------------------------------------------

    static JSONObject program(Data data, String prgId) throws Exception {
        return data.find("programDetails", "prgId", prgId);
    }

    static boolean member(JSONObject course, String accountId) {
        return Data.has(course.optJSONArray("accounts"), accountId);
    }

    /**
     * The viewing record of one account for one program: bit data (views per 10-second slot),
     * last position (seconds), the attendance data the app sends back, and the play id that
     * identifies it in acex.AuthSynch. Kept in the seed's "viewing" object for other areas to read
     * (progress, status).
     */
    static JSONObject viewing(Data data, String accountId, JSONObject program) throws Exception {
        JSONObject all = data.seed.getJSONObject("viewing");
        String key = accountId + "/" + program.getInt("prgId");
        if (!all.has(key)) {
            int slots = (program.getInt("duration") + SLOT_SECONDS - 1) / SLOT_SECONDS;
            String checks = program.getJSONArray("checks").length() > 0 ? "C,S,0,start;" : "";
            all.put(key, new JSONObject().put("account", accountId).put("prgId", program.getInt("prgId"))
                    .put("playId", 90000 + all.length() + 1).put("bitData", "0".repeat(slots))
                    .put("position", 0).put("data", checks).put("progress", 0).put("attended", false)
                    .put("attendedAt", "").put("syncs", 0));
        }
        return all.getJSONObject(key);
    }

    private static MockResponse prgDetail(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return StandIn.xml(error(401, "The session has expired."));
        JSONObject program = program(data, r.param("prg"));
        JSONObject course = program == null ? null : data.course(program.getString("courseCode"));
        if (course == null || !member(course, account.getString("id"))) {
            return StandIn.xml(error(404, "No such program."));
        }
        int prgId = program.getInt("prgId");
        JSONObject view = viewing(data, account.getString("id"), program);
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><prgdetail><content>");
        text(x, "prg_per_id", prgId);
        text(x, "prg_title", program.getString("title"));
        text(x, "prg_duration", program.getInt("duration"));
        text(x, "lec_name", program.getString("lecture"));
        text(x, "lec_image", "https://" + ASP + prgId + "/thumb_c/mdoc/Cut00002.jpg");
        text(x, "thumbnail", "https://" + ASP + prgId + "/thumb_c/mdoc/Cut00002.jpg");
        text(x, "expiration_date", program.getString("expires"));
        x.append("<slides>");
        JSONArray slides = program.getJSONArray("slides");
        for (int i = 0; i < slides.length(); i++) {
            JSONObject slide = slides.getJSONObject(i);
            x.append("<item doc=\"").append(esc(slide.getString("doc"))).append("\" index_time=\"").append(slide.getInt("time"))
                    .append("\" index_title=\"").append(esc(slide.getString("title"))).append("\" index_type=\"0\" prg_per_id=\"")
                    .append(prgId).append("\" parent=\"").append(esc(slide.getString("doc"))).append("\"/>");
        }
        x.append("</slides><telop>");
        JSONArray checks = program.getJSONArray("checks");
        for (int i = 0; i < checks.length(); i++) {
            JSONObject check = checks.getJSONObject(i);
            x.append("<item disp_time=\"").append(check.getInt("time")).append("\" disp_str=\"")
                    .append(esc(check.getString("label"))).append("\"/>");
        }
        x.append("</telop><tcbit>");
        text(x, "current_position", view.getInt("position"));
        text(x, "bit_data", view.getString("bitData"));
        if (course.optBoolean("tx")) text(x, "lo_id", view.getInt("playId"));
        else text(x, "play_id", view.getInt("playId"));
        text(x, "data", view.getString("data"));
        text(x, "attendance_status", view.getBoolean("attended") ? "1" : "0");
        text(x, "attendance_date", view.getString("attendedAt"));
        x.append("</tcbit><strtoken>");
        String token = r.param("a");
        JSONArray streams = program.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            String label = streams.getString(i);
            x.append("<item label=\"").append(label).append("\" host=\"https://").append(MEDIA).append("\" file=\"")
                    .append(prgId).append('_').append(label).append(".mp4?tk=").append(token).append("\"/>");
        }
        x.append("</strtoken><captioning>");
        JSONArray captions = program.getJSONArray("captions");
        for (int i = 0; i < captions.length(); i++) {
            JSONObject caption = captions.getJSONObject(i);
            x.append("<item label=\"").append(caption.getString("label")).append("\" is_hide_subtitle=\"")
                    .append(caption.getBoolean("hidden")).append("\" url=\"https://").append(ASP).append(prgId)
                    .append("/caption/").append(caption.getString("label")).append(".vtt\"/>");
        }
        x.append("</captioning><learnings>");
        for (JSONObject[] place : places(data, prgId, account.getString("id"))) {
            JSONObject lo = place[0], group = place[1], in = place[2];
            x.append("<item c_lec_id=\"").append(lo.getInt("lid")).append("\" c_sbj_id=\"").append(group.get("sid"))
                    .append("\" course_name=\"").append(esc(in.getString("name"))).append("\" pack_code=\"").append(group.get("pid"))
                    .append("\" course_code=\"").append(in.getString("courseCode")).append("\" cmpl_id=\"").append(in.getInt("cmplId")).append("\"/>");
        }
        x.append("</learnings>");
        x.append("</content></prgdetail>");
        return StandIn.xml(x.toString());
    }

    /**
     * Where the program is taught to the account: each lecture of the lecture list (lectures.json)
     * that plays it, with its group and course.
     */
    private static List<JSONObject[]> places(Data data, int prgId, String accountId) throws Exception {
        List<JSONObject[]> out = new ArrayList<>();
        for (JSONObject lo : data.list("learningObjects")) {
            if (lo.optInt("prgId") != prgId) continue;
            for (JSONObject group : data.list("lectureGroups")) {
                JSONObject course = data.course(group.getString("courseCode"));
                if (LectureApi.items(data, group).contains(lo) && course != null && member(course, accountId)) {
                    out.add(new JSONObject[]{lo, group, course});
                }
            }
        }
        return out;
    }

    private static String error(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prgdetail><error><code>" + code + "</code><message>"
                + esc(message) + "</message></error></prgdetail>";
    }

    private static void text(StringBuilder x, String name, Object value) {
        x.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---------------------------------------------------------------------------------------------
    // Files the players fetch
    // ---------------------------------------------------------------------------------------------

    /**
     * The lecture's recording, for a session that may see the program (tk is the auth token the
     * detail gave): an MP3 stream (MPEG-1 layer III, 32 kbit/s, 32 kHz, mono) of the program's
     * length, silent frames.
     */
    private static MockResponse stream(Data data, Request r, int prgId) throws Exception {
        String accountId = data.tokens.get(r.param("tk"));
        JSONObject program = program(data, String.valueOf(prgId));
        JSONObject course = data.course(program.getString("courseCode"));
        if (accountId == null || !member(course, accountId)) return new MockResponse().setResponseCode(403);
        // 144 bytes a frame of 1152 samples: 32000 / 1152 frames a second.
        int frames = program.getInt("duration") * 32000 / 1152;
        byte[] frame = new byte[144];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x18;
        frame[3] = (byte) 0xC0;
        Buffer mp3 = new Buffer();
        for (int i = 0; i < frames; i++) mp3.write(frame);
        return DownloadApi.ranged(r, mp3.readByteArray(), "audio/mpeg");
    }

    private static MockResponse png() {
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(PNG));
    }

    /** WebVTT subtitles: one cue per slide, in the caption's language. */
    private static MockResponse captions(JSONObject program, String label) throws Exception {
        StringBuilder vtt = new StringBuilder("WEBVTT\n\n");
        JSONArray slides = program.getJSONArray("slides");
        for (int i = 0; i < slides.length(); i++) {
            int from = slides.getJSONObject(i).getInt("time");
            int to = i + 1 < slides.length() ? slides.getJSONObject(i + 1).getInt("time") : program.getInt("duration");
            vtt.append(String.format("%02d:%02d.000 --> %02d:%02d.000%n[%s] %s%n%n", from / 60, from % 60, to / 60, to % 60,
                    label, slides.getJSONObject(i).getString("title")));
        }
        return new MockResponse().setHeader("Content-Type", "text/vtt; charset=utf-8").setBody(vtt.toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Viewing records
    // ---------------------------------------------------------------------------------------------

    /**
     * One viewing record: the play id (or lo id) names the account and program, shash must be the
     * app's checksum of the bit data; the slots take the larger count, the position and the
     * attendance data are stored, and progress and attendance follow.
     */
    private static MockResponse authSynch(Data data, JSONObject in) throws Exception {
        String id = in.has("play_Id") ? in.get("play_Id").toString() : in.has("lo_Id") ? in.get("lo_Id").toString() : null;
        JSONObject view = null;
        JSONObject all = data.seed.getJSONObject("viewing");
        for (java.util.Iterator<String> keys = all.keys(); keys.hasNext(); ) {
            JSONObject one = all.getJSONObject(keys.next());
            if (String.valueOf(one.getInt("playId")).equals(id)) view = one;
        }
        String bits = in.optString("bit_Data");
        if (view == null || !AuthApi.md5(bits + ":" + id + SALT).equals(in.optString("shash"))
                || bits.length() != view.getString("bitData").length() || !bits.matches("\\d*")) {
            return StandIn.json(new JSONObject().put("status", "error"));
        }
        StringBuilder merged = new StringBuilder();
        String stored = view.getString("bitData");
        int seen = 0;
        for (int i = 0; i < stored.length(); i++) {
            char c = (char) Math.max(stored.charAt(i), bits.charAt(i));
            merged.append(c);
            if (c != '0') seen++;
        }
        view.put("bitData", merged.toString()).put("position", in.optInt("current_Position"))
                .put("progress", stored.isEmpty() ? 0 : seen * 100 / stored.length()).put("syncs", view.getInt("syncs") + 1);
        String sent = in.optString("data");
        for (String atom : sent.split(";")) {
            if (atom.startsWith("I,") && !view.getString("data").contains(atom + ";")) {
                view.put("data", view.getString("data") + atom + ";");
            }
        }
        JSONObject program = program(data, String.valueOf(view.getInt("prgId")));
        boolean attended = view.getInt("progress") == 100;
        JSONArray checks = program.getJSONArray("checks");
        for (int i = 0; i < checks.length(); i++) {
            if (!view.getString("data").matches("(?s).*I,[^;]*," + checks.getJSONObject(i).getInt("time") + ";.*")) attended = false;
        }
        if (attended && !view.getBoolean("attended")) {
            view.put("attended", true).put("attendedAt", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new java.util.Date()));
        }
        return StandIn.json(new JSONObject().put("status", attended ? "attended" : "recorded"));
    }

    // ---------------------------------------------------------------------------------------------
    // Memos and favourite slides
    // ---------------------------------------------------------------------------------------------

    private static JSONObject memoJson(JSONObject memo) throws Exception {
        return new JSONObject().put("comment_id", memo.getInt("id")).put("date", memo.getLong("date"))
                .put("formuser", memo.getString("account")).put("image", memo.optString("image"))
                .put("second", memo.getInt("second")).put("text", memo.getString("text"))
                .put("prg_per_id", memo.getInt("prgId")).put("type", memo.getInt("type"));
    }

    /** The account's memos: of one program (prg), or of a course (range=course, cid) or all, newest first, in pages. */
    private static MockResponse memos(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        boolean favourites = "true".equals(r.param("favoritememo"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject memo : data.list("lectureMemos")) {
            if (!memo.getString("account").equals(account.getString("id"))) continue;
            if (!favourites && memo.getInt("type") == 40) continue;
            if (r.param("prg") != null && !r.param("prg").equals(String.valueOf(memo.getInt("prgId")))) continue;
            if ("course".equals(r.param("range"))) {
                JSONObject program = program(data, String.valueOf(memo.getInt("prgId")));
                JSONObject course = program == null ? null : data.course(program.getString("courseCode"));
                if (course == null || !(course.getString("courseCode").equals(r.param("cid"))
                        || String.valueOf(course.getInt("cmplId")).equals(r.param("cid")))) continue;
            }
            found.add(memo);
        }
        Comparator<JSONObject> byDate = Comparator.comparingLong(m -> m.optLong("date"));
        found.sort("asc".equals(r.param("sort_order")) ? byDate : byDate.reversed());
        int size = r.param("pageSize") == null ? found.size() : Integer.parseInt(r.param("pageSize").replace(",", ""));
        int page = r.param("pageNum") == null ? 1 : Integer.parseInt(r.param("pageNum").replace(",", ""));
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) out.put(memoJson(found.get(i)));
        return StandIn.json(new JSONObject().put("lecComments", out));
    }

    private static MockResponse createMemo(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        if (program(data, r.param("prg")) == null || r.param("message") == null) return new MockResponse().setResponseCode(400);
        JSONObject memo = new JSONObject().put("id", data.nextId("lectureMemos", "id", 501)).put("account", account.getString("id"))
                .put("prgId", Integer.parseInt(r.param("prg"))).put("second", Integer.parseInt(r.param("second")))
                .put("type", Integer.parseInt(r.param("type"))).put("text", r.param("message"))
                .put("date", System.currentTimeMillis());
        if (r.param("comment_image_url") != null) memo.put("image", r.param("comment_image_url"));
        data.array("lectureMemos").put(memo);
        return StandIn.json(memoJson(memo));
    }

    private static JSONObject ownMemo(Data data, JSONObject account, String commentId) throws Exception {
        JSONObject memo = data.find("lectureMemos", "id", commentId);
        return memo != null && memo.getString("account").equals(account.getString("id")) ? memo : null;
    }

    private static MockResponse updateMemo(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        JSONObject memo = ownMemo(data, account, r.param("commentId"));
        if (memo == null) return new MockResponse().setResponseCode(404);
        memo.put("text", r.param("message")).put("date", System.currentTimeMillis());
        return StandIn.json(memoJson(memo));
    }

    private static MockResponse deleteMemo(Data data, Request r) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        JSONObject memo = ownMemo(data, account, r.param("commentId"));
        if (memo == null) return StandIn.json(new JSONObject().put("success", false));
        data.remove("lectureMemos", memo);
        return StandIn.json(new JSONObject().put("success", true));
    }

    /** How many viewers marked each slide time of the program as favourite (their favourite memos). */
    private static MockResponse favoriteSlides(Data data, Request r) throws Exception {
        if (data.session(r.param("u"), r.param("a")) == null) return new MockResponse().setResponseCode(401);
        Map<Integer, Integer> counts = new TreeMap<>();
        for (JSONObject memo : data.list("lectureMemos")) {
            if (memo.getInt("type") == 40 && String.valueOf(memo.getInt("prgId")).equals(r.param("prg_id"))) {
                counts.merge(memo.getInt("second"), 1, Integer::sum);
            }
        }
        JSONArray items = new JSONArray();
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            items.put(new JSONObject().put("index_time", e.getKey()).put("favorite_num", e.getValue()));
        }
        return StandIn.json(new JSONObject().put("success", true).put("items", items));
    }
}
