package api.model2;

import com.dorvora.android.acmobileandroidzebra.util.TextUtil2;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * An outline holds further CourseModule objects, so trees can nest to any depth.
 */
public class CourseModule {
    @json.Exposed
    @json.JsonName("description")
    private String description;

    @json.Exposed
    @json.JsonName("start")
    private String start;

    @json.Exposed
    @json.JsonName("end")
    private String end;

    @json.Exposed
    @json.JsonName("type")
    private String type = null;

    @json.Exposed
    @json.JsonName("baseurl")
    private String baseUrl = null;

    @json.Exposed
    @json.JsonName("course_code")
    private Integer courseCode = null;

    @json.Exposed
    @json.JsonName("cmplId")
    private Integer cmplId = null;

    @json.Exposed
    @json.JsonName("roleType")
    private String roleType = null;

    @json.Exposed
    @json.JsonName("course_name")
    private String courseName = null;

    @json.Exposed
    @json.JsonName("org")
    private Integer org = null;

    @json.Exposed
    @json.JsonName("program_name")
    private String programName = null;

    @json.Exposed
    @json.JsonName("start_date")
    private String startDate = null;

    @json.Exposed
    @json.JsonName("end_date")
    private String endDate = null;
    @json.Exposed
    @json.JsonName("serial")
    private Long serial;
    @json.Exposed
    @json.JsonName("order")
    private Integer order;
    @json.Exposed
    @json.JsonName("extType")
    private Integer extType;

    @json.Exposed
    @json.JsonName("syllabus_url")
    private String syllabusUrl = null;

    @json.Exposed
    @json.JsonName("image_url")
    private String imageUrl = null;

    @json.Exposed
    @json.JsonName("cmplStart")
    private String cmplStart = null;

    @json.Exposed
    @json.JsonName("cmplEnd")
    private String cmplEnd = null;
    @json.Exposed
    @json.JsonName("readonly")
    private Boolean readOnly;
    @json.Exposed
    @json.JsonName("attachment")
    private Boolean attachment;
    @json.Exposed
    @json.JsonName("attachcount")
    private Integer attachCount;
    @json.Exposed
    @json.JsonName("attachsize")
    private Integer attachSize;
    @json.Exposed
    @json.JsonName("activities")
    private ResourceAttachment activities;

    /**
     * Field initializers run in declaration order. termDisplay is FALSE before favorite copies it.
     */
    @json.Exposed
    @json.JsonName("isTermDisplay")
    private Boolean termDisplay = Boolean.FALSE;

    @json.Exposed
    @json.JsonName("name")
    private String name = null;

    @json.Exposed
    @json.JsonName("path")
    private String path = null;

    @json.Exposed
    @json.JsonName("item_id")
    private Integer itemId = null;

    @json.Exposed
    @json.JsonName("permission")
    private String permission = null;

    @json.Exposed
    @json.JsonName("group_id")
    private String groupId = null;

    @json.Exposed
    @json.JsonName("sequence")
    private Integer sequence = null;

    @json.Exposed
    @json.JsonName("subject_enquete_status")
    private Integer subjectEnqueteStatus = null;

    @json.Exposed
    @json.JsonName("has_subject_enquete")
    private Integer hasSubjectEnquete = null;

    @json.Exposed
    @json.JsonName("start_at")
    private String startAt = null;

    @json.Exposed
    @json.JsonName("end_at")
    private String endAt = null;

    @json.Exposed
    @json.JsonName("lec_list_id")
    private String lecListId = null;
    @json.Exposed
    @json.JsonName("forumname")
    private String forumName;

    /**
     * This copies termDisplay at construction only. Later changes to termDisplay are not
     * reflected.
     */
    @json.Exposed
    @json.JsonName("favorite")
    private Boolean favorite = termDisplay;

    @json.Exposed
    @json.JsonName("outline")
    private ArrayList<CourseModule> outline = null;

    @json.Exposed
    @json.JsonName("fid")
    private Integer fid = null;
    @json.Exposed
    @json.JsonName("htmlUrl")
    private String htmlUrl;
    @json.Exposed
    @json.JsonName("pid")
    private String pid;

    @json.Exposed
    @json.JsonName("progress_type")
    private Integer progressType = null;

    @json.Exposed
    @json.JsonName("msg_all")
    private Integer msgAll = null;

    /**
     * msgUnread starts at 0 while msgAll starts null, so a missing unread count reads 0.
     */
    @json.Exposed
    @json.JsonName("msg_unread")
    private Integer msgUnread = 0;

    /**
     * unread_manage and unreadManage are separate keys with different types, and each fills its
     * own field.
     */
    @json.Exposed
    @json.JsonName("unread_manage")
    private Integer unreadManage = null;

    @json.Exposed
    @json.JsonName("unreadManage")
    private String unreadManageText = null;

    @json.Exposed
    @json.JsonName("title")
    private String title = null;

    @json.Exposed
    @json.JsonName("url")
    private String url = null;

    @json.Exposed
    @json.JsonName("xmlUrl")
    private String xmlUrl = null;

    @json.Exposed
    @json.JsonName("sid")
    private Integer sid;

    @json.Exposed
    private api.model3.Participant status;
    @json.Exposed
    @json.JsonName("text")
    private String text;
    @json.Exposed
    @json.JsonName("all_estimate_count")
    private Integer allEstimateCount;
    @json.Exposed
    @json.JsonName("finish_estimate_count")
    private Integer finishEstimateCount;

    @json.Exposed
    @json.JsonName("display_finish_estimate_count")
    private Integer displayFinishEstimateCount;
    @json.Exposed
    @json.JsonName("sum_duration")
    private Long sumDuration;

    @json.Exposed
    @json.JsonName("thumb_items")
    private ArrayList<ThumbItem> thumbItems;

    @json.Exposed
    @json.JsonName("link_url")
    private String linkUrl;



    public void setMsgUnread(Integer msgUnread) {
        this.msgUnread = msgUnread;
    }

    public void setOutline(ArrayList<CourseModule> outline) {
        this.outline = outline;
    }

    public void setStatus(api.model3.Participant status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Set once at construction. isUpcoming compares start with this time, not the current time, so
     * an old instance keeps using its creation time.
     */
    private final Date createdAt = new Date();
    private Date startDateParsed;

    /**
     * Writes favoriteFlag only. getFavorite keeps returning the favorite field.
     */
    public void setFavorite(Boolean favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    /**
     * 開始日時がこのインスタンスの生成日時より後なら true
     */
    public boolean isUpcoming() {
        // start is reparsed on every call. A ParseException is dropped and startDateParsed keeps
        // its previous value; if it was never parsed, the method returns false.
        try {
            if (start != null && !start.isEmpty()) {
                this.startDateParsed = TextUtil2.parseDate(start);
            }
        } catch (ParseException ignored) {}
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

    public api.model3.Participant getStatus() {
        return this.status;
    }

    public String getStartAt() {
        return this.startAt;
    }



    /**
     * Declared after favorite, so it starts with favorite's construction value (FALSE), not any
     * later value. It changes only through setFavorite.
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
    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    /**
     * This field has no JSON annotations. It is false by default and changed only through
     * setChecked.
     */
    private boolean checked=false;

}
