/*
 * Pairs a name with a list of lesson items; both fields are package-private and set through
 * setters, and getItems returns the stored list itself.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.util.ArrayList;

public class LessonGroup {

  ArrayList<LessonItem> items;
  String name;

  public ArrayList<LessonItem> getItems() { return items; }

  public String getName() { return name; }

  public void setItems(ArrayList<LessonItem> items) {
    this.items = items;
  }

  public void setName(String name) {
    this.name = name;
  }
}
