// Stand-in server (stubs/): the account's mail address, error reports and the account form pages.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.mockwebserver.MockResponse;

final class SupportApi {
    private static final String AUTH = "www.campus.example/svlAuth";

    static void register(StandIn s) {
        Data data = s.data;
        s.rpc("ac.GetUserInfo", in -> {
            JSONObject account = data.session(in.optString("u"), in.optString("a"));
            if (account == null) return AuthApi.fault(-11, "The session is not valid.");
            return StandIn.json(new JSONObject().put("user_info", new JSONObject()
                    .put("userId", account.getString("id")).put("email", account.optString("email"))
                    .put("userName_en", account.getString("nameEn")).put("userName_ja", account.getString("nameJa"))));
        });
        s.rpc("ac.PostErrorReport", in -> postErrorReport(data, in));
        s.route("GET " + AUTH + "/account/form", r -> accountForm(data, r));
        s.route("POST " + AUTH + "/account/password", r -> changePassword(data, r));
        s.route("GET " + AUTH + "/account/password_completed",
                r -> page("Password changed", "<p>Your password was changed. Sign in again with the new one.</p>"));
    }

    /** Stores the report as mailed to support; the seed's "errorReports" list holds what arrived. */
    private static MockResponse postErrorReport(Data data, JSONObject in) throws Exception {
        JSONObject account = data.session(in.optString("u"), in.optString("a"));
        if (account == null) return AuthApi.fault(-11, "The session is not valid.");
        if (in.optString("mailAddress").trim().isEmpty() || in.optString("body").trim().isEmpty()) {
            return AuthApi.fault(4, "A mail address and a report are needed.");
        }
        JSONArray reports = data.seed.getJSONArray("errorReports");
        JSONObject report = new JSONObject().put("id", reports.length() + 1).put("accountId", account.getString("id"));
        for (String key : new String[]{"subject", "userName", "mailAddress", "explanation", "cc", "body"}) {
            report.put(key, in.optString(key));
        }
        reports.put(report);
        return StandIn.json(new JSONObject().put("success", true).put("id", report.getInt("id")));
    }

    /** Signed in: the password form; else the web sign-in form. */
    private static MockResponse accountForm(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) {
            return page("Sign in", "<form method='post' action='/svlAuth/account/form'><input name='userId'>"
                    + "<input name='password' type='password'><button>Sign in</button></form>");
        }
        return page("Account settings", "<p>" + account.getString("id") + " " + account.getString("nameEn") + "</p>"
                + "<form method='post' action='/svlAuth/account/password'><input name='current' type='password'>"
                + "<input name='password' type='password'><button>Change password</button></form>");
    }

    /** A changed password ends every session of the account, then the page goes to password_completed. */
    private static MockResponse changePassword(Data data, Request r) throws Exception {
        JSONObject account = data.session(r);
        if (account == null) return new MockResponse().setResponseCode(401);
        String password = r.param("password");
        if (!account.getString("password").equals(r.param("current")) || password == null || password.length() < 8) {
            return page("Account settings", "<p>The current password is wrong or the new one is too short.</p>");
        }
        account.put("password", password);
        data.tokens.values().removeIf(account.getString("id")::equals);
        return new MockResponse().setResponseCode(302).setHeader("Location", "/svlAuth/account/password_completed");
    }

    private static MockResponse page(String title, String body) {
        return StandIn.html("<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }
}
