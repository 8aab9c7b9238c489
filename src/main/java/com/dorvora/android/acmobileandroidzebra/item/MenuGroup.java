package com.dorvora.android.acmobileandroidzebra.item;

public class MenuGroup {

  /**
   * Starts as an empty string rather than null.
   */
  @v8.c_2("name")
  @v8.a_2
  private String name = "";
  /**
   * Null until set, so check it before iterating.
   */
  @v8.c_2("menus")
  @v8.a_2
  private MenuObject[] menus;

  public MenuObject[] getMenus() {
    return menus;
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
