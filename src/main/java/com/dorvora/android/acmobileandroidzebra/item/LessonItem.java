/*
 * Holds one lesson entry: the lecture and section it belongs to, a forum name, title, URL, reply
 * target id, order, position, date, enabled flag and note. Every value is set through its own
 * setter, and only forum name, lecture and section ids, reply target, title and date have getters.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.util.Date;

public class LessonItem {

  /**
   * All fields use boxed or reference types, so anything never set reads as null rather than zero
   * or false.
   */
  Integer lectureId;
  Integer sectionId;
  String forumName;
  String title;
  String url;
  Integer replyToId;
  Integer order;
  Integer position;
  Date date;
  Boolean enabled;
  String note;

  public String getForumName() { return forumName; }
  public Integer getLectureId() { return lectureId; }
  public Integer getSectionId() { return sectionId; }
  public Integer getReplyToId() { return replyToId; }
  public String getTitle() { return title; }
  public Date getDate() { return date; }


  public void setForumName(String forumName) {
    this.forumName = forumName;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * The parameter is named id but it sets lectureId.
   */
  public void setLectureId(Integer id) {
    this.lectureId = id;
  }

  public void setSectionId(Integer sectionId) {
    this.sectionId = sectionId;
  }

  public void setNote(String note) {
    this.note = note;
  }


  public void setReplyToId(Integer replyToId) {
    this.replyToId = replyToId;
  }

  public void setTitle(String title) {
    this.title = title;
  }


  public void setOrder(Integer order) {
    this.order = order;
  }
  public void setDate(Date date) {
    this.date = date;
  }

  public void setPosition(Integer position) {
    this.position = position;
  }

}
