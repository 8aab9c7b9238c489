package model;

/**
 * One line of a message body as shown in the discussion detail: its text, whether it is quoted
 * text, and whether it stands for a deleted message.
 */
public class MessageLine {
    private final String text;
    private final boolean quote;
    private final boolean deleted;

    public MessageLine(String text, boolean quote, boolean deleted) {
        this.text = text;
        this.quote = quote;
        this.deleted = deleted;
    }

    public String getText() {
        return text;
    }

    public boolean isQuote() {
        return quote;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
