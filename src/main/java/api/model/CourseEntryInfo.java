/*
 * Gson model of a course entry as sent under entry_info, mapping each snake-case or run-together
 * JSON key onto a field. Fields typed Object take whatever JSON value arrives, and boxed fields
 * stay null when a key is absent. Only the role type and section id are read, each through two
 * getters.
 */
package api.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

/**
 * SerializedName strings carry the exact wire spelling, such as enabelentrygrade; field names may differ
 * from them.
 */
public class CourseEntryInfo {
    @Expose
    @SerializedName("enquetestatus")
    private Integer enqueteStatus;

    @Expose
    @SerializedName("cmpl_id")
    private Integer cmplId;

    /**
     * Gson fills an Object field with a String, Double, Boolean, List or Map depending on the JSON
     * value, so readers must check the type.
     */
    @Expose
    @SerializedName("enabelentrygrade")
    private Object enabelEntryGrade;

    @Expose
    @SerializedName("subjecttypename")
    private Object subjectTypeName;

    @Expose
    @SerializedName("finalreportstatus")
    private Object finalReportStatus;

    @Expose
    @SerializedName("end_date")
    private String endDate;

    @Expose
    @SerializedName("unitcount")
    private Object unitCount;

    @Expose
    @SerializedName("program_name")
    private String programName;

    @Expose
    @SerializedName("syllabus_url")
    private String syllabusUrl;

    @Expose
    @SerializedName("last_access_date")
    private String lastAccessDate;

    @Expose
    @SerializedName("enquetetypeid")
    private Object enqueteTypeId;

    @Expose
    @SerializedName("participant")
    private Boolean participant;

    @Expose
    @SerializedName("scoregrade")
    private Object scoreGrade;

    @Expose
    @SerializedName("display_name_default")
    private String displayNameDefault;

    @Expose
    @SerializedName("course_language")
    private String courseLanguage;

    @Expose
    @SerializedName("cmplend")
    private String cmplEnd;

    /**
     * Boxed Integer so an absent or null course_code stays null instead of 0.
     */
    @Expose
    @SerializedName("course_code")
    private Integer courseCode;

    @Expose
    @SerializedName("display_name_divi")
    private String displayNameDivi;

    @Expose
    @SerializedName("portal_url")
    private String portalUrl;

    @Expose
    @SerializedName("finalreporttypeid")
    private Object finalReportTypeId;

    @Expose
    @SerializedName("course_info")
    private String courseInfo;

    @Expose
    @SerializedName("cmplstart")
    private String cmplStart;

    @Expose
    @SerializedName("start_date")
    private String startDate;

    @Expose
    @SerializedName("finalreporttitle")
    private Object finalReportTitle;

    @Expose
    @SerializedName("role_type")
    private String roleType;

    @Expose
    @SerializedName("course_name")
    private String courseName;

    @Expose
    @SerializedName("image_url")
    private String imageUrl;

    @Expose
    @SerializedName("enquetetitle")
    private Object enqueteTitle;

    @Expose
    @SerializedName("display_name")
    private String displayName;

    @Expose
    @SerializedName("version")
    private Integer version;

    @Expose
    @SerializedName("bbt_section_id")
    private Integer bbtSectionId;

    /**
     * Status is the role type string itself; no mapping is applied.
     */
    public String getStatus() {
        return getRoleType();
    }

    /**
     * Course type is the bbt_section_id value, so both getters return the same Integer, null if
     * absent.
     */
    public Integer getCourseType() {
        return getBbtSectionId();
    }

    public Integer getBbtSectionId() {
        return bbtSectionId;
    }

    /**
     * Boxed Boolean: null means the participant key was absent, so unboxing it directly would
     * throw.
     */
    public Boolean getParticipant() {
        return participant;
    }

    public String getRoleType() {
        return roleType;
    }
}
