// Stand-in server (stubs/): its state, seeded from the files in stubs/server/data/, kept in memory
// and changed by the requests the handlers take.
package standin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Data {
    /** Where the seed files are; relative to the module's directory, where Maven runs the tests. */
    public static final String SEED = "stubs/server/data";

    public final JSONObject seed;
    public final Map<String, JSONObject> accounts = new HashMap<>();
    /** auth token -> account id, and when it was issued. */
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, Long> issued = new HashMap<>();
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
        issued.put(token, System.currentTimeMillis());
        return token;
    }

    /** The account a (u, a) pair signs in, or null when the token is not one issued to u. */
    public JSONObject session(String u, String a) {
        if (u == null || a == null || !u.equals(tokens.get(a))) return null;
        return accounts.get(u);
    }
}
