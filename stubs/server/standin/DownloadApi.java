// Stand-in server (stubs/): downloadable files. Byte ranges of the lecture videos (the player
// routes serve them through ranged()), lecture materials (GetMaterial, and the AirSearch page's
// member links, redirected to a file with a one-time key), report PDFs (svlltepdfmaker PdfView and
// the ORT page that lists them), and the AirSearch lecture search page with its campus-site twin
// (svlBOS/?key=airsearch, whose links are app links). Seeded from data/downloads.json.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DownloadApi {
    private static final String SITE = "www.campus.example";
    private static final String SEARCH = "www.lecture-service.example";
    private static final String PORTAL = "www.portal.example";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    static void register(StandIn s) {
        Data data = s.data;
        s.route("GET " + SITE + "/svlAC/GetMaterial", r -> material(data, r, r.param("mid")));
        s.route("GET " + SEARCH + "/member/OBU/material", r -> material(data, r, r.param("mid")));
        s.route("GET " + SEARCH + "/svlAirSearch/", r -> searchPage(data, r));
        s.route("GET " + SITE + "/svlBOS/", r -> bosSearchPage(data, r));
        s.route("GET " + PORTAL + "/ort/pdf", r -> reportPage(data, r));
        s.route("GET " + PORTAL + "/svlltepdfmaker/PdfView", r -> report(data, r));
        try {
            for (JSONObject m : data.list("materials")) {
                s.route("GET " + SITE + filePath(m), r -> materialFile(data, r, m));
            }
        } catch (Exception e) {
            throw new IllegalStateException("bad data/downloads.json", e);
        }
    }

    /**
     * The body, or the byte range the request asks for (206 with Content-Range; 416 past the end),
     * as a file server answers a resumed download; sent at 320 KB a second, as over a network.
     */
    static MockResponse ranged(Request r, byte[] body, String type) {
        Matcher m = RANGE.matcher(r.headers.getOrDefault("range", ""));
        MockResponse out = new MockResponse().setHeader("Content-Type", type).setHeader("Accept-Ranges", "bytes")
                .throttleBody(64 * 1024, 200, TimeUnit.MILLISECONDS);
        if (!m.matches()) return out.setBody(new Buffer().write(body));
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(m.group(2)));
        if (from >= body.length || from > to) {
            return out.setResponseCode(416).setHeader("Content-Range", "bytes */" + body.length);
        }
        return out.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + to + "/" + body.length)
                .setBody(new Buffer().write(body, from, to - from + 1));
    }

    /**
     * A JSON reply in the server's XML form, as the download's learning-object lookup asks for it
     * (no format=json): each object an element named by its key, its plain values attributes,
     * its objects and arrays of objects child elements.
     */
    static MockResponse xml(JSONObject body) throws Exception {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        element(x, "Result", body);
        return StandIn.xml(x.toString());
    }

    private static void element(StringBuilder x, String name, JSONObject o) throws Exception {
        StringBuilder children = new StringBuilder();
        x.append('<').append(name);
        for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = o.get(key);
            if (v instanceof JSONObject) element(children, key, (JSONObject) v);
            else if (v instanceof JSONArray) {
                for (int i = 0; i < ((JSONArray) v).length(); i++) element(children, key, ((JSONArray) v).getJSONObject(i));
            } else {
                x.append(' ').append(key).append("=\"").append(String.valueOf(v).replace("&", "&amp;").replace("\"", "&quot;")
                        .replace("<", "&lt;")).append('"');
            }
        }
        x.append('>').append(children).append("</").append(name).append('>');
    }

    // ----- materials -----

    private static String filePath(JSONObject m) throws Exception {
        return "/asp/material/" + m.getString("id") + "/" + m.getString("name");
    }

    /** A lecture's material buttons in the lecture lists (LectureApi): each material by its GetMaterial URL. */
    static JSONArray materialButtons(Data data, int prgId) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject m : data.list("materials")) {
            if (m.getInt("prgId") != prgId) continue;
            out.put(new JSONObject().put("display", true).put("enable", true).put("name", m.getString("title"))
                    .put("url", "https://" + SITE + "/svlAC/GetMaterial?mid=" + m.getString("id")));
        }
        return out;
    }

    /** A session that may see the material gets a redirect to its file, with a key for one fetch. */
    private static MockResponse material(Data data, Request r, String id) throws Exception {
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        JSONObject m = id == null ? null : data.find("materials", "id", id);
        JSONObject course = m == null ? null : data.course(m.getString("courseCode"));
        if (course == null || !Data.has(course.getJSONArray("accounts"), account.getString("id"))) {
            return new MockResponse().setResponseCode(404);
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        data.seed.getJSONObject("materialKeys").put(key, m.getString("id"));
        return new MockResponse().setResponseCode(302).setHeader("Location", "https://" + SITE + filePath(m) + "?key=" + key);
    }

    private static MockResponse materialFile(Data data, Request r, JSONObject m) throws Exception {
        Object id = r.param("key") == null ? null : data.seed.getJSONObject("materialKeys").remove(r.param("key"));
        if (!m.getString("id").equals(id)) return new MockResponse().setResponseCode(403);
        return new MockResponse().setHeader("Content-Type", m.getString("type"))
                .setHeader("Content-Disposition", "attachment; filename=\"" + m.getString("name") + "\"")
                .setBody(m.getString("type").equals("application/pdf") ? pdf(m.getString("text")) : new Buffer().writeUtf8(m.getString("text")));
    }

    // ----- report PDFs -----

    static String reportUrl(JSONObject report) throws Exception {
        return "https://" + PORTAL + "/svlltepdfmaker/PdfView?id=" + report.getString("id") + "&key=" + report.getString("key");
    }

    /** The ORT page: the signed-in account's reports, each linked to its PdfView URL. */
    private static MockResponse reportPage(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        StringBuilder html = new StringBuilder("<html><body><h1>Reports</h1><ul>");
        for (JSONObject report : data.list("reports")) {
            if (account != null && report.getString("account").equals(account.getString("id"))) {
                html.append("<li><a href=\"").append(reportUrl(report).replace("&", "&amp;")).append("\">")
                        .append(report.getString("title")).append("</a></li>");
            }
        }
        html.append(account == null ? "</ul><p>Please sign in.</p></body></html>" : "</ul></body></html>");
        return StandIn.html(html.toString());
    }

    private static MockResponse report(Data data, Request r) throws Exception {
        JSONObject report = r.param("id") == null ? null : data.find("reports", "id", r.param("id"));
        if (report == null || !report.getString("key").equals(r.param("key"))) {
            return new MockResponse().setResponseCode(404).setBody("<html><body>No such report.</body></html>");
        }
        return new MockResponse().setHeader("Content-Type", "application/pdf")
                .setHeader("Content-disposition", "filename=\"" + report.getString("name") + "\"")
                .setBody(pdf(report.getString("title") + " of " + report.getString("account")));
    }

    /** A one-page PDF that shows the text. */
    static Buffer pdf(String text) {
        String stream = "BT /F1 12 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return new Buffer().write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ----- the AirSearch page -----

    /**
     * The lecture search: every program whose title or lecture name holds the query (q), linked
     * to its content page, with the member links of its materials.
     */
    private static MockResponse searchPage(Data data, Request r) throws Exception {
        String q = r.param("q") == null ? "" : r.param("q").toLowerCase();
        StringBuilder html = new StringBuilder("<html><body><form><input name=\"q\" value=\"").append(q).append("\"></form><ul>");
        JSONArray programs = data.seed.optJSONArray("programDetails");
        for (int i = 0; programs != null && i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            if (!(p.getString("title") + " " + p.getString("lecture")).toLowerCase().contains(q)) continue;
            html.append("<li><a href=\"https://").append(SEARCH).append("/svlAirSearch/content/").append(p.getInt("prgId"))
                    .append("\">").append(p.getString("title")).append("</a>");
            for (JSONObject m : data.list("materials")) {
                if (m.getInt("prgId") == p.getInt("prgId")) {
                    html.append(" <a href=\"https://").append(SEARCH).append("/member/OBU/material?mid=").append(m.getString("id"))
                            .append("\">").append(m.getString("title")).append("</a>");
                }
            }
            html.append("</li>");
        }
        return StandIn.html(html.append("</ul></body></html>").toString());
    }

    /**
     * The same search on the campus site (svlBOS/?key=airsearch), for the signed-in account of the
     * bridge's cookies: each program is an app link, acm://lecture/&lt;account&gt;/&lt;prg&gt;/&lt;list&gt;/&lt;title&gt;/
     * &lt;lecture&gt;/0/&lt;token&gt;, that the app checks against its own token.
     */
    private static MockResponse bosSearchPage(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null || !"airsearch".equals(r.param("key"))) {
            return new MockResponse().setResponseCode(401).setBody("<html><body>Please sign in.</body></html>");
        }
        String token = r.cookie("a");
        StringBuilder html = new StringBuilder("<html><body><ul>");
        JSONArray programs = data.seed.optJSONArray("programDetails");
        for (int i = 0; programs != null && i < programs.length(); i++) {
            JSONObject p = programs.getJSONObject(i);
            String link = "acm://lecture/" + account.getString("id") + "/" + p.getInt("prgId") + "/Air%20Search/"
                    + p.getString("title").replace(" ", "%20") + "/" + p.getString("lecture").replace(" ", "%20") + "/0/" + token;
            html.append("<li><a href=\"").append(link).append("\">").append(p.getString("title")).append("</a></li>");
        }
        return StandIn.html(html.append("</ul></body></html>").toString());
    }
}
