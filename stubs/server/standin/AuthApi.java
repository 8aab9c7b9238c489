// Stand-in server (stubs/): sign-in, token checks, presence and push-device registration.
package standin;

import java.security.MessageDigest;
import java.util.UUID;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class AuthApi {
    static final String RPC = "www.campus.example/svlAC/rpc/json";
    static final String RAW_RPC = "www.campus.example/svlAC/xmlrpc/json";

    static void register(StandIn s) {
        s.route("POST " + RPC, r -> rpc(s, r));
        s.route("POST " + RAW_RPC, r -> rpc(s, r));
        s.route("GET www.academy.example/svlAC/GetPresence3", r -> presence(s.data, r));
        s.route("POST api.learning.example/notify/device/register", r -> registerDevice(s.data, r));
        s.route("POST www.campus.example/svlAuth/account/form", r -> formLogin(s.data, r));
        s.route("GET www.campus.example/svlAuth/direct", r -> direct(s.data, r));
    }

    /**
     * The single sign-on bridge: a valid u and a set the session cookies and go on to "continue";
     * without them it answers the sign-in page, whose form posts to the web-form sign-in.
     */
    private static MockResponse direct(Data data, Request r) {
        if (data.session(r.param("u"), r.param("a")) == null) {
            return StandIn.html("<html><body><h1>Sign in</h1><form method=\"post\" action=\"/svlAuth/account/form\">"
                    + "<input name=\"userId\"><input type=\"password\" name=\"password\"><button>Sign in</button></form></body></html>");
        }
        String next = r.param("continue");
        return new MockResponse().setResponseCode(302)
                .addHeader("Set-Cookie", "u=" + r.param("u") + "; Path=/")
                .addHeader("Set-Cookie", "a=" + r.param("a") + "; Path=/")
                .addHeader("Location", next == null || next.isEmpty() ? "https://www.campus.example/" : next);
    }

    private static MockResponse rpc(StandIn s, Request r) throws Exception {
        Data data = s.data;
        JSONObject in = r.json();
        switch (in.optString("methodName")) {
            case "ac.StartAuth": {
                JSONObject account = data.accounts.get(in.optString("userId"));
                if (account == null) return fault(1, "Unknown account.");
                String nonce = UUID.randomUUID().toString();
                String realm = "campus";
                data.challenges.put(nonce, new String[]{account.getString("id"), realm});
                return StandIn.json(new JSONObject().put("realm", realm).put("nonce", nonce));
            }
            case "ac.ExecuteAuth": {
                JSONObject account = data.accounts.get(in.optString("loginId"));
                String[] challenge = account == null ? null : data.challenges.remove(in.optString("nonce"));
                if (challenge == null || !challenge[0].equals(account.getString("id"))
                        || !challenge[1].equals(in.optString("realm"))) {
                    return fault(2, "No sign-in was started.");
                }
                String expected = md5(md5(challenge[1] + ":" + account.getString("password")) + ":" + in.optString("nonce"));
                if (!expected.equals(in.optString("response"))) return fault(3, "The ID or password is wrong.");
                return StandIn.json(signedIn(data, account));
            }
            case "ac.CheckAuth": {
                JSONObject account = data.session(in.optString("u"), in.optString("a"));
                JSONObject out = new JSONObject().put("success", account != null);
                if (account != null) {
                    out.put("userName_en", account.getString("nameEn")).put("userName_ja", account.getString("nameJa"));
                }
                return StandIn.json(out);
            }
            default:
                StandIn.RpcHandler handler = s.rpcMethods.get(in.optString("methodName"));
                if (handler == null) return fault(-32601, "Unknown method " + in.optString("methodName"));
                return handler.handle(in);
        }
    }

    static JSONObject signedIn(Data data, JSONObject account) throws Exception {
        return new JSONObject().put("authToken", data.issueToken(account.getString("id")))
                .put("userId", account.getString("id")).put("uuid", String.valueOf(account.getInt("uuid")))
                .put("userName_en", account.getString("nameEn")).put("userName_ja", account.getString("nameJa"));
    }

    /** What the web sign-in form does: checks the password and sets the u and a cookies. */
    private static MockResponse formLogin(Data data, Request r) throws Exception {
        JSONObject account = data.accounts.get(r.param("userId"));
        if (account == null || !account.getString("password").equals(r.param("password"))) {
            return new MockResponse().setResponseCode(401).setBody("The ID or password is wrong.");
        }
        JSONObject in = signedIn(data, account);
        return new MockResponse().setResponseCode(200)
                .addHeader("Set-Cookie", "u=" + in.getString("userId") + "; Path=/")
                .addHeader("Set-Cookie", "a=" + in.getString("authToken") + "; Path=/")
                .setBody("<html><body>Signed in</body></html>");
    }

    private static MockResponse presence(Data data, Request r) throws Exception {
        if (r.param("uuid") != null) return ForumApi.presence(data, r);
        JSONObject account = data.session(r.param("u"), r.param("a"));
        if (account == null) return new MockResponse().setResponseCode(401);
        JSONObject participant = new JSONObject().put("uuid", account.getInt("uuid"))
                .put("title", account.getString("nameEn")).put("userId", account.getString("id"));
        return StandIn.json(new JSONObject().put("participant", participant));
    }

    private static MockResponse registerDevice(Data data, Request r) {
        String accountId = r.param("account_id");
        if (!data.accounts.containsKey(accountId) || r.param("device_token") == null) {
            return new MockResponse().setResponseCode(400);
        }
        data.devices.put(accountId, r.param("device_token"));
        return new MockResponse().setResponseCode(200);
    }

    /** A JSON-RPC fault, as JsonRpcClient reads it from a non-200 reply. */
    static MockResponse fault(int code, String message) throws Exception {
        return StandIn.json(new JSONObject().put("faultCode", code).put("faultString", message)).setResponseCode(500);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
