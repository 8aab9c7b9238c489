/*
 * Models one lecture with its identifiers, title and subtitle, a count, start and end dates, a
 * status, an optional questionnaire item, and its sections and learning items. Sections start as
 * an empty list that addSection grows in call order, while items starts null and has no setter in
 * this class.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Lecture {
  private Integer id;
  private String title;
  private String subtitle;
  private String code;
  private Integer count;
  private Date startDate;
  private Date endDate;
  private String status;
  private LectureEnqueteItem enquete;
  /**
   * getSections returns this live collection, so callers can add to it directly as well as through
   * addSection.
   */
  private Collection<SectionItem> sections = new ArrayList<SectionItem>();
  private Collection<LearningItem> items;

  public void addSection(SectionItem item) {
    this.sections.add(item);
  }
  public Collection<LearningItem> getItems() {
    return this.items;
  }

  /**
   * Null until setEnquete is called.
   */
  public LectureEnqueteItem getEnquete() {
    return this.enquete;
  }
  public Collection<SectionItem> getSections() {
    return this.sections;
  }
  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
  public void setId(Integer id) {
    this.id = id;
  }
  public void setEnquete(LectureEnqueteItem enquete) {
    this.enquete = enquete;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public void setCode(String code) {
    this.code = code;
  }
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }
  public void setStatus(String status) {
    this.status = status;
  }
  public void setCount(Integer count) {
    this.count = count;
  }
}
