/*
 * Gson-mapped description of an organization: its name, numeric org id, portal flag and portal
 * URL, image URL, and an array of campus menu groups. Each field has a plain getter and setter.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Organization {

  @SerializedName("name")
  @Expose
  private String name = "";

  /**
   * Primitive int, so a missing org key leaves the value at 0.
   */
  @SerializedName("org")
  @Expose
  private int org;

  /**
   * Boxed, so getUsePortal returns null when use_portal is absent.
   */
  @SerializedName("use_portal")
  @Expose
  private Boolean usePortal;

  @SerializedName("image_url")
  @Expose
  private String imageUrl;

  /**
   * The JSON key is the singular campus, but it holds an array of MenuGroup.
   */
  @SerializedName("campus")
  @Expose
  private MenuGroup[] campuses;

  /**
   * Starts as an empty string, which remains when portal_url is absent.
   */
  @SerializedName("portal_url")
  @Expose
  private String portalUrl = "";

  public MenuGroup[] getCampuses() {
    return campuses;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public String getName() {
    return name;
  }

  public int getOrg() {
    return org;
  }

  public String getPortalUrl() {
    return portalUrl;
  }

  public Boolean getUsePortal() {
    return usePortal;
  }

  public void setCampuses(MenuGroup[] campuses) {
    this.campuses = campuses;
  }

  public void setImageUrl(String imageUrl) {
    this.imageUrl = imageUrl;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setOrg(int org) {
    this.org = org;
  }

  public void setPortalUrl(String portalUrl) {
    this.portalUrl = portalUrl;
  }

  public void setUsePortal(Boolean usePortal) {
    this.usePortal = usePortal;
  }
}
