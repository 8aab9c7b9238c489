package message;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * JSON-RPC body that edits a posted message (method ac.UpdateMessage), sent to /svlAC/rpc/json.
 * Like the other RPC calls of the app, the method name travels as "methodName" next to the named
 * parameters.
 */
public class MessageEditEvent {
    @Expose
    @SerializedName("methodName")
    private final String methodName;
    @Expose
    @SerializedName("u")
    private final String accountId;
    @Expose
    @SerializedName("a")
    private final String authToken;
    @Expose
    @SerializedName("fid")
    private final int forumId;
    @Expose
    @SerializedName("mid")
    private final int messageId;
    @Expose
    @SerializedName("authorName")
    private final String authorName;
    @Expose
    @SerializedName("title")
    private final String title;
    @Expose
    @SerializedName("body")
    private final String body;
    @Expose
    @SerializedName("htmlContent")
    private final String htmlContent;

    public MessageEditEvent(String methodName, String accountId, String authToken, int forumId, int messageId,
                            String authorName, String title, String body, String htmlContent) {
        this.methodName = methodName;
        this.accountId = accountId;
        this.authToken = authToken;
        this.forumId = forumId;
        this.messageId = messageId;
        this.authorName = authorName;
        this.title = title;
        this.body = body;
        this.htmlContent = htmlContent;
    }
}
