/*
 * Gson model pairing a CourseInfo with a top-level list of CourseModule nodes; only the outline
 * has accessors, and setOutline replaces the list reference.
 */
package api.model2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CourseOutlineResponse{

	@Expose
	@SerializedName("info")
	private CourseInfo info;

	@Expose
	@SerializedName("outline")
	private ArrayList<CourseModule> outline;

	public ArrayList<CourseModule> getOutline() {
		return outline;
	}

	public void setOutline(ArrayList<CourseModule> outline) {
		this.outline = outline;
	}
}
