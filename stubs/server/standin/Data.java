// Stand-in server (stubs/): its state, seeded from the files in stubs/server/data/, kept in memory
// and changed by the requests the handlers take.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Data {
    /** Where the seed files are; relative to the module's directory, where Maven runs the tests. */
    public static final String SEED = "stubs/server/data";

    public final JSONObject seed;
    public final Map<String, JSONObject> accounts = new HashMap<>();
    /** auth token -> account id. */
    public final Map<String, String> tokens = new HashMap<>();
    /** nonce -> the account id and realm of each ac.StartAuth not yet answered. */
    public final Map<String, String[]> challenges = new HashMap<>();
    /** account id -> device tokens registered for push. */
    public final Map<String, String> devices = new HashMap<>();

    private Data(JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray list = seed.getJSONArray("accounts");
        for (int i = 0; i < list.length(); i++) {
            JSONObject account = list.getJSONObject(i);
            accounts.put(account.getString("id"), account);
        }
    }

    /** Merges the seed files: each adds its top-level keys (one area each: accounts, courses, ...). */
    static Data load() throws Exception {
        JSONObject seed = new JSONObject();
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.list(Paths.get(SEED))) {
            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files.sorted()::iterator) {
                JSONObject part = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    seed.put(key, part.get(key));
                }
            }
        }
        return new Data(seed);
    }

    public String issueToken(String accountId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, accountId);
        return token;
    }

    /** The account a (u, a) pair signs in, or null when the token is not one issued to u. */
    public JSONObject session(String u, String a) {
        if (u == null || a == null || !u.equals(tokens.get(a))) return null;
        return accounts.get(u);
    }

    /** The account of u and a, given as parameters or as the cookies the sign-in bridge sets. */
    public JSONObject session(Request r) {
        String u = r.param("u"), a = r.param("a");
        return session(u != null ? u : r.cookie("u"), a != null ? a : r.cookie("a"));
    }

    /** A seed list, made empty when the seed has none yet. */
    public JSONArray array(String key) throws Exception {
        if (!seed.has(key)) seed.put(key, new JSONArray());
        return seed.getJSONArray(key);
    }

    /** The objects of a seed list (Android's JSONArray can't be iterated). */
    public List<JSONObject> list(String key) throws Exception {
        return objects(array(key));
    }

    public static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** The first object of a seed list whose field reads as the value. */
    public JSONObject find(String key, String field, Object value) throws Exception {
        for (JSONObject o : list(key)) if (String.valueOf(value).equals(o.optString(field))) return o;
        return null;
    }

    /** An id one above the highest of the list's field, at least first. */
    public int nextId(String key, String field, int first) throws Exception {
        int max = first;
        for (JSONObject o : list(key)) max = Math.max(max, o.optInt(field) + 1);
        return max;
    }

    public JSONObject course(String courseCode) throws Exception {
        return find("courses", "courseCode", courseCode);
    }

    /** Takes the item (this very object) off a seed list. */
    public void remove(String key, JSONObject item) throws Exception {
        JSONArray items = array(key);
        for (int i = items.length() - 1; i >= 0; i--) if (items.get(i) == item) items.remove(i);
    }

    public static void remove(JSONArray array, String value) {
        for (int i = array.length() - 1; i >= 0; i--) if (value.equals(array.opt(i))) array.remove(i);
    }

    public static boolean has(JSONArray array, String value) {
        for (int i = 0; array != null && i < array.length(); i++) if (value.equals(array.opt(i))) return true;
        return false;
    }
}
