/*
 * Carries one course's schedule as a mutable bean with descriptive strings, a start date, a sort
 * value, a numeric uuid and the list of lesson entries. Values are set one field at a time through
 * setters, and only the entries, profile URL and uuid can be read back.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.util.ArrayList;
import java.util.Date;

public class CourseSchedule {

  /**
   * Fields are package-private, so other classes in this package can read and write them directly
   * without going through the setters.
   */
  String code;
  String name;
  String kind;
  String category;
  String teacher;
  String room;
  Date startDate;
  String profileUrl;
  Integer sort;
  Integer uuid;
  ArrayList<LessonItem> entries;

  public ArrayList<LessonItem> getEntries() { return entries; }
  public String getProfileUrl() { return profileUrl; }
  public Integer getUuid() { return uuid; }

  public void setSort(Integer sort) {
    this.sort = sort;
  }

  public void setTeacher(String teacher) {
    this.teacher = teacher;
  }

  /**
   * Stores the caller's list itself, so later changes to that list show through getEntries.
   */
  public void setEntries(ArrayList<LessonItem> entries) {
    this.entries = entries;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }

  public void setRoom(String room) {
    this.room = room;
  }

  public void setProfileUrl(String profileUrl) {
    this.profileUrl = profileUrl;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setKind(String kind) {
    this.kind = kind;
  }

  public void setUuid(Integer uuid) {
    this.uuid = uuid;
  }
}
