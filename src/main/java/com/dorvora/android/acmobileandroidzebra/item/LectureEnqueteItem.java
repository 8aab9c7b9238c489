package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;
import java.util.Date;

/**
 * No serialVersionUID is declared, so adding or changing fields changes the computed one and
 * breaks earlier serialized instances. Only score, comment and answer can be read back.
 */
public class LectureEnqueteItem implements Serializable {

    String comment;
    String question;
    String answer;
    Integer score;
    Date submittedAt;
    Integer questionId;

    public Integer getScore() {
        return score;
    }

    public String getComment() {
        return comment;
    }

    public String getAnswer() {
        return answer;
    }

    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setQuestionId(Integer questionId) {
        this.questionId = questionId;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

}
