/*
 * Holds the same lecture-parameter fields as LearningParamsOldVersion under a different one-letter
 * JSON layout. Each top-level key sits one letter later than there, with z followed by A: fileName
 * is "d" here and "c" there, isPublic is "D" here and "C" there. Only getters exist, so values
 * arrive through deserialization alone. Here "y" is mediaUrl, the key LearningParams also gives
 * mediaUrl, and materials moves to "z".
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape; any change to
 * fields or methods alters it and stops earlier Java-serialized instances from loading.
 */
public class LearningParamsVersion34 implements Serializable {

  @Expose
  @SerializedName("d")
  private String fileName; // 動画のファイル番号
  @Expose
  @SerializedName("e")
  private String courseCode; // 科目識別子（科目番号）

  @Expose
  @SerializedName("f")
  private String instructor; // 教員名(科目担当教員)
  @Expose
  @SerializedName("g")
  private String term; // 学期
  @Expose
  @SerializedName("h")
  private String section; // 時限

  @Expose
  @SerializedName("i")
  private String unit; // 単位
  @Expose
  @SerializedName("j")
  private String schoolYear; // 年度
  @Expose
  @SerializedName("k")
  private String lectureNo; // 授業番号
  @Expose
  @SerializedName("l")
  private String campus; // キャンパス名
  @Expose
  @SerializedName("m")
  private String room; // 教室名
  @Expose
  @SerializedName("n")
  private String sessionNo; // 回数
  @Expose
  @SerializedName("o")
  private String lectureTitle; // 授業タイトル
  @Expose
  @SerializedName("p")
  private String subject; // 授業科目名
  @Expose
  @SerializedName("q")
  private String location; // 開講場所
  @Expose
  @SerializedName("r")
  private String grade; // 履修年次
  @Expose
  @SerializedName("s")
  private String category; // カテゴリ
  @Expose
  @SerializedName("t")
  private String department; // 開講部局
  @Expose
  @SerializedName("u")
  private String subtitle; // 授業概要
  @Expose
  @SerializedName("v")
  private String streamUrl;
  @Expose
  @SerializedName("w")
  private String language; // 教材の使用言語
  @Expose
  @SerializedName("x")
  private String teacherName; // 教員名
  @Expose
  @SerializedName("y")
  private String mediaUrl;
  @Expose
  @SerializedName("z")
  private List<Material> materials;
  @Expose
  @SerializedName("A")
  private String videoFileName; // 動画のファイル名
  @Expose
  @SerializedName("B")
  private String prefix; // ファイル名の接頭辞
  @Expose
  @SerializedName("C")
  private String fullName; // 学習画面タイトル
  /**
   * Boxed, so a missing "D" key leaves it null rather than false.
   */
  @Expose
  @SerializedName("D")
  private Boolean isPublic; // 公開区分

  public static class Material implements Serializable {

    @Expose
    @SerializedName("d")
    private String title;
    @Expose
    @SerializedName("e")
    private String url;

    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }

  }

  /**
   * Returns the value received under "C"; nothing recomputes it from the other fields.
   */
  public String getFullName() {
    return fullName;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getCampus() {
    return campus;
  }

  public String getSubject() {
    return subject;
  }

  public String getRoom() {
    return room;
  }

  public String getCategory() {
    return category;
  }

  public String getCourseCode() {
    return courseCode;
  }

  public String getUnit() {
    return unit;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public Boolean getIsPublic() {
    return isPublic;
  }

  public String getSection() {
    return section;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public String getSessionNo() {
    return sessionNo;
  }

  public String getGrade() {
    return grade;
  }

  public String getLanguage() {
    return language;
  }

  public List<Material> getMaterials() {
    return materials;
  }

  public String getLocation() {
    return location;
  }

  public String getTerm() {
    return term;
  }

  public String getFileName() {
    return fileName;
  }

  public String getLectureNo() {
    return lectureNo;
  }

  public String getInstructor() {
    return instructor;
  }

  public String getTeacherName() {
    return teacherName;
  }

  public String getLectureTitle() {
    return lectureTitle;
  }

  public String getSchoolYear() {
    return schoolYear;
  }

  public String getMediaUrl() {
    return mediaUrl;
  }

  public String getDepartment() {
    return department;
  }
}
