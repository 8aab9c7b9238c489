/*
 * Holds one lecture video's parameters as a value that callers can't change once built: callers
 * fill a LearningParamsBuilder, either empty or copied from an existing instance, then call
 * build(). The private constructor copies each builder field and composes fullName and
 * videoFileName from them. Besides plain getters, several getters such as getAuthToken,
 * getAccountId and getLectureId return other fields under another name, and the builder's copy
 * constructor reads through two of them, so that mapping and the copy must change together.
 * Material pairs a title with a url for the materials list.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Value object built only through LearningParamsBuilder. fullName and videoFileName are derived once
 * in the constructor, so later changes to their source fields cannot reach them.
 */
public class LearningParams implements Serializable {

    /**
     * Kept fixed so Java serialization accepts streams of this class written before compatible
     * field changes; changing it makes reading those streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 6005000424829489444L;

    /**
     * These initial values are always replaced by the constructor. The builder's setters for
     * courseCode, unit, sessionNo, term and instructor turn null into "", so those parts of
     * fullName never read "null".
     */
    private String courseCode = ""; // 科目識別子
    private String instructor = ""; // 教員名
    private String term = ""; // 学期
    private String section = ""; // 時限
    private String unit = ""; // 単位
    private String sessionNo = ""; // 回数
    private final String fileName; // 動画のファイル番号
    private final String schoolYear; // 年度
    private final String lectureNo; // 授業番号
    private final String campus; // キャンパス名
    private final String room; // 教室名
    private final String lectureTitle; // 授業タイトル
    private final String subject; // 授業科目名
    private final String location; // 開講場所
    private final String grade; // 履修年次
    private final String category; // カテゴリ
    private final String department; // 開講部局
    private final String subtitle; // 授業概要
    private final String streamUrl;
    private final String language; // 教材の使用言語
    private final String teacherName; // 教員名
    /**
     * May be null, because the builder starts with null and only addMaterial or setMaterials
     * creates a list. The builder's list object is stored here, not a copy, so later adds through
     * that builder or through getMaterials show up in this instance too.
     */
    private final List<Material> materials;
    private final String prefix; // ファイル名の接頭辞
    private final String fullName; // 各項目をハイフンで連結したもの
    private final Boolean isPublic; // 公開区分
    /**
     * Gson maps this field to the JSON key "y"; every other field here keeps its Java name as its
     * key.
     */
    @SerializedName("y")
    private final String mediaUrl;
    private final String videoFileName; // 動画のファイル名

    /**
     * Copies the builder field by field, so changing or reusing the builder after build() leaves
     * this instance alone, except for the materials list, which both share.
     */
    private LearningParams(LearningParamsBuilder builder) {
        fileName = builder.fileName;
        courseCode = builder.courseCode;
        instructor = builder.instructor;
        term = builder.term;
        section = builder.section;
        unit = builder.unit;
        schoolYear = builder.schoolYear;
        lectureNo = builder.lectureNo;
        campus = builder.campus;
        room = builder.room;
        sessionNo = builder.sessionNo;
        lectureTitle = builder.lectureTitle;
        subject = builder.subject;
        location = builder.location;
        grade = builder.grade;
        category = builder.category;
        department = builder.department;
        subtitle = builder.subtitle;
        streamUrl = builder.streamUrl;
        language = builder.language;
        teacherName = builder.teacherName;
        materials = builder.materials;
        prefix = builder.prefix;
        mediaUrl = builder.mediaUrl;
        isPublic = builder.isPublic;
        // 時限がある場合は時限を、ない場合は学期と教員名を連結する
        StringBuffer buffer = new StringBuffer();
        // section picks the layout. With teacherName "T", courseCode "C1", section "3", sessionNo
        // "05" and fileName "123" the result is "T-C1-3-05-123"; with section "", term "S" and
        // instructor "I" it is "T-C1-S-I-05-123". equals is called on section itself, so a builder
        // given setSection(null) makes this constructor throw NullPointerException.
        if (!section.equals("")) {
            // StringBuffer.append writes the text "null" for a null String, and setTeacherName and
            // setFileName keep null as given, so either can appear that way in fullName.
            buffer.append(teacherName);
            buffer.append("-");
            buffer.append(courseCode);
            buffer.append("-");
            buffer.append(section);
            buffer.append("-");
            buffer.append(sessionNo);
            buffer.append("-");
            buffer.append(fileName);
        } else {
            buffer.append(teacherName);
            buffer.append("-");
            buffer.append(courseCode);
            buffer.append("-");
            buffer.append(term);
            buffer.append("-");
            buffer.append(instructor);
            buffer.append("-");
            buffer.append(sessionNo);
            buffer.append("-");
            buffer.append(fileName);
        }
        fullName = buffer.toString();
        // Plain concatenation: fileName "123" gives "123_224k.mp4", and a null fileName gives
        // "null_224k.mp4".
        videoFileName = fileName + "_224k.mp4";
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTeacherName() {
        return teacherName;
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

    public String getFullName() {
        return fullName;
    }

    public String getVideoFileName() {
        return videoFileName;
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

    public String getDepartment() {
        return department;
    }

    public String getLectureTitle() {
        return lectureTitle;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getSchoolYear() {
        return schoolYear;
    }

    /**
     * Returns prefix under another name; the builder writes it through setAccountId and its copy
     * constructor reads it back through here.
     */
    public String getAccountId() {
        return getPrefix();
    }

    /**
     * Returns room under another name; setAuthToken is the builder's only setter for room, and the
     * copy constructor reads room back through here.
     */
    public String getAuthToken() {
        return getRoom();
    }

    /**
     * getCourseId and getCid both return courseCode.
     */
    public String getCourseId() {
        return getCourseCode();
    }

    public String getCid() {
        return getCourseCode();
    }

    /**
     * Returns sessionNo, which the builder's setter turns from null into "".
     */
    public String getLid() {
        return getSessionNo();
    }

    /**
     * Returns term, which the builder's setter turns from null into "".
     */
    public String getPid() {
        return getTerm();
    }

    /**
     * Returns instructor.
     */
    public String getSid() {
        return getInstructor();
    }

    /**
     * getContentId, getVideoKey and getLectureId all return fullName, so changing the join layout
     * in the constructor changes all three.
     */
    public String getContentId() {
        return getFullName();
    }

    public String getVideoKey() {
        return getFullName();
    }

    public String getLectureId() {
        return getFullName();
    }

    /**
     * Returns lectureTitle; there is no separate URL field behind it.
     */
    public String getTestUrl() {
        return getLectureTitle();
    }

    /**
     * Returns subject.
     */
    public String getAnswerUrl() {
        return getSubject();
    }

    /**
     * Each String starts as "" and isPublic as FALSE, so fields never set build as empty strings
     * rather than null; only materials starts null. Setters return this for chaining and may run
     * in any order before build().
     */
    public static class LearningParamsBuilder {
        private String fileName = "";
        private String courseCode = "";
        private String instructor = "";
        private String term = "";
        private String section = "";
        private String unit = "";
        private String schoolYear = "";
        private String lectureNo = "";
        private String campus = "";
        private String room = "";
        private String sessionNo = "";
        private String lectureTitle = "";
        private String subject = "";
        private String location = "";
        private String grade = "";
        private String category = "";
        private String department = "";
        private String subtitle = "";
        private String streamUrl = "";
        private String language = "";
        private String teacherName = "";
        private List<Material> materials = null;
        private String prefix = "";
        private String fullName = "";
        private String mediaUrl = "";
        private Boolean isPublic = Boolean.FALSE;

        public LearningParamsBuilder() {}

        /**
         * Copies params field by field so it can be changed and rebuilt. room and prefix come
         * through getAuthToken and getAccountId, so those must keep returning room and prefix.
         * materials is taken by reference: addMaterial on this builder appends to the list params
         * also holds.
         */
        public LearningParamsBuilder(LearningParams params) {
            fileName = params.getFileName();
            courseCode = params.getCourseCode();
            instructor = params.getInstructor();
            term = params.getTerm();
            section = params.getSection();
            schoolYear = params.getSchoolYear();
            lectureNo = params.getLectureNo();
            campus = params.getCampus();
            room = params.getAuthToken();
            sessionNo = params.getSessionNo();
            lectureTitle = params.getLectureTitle();
            subject = params.getSubject();
            location = params.getLocation();
            grade = params.getGrade();
            category = params.getCategory();
            department = params.getDepartment();
            subtitle = params.getSubtitle();
            streamUrl = params.getStreamUrl();
            language = params.getLanguage();
            teacherName = params.getTeacherName();
            materials = params.getMaterials();
            prefix = params.getAccountId();
            unit = params.getUnit();
            fullName = params.getFullName();
            mediaUrl = params.getMediaUrl();
            isPublic = params.getIsPublic();
        }

        /**
         * Stores null as given; teacherName leads fullName in both layouts.
         */
        public LearningParamsBuilder setTeacherName(String teacherName) {
            this.teacherName = teacherName;
            return this;
        }

        /**
         * Creates the list on first use, then appends a new Material, keeping call order. After
         * setMaterials, items go into the caller's list, and a list that rejects add, such as one
         * from Collections.emptyList(), throws UnsupportedOperationException here. A later
         * setMaterials call replaces everything added so far.
         */
        public LearningParamsBuilder addMaterial(String title, String url) {
            if (materials == null) {
                materials = new ArrayList<>();
            }
            Material material = new Material();
            material.setTitle(title);
            material.setUrl(url);
            materials.add(material);
            return this;
        }

        public LearningParamsBuilder setCampus(String campus) {
            this.campus = campus;
            return this;
        }

        public LearningParamsBuilder setSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public LearningParamsBuilder setAuthToken(String room) {
            this.room = room;
            return this;
        }

        /**
         * Each call makes a new instance and recomputes fullName and videoFileName from the
         * current values; all instances built from one builder share its materials list.
         */
        public LearningParams build() {
            return new LearningParams(this);
        }

        public LearningParamsBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * null becomes "" so the fullName join never contains "null" for this field.
         */
        public LearningParamsBuilder setCourseCode(String courseCode) {
            this.courseCode = courseCode == null ? "" : courseCode;
            return this;
        }

        public LearningParamsBuilder setUnit(String unit) {
            this.unit = unit == null ? "" : unit;
            return this;
        }

        public LearningParamsBuilder setFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public LearningParamsBuilder setMediaUrl(String mediaUrl) {
            this.mediaUrl = mediaUrl;
            return this;
        }

        public LearningParamsBuilder setIsPublic(Boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        /**
         * Unlike setCourseCode, keeps null as given; see the constructor for what a null section
         * does there.
         */
        public LearningParamsBuilder setSection(String section) {
            this.section = section;
            return this;
        }

        public LearningParamsBuilder setStreamUrl(String streamUrl) {
            this.streamUrl = streamUrl;
            return this;
        }

        public LearningParamsBuilder setSessionNo(String sessionNo) {
            this.sessionNo = sessionNo == null ? "" : sessionNo;
            return this;
        }

        public LearningParamsBuilder setGrade(String grade) {
            this.grade = grade;
            return this;
        }

        public LearningParamsBuilder setLanguage(String language) {
            this.language = language;
            return this;
        }

        /**
         * Replaces any list built up by addMaterial; the list is stored, not copied.
         */
        public LearningParamsBuilder setMaterials(List<Material> materials) {
            this.materials = materials;
            return this;
        }

        public LearningParamsBuilder setLocation(String location) {
            this.location = location;
            return this;
        }

        public LearningParamsBuilder setTerm(String term) {
            this.term = term == null ? "" : term;
            return this;
        }

        /**
         * Keeps null as given; fileName feeds both fullName and videoFileName.
         */
        public LearningParamsBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public LearningParamsBuilder setLectureNo(String lectureNo) {
            this.lectureNo = lectureNo;
            return this;
        }

        public LearningParamsBuilder setInstructor(String instructor) {
            this.instructor = instructor == null ? "" : instructor;
            return this;
        }

        public LearningParamsBuilder setDepartment(String department) {
            this.department = department;
            return this;
        }

        public LearningParamsBuilder setLectureTitle(String lectureTitle) {
            this.lectureTitle = lectureTitle;
            return this;
        }

        public LearningParamsBuilder setAccountId(String prefix) {
            this.prefix = prefix;
            return this;
        }

        public LearningParamsBuilder setSchoolYear(String schoolYear) {
            this.schoolYear = schoolYear;
            return this;
        }

        public LearningParamsBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }
    }

    /**
     * Title and url pair; neither field is annotated, so Gson uses the keys "title" and "url".
     */
    public static class Material implements Serializable {
        private static final long serialVersionUID = 1120124706536042177L;

        private String title;
        private String url;

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Returns the url; no separate id is stored.
         */
        public String getMatId() {
            return getUrl();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
