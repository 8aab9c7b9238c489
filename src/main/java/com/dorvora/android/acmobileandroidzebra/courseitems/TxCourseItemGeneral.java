/*
 * CourseItem that shares no base class with CourseItemGeneral and maps the interface getters onto
 * different fields. getThumbnailUrl and getEndDate return label, getPosition and getVersion return
 * kind, getId returns level, and getSubtitle returns key. Subclasses add their own fields, and
 * some override the account getters. All setters just store values, so unset strings are null and
 * unset ints are 0.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

import api.model.CourseItem;

import java.io.Serializable;

public class TxCourseItemGeneral implements CourseItem, Serializable {

    /**
     * The fixed UID keeps earlier serialized instances readable; altering it makes them fail to
     * load.
     */
    private static final long serialVersionUID = -8756734236750300471L;
    private int level;
    private int kind;
    private String text;
    private String label;
    private int sequence;
    /**
     * Written only by setName2 and read by getName. setName fills text instead, so setName("x")
     * leaves getName() null but makes getDisplayTitle() return "x".
     */
    private String name;
    private String value;
    private String key;
    private int flags;
    private int rank;
    /**
     * Read by getSubtitle3, not by getSubtitle, which returns key.
     */
    private String subtitle;
    private String description;
    private String path;
    private String caption;
    private String identifier;
    private String title;
    private String progressRate;

    @Override
    public String getThumbnailUrl() {
        return label;
    }

    @Override
    public int getPosition() {
        return kind;
    }

    public int getLevel() {
        return level;
    }

    public String getText() {
        return text;
    }

    public String getSubtitle3() {
        return subtitle;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public int getRank() {
        return rank;
    }

    @Override
    public String getDisplayTitle() {
        return getText();
    }

    @Override
    public String getSubtitle() {
        return key;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public void setName(String name) {
        this.setText(name);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setName2(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Same value as getLevel, so setLevel(3) makes both return 3.
     */
    @Override
    public int getId() {
        return level;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public String getEndDate() {
        return label;
    }

    public String getProgressRate() {
        return progressRate;
    }

    /**
     * Delegates to getPosition, so it yields kind unless a subclass overrides getPosition.
     */
    public int getVersion() {
        return getPosition();
    }

    @Override
    public String getName() {
        return name;
    }
}
