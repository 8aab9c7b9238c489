/*
 * Describes one file attached to an Announcement, filled by Gson from the filename, id, name and
 * url keys; only the name and URL have getters.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AttachedFile {
  @SerializedName("filename")
  @Expose
  private String fileName;
  @SerializedName("id")
  @Expose
  private Integer id;
  @SerializedName("name")
  @Expose
  private String name;
  @SerializedName("url")
  @Expose
  private String url;

  public String getName() {
    return this.name;
  }

  public String getUrl() {
    return url;
  }
}
