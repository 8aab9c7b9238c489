/*
 * Models one section of learning items with an id, title and position plus progress, total, done
 * and score figures. It is built either all at once through the full constructor, or empty through
 * the no-arg constructor and then filled with setters and addItem.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Serializable, so any stored items collection and its LearningItem objects must also be
 * serializable for a section to serialize.
 */
public class SectionItem implements Serializable {
  private Integer id;
  private String title;
  private Integer position;
  private Integer progress;
  private Integer total;
  private Integer done;
  private Integer score;
  private Collection<LearningItem> items;

  /**
   * Parameter order differs from field order: items comes fourth and progress comes after done.
   * The given collection is stored itself, and if it is null addItem throws NullPointerException.
   */
  public SectionItem(Integer id, String title, Integer position,
      Collection<LearningItem> items, Integer total, Integer done, Integer progress, Integer score) {
    this.id = id;
    this.title = title;
    this.position = position;
    this.items = items;
    this.total = total;
    this.done = done;
    this.progress = progress;
    this.score = score;
  }

  /**
   * Starts with an empty list so addItem works at once, while the numeric fields and title stay
   * null.
   */
  public SectionItem() {
    this.items = new ArrayList<LearningItem>();
  }

  public void addItem(LearningItem item){
    this.items.add(item);
  }

  public Collection<LearningItem> getItems(){
    return this.items;
  }

  public Integer getId(){
    return this.id;
  }

  public String getTitle() {
    return title;
  }

  public Integer getPosition(){
    return this.position;
  }

  public Integer getDone() {
    return done;
  }
  public Integer getTotal() {
    return total;
  }
  public Integer getScore() {
    return score;
  }
  public Integer getProgress() {
    return progress;
  }

  /**
   * Replaces the whole collection; passing null makes later addItem calls throw
   * NullPointerException.
   */
  public void setItems(Collection<LearningItem> items) {
    this.items = items;
  }
  public void setId(Integer id) {
    this.id = id;
  }
  public void setTitle(String title) {
    this.title = title;
  }
  public void setPosition(Integer position) {
    this.position = position;
  }
  public void setDone(Integer done) {
    this.done = done;
  }
  public void setTotal(Integer total) {
    this.total = total;
  }
  public void setScore(Integer score) {
    this.score = score;
  }
  public void setProgress(Integer progress) {
    this.progress = progress;
  }
}
