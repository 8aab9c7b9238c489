/*
 * Base course item that keeps plain fields behind setters and routes several interface getters
 * through other getters instead of reading fields directly. getName, getThumbnailUrl, getEndDate,
 * getDetail, getVersion and getDisplayTitle delegate to getAccountId, getTag, getAvatarUrl,
 * getPosition and getText. A subclass that overrides an inner getter therefore changes the outer
 * one too. Setters apply no checks, so unset strings stay null and unset ints stay 0.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.CourseItem;

import java.io.Serializable;

/**
 * Several getters read a field with a different name. getName and getAccountId return path,
 * getThumbnailUrl and getEndDate return tag, getDetail and getAvatarUrl return note, getId returns
 * total and getVersion returns position.
 */
public class CourseItemGeneral implements CourseItem, Serializable {
    /**
     * The UID is fixed so serialized instances stay readable after compatible changes; changing it
     * makes earlier streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 3360990850419459198L;

    protected int height;
    protected int position;
    protected String path;
    private int priority;
    protected String text;
    protected String code;
    private int duration;
    protected String remark;
    protected String tag;
    protected String detail;
    protected String note;
    protected int credits;
    protected String title;
    protected int total;
    protected int sortKey;
    protected String progressRate;

    @Override
    public String getThumbnailUrl() {
        return getTag();
    }

    @Override
    public int getPosition() {
        return position;
    }

    public String getAccountId() {
        return path;
    }

    /**
     * Reads duration; CourseItemBbs overrides this to read indent.
     */
    public int getOrder() {
        return duration;
    }

    public String getDetail() {
        return getAvatarUrl();
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String getDisplayTitle() {
        return getText();
    }

    public String getText() {
        return text;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getSubtitle() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Routes through setText, so getDisplayTitle returns the name given here, while getName reads
     * path instead.
     */
    @Override
    public void setName(String name) {
        setText(name);
    }

    /**
     * Also reached from updatePath and from the CourseItemFolder constructor; path backs both
     * getName and getAccountId.
     */
    public void setPath(String folderTitle){
        this.path = folderTitle;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setCredits(int credits) {
        this.credits = credits;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setNote(String notes) {
        this.note = notes;
    }

    @Override
    public int getId() {
        return total;
    }

    @Override
    public String getName(){
        return getAccountId();
    }

    public String getAvatarUrl(){
        return note;
    }

    /**
     * Stores into total, so setId(7) makes getId() return 7.
     */
    public void setId(int id) {
        this.total = id;
    }

    public String getEndDate() {
        return getTag();
    }

    public String getProgressRate() {
        return progressRate;
    }

    public int getVersion() {
        return getPosition();
    }

    public void updatePath(String path) {
        setPath(path);
    }
}
