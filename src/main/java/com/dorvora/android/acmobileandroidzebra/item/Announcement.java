package com.dorvora.android.acmobileandroidzebra.item;

import java.util.List;

public class Announcement {

    /**
     * Dates are kept as unparsed strings.
     */
    @v8.c_2("create_date")
    @v8.a_2
    private String createDate;
    /**
     * Typed Object, so course and importantDate hold whatever the mapping produces; check the type
     * before casting.
     */
    @v8.c_2("course")
    @v8.a_2
    private Object course;
    @v8.c_2("creator")
    @v8.a_2
    private String creator;
    /**
     * Boxed flags are null when absent, so unboxing getImportantFlag in a condition throws
     * NullPointerException.
     */
    @v8.c_2("draft_flag")
    @v8.a_2
    private Boolean draftFlag;
    @v8.c_2("important_flag")
    @v8.a_2
    private Boolean importantFlag;
    @v8.c_2("important_date")
    @v8.a_2
    private Object importantDate;
    @v8.c_2("publish_date")
    @v8.a_2
    private String publishDate;
    @v8.c_2("update_date")
    @v8.a_2
    private String updateDate;
    @v8.c_2("updater")
    @v8.a_2
    private String updater;
    @v8.c_2("id")
    @v8.a_2
    private Integer id;
    @v8.c_2("title")
    @v8.a_2
    private String title;
    @v8.c_2("body")
    @v8.a_2
    private String body;
    @v8.c_2("base_url")
    @v8.a_2
    private String baseUrl;
    @v8.c_2("person_in_charge")
    @v8.a_2
    private String personInCharge;
    /**
     * Both lists stay null, not empty, when the payload omits them.
     */
    @v8.c_2("attached_file")
    @v8.a_2
    private List<AttachedFile> attachedFiles = null;
    @v8.c_2("tag")
    @v8.a_2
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
