package auth;

import android.app.Activity;

import com.dorvora.android.acmobileandroidzebra.exception.JsonRpcException;
import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.net.SessionPrefs;

/**
 * Sends an error report of the signed-in account as mail through the server (ac.PostErrorReport).
 */
public class MailSender {

    /**
     * Runs the request on the calling thread; a failure throws.
     */
    public static void sendMail(Activity activity, String subject, String userName, String mailAddress,
                                String explanation, String cc, String body)
            throws JsonRpcException, IOException, JSONException {
        JSONObject params = new JSONObject();
        params.put("u", SessionPrefs.getAccountId(activity));
        params.put("a", SessionPrefs.getAuthToken(activity));
        params.put("subject", subject);
        params.put("userName", userName);
        params.put("mailAddress", mailAddress);
        params.put("explanation", explanation);
        params.put("cc", cc);
        params.put("body", body);
        JsonRpcClient.postJsonRpc(activity, JsonRpcClient.postErrorReportMethod, params);
    }
}
