/*
 * Holds one course's progress: completed and total lesson counts, certificate and enquete status
 * codes, completion status and open flag, score, end date, section ID, and the course title, code,
 * URL and last lesson. Every field has a setter, but only some can be read back here. Values pass
 * through unchanged, with no parsing or cross-checks.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

/**
 * Plain holder that stores values as given. Nothing checks that completedLessons does not exceed
 * totalLessons.
 */
public class CourseProgress implements Serializable {

	/**
	 * Fixed stream version; keep it unchanged while previously serialized copies must stay
	 * readable.
	 */
	private static final long serialVersionUID = -1330599699701460091L;
	/**
	 * Every int field defaults to 0, so an unset code or count reads the same as a real 0.
	 */
	private int certificateType;

    private int completedLessons;
    private int enqueteStatus;
    /**
     * score, courseUrl, courseCode, lastLessonIndex and lastLessonTitle have only setters
     * here, yet they are still serialized with the object.
     */
    private String courseCode;
    private String courseTitle;
    private String courseUrl;
    private int lastLessonIndex;
    private String lastLessonTitle;
    /**
     * The course's completion status as the server sends it (cmplStatus).
     */
    private int cmplStatus;
    private int score;
    /**
     * Kept as the raw string it was given; nothing here parses or validates it as a date.
     */
    private String endDate;
    private int sectionId;
    private int totalLessons;
    private int cmplOpen;
    
    /**
     * Only raw counts are exposed. A caller that derives a ratio from completedLessons and
     * totalLessons must guard against a totalLessons of 0 before dividing.
     */
    public int getTotalLessons() {
        return totalLessons;
    }

    public int getSectionId() {
        return sectionId;
    }

    public int getCertificateType() {
        return certificateType;
    }

    public int getCompletedLessons() {
        return completedLessons;
    }

    public int getEnqueteStatus() {
        return enqueteStatus;
    }

    public int getCmplOpen() {
        return cmplOpen;
    }
    
    public int getCmplStatus() {
        return cmplStatus;
    }
    
    public String getEndDate() {
        return endDate;
    }

    public String getCourseTitle() {
        return courseTitle;
    }
    
    public void setTotalLessons(int totalLessons) {
        this.totalLessons = totalLessons;
    }

    public void setLastLessonTitle(String lastLessonTitle) {
        this.lastLessonTitle = lastLessonTitle;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setCourseUrl(String courseUrl) {
        this.courseUrl = courseUrl;
    }

    public void setCertificateType(int certificateType) {
        this.certificateType = certificateType;
    }

    public void setCompletedLessons(int completedLessons) {
        this.completedLessons = completedLessons;
    }

    public void setLastLessonIndex(int lastLessonIndex) {
        this.lastLessonIndex = lastLessonIndex;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public void setEnqueteStatus(int enqueteStatus) {
        this.enqueteStatus = enqueteStatus;
    }

    public void setCmplOpen(int cmplOpen) {
        this.cmplOpen = cmplOpen;
    }

    public void setCmplStatus(int cmplStatus) {
        this.cmplStatus = cmplStatus;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setCourseTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }
}
