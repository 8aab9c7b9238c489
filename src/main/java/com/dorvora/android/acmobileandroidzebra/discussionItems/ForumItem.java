/*
 * Holds one forum's settings and dates as a serializable object. createDefault gives the starting
 * attachment settings, and the setters fill in the rest. Only the attachment count, file size,
 * forum id and title have getters. The other fields are only written through setters.
 */
package com.dorvora.android.acmobileandroidzebra.discussionItems;

import java.io.Serializable;

public class ForumItem implements Serializable {
    /**
     * Changing this value makes previously serialized ForumItem data fail to deserialize with an
     * InvalidClassException.
     */
    private static final long serialVersionUID = -392568830864499435L;

    private String subtitle;
    private String createdDate;
    private int maxFileSize;
    /**
     * Boxed Booleans, like readOnly, stay null until set, so unboxing one before a setter runs
     * throws NullPointerException.
     */
    private Boolean attachmentAllowed;
    private int lastMessageUpdate;
    private Boolean readOnly;
    private String startDate;
    private int maxAttachCount;
    private String title;
    private int threadId;
    private int forumId;
    private String endDate;

    /**
     * Builds a forum with the starting values used here: attachmentAllowed, 3 attachments at
     * most and a file size cap.
     * All other fields stay unset.
     */
    public static ForumItem createDefault() {
        ForumItem d = new ForumItem();
        d.setAttachmentAllowed(true);
        d.setMaxAttachCount(3);
        // 2 * 1000 * 1024 evaluates to 2,048,000. That is well within int range, so there is no
        // overflow.
        d.setMaxFileSize(2 * 1000 * 1024);
        return d;
    }

    /**
     * @return the maxAttachCount
     */
    public int getMaxAttachCount() {
        return maxAttachCount;
    }

    /**
     * @return the maxFileSize
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * Returns 0 until setForumId is called, because int fields default to zero.
     */
    public int getForumId() {
        return forumId;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param maxAttachCount
     *            the maxAttachCount to set
     */
    public void setMaxAttachCount(int maxAttachCount) {
        this.maxAttachCount = maxAttachCount;
    }

    /**
     * @param attachmentAllowed
     *            the attachmentAllowed to set
     */
    public void setAttachmentAllowed(Boolean attachmentAllowed) {
        this.attachmentAllowed = attachmentAllowed;
    }

    /**
     * @param maxFileSize
     *            the maxFileSize to set
     */
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setLastMessageUpdate(int lastMessageUpdate) {
        this.lastMessageUpdate = lastMessageUpdate;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
