/*
 * Plain holder for an id, name and description plus an auth token and password, each with a getter
 * and setter, all starting null and none validated.
 */
package com.dorvora.android.acmobileandroidzebra.item;

public class NamedLink {

  private String id;
  private String authToken;
  private String description;
  private String name;
  private String password;

  public String getName() { return name; }
  public String getAuthToken() { return authToken; }
  public String getId() { return id; }
  public String getPassword() { return password; }
  public String getDescription() { return description; }

  public void setName(String name) {
    this.name = name;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
