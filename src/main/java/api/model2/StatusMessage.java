package api.model2;

/**
 * Write-only here: the fields are set through setters and there are no getters.
 */
public class StatusMessage {

    @json.Exposed
    @json.JsonName("code")
    private String code;
    @json.Exposed
    @json.JsonName("message")
    private String message;

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
