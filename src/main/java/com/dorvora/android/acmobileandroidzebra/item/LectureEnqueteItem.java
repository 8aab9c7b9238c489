package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so adding or changing fields changes the computed one and
 * breaks earlier serialized instances. Only score, title and enqueteUrl can be read back.
 */
public class LectureEnqueteItem implements Serializable {

    String title;
    String question;
    String enqueteUrl;
    Integer score;
    Date submittedAt;
    Integer questionId;

    public Integer getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getEnqueteUrl() {
        return enqueteUrl;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    public void setEnqueteUrl(String enqueteUrl) {
        this.enqueteUrl = enqueteUrl;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

}
