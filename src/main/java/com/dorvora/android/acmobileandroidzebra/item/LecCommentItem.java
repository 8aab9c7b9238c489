/*
 * Holds one comment record: a local commentId and a separate serverCommentId, text, an image URL,
 * a second value, a timestamp, prgPerId, a type code and a Status. Every numeric field is boxed,
 * so any field never set reads as null and must be checked before unboxing. Status pairs CLEAN,
 * ADD, MOD and DELETE with the codes 0 to 3, and getStatus turns a stored code back into its
 * constant.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class LecCommentItem implements Serializable {

    private static final long serialVersionUID = -1506719767809143618L;

    private Integer commentId;
    private String text;
    private String comment;
    private Integer serverCommentId;
    private Integer second;
    private String imageUrl;
    private Long timestamp;
    private Integer prgPerId;
    private Integer type;

    /**
     * Null until setStatus is called.
     */
    private Status status;

    public static enum Status {
        CLEAN(0), ADD(1), MOD(2), DELETE(3);
        private final int status;

        Status(int status) {
            this.status = status;
        }

        /**
         * Returns the code given to the constant, e.g. MOD gives 2.
         */
        public int getInt() {
            return this.status;
        }

        /**
         * Scans values() in declaration order; a code matching no constant, such as 4 or -1,
         * returns null, so callers must handle null.
         */
        public static Status getStatus(int status) {
            for (Status statusType : Status.values()) {
                if (statusType.getInt() == status) {
                    return statusType;
                }
            }
            return null;
        }
    }

    public Integer getServerCommentId() {
        return serverCommentId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getPrgPerId() {
        return prgPerId;
    }

    public Integer getSecond() {
        return second;
    }

    public Status getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public Integer getType() {
        return type;
    }

    public Integer getCommentId() {
        return commentId;
    }

    public void setServerCommentId(Integer serverCommentId) {
        this.serverCommentId = serverCommentId;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setPrgPerId(Integer prgPerId) {
        this.prgPerId = prgPerId;
    }

    public void setSecond(Integer second) {
        this.second = second;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }
}
