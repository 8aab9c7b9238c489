/*
 * Holds one notification parsed by Gson: each annotated field is filled from the JSON key named in
 * its @SerializedName, and the class exposes getters only, except for the read flag. The class
 * never builds or changes the parsed values itself; setRead is its only mutator, letting the app
 * mark an entry as read after parsing. The object is Serializable, so the nested reactions object
 * travels with it when it is passed on.
 */
package com.dorvora.android.acmobileandroidzebra.orm;

import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ThumbsupNoti;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class NotifyListOrm implements Serializable {
	@SerializedName("bbt_section_name")
    private String sectionName;

    @SerializedName("send_date")
    private String sendDate;

    @SerializedName("course_name")
    private String courseName;

    @SerializedName("message")
    private String message;

    @SerializedName("title")
    private String notificationTitle;

    @SerializedName("reactions")
    private ThumbsupNoti reactions;

    /**
     * A missing info_id key leaves infoId at its default 0, so 0 also means no id was sent.
     */
    @SerializedName("info_id")
    private int infoId;

    @SerializedName("fid")
    private String forumId;

    @SerializedName("mid")
    private String messageId;

    @SerializedName("course_code")
    private String courseCode;

    private boolean read;

    @SerializedName("type")
    private String type;

    @SerializedName("image_url")
    private String imageUrl;

    public String getSectionName() {
        return sectionName;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public String getForumId() {
        return forumId;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getInfoId() {
        return infoId;
    }

    public ThumbsupNoti getReactions() {
        return reactions;
    }

    public String getType() {
        return type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getCourseName() {
        return courseName;
    }

    public String getSendDate() {
        return sendDate;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
