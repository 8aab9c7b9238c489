/*
 * Gson request body describing a file to upload into a course. The constructor supplies name and
 * course code, and the two setters supply thumbnail data. The other fields keep their defaults:
 * type 4, an empty parent path, and false for both shareable and accessible.
 */
package com.dorvora.android.acmobileandroidzebra.model.forum;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FileUploadRequest
{
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("course_code")
    private int courseCode;
    /**
     * No constructor or setter here changes this value, so every request sends type 4.
     */
    @Expose
    @SerializedName("type")
    private int type = 4;
    @Expose
    @SerializedName("parent_path")
    private String parentPath = "";
    @Expose
    @SerializedName("shareable")
    private boolean shareable = false;
    @Expose
    @SerializedName("accessible")
    private boolean accessible = false;
    /**
     * Null until setThumbnailBase64 is called. By default Gson leaves null fields out of the
     * output.
     */
    @Expose
    @SerializedName("thumbnail_base64")
    private String thumbnailBase64;
    @Expose
    @SerializedName("thumbnail_filename")
    private String thumbnailFilename;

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
