package app.course.list;

import v8.a_2;
import v8.c_2;

/**
 * Course record filled through its annotated fields. Only some fields have getters, and only
 * msgUnreadCount and extraInfo have setters.
 */
public class CourseDetail {

	@c_2("msgUnreadCount")
    @a_2
    private Integer msgUnreadCount;
	@c_2("msgRead")
    @a_2
    private Integer msgRead;
    @c_2("cmplSupportDate")
    @a_2
    private Object cmplSupportDate;
    @c_2("scoreGrade")
    @a_2
    private Object scoreGrade;
    @c_2("startDate")
    @a_2
    private String startDate;
    @c_2("cmplStatusMessage")
    @a_2
    private String cmplStatusMessage;
    @c_2("enqueteStatus")
    @a_2
    private Integer enqueteStatus;
    @c_2("supportDate")
    @a_2
    private Object supportDate;
    @c_2("endDate")
    @a_2
    private String endDate;
    @c_2("threadCount")
    @a_2
    private Integer threadCount;
    @c_2("msgcount")
    @a_2
    private Integer msgcount;
    @c_2("status")
    @a_2
    private String status;
    @c_2("enqueteTypeId")
    @a_2
    private Object enqueteTypeId;
    @c_2("anncount")
    @a_2
    private Integer anncount;
    @c_2("finalReportTitle")
    @a_2
    private Object finalReportTitle;
    @c_2("finalReportStatus")
    @a_2
    private Object finalReportStatus;
    @c_2("url")
    @a_2
    private String url;
    @c_2("enableEntryGrade")
    @a_2
    private Object enableEntryGrade;
    @c_2("cmplId")
    @a_2
    private Integer cmplId;
    @c_2("accountId")
    @a_2
    private String accountId;
    @c_2("lecInComplated")
    @a_2
    private Integer lecInComplated;
    @c_2("termOrder")
    @a_2
    private Integer termOrder;
    @c_2("lecDelivered")
    @a_2
    private Integer lecDelivered;
    @c_2("certificateType")
    @a_2
    private Object certificateType;
    @c_2("startDateSlash")
    @a_2
    private String startDateSlash;
    @c_2("subjectType")
    @a_2
    private Object subjectType;
    @c_2("postCount")
    @a_2
    private Integer postCount;
    @c_2("criteriaPercent")
    @a_2
    private Object criteriaPercent;
    @c_2("progressTermStartSlash")
    @a_2
    private String progressTermStartSlash;
    @c_2("progressTermStartDate")
    @a_2
    private String progressTermStartDate;
    @c_2("courseTermId")
    @a_2
    private Integer courseTermId;
    @c_2("progressTermStart")
    @a_2
    private String progressTermStart;
    @c_2("lpInfoUnreadCount")
    @a_2
    private Integer lpInfoUnreadCount;
    @c_2("isOpen")
    @a_2
    private Integer isOpen;
    @c_2("progressTermEnd")
    @a_2
    private String progressTermEnd;
    @c_2("unitCount")
    @a_2
    private Integer unitCount;
    @c_2("roleType")
    @a_2
    private String roleType;
    /**
     * The c_2 string differs from the field name here, so renaming the field leaves that string
     * unchanged.
     */
    @c_2("course_image_url")
    @a_2
    private String courseImageUrl;
    @c_2("lecComplated")
    @a_2
    private Integer lecComplated;
    @c_2("criteriaType")
    @a_2
    private Object criteriaType;
    @c_2("cmplEndDate")
    @a_2
    private String cmplEndDate;
    @c_2("lastAccessDate")
    @a_2
    private String lastAccessDate;
    @c_2("scheduleStatus")
    @a_2
    private String scheduleStatus;
    @c_2("isCmplOpen")
    @a_2
    private Integer isCmplOpen;
    @c_2("criteriaDescription")
    @a_2
    private Object criteriaDescription;
    @c_2("cmplStatus")
    @a_2
    private Integer cmplStatus;
    @c_2("cmplStartDate")
    @a_2
    private String cmplStartDate;
    @c_2("version")
    @a_2
    private Integer version;
    @c_2("enqueteTitle")
    @a_2
    private Object enqueteTitle;
    @c_2("replyCount")
    @a_2
    private Integer replyCount;
    @c_2("finalReportTo")
    @a_2
    private Object finalReportTo;
    @c_2("courseCode")
    @a_2
    private Integer courseCode;
    @c_2("typeOrder")
    @a_2
    private Integer typeOrder;
    /**
     * Boolean, unlike the other is-prefixed flags, which are Integer.
     */
    @c_2("isTermDisplay")
    @a_2
    private Boolean isTermDisplay;
    @c_2("annRead")
    @a_2
    private Integer annRead;
    /**
     * Starts as an empty string, so getProgressFlag returns non-null unless a null is assigned.
     */
    @c_2("progressFlag")
    @a_2
    private String progressFlag = "";
    @c_2("lecDone")
    @a_2
    private Integer lecDone;
    @c_2("termName")
    @a_2
    private String termName;
    @c_2("lecStarted")
    @a_2
    private Integer lecStarted;
    @c_2("progressMessagePortal")
    @a_2
    private String progressMessagePortal;
    @c_2("criteriaPostCount")
    @a_2
    private Integer criteriaPostCount;
    @c_2("certificateTitle")
    @a_2
    private Object certificateTitle;
    @c_2("typeName")
    @a_2
    private String typeName;
    @c_2("progressTermEndSlash")
    @a_2
    private String progressTermEndSlash;
    @c_2("currentDateTime")
    @a_2
    private String currentDateTime;
    @c_2("courseName")
    @a_2
    private String courseName;
    /**
     * The c_2 string differs from the field name here, so renaming the field leaves that string
     * unchanged.
     */
    @c_2("opml_url")
    @a_2
    private String opmlUrl;
    @c_2("courseTypeId")
    @a_2
    private Integer courseTypeId;
    @c_2("progressTermEndDate")
    @a_2
    private String progressTermEndDate;
    @c_2("endDateSlash")
    @a_2
    private String endDateSlash;
    @c_2("lecTotal")
    @a_2
    private Integer lecTotal;
    /**
     * Float here but Object in CourseOverview, so the value does not copy across by type.
     */
    @c_2("lecComplatePercent")
    @a_2
    private Float lecComplatePercent;


    /**
     * Carries no c_2 or a_2 annotation, unlike every other field; it is set only through
     * setExtraInfo.
     */
    private String extraInfo;
    public String getExtraInfo() {
        return extraInfo;
    }
    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }


    /**
     * Getters return boxed values that are null until set, and unboxing one directly throws
     * NullPointerException.
     */
    public Integer getCmplId() {
        return cmplId;
    }
    public Integer getCourseCode() {
        return courseCode;
    }
    public String getCourseImageUrl() {
        return courseImageUrl;
    }
    public String getCourseName() {
        return courseName;
    }
    /**
     * Declared Object, so callers must check the runtime type before casting.
     */
    public Object getCriteriaPercent() {
        return criteriaPercent;
    }
    public Integer getCriteriaPostCount() {
        return criteriaPostCount;
    }
    public String getEndDate() {
        return endDate;
    }
    public Boolean getIsTermDisplay() {
        return isTermDisplay;
    }
    public Float getLecComplatePercent() {
        return lecComplatePercent;
    }
    public Integer getLecComplated() {
        return lecComplated;
    }
    public Integer getLecDelivered() {
        return lecDelivered;
    }
    public Integer getLpInfoUnreadCount() {
        return lpInfoUnreadCount;
    }
    public Integer getMsgUnreadCount() {
        return msgUnreadCount;
    }
    /**
     * Replaces the count outright; null is accepted.
     */
    public void setMsgUnreadCount(Integer Count) {
        this.msgUnreadCount = Count;
    }
    public Integer getPostCount() {
        return postCount;
    }
    public String getProgressFlag() {
        return progressFlag;
    }
    public String getProgressTermEnd() {
        return progressTermEnd;
    }
    public String getProgressTermStart() {
        return progressTermStart;
    }
    public String getRoleType() {
        return roleType;
    }
    public String getStartDate() {
        return startDate;
    }
    public Integer getVersion() {
        return version;
    }
}
