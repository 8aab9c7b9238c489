/*
 * Extends the general course item with course, organisation, program and role details, each held
 * in its own field behind plain getters and setters that apply no checks. Its own subtitle field
 * is separate from the inherited getSubtitle, which still returns code.
 */
package com.dorvora.android.acmobileandroidzebra.courseitems;

public class CourseItemInfo extends CourseItemGeneral{

    private String courseName;
    private String imageUrl;
    /**
     * orgId, courseId and cmplId read 0 until their setters run.
     */
    private int orgId;
    private String programName;
    private int courseId;
    private int cmplId;
    private String roleType;
    /**
     * Read through getSubtitle2 and written by setSubtitle; setCode, not this field, drives the
     * inherited getSubtitle().
     */
    private String subtitle;
    /**
     * Boxed Boolean: null until setTermDisplay is called, so unboxing getTermDisplay() before
     * that throws NullPointerException.
     */
    private Boolean termDisplay;

    public int getCmplId() {
        return cmplId;
    }

    public int getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getOrgId() {
        return orgId;
    }

    public String getProgramName() {
        return programName;
    }

    public String getRoleType() {
        return roleType;
    }

    public String getSubtitle2() {
        return subtitle;
    }

    public Boolean getTermDisplay() {
        return termDisplay;
    }

    public void setCmplId(int cmplId) {
        this.cmplId = cmplId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTermDisplay(Boolean termDisplay) {
        this.termDisplay = termDisplay;
    }
}
