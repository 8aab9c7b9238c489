/*
 * Maps a course entry from JSON through Gson with nearly the same keys as CourseDetail, but
 * several keys get different Java types here, and url, course_image_url, opml_url and
 * isTermDisplay are not mapped, while bbt_section_id and supportDateSlash are. The class has no
 * setters and only six getters, so most parsed fields have no accessor in this class.
 */
package app.course.list;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseOverview {

	/**
	 * msgUnreadCount here can only come from JSON; unlike CourseDetail, this class has no setter
	 * for it.
	 */
	@SerializedName("msgUnreadCount")
    @Expose
    private Integer msgUnreadCount;
	@SerializedName("msgRead")
    @Expose
    private Integer msgRead;
    @SerializedName("cmplSupportDate")
    @Expose
    private Object cmplSupportDate;
    @SerializedName("scoreGrade")
    @Expose
    private Object scoreGrade;
    @SerializedName("startDate")
    @Expose
    private String startDate;
    @SerializedName("cmplStatusMessage")
    @Expose
    private String cmplStatusMessage;
    @SerializedName("enqueteStatus")
    @Expose
    private Integer enqueteStatus;
    @SerializedName("supportDate")
    @Expose
    private Object supportDate;
    @SerializedName("endDate")
    @Expose
    private String endDate;
    @SerializedName("threadCount")
    @Expose
    private Integer threadCount;
    @SerializedName("msgcount")
    @Expose
    private Integer msgcount;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("enqueteTypeId")
    @Expose
    private Object enqueteTypeId;
    @SerializedName("anncount")
    @Expose
    private Integer anncount;
    @SerializedName("finalReportTitle")
    @Expose
    private Object finalReportTitle;
    /**
     * Integer here where CourseDetail uses Object, so a numeric value comes back as Integer rather
     * than Double; the same holds for certificateType and finalReportTo.
     */
    @SerializedName("finalReportStatus")
    @Expose
    private Integer finalReportStatus;
    @SerializedName("enableEntryGrade")
    @Expose
    private Object enableEntryGrade;
    @SerializedName("cmplId")
    @Expose
    private Integer cmplId;
    @SerializedName("accountId")
    @Expose
    private String accountId;
    @SerializedName("lecInComplated")
    @Expose
    private Integer lecInComplated;
    @SerializedName("termOrder")
    @Expose
    private Integer termOrder;
    @SerializedName("lecDelivered")
    @Expose
    private Integer lecDelivered;
    @SerializedName("certificateType")
    @Expose
    private Integer certificateType;
    @SerializedName("startDateSlash")
    @Expose
    private String startDateSlash;
    @SerializedName("subjectType")
    @Expose
    private Object subjectType;
    @SerializedName("postCount")
    @Expose
    private Integer postCount;
    @SerializedName("criteriaPercent")
    @Expose
    private Object criteriaPercent;
    @SerializedName("progressTermStartSlash")
    @Expose
    private String progressTermStartSlash;
    @SerializedName("progressTermStartDate")
    @Expose
    private String progressTermStartDate;
    @SerializedName("courseTermId")
    @Expose
    private Integer courseTermId;
    /**
     * Object here but String in CourseDetail, so the same JSON value may arrive as a String, a
     * Double or a map depending on what the JSON holds; progressTermEnd is typed the same way.
     */
    @SerializedName("progressTermStart")
    @Expose
    private Object progressTermStart;
    @SerializedName("lpInfoUnreadCount")
    @Expose
    private Integer lpInfoUnreadCount;
    @SerializedName("isOpen")
    @Expose
    private Integer isOpen;
    @SerializedName("progressTermEnd")
    @Expose
    private Object progressTermEnd;
    @SerializedName("unitCount")
    @Expose
    private Integer unitCount;
    /**
     * Defaults to "0", so getRoleType returns "0" rather than null when the JSON omits roleType;
     * an explicit JSON null still replaces it under Gson's reflective adapter.
     */
    @SerializedName("roleType")
    @Expose
    private String roleType = "0";
    @SerializedName("lecComplated")
    @Expose
    private Integer lecComplated;
    @SerializedName("criteriaType")
    @Expose
    private Object criteriaType;
    @SerializedName("cmplEndDate")
    @Expose
    private String cmplEndDate;
    @SerializedName("lastAccessDate")
    @Expose
    private String lastAccessDate;
    @SerializedName("scheduleStatus")
    @Expose
    private String scheduleStatus;
    @SerializedName("isCmplOpen")
    @Expose
    private Integer isCmplOpen;
    @SerializedName("criteriaDescription")
    @Expose
    private Object criteriaDescription;
    @SerializedName("cmplStatus")
    @Expose
    private Integer cmplStatus;
    @SerializedName("cmplStartDate")
    @Expose
    private String cmplStartDate;
    @SerializedName("version")
    @Expose
    private Integer version;
    @SerializedName("enqueteTitle")
    @Expose
    private Object enqueteTitle;
    @SerializedName("replyCount")
    @Expose
    private Integer replyCount;
    @SerializedName("finalReportTo")
    @Expose
    private Integer finalReportTo;
    @SerializedName("courseCode")
    @Expose
    private Integer courseCode;
    @SerializedName("typeOrder")
    @Expose
    private Integer typeOrder;
    @SerializedName("annRead")
    @Expose
    private Integer annRead;
    /**
     * Unlike CourseDetail, progressFlag has no initial empty string, so it is null when the key is
     * absent; it has no getter in this class.
     */
    @SerializedName("progressFlag")
    @Expose
    private String progressFlag;
    @SerializedName("lecDone")
    @Expose
    private Integer lecDone;
    @SerializedName("termName")
    @Expose
    private String termName;
    /**
     * Only this class has bbt_section_id, and the field name differs from the SerializedName string.
     */
    @SerializedName("bbt_section_id")
    @Expose
    private Integer bbtSectionId;
    @SerializedName("lecStarted")
    @Expose
    private Integer lecStarted;
    @SerializedName("progressMessagePortal")
    @Expose
    private String progressMessagePortal;
    @SerializedName("criteriaPostCount")
    @Expose
    private Integer criteriaPostCount;
    @SerializedName("certificateTitle")
    @Expose
    private Object certificateTitle;
    @SerializedName("typeName")
    @Expose
    private String typeName;
    @SerializedName("progressTermEndSlash")
    @Expose
    private String progressTermEndSlash;
    @SerializedName("currentDateTime")
    @Expose
    private String currentDateTime;
    @SerializedName("courseName")
    @Expose
    private String courseName;
    @SerializedName("supportDateSlash")
    @Expose
    private String supportDateSlash;
    @SerializedName("courseTypeId")
    @Expose
    private Integer courseTypeId;
    @SerializedName("progressTermEndDate")
    @Expose
    private String progressTermEndDate;
    @SerializedName("endDateSlash")
    @Expose
    private String endDateSlash;
    @SerializedName("lecTotal")
    @Expose
    private Integer lecTotal;
    /**
     * Object where CourseDetail uses Float: a JSON number such as 66.7 is held as a Double, and a
     * caller must cast accordingly.
     */
    @SerializedName("lecComplatePercent")
    @Expose
    private Object lecComplatePercent;

	/**
	 * Like the other getters here, returns the boxed value as parsed, null when the key was
	 * absent, so callers that unbox must check first.
	 */
	public Integer getCmplId() {
		return cmplId;
	}

	public Integer getLpInfoUnreadCount() {
		return lpInfoUnreadCount;
	}

	public Integer getMsgUnreadCount() {
		return msgUnreadCount;
	}

	public String getRoleType() {
		return roleType;
	}

	public Integer getVersion() {
		return version;
	}
	/**
	 * Returns null when bbt_section_id is missing from the JSON, since the Integer field has no
	 * initial value.
	 */
	public Integer getBbtSectionId() {
        return bbtSectionId;
    }
}
