package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class LecCommentItem implements Serializable {

    private static final long serialVersionUID = -1506719767809143618L;

    /**
     * All boxed types, so each stays null until set.
     */
    private Integer commentId;
    private String text;
    private String comment;
    private Integer rating;
    private Integer likeCount;
    private String author;
    private Long timestamp;
    private Integer parentId;
    private Integer userId;

    private Status status;

    /**
     * Each status maps to a fixed int through getInt and getStatus. Changing a number breaks
     * round-trips of values already stored as ints.
     */
    public static enum Status {
        CLEAN(0), ADD(1), MOD(2), DELETE(3);
        private final int status;

        Status(int status) {
            this.status = status;
        }

        public int getInt() {
            return this.status;
        }

        /**
         * Linear scan over four values. Any unknown code, for example 4 or -1, returns null, so
         * callers must check before use.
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

    public Integer getRating() {
        return rating;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getAuthor() {
        return author;
    }

    public Integer getParentId() {
        return parentId;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public Status getStatus() {
        return status;
    }

    public String getText() {
        return text;
    }

    public Integer getUserId() {
        return userId;
    }

    public Integer getCommentId() {
        return commentId;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public void setCommentId(Integer commentId) {
        this.commentId = commentId;
    }
}
