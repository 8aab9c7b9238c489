package courselist;

import app.course.list.CourseDetail;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A group of courses inside one section of the course progress list. Its extra info is copied onto
 * each of its courses when the list is shown.
 */
public class CourseGroup {
    @Expose
    @SerializedName("courses")
    private List<CourseDetail> courses;
    @Expose
    @SerializedName("extraInfo")
    private String extraInfo;

    public List<CourseDetail> getCourses() {
        return courses;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
