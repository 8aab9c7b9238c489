/*
 * Gson model of a course's identifiers, names, and syllabus and image URLs; it declares no
 * accessors, so Gson reaches its fields reflectively.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CourseInfo {

	@Expose
	@SerializedName("cmpl_id")
	private Integer cmplId;

	@Expose
	@SerializedName("course_code")
	private Integer courseCode;

	@Expose
	@SerializedName("bbt_section_id")
	private Integer bbtSectionId;

	@Expose
	@SerializedName("course_name")
	private String courseName;

	@Expose
	@SerializedName("program_name")
	private String programName;

	@Expose
	@SerializedName("syllabus_url")
	private String syllabusUrl;

	@Expose
	@SerializedName("image_url")
	private String imageUrl;
}
