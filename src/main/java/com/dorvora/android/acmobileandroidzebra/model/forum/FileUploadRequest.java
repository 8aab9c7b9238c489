package com.dorvora.android.acmobileandroidzebra.model.forum;

import v8.a_2;
import v8.c_2;

public class FileUploadRequest
{
    @a_2
    @c_2("name")
    private String name;
    @a_2
    @c_2("course_code")
    private int courseCode;
    /**
     * Defaults to 4, and no constructor or setter changes it.
     */
    @a_2
    @c_2("type")
    private int type = 4;
    /**
     * Empty string by default rather than null.
     */
    @a_2
    @c_2("parent_path")
    private String parentPath = "";
    @a_2
    @c_2("shareable")
    private boolean shareable = false;
    @a_2
    @c_2("accessible")
    private boolean accessible = false;
    /**
     * The thumbnail fields stay null unless their setters are called.
     */
    @a_2
    @c_2("thumbnail_base64")
    private String thumbnailBase64;
    @a_2
    @c_2("thumbnail_filename")
    private String thumbnailFilename;

    /**
     * Only the course code and name are taken; every other field keeps its default.
     */
    public FileUploadRequest(int courseCode, String name)
    {
        this.courseCode = courseCode;
        this.name = name;
    }

    public void setThumbnailBase64(String thumbnailBase64)
    {
        this.thumbnailBase64 = thumbnailBase64;
    }

    public void setThumbnailFilename(String thumbnailFilename)
    {
        this.thumbnailFilename = thumbnailFilename;
    }
}
