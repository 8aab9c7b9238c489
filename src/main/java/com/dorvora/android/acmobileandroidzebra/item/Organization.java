package com.dorvora.android.acmobileandroidzebra.item;

public class Organization {

  @v8.c_2("name")
  @v8.a_2
  private String name = "";

  @v8.c_2("org")
  @v8.a_2
  private int org;

  @v8.c_2("use_portal")
  @v8.a_2
  private Boolean usePortal;

  @v8.c_2("image_url")
  @v8.a_2
  private String imageUrl;

  @v8.c_2("campus")
  @v8.a_2
  private MenuGroup[] campuses;

  @v8.c_2("portal_url")
  @v8.a_2
  private String portalUrl = "";

  /**
   * Returns the array itself, so writes to its elements change this organization.
   */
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
