package com.dorvora.android.acmobileandroidzebra.courseitems;

/**
 * Adds course info fields. The ints default to 0, and the setters apply no range checks.
 */
public class TxCourseItemInfo extends TxCourseItemGeneral {

    private static final long serialVersionUID = -7306274847402643611L;

    private String syllabusUrl;
    private String roleType;
    private int orgId;
    /**
     * Boxed Boolean: getTermDisplay() returns null until setTermDisplay is called, and unboxing
     * it then throws.
     */
    private Boolean termDisplay;
    private String programName;
    private int cmplId;
    private int courseId;
    /**
     * imageUrl and courseName are independent of the inherited title and caption.
     */
    private String imageUrl;
    private String courseName;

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

    public String getSyllabusUrl() {
        return syllabusUrl;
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

    public void setSyllabusUrl(String syllabusUrl) {
        this.syllabusUrl = syllabusUrl;
    }

    public void setTermDisplay(Boolean termDisplay) {
        this.termDisplay = termDisplay;
    }
}
