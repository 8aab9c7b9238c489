package rating;

import com.dorvora.android.acmobileandroidzebra.util.JsonRpcClient;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON-RPC body that rates a discussion message (ac.UpdateStack), sent to /svlAC/rpc/json. The
 * key is "forumId,messageId", the url the message link, and the score the star count (0 clears
 * the rating).
 */
public class TranscriptRequest {
    @Expose
    @SerializedName("methodName")
    private final String methodName = JsonRpcClient.updateStackMethod;
    @Expose
    @SerializedName("u")
    private final String accountId;
    @Expose
    @SerializedName("a")
    private final String authToken;
    @Expose
    @SerializedName("key")
    private final String key;
    @Expose
    @SerializedName("url")
    private final String url;
    @Expose
    @SerializedName("score")
    private final int score;

    public TranscriptRequest(String accountId, String authToken, String key, String url, int score) {
        this.accountId = accountId;
        this.authToken = authToken;
        this.key = key;
        this.url = url;
        this.score = score;
    }
}
