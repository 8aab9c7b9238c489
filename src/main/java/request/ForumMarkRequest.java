package request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON-RPC body that marks every message of a target (type "forum" and its id) as read or unread,
 * sent to /svlAC/rpc/json.
 */
public class ForumMarkRequest {
    private static final String METHOD = "ac.UpdateMessageStatus";

    @Expose
    @SerializedName("methodName")
    private final String methodName = METHOD;
    @Expose
    @SerializedName("u")
    private final String accountId;
    @Expose
    @SerializedName("a")
    private final String authToken;
    @Expose
    @SerializedName("type")
    private final String type;
    @Expose
    @SerializedName("id")
    private final String id;
    @Expose
    @SerializedName("read")
    private final boolean read;

    public ForumMarkRequest(String accountId, String authToken, String type, String id, boolean read) {
        this.accountId = accountId;
        this.authToken = authToken;
        this.type = type;
        this.id = id;
        this.read = read;
    }
}
