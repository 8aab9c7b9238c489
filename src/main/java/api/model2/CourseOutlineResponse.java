package api.model2;

import java.util.ArrayList;

public class CourseOutlineResponse{

	/**
	 * info has no accessor. Only outline is read or replaced through this class.
	 */
	@json.Exposed
	@json.JsonName("info")
	private CourseInfo info;

	@json.Exposed
	@json.JsonName("outline")
	private ArrayList<CourseModule> outline;

	public ArrayList<CourseModule> getOutline() {
		return outline;
	}

	public void setOutline(ArrayList<CourseModule> outline) {
		this.outline = outline;
	}
}
