package com.dorvora.android.acmobileandroidzebra.courseitems;

/**
 * Has its own subtitle field. getSubtitle2 returns it, while the inherited getSubtitle still
 * returns the code.
 */
public class CourseItemInfo extends CourseItemGeneral{

    private String summary;
    private String author;
    private int lifetime;
    private String heading;
    private int size;
    private int lineCount;
    private String caption;
    private String subtitle;
    /**
     * Boxed Boolean: null until setVisible is called, so unboxing getVisible() before that throws
     * NullPointerException.
     */
    private Boolean visible;

    public int getLineCount() {
        return lineCount;
    }

    public int getSize() {
        return size;
    }

    public String getSummary() {
        return summary;
    }

    public String getAuthor() {
        return author;
    }

    public int getLifetime() {
        return lifetime;
    }

    public String getHeading() {
        return heading;
    }

    public String getCaption() {
        return caption;
    }

    public String getSubtitle2() {
        return subtitle;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setLifetime(int lifetime) {
        this.lifetime = lifetime;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }
}
