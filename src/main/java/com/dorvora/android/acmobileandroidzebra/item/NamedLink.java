package com.dorvora.android.acmobileandroidzebra.item;

/**
 * Not Serializable, unlike several other items, and id is a String here. Every field is null until
 * its setter runs.
 */
public class NamedLink {

  private String id;
  private String url;
  private String description;
  private String name;
  private String code;

  public String getName() { return name; }
  public String getUrl() { return url; }
  public String getId() { return id; }
  public String getCode() { return code; }
  public String getDescription() { return description; }

  public void setName(String name) {
    this.name = name;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
