// Stand-in server (stubs/): the JSON-RPC methods other than sign-in; areas add theirs here.
package standin;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

final class RpcMethods {
    static MockResponse handle(Data data, JSONObject in) throws Exception {
        return AuthApi.fault(-32601, "Unknown method " + in.optString("methodName"));
    }
}
