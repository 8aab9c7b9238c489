package com.dorvora.android.acmobileandroidzebra.discussionItems;

import java.io.Serializable;

/**
 * Serializable record for one forum. Fields not set by createDefault start at Java defaults: null
 * for the String and Boolean fields, 0 for the ints.
 */
public class ForumItem implements Serializable {
    private static final long serialVersionUID = -392568830864499435L;

    private String content;
    private String createdDate;
    private int maxFileSize;
    private Boolean enabled;
    private int sortOrder;
    private Boolean locked;
    private String author;
    private int priority;
    private String title;
    private int replyTotal;
    private int pageCount;
    private String summary;

    /**
     * Builds a forum with the starting values used here: enabled, priority 3 and a file size cap.
     * All other fields stay unset.
     */
    public static ForumItem createDefault() {
        ForumItem d = new ForumItem();
        d.setEnabled(true);
        d.setPriority(3);
        // 2 * 1000 * 1024 = 2,048,000, which is not 2 * 1024 * 1024 = 2,097,152.
        d.setMaxFileSize(2 * 1000 * 1024);
        return d;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the maxFileSize
     */
    public int getMaxFileSize() {
        return maxFileSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param maxFileSize
     *            the maxFileSize to set
     */
    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setAuthor(String created_author_name) {
        this.author = created_author_name;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public void setReplyTotal(int replyTotal) {
        this.replyTotal = replyTotal;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
