package com.dorvora.android.acmobileandroidzebra.orm;

import com.dorvora.android.acmobileandroidzebra.model.reaction_message.ThumbsupNoti;

import java.io.Serializable;

import v8.c_2;

/**
 * Notification entry. Every field except read is annotated with a key string and has a getter but
 * no setter in this class.
 */
public class NotifyListOrm implements Serializable {
	@c_2("bbt_section_name")
    private String sectionName;

    @c_2("send_date")
    private String sendDate;

    @c_2("course_name")
    private String courseName;

    @c_2("message")
    private String message;

    @c_2("title")
    private String notificationTitle;

    @c_2("reactions")
    private ThumbsupNoti reactions;

    /**
     * Primitive int, so it reads 0 when no value was assigned.
     */
    @c_2("info_id")
    private int infoId;

    @c_2("fid")
    private String facultyId;

    @c_2("mid")
    private String messageId;

    @c_2("course_code")
    private String courseCode;

    /**
     * The only field without an annotation and the only one with a setter. It starts false.
     */
    private boolean read;

    @c_2("type")
    private String type;

    @c_2("image_url")
    private String imageUrl;

    public String getSectionName() {
        return sectionName;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public String getFacultyId() {
        return facultyId;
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
