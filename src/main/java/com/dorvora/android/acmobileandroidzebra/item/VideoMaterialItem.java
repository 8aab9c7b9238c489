/*
 * Describes one video material: name, URL, format, label, type, size and raw content bytes. Every
 * field has a setter, but only label, format, URL and name have getters.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import java.io.Serializable;

public class VideoMaterialItem implements Serializable {
  private static final long serialVersionUID = 6801482102859525935L;

  private String name;
  private String url;
  private String format;
  private String label;
  private String type;
  /**
   * Primitive long, so size reads as 0 until setSize is called.
   */
  private long size;
  /**
   * Kept in memory and written out whenever the object is serialized, so large content makes every
   * serialized copy large.
   */
  private byte[] content;

  public String getLabel() {
    return label;
  }
  public String getFormat() {
    return format;
  }
  public String getUrl() {
    return url;
  }
  public String getName() {
    return name;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }
  public void setType(String type) {
    this.type = type;
  }
  public void setLabel(String label) {
    this.label = label;
  }
  public void setSize(long size) {
    this.size = size;
  }
  public void setFormat(String format) {
    this.format = format;
  }
  public void setUrl(String url) {
    this.url = url;
  }
  public void setName(String name) {
    this.name = name;
  }

}
