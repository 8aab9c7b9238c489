package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

/**
 * Plain holder that stores values as given. Nothing checks that progressPercent stays within 0 to
 * 100 or that completedLessons does not exceed totalLessons.
 */
public class CourseProgress implements Serializable {

	private static final long serialVersionUID = -1330599699701460091L;
	/**
	 * Unset int fields read as 0, so an absent value cannot be told apart from a real zero.
	 */
	private int attemptCount;

    private int completedLessons;
    private int correctCount;
    /**
     * score, status, courseUrl, courseCode, lastLessonIndex and lastLessonTitle have only setters
     * here, yet they are still serialized with the object.
     */
    private String courseCode;
    private String courseTitle;
    private String courseUrl;
    private int lastLessonIndex;
    private String lastLessonTitle;
    /**
     * Set independently rather than computed from completedLessons and totalLessons. For example,
     * 3 of 12 lessons shows as 25 only if the caller supplies 25.
     */
    private int progressPercent;
    private int score;
    private String status;
    private int timeSpent;
    private int totalLessons;
    private int wrongCount;
    
    public int getTotalLessons() {
        return totalLessons;
    }

    public int getTimeSpent() {
        return timeSpent;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public int getCompletedLessons() {
        return completedLessons;
    }

    public int getCorrectCount() {
        return correctCount;
    }

    public int getWrongCount() {
        return wrongCount;
    }
    
    public int getProgressPercent() {
        return progressPercent;
    }
    
    public String getStatus() {
        return status;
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

    public void setTimeSpent(int timeSpent) {
        this.timeSpent = timeSpent;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCourseUrl(String courseUrl) {
        this.courseUrl = courseUrl;
    }

    public void setAttemptCount(int attemptCount) {
        this.attemptCount = attemptCount;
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

    public void setCorrectCount(int correctCount) {
        this.correctCount = correctCount;
    }

    public void setWrongCount(int wrongCount) {
        this.wrongCount = wrongCount;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setCourseTitle(String courseTitle) {
        this.courseTitle = courseTitle;
    }
}
