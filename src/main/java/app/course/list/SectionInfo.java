package app.course.list;

import courselist.CourseGroup;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One section of the course progress list (/course/progress/all): its own courses, its course
 * groups, the section image and the extra info copied onto its courses.
 */
public class SectionInfo {
    @Expose
    @SerializedName("image_url")
    private String imageUrl;
    @Expose
    @SerializedName("extraInfo")
    private String extraInfo;
    @Expose
    @SerializedName("courses")
    private List<CourseDetail> courses;
    @Expose
    @SerializedName("groups")
    private List<CourseGroup> groups;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public List<CourseDetail> getCourses() {
        return courses;
    }

    public List<CourseGroup> getGroups() {
        return groups;
    }
}
