package com.dorvora.android.acmobileandroidzebra.item;

/**
 * Has no setters or constructor, so its fields stay null unless filled by reflection.
 */
public class AttachedFile {
  @v8.c_2("filename")
  @v8.a_2
  private String fileName;
  @v8.c_2("id")
  @v8.a_2
  private Integer id;
  @v8.c_2("name")
  @v8.a_2
  private String name;
  @v8.c_2("url")
  @v8.a_2
  private String url;

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return url;
  }
}
