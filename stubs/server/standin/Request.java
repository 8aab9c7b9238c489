// Stand-in server (stubs/): one request as the handlers read it.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public final class Request {
    public final String method;
    public final HttpUrl url;
    public final String body;
    public final Map<String, String> headers = new HashMap<>();

    Request(RecordedRequest recorded, HttpUrl url) {
        this.method = recorded.getMethod();
        this.url = url;
        this.body = recorded.getBody().readUtf8();
        for (String name : recorded.getHeaders().names()) headers.put(name.toLowerCase(), recorded.getHeader(name));
    }

    /** A query parameter, else a form field of the body. */
    public String param(String name) {
        String value = url.queryParameter(name);
        return value != null ? value : form().get(name);
    }

    /** A cookie the request carries (the sign-in bridge sets u and a). */
    public String cookie(String name) {
        for (String pair : headers.getOrDefault("cookie", "").split(";\\s*")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    public Map<String, String> form() {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    public JSONObject json() throws Exception {
        return new JSONObject(body);
    }
}
