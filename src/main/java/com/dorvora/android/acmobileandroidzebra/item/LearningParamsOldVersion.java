/*
 * Holds the lecture-parameter fields in a compact JSON layout in which every field has a
 * one-letter key, from c through z and then A through C. The class has only getters and no
 * constructor sets a field, so values arrive only through deserialization, by Gson or Java
 * serialization. The @Expose marks matter only to a Gson built with
 * excludeFieldsWithoutExposeAnnotation, which reads every field here but skips Material.title. A
 * letter does not mean the same field across layouts: "y" is materials here but mediaUrl in
 * LearningParamsVersion34 and LearningParams.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LearningParamsOldVersion implements Serializable {

    /**
     * Same number as LearningParams.serialVersionUID, but Java serialization also checks the class
     * name, so a stream of one class still can't be read as the other.
     */
    private static final long serialVersionUID = 6005000424829489444L;

    @Expose
    @SerializedName("c")
    private String fileName; // 動画のファイル番号
    @Expose
    @SerializedName("d")
    private String courseCode; // 科目識別子（科目番号）

    @Expose
    @SerializedName("e")
    private String instructor; // 教員名(科目担当教員)
    @Expose
    @SerializedName("f")
    private String term; // 学期
    @Expose
    @SerializedName("g")
    private String section; // 時限

    @Expose
    @SerializedName("h")
    private String unit; // 単位
    @Expose
    @SerializedName("i")
    private String schoolYear; // 年度
    @Expose
    @SerializedName("j")
    private String lectureNo; // 授業番号
    @Expose
    @SerializedName("k")
    private String campus; // キャンパス名
    @Expose
    @SerializedName("l")
    private String room; // 教室名
    @Expose
    @SerializedName("m")
    private String sessionNo; // 回数
    @Expose
    @SerializedName("n")
    private String lectureTitle; // 授業タイトル
    @Expose
    @SerializedName("o")
    private String subject; // 授業科目名
    @Expose
    @SerializedName("p")
    private String location; // 開講場所
    @Expose
    @SerializedName("q")
    private String grade; // 履修年次
    @Expose
    @SerializedName("r")
    private String category; // カテゴリ
    @Expose
    @SerializedName("w")
    private String teacherName; // 教員名
    @Expose
    @SerializedName("x")
    private String mediaUrl;
    @Expose
    @SerializedName("u")
    private String streamUrl;
    /**
     * Stored as received under "B"; nothing here composes it from the other fields as
     * LearningParams does.
     */
    @Expose
    @SerializedName("B")
    private String fullName; // 学習画面タイトル
    @Expose
    @SerializedName("A")
    private String prefix; // ファイル名の接頭辞

    /**
     * Boxed, so a missing "C" key leaves it null rather than false.
     */
    @Expose
    @SerializedName("C")
    private Boolean isPublic; // 公開区分
    @Expose
    @SerializedName("s")
    private String department; // 開講部局
    @Expose
    @SerializedName("t")
    private String subtitle; // 授業概要
    /**
     * Taken as received under "z", not derived from fileName.
     */
    @Expose
    @SerializedName("z")
    private String videoFileName; // 動画のファイル名
    @Expose
    @SerializedName("v")
    private String language; // 教材の使用言語
    /**
     * A JSON body written for LearningParams or LearningParamsVersion34 holds a string under "y",
     * which Gson rejects when this field expects a list.
     */
    @Expose
    @SerializedName("y")
    private List<Material> materials;

    public static class Material implements Serializable {

        private static final long serialVersionUID = 1120124706536042177L;

        private String title;
        @Expose
        @SerializedName("c")
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

    }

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
