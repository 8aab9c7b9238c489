/*
 * Describes one image entry with an optional bitmap, a name, a position, a sort order, a URL, a
 * description and a tag.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import android.graphics.Bitmap;

public class ImageItem {

  /**
   * The bitmap can be set through setImage but has no getter in this class.
   */
  private Bitmap image;

  private String name = "";
  private int position;

  /**
   * Defaults to -1 until setSortOrder is called; name and tag start as empty strings, while url
   * and description start as null.
   */
  private int sortOrder = -1;

  private String url = null;

  private String description = null;

  private String tag = "";

  public String getDescription() {
    return description;
  }

  public String getUrl() {
    return url;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns exactly what getName returns.
   */
  public String getProgramName() {
    return getName();
  }

  public int getPosition() { return position; }

  public String getTag () {
    return this.tag;
  }

  public int getSortOrder() {
    return this.sortOrder;
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setSortOrder(int sortOrder) {
    this.sortOrder = sortOrder;
  }
}
