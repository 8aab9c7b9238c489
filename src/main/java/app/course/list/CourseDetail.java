/*
 * Holds one course entry as mapped by Gson: each annotated field is filled from the JSON key named
 * in its SerializedName, and the Expose marks matter when the Gson instance is built to skip
 * unexposed fields. Getters expose a subset of the fields, and six further getters, getComplId
 * through getTermEnd, rename values by calling those getters instead of reading fields. extraInfo
 * and msgUnreadCount can also be set after parsing, so a caller may add to an instance once Gson
 * has built it. Boxed numbers and Booleans stay null when their key is absent.
 */
package app.course.list;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseDetail {

	@SerializedName("msgUnreadCount")
    @Expose
    private Integer msgUnreadCount;
	@SerializedName("msgRead")
    @Expose
    private Integer msgRead;
    /**
     * Fields typed Object keep whatever JSON value arrives: under Gson's default handling a number
     * becomes a Double, a string a String, an object a map and an array a list, so readers must
     * check the runtime type before casting.
     */
    @SerializedName("cmplSupportDate")
    @Expose
    private Object cmplSupportDate;
    @SerializedName("scoreGrade")
    @Expose
    private Object scoreGrade;
    /**
     * Date fields such as this one are plain strings, kept exactly as sent; nothing in this class
     * parses them or checks their format, and the Slash variants are separate JSON keys rather
     * than values derived here.
     */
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
    @SerializedName("finalReportStatus")
    @Expose
    private Object finalReportStatus;
    @SerializedName("url")
    @Expose
    private String url;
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
    private Object certificateType;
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
    @SerializedName("progressTermStart")
    @Expose
    private String progressTermStart;
    @SerializedName("lpInfoUnreadCount")
    @Expose
    private Integer lpInfoUnreadCount;
    @SerializedName("isOpen")
    @Expose
    private Integer isOpen;
    @SerializedName("progressTermEnd")
    @Expose
    private String progressTermEnd;
    @SerializedName("unitCount")
    @Expose
    private Integer unitCount;
    @SerializedName("roleType")
    @Expose
    private String roleType;
    /**
     * The SerializedName string differs from the field name here, so renaming the field leaves that string
     * unchanged.
     */
    @SerializedName("course_image_url")
    @Expose
    private String courseImageUrl;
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
    private Object finalReportTo;
    @SerializedName("courseCode")
    @Expose
    private Integer courseCode;
    @SerializedName("typeOrder")
    @Expose
    private Integer typeOrder;
    /**
     * A Boolean, not a boolean, so getIsTermDisplay returns null when the key is missing, and
     * unboxing that null in a condition would throw NullPointerException.
     */
    @SerializedName("isTermDisplay")
    @Expose
    private Boolean isTermDisplay;
    @SerializedName("annRead")
    @Expose
    private Integer annRead;
    /**
     * The empty-string initial value stays when the JSON has no progressFlag key, since Gson
     * builds the object through the implicit no-argument constructor; getStatusColor passes this
     * value on unchanged.
     */
    @SerializedName("progressFlag")
    @Expose
    private String progressFlag = "";
    @SerializedName("lecDone")
    @Expose
    private Integer lecDone;
    @SerializedName("termName")
    @Expose
    private String termName;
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
    /**
     * The SerializedName string differs from the field name here, so renaming the field leaves that string
     * unchanged.
     */
    @SerializedName("opml_url")
    @Expose
    private String opmlUrl;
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
     * Parsed as a Float, so a percentage such as 66.7 is held in single precision; CourseOverview
     * reads the same key as Object.
     */
    @SerializedName("lecComplatePercent")
    @Expose
    private Float lecComplatePercent;


    /**
     * Carries no SerializedName or Expose annotation, unlike every other field; it is set only through
     * setExtraInfo.
     */
    private String extraInfo;
    /**
     * Returns null until setExtraInfo has been called on this instance.
     */
    public String getExtraInfo() {
        return extraInfo;
    }
    public void setExtraInfo(String info) {
        this.extraInfo = info;
    }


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
     * Returns Object because criteriaPercent is untyped; a JSON value of 80 comes back as the
     * Double 80.0, not an Integer.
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
     * Lets a caller overwrite the parsed unread count; the next getMsgUnreadCount call returns the
     * new value, null included.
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
    /**
     * getComplId and the getters below it hold no state of their own: each calls another getter,
     * so getComplId and getCmplId always agree, and a subclass overriding the inner getter changes
     * both.
     */
    public Integer getComplId() {
        return getCmplId();
    }
    public Integer getCourseId() {
        return getCourseCode();
    }
    public String getTitle() {
        return getCourseName();
    }
    /**
     * Despite the name, returns progressFlag as parsed, so it is the empty string rather than null
     * when the key was absent; no color is computed here.
     */
    public String getStatusColor() {
        return getProgressFlag();
    }
    public String getTermStart() {
        return getProgressTermStart();
    }
    public String getTermEnd() {
        return getProgressTermEnd();
    }
}
