/*
 * Holds one notice read from JSON, with snake_case keys such as is_unread and publish_date mapped
 * to camelCase fields by @SerializedName. pinned and attachedFileName have no annotation, so Gson
 * matches them only under those exact field names, and both can also be set afterwards. The
 * Boolean getters return null when their key is missing, except getIsUnread.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * No serialVersionUID, so the JVM derives one from the class shape and any change here breaks
 * earlier Java-serialized instances.
 */
public class NoticeItem implements Serializable {

  @SerializedName("id")
  private String id; // お知らせID
  @SerializedName("is_unread")
  private boolean isUnread; // 未読か既読か
  private Boolean pinned;
  @SerializedName("has_attached_file")
  private Boolean hasAttachedFile; // 添付ファイルの有無
  @SerializedName("is_important")
  private Boolean isImportant; // 重要マーク
  @SerializedName("publish_date")
  private String publishDate; // 公開日時
  @SerializedName("course_name")
  private String courseName; // 科目名
  /**
   * Primitive, so 0 when bbt_section_id is absent.
   */
  @SerializedName("bbt_section_id")
  private int sectionId; // 番組ID
  @SerializedName("bbt_section_name")
  private String sectionName; // 番組名
  @SerializedName("person_in_charge")
  private String personInCharge; // 担当者
  @SerializedName("title")
  private String title; // タイトル

  private String attachedFileName; // 添付ファイル名

  public String getPersonInCharge() {
    return personInCharge;
  }

  public int getSectionId() {
    return sectionId;
  }

  public String getSectionName() {
    return sectionName;
  }

  public String getCourseName() {
    return courseName;
  }

  public Boolean getHasAttachedFile() {
    return hasAttachedFile;
  }

  public String getAttachedFileName() {
    return attachedFileName;
  }

  public String getId() {
    return id;
  }

  public Boolean getIsImportant() {
    return isImportant;
  }

  public Boolean getIsUnread() {
    return isUnread;
  }
    /**
     * Returns publishDate as the same string, with no parsing or formatting.
     */
    public String getDateTime() {
        return getPublishDate();
    }

    public String getPublishDate() {
        return publishDate;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public String getTitle() {
        return title;
    }

    public void setAttachedFileName(String attachedFileName) {
        this.attachedFileName = attachedFileName;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public void setIsUnread (boolean isUnread) {
        this.isUnread = isUnread;
    }
}
