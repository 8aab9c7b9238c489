/*
 * Carries one enquete record: its URL and title, question and answer counts, page index, pass and
 * retry counts, submit date, total points, completion flag, rating and sequence. Values are stored
 * as given, with no checks between them.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape; adding, removing
 * or retyping members changes it and stops older serialized copies from loading.
 */
public class CourseEnqueteItem implements Serializable {

    
    /**
     * Package-private, so other classes in this package can read these fields directly. The
     * Integer fields stay null until set, so callers must not unbox them before a setter has run.
     */
    String enqueteUrl;
    Integer questionCount;
    Integer answerCount;
    String enqueteTitle;
    Integer pageIndex;
    Integer passCount;
    Date submitDate;
    Integer totalPoints;
    Integer retryCount;
    /**
     * Defaults to false. Only the title, the URL and this flag have getters; the other fields are
     * write-only here.
     */
    boolean completed;
    Integer rating;
    Integer sequence;
    
    public String getEnqueteTitle() {
        return enqueteTitle;
    }
    
    public String getEnqueteUrl() {
        return enqueteUrl;
    }
    
    public boolean isCompleted() {
        return completed;
    }
    
    public void setTotalPoints(Integer totalPoints) {
        this.totalPoints = totalPoints;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setRating(Integer rating) {
        this.rating = rating;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public void setPageIndex(Integer pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void setEnqueteTitle(String enqueteTitle) {
        this.enqueteTitle = enqueteTitle;
    }

    public void setEnqueteUrl(String enqueteUrl) {
        this.enqueteUrl = enqueteUrl;
    }

    public void setRetryCount(Integer retryCount) {
        this.retryCount = retryCount;
    }

    public void setPassCount(Integer passCount) {
        this.passCount = passCount;
    }

    public void setAnswerCount(Integer answerCount) {
        this.answerCount = answerCount;
    }

    public void setQuestionCount(Integer questionCount) {
        this.questionCount = questionCount;
    }

    public void setSequence(Integer sequence) {
        this.sequence = sequence;
    }
}
