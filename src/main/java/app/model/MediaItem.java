/*
 * Carries display data for one media entry in seven private fields. Each field has a plain getter
 * and setter with no other logic, so values pass through unchanged.
 */
package app.model;

/**
 * Plain holder with no checks: strings stay null and roleType stays 0 until set, and setters
 * accept null.
 */
public class MediaItem {
    private String imageUrl;
    private String readOnly;
    private String latestPost;
    private String title;
    /**
     * Because roleType is a primitive, a value of 0 cannot be told apart from an explicit
     * setRoleType(0).
     */
    private int roleType;
    private String roleLabel;
    private String displayNameSuffix;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public String getLatestPost() {
        return latestPost;
    }

    public String getTitle() {
        return title;
    }

    public int getRoleType() {
        return roleType;
    }

    public String getRoleLabel() {
        return roleLabel;
    }

    public String getDisplayNameSuffix() {
        return displayNameSuffix;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }

    public void setLatestPost(String latestPost) {
        this.latestPost = latestPost;
    }

    /**
     * Stores the reference exactly as given, including null or an empty string.
     */
    public void setTitle(String txt) {
        this.title = txt;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public void setRoleLabel(String roleLabel) {
        this.roleLabel = roleLabel;
    }

    public void setDisplayNameSuffix(String displayNameSuffix) {
        this.displayNameSuffix = displayNameSuffix;
    }

}
