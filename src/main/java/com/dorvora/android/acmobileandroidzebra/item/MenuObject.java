/*
 * Holds one menu entry as Gson reads it, each JSON key equal to its field name. Strings start as
 * "" and cid as 0, and Gson builds the object through its no-arg constructor, so keys missing from
 * the JSON leave those defaults instead of null.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MenuObject implements Serializable {

  private static final long serialVersionUID = -1143372770443414911L;

  @Expose
  @SerializedName("name")
  private String name = "";
  @Expose
  @SerializedName("type")
  private String type = "";
  @Expose
  @SerializedName("webtype")
  private String webtype = "";
  @Expose
  @SerializedName("user")
  private String user = "";
  @Expose
  @SerializedName("url")
  private String url = "";
  /**
   * Primitive, so it can never be null and reads 0 when "cid" is absent.
   */
  @Expose
  @SerializedName("cid")
  private int cid = 0;

  public int getCid() {
    return cid;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getUrl() {
    return url;
  }

  public String getWebtype() {
    return webtype;
  }

  public void setCid(int _cid) {
    cid = _cid;
  }

  public void setName(String _name) {
    name = _name;
  }

  public void setType(String _type) {
    type = _type;
  }

  public void setUrl(String _url) {
    url = _url;
  }

  public void setUser(String _user) {
    user = _user;
  }

  public void setWebtype(String _webtype) {
    webtype = _webtype;
  }

}
