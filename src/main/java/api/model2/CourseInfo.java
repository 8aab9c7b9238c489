package api.model2;

public class CourseInfo {

	/**
	 * The key is cmpl_id here but cmplId in CourseModule. The two spellings fill different fields.
	 * This class has no accessors.
	 */
	@json.Exposed
	@json.JsonName("cmpl_id")
	private Integer cmplId;

	@json.Exposed
	@json.JsonName("course_code")
	private Integer courseCode;

	@json.Exposed
	@json.JsonName("bbt_section_id")
	private Integer bbtSectionId;

	@json.Exposed
	@json.JsonName("course_name")
	private String courseName;

	@json.Exposed
	@json.JsonName("program_name")
	private String programName;

	@json.Exposed
	@json.JsonName("syllabus_url")
	private String syllabusUrl;

	@json.Exposed
	@json.JsonName("image_url")
	private String imageUrl;
}
