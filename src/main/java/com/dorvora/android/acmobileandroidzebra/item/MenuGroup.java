/*
 * A Gson-mapped group with a display name and an array of menu objects read from the menus key;
 * getMenuItems returns the same array as getMenus.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MenuGroup {

  /**
   * Starts as an empty string, which remains when the JSON has no name key.
   */
  @SerializedName("name")
  @Expose
  private String name = "";
  @SerializedName("menus")
  @Expose
  private MenuObject[] menus;

  public MenuObject[] getMenus() {
    return menus;
  }

  public MenuObject[] getMenuItems() {
    return getMenus();
  }

  public String getName() {
    return name;
  }

  public void setMenus(MenuObject[] menus) {
    this.menus = menus;
  }

  public void setName(String name) {
    this.name = name;
  }
}
