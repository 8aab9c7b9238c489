/*
 * Holds one announcement as mapped by Gson from JSON, each field bound to the snake_case key in
 * its @SerializedName annotation. Only the attachments, base URL, body, importance flag, person in
 * charge and publish date can be read back; the other mapped fields have no accessor here.
 */
package com.dorvora.android.acmobileandroidzebra.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Announcement {

    /**
     * Dates stay as raw strings, and this class does no parsing or time zone handling.
     */
    @SerializedName("create_date")
    @Expose
    private String createDate;
    /**
     * course and important_date are typed Object, so Gson fills them with whatever JSON shape
     * arrives, such as a string, number, map or list, or null.
     */
    @SerializedName("course")
    @Expose
    private Object course;
    @SerializedName("creator")
    @Expose
    private String creator;
    @SerializedName("draft_flag")
    @Expose
    private Boolean draftFlag;
    @SerializedName("important_flag")
    @Expose
    private Boolean importantFlag;
    @SerializedName("important_date")
    @Expose
    private Object importantDate;
    @SerializedName("publish_date")
    @Expose
    private String publishDate;
    @SerializedName("update_date")
    @Expose
    private String updateDate;
    @SerializedName("updater")
    @Expose
    private String updater;
    @SerializedName("id")
    @Expose
    private Integer id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("base_url")
    @Expose
    private String baseUrl;
    @SerializedName("person_in_charge")
    @Expose
    private String personInCharge;
    /**
     * Stays null when the attached_file key is absent, so callers of getAttachedFiles must handle
     * null as well as an empty list.
     */
    @SerializedName("attached_file")
    @Expose
    private List<AttachedFile> attachedFiles = null;
    @SerializedName("tag")
    @Expose
    private List<Object> tags = null;

    public List<AttachedFile> getAttachedFiles() {
        return attachedFiles;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getBody() {
        return body;
    }

    /**
     * Boxed, so this returns null when important_flag is missing, and unboxing that null to a
     * boolean throws NullPointerException.
     */
    public Boolean getImportantFlag() {
        return importantFlag;
    }

    public String getPersonInCharge() {
        return personInCharge;
    }

    public String getPublishDate() {
        return publishDate;
    }

}
