/*
 * Gson model of a paged announcement response: an outer code and message around a PageData body,
 * whose informations list holds Announcement items that each carry AttachedFile entries. @Expose
 * matters only to Gson instances built to skip unannotated fields. FileIndexEntry is not mapped
 * from JSON; it pairs a position with an AttachedFile.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Only data has a getter; code and message are filled by Gson but not read through this class.
 */
public class ApiResponse {
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("message")
    private String message;
    @Expose
    @SerializedName("data")
    private PageData data;

    public PageData getData() {
        return data;
    }




    /**
     * Paging window and counters; the int fields read 0 when their key is absent, while unread and
     * important stay null.
     */
    public static class PageData {

        @Expose
        @SerializedName("offset")
        private int offset;
        @Expose
        @SerializedName("limit")
        private int limit;
        @Expose
        @SerializedName("unread")
        private Integer unread;
        @Expose
        @SerializedName("important")
        private Integer important;
        @Expose
        @SerializedName("course_code")
        private String courseCode;
        @Expose
        @SerializedName("total_num")
        private int totalNum;
        @Expose
        @SerializedName("unread_num")
        private int unreadNum;
        @Expose
        @SerializedName("total_important_num")
        private int totalImportantNum;
        @Expose
        @SerializedName("unread_important_num")
        private int unreadImportantNum;
        @Expose
        @SerializedName("tags")
        private List<Object> tags;
        @Expose
        @SerializedName("informations")
        private List<Announcement> informations;

        public List<Announcement> getInformations() {
            return informations;
        }

        /**
         * Returns the informations list itself, so its elements are Announcement, not
         * AttachedFile.
         */
        public List<Announcement> getAttachedFiles() {
            return getInformations();
        }
    }

    /**
     * Immutable pairing of an index with an AttachedFile, which may be null.
     */
    public static final class FileIndexEntry {
        public final int index;
        public final ApiResponse.AttachedFile file;

        public FileIndexEntry(int index, ApiResponse.AttachedFile file) {
            this.index = index;
            this.file = file;
        }



        /**
         * Prints the file id rather than the whole file; index 2 with file id 15 gives {index=2,
         * fileId=15}, and a null file gives {index=2, fileId=null}.
         */
        @Override public String toString() {
            return "{index=" + index + ", fileId=" + (file != null ? file.getId() : null) + "}";
        }
    }



    public static class AttachedFile {
        @Expose
        @SerializedName("id")
        private int id;
        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("filename")
        private String filename;
        @Expose
        @SerializedName("url")
        private String url;

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * is_important, is_unread and has_attached_file map to primitive booleans, so a missing key
     * reads as false.
     */
    public static class Announcement {
        @Expose
        @SerializedName("id")
        private int id;
        @Expose
        @SerializedName("course_code")
        private String courseCode;
        @Expose
        @SerializedName("course_name")
        private String courseName;
        @Expose
        @SerializedName("title")
        private String title;
        @Expose
        @SerializedName("body")
        private String body;
        @Expose
        @SerializedName("is_important")
        private boolean important;
        @Expose
        @SerializedName("important_date")
        private String importantDate;
        @Expose
        @SerializedName("display_type")
        private int displayType;
        @Expose
        @SerializedName("publish_date")
        private String publishDate;
        @Expose
        @SerializedName("person_in_charge")
        private String personInCharge;
        @Expose
        @SerializedName("bbt_section_id")
        private int bbtSectionId;
        @Expose
        @SerializedName("bbt_section_name")
        private String bbtSectionName;
        @Expose
        @SerializedName("tags")
        private List<Object> tags;
        @Expose
        @SerializedName("is_unread")
        private boolean unread;
        @Expose
        @SerializedName("has_attached_file")
        private boolean hasAttachedFile;
        @Expose
        @SerializedName("attached_files")
        private List<AttachedFile> attachedFiles;

        /**
         * Null when the JSON has no attached_files key.
         */
        public List<AttachedFile> getAttachedFiles() {
            return attachedFiles;
        }

        public String getBbtSectionName() {
            return bbtSectionName;
        }

        public String getCourseName() {
            return courseName;
        }

        public int getId() {
            return id;
        }

        public String getPersonInCharge() {
            return personInCharge;
        }

        public String getPublishDate() {
            return publishDate;
        }

        public String getTitle() {
            return title;
        }
    }
}
