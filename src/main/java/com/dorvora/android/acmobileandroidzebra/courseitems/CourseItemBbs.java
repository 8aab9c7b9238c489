/*
 * Extends the general course item with extra fields and sends several inherited accessors to its
 * own fields instead. setCode and getSubtitle share label, setDuration and getOrder share indent,
 * and setPriority fills status. These are overrides, so callers holding a CourseItemGeneral
 * reference reach them as well, and the parent's code, duration and priority fields stay unset for
 * this type.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

public class CourseItemBbs extends CourseItemGeneral {

    private int depth;
    private int sortOrder;
    private Boolean locked;
    private int status;
    private int index;
    private Boolean readOnly;
    private Boolean favorite;
    private int forumId;
    private String label;
    private int indent;
    private String link;
    private String footer;

    @Override
    public String getSubtitle() {
        return label;
    }

    /**
     * Writes label rather than the inherited code, which keeps setCode and getSubtitle paired:
     * setCode("A1") makes getSubtitle() return "A1".
     */
    @Override
    public void setCode(String code) {
        label = code;
    }

    @Override
    public void setPriority(int priority) {
        status = priority;
    }

    @Override
    public void setDuration(int duration) {
        indent = duration;
    }

    public String getLink() {
        return link;
    }

    public int getForumId() {
        return forumId;
    }

    public Boolean getReadOnly() {
        return readOnly;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    @Override
    public int getOrder() {
        return indent;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void setReadOnly(Boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

}
