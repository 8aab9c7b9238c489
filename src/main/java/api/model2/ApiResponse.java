package api.model2;

import java.util.List;

/**
 * getData returns null when the data key is absent.
 */
public class ApiResponse {
    @json.Exposed
    @json.JsonName("code")
    private String code;
    @json.Exposed
    @json.JsonName("message")
    private String message;
    @json.Exposed
    @json.JsonName("data")
    private PageData data;

    public PageData getData() {
        return data;
    }




    public static class PageData {

        @json.Exposed
        @json.JsonName("offset")
        private int offset;
        @json.Exposed
        @json.JsonName("limit")
        private int limit;
        /**
         * These are Integer, so a missing key gives null, while the int counts below read 0 and
         * can't be told from a real zero.
         */
        @json.Exposed
        @json.JsonName("unread")
        private Integer unread;
        @json.Exposed
        @json.JsonName("important")
        private Integer important;
        @json.Exposed
        @json.JsonName("course_code")
        private String courseCode;
        @json.Exposed
        @json.JsonName("total_num")
        private int totalNum;
        @json.Exposed
        @json.JsonName("unread_num")
        private int unreadNum;
        @json.Exposed
        @json.JsonName("total_important_num")
        private int totalImportantNum;
        @json.Exposed
        @json.JsonName("unread_important_num")
        private int unreadImportantNum;
        @json.Exposed
        @json.JsonName("tags")
        private List<Object> tags;
        /**
         * The key is spelled "informations" and must match the JSON exactly. getInformations
         * returns null when it is absent.
         */
        @json.Exposed
        @json.JsonName("informations")
        private List<Announcement> informations;

        public List<Announcement> getInformations() {
            return informations;
        }
    }

    /**
     * Pairs a file with its position. toString prints fileId=null when file is null instead of
     * throwing.
     */
    public static final class FileIndexEntry {
        public final int index;
        public final ApiResponse.AttachedFile file;

        public FileIndexEntry(int index, ApiResponse.AttachedFile file) {
            this.index = index;
            this.file = file;
        }



        @Override public String toString() {
            return "{index=" + index + ", fileId=" + (file != null ? file.getId() : null) + "}";
        }
    }



    public static class AttachedFile {
        @json.Exposed
        @json.JsonName("id")
        private int id;
        @json.Exposed
        @json.JsonName("name")
        private String name;
        @json.Exposed
        @json.JsonName("filename")
        private String filename;
        @json.Exposed
        @json.JsonName("url")
        private String url;

        public int getId() {
            return id;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Boolean fields read false when their key is missing, and list fields read null.
     */
    public static class Announcement {
        @json.Exposed
        @json.JsonName("id")
        private int id;
        @json.Exposed
        @json.JsonName("course_code")
        private String courseCode;
        @json.Exposed
        @json.JsonName("course_name")
        private String courseName;
        @json.Exposed
        @json.JsonName("title")
        private String title;
        @json.Exposed
        @json.JsonName("body")
        private String body;
        @json.Exposed
        @json.JsonName("is_important")
        private boolean important;
        @json.Exposed
        @json.JsonName("important_date")
        private String importantDate;
        @json.Exposed
        @json.JsonName("display_type")
        private int displayType;
        @json.Exposed
        @json.JsonName("publish_date")
        private String publishDate;
        @json.Exposed
        @json.JsonName("person_in_charge")
        private String personInCharge;
        @json.Exposed
        @json.JsonName("bbt_section_id")
        private int bbtSectionId;
        @json.Exposed
        @json.JsonName("bbt_section_name")
        private String bbtSectionName;
        @json.Exposed
        @json.JsonName("tags")
        private List<Object> tags;
        @json.Exposed
        @json.JsonName("is_unread")
        private boolean unread;
        @json.Exposed
        @json.JsonName("has_attached_file")
        private boolean hasAttachedFile;
        @json.Exposed
        @json.JsonName("attached_files")
        private List<AttachedFile> attachedFiles;

        /**
         * This returns null when attached_files is absent, so check it before iterating.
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
