/*
 * Holds a named entry with an id, thumbnail URL, URL, enabled flag and three names (English,
 * Japanese and plain), and picks a display name from the device's default locale.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.dorvora.android.acmobileandroidzebra.util.StringUtil;

import java.util.Locale;

public class LocalizedItem {

  private String id;
  private String thumbnailUrl;
  private String url;
  private String nameEn;
  private String nameJa;
  private String name;
  private boolean enabled;

  public String getId() { return id; }
  public String getThumbnailUrl() { return this.thumbnailUrl; }
  public String getUrl() { return url; }

  /**
   * Under a ja_JP or bare ja locale the Japanese name wins and the English name is the fallback;
   * under any other locale the order flips. Example: locale en_US with nameEn empty and nameJa set
   * returns nameJa. The plain name field is not used here.
   */
  public String getLocalizedName() {
    Locale locale = Locale.getDefault();

    // equals matches the whole locale, so a Japanese locale with another country, such as ja_US,
    // takes the English-first branch.
    if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
      if (StringUtil.isNotEmpty(this.getNameJa())) return this.getNameJa();
      // Can return null or an empty string when neither name is set.
      return this.getNameEn();
    }
    if (StringUtil.isNotEmpty(this.getNameEn())) return this.getNameEn();
    return this.getNameJa();

  }

  public String getNameEn() { return this.nameEn; }
  public String getNameJa() { return this.nameJa; }
  public String getName() { return this.name; }
  public boolean isEnabled() { return this.enabled; }

  public void setId(String id) {
    this.id = id;
  }

  public void setThumbnailUrl(String thumbnailUrl) {
    this.thumbnailUrl = thumbnailUrl;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setNameEn(String nameEn) {
    this.nameEn = nameEn;
  }

  public void setNameJa(String nameJa) {
    this.nameJa = nameJa;
  }

  public void setName(String name) {
    this.name = name;
  }
}
