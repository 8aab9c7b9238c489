package api.model;

import json.JsonName;
import json.Marked;

/**
 * JsonName strings carry the exact wire spelling, such as enabelentrygrade; field names may differ
 * from them.
 */
public class CourseEntryInfo {
    @Marked
    @JsonName("enquetestatus")
    private Integer enqueteStatus;

    @Marked
    @JsonName("cmpl_id")
    private Integer cmplId;

    /**
     * Fields typed Object take whatever JSON kind arrives, so readers must check the runtime type.
     */
    @Marked
    @JsonName("enabelentrygrade")
    private Object enabelEntryGrade;

    @Marked
    @JsonName("subjecttypename")
    private Object subjectTypeName;

    @Marked
    @JsonName("finalreportstatus")
    private Object finalReportStatus;

    @Marked
    @JsonName("end_date")
    private String endDate;

    @Marked
    @JsonName("unitcount")
    private Object unitCount;

    @Marked
    @JsonName("program_name")
    private String programName;

    @Marked
    @JsonName("syllabus_url")
    private String syllabusUrl;

    @Marked
    @JsonName("last_access_date")
    private String lastAccessDate;

    @Marked
    @JsonName("enquetetypeid")
    private Object enqueteTypeId;

    @Marked
    @JsonName("participant")
    private Boolean participant;

    @Marked
    @JsonName("scoregrade")
    private Object scoreGrade;

    @Marked
    @JsonName("display_name_default")
    private String displayNameDefault;

    @Marked
    @JsonName("course_language")
    private String courseLanguage;

    @Marked
    @JsonName("cmplend")
    private String cmplEnd;

    @Marked
    @JsonName("course_code")
    private Integer courseCode;

    @Marked
    @JsonName("display_name_divi")
    private String displayNameDivi;

    @Marked
    @JsonName("portal_url")
    private String portalUrl;

    @Marked
    @JsonName("finalreporttypeid")
    private Object finalReportTypeId;

    @Marked
    @JsonName("course_info")
    private String courseInfo;

    @Marked
    @JsonName("cmplstart")
    private String cmplStart;

    @Marked
    @JsonName("start_date")
    private String startDate;

    @Marked
    @JsonName("finalreporttitle")
    private Object finalReportTitle;

    @Marked
    @JsonName("role_type")
    private String roleType;

    @Marked
    @JsonName("course_name")
    private String courseName;

    @Marked
    @JsonName("image_url")
    private String imageUrl;

    @Marked
    @JsonName("enquetetitle")
    private Object enqueteTitle;

    @Marked
    @JsonName("display_name")
    private String displayName;

    @Marked
    @JsonName("version")
    private Integer version;

    @Marked
    @JsonName("bbt_section_id")
    private Integer bbtSectionId;

    /**
     * Boxed getters return null when the key is missing, and unboxing that null throws
     * NullPointerException.
     */
    public Integer getBbtSectionId() {
        return bbtSectionId;
    }

    public Boolean getParticipant() {
        return participant;
    }

    public String getRoleType() {
        return roleType;
    }
}
