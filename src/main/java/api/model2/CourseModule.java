/*
 * Gson model of one node in a course outline, with fields for many kinds of entry in one flat
 * shape and an outline field that nests child nodes of the same type. Most fields are read through
 * getters after deserialization; a few setters let callers replace the outline, type, status and
 * unread count. Alongside the JSON fields it keeps unmapped local state: a creation time and
 * cached start date for isUpcoming, a favorite flag and a checked flag. Several defaults are
 * chained through field initializers, so their textual order matters.
 */
package api.model2;

import com.dorvora.android.acmobileandroidzebra.util.StringUtil;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class CourseModule {
    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("start")
    private String start;

    @Expose
    @SerializedName("end")
    private String end;

    @Expose
    @SerializedName("type")
    private String type = null;

    @Expose
    @SerializedName("baseurl")
    private String baseUrl = null;

    @Expose
    @SerializedName("course_code")
    private Integer courseCode = null;

    @Expose
    @SerializedName("cmplId")
    private Integer cmplId = null;

    @Expose
    @SerializedName("roleType")
    private String roleType = null;

    @Expose
    @SerializedName("course_name")
    private String courseName = null;

    @Expose
    @SerializedName("org")
    private Integer org = null;

    @Expose
    @SerializedName("program_name")
    private String programName = null;

    @Expose
    @SerializedName("start_date")
    private String startDate = null;

    @Expose
    @SerializedName("end_date")
    private String endDate = null;
    @Expose
    @SerializedName("serial")
    private Long serial;
    @Expose
    @SerializedName("order")
    private Integer order;
    @Expose
    @SerializedName("extType")
    private Integer extType;

    @Expose
    @SerializedName("syllabus_url")
    private String syllabusUrl = null;

    @Expose
    @SerializedName("image_url")
    private String imageUrl = null;

    @Expose
    @SerializedName("cmplStart")
    private String cmplStart = null;

    @Expose
    @SerializedName("cmplEnd")
    private String cmplEnd = null;
    @Expose
    @SerializedName("readonly")
    private Boolean readOnly;
    @Expose
    @SerializedName("attachment")
    private Boolean attachment;
    @Expose
    @SerializedName("attachcount")
    private Integer attachCount;
    @Expose
    @SerializedName("attachsize")
    private Integer attachSize;
    @Expose
    @SerializedName("activities")
    private ResourceAttachment activities;

    /**
     * Starts as FALSE; the favorite initializer below reads it, so it must stay declared before
     * favorite.
     */
    @Expose
    @SerializedName("isTermDisplay")
    private Boolean termDisplay = Boolean.FALSE;

    @Expose
    @SerializedName("name")
    private String name = null;

    @Expose
    @SerializedName("path")
    private String path = null;

    @Expose
    @SerializedName("item_id")
    private Integer itemId = null;

    @Expose
    @SerializedName("permission")
    private String permission = null;

    @Expose
    @SerializedName("group_id")
    private String groupId = null;

    @Expose
    @SerializedName("sequence")
    private Integer sequence = null;

    @Expose
    @SerializedName("subject_enquete_status")
    private Integer subjectEnqueteStatus = null;

    @Expose
    @SerializedName("has_subject_enquete")
    private Integer hasSubjectEnquete = null;

    @Expose
    @SerializedName("start_at")
    private String startAt = null;

    @Expose
    @SerializedName("end_at")
    private String endAt = null;

    @Expose
    @SerializedName("lec_list_id")
    private String lecListId = null;
    @Expose
    @SerializedName("forumname")
    private String forumName;

    /**
     * Takes termDisplay's initial FALSE, not the JSON isTermDisplay value, because initializers
     * run before Gson assigns fields; a JSON favorite key then overwrites it.
     */
    @Expose
    @SerializedName("favorite")
    private Boolean favorite = termDisplay;

    /**
     * Child nodes of the same type, giving a tree of any depth; null when the key is absent.
     */
    @Expose
    @SerializedName("outline")
    private ArrayList<CourseModule> outline = null;

    @Expose
    @SerializedName("fid")
    private Integer fid = null;
    @Expose
    @SerializedName("htmlUrl")
    private String htmlUrl;
    @Expose
    @SerializedName("pid")
    private String pid;

    @Expose
    @SerializedName("progress_type")
    private Integer progressType = null;

    @Expose
    @SerializedName("msg_all")
    private Integer msgAll = null;

    /**
     * Defaults to 0, unlike the other counters, so a missing msg_unread reads as 0 rather than
     * null.
     */
    @Expose
    @SerializedName("msg_unread")
    private Integer msgUnread = 0;

    @Expose
    @SerializedName("unread_manage")
    private Integer unreadManage = null;

    @Expose
    @SerializedName("unreadManage")
    private String unreadManageText = null;

    @Expose
    @SerializedName("title")
    private String title = null;

    @Expose
    @SerializedName("url")
    private String url = null;

    @Expose
    @SerializedName("xmlUrl")
    private String xmlUrl = null;

    @Expose
    @SerializedName("sid")
    private Integer sid;

    @Expose
    private discussion.Participant status;
    @Expose
    @SerializedName("text")
    private String text;
    @Expose
    @SerializedName("all_estimate_count")
    private Integer allEstimateCount;
    @Expose
    @SerializedName("finish_estimate_count")
    private Integer finishEstimateCount;

    @Expose
    @SerializedName("display_finish_estimate_count")
    private Integer displayFinishEstimateCount;
    @Expose
    @SerializedName("sum_duration")
    private Long sumDuration;

    @Expose
    @SerializedName("thumb_items")
    private ArrayList<ThumbItem> thumbItems;

    @Expose
    @SerializedName("link_url")
    private String linkUrl;



    public void setMsgUnread(Integer msgUnread) {
        this.msgUnread = msgUnread;
    }

    public void setOutline(ArrayList<CourseModule> outline) {
        this.outline = outline;
    }

    public void setStatus(discussion.Participant status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Fixed at construction; isUpcoming compares against this moment, not against the current
     * time.
     */
    private final Date createdAt = new Date();
    /**
     * Last successfully parsed start; it is kept across calls, so a later parse failure or an
     * emptied start leaves the old value in use.
     */
    private Date startDateParsed;

    /**
     * Writes favoriteFlag, which getFavoriteFlag reads; getFavorite keeps returning the
     * deserialized favorite field.
     */
    public void setFavorite(Boolean favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    /**
     * 開始日時がこのインスタンスの生成日時より後なら true
     */
    public boolean isUpcoming() {
        try {
            // Re-parses on every call so a changed start is picked up; a null or empty start skips
            // parsing.
            if (start != null && !start.isEmpty()) {
                this.startDateParsed = StringUtil.parseDate(start);
            }
        } catch (ParseException ignored) {}
        // Example: a start parsed to one hour after this object was built gives true; a start
        // equal to or before createdAt gives false, as does never having parsed one.
        if (startDateParsed != null) {
            return startDateParsed.after(createdAt);
        }
        return false;
    }

    public Integer getAllEstimateCount() {
        return this.allEstimateCount;
    }

    public Integer getDisplayFinishEstimateCount() {
        return this.displayFinishEstimateCount;
    }

    public String getEndAt() {
        return this.endAt;
    }

    public Boolean getFavorite() {
        return this.favorite;
    }

    public Integer getFid() {
        return this.fid;
    }





    public String getHtmlUrl() {
        return this.htmlUrl;
    }

    public Integer getItemId() {
        return this.itemId;
    }

    public Integer getMsgAll() {
        return this.msgAll;
    }

    public Integer getMsgUnread() {
        return this.msgUnread;
    }



    public String getName() {
        return this.name;
    }





    public Integer getOrder() {
        return this.order;
    }

    public ArrayList<CourseModule> getOutline() {
        return this.outline;
    }

    public String getPath() {
        return this.path;
    }

    public String getPid() {
        return this.pid;
    }

    public Integer getSid() {
        return this.sid;
    }

    public discussion.Participant getStatus() {
        return this.status;
    }

    public String getStartAt() {
        return this.startAt;
    }



    /**
     * Initialized from favorite's initial value, FALSE by declaration order, and not linked to it
     * afterwards; it carries no Gson annotation.
     */
    private Boolean favoriteFlag = favorite;

    public String getType() {
        return this.type;
    }

    public Boolean getFavoriteFlag() {
        return this.favoriteFlag;
    }



    public Long getSumDuration() {
        return this.sumDuration;
    }
    public String getText() {
        return this.text;
    }
    public String getUrl() {
        return this.url;
    }

    public ArrayList<ThumbItem> getThumbItems() {
        return thumbItems;
    }

    public String getTitle() {
        return this.title;
    }

    /**
     * Returns name, not title.
     */
    public String getTxTitle() {
        return getName();
    }

    public String getProgramName() {
        return this.programName;
    }

    public String getDescription() {
        return this.description;
    }

    public String getLinkUrl() {
        return this.linkUrl;
    }
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    /**
     * Has no Gson annotations and starts false; setChecked and isChecked write and read it.
     */
    private boolean checked=false;

}
